/*
 * Adapts a StatusGroupList to a list. getView builds each row from the group at that index and
 * tags every click target with the index; onClick reads the tag back to find the group again.
 * ImageLoader fetches the avatar and pictures asynchronously, given the caller's handler and the
 * row's ImageView. Header, comment and forward clicks start UserInfoOtherActivity,
 * ListCommentActivity or ListForwardActivity with the user or group as an extra, and the favourite
 * click starts FavoriteTask on a new thread. Body and retweet text go through HTML parsing, then
 * emoticon replacement, sized by the application's fontSize.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.task.FavoriteTask;
import com.obdavio.android.ui.AbstractActivity;
import com.obdavio.android.ui.ListCommentActivity;
import com.obdavio.android.ui.ListForwardActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;

/**
 * Each row shows one status group: the main status, an optional retweet footer, and click targets
 * for the author, comments, forwards and the favourite.
 */
public final class TweetAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Must be non-null; getCount and getItem check only its groups field for null.
     */
    private StatusGroupList tweets;
    private Activity activity;
    private Handler handler;
    private SmileyHelper textFormatter;
    private ObdavioApplication app;

    public TweetAdapter(Activity activity, Handler handler, StatusGroupList list) {
        this.activity = activity;
        this.handler = handler;
        this.tweets = list;
        this.app = (ObdavioApplication) this.activity.getApplication();
        this.textFormatter = new SmileyHelper(activity);
    }

    @Override
    public final int getCount() {
        return this.tweets.groups == null ? 0 : this.tweets.groups.size();
    }

    @Override
    public final Object getItem(final int index) {
        return this.tweets.groups == null ? null : this.tweets.groups.get(index);
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(int index, View view, final ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is not reused, so no row state
        // carries over between positions.
        view = LayoutInflater.from(this.activity).inflate(R.layout.gallery_item, null);
        RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.relativelayout_list_item_header);
        RelativeLayout footerLayout = (RelativeLayout) view.findViewById(R.id.relativelayout_list_item_footer);
        TextView nicknameText = (TextView) view.findViewById(R.id.textview_list_item_nickname);
        TextView timeText = (TextView) view.findViewById(R.id.textview_list_item_time);
        TextView topText = (TextView) view.findViewById(R.id.textview_list_item_body);
        TextView bottomText = (TextView) view.findViewById(R.id.textview_list_item_footer);
        ImageView logoImage = (ImageView) view.findViewById(R.id.imageview_list_item_logo);
        RelativeLayout commentLayout =
                (RelativeLayout) view.
                findViewById(R.id.relativelayout_gallery_item_footer_left_comment);
        RelativeLayout forwardLayout =
                (RelativeLayout) view.
                findViewById(R.id.relativelayout_gallery_item_footer_left_forward);
        ImageView favoriteImage =
                (ImageView) view.
                findViewById(R.id.imageview_gallery_item_footer_left_favorite);
        ImageView topImage =
                (ImageView) view.
                findViewById(R.id.imageview_list_item_body);
        ImageView bottomImage =
                (ImageView) view.
                findViewById(R.id.imageview_list_item_footer);

        // The footer and pictures start hidden and are shown below only when the status has them.
        footerLayout.setVisibility(View.GONE);
        topImage.setVisibility(View.GONE);
        bottomImage.setVisibility(View.GONE);

        // The bg_logo placeholder stays until ImageLoader delivers each image.
        topImage.setImageResource(R.drawable.bg_logo);
        bottomImage.setImageResource(R.drawable.bg_logo);
        logoImage.setImageResource(R.drawable.bg_logo);

        StatusGroup statusGroup = (StatusGroup) this.getItem(index);

        // The row index is stored in the avatar's image record before the request; the picture
        // records get the same treatment below.
        statusGroup.main.user.profileImages.index = index;
        ImageLoader.getInstance().loadImageForRequest(
                this.activity, this.handler, logoImage,
                statusGroup.main.user.profileImages,2);

        nicknameText.setText(statusGroup.main.user.screenName);
        // DateUtils renders the creation time relative to now.
        timeText.setText(DateUtils.getRelativeTimeSpanString(this.activity, new Date(statusGroup.main.createdAt).getTime()));

        // The emoticon pass runs on the text produced by Html.fromHtml, not on the raw markup.
        topText.setText(Html.fromHtml(statusGroup.main.text));
        topText.setText(this.textFormatter.toSpannable(topText.getText()));

        topText.setTextSize(this.app.fontSize);
        // LinkMovementMethod makes link spans in the body respond to taps.
        topText.setMovementMethod(LinkMovementMethod.getInstance());
        // pictures must be non-null. Empty means the status has no picture.
        if (!statusGroup.main.pictures.hasEmptyUrl()) {
            // The picture record gets the row index and the image view gets it as its tag;
            // loadImageWithQuality fills the view asynchronously.
            statusGroup.main.pictures.index = index;
            topImage.setVisibility(View.VISIBLE);

            topImage.setOnClickListener(this);
            topImage.setTag(index);

            ImageLoader.getInstance().loadImageWithQuality(
                    this.activity, this.handler, topImage,
                    statusGroup.main.pictures,2);
        }

        // The footer appears only for a retweet that has text; a retweet without text stays hidden
        // even if it has pictures.
        if (statusGroup.main.retweetedStatus != null && statusGroup.main.retweetedStatus.text != null) {
            footerLayout.setVisibility(View.VISIBLE);
            bottomText.setText(Html.fromHtml(statusGroup.main.retweetedStatus.text));
            bottomText.setText(this.textFormatter.toSpannable(bottomText.getText()));

            bottomText.setTextSize(this.app.fontSize);
            bottomText.setMovementMethod(LinkMovementMethod.getInstance());
            // Same picture rule as the main status: the retweet's pictures must be non-null, and
            // an empty URL means none.
            if (!statusGroup.main.retweetedStatus.pictures.hasEmptyUrl()) {
                statusGroup.main.retweetedStatus.pictures.index = index;
                bottomImage.setVisibility(View.VISIBLE);

                bottomImage.setOnClickListener(this);
                bottomImage.setTag(index);

                ImageLoader.getInstance().loadImageWithQuality(
                        this.activity, this.handler, bottomImage,
                        statusGroup.main.retweetedStatus.pictures,2);
            }
        }
        // Tags are boxed Integers, which onClick unboxes to find the group.
        headerLayout.setTag(Integer.valueOf(index));
        commentLayout.setTag(Integer.valueOf(index));
        forwardLayout.setTag(Integer.valueOf(index));
        favoriteImage.setTag(Integer.valueOf(index));

        headerLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        favoriteImage.setOnClickListener(this);

        return view;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {

            case R.id.relativelayout_list_item_header:

                // Each case looks the group up from the tag rather than capturing it, since this
                // one adapter is the listener for every row.
                final int userPosition = ((Integer) view.getTag());
                Intent userIntent = new Intent(activity, UserInfoOtherActivity.class);
                userIntent.putExtra("intent_user", ((StatusGroup) (getItem(userPosition))).main.user);
                activity.startActivity(userIntent);
                break;

            case R.id.relativelayout_gallery_item_footer_left_comment:
                final int commentPosition = ((Integer) view.getTag());
                Intent commentIntent = new Intent(activity, ListCommentActivity.class);
                // The whole StatusGroup is the extra, so the comment and forward screens receive
                // the main status together with its retweet.
                commentIntent.putExtra("intent_tweet", ((StatusGroup) (getItem(commentPosition))));
                this.activity.startActivity(commentIntent);
                break;

            case R.id.relativelayout_gallery_item_footer_left_forward:
                final int forwardPosition = ((Integer) view.getTag());
                Intent forwardIntent = new Intent(activity, ListForwardActivity.class);
                forwardIntent.putExtra("intent_tweet", ((StatusGroup) (getItem(forwardPosition))));
                this.activity.startActivity(forwardIntent);
                break;

            case R.id.imageview_gallery_item_footer_left_favorite:
                // FavoriteTask adds or removes the favourite and reports to the screen's handler.
                final StatusGroup group = (StatusGroup) getItem((Integer) view.getTag());
                // Passes the negation of favorited, so a status not yet favourited sends true; the
                // model's flag is not changed here.
                new Thread(new FavoriteTask((AbstractActivity) activity, handler,
                        String.valueOf(group.main.id), !group.main.favorited)).start();
                break;
        }
    }
}
