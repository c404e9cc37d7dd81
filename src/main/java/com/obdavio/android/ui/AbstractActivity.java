/*
 * Base activity for the app's screens. It registers each instance with ActivityStack on creation,
 * builds the shared options menu and routes its items, and posts loading messages with codes 17
 * and 18 to a handler built on itself. Pause and resume work together through
 * StatisticState.sessionTag: when the app loses the foreground to another package, onPause logs
 * "homemin" and sets the tag, and the next onResume logs the tag and clears it. Exiting logs
 * "exit", which makes StatisticsReporter flush its statistics buffer, before notifications are
 * cancelled and activities are closed.
 */
package com.obdavio.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.lifecycle.ActivityStack;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.statistic.store.StatisticState;

import java.util.List;

public abstract class AbstractActivity extends Activity{
	/**
	 * Handler built with this activity; showLoading, dismissLoading and the tasks started by
	 * subclasses post their messages to it.
	 */
	public Handler handler = new ActivityHandler(this);
	public ProgressDialog progressDialog;
	private Thread  cacheThread;
	AlertDialog.Builder dialogBuilder;
	private Thread  loadingThread;
	private AlertDialog dialog;
	
	/**
	 * Runs DelayedActionRunnable on a new thread with the given delay in milliseconds, and
	 * cancelLoading interrupts that thread while it is alive. Each call replaces the stored
	 * reference, so only the most recent thread can be cancelled.
	 */
	public void startTimeout(long timeout){
		loadingThread = new Thread(new DelayedActionRunnable(this,timeout));
		loadingThread.start();
	}
	
	/**
	 * No-op hook; subclasses such as GridFriendsActivity override it to act on message codes.
	 */
	public void handleMessage(Message msg){}
	
	/**
	 * Walks the view tree depth first: a ViewGroup recurses into each child, a TextView turns
	 * white, and other views are left unchanged. A ViewGroup is never recolored itself, because
	 * its branch returns before the TextView check.
	 */
	public final void applyWhiteText(View container) {
		if (container instanceof ViewGroup) {
			int childCount = ((ViewGroup) container).getChildCount();
			for (int loopIndex = 0; loopIndex < childCount; loopIndex++) {
				applyWhiteText(((ViewGroup) container).getChildAt(loopIndex));
			}
			return;
		}

		if (container instanceof TextView) {
			((TextView) container).setTextColor(Color.WHITE);
			return;
		}
	}
	
