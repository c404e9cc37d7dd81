/*
 * Lists the user's comments, fetched page by page by a CursorFetchTask on a worker thread and
 * appended to CommentListAdapter in handleMessage. The same Paging object is passed to each task,
 * and refresh, called by PullToRefreshListView through its refreshable field, asks for the next
 * page. Every message, success or not, ends the list's load-more state and dismisses the loading
 * dialog shown in onCreate. No item click listener is set on this list.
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
import com.obdavio.android.adapter.CommentListAdapter;
import com.obdavio.android.model.CommentList;
import com.obdavio.android.model.Paging;
import com.obdavio.android.model.Range;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.CursorFetchTask;
import com.obdavio.android.widget.PullToRefreshListView;
import com.obdavio.android.widget.Refreshable;

/**
 * 评论列表页面
 */
public class ListMyCommentActivity extends AbstractActivity implements View.OnClickListener, AbsListView.OnScrollListener, Refreshable {

	// Fields
	private ObdavioApplication obdavioApp;
	private PullToRefreshListView listView;
	private TextView titleText;
	private CommentListAdapter adapter;
	private ImageView backButton;
	private ImageView writeButton;
	private ImageView topReturnButton;
	/**
	 * Single fetch thread; a load requested while it is alive is dropped.
	 */
	private Thread worker;
	//记录当前页面上可见Item的范围
	private Range visibleRange = new Range();
	/**
	 * Passed to every CursorFetchTask as the same instance, so paging state kept in it carries
	 * across loads.
	 */
	private Paging listRequest = new Paging();
	// Methods
	private void loadComments() {
		if(worker==null || !worker.isAlive()) {
			worker = new Thread(new CursorFetchTask(obdavioApp, handler, listRequest));
			worker.start();
			
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			// First data makes the list visible; it stays hidden after a no-data or error result.
			listView.setVisibility(View.VISIBLE);
			//刷新
			CommentList comments = (CommentList)msg.getData().getSerializable("bundle_rec_content");
			// comments.comments is read without a check, so a what 0 message must carry a
			// CommentList under this key.
			adapter.addComments(comments.comments);
			break;
		case 3:
			Toast.makeText(this, R.string.weibo_no_data, Toast.LENGTH_SHORT).show();
			// No more data: the load-more footer is removed.
			listView.removeFooter();
			break;
		case 4: 
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show(); break;
		// Shows the same toast as code 4; as the last case no break is needed.
		case 23:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
		}
		// Runs for every message code so the footer's load state and the dialog never stay active
		// after a result.
		listView.onLoadMoreComplete();
		dismissLoading();
	}

	/**
	 * Entry point for the list widget, which holds this activity as refreshable; it requests the
	 * next page.
	 */
	@Override
	public final void refresh() {
		loadComments();
	}
	
	@Override
	public void finish() {
		StatisticsReporter.logRequestBack("comments");//统计
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_back:
			finish();
			break;
		case R.id.imageview_list_write_weibo:
			// Writing needs a logged-in account; otherwise the inherited login dialog is shown.
			if(obdavioApp.account.loggedIn)
				startActivity(new Intent(this, WriteWeiboActivity.class));
			else this.showLoginDialog();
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
		listView = (PullToRefreshListView)findViewById(R.id.listview_list);
		// Hidden until the first successful load in handleMessage.
		listView.setVisibility(View.GONE);
		titleText = (TextView)findViewById(R.id.textview_list_title);
		backButton = (ImageView)findViewById(R.id.imageview_list_back);
		writeButton = (ImageView)findViewById(R.id.imageview_list_write_weibo);
		topReturnButton = (ImageView)findViewById(R.id.imageview_list_top_return);
		obdavioApp = (ObdavioApplication)getApplication();
		
		titleText.setText(getString(R.string.comment));
		adapter = new CommentListAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.removeHeader();
		listView.setOnScrollListener(this);
		listView.refreshable = this;
		
		//设置监听事件
		backButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		topReturnButton.setOnClickListener(this);
		//显示进度条，加载数据
		showLoading(getString(R.string.comment), getString(R.string.wait));
		loadComments();
		StatisticsReporter.logRequest("comments");//统计
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: rows 0 to 9 on screen out of 30 give start 9, firstVisible 0 (clamped at the
		// top) and lastVisible 10; the widget's onScroll is then called with the same values.
		if(view.getId() == R.id.listview_list) {
			visibleRange.start = firstVisibleItem + visibleItemCount - 1;
			if(firstVisibleItem == 0)
				obdavioApp.imageLoadState.firstVisible = firstVisibleItem;
			else
				obdavioApp.imageLoadState.firstVisible = firstVisibleItem - 1;
			if(visibleRange.start == totalItemCount - 1)
				obdavioApp.imageLoadState.lastVisible = visibleRange.start;
			else
				obdavioApp.imageLoadState.lastVisible = visibleRange.start + 1;
			visibleRange.end = totalItemCount;
			listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle stops do nothing here; paging is driven by refresh.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			switch(view.getId()) {
			case R.id.listview_list:
				break;
			}
		}
	}
}//end of class
