/*
 * Searches users by keyword and shows them in a grid, loading one page at a time through
 * FetchListTask on a background thread and appending each page to users. Only one fetch runs at a
 * time. A search pressed while a fetch is running sets searchAgain, and the new search starts when
 * that fetch replies. Letting the grid come to rest with its last cell visible requests the
 * following page.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.adapter.FriendsGridAdapter;
import com.obdavio.android.model.UserList;
import com.obdavio.android.task.FetchListTask;

public class IdolSearchUserActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private ImageView backButton;
	private EditText searchInput;
	private Button searchButton;
	private GridView resultGrid;
	private FriendsGridAdapter adapter;
	private TextView loadingText;
	/**
	 * Results of all pages loaded so far for the current keyword; cleared when a new search
	 * starts.
	 */
	private UserList users = new UserList();
	private String keyword;
	/**
	 * Page number of the next request; it grows only when a reply with what 0 adds results.
	 */
	private int page = 0;
	private Thread loadThread;
	/** A search asked for while a fetch still runs: that fetch's result is dropped and the search starts then. */
	private boolean searchAgain;

	private void loadNextPage() {
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new FetchListTask(this, handler, keyword,
					String.valueOf(this.page)));
			loadThread.start();

			// Only the first page swaps the grid for the loading text; later pages load behind the
			// visible grid.
			if (page == 0) {
				loadingText.setVisibility(View.VISIBLE);
				resultGrid.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		// Any of these three replies ends the running fetch. If a new search is waiting, that
		// fetch's result is not added, and a fetch for the new keyword starts at page 0, because
		// onClick already reset page and users.
		if (msg.what == 0 || msg.what == 3 || msg.what == 4) {
			loadThread = null;
			if (searchAgain) {
				searchAgain = false;
				loadNextPage();
				return;
			}
		}
		switch (msg.what) {
		case 0:
			UserList list = (UserList) msg.getData().getSerializable(
					"bundle_rec_content");
			users.users.addAll(list.users);
			// The adapter is made on the first successful reply and then kept across searches.
			if (adapter == null) {
				adapter = new FriendsGridAdapter(this, this.handler, users);
				resultGrid.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
				// After a new search, the grid jumps back to the top.
				if (page == 0)
					resultGrid.setSelection(0);
			}

			page++;
			break;
		case 3:
			Toast.makeText(this, R.string.no_more_user, Toast.LENGTH_SHORT)
					.show();
			break;

		case 4:
			Toast.makeText(this, R.string.network_failed, Toast.LENGTH_SHORT)
					.show();
			break;

		default:
			break;
		}
		// Every other message, failures included, hides the loading text.
		loadingText.setVisibility(View.GONE);
		resultGrid.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_idol_search_back:
			finish();
			break;
		case R.id.button_idol_search_search:
			keyword = searchInput.getText().toString();
			if (!TextUtils.isEmpty(keyword)) {
				users.users.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				page = 0;
				// Set only when a fetch is still running, in which case the loadNextPage call
				// below starts nothing and the search waits for that fetch's reply.
				searchAgain = loadThread != null && loadThread.isAlive();
				loadNextPage();
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idol_search);

		backButton = (ImageView) findViewById(R.id.imageview_idol_search_back);
		resultGrid = (GridView) findViewById(R.id.gridview_idol_search_friends);
		searchButton = (Button) findViewById(R.id.button_idol_search_search);
		searchInput = (EditText) findViewById(R.id.edittext_idol_search_search);
		loadingText = (TextView) findViewById(R.id.textview_idol_search_loading);
		keyword = this.getIntent().getStringExtra("intent_idol_keyword");
		searchInput.setText(keyword);

		backButton.setOnClickListener(this);
		resultGrid.setOnScrollListener(this);
		searchButton.setOnClickListener(this);

		this.loadNextPage();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (view.getId()) {
		case R.id.gridview_idol_search_friends:
			switch (scrollState) {

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
				// A stop of scrolling at the last cell asks for the next page.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					loadNextPage();
				}
				break;
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
}
