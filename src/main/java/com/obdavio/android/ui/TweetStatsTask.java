/*
 * Loads the forward, comment, like and dislike counts for the main tweet of WeiboTweetActivity in
 * the background and shows them on its count views. Each of the two requests fills its own keys of
 * one map independently, so the keys of either may be missing. onPostExecute updates only the
 * views whose keys are present, caps the text at "99+" and hides zero or negative counts.
 */
package com.obdavio.android.ui;

import android.os.AsyncTask;
import android.view.View;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.service.microblog.StatusTimelineApi;

import java.util.HashMap;

final class TweetStatsTask
        extends AsyncTask {
    private WeiboTweetActivity activity;

    TweetStatsTask(WeiboTweetActivity activity) {
        this.activity = activity;
    }

    /**
     * The like request adds "like" and "dislike" and the counts request adds "forward" and
     * "comment". A failure in one request leaves the other's keys in place, and the map is
     * returned even when both fail.
     */
    private HashMap loadTweetCounts() {
        HashMap tweetStatsMap = new HashMap();
        StringBuffer request = new StringBuffer();
        // For main id 12345 the request body is {"ids":[12345]}.
        request.append("{\"ids\":[");
        request.append(activity.tweet.main.id);
        request.append("]}");
        String jsonStr = ObdavioService.getLikeCounts(request.toString());
        if (jsonStr != null) {
            try {
                JsonObject jsonObject = new JsonObject(jsonStr);
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    // The array is keyed by the id as a string, with index 0 the like count and
                    // index 1 the dislike count. If reading index 1 fails, "like" is already
                    // stored and only "dislike" is absent.
                    JsonArray tweetInfo = jsonObject.getJsonObject("result").getJsonArray(String.valueOf(activity.tweet.main.id));
                    int tweetCnt = tweetInfo.getInt(0);
                    tweetStatsMap.put("like", Integer.valueOf(tweetCnt));

                    tweetCnt = tweetInfo.getInt(1);

                    tweetStatsMap.put("dislike", Integer.valueOf(tweetCnt));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ObdavioApplication application = (ObdavioApplication) activity.getApplication();
        // The return value is discarded; this call passes the account's token pair before the
        // static getCounts call.
        StatusTimelineApi.getInstance(application.account.accessToken, application.account.tokenSecret);
        String counts = StatusTimelineApi.getCounts(String.valueOf(activity.tweet.main.id));
        // A missing or unreadable counts reply does not discard the like and dislike values read
        // above.
        if (counts != null) {
            try {
                JsonArray countsArray = new JsonArray(counts);
                JsonObject countsObject = countsArray.getJsonObject(0);
                if (countsObject != null) {
                    int forwardCount = countsObject.getInt("rt");
                    int commentCount = countsObject.getInt("comments");

                    tweetStatsMap.put("forward", forwardCount);
                    tweetStatsMap.put("comment", commentCount);
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }

        return tweetStatsMap;
    }

    protected final Object doInBackground(Object[] params) {
        return loadTweetCounts();
    }

    protected final void onPostExecute(Object result) {
        HashMap tweetStatsMap = (HashMap) result;
        if (tweetStatsMap == null) {
            activity.forwardNum.setVisibility(View.GONE);
            activity.commentNum.setVisibility(View.GONE);
        } else {
            // The forward and comment views are made visible before the key checks, so with an
            // empty map they stay visible with their earlier text.
            activity.forwardNum.setVisibility(View.VISIBLE);
            activity.commentNum.setVisibility(View.VISIBLE);
            if (tweetStatsMap.get("forward") != null) {
                activity.forwardCount = ((Integer) tweetStatsMap.get("forward")).intValue();
                // The count is stored first and then sets the text: 150 shows "99+", 0 or less
                // hides the view with GONE, and 7 shows "7".
                if (activity.forwardCount > 99)
                    activity.forwardNum.setText("99+");
                else if (activity.forwardCount <= 0)
                    activity.forwardNum.setVisibility(View.GONE);
                else
                    activity.forwardNum.setText(String.valueOf(activity.forwardCount));
            }
            if (tweetStatsMap.get("comment") != null) {
                activity.commentCount = ((Integer) tweetStatsMap.get("comment")).intValue();
                if (activity.commentCount > 99)
                    activity.commentNum.setText("99+");
                else if (activity.commentCount <= 0)
                    activity.commentNum.setVisibility(View.GONE);
                else
                    activity.commentNum.setText(String.valueOf(activity.commentCount));
            }
            if (tweetStatsMap.get("like") != null) {
                activity.likeNumber = ((Integer) tweetStatsMap.get("like")).intValue();
                // Like and dislike hide with INVISIBLE instead of GONE, keeping their layout
                // space, and are made visible again when a positive count arrives.
                if (((Integer) tweetStatsMap.get("like")).intValue() > 99) {
                    activity.likeCount.setText("99+");
                    activity.likeCount.setVisibility(View.VISIBLE);
                } else if (((Integer) tweetStatsMap.get("like")).intValue() <= 0) {
                    activity.likeCount.setVisibility(View.INVISIBLE);
                } else {
                    activity.likeCount.setText("" + tweetStatsMap.get("like"));
                    activity.likeCount.setVisibility(View.VISIBLE);
                }
            }

            // The dislike count is only shown, not kept on the activity.
            if (tweetStatsMap.get("dislike") != null) {
                if (((Integer) tweetStatsMap.get("dislike")).intValue() > 99) {
                    activity.dislikeCount.setText("99+");
                    activity.dislikeCount.setVisibility(View.VISIBLE);
                } else if (((Integer) tweetStatsMap.get("dislike")).intValue() <= 0) {
                    activity.dislikeCount.setVisibility(View.INVISIBLE);
                } else {
                    activity.dislikeCount.setText("" + tweetStatsMap.get("dislike"));
                    activity.dislikeCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
