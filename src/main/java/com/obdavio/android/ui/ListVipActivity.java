/*
 * Shows the tweets of specially followed accounts in a pull-to-refresh list with its header
 * removed. onCreate reads the followed ids from ObdavioProviderDao and registers a
 * VipTweetsReceiver for the "action_vip" broadcast. It then starts a VipListTask, unless there are
 * no ids, in which case it only toasts and drops the footer. Handler messages append each batch
 * after dropping a first item that repeats the last row shown, and any batch swaps the warning
 * buttons for the back-to-top button. Scroll-end loads, refresh() and update() start more loads
 * through loadPage one thread at a time, and onDestroy unregisters the receiver.
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.TweetListAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.VipListTask;
import com.obdavio.android.util.ViewFader;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;
import com.obdavio.android.widget.Updatable;

import java.util.LinkedList;

/**
 * 特别关注页面
 */
public class ListVipActivity extends AbstractActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, Updatable, Refreshable {

	/**
	 * Both warning buttons are made visible in onCreate and hidden once a batch arrives;
	 * warnButton opens the listening settings.
	 */
	ImageView warnButton;

	ImageView warnBottomButton;

	private ObdavioApplication application;

	private PullToRefreshListView listView;

	private TextView titleView;

	TweetListAdapter adapter;

	private ImageView backButton;

	private ImageView writeWeiboButton;

	ImageView topReturnButton;

	private TextView refreshResultView;

	private Thread loadThread;

	private VipTweetsReceiver receiver;

	private Range pageInfo = new Range();

	/**
	 * Replaced in onCreate by the ids read for the current user; the same list goes to every
	 * VipListTask.
	 */
	private LinkedList items = new LinkedList();

