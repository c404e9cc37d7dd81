package com.obdavio.android.ui;

import android.app.AlertDialog;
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
import com.obdavio.android.model.Range;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.SyncState;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.task.ActionTask;
import com.obdavio.android.task.PageLoadTask;
import com.obdavio.android.util.AppUtils;

/**
 * Another user's profile: avatar, counts and follow state (UserInfoTask), the follow / VIP / ignore
 * actions (the codes of SettingListenActivity, run by ActionTask), the user's tweets
 * (PageLoadTask), follows and fans (GridFriendsActivity, type 1) and "@TA" (write mode 3).
 */
public class UserInfoOtherActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	/** Dialog text of the action codes 0 to 5; as in SettingListenActivity, 1, 3 and 5 all end the follow. */
	private static final String[] ACTIONS = { "关注", "取消关注", "加入特别关注", "取消关注", "忽略", "取消关注" };
	/** Toasts of ActionTask's messages 5 to 16. */
	private static final int[] NOTICES = { R.string.del_vip_success, R.string.del_idol_success,
			R.string.del_ignore_success, R.string.vip_success, R.string.idol_success,
			R.string.ignore_success, R.string.del_vip_failed, R.string.del_idol_failed,
			R.string.del_ignore_failed, R.string.vip_failed, R.string.idol_failed,
			R.string.ignore_failed };

	User userInfo;
	ObdavioApplication app;
	TextView listenVipText;
	TextView listenNormalText;
	TextView listenIgnoreText;
	ImageView vipDecorator;
	ImageView normalDecorator;
	ImageView ignoreDecorator;
	TextView listenerCountText;
	TextView fansCountText;
	TextView totalWeiboText;
	ImageView profileLogo;
	private ListView listView;
	private UserTweetAdapter adapter;
	private SyncState request = new SyncState();
	private Range scrollInfo = new Range();
	private Thread loadThread;
	private Thread actionThread;

	/** One page of the user's tweets at a time; a request made during a load is dropped. */
	private void loadPage() {
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new PageLoadTask(this, handler, request, String.valueOf(userInfo.id)));
			loadThread.start();
		}
	}

	/** Clears the follow-kind highlight and asks UserInfoTask for the user and follow state again. */
	private void loadUserInfo() {
		listenVipText.setBackgroundResource(0);
		listenNormalText.setBackgroundResource(0);
		listenIgnoreText.setBackgroundResource(0);
		vipDecorator.setVisibility(View.GONE);
		normalDecorator.setVisibility(View.GONE);
		ignoreDecorator.setVisibility(View.GONE);
		new UserInfoTask(this).execute(new String[] { String.valueOf(userInfo.id) });
	}

	/**
	 * Runs the confirmed follow action (0 follow, 1 cancel follow, 2 VIP, 3 cancel VIP, 4 ignore, 5
	 * cancel ignore) on this user; offline, message 72 shows the network alert.
	 */
	void requestListenAction(int action) {
		if (AppUtils.isNetworkAvailable(this)) {
			if (actionThread == null || !actionThread.isAlive()) {
				UserList users = new UserList();
				users.users.add(userInfo);
				actionThread = new Thread(new ActionTask(this, handler, action, users));
				actionThread.start();
			}
		} else {
			Message msg = new Message();
			msg.what = 72;
			handler.sendMessage(msg);
		}
	}

	/** Asks for confirmation of one action code before requestListenAction runs it. */
	private void confirmAction(int action) {
		new AlertDialog.Builder(this).setMessage("您确定要" + ACTIONS[action] + "吗")
				.setPositiveButton(getString(R.string.ok), new UserActionClickListener(this, action))
				.setNegativeButton(getString(R.string.cancel), new DismissDialogListener(this)).show();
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
		default:
			// 5 to 10 report a done action, 11 to 16 a failed one.
			if (msg.what >= 5 && msg.what <= 16) {
				Toast.makeText(this, NOTICES[msg.what - 5], Toast.LENGTH_SHORT).show();
				loadUserInfo();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 105 and 106 set or clear the favourite flag of the tweet opened from the list.
		if (resultCode == 105 || resultCode == 106) {
			int position = data.getIntExtra("intent_tweet_position", 0);
			((StatusGroup) adapter.getItem(position)).main.favorited = resultCode == 105;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.imageview_user_info_other_back:
			finish();
			break;
		case R.id.textview_user_info_other_at:
			if (app.account.loggedIn) {
				intent = new Intent(this, WriteWeiboActivity.class);
				intent.putExtra("intent_write_weibo_flag", 3);
				intent.putExtra("intent_user_name", userInfo.screenName);
				startActivity(intent);
			} else {
				showLoginDialog();
			}
			break;
		case R.id.linearlayout_user_info_other_listen:
		case R.id.linearlayout_user_info_other_fans:
			intent = new Intent(this, GridFriendsActivity.class);
			intent.putExtra("intent_user_info_type", 1);
			intent.putExtra("intent_user_info_user", userInfo);
			intent.putExtra("intent_friend_type", v.getId() == R.id.linearlayout_user_info_other_fans ? 1 : 0);
			startActivity(intent);
			break;
		case R.id.textview_user_info_other_vip:
			// The current kind offers its cancel code; the VIP list holds at most 20 users.
			if (userInfo.followState == 1) {
				confirmAction(3);
			} else if (app.account.vipList.users.size() >= 20) {
				Toast.makeText(this, R.string.more_than_20, Toast.LENGTH_SHORT).show();
			} else {
				confirmAction(2);
			}
			break;
		case R.id.textview_user_info_other_normal:
			confirmAction(userInfo.followState == 2 ? 1 : 0);
			break;
		case R.id.textview_user_info_other_ignore:
			confirmAction(userInfo.followState == 3 ? 5 : 4);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_other);
		app = (ObdavioApplication) getApplication();
		userInfo = (User) getIntent().getSerializableExtra("intent_user");
		listenVipText = (TextView) findViewById(R.id.textview_user_info_other_vip);
		listenNormalText = (TextView) findViewById(R.id.textview_user_info_other_normal);
		listenIgnoreText = (TextView) findViewById(R.id.textview_user_info_other_ignore);
		vipDecorator = (ImageView) findViewById(R.id.imageview_user_info_other_vip);
		normalDecorator = (ImageView) findViewById(R.id.imageview_user_info_other_normal);
		ignoreDecorator = (ImageView) findViewById(R.id.imageview_user_info_other_ignore);
		listenerCountText = (TextView) findViewById(R.id.textview_user_info_other_listen_count);
		fansCountText = (TextView) findViewById(R.id.textview_user_info_other_fans_count);
		totalWeiboText = (TextView) findViewById(R.id.textview_user_info_other_total);
		profileLogo = (ImageView) findViewById(R.id.imageview_user_info_other_logo);
		listView = (ListView) findViewById(R.id.listview_user_info_other);
		((TextView) findViewById(R.id.textview_user_info_other_title)).setText(userInfo.screenName);

		adapter = new UserTweetAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);
		findViewById(R.id.imageview_user_info_other_back).setOnClickListener(this);
		findViewById(R.id.textview_user_info_other_at).setOnClickListener(this);
		findViewById(R.id.linearlayout_user_info_other_listen).setOnClickListener(this);
		findViewById(R.id.linearlayout_user_info_other_fans).setOnClickListener(this);
		listenVipText.setOnClickListener(this);
		listenNormalText.setOnClickListener(this);
		listenIgnoreText.setOnClickListener(this);

		loadUserInfo();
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
