/*
 * Loads another user's profile for UserInfoOtherActivity in the background, works out how the
 * current account relates to that user, and fills the profile views. doInBackground may replace
 * activity.userInfo with a freshly parsed user and sets its followState. onPostExecute highlights
 * one of three relation labels, shows the counts and requests the profile image. showLoading runs
 * before the load and dismissLoading after it.
 */
package com.obdavio.android.ui;

import android.os.AsyncTask;
import android.view.View;

import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.User;
import com.obdavio.android.service.microblog.FriendshipApi;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.util.ImageLoader;

final class UserInfoTask
        extends AsyncTask {
    private UserInfoOtherActivity activity;

    UserInfoTask(UserInfoOtherActivity activity) {
        this.activity = activity;
    }

    /**
     * params[0] is the user identifier passed to showUser.
     */
    private Void loadUserInfo(String[] params) {
        // Captured before userInfo may be replaced below, so the list checks match on the screen
        // name the activity already had.
        String screenName = activity.userInfo.screenName;
        UserApi.getInstance(activity.app.account.accessToken, activity.app.account.tokenSecret);
        String jsonString = UserApi.showUser(params[0]);
        if (jsonString != null)
            try {
                JsonObject jsonObject = new JsonObject(jsonString);
                User user = User.parseUser(jsonObject);
                // On a null reply, a parse failure or a null user, the old userInfo stays and is
                // used for the rest of the method.
                if (user != null) {
                    activity.userInfo = user;
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        boolean listed = false;
        // followState is set to 1 if the name is in vipList, otherwise to 3 if it is in
        // ignoreList, otherwise to 2 if the friendship reply says the account follows this user;
        // in any other case the value is left as it was.
        for (Object vipUser : activity.app.account.vipList.users) {
            if (((User) vipUser).screenName.equals(screenName)) {
                activity.userInfo.followState = 1;
                listed = true;
                break;
            }
        }
        if (!listed) {
            for (Object ignoredUser : activity.app.account.ignoreList.users) {
                if (((User) ignoredUser).screenName.equals(screenName)) {
                    activity.userInfo.followState = 3;
                    listed = true;
                    break;
                }
            }
        }
        if (listed == false) {
            FriendshipApi.getInstance(activity.app.account.accessToken, activity.app.account.tokenSecret);
            // The source is the account's own userId and the target is the id of the userInfo,
            // which may have been replaced above.
            String friendship = FriendshipApi.showFriendship(activity.app.account.userId, String.valueOf(activity.userInfo.id));
            if (friendship != null) {
                try {
                    JsonObject friendshipObject = new JsonObject(friendship);
                    if (friendshipObject.getJsonObject("source").getBoolean("following"))
                        activity.userInfo.followState = 2;
                } catch (JsonException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    protected final Object doInBackground(Object[] params) {
        // The cast needs the execute argument to be a String[] array itself; passing a String[]
        // directly supplies it as the varargs array, while separate String arguments would build
        // an Object[] and fail the cast.
        return loadUserInfo((String[]) params);
    }

    protected final void onPostExecute(Object result) {
        // Only states 1, 2 and 3 highlight a label; other values leave the labels unchanged.
        if (activity.userInfo.followState >= 0) {
            if (activity.userInfo.followState == 1) {
                activity.listenVipText.setBackgroundResource(R.color.background_bar_grey_listen);
                activity.vipDecorator.setVisibility(View.VISIBLE);
            } else if (activity.userInfo.followState == 2) {
                activity.listenNormalText.setBackgroundResource(R.color.background_bar_grey_listen);
                activity.normalDecorator.setVisibility(View.VISIBLE);
            } else if (activity.userInfo.followState == 3) {
                activity.listenIgnoreText.setBackgroundResource(R.color.background_bar_grey_listen);
                activity.ignoreDecorator.setVisibility(View.VISIBLE);
            }
        }
        activity.listenerCountText.setText(String.valueOf(activity.userInfo.friendsCount));
        activity.fansCountText.setText(String.valueOf(activity.userInfo.followersCount));
        activity.totalWeiboText.setText("共" + activity.userInfo.statusesCount + "条微博");
        // A fresh ImageUrls carrying only the profile URL is handed to the image loader, together
        // with the activity's handler and logo view.
        ImageUrls imageUrls = new ImageUrls();
        imageUrls.profileUrl = activity.userInfo.profileImages.profileUrl;
        ImageLoader.getInstance().loadImageForRequest(activity, activity.handler, activity.profileLogo, imageUrls, 0);
        // Closes the loading shown in onPreExecute once the views are filled.
        activity.dismissLoading();
    }

    protected final void onPreExecute() {
        activity.showLoading(null, activity.getString(R.string.wait));
    }
}