	/**
	 * Packs title and content into a Bundle under message code 17 and sends it through handler
	 * rather than building the dialog here.
	 */
	public final void showLoading(String title,String content){
		Message msg = new Message();
		msg.what = 17;
		Bundle data = new Bundle();
		data.putString(
				"bundle_rec_loading_title", 
				title);
		data.putString(
				"bundle_rec_loading_content", 
				content);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	public void cancelLoading(){
		if(loadingThread != null&&
				loadingThread.isAlive()){
			loadingThread.interrupt();
		}
	}
	
	/**
	 * Sends message code 18, the counterpart of code 17 from showLoading.
	 */
	public final void dismissLoading(){
		Message msg = new Message();
		msg.what = 18;
		handler.sendMessage(msg);
	}
	
	/**
	 * The positive button hands control to LoginRedirectClickListener and the negative button to
	 * DismissClickCancelListener; both receive this activity.
	 */
	public final void showLoginDialog(){
		new AlertDialog.Builder(this).setMessage(
				"请先登录").setPositiveButton(getString(
				R.string.ok), new LoginRedirectClickListener(
						this)).setNegativeButton(getString(
				R.string.cancel), new DismissClickCancelListener(
						this)).show();
	}
	
	/**
	 * Logs "exit" before anything is closed, which makes StatisticsReporter flush its buffer. It
	 * then cancels this app's notifications. From Froyo on it finishes every activity recorded in
	 * ActivityStack; on older releases it tries restartPackage and ignores any exception.
	 */
	public final void exitApp(){

			StatisticsReporter.logClick("exit");
			
			// Cancel all notifications
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();

			// Close all activities
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				ActivityStack.getInstance().finishAll();
			} else {
				try {
					ActivityManager activityManager = (ActivityManager) getApplication()
							.getSystemService(Context.ACTIVITY_SERVICE);
					activityManager.restartPackage(getPackageName());
				} catch (Exception e) {
				}
			}

	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This registration is what lets exitApp close every screen through
		// ActivityStack.finishAll.
		ActivityStack.getInstance().addActivity(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt on each call; the item ids added here (4, 5, 3, 6, 7, 0) are the
		// cases handled in onOptionsItemSelected.
		menu.clear();
		menu.add(0, 4, 0,   "推荐");
		menu.add(1, 5, 1,   "评价");
		menu.add(2, 3, 2,   "反馈");
		menu.add(3, 6, 3,   "设置");
		menu.add(4, 7, 4,   "帐号");
		menu.add(5, 0, 5,   "退出");
		return true;
    }
	
	@Override
	protected void onDestroy() {
		if (progressDialog!=null&&
				progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent;
		// Id 0 exits; 6 opens settings; 5 opens the store page for this package; 3 and 4 open
		// WriteWeiboActivity with flags 2 and 1; 7 opens AccountActivity for a result with request
		// code 0; 8 shows the cache-clearing dialog.
		switch (item.getItemId()) {
	    case 0:
	    	exitApp();
	        break;
	        
	    case 6:
	    	intent = new Intent(this,SettingActivity.class);
			startActivity(intent);
	        break;
	    case 5:
	    	//Start marketSetting activity
	    	Uri uri = Uri.parse("market://details?id="+"com.obdavio.android");
			startActivity(new Intent(Intent.ACTION_VIEW,uri));
	        break;
	    case 3:
	    	intent = new Intent(this,WriteWeiboActivity.class);
	    	intent.putExtra("intent_write_weibo_flag",
	    			2);
			startActivity(intent);
	        break;
	    case 4:
	    	
    		intent = new Intent(this,WriteWeiboActivity.class);
        	intent.putExtra(
        			"intent_write_weibo_flag", 
        			1);
			startActivity(intent);
	        break;
	    case 7:
			startActivityForResult(new Intent(this,AccountActivity.class), 0);
	        break;
	    case 8:
	    	// Option menu for clear local cache
    		dialog = new AlertDialog.Builder(this).create();
    		dialog.show();
    		View view = LayoutInflater.from(this).inflate(
    		 R.layout.progressbar_cache_clear_image, null);
    		// 为确定框设置内容
    		dialog.getWindow().setContentView(view);
    		
    		//start the clearing thread unless it is already running
    		if (null != cacheThread&&
    				cacheThread.isAlive()) {
				//The thread is running
			}else{
				cacheThread = new Thread(new CacheClearRunnable(this));
				cacheThread.start();
			}
	        break;
	    }
		return true;
	}
	
	/**
	 * Life Cycle
	 */
	@Override
	protected void onPause() {
		// Checks the top activity of the first running task. If it belongs to another package, the
		// user has left the app, so "homemin" is logged and sessionTag becomes "homemax" for
		// onResume to log.
		String className = getClass().getName();
		// 获得单前类的名字
		if (className.substring(className.lastIndexOf(".") + 1) != null) {
			ActivityManager activityManager = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			if (runningTaskInfos.size() > 0) {
				String topPackageName = runningTaskInfos.get(0).topActivity
						.getPackageName();
				if (!"com.obdavio.android".equals(topPackageName)) {
					StatisticsReporter.logClick("homemin");
					StatisticState.sessionTag = "homemax";
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A non-empty tag means the app is returning from another package. The tag is logged once
		// and then cleared, so an ordinary resume logs nothing.
		if (null != StatisticState.sessionTag
				&& !StatisticState.sessionTag.equals("")) {
			StatisticsReporter.logClick(StatisticState.sessionTag);

		}
		StatisticState.sessionTag = "";
		super.onResume();
	}
}
