/*
 * Parses hand-built JSON into the status model and checks the resulting fields, nested objects and
 * lists. user and status build the JSON by string concatenation, with status embedding a user and
 * taking an extra fragment spliced in before its closing brace. One test reads a status with
 * pictures and a retweeted status; the other checks that dropping a field yields null and that a
 * group list keeps array order.
 */
package com.obdavio.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonObject;

import org.junit.Test;

public class ModelParsingTest {

    /**
     * The counts are JSON numbers, while verified is the string "false".
     */
    static String user(long id, String name) {
        return "{\"id\":" + id + ",\"screen_name\":\"" + name + "\",\"name\":\"" + name + "\",\"province\":\"11\","
                + "\"city\":\"1\",\"location\":\"北京\",\"description\":\"\",\"url\":\"\","
                + "\"profile_image_url\":\"http://tp1.example/" + id + "/50/1.jpg\",\"domain\":\"\",\"gender\":\"f\","
                + "\"followers_count\":3,\"friends_count\":4,\"statuses_count\":5,\"favourites_count\":6,"
                + "\"created_at\":\"Wed Jun 01 00:50:25 +0800 2011\",\"verified\":\"false\",\"geo_enabled\":false}";
    }

    /**
     * `extra` goes in just before the closing brace, so it must be empty or start with a comma;
     * favorited is the string "true".
     */
    static String status(long id, String text, String extra) {
        return "{\"created_at\":\"Wed Jun 01 00:50:25 +0800 2011\",\"id\":" + id + ",\"text\":\"" + text + "\","
                + "\"source\":\"web\",\"favorited\":\"true\",\"truncated\":false,\"in_reply_to_status_id\":\"\","
                + "\"in_reply_to_user_id\":123,\"in_reply_to_screen_name\":\"\",\"user\":" + user(7, "小明") + extra + "}";
    }

    @Test
    public void statusWithUserRetweetAndPicturesIsParsed() throws Exception {
        String pics = ",\"thumbnail_pic\":\"http://p/t.jpg\",\"bmiddle_pic\":\"http://p/m.jpg\",\"original_pic\":\"http://p/o.jpg\"";
        // The id 12345678901 is above the int maximum of 2147483647, so reading it back checks the
        // id is held as a long.
        Status s = Status.parseStatus(new JsonObject(status(12345678901L, "转发", pics
                + ",\"retweeted_status\":" + status(2, "原文", ""))));

        assertEquals(12345678901L, s.id);
        assertTrue(s.favorited);
        assertEquals("小明", s.user.screenName);
        assertEquals("http://tp1.example/7/50/1.jpg", s.user.profileImages.profileUrl);
        assertEquals(3, s.user.followersCount);
        assertEquals("http://p/m.jpg", s.pictures.middleUrl);
        assertFalse(s.pictures.hasEmptyUrl());
        assertEquals("原文", s.retweetedStatus.text);
        // The retweet was built with no extra fields, so it has no picture URLs.
        assertTrue(s.retweetedStatus.pictures.hasEmptyUrl());
    }

    @Test
    public void listKeepsOrderAndAStatusMissingARequiredFieldIsDiscarded() throws Exception {
        // Removes only the source field; parseStatus then returns null instead of a partial
        // status.
        String broken = status(3, "坏", "").replace("\"source\":\"web\",", "");
        assertNull(Status.parseStatus(new JsonObject(broken)));

        StatusGroupList list = StatusGroupList.parseGroups(new JsonArray(
                "[" + status(9, "新", "") + "," + status(8, "旧", "") + "]"));
        assertEquals(2, list.groups.size());
        // Groups follow the array order, 9 then 8.
        assertEquals(9, ((StatusGroup) list.groups.get(0)).main.id);
        assertEquals(8, ((StatusGroup) list.groups.get(1)).main.id);
    }
}
