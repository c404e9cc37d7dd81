/*
 * Robolectric tests of the statistics log and the crash log. StatisticState is static and outlives
 * each test, so setUp clears its buffer and policy and deletes its file. A StandInServer, reached
 * through the proxy properties, records each log it receives. Policy checks, uploads and file
 * removal happen off the test thread, so the tests poll with short sleeps up to about 5 s.
 */
package com.obdavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.statistic.store.StatisticState;
import com.obdavio.android.statistic.upload.Reporter;
import com.obdavio.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;

/** J38 statistics log and upload, J39 crash log. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0).useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Resets the shared static state so lines and policy from an earlier test cannot leak into
		// this one.
		StatisticState.buffer.setLength(0);
		StatisticState.reportPolicy = 0;
		StatisticState.logFile.delete();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits up to 5 s for the n-th upload to reach the server. */
	private String upload(int n) throws Exception {
		// Polls up to 50 × 100 ms; if fewer than n uploads have arrived, get throws and the test
		// fails.
		for (int i = 0; i < 50 && server.uploadedLogs.size() < n; i++) {
			Thread.sleep(100);
		}
		return server.uploadedLogs.get(n - 1);
	}

	private static String logFile() throws Exception {
		return new String(Files.readAllBytes(StatisticState.logFile.toPath()), "UTF-8");
	}

	@Test
	public void pageAndClickLinesAreSavedToTheFileOnExit() throws Exception {
		StatisticsReporter.logRequest("tuijian");
		StatisticsReporter.logRequestBack("tuijian");
		StatisticsReporter.logRequestBack("tuijian");
		StatisticsReporter.logClick("favourite");
		String log = StatisticState.buffer.toString();
		assertTrue(log.contains(" req_in:tuijian\n"));
		// The number of split pieces minus 1 is the number of matches: two back calls for the same
		// page must leave exactly one req_back line.
		assertEquals(1, log.split("req_back:tuijian").length - 1);
		assertTrue(log.contains(" click_act:favourite\n"));

		// An exit click under policy 0 moves the buffer into the file and empties it, and sends
		// nothing to the server.
		StatisticsReporter.logClick("exit");
		assertEquals(0, StatisticState.buffer.length());
		String saved = logFile();
		assertTrue(saved.contains("req_in:tuijian") && saved.contains("click_act:exit"));
		assertTrue(server.uploadedLogs.isEmpty());
	}

	@Test
	public void serverPolicyDecidesTheUpload() throws Exception {
		server.reportPolicy = 1;
		Reporter.schedulePolicyCheck(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 50 && StatisticState.reportPolicy != 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, StatisticState.reportPolicy);
		StatisticsReporter.logClick("homemin");
		StatisticsReporter.logClick("exit");
		String upload = upload(1);
		assertTrue(upload.contains("click_act:homemin") && upload.contains("click_act:exit"));
		// Under policy 1 the lines go to the server and no log file is left behind.
		assertFalse(StatisticState.logFile.exists());

		// policy 3 keeps the lines in the file and then sends the whole file
		StatisticState.reportPolicy = 3;
		StatisticsReporter.logClick("exit");
		assertTrue(upload(2).contains("click_act:exit"));
		// The file is removed after the upload, on another thread, so the test waits for it to
		// disappear.
		for (int i = 0; i < 50 && StatisticState.logFile.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(StatisticState.logFile.exists());
	}

	@Test
	public void networkChangeOnAWifiOnlyDeviceIsNoted() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// a tablet with Wi-Fi and no mobile radio
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the main looper so the broadcast reaches the receiver before the buffer is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StatisticState.buffer.toString().endsWith(" net_change:wifi\n"));
	}

	@Test
	public void uncaughtExceptionLeavesCrashLinesInTheLog() throws Exception {
		// ObdavioApplication.onCreate installed the CrashHandler
		Thread thread = new Thread(() -> {
			// The default uncaught-exception handler is expected to write the crash lines, between
			// err and errend, into the log file.
			throw new IllegalStateException("boom");
		});
		thread.start();
		// Waits at most 5 s for the thread to die and its crash to be written.
		thread.join(5000);
		String log = logFile();
		assertTrue(log.contains(" err\n"));
		assertTrue(log.contains("IllegalStateException: boom"));
		assertTrue(log.endsWith("errend\n"));
	}
}
