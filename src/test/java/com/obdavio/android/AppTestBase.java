package com.obdavio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdavio.android.lifecycle.ActivityStack;
import com.obdavio.android.model.Account;
import com.obdavio.android.ui.LoginActivity;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.stubs.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up of the job tests: the stand-in servers on a free loopback port, reached through the JVM's
 * proxy settings, and bounded waits for the app's background threads and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;
    protected ObdavioApplication app;

    @Before
    public void startStandIn() throws Exception {
        server = StandInServer.start(0).useAsProxy();
        app = (ObdavioApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetSingletons();
    }

    /** The app's singletons outlive a test in Robolectric's sandbox: drop those that hold the last test's prefs and folders. */
    private static void forgetSingletons() {
        ReflectionHelpers.setStaticField(SetupPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityStack.class, "instance", null);
    }

    @After
    public void stopStandIn() {
        server.stop();
        forgetSingletons();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through the login screen as a person does, and returns the account it made current. */
    protected Account login(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.checkbox_login_protocol)).setChecked(true);
        ((EditText) login.findViewById(R.id.autocompletetextview_username)).setText(name);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        waitFor("login of " + name, login::isFinishing);
        return app.account;
    }
}
