/*
 * Feeds a list of comment statuses, each a StatusGroup whose main status supplies a row's author,
 * time, text and optional picture. updateComments either appends a page or replaces the whole
 * list, then redraws. getView recycles rows through a WeiboItemHolder, resets their images and
 * starts loads through ImageLoader with the given handler. Header taps open the author's profile
 * in UserInfoOtherActivity, and item taps, wired through onItemClick, open the whole group in
 * TweetRelateActivity.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.ui.TweetRelateActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;
import java.util.Vector;

public final class CommentAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Holds the groups Vector that getCount, getItem and getView read; updateComments may swap in
     * the caller's Vector.
     */
    private StatusGroupList       model  = new StatusGroupList();

    private Activity            activity;

    /**
     * Handed to every ImageLoader call made in getView.
     */
    private Handler             handler;

    /**
     * Turns smiley text in a comment body into a spannable during getView.
     */
    private SmileyHelper        linkifier;

    public CommentAdapter(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.linkifier = new SmileyHelper(activity);
    }

    public final void updateComments(int page, Vector groups) {
        // Page -1 appends, e.g. 20 shown plus 10 new gives 30 rows; any other page clears the old
        // list and then holds the given Vector itself.
        if (page == -1) {
            model.groups.addAll(groups);
        } else {
            model.groups.clear();
            model.groups = groups;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.model.groups == null ? 0 : this.model.groups.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.model.groups == null ? null : this.model.groups
                .get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        WeiboItemHolder holder;
        // Rows are recycled: a new view stores its holder in its tag and a reused one recovers it,
        // so every field below is set again on each bind.
        if (convertView == null) {
            rowView = LayoutInflater.from(activity).inflate(R.layout.list_comment_item, null);
            holder = new WeiboItemHolder();
            holder.header = (RelativeLayout) rowView
                    .findViewById(R.id.relativelayout_list_comment_item_header);
            holder.nickname = (TextView) rowView.findViewById(R.id.textview_list_comment_item_nickname);
            holder.time = (TextView) rowView.findViewById(R.id.textview_list_comment_item_time);
            holder.body = (TextView) rowView.findViewById(R.id.textview_list_comment_item_body);
            holder.logo = (ImageView) rowView
                    .findViewById(R.id.imageview_list_comment_item_logo);
            holder.bodyImage = (ImageView) rowView
                    .findViewById(R.id.imageview_list_comment_item_body);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (WeiboItemHolder) rowView.getTag();
        }

        StatusGroup group = (StatusGroup) getItem(position);

        holder.body.setText(group.main.text);
        // Clears what a recycled row showed: the picture is hidden and both images fall back to
        // bg_logo until their loads finish.
        holder.bodyImage.setVisibility(View.GONE);
        holder.bodyImage.setImageResource(R.drawable.bg_logo);
        holder.logo.setImageResource(R.drawable.bg_logo);
        // Stamps the row position on the avatar request object before handing it to ImageLoader.
        group.main.user.profileImages.index = position;

        ImageLoader.getInstance().loadImageForRequest(activity, handler, holder.logo,
                group.main.user.profileImages, 1);

        holder.nickname.setText(group.main.user.screenName);
        // Shows the creation time relative to now, such as a span of minutes or hours.
        holder.time.setText(DateUtils.getRelativeTimeSpanString(activity,new Date(
                group.main.createdAt).getTime()));
        // The body text is set three times: raw, then parsed as HTML, then with smileys applied to
        // the HTML result; LinkMovementMethod makes its links tappable.
        holder.body.setText(Html.fromHtml(group.main.text));
        holder.body.setText(this.linkifier.toSpannable(holder.body
                .getText()));
        holder.body.setMovementMethod(LinkMovementMethod.getInstance());
        // The picture is shown only when its url set has no empty url; otherwise it stays hidden
        // from the reset above.
        if (!group.main.pictures.hasEmptyUrl()) {
            group.main.pictures.index = position;
            holder.bodyImage.setVisibility(View.VISIBLE);
            holder.bodyImage.setOnClickListener(this);
            holder.bodyImage.setTag(position);
            ImageLoader.getInstance().loadImageWithQuality(activity, handler, holder.bodyImage,
                    group.main.pictures, 1);
        }
        // The position tag lets onClick find the group whose author to open.
        holder.header.setOnClickListener(this);
        holder.header.setTag(position);
        return rowView;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativelayout_list_comment_item_header : {
                int position = (Integer) view.getTag();
                Intent intent = new Intent(activity, UserInfoOtherActivity.class);
                // putExtra needs the user type to be Serializable or Parcelable for this to
                // compile.
                intent.putExtra("intent_user", ((StatusGroup) getItem(position)).main.user);
                activity.startActivity(intent);
                break;
            }
            default :
                break;
        }
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Passes the whole StatusGroup, not just the main status. Positions count the list's
        // header views, which have no item and open nothing.
        StatusGroup group = (StatusGroup) parent.getItemAtPosition(position);
        if (group == null) {
            return;
        }
        Intent intent =new Intent(activity, TweetRelateActivity.class);
        intent.putExtra("intent_tweet", group);
        activity.startActivity(intent);
        
    }
}