	/**
	 * Logs the tab tag that onCreate also logs, so each visit is recorded on entry and on exit.
	 */
	@Override
	public void finish() {
		StatisticsReporter.logClick("tab_tebieguanzhu");
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 103 removes the returned status, while 105 and 106 set or clear favorited on the row at
		// the returned position, which is row 0 if the extra is missing.
		if (resultCode == 103) {
			StatusGroup tweet = (StatusGroup) data.getSerializableExtra("intent_tweet");
			adapter.removeTweet(tweet);
		} else if (resultCode == 105) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getTweets().groups.get(position)).main.favorited = true;
		} else if (resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getTweets().groups.get(position)).main.favorited = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageview_list_back:
				finish();
				break;
			// On this screen the write button carries the setting-listen icon, so it and the
			// warning button both open SettingListenActivity.
			case R.id.imageview_list_write_weibo:
			case R.id.imageview_list_warn:
				startActivity(new Intent(this, SettingListenActivity.class));
				break;
			case R.id.imageview_list_top_return:
				listView.setSelection(0);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		listView = (PullToRefreshListView) findViewById(R.id.listview_list);
		titleView = (TextView) findViewById(R.id.textview_list_title);

		backButton = (ImageView) findViewById(R.id.imageview_list_back);
		writeWeiboButton = (ImageView) findViewById(R.id.imageview_list_write_weibo);
		writeWeiboButton.setImageResource(R.drawable.bt_selector_setting_listen);
		refreshResultView = (TextView) findViewById(R.id.textView_show_refresh_result);
		topReturnButton = (ImageView) findViewById(R.id.imageview_list_top_return);
		// Hidden until a batch arrives.
		topReturnButton.setVisibility(View.GONE);
		warnButton = (ImageView) findViewById(R.id.imageview_list_warn);
		warnBottomButton = (ImageView) findViewById(R.id.imageview_list_warn_bottom);

		warnButton.setVisibility(View.VISIBLE);
		warnBottomButton.setVisibility(View.VISIBLE);

		application = (ObdavioApplication) getApplication();

		titleView.setText(getString(R.string.listen_vip));

		items = ObdavioProviderDao.getVipIds(application.account.userId, this);

		receiver = new VipTweetsReceiver(this);
		registerReceiver(receiver, new IntentFilter("action_vip"));

		adapter = new TweetListAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		// With the header gone, only refreshable is set below; updatable is left unset.
		listView.removeHeader();

		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);

		listView.refreshable = this;

		backButton.setOnClickListener(this);
		writeWeiboButton.setOnClickListener(this);
		warnButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);
		// No followed ids means no request at all: the toast is the only feedback, and the footer
		// is removed.
		if (items.size() <= 0) {
			Toast.makeText(this, R.string.vip_no_data, Toast.LENGTH_SHORT).show();
			listView.removeFooter();
		} else {
			loadPage(0, "1");
			showLoading(getString(R.string.listen_vip), getString(R.string.wait));
		}

		StatisticsReporter.logClick("tab_tebieguanzhu");
	}

	@Override
	protected void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 4:
				Toast.makeText(this, R.string.vip_error, Toast.LENGTH_SHORT).show();
				break;
			// Code 3 means the task found nothing more: the no-data line fades in and the footer
			// is removed.
			case 3:
				refreshResultView.setText(getString(R.string.weibo_no_data));
				ViewFader.fadeInWithHandler(refreshResultView, handler);
				listView.removeFooter();
				break;
			case 0:
				StatusGroupList tmpTweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");

				warnButton.setVisibility(View.GONE);
				warnBottomButton.setVisibility(View.GONE);
				topReturnButton.setVisibility(View.VISIBLE);

				StatusGroupList currentTweets = adapter.getTweets();

				// the first loaded item repeats the last one already shown
				if ((tmpTweets.groups.size() > 0 && currentTweets.groups.size() > 0)
						&& (((StatusGroup) tmpTweets.groups.get(0)).main.id == ((StatusGroup) currentTweets.groups
								.get(currentTweets.groups.size() - 1)).main.id)) {
					tmpTweets.groups.remove(0);
					if (tmpTweets.groups.size() > 0)
						adapter.insertTweets(-1, tmpTweets.groups);
					else {
						refreshResultView.setText(getString(R.string.weibo_no_data));
						ViewFader.fadeInWithHandler(refreshResultView, handler);
						listView.removeFooter();
					}
				} else {
					adapter.insertTweets(-1, tmpTweets.groups);
				}
				break;
			case 1:
				StatusGroupList tweets = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");

				warnButton.setVisibility(View.GONE);
				warnBottomButton.setVisibility(View.GONE);
				topReturnButton.setVisibility(View.VISIBLE);

				StatusGroupList currentTweet = adapter.getTweets();
				// Same duplicate check as code 0, but a batch emptied by it adds nothing and shows
				// no message.
				if ((tweets.groups.size() > 0 && currentTweet.groups.size() > 0)
						&& (((StatusGroup) tweets.groups.get(0)).main.id == ((StatusGroup) currentTweet.groups
								.get(currentTweet.groups.size() - 1)).main.id)) {
					tweets.groups.remove(0);
					if (tweets.groups.size() > 0)
						adapter.insertTweets(-1, tweets.groups);
				} else {
					adapter.insertTweets(-1, tweets.groups);
				}
				break;
			case 69:
				ViewFader.fadeOut(refreshResultView);
				break;
		}
		// Runs after every message, so the footer shows only once more than one row exists, and
		// both list spinners and the loading dialog end on any answer.
		if (adapter.getCount() > 1) {
			listView.setFooterVisible(true);
		} else {
			listView.setFooterVisible(false);
		}
		listView.onRefreshComplete();
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case SCROLL_STATE_FLING:
				break;
			case SCROLL_STATE_IDLE:
				if (view.getId() == R.id.listview_list) {
					// Loads the next page when scrolling rests with the last row visible and the
					// footer is not already shown.
					if (pageInfo.start == pageInfo.end - 1) {
						if (!listView.isFooterShown()) {
							loadPage(0, "1");
						}
					}
				}
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				break;
		}

		// Every state change is also passed to the list view, after the load check.
		listView.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list) {
			pageInfo.start = firstVisibleItem + visibleItemCount - 1;
			if (firstVisibleItem == 0) {
				application.imageLoadState.firstVisible = firstVisibleItem;
			} else {
				application.imageLoadState.firstVisible = firstVisibleItem - 1;
			}
			if (pageInfo.start == totalItemCount - 1) {
				application.imageLoadState.lastVisible = pageInfo.start;
			} else {
				application.imageLoadState.lastVisible = pageInfo.start + 1;
			}
			pageInfo.end = totalItemCount;
			listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * An empty list asks with flag "0" and a filled one with "2"; both use action 1.
	 */
	@Override
	public final void update() {
		if (adapter.getCount() == 0)
			loadPage(1, "0");
		else
			loadPage(1, "2");
	}

	/**
	 * Same arguments as the first load in onCreate and the scroll-end load.
	 */
	@Override
	public final void refresh() {
		loadPage(0, "1");
	}

	private void loadPage(int action, String requestType) {
		// A call while the previous VipListTask thread is alive is dropped, not queued.
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new VipListTask(action, requestType, this, handler, items));
			loadThread.start();
		}
	}
}
