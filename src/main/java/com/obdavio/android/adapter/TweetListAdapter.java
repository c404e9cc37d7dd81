/*
 * Backs a tweet list: it holds a StatusGroupList, binds each group to a recycled row, and opens
 * user or tweet screens on clicks. insertTweets and removeTweet change the list and call
 * notifyDataSetChanged, after which getView rebinds rows from it. getView stores each row's
 * position as the tag of its clickable views, and onClick reads that tag back to find the group.
 * applyLinks, with applyLinkSpans for several links, covers the text around URL spans with
 * OpenTweetSpan, so a tap on plain text opens the tweet while links keep working. Tweet screens
 * are started for result with request code 103.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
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
import android.widget.ListView;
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
import com.obdavio.android.util.TextLengthUtils;

import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Serves as the list's adapter, as the click listener for views inside rows and as the item click
 * listener for whole rows.
 */
public final class TweetListAdapter extends BaseAdapter implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private Activity activity;
    /**
     * Passed to every ImageLoader call made while binding rows.
     */
    private Handler handler;
    /**
     * Turns HTML-parsed tweet text into a SpannableStringBuilder with smileys, and that builder is
     * also where the tweet spans are written.
     */
    private SmileyHelper textParser;
    /**
     * Source of the body and footer font size applied on each bind.
     */
    private ObdavioApplication app;

    public TweetListAdapter(Activity a, Handler h) {
        activity = a;
        handler = h;
        app = (ObdavioApplication) a.getApplication();
        textParser = new SmileyHelper(a);
    }

    /**
     * Backing list. getCount and getItem read groups directly, and insertTweets can replace groups
     * with the caller's vector.
     */
    private StatusGroupList tweets = new StatusGroupList();

    /**
     * Returns the adapter's own list object rather than a copy, so edits through it change what
     * getView reads.
     */
    public final StatusGroupList getTweets() {
        return tweets;
    }

    /**
     * pos 0 prepends, -1 appends and any other value replaces the whole list. A null vector
     * changes nothing and skips the notify. Only the last new element is compared with the current
     * first one, so any other overlap is kept.
     */
    public final void insertTweets(int pos, Vector newTweets) {
        if (newTweets != null) {
            if (pos == 0) {
                // If the last new id equals the current first id, that tweet is already shown and
                // is dropped. For example, existing [9,8] and new [11,10,9] adds 11 and 10.
                if (newTweets.size() > 0 && tweets.groups.size() > 0
                        && ((StatusGroup) newTweets.get(newTweets.size() - 1)).main.id == ((StatusGroup) tweets.groups.get(0)).main.id) {
                    // This removes from the caller's vector, so the caller sees it one element
                    // shorter.
                    newTweets.remove(newTweets.size() - 1);
                }
                tweets.groups.addAll(pos, newTweets);
            } else if (pos == -1) {
                tweets.groups.addAll(newTweets);
            } else {
                // The old vector is emptied, then newTweets itself becomes groups, so later
                // inserts also change the caller's vector.
                tweets.groups.clear();
                tweets.groups = newTweets;
            }
            // Runs for every non-null vector, even an empty one.
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the first group whose main id equals the given tweet's and removes it. Nothing is
     * notified when no id matches.
     */
    public final void removeTweet(StatusGroup tweet) {
        int size = tweets.groups.size();
        for (int i = 0; i < size; i++) {
            if (tweet.main.id == ((StatusGroup) tweets.groups.get(i)).main.id) {
                tweets.groups.remove(i);
                notifyDataSetChanged();
                // Leaving right after the removal keeps the loop from indexing past the list,
                // whose size was cached before it shrank.
                break;
            }
        }
    }

    public final int getCount() {
        // A null groups counts as an empty list.
        return tweets.groups == null ? 0 : tweets.groups.size();
    }

    /**
     * Positions at or past the end give null instead of throwing. getView and both click handlers
     * use this lookup.
     */
    public final Object getItem(int position) {
        return tweets.groups == null ? null : (position >= tweets.groups.size() ? null
                : tweets.groups.get(position));
    }

    public final long getItemId(int position) {
        // The id is just the position, so it changes when tweets are inserted above.
        return position;
    }

    /**
     * Reuses convertView with its tagged TweetViewHolder when given, and otherwise inflates
     * list_item and caches its views. A recycled row may still show another tweet's state, so
     * every optional view is hidden and every image reset before this tweet is bound.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        TweetViewHolder holder;
        StatusGroup group = (StatusGroup) getItem(position);
        if (convertView == null) {
            vi = LayoutInflater.from(activity).inflate(R.layout.list_item, null);

            holder = new TweetViewHolder();
            holder.headerLayout = (RelativeLayout) vi
                    .findViewById(R.id.relativelayout_list_item_header);
            holder.footerLayout = (RelativeLayout) vi
                    .findViewById(R.id.relativelayout_list_item_footer);
            holder.bodyLayout = (RelativeLayout) vi
                    .findViewById(R.id.relativelayout_list_item_body);
            holder.nickname = (TextView) vi
                    .findViewById(R.id.textview_list_item_nickname);
            holder.time = (TextView) vi.findViewById(R.id.textview_list_item_time);
            holder.body = (TextView) vi.findViewById(R.id.textview_list_item_body);
            holder.footer = (TextView) vi
                    .findViewById(R.id.textview_list_item_footer);
            holder.logo = (ImageView) vi
                    .findViewById(R.id.imageview_list_item_logo);
            holder.bodyImage = (ImageView) vi
                    .findViewById(R.id.imageview_list_item_body);
            holder.footerImage = (ImageView) vi
                    .findViewById(R.id.imageview_list_item_footer);
            holder.gifBody = (ImageView) vi.findViewById(R.id.imageview_logo_gif_body);
            holder.gifFooter = (ImageView) vi.findViewById(R.id.imageview_logo_gif_footer);
            holder.shade = (TextView) vi.findViewById(R.id.textview_list_item_shade);
            // Looked up by the same id as time, so both fields hold one TextView.
            holder.clickableTime = (TextView) vi.findViewById(R.id.textview_list_item_time);

            vi.setTag(holder);
        } else {
            holder = (TweetViewHolder) vi.getTag();
        }
        // Listeners and position tags are set on each bind, since a recycled row now stands for a
        // new position.
        holder.shade.setOnClickListener(this);
        holder.shade.setTag(Integer.valueOf(position));
        holder.clickableTime.setOnClickListener(this);
        holder.clickableTime.setTag(Integer.valueOf(position));
        holder.bodyLayout.setOnClickListener(this);
        holder.bodyLayout.setTag(Integer.valueOf(position));

        // Footer, pictures and gif badges start hidden and are shown again only if this tweet has
        // them.
        holder.footerLayout.setVisibility(View.GONE);

        holder.bodyImage.setVisibility(View.GONE);
        holder.footerImage.setVisibility(View.GONE);
        holder.gifBody.setVisibility(View.GONE);
        holder.gifFooter.setVisibility(View.GONE);
        holder.bodyImage.setImageResource(R.drawable.bg_logo);
        holder.footerImage.setImageResource(R.drawable.bg_logo);
        holder.logo.setImageResource(R.drawable.bg_logo);

        // The row position is stored on the image object right before that object is passed to the
        // loader with this row's avatar view.
        group.main.user.profileImages.index = position;
        ImageLoader.getInstance().loadImageForRequest(activity, handler,
                holder.logo, group.main.user.profileImages, 1);

        // Names whose getCharCount exceeds 8 are cut with truncateTo16. A null name skips the
        // check.
        String name = group.main.user.name;
        if (group.main.user.name != null
                && TextLengthUtils.getCharCount(group.main.user.name) > 8) {
            name = TextLengthUtils.truncateTo16(group.main.user.name);
        }
        holder.nickname.setText(name);
        holder.nickname.setTextColor(activity.getResources().getColor(
                R.color.text_blue));
        // The creation time is shown as a span relative to the current time.
        holder.time.setText(DateUtils.getRelativeTimeSpanString(activity, new Date(
                group.main.createdAt).getTime()));
        // HTML is parsed first and smileys are added second. The same builder is then handed to
        // applyLinks as the span target.
        SpannableStringBuilder text = textParser.toSpannable(Html.fromHtml(group.main.text));
        holder.body.setText(text);
        holder.body.setTextSize(app.fontSize);
        // Without a movement method the clickable spans would not react to taps.
        holder.body.setMovementMethod(LinkMovementMethod.getInstance());
        // Runs after setText because applyLinks reads the URL spans back from the TextView's
        // current text.
        applyLinks(holder.body, tweets, text, position);
        // The picture is shown only when hasEmptyUrl is false. For a gif middleUrl the gif badge
        // is shown and the long-click listener is told so.
        if (!group.main.pictures.hasEmptyUrl()) {
            if (ImageLoader.isGifUrl(group.main.pictures.middleUrl)) {
                holder.gifBody.setVisibility(View.VISIBLE);
                holder.bodyImage.setOnLongClickListener(new ImageLongClickListener(
                        group.main.pictures, true, activity));
            } else {
                holder.bodyImage.setOnLongClickListener(new ImageLongClickListener(
                        group.main.pictures, false, activity));
            }

            // As with the avatar, the position is stored on the picture object passed to the
            // loader.
            group.main.pictures.index = position;
            holder.bodyImage.setVisibility(View.VISIBLE);
            holder.bodyImage.setOnClickListener(this);
            holder.bodyImage.setTag(Integer.valueOf(position));
            ImageLoader.getInstance().loadImageWithQuality(activity, handler,
                    holder.bodyImage, group.main.pictures, 1);
        }

        // The footer and the retweet shade appear only when the retweet and its text are both
        // present. Otherwise the plain shade is used and the footer stays hidden from the reset
        // above.
        if (group.main.retweetedStatus != null && group.main.retweetedStatus.text != null) {
            holder.shade.setBackgroundResource(R.drawable.bg_weibo_item_shade_retweet);
            holder.footerLayout.setVisibility(View.VISIBLE);
            holder.footerLayout.setOnClickListener(this);
            holder.footerLayout.setTag(Integer.valueOf(position));
            // The footer text is the retweeted user's name, " : ", then the retweet text, all
            // parsed as HTML.
            SpannableStringBuilder retweetText = textParser
                    .toSpannable(Html.fromHtml(group.main.retweetedStatus.user.name + " : " + group.main.retweetedStatus.text));
            // UserLinkSpan covers characters 0 up to the name's length, the name at the start of
            // the footer text.
            retweetText.setSpan(
                    new UserLinkSpan(group.main.retweetedStatus.user, activity), 0,
                    group.main.retweetedStatus.user.name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.footer.setText(retweetText);
            holder.footer.setTextSize(app.fontSize);
            holder.footer
                    .setMovementMethod(LinkMovementMethod.getInstance());
            // Footer links get the same tweet spans as the body, for the same position.
            applyLinks(holder.footer, tweets, retweetText, position);

            // Retweet pictures follow the same rules as the main picture but use the footer image
            // and footer gif badge.
            if (!group.main.retweetedStatus.pictures.hasEmptyUrl()) {
                if (ImageLoader.isGifUrl(group.main.retweetedStatus.pictures.middleUrl)) {
                    holder.gifFooter.setVisibility(View.VISIBLE);
                    holder.footerImage.setOnLongClickListener(new ImageLongClickListener(
                            group.main.retweetedStatus.pictures, true, activity));
                } else {
                    holder.footerImage.setOnLongClickListener(new ImageLongClickListener(
                            group.main.retweetedStatus.pictures, false, activity));
                }

                group.main.retweetedStatus.pictures.index = position;
                holder.footerImage.setVisibility(View.VISIBLE);
                holder.footerImage.setOnClickListener(this);
                holder.footerImage.setTag(Integer.valueOf(position));
                ImageLoader.getInstance().loadImageWithQuality(activity, handler,
                        holder.footerImage, group.main.retweetedStatus.pictures, 1);
            }
        } else {
            holder.shade.setBackgroundResource(R.drawable.bg_obdavio_item_shade);
        }
        // Avatar and nickname get their tags last. onClick maps both to the user screen.
        holder.logo.setOnClickListener(this);
        holder.logo.setTag(Integer.valueOf(position));
        holder.nickname.setOnClickListener(this);
        holder.nickname.setTag(Integer.valueOf(position));
        return vi;
    }

    // Makes the plain text before each link, and after the last, open the tweet, one link after
    // another.
    private String applyLinkSpans(int counter, Spannable linkSpan,
            URLSpan[] urlSpan, String current, StatusGroupList tweets,
            SpannableStringBuilder span, int offset, int position) {
        // Stops when the remaining text is empty or every link has been handled. It always returns
        // null. current is the text from offset on.
        if (TextUtils.isEmpty(current)) {
            return null;
        }
        // Worked example: links at [3,11) and [15,23) in 26 characters, each URL found literally.
        // Call 1 (offset 0) covers [0,3) and recurses with the text from 11. Call 2 (offset 11)
        // covers [11,15) and recurses with offset 23. Call 3 reaches counter 2 and covers [23,26).
        if (counter == urlSpan.length) {
            // the text after the last link opens the tweet too
            span.setSpan(new OpenTweetSpan(activity, tweets, position), offset,
                    offset + current.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return null;
        }
        String url = urlSpan[counter].getURL();

        // start and end are positions in the whole text, as is offset. current only holds the part
        // from offset on.
        int start = linkSpan.getSpanStart(urlSpan[counter]);
        int end = linkSpan.getSpanEnd(urlSpan[counter]);
        // url is quoted, so split matches it literally. Length 1 means nothing follows the
        // link.
        String[] split = current.split(Pattern.quote(url));

        // Covers the plain text between the previous link's end (or 0) and this link's start.
        span.setSpan(new OpenTweetSpan(activity, tweets, position), offset, start,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // end - offset > current.length() - 1 means this link reaches the end of the text, so no
        // trailing text is left to cover.
        if (split.length == 1 || end - offset > current.length() - 1) {
            return null;
        }
        // end - offset turns the absolute end into an index into current.
        applyLinkSpans(counter + 1, linkSpan, urlSpan, current.substring(end - offset),
                tweets, span, end, position);
        return null;
    }

    /**
     * Reads URL spans from the TextView's current text, adds OpenTweetSpan over the text around
     * them to span, and sets span back on the view. Text that is not Spannable is left as is.
     */
    private void applyLinks(TextView v, StatusGroupList tweets, SpannableStringBuilder span,
            int position) {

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
                        // split has one piece when the URL is not found literally or ends the text
                        // (trailing empty strings are dropped), and then no trailing span is set.
                        if (split.length > 1) {
                            span.setSpan(new OpenTweetSpan(activity, tweets, position),
                                    linkEnd, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        }
                        span.setSpan(linkSpan, 0, start,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                } catch (Exception e) {
                    // A failing setSpan leaves the spans set so far, and the text is still set
                    // below.
                    e.printStackTrace();
                }
            } else if (urlSpan.length > 1) {
                try {
                    // Several links go through the recursive walk, starting at offset 0.
                    applyLinkSpans(0, sp, urlSpan, text.toString(), tweets, span, 0,
                            position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (urlSpan.length == 0) {
                // No links: the whole text opens the tweet.
                span.setSpan(new OpenTweetSpan(activity, tweets, position), 0, end,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            // span replaces the view's text even when one of the cases failed.
            v.setText(span);
        }
    }

    /**
     * Both handled groups of ids read the row position from the Integer tag set in getView. Avatar
     * and nickname open UserInfoOtherActivity with the main user. Time, body, footer, pictures and
     * shade open WeiboTweetActivity with the group and its position, for result with code 103.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        Intent intent;
        switch (id) {
            case R.id.imageview_list_item_logo:
            case R.id.textview_list_item_nickname:
                Integer userPosition = (Integer) v.getTag();
                intent = new Intent(activity, UserInfoOtherActivity.class);
                StatusGroup group = (StatusGroup) getItem(userPosition
                        .intValue());
                intent.putExtra("intent_user", group.main.user);
                activity.startActivity(intent);
                break;
            case R.id.textview_list_item_time:
            case R.id.relativelayout_list_item_body:
            case R.id.imageview_list_item_body:
            case R.id.relativelayout_list_item_footer:
            case R.id.imageview_list_item_footer:
            case R.id.textview_list_item_shade:
                Integer tweetPosition = (Integer) v.getTag();
                intent = new Intent(activity, WeiboTweetActivity.class);
                intent.putExtra("intent_tweet", (StatusGroup) getItem(tweetPosition
                        .intValue()));
                intent.putExtra("intent_tweet_position", tweetPosition
                        .intValue());
                activity.startActivityForResult(intent, 103);
                break;
            default:
                break;
        }

    }

    @Override
    public final void onItemClick(AdapterView parent, View view,
            int position, long id) {
        // Positions count the list's header views. getItem returns null past the end of the
        // list, and those clicks are ignored, as are header clicks.
        position -= ((ListView) parent).getHeaderViewsCount();
        if (position >= 0 && getItem(position) != null) {
            StatusGroup tweet = (StatusGroup) getItem(position);
            Intent intent = new Intent(activity, WeiboTweetActivity.class);
            intent.putExtra("intent_tweet", tweet);
            // The position passed on is the adjusted one, matching getItem's indexing.
            intent.putExtra("intent_tweet_position", position);
            activity.startActivityForResult(intent, 103);
        }
    }

}
