/*
 * Shows users as rows with a screen name and an avatar that ImageLoader loads. What a tap does
 * depends on the hosting activity. In ImagineActivity the user is recorded as a last contact
 * unless their name is already in existingUsers, and the screen name is returned with result code
 * 1. In SearchUserActivity the whole User is returned with the same code. The three-argument
 * constructor leaves application and existingUsers null, while the ImagineActivity tap path reads
 * both, so that path needs the four-argument constructor.
 */
package com.obdavio.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.ui.AbstractActivity;
import com.obdavio.android.ui.ImagineActivity;
import com.obdavio.android.ui.SearchUserActivity;
import com.obdavio.android.util.ImageLoader;

/**
 * 
 * 用户列表的适配器类.
 * 
 */

public final class UserListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private UserList userList;

	private LayoutInflater inflater;

	private Handler handler;

	private AbstractActivity activity;
	
	private ObdavioApplication application;

	/**
	 * The users already known, checked by screen name before a new last contact is saved.
	 */
	private UserList existingUsers;

	public UserListAdapter(AbstractActivity activity, Handler handler, UserList userList) {
		this.activity = activity;
		this.userList = userList;
		this.handler = handler;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public UserListAdapter(AbstractActivity activity, Handler handler, UserList userList, UserList existingUsers) {
		this.activity = activity;
		// The account id used when saving a last contact comes from this application.
		this.application = (ObdavioApplication)activity.getApplication();
		this.userList = userList;
		this.handler = handler;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.existingUsers = existingUsers;
	}
	
	@Override
	public int getCount() {
		return userList.users.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.users.size() == 0 ? null : userList.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This holder is used only for a newly inflated row. For a recycled row it is replaced by
		// the holder stored in the tag.
		TextImageViewHolder holder = new TextImageViewHolder();
		View v;
		if (convertView == null) {
			v = inflater.inflate(R.layout.imagine_item, null);
			holder.nameView = (TextView) v.findViewById(R.id.textview_imagine_item_username);
			holder.logoView = (ImageView) v.findViewById(R.id.imageview_imagine_item_logo);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (TextImageViewHolder) v.getTag();
		}

		User u = (User) userList.users.get(position);
		if (u != null) {
			holder.nameView.setText(u.screenName);
			// A fresh ImageUrls carries only the profile URL and the row position, so the user's
			// own image object is not changed.
			ImageUrls urls = new ImageUrls();
			urls.profileUrl = u.profileImages.profileUrl;
			urls.index = position;
			ImageLoader.getInstance().loadImageForRequest(activity, handler,holder.logoView, urls, 0);
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (activity instanceof ImagineActivity) {
			ImagineActivity imagineActivity = (ImagineActivity) activity;
			User user = (User) userList.users.get(position);

			boolean exist = false;
			int size = existingUsers.users.size();
			for (int i = 0; i < size; i++) {
				User existingUser = (User) existingUsers.users.get(i);
				// Users with a null screen name never match, so they are always treated as new
				// contacts.
				if (user.screenName != null && user.screenName.equals(existingUser.screenName)) {
					exist = true;
					break;
				}
			}

			// The contact is stored under the current account's userId, together with the user's
			// id, name and profile URL.
			if (!exist) {
				// 保存到最近联系人
				ObdavioProviderDao.insertLastContact(application.account.userId, String.valueOf(user.id),user.screenName,user.profileImages.profileUrl,imagineActivity);
			}

			Intent data = new Intent();
			// ImagineActivity gets back only the screen name. SearchUserActivity below gets the
			// whole User under the same key.
			data.putExtra("intent_at_hes_name", user.screenName);
			imagineActivity.setResult(1,data);
			imagineActivity.finish();
		} else if (activity instanceof SearchUserActivity) {
			User user = (User) userList.users.get(position);
			
			Intent data = new Intent();
			data.putExtra("intent_at_hes_name", user);
			activity.setResult(1,data);
			activity.finish();
		}
	}
}
