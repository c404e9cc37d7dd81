/*
 * Shows a grid of friends from a UserList, each cell holding the user's screen name and a profile
 * image loaded through ImageLoader. Every cell uses this adapter as its click listener. The cell's
 * holder carries the current position, so a tap opens UserInfoOtherActivity for the user shown in
 * that cell.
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

/**
 * 显示好友列表的适配器
 * 
 */
public final class FriendsGridAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    
    private UserList friendGroup;
    
    private Handler handler;
    
    public FriendsGridAdapter(Activity activity, Handler handler, UserList data) {
        this.activity = activity;
        friendGroup = data;
        this.handler = handler;
    }

    @Override
    public final int getCount() {
        // friendGroup itself must be non-null; only a null user list counts as empty.
        return friendGroup.users == null ? 0 : friendGroup.users.size();
    }

    @Override
    public final Object getItem(int position) {
        return friendGroup.users == null ? null : friendGroup.users.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LabelIconHolder holder;

        if (convertView == null) {
            // 只渲染头像和昵称
            view = LayoutInflater.from(activity).inflate(R.layout.grid_item_friends, null);

            holder = new LabelIconHolder();
            holder.label = (TextView) view.findViewById(R.id.textview_grid_item_friends_nickname);
            holder.icon = (ImageView) view.findViewById(R.id.imageview_grid_item_friends_logo);

            // All rows share this adapter as their click listener, so the row is identified
            // through holder.position, not by the view.
            view.setOnClickListener(this);

            // 利用position参数传递位置
            holder.position = position;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (LabelIconHolder) view.getTag();
            // A recycled cell gets the new position written into its holder; otherwise a tap would
            // open the user the cell showed before.
            holder.position = position;
        }
        // 获取用户
        User user = (User) getItem(position);
        if (user != null) {
            // 设置用户昵称
            holder.label.setText(user.screenName);
            // 加载用户头像
            ImageUrls obj = new ImageUrls();
            obj.profileUrl = user.profileImages.profileUrl;
            obj.index = position;
            ImageLoader.getInstance().loadImageForRequest(activity, handler, holder.icon, obj, 0);
        }

        return view;
    }

    @Override
    public final void onClick(View view) {
        // 跳转到用户信息界面
        if (view.getId() == R.id.relativelayout_grid_item_friends) {
            LabelIconHolder holder = (LabelIconHolder) view.getTag();
            User user = (User) getItem(holder.position);
            // When the user list is missing, getItem gives null and the tap opens nothing.
            if (user != null) {
                Intent intent = new Intent(activity, UserInfoOtherActivity.class);
                intent.putExtra("intent_user", user);
                activity.startActivity(intent);
            }
        }

    }

}
