package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.model.Account;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.ui.AccountActivity;
import com.obdavio.android.ui.ListWeiboActivity;
import com.obdavio.android.ui.LoginActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.SettingActivity;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.NetworkAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J04 accounts, J06 settings. */
public class AccountsSettingsTest extends AppTestBase {

    private static String title(MainActivity main) {
        // The left toolbar text shows the current account's name, or 未登录 when nobody is signed in.
        return ((TextView) main.findViewById(R.id.textview_main_toolbar_left)).getText().toString();
    }

    /** Menu 帐号 of the main screen. */
    private static ActivityController<AccountActivity> openAccounts(MainActivity main) {
        shadowOf(main).clickMenuItem(7);
        // Robolectric only records the Intent, so setup() builds and resumes the account screen
        // from it for the test to drive.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AccountActivity.class, intent).setup();
    }

    /** Hands the closing screen's result to the main screen and destroys it, as Android does. */
    private static void resultTo(MainActivity main, ActivityController<AccountActivity> screen) {
        AccountActivity done = screen.get();
        // The screen finishes from its own click handling; the result is read only after
        // isFinishing is true.
        waitFor("account screen closing", done::isFinishing);
        // receiveResult pairs the result with the Intent main used to start the screen; it passes
        // AccountActivity's result code and no data.
        shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
        screen.pause().stop().destroy();
    }

