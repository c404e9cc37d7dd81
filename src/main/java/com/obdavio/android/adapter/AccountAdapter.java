/*
 * Backs the account-switching list: each stored account becomes a row, followed by one extra row
 * that opens LoginActivity to add an account. Row and delete-text clicks carry their position in
 * the view tag, which onClick turns back into an account and hands to SwitchObdavioTask or
 * RemoveObdavioTask after showing the activity's wait dialog. The current account lives in the
 * application object, which getView reads to mark the selected row and switchAccount replaces with
 * a copy of the chosen account. setDeleteMode redraws the list with or without each row's delete
 * text.
 */
package com.obdavio.android.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.User;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.ui.AccountActivity;
import com.obdavio.android.ui.LoginActivity;
import com.obdavio.android.util.SetupPrefs;

import java.util.Vector;

public final class AccountAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * When true, getView shows each account row's delete text; it is changed through setDeleteMode
     * so that the list is redrawn.
     */
    private boolean          deleteMode;
    private LayoutInflater   inflater;
    private ObdavioApplication app;
    final AccountActivity activity;
    /**
     * Raw Vector of Account objects; positions 0 to size-1 map directly to its indices, which is
     * why the adapter position can be passed to RemoveObdavioTask as the index. It may be null,
     * leaving only the add row.
     */
    Vector                   accounts; 

    public AccountAdapter(final AccountActivity context, Vector accounts) {
        this.deleteMode = false;
        this.activity = context;
        this.accounts = accounts;
        this.inflater = LayoutInflater.from(context);
        // Only the application reference is kept; its account field is read afresh in getView and
        // onClick, so a switch made elsewhere is seen on the next redraw or click.
        this.app = (ObdavioApplication) context.getApplication();
    }

    // Makes a copy of the chosen account the current one and refreshes its profile data.
    void switchAccount(Account account, ObdavioApplication application) {
        // A new Account is built rather than reusing the chosen object, so the profile updates
        // below change only the current account and not the list entry.
        application.account = new Account();
        application.account.loggedIn = true;
        application.account.userId = account.userId;
        application.account.userName = account.userName;
        application.account.screenName = account.screenName;
        application.account.accessToken = account.accessToken;
        application.account.tokenSecret = account.tokenSecret;
        application.account.refreshToken = account.refreshToken;
        application.account.expiresIn = account.expiresIn;
        application.account.email = account.email;
        application.account.phone = account.phone;
        application.account.platform = account.platform;
        application.account.serverUrl = account.serverUrl;
        application.account.createdAt = account.createdAt;
        application.account.lastLoginTime = account.lastLoginTime;
        application.account.userType = account.userType;
        application.account.autoLogin = account.autoLogin;
        // Appends rather than assigns, so the fresh account's list gets the same element
        // references as the chosen account's list.
        application.account.chenbao.items.addAll(account.chenbao.items);
        // The returned instance is discarded; the call is made with the copied tokens just before
        // the static showUser request.
        UserApi.getInstance(application.account.accessToken, application.account.tokenSecret);
        String userJson = UserApi.showUser(account.userId);
        // A null response skips the profile refresh and keeps the copied fields; the username is
        // still saved below.
        if (userJson != null) {
            try {
                User user = User.parseUser(new JsonObject(userJson));
                if (user != null) {
                    application.account.screenName = user.screenName;
                    // Counts are stored as strings, e.g. 1234 followers becomes "1234".
                    application.account.followersCount = String.valueOf(user.followersCount);
                    application.account.friendsCount = String.valueOf(user.friendsCount);
                    application.account.statusesCount = String.valueOf(user.statusesCount);
                    application.account.gender = user.gender;
                    application.account.location = user.location;
                    application.account.description = user.description;
                    application.account.favouritesCount = String.valueOf(user.favouritesCount);
                    // Only JsonException is caught. A null avatar would throw out of this
                    // method.
                    application.account.head = user.profileImages.profileUrl;
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not the profile fetch succeeded, recording the switched-to username
        // under pref_username.
        SetupPrefs.getInstance(activity).putString("pref_username", application.account.userName);
    }

    public final void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // With no list the only row is the add button; e.g. three accounts give a count of 4, with
        // the button at position 3.
        if (accounts == null) {
            return 1;
        }
        return accounts.size() + 1; //有于最后一个应该是添加一个用户的按钮
    }

    @Override
    public final Object getItem(int position) {
        // The last position returns the Integer -1, not an Account, so callers that cast to
        // Account must exclude it, as getView does; onClick only reads tags set on account rows.
        if (position == getCount() - 1) {
            return -1;
        }
        if (accounts == null) {
            return null;
        }
        return accounts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is ignored, so nothing from an
        // earlier row carries over; the selected marker is only ever made visible here, never
        // hidden.
        View view = null;
        if (position == getCount() - 1) {//最后一项按钮为添加一个新的用户 
            view = inflater.inflate(R.layout.account_add_item, null);
            view.setOnClickListener(this);
        } else {
            view = inflater.inflate(R.layout.account_item, null);
            ThreeTextViewHolder holder = new ThreeTextViewHolder();
            holder.firstText = (TextView) view.findViewById(R.id.textview_account_item_name);
            holder.secondText = (TextView) view.findViewById(R.id.textview_account_item_delete);
            holder.thirdText = (TextView) view.findViewById(R.id.textview_account_item_selected);
            // Rows alternate colors by position: position 0 takes the *_odd colors and position 1
            // the *_even ones, for both the row and its delete text.
            if (position % 2 == 0) {
                view.setBackgroundColor(activity.getResources().getColor(
                        R.color.account_color_blue_odd));
                holder.secondText.setBackgroundColor(activity.getResources().getColor(
                        R.color.subscribe_color_red_odd));
            } else {
                view.setBackgroundColor(activity.getResources().getColor(
                        R.color.account_color_blue_even));
                holder.secondText.setBackgroundColor(activity.getResources().getColor(
                        R.color.subscribe_color_red_even));
            }
            // Both the row and its delete text carry the position as an Integer tag, which onClick
            // unboxes to find the account.
            view.setTag(position);
            view.setOnClickListener(this);
            holder.secondText.setTag(position);
            holder.secondText.setOnClickListener(this);
            // Accounts without a screen name show their username, and the selected marker then
            // compares usernames.
            if (((Account) getItem(position)).screenName == null) {
                holder.firstText.setText(((Account) getItem(position)).userName);
                if (app.account.userName != null && app.account.userName.equals(((Account) getItem(position)).userName)) {
                    holder.thirdText.setVisibility(TextView.VISIBLE);
                }
            } else {
                // When the current account has no screen name, rows are matched by username, and a
                // match also makes the list's own Account object the application's current
                // account.
                if (app.account.screenName == null) {
                    holder.firstText.setText(((Account) getItem(position)).screenName);
                    if (app.account.userName != null && app.account.userName.equals(((Account) getItem(position)).userName)) {
                        holder.thirdText.setVisibility(TextView.VISIBLE);
                        app.account = (Account) getItem(position);
                    }
                } else {
                    holder.firstText.setText(((Account) getItem(position)).screenName);
                    if (app.account.screenName.equals(((Account) getItem(position)).screenName)) {
                        holder.thirdText.setVisibility(TextView.VISIBLE);
                    }
                }
            }
            if (deleteMode) {
                holder.secondText.setVisibility(TextView.VISIBLE);
            } else {
                holder.secondText.setVisibility(TextView.GONE);
            }
        }
        return view;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // Row clicks reach this case through the id of the inflated account_item root; the tag
            // set in getView gives the position.
            case R.id.relativelayout_account_item_layout :{
                Object account = getItem((Integer) v.getTag());
                if (account == null) {
                    return;
                }
                activity.showWaitDialog();
                // Choosing a different account starts SwitchObdavioTask. Choosing the current one
                // just finishes the selection.
                if (!app.account.userId.equals(((Account) account).userId)) {
            		new SwitchObdavioTask(this,(Account) account,app).execute();
                } else {
                    // Re-selecting the current account closes the screen without any network work.
                    activity.finish();
                }
                break;
            }
            case R.id.textview_account_item_delete:{
                int index = (Integer) v.getTag();
                Object account = getItem(index);
                if (account == null) {
                    return;
                }
                activity.showWaitDialog();
                // selected tells RemoveObdavioTask whether the account being removed is the
                // current one, compared by userId.
                boolean selected = ((Account) account).userId.equals(((ObdavioApplication) activity
                        .getApplication()).account.userId);
                new RemoveObdavioTask(this,selected,index,(Account) account,app).execute();
                break;
            }
            case R.id.relativelayout_account_add_item: {
                Intent intent = new Intent(activity, LoginActivity.class);
                // Opens LoginActivity for a result with request code 0.
                activity.startActivityForResult(intent, 0);
                break;
            }
        }
    }
}
