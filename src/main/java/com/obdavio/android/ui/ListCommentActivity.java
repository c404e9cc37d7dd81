/*
 * Shows the comments on one status group passed in the intent, under a header that holds a total
 * count also passed in. Comments load page by page through RecordListTask on a background thread,
 * and handleMessage puts each result into the CommentAdapter and advances page. When scrolling
 * stops on the last row, the next page is requested with flag "1". The bottom toolbar sends the
 * editor's text through CommentPostTask. The emoticon button switches between the emoticon panel
 * and the soft keyboard, and emoticonVisible tracks which of the two is showing.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.CommentAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.RecordListTask;
import com.obdavio.android.util.SmileyHelper;
import com.obdavio.android.widget.ScrollLayout;

public class ListCommentActivity extends ScrollActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private LayoutInflater inflater;
	private ListView listView;
	private View headerView;
	private ImageView backButton;
	private TextView toolbarButton;
	private TextView totalCountView;
	private Range scrollInfo = new Range();
	private Thread thread;
	/**
	 * The page the next request asks for. It is read when the task is created and is advanced only
	 * by a successful result.
	 */
	private int page = 1;
	EditText editor;
	StatusGroup tweet;
	private TextView emoticonButton;
	/**
	 * Mirrors the panel's visibility and is changed together with each setVisibility call on the
	 * panel.
	 */
	private boolean emoticonVisible;
	private RelativeLayout emoticonPanel;
	/**
	 * Bound in onCreate to the same view as indexDotLayout.
	 */
	private RelativeLayout emoticonIndicator;
	private RelativeLayout indexDotLayout;
	private ScrollLayout emoticonScroll;
	private CommentAdapter adapter;
	CheckBox forwardCheckBox;
	private InputMethodManager inputMethodManager;
	ObdavioApplication app;

	/**
	 * One load at a time; requests made during a running load are dropped. Comments are requested
	 * by String.valueOf(tweet.main.id).
	 */
	void loadComments(String pageFlag) {
		if (thread == null || !thread.isAlive()) {
			// page is read here, so handleMessage must advance it before the next call.
			thread = new Thread(new RecordListTask(this, handler, page,
					pageFlag, String.valueOf(tweet.main.id)));
			thread.start();
		}
	}

	/**
	 * Called with the index of the current emoticon page. Child i of the indicator is treated as
	 * the dot of page i.
	 */
	@Override
	public final void onScrolled(int width, int scrollX, int currentScreen) {
		// highlight the dot of the current emoticon page
		int childCount = this.emoticonIndicator.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ImageView imageView = (ImageView) this.emoticonIndicator
					.getChildAt(i);
			if (currentScreen == i) {
				imageView.setImageResource(R.drawable.bg_yellow_point);
			} else {
				imageView.setImageResource(R.drawable.bg_white_point);
			}
		}
	}

	/**
	 * Flag "1" appends at -1. Worked example: after the first load, page is 2; after the next
	 * load-more, it is 3. page is incremented for any flag in this branch.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			StatusGroupList groupList = (StatusGroupList) msg.getData()
					.getSerializable("bundle_rec_content");
			String pageFlag = msg.getData().getString("bundle_rec_pageflag");

			if ("0".equals(pageFlag)) {
				adapter.updateComments(-2, groupList.groups);
				listView.setSelection(0);
				// A reload from the first page (after a comment is sent) pages on from page 2.
				page = 1;
			} else if ("1".equals(pageFlag)) {
				adapter.updateComments(-1,
						groupList.groups);
			}

			page++;

			// The keyboard is closed using the window token of the focused view.
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		// page is not advanced, so the next stop at the last row asks for the same page again.
		case 3:
			Toast.makeText(this, R.string.comment_no_data, Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(this, R.string.comment_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void finish() {
		// Pairs with the "comments" request logged in onCreate.
		StatisticsReporter.logRequestBack("comments");

		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_comment_back:
			finish();
			break;
		// The emoticon panel closes first. Empty or whitespace-only text is rejected with a toast
		// before any task starts.
		case R.id.textview_list_comment_toolbar:
			if (this.emoticonVisible) {
				this.emoticonPanel.setVisibility(View.GONE);
				this.emoticonVisible = false;
			}
			String msg = this.editor.getText().toString();
			if ((msg == null) || (msg.trim().equals(""))) {
				Toast.makeText(this, R.string.notice_empty_msg, Toast.LENGTH_SHORT).show();
				return;
			}

			new CommentPostTask(this).execute(new String[] { msg });
			break;
		// When the input method reports itself active, the emoticon panel is hidden so the
		// keyboard and panel do not share the bottom.
		case R.id.edittext_list_comment_toolbar_editor:
			if (this.inputMethodManager.isActive()) {
				this.emoticonPanel.setVisibility(View.GONE);
				this.emoticonVisible = false;
			}
			break;
		case R.id.textview_list_comment_emoticon:
			// Toggle: closing the panel brings the keyboard up, and opening it
			// hides the keyboard. Only one of them occupies the bottom at a time.
			if (this.emoticonVisible) {
				if (!this.inputMethodManager.isActive()) {
					this.inputMethodManager.showSoftInput(this.editor, InputMethodManager.SHOW_FORCED);
				}
				this.emoticonPanel.setVisibility(View.GONE);
				this.emoticonVisible = false;
			} else {
				if (this.inputMethodManager.isActive()) {
					this.inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				this.emoticonPanel.setVisibility(View.VISIBLE);
				this.emoticonVisible = true;
			}
			break;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatisticsReporter.logRequest("comments");

		setContentView(R.layout.list_comment);
		this.app = ((ObdavioApplication) getApplication());
		this.inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
		this.headerView = this.inflater.inflate(R.layout.list_comment_header,
				null);
		this.backButton = ((ImageView) findViewById(R.id.imageview_list_comment_back));
		this.toolbarButton = ((TextView) findViewById(R.id.textview_list_comment_toolbar));
		this.editor = ((EditText) findViewById(R.id.edittext_list_comment_toolbar_editor));
		this.listView = ((ListView) findViewById(R.id.listview_list_comment));
		// The header is added before setAdapter, as ListView requires on older platform versions.
		this.listView.addHeaderView(this.headerView);
		this.totalCountView = ((TextView) headerView
				.findViewById(R.id.textview_list_comment_total));
		this.forwardCheckBox = ((CheckBox) findViewById(R.id.checkbox_list_comment_forward_checkbox));
		this.emoticonButton = ((TextView) findViewById(R.id.textview_list_comment_emoticon));
		this.emoticonPanel = ((RelativeLayout) findViewById(R.id.relativeLayout_list_comment_emoticon));
		this.emoticonScroll = ((ScrollLayout) findViewById(R.id.scrolllayout_list_comment_emoticon));
		this.indexDotLayout = ((RelativeLayout) findViewById(R.id.relativeLayout_list_comment_emoticon_index_dian));
		this.emoticonIndicator = ((RelativeLayout) findViewById(R.id.relativeLayout_list_comment_emoticon_index_dian));
		this.backButton.setOnClickListener(this);
		this.editor.setOnClickListener(this);
		this.emoticonButton.setOnClickListener(this);
		this.toolbarButton.setOnClickListener(this);
		this.listView.setOnScrollListener(this);
		this.tweet = ((StatusGroup) getIntent().getSerializableExtra(
				"intent_tweet"));
		// The count comes only from the intent (default 0); loading pages never changes it.
		int reCount = this.getIntent().getIntExtra("intent_re_count", 0);
		this.totalCountView.setText("全部共" + reCount + "条评论");
		this.adapter = new CommentAdapter(this, this.handler);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this.adapter);
		this.inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

		// The helper fills the emoticon pager and its index dots, and it is given the editor.
		new SmileyHelper(this, this.editor).setupSmileyPager(this.emoticonScroll, indexDotLayout);
		// The first load uses flag "0" and page 1.
		loadComments("0");
	}

	/**
	 * Same arithmetic as the other lists. totalItemCount includes the header row, so 10 comments
	 * give a total of 11, and the last position is 10.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list_comment) {
			this.scrollInfo.start = (firstVisibleItem + visibleItemCount - 1);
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
			this.scrollInfo.end = totalItemCount;
		}
	}

	/**
	 * loadComments drops a request while a load is still running, so repeated stops at the end
	 * queue nothing.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// load the next page once scrolling stops at the last item
		if (scrollState == SCROLL_STATE_IDLE)
			if (view.getId() == R.id.listview_list_comment)
				if (this.scrollInfo.start == this.scrollInfo.end - 1)
					loadComments("1");
	}
}
