/*
 * Runs sign-in, a signed post and a home-timeline read through the app's service classes against
 * StandInServer. The JVM's HTTP proxy settings point every request at that server.
 */
package com.obdavio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in through the app's own server, then a signed post that the home timeline returns. */
@RunWith(RobolectricTestRunner.class)
public class ObdavioServiceTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port. The proxy properties set here are cleared in tearDown, so no
        // later test in this JVM reaches a stopped server.
        server = StandInServer.start(0).useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void newNameSignsInThenWrongPasswordIsRefusedAndTheTokenPostsToTheTimeline() throws Exception {
        JsonObject login = new JsonObject(ObdavioService.login("新用户", "secret1"));
        assertEquals(200, login.getInt("status"));
        JsonObject account = login.getJsonObject("result");
        assertNotEquals(200, new JsonObject(ObdavioService.login("新用户", "wrong")).getInt("status"));

        StatusWriteApi.getInstance(account.getString("token"), account.getString("secret"));
        assertTrue(StatusWriteApi.updateStatus("第一条微博 #你好#") != null);
        StatusTimelineApi.getInstance(account.getString("token"), account.getString("secret"));
        String timeline = StatusTimelineApi.getFriendsTimeline(null, null, "20", "-1", "0", "0");

        StatusGroupList list = StatusGroupList.parseGroups(new JsonArray(timeline));
        assertEquals(1, list.groups.size());
        StatusGroup group = (StatusGroup) list.groups.get(0);
        assertEquals("第一条微博 #你好#", group.main.text);
        assertEquals(account.getString("uid"), String.valueOf(group.main.user.id));
    }
}
