/*
 * Backs a list of one user's tweets: it holds a StatusGroupList, binds each group to a recycled
 * list_item_user_info row, and handles clicks inside rows and on whole rows. addTweets appends and
 * notifies. getView reads the list, resets the row, and tags clickable views with the row position
 * that onClick reads back. applyLinks and applyLinkSpans cover the text around URL spans with
 * OpenTweetSpan. The delete button opens a confirmation dialog whose positive button hands the
 * position to DeleteItemClickListener, and tweet screens are started for result with code 103.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.listener.ImageLongClickListener;
import com.obdavio.android.span.OpenTweetSpan;
import com.obdavio.android.span.UserLinkSpan;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.ui.WeiboTweetActivity;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Acts as adapter, as click listener for row children and as item click listener for whole rows.
 */
public final class UserTweetAdapter extends BaseAdapter implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private Activity activity;
    private Handler handler;
    /**
     * Adds smileys to the HTML-parsed text. Its output is the builder that applyLinks writes spans
     * into.
     */
    private SmileyHelper textParser;
    /**
     * Gives the font size used for the body and retweet text.
     */
    ObdavioApplication app;

    public UserTweetAdapter(Activity a, Handler h) {
        activity = a;
        handler = h;
        app = (ObdavioApplication) a.getApplication();
        textParser = new SmileyHelper(a);
    }

    /**
     * Backing list. Only addTweets changes it here, and getCount guards against a null groups.
     */
    StatusGroupList tweets = new StatusGroupList();

    /**
     * Appends to the end of the list. A null vector is ignored, and the list is left unchanged.
     */
    public final void addTweets(Vector newTweets) {
        if (newTweets != null) {
            tweets.groups.addAll(newTweets);
            // Runs for every non-null vector, even an empty one.
            notifyDataSetChanged();
        }
    }

    public final int getCount() {
        return tweets.groups == null ? 0 : tweets.groups.size();
    }

    public final Object getItem(int position) {
        // Returns null only when groups is null. The position is passed to groups.get without a
        // range check.
        return tweets.groups == null ? null : tweets.groups.get(position);
    }

    public final long getItemId(int position) {
        // The id is the position.
        return position;
    }

    /**
     * Reuses convertView's tagged UserInfoHolder or inflates list_item_user_info. All optional
     * views are then hidden, images reset and position tags refreshed, because a recycled row may
     * still show another tweet.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        UserInfoHolder holder;
        if (convertView == null) {
            vi = LayoutInflater.from(activity).inflate(
                    R.layout.list_item_user_info, null);
            holder = new UserInfoHolder();
            holder.delete = (ImageView) vi
                    .findViewById(R.id.imageview_list_item_my_weibo_del);
            holder.time = (TextView) vi
                    .findViewById(R.id.textview_list_item_my_weibo_time);
            holder.body = (TextView) vi
                    .findViewById(R.id.textview_list_item_my_weibo_body);
            holder.bodyImage = (ImageView) vi
                    .findViewById(R.id.imageview_list_item_my_weibo_body);
            holder.gifBody = (ImageView) vi.findViewById(R.id.imageview_logo_gif_body);
            holder.gifFooter = (ImageView) vi.findViewById(R.id.imageview_logo_gif_footer);
            holder.retweetLayout = (RelativeLayout) vi
                    .findViewById(R.id.relativelayout_list_item_my_weibo_body2);
            holder.retweetBody = (TextView) vi
                    .findViewById(R.id.textview_list_item_my_weibo_body2);
            holder.retweetImage = (ImageView) vi
                    .findViewById(R.id.imageview_list_item_my_weibo_body2);
            holder.shade = (TextView) vi
                    .findViewById(R.id.textview_list_item_my_weibo_shade);
            vi.setTag(holder);
        } else {
            holder = (UserInfoHolder) vi.getTag();
        }
        holder.bodyImage.setVisibility(View.GONE);
        holder.retweetImage.setVisibility(View.GONE);
        holder.gifBody.setVisibility(View.GONE);
        holder.gifFooter.setVisibility(View.GONE);
        holder.bodyImage.setImageResource(R.drawable.bg_logo);
        holder.retweetImage.setImageResource(R.drawable.bg_logo);
        // Time, body image and retweet image carry the position so onClick can find the group.
        holder.time.setOnClickListener(this);
        holder.time.setTag(Integer.valueOf(position));
        holder.bodyImage.setOnClickListener(this);
        holder.bodyImage.setTag(Integer.valueOf(position));
        holder.retweetImage.setOnClickListener(this);
        holder.retweetImage.setTag(Integer.valueOf(position));
        holder.retweetLayout.setVisibility(View.GONE);
        // The delete button is hidden when the host is UserInfoOtherActivity and shown for any
        // other activity.
        if (activity instanceof UserInfoOtherActivity) {
            holder.delete.setVisibility(View.GONE);
        } else {
            holder.delete.setVisibility(View.VISIBLE);
        }
        holder.delete.setOnClickListener(this);
        StatusGroup group = (StatusGroup) getItem(position);
        holder.time.setText(DateUtils.getRelativeTimeSpanString(activity, new Date(
                group.main.createdAt).getTime()));

        // The text is parsed as HTML into the view, then read back so textParser can add smileys
        // to it.
        holder.body.setText(Html.fromHtml(group.main.text));

        SpannableStringBuilder text = textParser.toSpannable(holder.body.getText());
        holder.body.setText(text);
        holder.body.setTextSize(app.fontSize);
        holder.body.setMovementMethod(LinkMovementMethod.getInstance());
        // applyLinks reads the URL spans from the text just set, so it must follow setText.
        applyLinks(holder.body, tweets, text, position);
        // The picture is shown only when hasEmptyUrl is false. isGif controls both the badge and
        // the long-click listener.
        if (!group.main.pictures.hasEmptyUrl()) {
            boolean isGif = ImageLoader.isGifUrl(group.main.pictures.middleUrl);
            if (isGif) {
                holder.gifBody.setVisibility(View.VISIBLE);
            }
            holder.bodyImage
                    .setOnLongClickListener(new ImageLongClickListener(group.main.pictures, isGif,
                            activity));
            group.main.pictures.index = position;
            holder.bodyImage.setVisibility(View.VISIBLE);
            holder.bodyImage.setOnClickListener(this);
            holder.bodyImage.setTag(Integer.valueOf(position));
            ImageLoader.getInstance().loadImageWithQuality(activity, handler,
                    holder.bodyImage, group.main.pictures, 1);
        }

        // The retweet layout appears only when the retweet and its text exist. Otherwise the plain
        // shade is used and the layout stays hidden from the reset above.
        if (group.main.retweetedStatus != null && group.main.retweetedStatus.text != null) {
            holder.shade.setBackgroundResource(R.drawable.bg_weibo_item_shade_retweet);
            holder.retweetLayout.setVisibility(View.VISIBLE);
            // The text is the retweeted user's name, " : " and the retweet text, parsed as HTML.
            holder.retweetBody.setText(Html.fromHtml(group.main.retweetedStatus.user.name + " : " + group.main.retweetedStatus.text));
            SpannableStringBuilder retweetText = textParser.toSpannable(holder.retweetBody
                    .getText());
            // UserLinkSpan covers the first name-length characters, where the name sits.
            retweetText.setSpan(new UserLinkSpan(group.main.retweetedStatus.user, activity), 0, group.main.retweetedStatus.user.name
                    .length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.retweetBody.setText(retweetText);
            holder.retweetBody.setTextSize(app.fontSize);
            holder.retweetBody.setMovementMethod(LinkMovementMethod.getInstance());
            // Retweet links get tweet spans for the same position as the body.
            applyLinks(holder.retweetBody, tweets, retweetText, position);

            // Same rules as the main picture, using the retweet image and the footer gif badge.
            if (!group.main.retweetedStatus.pictures.hasEmptyUrl()) {
                boolean isGif = ImageLoader.isGifUrl(group.main.retweetedStatus.pictures.middleUrl);
                if (isGif) {
                    holder.gifFooter.setVisibility(View.VISIBLE);
                }
                holder.retweetImage.setOnLongClickListener(new ImageLongClickListener(
                        group.main.retweetedStatus.pictures, isGif, activity));
                group.main.retweetedStatus.pictures.index = position;
                holder.retweetImage.setVisibility(View.VISIBLE);
                holder.retweetImage.setOnClickListener(this);
                holder.retweetImage.setTag(Integer.valueOf(position));
                ImageLoader.getInstance().loadImageWithQuality(activity, handler,
                        holder.retweetImage, group.main.retweetedStatus.pictures, 1);
            }
        } else {
            holder.shade.setBackgroundResource(R.drawable.bg_obdavio_item_shade);
        }

        // The delete tag is set last. onClick passes it to the confirmation dialog.
        holder.delete.setOnClickListener(this);
        holder.delete.setTag(Integer.valueOf(position));
        return vi;
    }

    // Makes the plain text before each link, and after the last, open the tweet, one link after
    // another.
    private String applyLinkSpans(int counter, Spannable linkSpan,
            URLSpan[] urlSpan, String current,
            StatusGroupList tweets, SpannableStringBuilder span, int offset,
            int position) {
        // Stops on empty remaining text. The method always returns null, and only the spans it
        // sets matter.
        if (TextUtils.isEmpty(current)) {
            return null;
        }
        // Worked example: links at [2,10) and [14,22) in 25 characters, URLs found literally.
        // Offset 0 covers [0,2) and recurses with the text from 10. Offset 10 covers [10,14) and
        // recurses with offset 22. Then counter 2 covers [22,25).
        if (counter == urlSpan.length) {
            // the text after the last link opens the tweet too
            span.setSpan(new OpenTweetSpan(activity, tweets, position), offset,
                    offset + current.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return null;
        }
        String url = urlSpan[counter].getURL();

        // start, end and offset are indices into the whole text, and current begins at offset.
        int start = linkSpan.getSpanStart(urlSpan[counter]);
        int end = linkSpan.getSpanEnd(urlSpan[counter]);
        // url is quoted, so split matches it literally. Length 1 means no match, or a match
        // with nothing after it.
        String[] split = current.split(Pattern.quote(url));

        // Covers the plain text from offset up to this link.
        span.setSpan(new OpenTweetSpan(activity, tweets, position), offset, start,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Stops when the URL is not split off with text after it, or when the link ends at or
        // beyond the end of current.
        if (split.length == 1 || end - offset > current.length() - 1) {
            return null;
        }
        // end - offset converts the absolute end to an index within current.
        applyLinkSpans(counter + 1, linkSpan, urlSpan, current.substring(end - offset),
                tweets, span, end, position);
        return null;
    }

    /**
     * Takes URL spans from the view's text, writes OpenTweetSpan ranges into span around them and
     * sets span on the view. Text that is not Spannable is left alone.
     */
    private void applyLinks(TextView v, StatusGroupList tweets,
            SpannableStringBuilder span, int position) {

        final CharSequence text = v.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) v.getText();
            URLSpan[] urlSpan = sp.getSpans(0, end, URLSpan.class);

            if (urlSpan.length == 1) {
                try {
                    for (URLSpan us : urlSpan) {
                        String linkText = text.toString();
                        String[] split = linkText.split(Pattern.quote(us.getURL()));
                        int start = sp.getSpanStart(us);
                        int linkEnd = sp.getSpanEnd(us);

                        OpenTweetSpan linkSpan = new OpenTweetSpan(activity, tweets,
                                position);
                        if (split.length > 1) {
                            span.setSpan(new OpenTweetSpan(activity, tweets, position),
                                    linkEnd, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        span.setSpan(linkSpan, 0, start,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                } catch (Exception e) {
                    // Errors are printed and swallowed, and spans set before the failure stay.
                    e.printStackTrace();
                }
            } else if (urlSpan.length > 1) {
                try {
                    // Two or more links use the recursive walk from offset 0.
                    applyLinkSpans(0, sp, urlSpan, text.toString(), tweets, span, 0,
                            position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (urlSpan.length == 0) {
                // With no link the whole text opens the tweet.
                span.setSpan(new OpenTweetSpan(activity, tweets, position), 0, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            v.setText(span);
        }
    }

    /**
     * The position is unboxed from the tag before the switch, so every view routed here needs an
     * Integer tag. The delete case asks for confirmation first. Time and both pictures open
     * WeiboTweetActivity for result with code 103.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        int position = (Integer) v.getTag();
        switch (id) {
            case R.id.relativelayout_list_item_header:
                Intent intent = new Intent(activity, UserInfoOtherActivity.class);
                StatusGroup group = (StatusGroup) getItem(position);
                intent.putExtra("intent_tweet", group);
                activity.startActivity(intent);
                break;
            case R.id.imageview_list_item_my_weibo_del:
                // The positive button gives DeleteItemClickListener this adapter and the position.
                // The negative button has no listener and only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("您确定要删除这条微博吗").setPositiveButton("确定",
                        new DeleteItemClickListener(UserTweetAdapter.this, position)).setNegativeButton("取消", null).create().show();
                break;
            case R.id.textview_list_item_my_weibo_time:
            case R.id.imageview_list_item_my_weibo_body:
            case R.id.imageview_list_item_my_weibo_body2:
                Intent tweetIntent = new Intent(activity, WeiboTweetActivity.class);
                tweetIntent.putExtra("intent_tweet", (StatusGroup) getItem(position));
                tweetIntent.putExtra("intent_tweet_position", position);
                activity.startActivityForResult(tweetIntent, 103);
                break;

            default:
                break;
        }
    }

    /**
     * Unlike TweetListAdapter, the position is used as given, with no header count subtracted.
     */
    @Override
    public final void onItemClick(AdapterView parent, View view,
            int position, long id) {
        Intent intent = new Intent(activity, WeiboTweetActivity.class);
        intent.putExtra("intent_tweet", (StatusGroup) getItem(position));
        intent.putExtra("intent_tweet_position", position);
        activity.startActivityForResult(intent, 103);
    }

}
