/*
 * Robolectric tests that write rows through ObdavioProviderDao and read them back. Each test gets
 * a newly set-up Activity that serves only as the Context for every DAO call. The tests cover
 * account fields, channel index rows and listing; status blocks kept per owner id; and the
 * provider's answer to a URI it does not know.
 */
package com.obdavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.Uri;

import com.obdavio.android.model.Account;
import com.obdavio.android.model.Status;
import com.obdavio.android.model.Channel;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

/** J40: accounts and cache blocks go through ObdavioProviderDao and ObdavioContentProvider and come back. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	private Activity act;

	@Before
	public void setUp() {
		// A plain Activity is enough here, because the DAO needs only a Context with a
		// ContentResolver.
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static Account account(String id, String name) {
		Account a = new Account();
		a.userId = id;
		a.userName = name;
		a.screenName = "张三";
		a.accessToken = "tok-" + id;
		a.tokenSecret = "sec-" + id;
		a.head = "http://img.example/" + id + ".png";
		return a;
	}

	@Test
	public void accountIsStoredUpdatedAndReadBack() {
		Account a = account("1001", "zhang");
		ObdavioProviderDao.insertUser(a, act);
		// This second user has the anonymous account's name, sys_name, so the loadAllUsers check
		// below can prove that account is left out of the list.
		ObdavioProviderDao.insertUser(account("9", "sys_name"), act);
		a.weiboSinceId = "555";
		a.recPage = 3;
		// The read-back below expects 555 and page 3, so updateUser has to store both fields that
		// were changed after the insert.
		ObdavioProviderDao.updateUser(a, act);
		Channel channel = new Channel();
		channel.name = "热点";
		channel.sinceId = "77";
		// The channel row is filed under the user's id and the kind chenbao, and getUserByName
		// loads it into b.chenbao.
		ObdavioProviderDao.insertUserIndex(a.userId, "chenbao", channel, act);

		Account b = ObdavioProviderDao.getUserByName("zhang", act);
		assertEquals("1001", b.userId);
		assertEquals("张三", b.screenName);
		assertEquals("tok-1001", b.accessToken);
		assertEquals("sec-1001", b.tokenSecret);
		assertEquals("http://img.example/1001.png", b.head);
		assertEquals("555", b.weiboSinceId);
		assertEquals(3, b.recPage);
		assertEquals(1, b.chenbao.items.size());
		Channel read = (Channel) b.chenbao.items.get(0);
		assertEquals("热点", read.name);
		assertEquals("77", read.sinceId);
		// No icon id was stored; the test expects the reader to pick the drawable from the name
		// 热点.
		assertEquals(R.drawable.cb_main_redian, read.iconId);
		assertNull(ObdavioProviderDao.getUserByName("nobody", act));

		// the anonymous system account is kept but not listed
		Vector all = ObdavioProviderDao.loadAllUsers(act);
		// Two users were inserted but only one is expected back.
		assertEquals(1, all.size());
		assertEquals("zhang", ((Account) all.get(0)).userName);
		assertEquals(1, ((Account) all.get(0)).chenbao.items.size());

		ObdavioProviderDao.deleteUser("1001", act);
		assertNull(ObdavioProviderDao.getUserByName("zhang", act));
	}

	@Test
	public void cacheBlockIsReadBackUnderItsOwnerOnly() throws Exception {
		ArrayList<String> rows = new ArrayList<String>();
		rows.add("[{\"created_at\":\"Mon Jan 02 10:00:00 +0800 2012\",\"id\":42,\"text\":\"早上好\","
				+ "\"source\":\"web\",\"favorited\":false,\"truncated\":false,\"in_reply_to_status_id\":\"\","
				+ "\"in_reply_to_user_id\":\"\",\"in_reply_to_screen_name\":\"\"}]");
		ObdavioProviderDao.insertWeiboBlocks(rows, "1001", "20120102", 1, act);

		// getWeiboIds returns the block ids stored for an owner; the first of them is given to
		// getWeiboBlocks, which parses the stored JSON into groups.
		LinkedList ids = ObdavioProviderDao.getWeiboIds("1001", act);
		assertEquals(1, ids.size());
		assertTrue(ObdavioProviderDao.getWeiboIds("2002", act).isEmpty());
		StatusGroupList list = ObdavioProviderDao.getWeiboBlocks((Integer) ids.get(0), act);
		Status status = ((StatusGroup) list.groups.get(0)).main;
		assertEquals(42L, status.id);
		assertEquals("早上好", status.text);

		ObdavioProviderDao.deleteWeibo("1001", act);
		assertTrue(ObdavioProviderDao.getWeiboIds("1001", act).isEmpty());
	}

	@Test
	public void providerRefusesAnUnknownUri() {
		try {
			act.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_nothing"), null, null, null, null);
			// fail() throws an AssertionError, which the catch below does not take, so a normal
			// return from query fails the test.
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("格式不正确"));
		}
	}
}
