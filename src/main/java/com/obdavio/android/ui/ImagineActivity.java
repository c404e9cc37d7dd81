/*
 * Lets the user pick someone to mention and returns the chosen screen name to the caller with
 * result code 1. The first tab lists recent contacts from the local provider; the second lists the
 * account's idols, fetched page by page by FriendListTask. Text typed into searchInput goes to
 * ImagineTextWatcher, and filterFriends matches contacts and idols by the pinyin of their screen
 * names. The search button opens SearchUserActivity; a user picked there is saved as a recent
 * contact if new, then passed back.
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.UserListAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.task.FriendListTask;
import com.obdavio.android.util.AppUtils;

public class ImagineActivity extends AbstractActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private EditText searchInput;
	private TextView atSearchText;
	private TextView friendsTab;
	private TextView idolTab;
	private ListView contactsList;
	private ListView idolList;
	private ImageView backButton;
	private Button searchButton;
	/**
	 * Recent contacts, replaced in onCreate by the provider's list; every adapter gets it as its
	 * second list.
	 */
	UserList contacts = new UserList();
	/**
	 * Idols fetched so far; each later page is appended.
	 */
	UserList idols = new UserList();
	UserList searchResults = new UserList();
	ListView atFriendsList;
	LinearLayout rootLayout;
	LinearLayout searchLayout;
	private UserListAdapter contactsAdapter;
	private UserListAdapter idolAdapter;
	private ObdavioApplication app;
	UserListAdapter searchAdapter;
	private Thread loadThread;
	/**
	 * onScroll stores the last visible position in start and the item total in end, and
	 * onScrollStateChanged compares them.
	 */
	private Range visibleRange = new Range();
	/**
	 * Page asked for by the next idol fetch: -1 until the first reply, then the value that reply
	 * carries.
	 */
	private int nextPage = -1;

	/**
	 * Collects the contacts and idols whose screen name matches the typed
	 * text into the search results list.
	 */
	void filterFriends(String keyword) {
		// A null or empty keyword returns at once and leaves the earlier results shown.
		if (keyword != null && !keyword.equals("")) {
			searchResults.users.clear();
			// Contacts are scanned before idols, and a screen name already in the results is
			// skipped, so a user in both lists appears once, as the contact. A user matches when
			// the keyword's pinyin is contained in the pinyin of the screen name.
			for (int i = 0; i < contacts.users.size(); i++) {
				User user = (User) contacts.users.get(i);
				if (AppUtils.toPinyin(user.screenName).contains(
						AppUtils.toPinyin(keyword))) {
					boolean found = false;
					for (int j = 0; j < searchResults.users.size(); j++) {
						if (user.screenName.equals(((User) searchResults.users
								.get(j)).screenName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						searchResults.users.add(user);
					}
				}
			}
			for (int i = 0; i < idols.users.size(); i++) {
				User user = (User) idols.users.get(i);
				if (AppUtils.toPinyin(user.screenName).contains(
						AppUtils.toPinyin(keyword))) {
					boolean found = false;
					for (int j = 0; j < searchResults.users.size(); j++) {
						if (user.screenName.equals(((User) searchResults.users
								.get(j)).screenName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						searchResults.users.add(user);
					}
				}
			}
			// The first call creates the adapter and returns; later calls only notify it, since it
			// already wraps the same searchResults list.
			if (searchAdapter == null) {
				searchAdapter = new UserListAdapter(this, handler,
						searchResults, contacts);
				atFriendsList.setAdapter(searchAdapter);
				atFriendsList.setOnItemClickListener(searchAdapter);
				return;
			}
			searchAdapter.notifyDataSetChanged();
		}
	}

	private void loadIdols() {
		// A new fetch starts only when none is running, so repeated scroll stops cannot request
		// the same page twice at once.
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new FriendListTask(this, handler,
					app.account.userId, nextPage));
			loadThread.start();
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			UserList list = (UserList) msg.getData().getSerializable(
					"bundle_rec_content");
			// The first reply replaces whatever idols held before the adapter existed; later
			// replies append to it.
			if (idolAdapter == null) {
				idols.users.removeAllElements();
				idols.users.addAll(list.users);
				idolAdapter = new UserListAdapter(this, handler, idols, contacts);
				idolList.setAdapter(idolAdapter);
				idolList.setOnItemClickListener(idolAdapter);

			} else {
				idols.users.addAll(list.users);
				idolAdapter.notifyDataSetChanged();
			}
			nextPage = msg.getData().getInt("bundle_rec_next_page");
			// Shows the list again, because onClick hides it while the first page loads.
			idolList.setVisibility(View.VISIBLE);
			break;

		case 3:
			Toast.makeText(this, R.string.idol_list_no_data, Toast.LENGTH_SHORT)
					.show();
			break;

		case 41:
			Toast.makeText(this, R.string.idol_list_error, Toast.LENGTH_SHORT)
					.show();
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code, not the request code. The extra here holds a User, while
		// the result sent back holds only its screen name under the same key.
		switch (resultCode) {
		case 1: {
			User contact = (User) data
					.getSerializableExtra("intent_at_hes_name");
			boolean found = false;
			int size = contacts.users.size();
			for (int i = 0; i < size; i++) {
				User user = (User) contacts.users.get(i);
				// A returned user with a null screen name never matches, so it is always stored as
				// a new contact.
				if (contact.screenName != null
						&& contact.screenName.equals(user.screenName)) {
					found = true;
					break;
				}
			}

			if (!found) {
				ObdavioProviderDao.insertLastContact(app.account.userId,
						String.valueOf(contact.id), contact.screenName,
						contact.profileImages.profileUrl, this);
			}

			Intent intent = new Intent();
			intent.putExtra("intent_at_hes_name", contact.screenName);
			setResult(1, intent);
			finish();
		}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_imagine_back:
			finish();
			break;
		case R.id.textView_imagine_imagine_friends:
			friendsTab.setBackgroundResource(R.drawable.bt_often_contact_friends_pressed);
			idolTab.setBackgroundResource(R.drawable.bt_idol_friend);
			contactsList.setVisibility(View.VISIBLE);
			idolList.setVisibility(View.GONE);
			break;

		case R.id.textView_imagine_idol_friends:
			friendsTab
					.setBackgroundResource(R.drawable.bt_often_contact_friends);
			idolTab.setBackgroundResource(R.drawable.bt_idol_friend_pressed);
			contactsList.setVisibility(View.GONE);
			idolList.setVisibility(View.VISIBLE);

			// Idols already loaded are shown at once. Otherwise the list stays hidden until
			// handleMessage receives the first page.
			if (idols.users.size() > 0) {
				if (idolAdapter == null) {
					idolAdapter = new UserListAdapter(this, handler, idols, contacts);
					idolList.setAdapter(idolAdapter);
					idolList.setOnItemClickListener(idolAdapter);
				} else {
					idolAdapter.notifyDataSetChanged();
				}
			} else {
				idolList.setVisibility(View.GONE);
				loadIdols();
			}

			break;
		case R.id.textview_imagine_at_seach: {
			Intent intent = new Intent();
			// The first character of the shown text is dropped, and the rest is returned as the
			// name.
			String keyword = this.atSearchText.getText().toString()
					.substring(1);
			intent.putExtra("intent_at_hes_name", keyword);
			setResult(1, intent);
			finish();
		}
			break;
		case R.id.button_imagine_search:
			String keyword = this.searchInput.getText().toString();
			if (!TextUtils.isEmpty(keyword)) {
				Intent intent = new Intent(this,
						SearchUserActivity.class);
				intent.putExtra("intent_idol_keyword", keyword);
				// Request code 1; onActivityResult acts on result code 1 from this screen.
				this.startActivityForResult(intent, 1);
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagine);

		this.rootLayout = (LinearLayout) this
				.findViewById(R.id.linearlayout_imagine_layout);
		this.backButton = (ImageView) findViewById(R.id.imageview_imagine_back);
		this.searchInput = (EditText) findViewById(R.id.edittext_imagine_search);
		this.atSearchText = (TextView) findViewById(R.id.textview_imagine_at_seach);
		this.friendsTab = (TextView) findViewById(R.id.textView_imagine_imagine_friends);
		this.idolTab = (TextView) findViewById(R.id.textView_imagine_idol_friends);
		this.contactsList = (ListView) findViewById(R.id.listView_imagine_often_contact_friends);
		this.idolList = (ListView) findViewById(R.id.listView_imagine_idol_friends);
		this.searchLayout = (LinearLayout) findViewById(R.id.linearlayout_imagine_seach);
		this.atFriendsList = (ListView) findViewById(R.id.listview_imagine_at_friends);
		this.searchButton = (Button) findViewById(R.id.button_imagine_search);

		app = (ObdavioApplication) getApplication();

		// Replaces the empty list made at construction, so every adapter created from here on uses
		// the stored contacts.
		contacts = ObdavioProviderDao.getLastContactFriends(app.account.userId, this);

		friendsTab.setBackgroundResource(R.drawable.bt_often_contact_friends_pressed);
		idolTab.setBackgroundResource(R.drawable.bt_idol_friend);

		contactsAdapter = new UserListAdapter(this, handler, contacts, contacts);
		contactsList.setAdapter(contactsAdapter);

		backButton.setOnClickListener(this);
		atSearchText.setOnClickListener(this);
		searchInput.addTextChangedListener(new ImagineTextWatcher(this,
				atSearchText));
		friendsTab.setOnClickListener(this);
		idolTab.setOnClickListener(this);
		contactsList.setOnItemClickListener(contactsAdapter);
		idolList.setOnScrollListener(this);
		searchButton.setOnClickListener(this);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (view.getId()) {
		case R.id.listView_imagine_idol_friends:
			switch (scrollState) {

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
				// start equals end - 1 when the last visible position is the last item. For
				// example, first 10 with 5 visible of 15 gives start 14 and end 15, and the next
				// page is loaded.
				if (this.visibleRange.start == (this.visibleRange.end - 1)) {// 加载下一页
					loadIdols();
				}
				break;
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		switch (view.getId()) {
		case R.id.listView_imagine_idol_friends:
			// Last visible position: with first item 10 and 5 visible, this is 14.
			this.visibleRange.start = firstVisibleItem + visibleItemCount - 1;
			this.visibleRange.end = totalItemCount;
			break;
		}
	}

}
