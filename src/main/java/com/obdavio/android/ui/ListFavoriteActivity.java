/*
 * Shows the account's favorites in a PullToRefreshListView that has its pull header removed and
 * keeps only load-more. Pages of 20 come from ContentFetchTask on a background thread. Each
 * success appends to the TweetListAdapter and advances page, so the refresh callback always
 * fetches the next page. Results from opened items can remove rows.
 */
package com.obdavio.android.ui;

import android.content.Intent;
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
import com.obdavio.android.task.ContentFetchTask;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;

public class ListFavoriteActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, Refreshable {
	private PullToRefreshListView listView;
	private TextView titleView;
	private ImageView backButton;
	private ImageView writeButton;
	private ImageView topReturnButton;
	private TweetListAdapter adapter;
	private Range scrollInfo = new Range();
	private Thread thread;
	/**
	 * The next page to request. It starts at 1 and increases by one after each successful result.
	 */
	private int page = 1;
	private ObdavioApplication app;

	/**
	 * A call made while a fetch thread is alive is dropped. The page number and page size of 20
	 * are passed as strings.
	 */
	private void loadFavorites() {
		if ((this.thread == null) || (!this.thread.isAlive())) {
			this.thread = new Thread(new ContentFetchTask(this.app,
					this.handler, String.valueOf(this.page), "20"));
			this.thread.start();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			listView.setVisibility(View.VISIBLE);
			StatusGroupList groupList = (StatusGroupList) msg.getData()
					.getSerializable("bundle_rec_content");
			// New tweets are appended at -1. For example, after page 1 arrives, page becomes 2.
			adapter.insertTweets(-1, groupList.groups);
			page += 1;
			break;
		// No more data: the footer is removed, so load-more stops offering further pages.
		case 3:
			Toast.makeText(this, R.string.weibo_no_data, Toast.LENGTH_SHORT).show();
			listView.removeFooter();
			break;
		// Codes 4 and 23 show the same error toast.
		case 4:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		case 23:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
		}
		// These run for every message code, so a failed or empty fetch also ends the loading
		// state.
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	@Override
	public final void refresh() {
		loadFavorites();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode. 103 removes the returned tweet. 106 removes the row at the
		// returned position (default 0) straight from the adapter's list, and notifyDataSetChanged
		// redraws it.
		switch (resultCode) {
		case 103:
			StatusGroup tweet = (StatusGroup) data.getSerializableExtra("intent_tweet");
			adapter.removeTweet(tweet);
			break;
		case 106:
			int position = data.getIntExtra("intent_tweet_position", 0);
			this.adapter.getTweets().groups.remove(position);
			this.adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_back:
			finish();
			break;
		case R.id.imageview_list_write_weibo:
			if (app.account.loggedIn) {
				startActivity(new Intent(this, WriteWeiboActivity.class));
			} else {
				showLoginDialog();
			}
			break;
		case R.id.imageview_list_top_return:
			listView.setSelection(0);
			break;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		listView = ((PullToRefreshListView) findViewById(R.id.listview_list));
		// The list becomes visible with the first successful page.
		listView.setVisibility(View.GONE);
		titleView = ((TextView) findViewById(R.id.textview_list_title));
		backButton = ((ImageView) findViewById(R.id.imageview_list_back));
		writeButton = ((ImageView) findViewById(R.id.imageview_list_write_weibo));
		topReturnButton = ((ImageView) findViewById(R.id.imageview_list_top_return));
		app = ((ObdavioApplication) getApplication());
		titleView.setText(getString(R.string.favorite));
		adapter = new TweetListAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		// Without the pull header, only the load-more footer drives fetching.
		listView.removeHeader();
		listView.setOnItemClickListener(adapter);
		listView.refreshable = this;
		listView.setOnScrollListener(this);
		backButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);

		showLoading(getString(R.string.favorite), getString(R.string.wait));
		loadFavorites();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list) {
			scrollInfo.start = (firstVisibleItem + visibleItemCount - 1);
			if (firstVisibleItem == 0) {
				app.imageLoadState.firstVisible = firstVisibleItem;
			} else {
				app.imageLoadState.firstVisible = (firstVisibleItem - 1);
			}
			if (scrollInfo.start == totalItemCount - 1)
				app.imageLoadState.lastVisible = scrollInfo.start;
			else {
				app.imageLoadState.lastVisible = (scrollInfo.start + 1);
			}
			scrollInfo.end = totalItemCount;
		}

		// Forwarding to the list happens for every view, outside the id check.
		listView.onScroll(view, firstVisibleItem, visibleItemCount,
				totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE)
			view.getId();
	}
}
