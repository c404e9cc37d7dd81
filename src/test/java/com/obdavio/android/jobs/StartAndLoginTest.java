/*
 * Robolectric tests that start the main screen with and without a stored user and drive the login
 * screen. They check the toolbar title, the write button, which grid items open a screen, the
 * network dialog and the account written to the provider and preferences. Activities are built
 * with Robolectric, and dialogs, toasts and started intents are read back through its shadows.
 * Work that finishes in the background is awaited with waitFor before any assertion reads state.
 * title and tapGrid read the main screen for every test, and app.account is the shared account
 * that assertions compare with the stored rows.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.model.Account;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.ui.LoginActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.LoginLoadingDialog;
import com.obdavio.android.widget.NetworkAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J01 start, J02 main grid, J03 log in (and a refused one). */
public class StartAndLoginTest extends AppTestBase {

    /**
     * Reads the left toolbar text, which the tests treat as the sign-in indicator: the stored
     * user's name, or 未登录 when only the system account is active.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textview_main_toolbar_left)).getText().toString();
    }

    /** Taps each grid item and returns the screens started, "-" where none. */
    private static String tapGrid(MainActivity main) {
        // Clicks go through the grid view itself, so each item's click handling runs as a real tap
        // would.
        GridView grid = (GridView) main.findViewById(R.id.gridview_main_default);
        StringBuilder opened = new StringBuilder();
        // Each click is followed at once by getNextStartedActivity, which takes the queued intent
        // off. A click that starts nothing therefore yields null and records "-" rather than
        // repeating the previous screen.
        for (int i = 0; i < grid.getCount(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            // getShortClassName gives the class relative to the package, e.g. .ui.GridSubActivity,
            // the form the expected strings use.
            opened.append(next == null ? "-" : next.getComponent().getShortClassName()).append(' ');
        }
        // trim drops the space after the last entry, so five items give five entries separated by
        // single spaces.
        return opened.toString().trim();
    }

    @Test
    public void startWithoutStoredUserTakesSystemAccountAndOpensOnlyFreeItems() {
        // setup() takes the activity through create, start and resume, so dialogs shown during
        // startup are already recorded by ShadowDialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog waiting = null;
        boolean network = false;
        // Scans every dialog shown so far. The last LoginLoadingDialog seen is kept as the waiting
        // popup, and the network flag is set only if a NetworkAlertDialog is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            waiting = d instanceof LoginLoadingDialog ? d : waiting;
            network |= d instanceof NetworkAlertDialog && d.isShowing();
        }
        assertTrue("network dialog", network);
        // Copied into a final local so the lambda below can capture it; waiting is reassigned in
        // the loop and is not effectively final.
        Dialog popup = waiting;
        assertNotNull("waiting dialog", popup);
        // The system account is in place once the loading popup has closed and the title reads
        // 未登录.
        waitFor("system account", () -> !popup.isShowing() && "未登录".equals(title(main)));

        Account sys = ObdavioProviderDao.getUserByName("sys_name", main);
        assertNotNull(sys.accessToken);
        assertEquals(sys.accessToken, app.account.accessToken);
        // The preference under key sys_name must hold the name the system account was stored under
        // in the provider.
        assertEquals("sys_name", SetupPrefs.getInstance(main).getString("sys_name", ""));
        assertFalse(app.account.loggedIn);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility());
        // Logged out, only the first and fourth grid items start a screen; the other three start
        // nothing and show as -.
        assertEquals(".ui.ChenbaoMainActivity - - .ui.GridSubActivity -", tapGrid(main));
    }

    @Test
    public void startOnAWifiOnlyDeviceNamesWifi() {
        // a tablet with Wi-Fi and no mobile radio
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info and Wi-Fi marked connected, Wi-Fi is the only network, so
        // the alert's message must name WIFI.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String message = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the message of the last NetworkAlertDialog shown. If none appeared, message
            // stays null and the equality below fails.
            message = d instanceof NetworkAlertDialog ? shadowOf((AlertDialog) d).getMessage().toString() : message;
        }
        assertEquals("当前网络: WIFI", message);
        waitFor("system account", () -> "未登录".equals(title(main)));
    }

    @Test
    public void startWithStoredUserShowsItAndOpensEveryItem() {
        // The user is stored before the activity starts, so startup picks it up instead of
        // creating the system account.
        login("林小雨", "123456");
        // Turns the network notice preference off; the loop below then requires that no
        // NetworkAlertDialog was shown.
        SetupPrefs.getInstance(app).putBoolean("pref_setting_notify_state_net", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView avatar = (ImageView) main.findViewById(R.id.imageview_main_toolbar_left_logo);
        // The avatar loads asynchronously, so the wait needs a non-null drawable as well as the
        // name.
        waitFor("user's name and avatar", () -> "林小雨".equals(title(main)) && avatar.getDrawable() != null);
        assertTrue(app.account.loggedIn);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof NetworkAlertDialog);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility());
        // With a user signed in, all five grid items start a screen, in grid order.
        assertEquals(".ui.ChenbaoMainActivity .ui.ListWeiboActivity .ui.ListRecommendActivity"
                + " .ui.GridSubActivity .ui.ListVipActivity", tapGrid(main));
    }

    @Test
    public void loginFromMainScreenRefusesIncompleteFormsThenSignsInAndIsRemembered() {
        // No stored user here, so tapping the toolbar must lead to the login screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("logged-out screen", () -> "未登录".equals(title(main)));
        main.findViewById(R.id.relativelayout_main_toolbar_left).performClick();
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The login activity is built from the captured intent, so it receives whatever extras the
        // main screen set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        EditText name = (EditText) login.findViewById(R.id.autocompletetextview_username);
        EditText password = (EditText) login.findViewById(R.id.edittext_password);
        View button = login.findViewById(R.id.button_login);

        name.setText("新用户");
        password.setText("pw1");
        // With the protocol box unticked, the click only shows the protocol hint; ticking it next
        // lets the field checks run.
        button.performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.imageview_hint_protocol).getVisibility());
        ((CheckBox) login.findViewById(R.id.checkbox_login_protocol)).setChecked(true);
        // An empty name is refused with a toast and an animation set on the name field.
        name.setText("");
        button.performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        assertNotNull(name.getAnimation());
        name.setText("新用户");
        password.setText("");
        button.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // None of the refused clicks may finish the login screen.
        assertFalse(login.isFinishing());

        password.setText("pw1");
        button.performClick();
        waitFor("login", login::isFinishing);
        // Result code 100 is the one handed to the main screen through receiveResult further down.
        assertEquals(100, shadowOf(login).getResultCode());
        Account stored = ObdavioProviderDao.getUserByName("新用户", login);
        assertEquals(app.account.accessToken, stored.accessToken);
        assertEquals("新用户", SetupPrefs.getInstance(app).getString("pref_username", ""));
        waitFor("logged-in main screen", () -> app.account.loggedIn && "新用户".equals(title(main))
                && main.findViewById(R.id.imageview_main_toolbar_right_write_weibo).getVisibility() == View.VISIBLE);
        // the login's result reaches the main screen after its profile fetch: the name stays
        waitFor("profile fetched", () -> ReflectionHelpers.<Boolean>getField(main, "accountFetched"));
        // Delivers the login's result after the profile fetch has completed; the next wait checks
        // the title still shows the new user afterwards.
        shadowOf(main).receiveResult(toLogin, 100, null);
        waitFor("name shown again", () -> "新用户".equals(title(main)));

        // the name is offered again, and a stored name is not signed in twice
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AutoCompleteTextView offered = (AutoCompleteTextView) again.findViewById(R.id.autocompletetextview_username);
        // The first suggestion is the name stored by the login above, read back from the provider.
        assertEquals("新用户", offered.getAdapter().getItem(0));
        ((CheckBox) again.findViewById(R.id.checkbox_login_protocol)).setChecked(true);
        offered.setText("新用户");
        ((EditText) again.findViewById(R.id.edittext_password)).setText("pw1");
        again.findViewById(R.id.button_login).performClick();
        // Signing in a name that is already stored is refused with a toast instead of a second
        // login.
        waitFor("already stored", () -> "您已经登陆过此帐号".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.checkbox_login_protocol)).setChecked(true);
        ((EditText) login.findViewById(R.id.autocompletetextview_username)).setText("林小雨");
        EditText password = (EditText) login.findViewById(R.id.edittext_password);
        password.setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        waitFor("refusal", () -> "登录失败, 请重试".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login clears the password, keeps the screen open and stores no account row, so
        // getUserByName returns null.
        assertEquals("", password.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(ObdavioProviderDao.getUserByName("林小雨", login));
    }
}
