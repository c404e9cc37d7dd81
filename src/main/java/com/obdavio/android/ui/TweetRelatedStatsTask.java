/*
 * Loads the forward, comment, like and dislike counts of TweetRelateActivity's tweet in the
 * background and shows them on the activity's count views. Like and dislike come from the app's
 * own service and are optional. Forward and comment come from the microblog timeline API, and if
 * that part fails the whole result is null. onPostExecute caps the numbers shown at "99+" and
 * hides the views for zero or negative counts.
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

final class TweetRelatedStatsTask extends AsyncTask {
    private TweetRelateActivity activity;

    TweetRelatedStatsTask(TweetRelateActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns a map with "forward" and "comment", plus "like" and "dislike" when those were read.
     * It returns null when the counts request gives nothing, its first entry is missing or it
     * fails to parse, and in that case any like and dislike values already read are dropped.
     */
    private HashMap loadTweetCounts() {
        HashMap tweetRelatedStats = new HashMap();
        StringBuffer request = new StringBuffer();
        // Builds a body with a single id; for id 12345 it is {"ids":[12345]}.
        request.append("{\"ids\":[");
        request.append(activity.tweetItem.id);
        request.append("]}");

        String jsonStr = ObdavioService.getLikeCounts(request.toString());
        if (jsonStr != null) {
            try {
                JsonObject jsonObject = new JsonObject(jsonStr);
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    // The reply's result object holds an array keyed by the tweet id as a string.
                    // Index 0 is the like count and index 1 the dislike count.
                    JsonArray tweetInfo = jsonObject.getJsonObject("result").getJsonArray(String.valueOf(activity.tweetItem.id));
                    int count = tweetInfo.getInt(0);
                    tweetRelatedStats.put("like", count);
                    count = tweetInfo.getInt(1);
                    tweetRelatedStats.put("dislike", count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ObdavioApplication application = (ObdavioApplication) activity.getApplication();
        // The return value is discarded; this call passes the account's token pair before the
        // static getCounts call.
        StatusTimelineApi.getInstance(application.account.accessToken, application.account.tokenSecret);
        String counts = StatusTimelineApi.getCounts(String.valueOf(activity.tweetItem.id));
        if (counts == null)
            return null;
        try {
            JsonArray countsArray = new JsonArray(counts);
            // Only the first element of the returned array is read, with "rt" as the forward count
            // and "comments" as the comment count.
            JsonObject countsObject = countsArray.getJsonObject(0);
            if (countsObject != null) {
                int forwardCount = countsObject.getInt("rt");
                int commentCount = countsObject.getInt("comments");

                tweetRelatedStats.put("forward", forwardCount);
                tweetRelatedStats.put("comment", commentCount);
                return tweetRelatedStats;
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }

        return null;

    }

    protected final Object doInBackground(Object[] params) {
        return loadTweetCounts();
    }

    protected final void onPostExecute(Object result) {
        HashMap tweetStats = (HashMap) result;
        // A null result hides the forward and comment views; the like and dislike views keep their
        // current state.
        if (tweetStats == null) {
            activity.forwardCountView.setVisibility(View.GONE);
            activity.commentCountView.setVisibility(View.GONE);
        } else {
            // Both views are made visible first so that an earlier GONE is undone; the checks
            // below may hide them again.
            activity.forwardCountView.setVisibility(View.VISIBLE);
            activity.commentCountView.setVisibility(View.VISIBLE);
            if (tweetStats.get("forward") != null) {
                activity.forwardCount = ((Integer) tweetStats.get("forward")).intValue();
                // Example: 150 shows "99+", 0 hides the view with GONE, and 7 shows "7". The raw
                // count is stored on the activity even when the text is capped.
                if (((Integer) tweetStats.get("forward")).intValue() > 99) {
                    activity.forwardCountView.setText("99+");
                } else if (((Integer) tweetStats.get("forward")).intValue() <= 0) {
                    activity.forwardCountView.setVisibility(View.GONE);
                } else {
                    activity.forwardCountView.setText("" + tweetStats.get("forward"));
                }
            }
            if (tweetStats.get("comment") != null) {
                activity.commentCount = ((Integer) tweetStats.get("comment")).intValue();
                if (((Integer) tweetStats.get("comment")).intValue() > 99) {
                    activity.commentCountView.setText("99+");
                } else if (((Integer) tweetStats.get("comment")).intValue() <= 0) {
                    activity.commentCountView.setVisibility(View.GONE);
                } else {
                    activity.commentCountView.setText("" + tweetStats.get("comment"));
                }
            }
            if (tweetStats.get("like") != null) {
                activity.likeNumber = ((Integer) tweetStats.get("like")).intValue();
                if (((Integer) tweetStats.get("like")).intValue() > 99) {
                    activity.likeCountView.setText("99+");
                    activity.likeCountView.setVisibility(View.VISIBLE);
                } else if (((Integer) tweetStats.get("like")).intValue() <= 0) {
                    // Like and dislike hide with INVISIBLE rather than GONE, so the view keeps its
                    // space in the layout.
                    activity.likeCountView.setVisibility(View.INVISIBLE);
                } else {
                    activity.likeCountView.setText("" + tweetStats.get("like"));
                    activity.likeCountView.setVisibility(View.VISIBLE);
                }
            }

            // Unlike the other three counts, the dislike count is only shown and not stored on the
            // activity.
            if (tweetStats.get("dislike") != null) {
                if (((Integer) tweetStats.get("dislike")).intValue() > 99) {
                    activity.dislikeCountView.setText("99+");
                    activity.dislikeCountView.setVisibility(View.VISIBLE);
                } else if (((Integer) tweetStats.get("dislike")).intValue() <= 0) {
                    activity.dislikeCountView.setVisibility(View.INVISIBLE);
                } else {
                    activity.dislikeCountView.setText("" + tweetStats.get("dislike"));
                    activity.dislikeCountView.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
