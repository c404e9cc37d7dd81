/*
 * Backs a grid of users: each cell shows the screen name, a large avatar loaded through
 * ImageLoader and, when showFlags is set, a follow-state badge. Clicks go to onClick. After
 * setSelectable(true) a click toggles the user's selected flag and highlight; otherwise it opens
 * UserInfoOtherActivity with the user as the "intent_user" extra. refreshFriends pulls the friend
 * additions and removals queued on the application's account into the list, and addFriends appends
 * a further page; both redraw the grid.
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
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.ImageLoader;

public final class FriendGridAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    /**
     * The list shown; getCount and getItem treat null as empty, but refreshFriends and addFriends
     * need it non-null.
     */
    private UserList friends;
    private Handler handler;
    private boolean showFlags;
    private ObdavioApplication app;
    /**
     * When true, clicks toggle selection instead of opening the user's page.
     */
    private boolean selectable;

    public FriendGridAdapter(Activity activity, Handler handler, UserList users, boolean showFlags) {
        super();
        this.activity = activity;
        this.friends = users;
        this.handler = handler;
        this.showFlags = showFlags;
        this.app = (ObdavioApplication) this.activity.getApplication();
    }

    public final void refreshFriends()
    {
        // The queued lists are cleared after merging so a second refresh does not add or remove
        // the same users again.
        if (this.app.account.addedFriends.users.size() > 0) {
            this.friends.users.addAll(this.app.account.addedFriends.users);
            this.app.account.addedFriends.users.clear();
        }

        if (this.app.account.removedFriends.users.size() > 0) {
            // removeAll drops every element equal to one in removedFriends, so matching goes
            // through User.equals.
            this.friends.users.removeAll(this.app.account.removedFriends.users);
            this.app.account.removedFriends.users.clear();
        }

        AppUtils.classifyItems(this.app, this.friends);

        this.notifyDataSetChanged();
    }

    public final void addFriends(final UserList moreFriends)
    {
        //将两个数据源合并

        this.friends.users.addAll(moreFriends.users);

        this.notifyDataSetChanged();
    }

    public final void setSelectable(final boolean selectable) {
        this.selectable = selectable;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.friends == null ? 0 : this.friends.users.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.friends == null ? null : this.friends.users.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        final User friend = (User) this.getItem(position);
        // A fresh cell is inflated on every call and convertView is not reused; the holder is
        // stored as the tag so onClick can read the position back.
        convertView = LayoutInflater.from(this.activity).inflate(R.layout.grid_item_friends, null);
        FriendHolder holder = new FriendHolder();
        holder.nicknameText = (TextView) convertView.findViewById(R.id.textview_grid_item_friends_nickname);
        holder.logoImage = (ImageView) convertView.findViewById(R.id.imageview_grid_item_friends_logo);
        holder.flagImage = (ImageView) convertView.findViewById(R.id.imageview_grid_item_friends_flag);

        // A flag shows only when showFlags is set and followState is 1 or 3. Any other value shows
        // none.
        holder.flagImage.setVisibility(View.GONE);
        if (this.showFlags) {
            if (friend.followState == 1) {
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.flagImage.setImageResource(R.drawable.bg_vip_idol);
            } else if (friend.followState == 3) {
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.flagImage.setImageResource(R.drawable.bg_ignore_idol);
            }
        }
        convertView.setOnClickListener(this);
        holder.position = position;
        convertView.setTag(holder);
        // The highlight follows the model's selected flag, so a redrawn cell keeps the state
        // toggled in onClick.
        if (friend.selected) {
            convertView.setBackgroundColor(this.activity.getResources().getColor(R.color.background_bar_yellow));
        } else {
            convertView.setBackgroundDrawable(null);
        }
        holder.nicknameText.setText(friend.screenName);

        friend.profileImages.index = position;

        ImageUrls imageUrls = new ImageUrls();

        // The avatar is requested in its large form; when toLargeUrl gives null nothing is loaded
        // and the image view stays as inflated.
        imageUrls.profileUrl = ImageLoader.toLargeUrl(friend.profileImages.profileUrl);
        if (imageUrls.profileUrl != null) {
            ImageLoader.getInstance().loadImageForRequest(
                    this.activity, this.handler, holder.logoImage,
                    imageUrls,0);
        }
        return convertView;
    }

    @Override
    public final void onClick(View view) {
        // The cell root, whose listener is set in getView, is the one id handled; the position
        // comes from its FriendHolder tag.
        if (view.getId() == R.id.relativelayout_grid_item_friends) {
            User friend = (User) this.getItem(((FriendHolder) view.getTag()).position);
            if (friend != null) {
                if (this.selectable) {
                    // In selectable mode the flag and background change in place, without
                    // notifyDataSetChanged.
                    friend.selected = !friend.selected;
                    if (friend.selected) {
                        view.setBackgroundColor(this.activity.getResources().getColor(R.color.background_bar_yellow));
                    } else {
                        view.setBackgroundDrawable(null);
                    }
                } else {
                    Intent intent = new Intent(this.activity, UserInfoOtherActivity.class);
                    intent.putExtra("intent_user", friend);
                    this.activity.startActivity(intent);
                }
            }
        }
    }
}
