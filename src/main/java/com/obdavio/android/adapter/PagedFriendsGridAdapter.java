/*
 * Shows a grid of users with their screen name and a larger profile picture, and appends later
 * pages through addData. Each getView inflates a new cell and tags it with an ImageHolder that
 * records the position. The adapter is also the cells' click listener and opens the profile screen
 * of the user at that position.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.util.ImageLoader;

public final class PagedFriendsGridAdapter extends BaseAdapter implements View.OnClickListener {
    private Activity activity;

    private Handler handler;
    private UserList data;

    public PagedFriendsGridAdapter(Activity a, Handler h, UserList data) {
        activity = a;
        this.data = data;
        handler = h;
    }

    /**
     * The incoming page's users are appended to the list passed to the constructor, and the grid
     * is refreshed.
     */
    public final void addData(UserList data) {
        this.data.users.addAll(data.users);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return data == null ? 0 : data.users.size();
    }

    @Override
    public final Object getItem(int position) {
        return data == null ? null : data.users.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        User user = (User) getItem(position);

        // convertView is ignored and a new cell is inflated on every call, so nothing carries over
        // from a recycled view.
        convertView = LayoutInflater.from(activity).inflate(R.layout.grid_item_friends, null);
        ImageHolder holder = new ImageHolder();
        holder.label = (TextView) convertView.findViewById(R.id.textview_grid_item_friends_nickname);
        holder.logo = (ImageView) convertView.findViewById(R.id.imageview_grid_item_friends_logo);

        convertView.setOnClickListener(this);
        // onClick receives only the view, so the position is kept in the holder and read back from
        // the tag.
        holder.position = position;
        convertView.setTag(holder);
        holder.label.setText(user.screenName);

        ImageUrls urls = new ImageUrls();
        // The URL is converted with ImageLoader.toLargeUrl; when that yields null no load is
        // started and the logo keeps the layout's default.
        urls.profileUrl = ImageLoader.toLargeUrl(user.profileImages.profileUrl);
        if (urls.profileUrl != null) {
            ImageLoader.getInstance().loadImageForRequest(activity, handler, holder.logo, urls, 0);
        }
        return convertView;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // Only clicks from a view with this id are acted on.
            case R.id.relativelayout_grid_item_friends:
                ImageHolder holder = (ImageHolder) v.getTag();
                User user = (User) getItem(holder.position);
                // getItem returns null only when the adapter has no data list.
                if (user != null) {
                    Intent intent = new Intent(activity, UserInfoOtherActivity.class);
                    intent.putExtra("intent_user", user);
                    this.activity.startActivity(intent);
                }
                break;
        }
    }
}
