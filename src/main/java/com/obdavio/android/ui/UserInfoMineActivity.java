package com.obdavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.UserTweetAdapter;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.SyncState;
import com.obdavio.android.model.User;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.task.FetchThread;
import com.obdavio.android.task.PageLoadTask;
import com.obdavio.android.util.ImageLoader;

/**
 * The signed-in user's profile, started by the main screen's toolbar with the unread counts: name,
 * avatar and counts of the account (fetched by FetchThread when intent_fetch_account asks, then
 * result 43 with the User), the entries to mentions, comments, private messages, favourites, follows, fans and
 * shield keywords, and the own tweets (PageLoadTask, deleted through UserTweetAdapter). The
 * accounts screen's results 100 / 101 / 102 are passed on to the main screen.
 */
public class UserInfoMineActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private ObdavioApplication app;
	private TextView titleView;
	private TextView totalWeiboText;
	private TextView listenerCountText;
	private TextView fansCountText;
	private TextView favoriteCountText;
	private ImageView profileLogo;
	private ListView listView;
	private UserTweetAdapter adapter;
	private SyncState request = new SyncState();
	private Range scrollInfo = new Range();
	private Thread loadThread;
	private int unreadMentions;
	private int unreadComments;
	private int unreadPrivate;

	/** One page of the own tweets at a time; a request made during a load is dropped. */
	private void loadPage() {
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new PageLoadTask(this, handler, request, app.account.userId));
			loadThread.start();
		}
	}

	/** Marks a count read on the server (1 comments, 2 mentions, 3 messages), off the UI thread. */
	private void resetCount(final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
				StatusTimelineApi.resetCount(type);
			}
		}).start();
	}

	/** Shows the account's name, avatar and counts, and the unread counts on their entries. */
	private void showAccount() {
		titleView.setText(app.account.screenName);
		totalWeiboText.setText("共" + (app.account.statusesCount == null ? 0 : app.account.statusesCount) + "条微博");
		listenerCountText.setText(app.account.friendsCount);
		fansCountText.setText(app.account.followersCount);
		favoriteCountText.setText(app.account.favouritesCount);
		((TextView) findViewById(R.id.textview_user_info_mine_at)).setText(getString(R.string.at_me)
				+ (unreadMentions > 0 ? " (" + unreadMentions + ")" : ""));
		((TextView) findViewById(R.id.textview_user_info_mine_comment)).setText(getString(R.string.comment)
				+ (unreadComments > 0 ? " (" + unreadComments + ")" : ""));
		((TextView) findViewById(R.id.textview_user_info_mine_private)).setText(getString(R.string.private_msg)
				+ (unreadPrivate > 0 ? " (" + unreadPrivate + ")" : ""));
		ImageUrls urls = new ImageUrls();
		urls.profileUrl = app.account.head;
		ImageLoader.getInstance().loadImageForRequest(this, handler, profileLogo, urls, 0);
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			StatusGroupList groups = (StatusGroupList) msg.getData().getSerializable("bundle_rec_content");
			adapter.addTweets(groups.groups);
			break;
		case 3:
			Toast.makeText(this, R.string.weibo_no_data, Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(this, R.string.weibo_error, Toast.LENGTH_SHORT).show();
			break;
		case 73:
			// FetchThread filled the account: show it, and let the main screen take the name and avatar.
			showAccount();
			setResult(43, new Intent().putExtra("intent_user_info", (User) msg.obj));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 100 || resultCode == 101 || resultCode == 102) {
			setResult(resultCode);
			finish();
		} else if (resultCode == 105 || resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getItem(position)).main.favorited = resultCode == 105;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.imageview_user_info_mine_back:
			finish();
			break;
		case R.id.textview_user_info_mine_at:
			unreadMentions = 0;
			resetCount("2");
			intent = new Intent(this, ListMentionsActivity.class);
			break;
		case R.id.textview_user_info_mine_comment:
			unreadComments = 0;
			resetCount("1");
			intent = new Intent(this, ListMyCommentActivity.class);
			break;
		case R.id.textview_user_info_mine_private:
			intent = new Intent(this, ListDirectMessageActivity.class);
			intent.putExtra("intent_direct_messages_new_count", unreadPrivate);
			unreadPrivate = 0;
			resetCount("3");
			break;
		case R.id.linearlayout_user_info_mine_favorite:
			intent = new Intent(this, ListFavoriteActivity.class);
			break;
		case R.id.textview_user_info_mine_shield:
			intent = new Intent(this, ShieldActivity.class);
			intent.putExtra("keyword_type", "shield");
			break;
		case R.id.linearlayout_user_info_mine_listen:
		case R.id.linearlayout_user_info_mine_fans:
			intent = new Intent(this, GridFriendsActivity.class);
			intent.putExtra("intent_user_info_type", 0);
			intent.putExtra("intent_friend_type", v.getId() == R.id.linearlayout_user_info_mine_fans ? 1 : 0);
			break;
		}
		if (intent != null) {
			startActivity(intent);
			showAccount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_mine);
		app = (ObdavioApplication) getApplication();
		Intent intent = getIntent();
		unreadMentions = intent.getIntExtra("intent_unread_metions", 0);
		unreadComments = intent.getIntExtra("intent_unread_comment", 0);
		unreadPrivate = intent.getIntExtra("intent_unread_private", 0);
		titleView = (TextView) findViewById(R.id.textview_user_info_mine_title);
		totalWeiboText = (TextView) findViewById(R.id.textview_user_info_mine_total);
		listenerCountText = (TextView) findViewById(R.id.textview_user_info_mine_listen_count);
		fansCountText = (TextView) findViewById(R.id.textview_user_info_mine_fans_count);
		favoriteCountText = (TextView) findViewById(R.id.textview_user_info_mine_favorite_count);
		profileLogo = (ImageView) findViewById(R.id.imageview_user_info_mine_logo);
		listView = (ListView) findViewById(R.id.listview_user_info_mine);

		adapter = new UserTweetAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		int[] clickable = { R.id.imageview_user_info_mine_back, R.id.textview_user_info_mine_at,
				R.id.textview_user_info_mine_comment, R.id.textview_user_info_mine_private,
				R.id.linearlayout_user_info_mine_favorite, R.id.textview_user_info_mine_shield,
				R.id.linearlayout_user_info_mine_listen, R.id.linearlayout_user_info_mine_fans };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}

		showAccount();
		if (intent.getBooleanExtra("intent_fetch_account", false)) {
			new Thread(new FetchThread(this, handler)).start();
		}
		loadPage();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The same visible range as the list screens, read by ImageLoader for the tweet pictures.
		scrollInfo.start = firstVisibleItem + visibleItemCount - 1;
		app.imageLoadState.firstVisible = firstVisibleItem == 0 ? 0 : firstVisibleItem - 1;
		app.imageLoadState.lastVisible = scrollInfo.start == totalItemCount - 1 ? scrollInfo.start : scrollInfo.start + 1;
		scrollInfo.end = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Older tweets load when scrolling stops on the last row.
		if (scrollState == SCROLL_STATE_IDLE && scrollInfo.start == scrollInfo.end - 1) {
			loadPage();
		}
	}
}