    /** The names listed, and the view with the given id in the row of the given name. */
    private static String names(AccountActivity accounts) {
        ListView list = (ListView) accounts.findViewById(R.id.listview_account_manager_account);
        StringBuilder names = new StringBuilder();
        // Only rows that are laid out count as children; a row with no name view is the add row,
        // written as "+", giving for example "林小雨 陈志远 +".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textview_account_item_name);
            names.append(name == null ? "+" : name.getText()).append(' ');
        }
        return names.toString().trim();
    }

    private static View inRow(AccountActivity accounts, String name, int id) {
        ListView list = (ListView) accounts.findViewById(R.id.listview_account_manager_account);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.textview_account_item_name);
            // A name of "+" matches the add row, and an id of 0 returns the whole row instead of a
            // view inside it.
            if (text != null ? name.equals(text.getText().toString()) : name.equals("+")) {
                return id == 0 ? row : row.findViewById(id);
            }
        }
        // Inside a waitFor condition this error is thrown at once rather than retried, so a
        // missing row fails the test straight away.
        throw new AssertionError("no row " + name + " in " + names(accounts));
    }

    @Test
    public void accountsAreListedSwitchedDeletedAndAdded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("logged-out screen", () -> "未登录".equals(title(main)));
        // Each login runs its own LoginActivity; the second login adds an account and makes it
        // current.
        login("林小雨", "123456");
        waitFor("林小雨 on the main screen", () -> "林小雨".equals(title(main)));
        login("陈志远", "123456");
        waitFor("陈志远 on the main screen", () -> "陈志远".equals(title(main)));

        // switch
        ActivityController<AccountActivity> first = openAccounts(main);
        AccountActivity accounts = first.get();
        waitFor("two accounts", () -> "林小雨 陈志远 +".equals(names(accounts)));
        // The selected mark is shown on the account that signed in last.
        assertEquals(View.VISIBLE, inRow(accounts, "陈志远", R.id.textview_account_item_selected).getVisibility());
        inRow(accounts, "林小雨", 0).performClick();
        resultTo(main, first);
        // After a switch, the code the account screen sets is 102.
        assertEquals(102, shadowOf(accounts).getResultCode());
        waitFor("林小雨 again", () -> "林小雨".equals(title(main)) && "林小雨".equals(app.account.userName));
        // The switch is also stored as pref_username.
        assertEquals("林小雨", SetupPrefs.getInstance(app).getString("pref_username", ""));

        // delete the current account, then the last one
        ActivityController<AccountActivity> secondScreen = openAccounts(main);
        AccountActivity second = secondScreen.get();
        waitFor("list", () -> "林小雨 陈志远 +".equals(names(second)));
        // The edit button shows a delete button in each row.
        second.findViewById(R.id.imageview_account_manager_edit).performClick();
        waitFor("delete buttons", () -> inRow(second, "林小雨", R.id.textview_account_item_delete).isShown());
        inRow(second, "林小雨", R.id.textview_account_item_delete).performClick();
        // Deleting an account other than the last one sets 102 before the screen is left, so back
        // keeps that result.
        waitFor("one account left", () -> "陈志远 +".equals(names(second)) && shadowOf(second).getResultCode() == 102);
        assertNull(ObdavioProviderDao.getUserByName("林小雨", second));
        second.findViewById(R.id.imageview_account_manager_back).performClick();
        resultTo(main, secondScreen);
        // With 林小雨 deleted, the remaining account becomes current.
        waitFor("陈志远 current", () -> "陈志远".equals(title(main)));

        ActivityController<AccountActivity> thirdScreen = openAccounts(main);
        AccountActivity third = thirdScreen.get();
        waitFor("list", () -> "陈志远 +".equals(names(third)));
        third.findViewById(R.id.imageview_account_manager_edit).performClick();
        waitFor("delete button", () -> inRow(third, "陈志远", R.id.textview_account_item_delete).isShown());
        inRow(third, "陈志远", R.id.textview_account_item_delete).performClick();
        resultTo(main, thirdScreen);
        // Deleting the last account sets 101, and the app falls back to the sys_name account.
        assertEquals(101, shadowOf(third).getResultCode());
        waitFor("logged-out screen", () -> "未登录".equals(title(main)));
        assertEquals("sys_name", app.account.userName);

        // a new start, as a new process, restores the anonymous account
        String anonymousToken = app.account.accessToken;
        // An empty Account stands for a new process; the check compares the access token after the
        // restart with the one taken before the reset.
        app.account = new Account();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("anonymous account restored", () -> "未登录".equals(title(restarted)));
        assertEquals(anonymousToken, app.account.accessToken);

        // add
        AccountActivity fourth = openAccounts(main).get();
        waitFor("empty list", () -> "+".equals(names(fourth)));
        // The add row starts the login screen.
        inRow(fourth, "+", 0).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(fourth).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean checked(Activity a, int id) {
        return ((RadioButton) a.findViewById(id)).isChecked();
    }

    private static int networkDialogs() {
        int n = 0;
        // getShownDialogs holds every dialog shown so far in the test, so counts taken before and
        // after a step give the number that step added.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += d instanceof NetworkAlertDialog ? 1 : 0;
        }
        return n;
    }

    @Test
    public void settingsAreKeptAndReachTheScreens() {
        login("林小雨", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("logged-in main screen", () -> "林小雨".equals(title(main)));
        shadowOf(main).clickMenuItem(6);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        // These checks expect the defaults before any change: min, all, mid, and the network
        // notice turned on.
        assertTrue(checked(settings, R.id.radiobutton_setting_block_1_min));
        assertTrue(checked(settings, R.id.radiobutton_setting_block_2_all));
        assertTrue(checked(settings, R.id.radiobutton_setting_block_3_mid));
        CheckBox network = (CheckBox) settings.findViewById(R.id.checkbox_setting_block_1);
        assertTrue(network.isChecked());

        // Picks no pictures, vibration and the largest font, and turns the network notice off.
        settings.findViewById(R.id.radiobutton_setting_block_1_none).performClick();
        settings.findViewById(R.id.radiobutton_setting_block_2_vibrate).performClick();
        settings.findViewById(R.id.radiobutton_setting_block_3_max).performClick();
        network.performClick();
        settings.findViewById(R.id.imageview_setting_header_back).performClick();
        assertTrue(settings.isFinishing());
        // Back applies the choices to the app at once: picture size 0 and font size 18.
        assertEquals(0, app.imageLoadState.imageSize);
        assertEquals(18, app.fontSize);

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(checked(again, R.id.radiobutton_setting_block_1_none));
        assertTrue(checked(again, R.id.radiobutton_setting_block_2_vibrate));
        assertTrue(checked(again, R.id.radiobutton_setting_block_3_max));
        assertEquals(false, ((CheckBox) again.findViewById(R.id.checkbox_setting_block_1)).isChecked());
        // The vibrate choice is stored as pref_notification_flag 2.
        assertEquals(2, SetupPrefs.getInstance(app).getInt("pref_notification_flag", -1));

        // a new start shows no network dialog; the timeline's text takes the font size
        int shown = networkDialogs();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the notice turned off, starting again adds no network dialog.
        assertEquals(shown, networkDialogs());
        GridView grid = (GridView) next.findViewById(R.id.gridview_main_default);
        waitFor("logged-in grid", () -> "林小雨".equals(title(next)));
        // Grid item 1 opens the timeline screen; its Intent is taken from the recorded starts.
        grid.performItemClick(null, 1, 1);
        ListWeiboActivity weibo = Robolectric.buildActivity(ListWeiboActivity.class,
                shadowOf(next).getNextStartedActivity()).setup().get();
        ListView list = (ListView) weibo.findViewById(R.id.listview_list);
        waitFor("timeline rows", () -> list.findViewById(R.id.textview_list_item_body) != null);
        // The row body's text size must equal the 18 set in app.fontSize.
        assertEquals(18f, ((TextView) list.findViewById(R.id.textview_list_item_body)).getTextSize(), 0.01f);
    }
}
