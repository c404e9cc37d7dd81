/*
 * Shows the secondary menu: settings, account, cache clearing, a market link, recommend and
 * feedback posts through WriteWeiboActivity, an about dialog and back. Cache clearing opens a
 * dialog holding a ProgressTextBar and runs CacheClearRunnable on a thread. handleMessage updates
 * the bar from message 37 and, on message 36, closes the dialog and shows the freed size. Account
 * results 101, 102 and 100 are passed up unchanged and the screen closes, so MainActivity's
 * onActivityResult acts on them.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.widget.ProgressTextBar;

/**
 * User more function activity
 */
public class MoreActivity extends AbstractActivity implements View.OnClickListener {
    private TextView settingButton;
    private TextView accountButton;
    private TextView cacheClearButton;
    private TextView commentButton;
    private TextView recommendButton;
    private TextView feedbackButton;
    private TextView aboutButton;

    private ImageView backButton;
    /**
     * The running clear thread, checked with isAlive so that at most one is started from this
     * field.
     */
    private Thread clearThread;
    private ProgressTextBar cacheProgress;
    private AlertDialog cacheDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);

        settingButton = (TextView) findViewById(R.id.textview_more_block_1_setting);
        accountButton = (TextView) findViewById(R.id.textview_more_block_1_setting_account);
        cacheClearButton = (TextView) findViewById(R.id.textview_more_block_1_cach_clear);
        commentButton = (TextView) findViewById(R.id.textview_more_block_2_comment);
        recommendButton = (TextView) findViewById(R.id.textview_more_block_2_recommend);
        feedbackButton = (TextView) findViewById(R.id.textview_more_block_2_feedback);
        aboutButton = (TextView) findViewById(R.id.textview_more_block_2_about);
        backButton = (ImageView) findViewById(R.id.imageview_more_header_back);

        settingButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        cacheClearButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        recommendButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code is ignored and the screen stays open.
        if (resultCode == 101
                || resultCode == 102
                || resultCode == 100) {
            // Passing the same code to setResult before finish makes this screen transparent to
            // MainActivity, which started it for a result.
            setResult(resultCode);
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        // Message 37 carries max in arg1 and current progress in arg2, the same layout
        // MainActivity uses.
        case 37:
            int max = msg.arg1;
            int progress = msg.arg2;
            if (cacheProgress != null) {
                cacheProgress.setMax(max);
                cacheProgress.setProgress(progress);
            }
            break;
        case 36:
            if (cacheDialog != null && cacheDialog.isShowing()) {
                cacheDialog.dismiss();
            }
            // Message 36 carries the freed size as a Float in obj.
            Float size = (Float) msg.obj;
            Toast.makeText(this, "本次清理" + size + "M空间", Toast.LENGTH_SHORT).show();
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.textview_more_block_1_setting:
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivity(settingIntent);
            break;
        case R.id.textview_more_block_1_setting_account:
            Intent intent = new Intent(this, AccountActivity.class);
            // Started for a result so the account screen's codes can be forwarded in
            // onActivityResult.
            startActivityForResult(intent, 0);
            break;
        case R.id.textview_more_block_1_cach_clear:
            cacheDialog = new AlertDialog.Builder(this).create();
            // show() precedes setContentView so the custom layout replaces the content the
            // AlertDialog installs when shown.
            cacheDialog.show();

            // Inflate the custom view from XML
            View customView = LayoutInflater.from(this).inflate(R.layout.progressbar_cache_clear_image, null);

            cacheProgress = (ProgressTextBar) customView.findViewById(R.id.progressbar_notify_preload);

            cacheDialog.getWindow().setContentView(customView);

            // If a clear is still running, the new dialog appears but no second thread starts; the
            // running thread's progress now lands on the new bar, since cacheProgress points at
            // it.
            if (clearThread == null || !clearThread.isAlive()) {
                clearThread = new Thread(new CacheClearRunnable(this));
                clearThread.start();
            }
            break;
        case R.id.textview_more_block_2_comment:
            Uri uri = Uri.parse("market://details?id=com.obdavio.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(marketIntent);
            break;
        case R.id.textview_more_block_2_recommend:
            Intent shareIntent = new Intent(this, WriteWeiboActivity.class);
            // Flag 1 here, 2 for feedback and 0 from MainActivity's write button select the
            // writing screen's mode.
            shareIntent.putExtra("intent_write_weibo_flag", 1);
            startActivity(shareIntent);
            break;
        case R.id.textview_more_block_2_feedback:
            Intent feedbackIntent = new Intent(this, WriteWeiboActivity.class);
            feedbackIntent.putExtra("intent_write_weibo_flag", 2);
            startActivity(feedbackIntent);
            break;
        case R.id.textview_more_block_2_about:
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.about_msg))
                    .setPositiveButton(getString(R.string.ok), new MoreDismissListener(this))
                    .show();
            break;
        case R.id.imageview_more_header_back:
            finish();
            break;

        default:
            break;
        }
    }
}
