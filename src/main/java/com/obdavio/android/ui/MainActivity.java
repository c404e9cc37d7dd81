/*
 * Runs the home screen: a catalog grid plus a toolbar whose avatar, title, badge and buttons
 * follow the login state. Activity results from child screens are turned into handler messages.
 * handleMessage then switches the grid highlight, click handling, toolbar and VipListerenService
 * between the logged-in and logged-out states, and keeps at most one FetchThread alive in the
 * field. The same handler drives a cache-clearing progress dialog and an upgrade flow. That flow
 * runs from a runnable posted 15 seconds after creation, through a confirm dialog and a download
 * started by dialog id 0, to progress messages and an intent that opens the downloaded file.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.CatalogAdapter;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.User;
import com.obdavio.android.listener.MainMenuItemClickListener;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.VipListerenService;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.statistic.upload.Reporter;
import com.obdavio.android.task.FetchThread;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.LoginLoadingDialog;
import com.obdavio.android.widget.NetworkAlertDialog;
import com.obdavio.android.widget.PreloadSettingDialog;
import com.obdavio.android.widget.ProgressTextBar;

import java.io.File;
import java.util.Date;

public class MainActivity extends AbstractActivity implements View.OnClickListener {
    private RelativeLayout toolbarLeft;
    private ImageView logoImage;
    private ImageView logoOverlay;
    private TextView titleText;
    private ImageView writeWeiboButton;
    private ImageView preloadButton;
    private ImageView moreButton;

    private CatalogAdapter gridAdapter;
    private GridView gridView;
    private MainMenuItemClickListener itemClickListener;

    RelativeLayout meLogoLayout;
    TextView unreadBadge;

    /**
     * Unread counts copied into the UserInfoMineActivity intent when the toolbar's left area is
     * tapped, then reset to zero there.
     */
    int unreadMentions;
    int unreadPrivate;
    int unreadComment;

    LoginLoadingDialog progressPopup;
    AlertDialog cacheDialog;
    ProgressTextBar progressBar;

    ObdavioApplication app;
    String savedUserName;
    /**
     * Starts true, so a tap on the toolbar's left area opens LoginActivity; message 31 sets it
     * false and result 101 sets it back to true.
     */
    boolean loggedOut = true;
    /**
     * True once the avatar and name have been shown (result 104 or message 73); while false and no
     * fetch thread is alive, the user screen is asked to fetch the account itself.
     */
    private boolean accountFetched;
    private NotificationManager notificationManager;
    private MainLoginReceiver loginReceiver;
    private NetworkAlertDialog netStateDialog;
    private PreloadSettingDialog preloadDialog;
    private BroadcastReceiver unreadReceiver = new UnreadCountReceiver(this);

    private Intent vipServiceIntent;
    /**
     * The one account fetch thread; messages 31 and 20 start a new one only when this is null or
     * has finished.
     */
    private Thread fetchThread;

    /**
     * Not assigned within this class; message 80 reads its kind, and message 57 offers a retry
     * only when it is non-null.
     */
    UpgradeInfo upgradeInfo;
    Thread downloadThread;
    /**
     * Created by onCreateDialog(0) and driven by the download messages 58, 56, 55 and 57.
     */
    private ProgressDialog downloadDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        Reporter.schedulePolicyCheck(this);
        Reporter.logDeviceInfo(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        app = (ObdavioApplication) getApplication();

        gridView = (GridView) findViewById(R.id.gridview_main_default);
        toolbarLeft = (RelativeLayout) findViewById(R.id.relativelayout_main_toolbar_left);
        meLogoLayout = (RelativeLayout) findViewById(R.id.relativelayout_main_toolbar_left_logo_me);
        logoImage = (ImageView) findViewById(R.id.imageview_main_toolbar_left_logo);
        unreadBadge = (TextView) findViewById(R.id.textview_main_toolbar_left_logo);
        logoOverlay = (ImageView) findViewById(R.id.imageview_main_toolbar_left_logo_overlay);
        titleText = (TextView) findViewById(R.id.textview_main_toolbar_left);
        writeWeiboButton = (ImageView) findViewById(R.id.imageview_main_toolbar_right_write_weibo);
        preloadButton = (ImageView) findViewById(R.id.imageview_main_toolbar_right_preload);
        moreButton = (ImageView) findViewById(R.id.imageview_main_toolbar_right_more);

        // Registered here and unregistered in onDestroy, which checks the field for null first.
        loginReceiver = new MainLoginReceiver(this);
        IntentFilter loginFilter = new IntentFilter("action_login");
        registerReceiver(loginReceiver, loginFilter);

        // Show the network state dialog if enabled in settings
        SetupPrefs prefs = SetupPrefs.getInstance(this);
        // The setting defaults to true, so the network type dialog appears on every launch until
        // the preference is turned off.
        if (prefs.getBoolean("pref_setting_notify_state_net", true)) {
            netStateDialog = new NetworkAlertDialog(this, AppUtils.getNetworkType(this));
            netStateDialog.show();
        }

        gridAdapter = new CatalogAdapter();
        gridView.setAdapter(gridAdapter);
        itemClickListener = new MainMenuItemClickListener(this);
        gridView.setOnItemClickListener(itemClickListener);
        // A transparent selector removes the default pressed highlight from grid cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        toolbarLeft.setOnClickListener(this);
        writeWeiboButton.setOnClickListener(this);
        preloadButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Register unread count broadcast receiver
        IntentFilter unreadFilter = new IntentFilter("com.obdavio.unread");
        // This receiver is created with its field, so onDestroy unregisters it without a null
        // check.
        registerReceiver(unreadReceiver, unreadFilter);

        new MainLoadTask(this).execute(new Void[0]);
        new CacheSizeTask(this).execute(new Void[0]);
        // The upgrade check runs 15 * 1000 = 15000 ms after creation, posted on the same handler
        // that later receives message 80.
        handler.postDelayed(new MainUpgradeCheckRunnable(this), 15 * 1000);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The intent is only set once a login message has started the service, so a null intent
        // means there is nothing to stop.
        if (vipServiceIntent != null) {
            stopService(vipServiceIntent);
        }
        unregisterReceiver(unreadReceiver);
        // Clears every notification this app posted, as messages 31 and 20 also do when a login
        // begins.
        notificationManager.cancelAll();

        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode, so a code has the same effect whether it comes
        // straight from a child screen or is forwarded by MoreActivity, which finishes with 101,
        // 102 or 100.
        switch (resultCode) {
        case 101:
            // 101: the flags are reset before message 19 redraws the toolbar and grid in the
            // logged-out look.
            loggedOut = true;
            accountFetched = false;
            Message msg = new Message();
            msg.what = 19;
            handler.sendMessage(msg);
            break;
        case 102:
            // 102 posts message 31, which restarts the account fetch and reloads the name, avatar
            // and dislike ids.
            Message m = new Message();
            m.what = 31;
            handler.sendMessage(m);
            break;
        case 104:
            // 104 only reloads the avatar from app.account.head and marks the account as shown.
            ImageUrls urls = new ImageUrls();
            urls.profileUrl = app.account.head;
            ImageLoader.getInstance().loadImageForRequest(this, handler, logoImage, urls, 0);
            accountFetched = true;
            break;
        case 43:
            // 43 carries a serialized User; a missing extra yields null and leaves the toolbar
            // unchanged.
            User user = (User) data.getSerializableExtra("intent_user_info");
            if (user != null) {
                titleText.setText(user.screenName);
                
                ImageUrls imageUrls = new ImageUrls();
                imageUrls.profileUrl = user.profileImages.profileUrl;
                ImageLoader.getInstance().loadImageForRequest(this, handler, logoImage, imageUrls, 0);
            }
            break;
        case 100:
            // 100 puts the placeholder logo back and blanks the title before deciding whether the
            // account can be shown again.
            logoImage.setImageBitmap(null);
            logoImage.setBackgroundResource(R.drawable.bg_logo);
            logoOverlay.setVisibility(View.VISIBLE);
            titleText.setText("");
            if (accountFetched) {
                // the profile fetch has already ended: show its name and avatar again
                handler.sendEmptyMessage(73);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly: a dialog with an empty title asks first, OK
        // goes to MainExitClickListener, and cancel or dismiss goes to DismissClickCancelListener.
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("确定退出微精吗?")
                .setPositiveButton(getResources().getString(R.string.ok), new MainExitClickListener(this))
                .setNegativeButton(getString(R.string.cancel), new DismissClickCancelListener(this))
                .setOnCancelListener(new DismissClickCancelListener(this))
                .show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(Message msg) {
        // The superclass sees every message first; codes with no case here, such as 4 and 72
        // posted by checkUpgrade, get nothing beyond that call.
        super.handleMessage(msg);
        switch (msg.what) {
        case 31:
            // 31: a FetchThread is started only when the previous one is gone, so 31 and 20
            // arriving close together still leave one fetch in the field.
            notificationManager.cancelAll();
            if (fetchThread == null || !fetchThread.isAlive()) {
                fetchThread = new Thread(new FetchThread(this, handler));
                fetchThread.start();
            }

            app.account.loggedIn = true;
            loggedOut = false;
            // Cleared so that a toolbar tap asks for a fetch again, until message 73 or result 104
            // marks the account as shown.
            accountFetched = false;
            titleText.setText(app.account.screenName);
            unreadBadge.setText("");
            unreadBadge.setVisibility(View.GONE);
            logoImage.setImageBitmap(null);
            logoImage.setBackgroundResource(R.drawable.bg_logo);

            ImageUrls urls = new ImageUrls();
            urls.profileUrl = app.account.head;
            ImageLoader.getInstance().loadImageForRequest(this, handler, logoImage, urls, 0);

            // Dislike ids are reloaded for the current user id and today's formatted date,
            // overwriting any list kept from a previous account.
            app.account.dislikeIds = ObdavioProviderDao.getDislikeIds(app.account.userId,
                    AppUtils.formatDate(new Date()), this);

            onLoginFinished();
            break;
        case 19:
            // 19: the grid loses its highlight and its item clicks are disabled, and the login
            // button drawable replaces the avatar.
            app.account.loggedIn = false;

            writeWeiboButton.setVisibility(View.INVISIBLE);
            logoOverlay.setVisibility(View.GONE);
            gridAdapter.setHighlight(false);
            gridAdapter.notifyDataSetChanged();
            itemClickListener.setEnabled(false);

            logoImage.setImageBitmap(null);
            logoImage.setBackgroundResource(R.drawable.bt_selector_login);
            titleText.setText(R.string.main_toolbar_middle_unlogin);
            break;
        case 20:
            notificationManager.cancelAll();
            // 20 repeats most of 31's work but leaves loggedOut and accountFetched as they are,
            // and skips an empty head URL or screen name.
            if (fetchThread == null || !fetchThread.isAlive()) {
                fetchThread = new Thread(new FetchThread(this, handler));
                fetchThread.start();
            }
            
            app.account.loggedIn = true;
            
            gridAdapter.setHighlight(true);
            gridAdapter.notifyDataSetChanged();
            itemClickListener.setEnabled(true);
            logoImage.setImageBitmap(null);
            logoImage.setBackgroundResource(R.drawable.bg_logo);
            logoOverlay.setVisibility(View.VISIBLE);
            
            // With an empty or null head URL no load is requested, so the bg_logo placeholder
            // stays.
            if (app.account.head != null && !"".equals(app.account.head)) {
                ImageUrls imageUrls = new ImageUrls();
                imageUrls.profileUrl = app.account.head;
                ImageLoader.getInstance().loadImageForRequest(this, handler, logoImage, imageUrls, 0);
            }
            if (app.account.screenName != null && !"".equals(app.account.screenName)) {
                titleText.setText(app.account.screenName);
            } else {
                titleText.setText("");
            }
            writeWeiboButton.setVisibility(View.VISIBLE);
            // Start the VIP listener service
            if (vipServiceIntent == null) {
                // The service starts once per activity; the non-null intent also tells onDestroy
                // that it has to be stopped.
                vipServiceIntent = new Intent(this, VipListerenService.class);
                startService(vipServiceIntent);
            }
            break;
        case 73:
            // 73 shows the fetched avatar and name; result 100 also posts it when the fetch had
            // already ended.
            ImageUrls headUrls = new ImageUrls();
            headUrls.profileUrl = app.account.head;
            ImageLoader.getInstance().loadImageForRequest(this, handler, logoImage, headUrls, 0);
            titleText.setText(app.account.screenName);
            accountFetched = true;
            break;
           
        case 37:
            // 37 carries max in arg1 and progress in arg2 for the cache dialog; before
            // showCacheClearDialog has run, progressBar is null and the update is dropped.
            int max = msg.arg1;
            int progress = msg.arg2;
            if (progressBar != null) {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
            break;

        case 36:
            if (cacheDialog != null && cacheDialog.isShowing()) {
                cacheDialog.dismiss();
            }
            // 36 carries the freed size as a Float in obj, printed followed by M, e.g. 12.5
            // appears as 12.5M.
            Float size = (Float) msg.obj;
            Toast.makeText(this, "本次清理" + size + "M空间", Toast.LENGTH_SHORT).show();
            break;
        case 55:
            // Download complete: open the downloaded file.
            File apkFile = (File) msg.getData().getSerializable("intent_download_file");
            if (downloadDialog != null && downloadDialog.isShowing()) {
                // The bar is filled to its max before dialog 0 is dismissed.
                downloadDialog.setProgress(downloadDialog.getMax());
                dismissDialog(0);
            }
            // Remember the path of the downloaded file.
            SetupPrefs.getInstance(this).putString("intent_download_file", apkFile.getAbsolutePath());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String mimeType;
            String fileName = apkFile.getName();
            // The extension is the text after the last dot, lower-cased: "Update.APK" gives "apk";
            // a name with no dot gives lastIndexOf -1, so the whole name is used.
            String extension = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).toLowerCase();
            if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid") || extension.equals("xmf")
                    || extension.equals("ogg") || extension.equals("wav")) {
                mimeType = "audio";
            } else if (extension.equals("3gp") || extension.equals("mp4")) {
                mimeType = "video";
            } else if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png") || extension.equals("jpeg")
                    || extension.equals("bmp")) {
                mimeType = "image";
            } else if (extension.equals("apk")) {
                mimeType = "application/vnd.android.package-archive";
            } else {
                mimeType = "*";
            }
            if (!extension.equals("apk")) {
                mimeType = mimeType + "/*";
            }
            intent.setDataAndType(Uri.fromFile(apkFile), mimeType);
            startActivity(intent);
            break;
        case 58:
            // Apk download start, set ProgressDialog max value.
            downloadDialog.setMax(msg.arg1);
            break;

        case 56:
            // Apk download progress changed, set the ProgressDialog progress
            // value.
            downloadDialog.setProgress(msg.arg1);
            break;

        case 57:
            // Download fail.
            if (null != downloadDialog && downloadDialog.isShowing()) {
                // 57: dialog 0 is closed and the download thread interrupted and cleared; then, if
                // upgradeInfo is set, a retry dialog leads back through
                // MainShowDialogClickListener.
                dismissDialog(0);
            }
            if (null != downloadThread && downloadThread.isAlive()) {
                downloadThread.interrupt();
                downloadThread = null;
            }
            if (null != upgradeInfo) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.upgrade_title))
                        .setMessage("请先检查网络设置")
                        .setPositiveButton("重试", new MainShowDialogClickListener(this))
                        .setNegativeButton(getString(R.string.cancel), new DismissClickCancelListener(this))
                        .setOnCancelListener(new DismissClickCancelListener(this))
                        .show();
            }
            break;

        case 80:
            // An upgrade is available, show confirm dialog.
            String upgradeMsg = "";
            // kind 1 selects the enforce text and kind 2 the suggest text; any other kind leaves
            // the message empty, but the dialog is still shown.
            if (upgradeInfo.kind == 1) {
                upgradeMsg = getString(R.string.upgrade_enforce);
            } else if (upgradeInfo.kind == 2) {
                upgradeMsg = getString(R.string.upgrade_suggest);
            }
            // OK goes to MainShowDialogClickListener, and both the cancel button and backing out
            // go to MainBackClickListener.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.upgrade_title))
                    .setMessage(upgradeMsg)
                    .setPositiveButton(getString(R.string.ok), new MainShowDialogClickListener(this))
                    .setNegativeButton(getString(R.string.cancel), new MainBackClickListener(this)).setOnCancelListener(new MainBackClickListener(this)).show();
            break;
        }
    }

    /**
     * Message 31 (account switched) ends with the logged-in grid and toolbar that message 20 shows.
     */
    private void onLoginFinished() {
        gridAdapter.setHighlight(true);
        gridAdapter.notifyDataSetChanged();
        itemClickListener.setEnabled(true);
        logoOverlay.setVisibility(View.VISIBLE);
        writeWeiboButton.setVisibility(View.VISIBLE);
        if (vipServiceIntent == null) {
            vipServiceIntent = new Intent(this, VipListerenService.class);
            startService(vipServiceIntent);
        }
    }

    /**
     * Calls ObdavioService.checkVersion with the app_version string and returns an UpgradeInfo
     * only for a JSON reply with status 200 and a result object; any other status, a missing
     * result or a JsonException yields null. A null reply also yields null, after posting message
     * 4 when a network is available or 72 when not, so the return value alone does not tell these
     * cases apart.
     */
    final UpgradeInfo checkUpgrade() {
        UpgradeInfo info = null;
        String upgradeContent = ObdavioService.checkVersion(getString(R.string.app_version));
        if (upgradeContent != null) {
            try {
                JsonObject jsonObject = new JsonObject(upgradeContent);
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    JsonObject content = jsonObject.getJsonObject("result");
                    if (content != null) {
                        info = new UpgradeInfo();
                        info.kind = content.getInt("upgrade");
                        info.url = content.getString("url");
                    }
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        } else {
            boolean isNet = AppUtils.isNetworkAvailable(this);
            Message message = new Message();
            if (isNet) {
                message.what = 4;
            } else {
                message.what = 72;
            }
            handler.sendMessage(message);
        }
        return info;
    }

    /**
     * Shows the cache clearing dialog with its progress bar.
     */
    void showCacheClearDialog() {
        // show() comes before setContentView because an AlertDialog installs its own content when
        // first shown, which would replace the custom layout; progressBar then becomes the target
        // of message 37.
        cacheDialog = new AlertDialog.Builder(this).create();
        cacheDialog.show();
        View customView = LayoutInflater.from(this).inflate(R.layout.progressbar_cache_clear_image, null);
        progressBar = (ProgressTextBar) customView.findViewById(R.id.progressbar_notify_preload);
        cacheDialog.getWindow().setContentView(customView);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        // Only id 0 is handled, and any other id returns null. The dialog cannot be cancelled,
        // calls show() itself, and takes its max and progress from messages 58 and 56.
        if (id == 0) {
            downloadDialog = new ProgressDialog(this);
            // Set ProgressDialog style. Need is a Horizontal style.
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setMessage("正在下载 请稍后...");
            // Cannot cancel when downloading.
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            dialog = downloadDialog;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog(0), after onCreateDialog the first time, so each display of
        // dialog 0 starts a new ApkDownloadRunnable thread whose messages update and close the
        // dialog.
        if (id == 0) {
            // Start a new thread for download.
            downloadThread = new Thread(new ApkDownloadRunnable(this));
            downloadThread.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.relativelayout_main_toolbar_left:
            // While loggedOut is set, the left area opens LoginActivity with request 0; otherwise
            // it opens the user screen with the unread counts.
            if (loggedOut) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 0);
            } else {
                Intent userIntent = new Intent(this, UserInfoMineActivity.class);
                userIntent.putExtra("intent_unread_metions", unreadMentions);
                userIntent.putExtra("intent_unread_private", unreadPrivate);
                userIntent.putExtra("intent_unread_comment", unreadComment);
                // The fetch flag is set only when the account has not been shown yet and no
                // FetchThread is alive.
                if (!accountFetched && (fetchThread == null || !fetchThread.isAlive())) {
                    userIntent.putExtra("intent_fetch_account", true);
                }
                startActivityForResult(userIntent, 2);
                // The counts are zeroed and the badge hidden only after they have been copied into
                // the intent.
                unreadMentions = 0;
                unreadPrivate = 0;
                unreadComment = 0;
                unreadBadge.setText("");
                unreadBadge.setVisibility(View.GONE);
                meLogoLayout.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.imageview_main_toolbar_right_write_weibo:
            Intent writeWeiboIntent = new Intent(this, WriteWeiboActivity.class);
            writeWeiboIntent.putExtra("intent_write_weibo_flag", 0);
            startActivity(writeWeiboIntent);
            break;
        case R.id.imageview_main_toolbar_right_preload:
            preloadDialog = new PreloadSettingDialog(this);
            preloadDialog.show();
            break;
        case R.id.imageview_main_toolbar_right_more:
            Intent moreIntent = new Intent(this, MoreActivity.class);
            // Started for a result, so that the codes 101, 102 and 100 forwarded by MoreActivity
            // reach onActivityResult.
            startActivityForResult(moreIntent, 0);
            break;
        default:
            break;
        }
    }
}
