/*
 * Robolectric tests for the More screen, the options menu and exit, the timed upgrade offer and
 * its download, and clearing the image cache. startMain waits until the main screen shows its
 * logged-out toolbar, and openMore follows that toolbar's More button. describe reduces each
 * started intent to a comparable string, so a whole sequence of clicks can be checked with a
 * single assertEquals. Dialogs are read through Robolectric's shadows: latestAlert and messageOf
 * for alerts, downloadDialog for the most recent ProgressDialog. Time-based behaviour is driven by
 * idling the main looper for set durations. The upgrade tests set server.latestVersion to choose
 * what the server reports.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdavio.android.AppTestBase;
import com.obdavio.android.R;
import com.obdavio.android.ui.AccountActivity;
import com.obdavio.android.ui.MainActivity;
import com.obdavio.android.ui.MoreActivity;
import com.obdavio.android.ui.SettingActivity;
import com.obdavio.android.util.ImageLoader;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J07 More, J08 options menu and exit, J09 upgrade, J10 cache. */
public class MoreUpgradeCacheTest extends AppTestBase {

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 未登录 in the toolbar's left text marks the logged-out main screen as ready.
        waitFor("logged-out screen", () -> "未登录".equals(
                ((TextView) main.findViewById(R.id.textview_main_toolbar_left)).getText().toString()));
        return main;
    }

    private static MoreActivity openMore(MainActivity main) {
        // The More screen is built from the intent the toolbar's More button started.
        main.findViewById(R.id.imageview_main_toolbar_right_more).performClick();
        return Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The screen an intent starts, with the write mode or the address it carries. */
    private static String describe(Intent next) {
        if (next.getComponent() == null) {
            return next.getAction() + " " + next.getData();
        }
        // A short class name is relative to the package, such as ".ui.SettingActivity". A write
        // mode is added after a slash, such as ".ui.WriteWeiboActivity/2".
        String name = next.getComponent().getShortClassName();
        return next.hasExtra("intent_write_weibo_flag") ? name + "/" + next.getIntExtra("intent_write_weibo_flag", -1)
                : name;
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String messageOf(AlertDialog d) {
        // Gives null when no alert has been shown, so callers can compare it with a constant
        // through equals without checking first.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void moreItemsDoWhatTheySay() {
        MainActivity main = startMain();
        MoreActivity more = openMore(main);
        StringBuilder opened = new StringBuilder();
        // Five entries are clicked in order, and each click's intent is taken from the queue
        // before the next click.
        for (int id : new int[] {R.id.textview_more_block_1_setting, R.id.textview_more_block_1_setting_account,
                R.id.textview_more_block_2_comment, R.id.textview_more_block_2_recommend,
                R.id.textview_more_block_2_feedback}) {
            more.findViewById(id).performClick();
            opened.append(describe(shadowOf(more).getNextStartedActivity())).append(", ");
        }
        // Recommend and feedback both open WriteWeiboActivity, told apart by write mode 1 and 2.
        // Comment opens the market page.
        assertEquals(".ui.SettingActivity, .ui.AccountActivity, android.intent.action.VIEW"
                + " market://details?id=com.obdavio.android, .ui.WriteWeiboActivity/1, .ui.WriteWeiboActivity/2, ",
                opened.toString());

        more.findViewById(R.id.textview_more_block_2_about).performClick();
        AlertDialog about = latestAlert();
        assertEquals(more.getString(R.string.about_msg), messageOf(about));
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal the button posted run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());

        // a switch made in the account screen goes on to the main screen
        shadowOf(more).receiveResult(new Intent(more, AccountActivity.class), 102, null);
        assertTrue(more.isFinishing());
        assertEquals(102, shadowOf(more).getResultCode());
    }

    @Test
    public void optionsMenuOnEveryScreenAndExitClosesThemAll() {
        MainActivity main = startMain();
        MoreActivity more = openMore(main);
        more.findViewById(R.id.textview_more_block_1_setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        // The main screen and the settings screen must build the same menu.
        for (Activity screen : new Activity[] {main, settings}) {
            Menu menu = new RoboMenu(screen);
            screen.onCreateOptionsMenu(menu);
            StringBuilder done = new StringBuilder();
            // The last item, exit, is left out of this loop because selecting it finishes the
            // screens.
            for (int i = 0; i < menu.size() - 1; i++) {
                screen.onOptionsItemSelected(menu.getItem(i));
                done.append(menu.getItem(i).getTitle()).append(' ')
                        .append(describe(shadowOf(screen).getNextStartedActivity())).append(", ");
            }
            assertEquals("推荐 .ui.WriteWeiboActivity/1, 评价 android.intent.action.VIEW market://details?id="
                    + "com.obdavio.android, 反馈 .ui.WriteWeiboActivity/2, 设置 .ui.SettingActivity, 帐号 .ui.AccountActivity, ",
                    done.toString());
            assertEquals("退出", menu.getItem(menu.size() - 1).getTitle());
        }
        Menu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        // Exit chosen from the innermost screen must finish all three open activities.
        settings.onOptionsItemSelected(menu.getItem(menu.size() - 1));
        assertTrue(main.isFinishing() && more.isFinishing() && settings.isFinishing());
    }

    /** Starts the main screen and lets the 15 s before the version check pass on Robolectric's clock. */
    private static MainActivity startAndWaitForUpgradeOffer() {
        MainActivity main = startMain();
        String suggest = main.getString(R.string.upgrade_suggest);
        // After 14 s of idling no offer may be showing yet. The next second reaches the 15 s mark,
        // and waitFor then covers the asynchronous version check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(suggest.equals(messageOf(latestAlert())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("upgrade offer", () -> suggest.equals(messageOf(latestAlert())));
        return main;
    }

    private static ProgressDialog downloadDialog() {
        ProgressDialog progress = null;
        // Goes through all shown dialogs and keeps the last ProgressDialog. Gives null if none was
        // shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress = d instanceof ProgressDialog ? (ProgressDialog) d : progress;
        }
        return progress;
    }

    @Test
    public void offeredUpgradeIsDownloadedWithProgressAndOpened() {
        // A server version of 1.1 makes the check offer an upgrade.
        server.latestVersion = "1.1";
        MainActivity main = startAndWaitForUpgradeOffer();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download's end is detected when an activity is started to open the file.
        waitFor("download opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open intent carries the APK MIME type, and its data path points at the downloaded
        // file, named after the version.
        assertEquals("application/vnd.android.package-archive", open.getType());
        File apk = new File(open.getData().getPath());
        assertEquals("obdavio-1.1.apk", apk.getName());
        // Max and progress both equal the file's length in bytes, so the dialog counted the full
        // download. It has been dismissed by then.
        assertEquals(apk.length(), downloadDialog().getMax());
        assertEquals(apk.length(), downloadDialog().getProgress());
        assertFalse(downloadDialog().isShowing());
    }

    @Test
    public void failedDownloadOffersRetry() {
        server.latestVersion = "1.1";
        MainActivity main = startAndWaitForUpgradeOffer();
        // Changing the version after the offer leaves the offered 1.1 file unavailable, so the
        // download fails.
        server.latestVersion = "1.2"; // the offered file is gone from the server
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("retry offer", () -> "请先检查网络设置".equals(messageOf(latestAlert())));
        // No activity was started, because a failed download must not open anything.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertFalse(downloadDialog().isShowing());
        AlertDialog retry = latestAlert();
        assertEquals("重试", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry must start the download again, with its progress dialog showing.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloadDialog().isShowing());
    }

    private static void fill(File dir, String name, long bytes) throws Exception {
        // setLength sizes the file without writing its contents byte by byte, which makes large
        // cache files cheap to create.
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
            f.setLength(bytes);
        }
    }

    private static void checkCleared(File cache, String toast, int files) {
        // The clearing is finished once the toast with the freed size appears.
        waitFor("cache cleared", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        Dialog clearing = ShadowDialog.getLatestDialog();
        assertFalse(clearing.isShowing());
        ProgressBar bar = (ProgressBar) clearing.findViewById(R.id.progressbar_notify_preload);
        // The clearing dialog's bar counts files: its max and final progress equal the number of
        // files deleted.
        assertEquals(files, bar.getMax());
        assertEquals(files, bar.getProgress());
        assertEquals(0, cache.listFiles().length);
    }

    @Test
    public void cacheOverThreeHundredMbIsOfferedAndClearedAndMoreClearsToo() throws Exception {
        File cache = ImageLoader.getCacheDirectory();
        // 300 MiB plus 1 MiB gives 301 MiB, over the 300M limit, so the offer appears at start.
        // The toast reports 301.0M.
        fill(cache, "big", 300L << 20);
        fill(cache, "small", 1L << 20);
        MainActivity main = startMain();
        waitFor("oversize offer", () -> "缓存大于300M,是否清理缓存".equals(messageOf(latestAlert())));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        checkCleared(cache, "本次清理301.0M空间", 2);

        for (int i = 0; i < 3; i++) {
            // 512 << 10 is 512 KiB, and three such files make 1.5M. This time the clearing comes
            // from the More screen's entry.
            fill(cache, "p" + i, 512 << 10);
        }
        MoreActivity more = openMore(main);
        more.findViewById(R.id.textview_more_block_1_cach_clear).performClick();
        checkCleared(cache, "本次清理1.5M空间", 3);
    }
}
