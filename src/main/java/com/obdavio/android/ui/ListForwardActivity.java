/*
 * Shows the forwards of one status group passed in the "intent_tweet" extra, above a compose bar
 * with a paged emoticon panel. loadPage starts a RecordPageTask on a worker thread, and the task's
 * results come back through handler into handleMessage, which fills CommentAdapter with the first
 * page (flag "0", scrolling back to the top) or the next, earlier page (flag "1"). onScroll
 * records where the list is and shares the visible window with the application's image loading
 * state; when scrolling stops on the last row, onScrollStateChanged asks for the next page.
 * onClick keeps the emoticon panel and the soft keyboard from showing together, with emoticonShown
 * tracking the panel.
 */
package com.obdavio.android.ui;

import android.content.Context;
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
import com.obdavio.android.model.SyncState;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.RecordPageTask;
import com.obdavio.android.util.SmileyHelper;
import com.obdavio.android.widget.ScrollLayout;

public class ListForwardActivity extends ScrollActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Recolors the page dots under the emoticon pager: the child at index currentScreen gets the
	 * yellow dot and all others the white one, so with three dots and currentScreen 1 only the
	 * middle dot is yellow. Every child of emoticonIndexLayout is cast to ImageView, so the layout
	 * must hold only dot images; width and scrollX are not used.
	 */
	@Override
	public final void onScrolled(int width,int scrollX, int currentScreen) {
		int count = emoticonIndexLayout.getChildCount();
		ImageView image; 
		for(int i = 0; i < count; i++){
			image = (ImageView)emoticonIndexLayout.getChildAt(i);
			if(currentScreen==i){
				image.setImageResource(R.drawable.bg_yellow_point);
			}else{
				image.setImageResource(R.drawable.bg_white_point);
			}
		}
	}
	
	@Override
	public final void handleMessage(Message msg) {
		// Only what 0 carries data; 3 and 4 just show a toast, and any other code is ignored.
		switch (msg.what) {
		case 0:
			Bundle data = msg.getData();
			StatusGroupList groups = (StatusGroupList)data.getSerializable("bundle_rec_content");
			String pageFlag = data.getString("bundle_rec_pageflag");
			// Flag "0" comes from the first load in onCreate and also scrolls to the top; flag "1"
			// comes from the scroll-to-end load. Any other flag leaves the adapter untouched,
			// though the keyboard is still hidden below.
			if("0".equals(pageFlag)){
				//更新列表项
				adapter.updateComments(-2, groups.groups);
				listView.setSelection(0);
			}else if("1".equals(pageFlag)){
				adapter.updateComments(-1, groups.groups);
			}
			//隐藏输入法
			if (inputMethodManager.isActive() ) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case 3:
			Toast.makeText(this, R.string.forward_no_data, Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(this, R.string.forward_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	@Override
	public void finish() {
		// Logging in finish rather than in one handler covers every path that ends the screen,
		// including the back button case in onClick.
		StatisticsReporter.logRequestBack("forward");//统计
		super.finish();
	}
	
	// Fields
	ObdavioApplication obdavioApp;
	private LayoutInflater layoutInflater;
	private View headerView;
	private ImageView backButton;
	private TextView sendButton;
	/**
	 * Set from the intent in onCreate; its main.id is sent with every page request, so it must be
	 * set before loadPage runs.
	 */
	StatusGroup tweet;
	EditText editor;
	private ListView listView;
	CheckBox commentCheckBox;
	private TextView totalText;
	private TextView emoticonButton;
	private RelativeLayout emoticonLayout;
	private ScrollLayout emoticonScroll;
	private RelativeLayout emoticonIndexDot;
	private RelativeLayout emoticonIndexLayout;
	/**
	 * Mirrors whether emoticonLayout is visible; each branch in onClick that changes the panel's
	 * visibility updates this flag with it.
	 */
	private boolean emoticonShown;
	private CommentAdapter adapter;
	private InputMethodManager inputMethodManager;
	/**
	 * The one background fetch thread; loadPage reads it to keep at most one RecordPageTask
	 * running.
	 */
	private Thread worker;
	/**
	 * start holds the index of the last visible row, not the first, and end holds the total row
	 * count with the header included; onScrollStateChanged compares the two.
	 */
	private Range visibleRange = new Range();
	/**
	 * The same SyncState instance goes to every RecordPageTask, so whatever a task keeps in it is
	 * still there for the next page.
	 */
	private SyncState requestParams = new SyncState();
	
	//Methods

	//加载转发列表
	void loadPage(String pageFlag) {
		// A request made while the previous fetch is still alive is dropped, not queued, so a
		// scroll to the end during the first load does nothing until the list is scrolled again.
		if(worker == null || !worker.isAlive()) {
			worker = new Thread(new RecordPageTask(this, handler, requestParams, pageFlag, String.valueOf(tweet.main.id)));
			worker.start();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_forward_back:
			finish();
			break;
		case R.id.textview_list_forward_toolbar:
			//发送转发按钮
			if(emoticonShown){
				emoticonLayout.setVisibility(View.GONE);
				emoticonShown = false;
			}
			new ForwardTask(this).execute(editor.getText().toString());
			break;
		case R.id.edittext_list_forward_toolbar_editor:
			//转发编辑框
			if (inputMethodManager.isActive() ) {
				emoticonLayout.setVisibility(View.GONE);
				emoticonShown = false;
			}
			break;
		case R.id.textview_list_forward_emoticon:
			// Toggles between panel and keyboard: closing the panel forces the keyboard up if it
			// is not active, and opening it hides the keyboard first.
			if (emoticonShown) {
				if(inputMethodManager.isActive()==false){
					inputMethodManager.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
				}
				emoticonLayout.setVisibility(View.GONE);
				emoticonShown = false;
			} else {
				if (inputMethodManager.isActive() ) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				emoticonLayout.setVisibility(View.VISIBLE);
				emoticonShown = true;
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_forward);
		// 初始化
		obdavioApp = (ObdavioApplication)this.getApplication();
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; it is added to the list below before setAdapter, which ListView
		// on older Android versions requires.
		headerView = layoutInflater.inflate(R.layout.list_forward_header, null);
		StatisticsReporter.logRequest("forward");//统计
		backButton = (ImageView) findViewById(R.id.imageview_list_forward_back);
		sendButton = (TextView) findViewById(R.id.textview_list_forward_toolbar);
		editor = (EditText) findViewById(R.id.edittext_list_forward_toolbar_editor);
		listView = (ListView) findViewById(R.id.listview_list_forward);
		listView.addHeaderView(headerView);
		totalText = (TextView) headerView.findViewById(R.id.textview_list_forward_total);
		commentCheckBox = (CheckBox) findViewById(R.id.checkbox_list_forward_comment_checkbox);
		emoticonButton = (TextView) findViewById(R.id.textview_list_forward_emoticon);
		emoticonLayout = (RelativeLayout) findViewById(R.id.relativeLayout_list_forward_emoticon);
		emoticonScroll = (ScrollLayout) findViewById(R.id.scrolllayout_list_forward_emoticon);
		// This and emoticonIndexLayout look up the same view id, so the layout handed to
		// SmileyHelper below is the one whose children onScrolled recolors.
		emoticonIndexDot = (RelativeLayout) findViewById(R.id.relativeLayout_list_forward_emoticon_index_dian);
		emoticonIndexLayout = (RelativeLayout) findViewById(R.id.relativeLayout_list_forward_emoticon_index_dian);
		// 绑定事件
		backButton.setOnClickListener(this);
		editor.setOnClickListener(this);
		emoticonButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		//设置滚动事件
		listView.setOnScrollListener(this);
		// The "intent_tweet" extra is required. tweet.main.user is read a few lines below, so a
		// missing extra throws there.
		tweet = (StatusGroup)this.getIntent().getSerializableExtra("intent_tweet");
		// Only used for the header text; a missing extra shows 0.
		int reCount = this.getIntent().getIntExtra("intent_re_count", 0);
		totalText.setText("全部共"+reCount+"条转发");
		commentCheckBox.setText("同时评论给原作者  "+tweet.main.user.name);
		adapter = new CommentAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		new SmileyHelper(this, editor).setupSmileyPager(emoticonScroll, emoticonIndexDot);
		// 加载转发列表
		loadPage("0");
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.listview_list_forward){
			// Example: firstVisibleItem 3, visibleItemCount 5 and totalItemCount 20 give start 7,
			// firstVisible 2, lastVisible 8 and end 20; the image window is one row wider on each
			// side, clamped at row 0 and at the last row.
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
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			switch(view.getId()) {
			case R.id.listview_list_forward:
				// True only when the last row is on screen, e.g. start 19 with end 20; if a fetch
				// is still running, loadPage ignores the call.
				if(visibleRange.start == visibleRange.end-1) {
					loadPage("1");//加载更早的转发数据
				}
				break;
			}
		}
	}
}//end of class
