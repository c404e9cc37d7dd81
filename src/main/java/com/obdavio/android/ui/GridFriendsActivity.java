/*
 * Shows a paged grid of followers or followed users, either for the logged-in account or for a
 * User passed in the intent. loadPage starts a FollowerListTask or FriendListTask on a background
 * thread with the current nextPage. handleMessage appends the users from message codes 2 and 32
 * and stores the next page number. Stopping a scroll with the last item visible triggers the next
 * load, and loadPage starts nothing while an earlier load thread is alive.
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.PagedFriendsGridAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.task.FriendListTask;
import com.obdavio.android.task.FollowerListTask;

public class GridFriendsActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private GridView gridView;

	private ImageView backButton;

	private TextView titleView;

	private PagedFriendsGridAdapter friendAdapter;

	private Thread loadThread;

	private int friendType;

	private int userInfoType;

	/**
	 * Page cursor passed to each task: -1 before any reply, then replaced by bundle_rec_next_page
	 * from each result.
	 */
	private int nextPage = -1;

	private User user;

	/**
	 * start holds the index of the last visible item and end the total item count; onScroll
	 * updates both.
	 */
	private Range visibleRange = new Range();

	private ObdavioApplication app;

	private void loadPage() {
		// A scroll stop during a running load starts nothing, so a page is not requested twice at
		// once.
		if (null == loadThread || !loadThread.isAlive()) {
			// userInfoType 0 loads for app.account.userId and 1 for the passed-in user's id;
			// friendType 1 selects followers and 0 selects followed users. Other values create no
			// task.
			if (userInfoType == 0) {
				if (1 == friendType) {
					// Load the fans ids
					loadThread = new Thread(new FollowerListTask(this, handler,
							String.valueOf(app.account.userId), nextPage));
				} else if (friendType == 0) {
					// Load the friends ids
					loadThread = new Thread(new FriendListTask(this, handler,
							String.valueOf(app.account.userId), nextPage));
				}
			} else if (1 == userInfoType) {
				if (1 == friendType) {
					// Load the fans ids
					loadThread = new Thread(new FollowerListTask(this, handler,
							String.valueOf(user.id), nextPage));
				} else if (friendType == 0) {
					// Load the friends ids
					loadThread = new Thread(new FriendListTask(this, handler,
							String.valueOf(user.id), nextPage));
				}
			}
			if (loadThread != null) {
				loadThread.start();
			}
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		// Codes 2 and 32 carry a page of users plus the next page number; codes 3, 28 and 41 all
		// show the same error toast.
		switch (msg.what) {
		case 2:
		case 32:
			Bundle data = msg.getData();
			nextPage = data.getInt("bundle_rec_next_page");
			UserList friends = (UserList) data
					.getSerializable("bundle_rec_content");
			friendAdapter.addData(friends);
			break;
		case 3:
			Toast.makeText(this, R.string.ignore_list_error, Toast.LENGTH_SHORT)
					.show();
			break;
		case 28:
			Toast.makeText(this, R.string.ignore_list_error, Toast.LENGTH_SHORT)
					.show();
			break;
		case 41:
			Toast.makeText(this, R.string.ignore_list_error, Toast.LENGTH_SHORT)
					.show();
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_fans_mine_back:
			finish();
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_friends);

		gridView = (GridView) findViewById(R.id.gridview_fins_mine);
		backButton = (ImageView) findViewById(R.id.imageview_fans_mine_back);
		titleView  = (TextView)  findViewById(R.id.textview_write_weibo_title);
		app = (ObdavioApplication) getApplication();

		Intent intent = getIntent();
		// Both types default to -1 when the extra is absent. Then no title is set and nothing loads.
		friendType = intent.getIntExtra("intent_friend_type", -1);
		userInfoType = intent.getIntExtra("intent_user_info_type", -1);
		if (1 == userInfoType) {
			user = (User) intent.getSerializableExtra("intent_user_info_user");
		}

		// The adapter starts empty and grows as each page arrives.
		friendAdapter = new PagedFriendsGridAdapter(this, handler, new UserList());
		gridView.setAdapter(friendAdapter);
		
		if (userInfoType == 0) {
			// Self friends
			if (1 == friendType) {
				titleView.setText(getString(
						R.string.fans_mine));
			} else if (friendType == 0) {
				titleView.setText(getString(
						R.string.listen_normal));
			}
		} else if (1 == userInfoType) {
			// Other friends
			if (1 == friendType) {
				titleView.setText(getString(
						R.string.fans_other));
			} else if (friendType == 0) {
				titleView.setText(getString(
						R.string.listen_normal_other));
			}
		}
		
		gridView.setOnScrollListener(this);
		backButton.setOnClickListener(this);
		loadPage();
	}

	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		switch (v.getId()) {
		case R.id.gridview_fins_mine:
			// Example: with first visible item 12, 9 items visible and 21 in total, start becomes
			// 20 and end 21, which onScrollStateChanged treats as the bottom of the grid.
			visibleRange.start = firstVisibleItem + visibleItemCount - 1;
			visibleRange.end = totalItemCount;
			break;
		}
	}

	public void onScrollStateChanged(AbsListView v, int state) {
		switch (state) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			switch (v.getId()) {
			case R.id.gridview_fins_mine:
				// The next page is requested only when scrolling has come to rest with the final
				// item visible.
				if (visibleRange.start == visibleRange.end - 1) {
					loadPage();
				}
				break;
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}
	}
}
