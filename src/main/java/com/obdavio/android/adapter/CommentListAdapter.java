/*
 * Binds an appendable list of Comment objects to rows showing the author, a relative time and the
 * formatted body. When the comment carries a status with text, a footer also shows that status
 * and, if present, its picture. Rows are recycled through a CommentViewHolder, and the position is
 * written into view tags so the shared onClick can look the comment up again. Image loads go to
 * ImageLoader with the handler supplied by the owner, and text goes through Html.fromHtml and
 * SmileyHelper before display.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.obdavio.android.listener.ImageLongClickListener;
import com.obdavio.android.model.Comment;
import com.obdavio.android.model.CommentList;
import com.obdavio.android.span.UserLinkSpan;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.ui.WriteWeiboActivity;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;
import java.util.Vector;

public final class CommentListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Starts empty and grows only through addComments, so a position is a direct index into the
     * vector.
     */
    private CommentList comments = new CommentList();
    /**
     * Handed to ImageLoader on each image load request.
     */
    private Handler handler;

    private ObdavioApplication application;
    private Activity activity;

    private SmileyHelper textFormatter;

    public CommentListAdapter(Activity a, Handler handler) {
        this.activity = a;

        this.handler = handler;

        application = (ObdavioApplication) activity.getApplication();

        textFormatter = new SmileyHelper(activity);
    }


    /**
     * A null vector is ignored without a refresh; otherwise its elements are appended after the
     * existing ones, duplicates included.
     */
    public final void addComments(Vector newComments) {
        if (newComments != null) {
            comments.comments.addAll(newComments);
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        return comments.comments == null ? 0 : comments.comments.size();
    }

    @Override
    public final Object getItem(int position) {
        // Positions past the end return null rather than throwing; getView and onClick dereference
        // the result, so they rely on being called only with positions below getCount.
        if (comments.comments == null) {
            return null;
        } else {
            if (position >= comments.comments.size()) {
                return null;
            } else {
                return comments.comments.get(position);
            }
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = (Comment) getItem(position);
        CommentViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_mycomment_item, null);
            holder = new CommentViewHolder();
            holder.header = (RelativeLayout) convertView.findViewById(R.id.relativelayout_list_item_header);
            holder.footer = (RelativeLayout) convertView.findViewById(R.id.relativelayout_list_item_footer);
            holder.nickname = (TextView) convertView.findViewById(R.id.textview_list_item_nickname);
            holder.time = (TextView) convertView.findViewById(R.id.textview_list_item_time);
            holder.body = (TextView) convertView.findViewById(R.id.textview_list_item_body);
            holder.footerText = (TextView) convertView.findViewById(R.id.textview_list_item_footer);
            holder.logo = (ImageView) convertView.findViewById(R.id.imageview_list_item_logo);
            holder.footerLogo = (ImageView) convertView.findViewById(R.id.imageview_list_item_footer);
            holder.shade = (TextView) convertView.findViewById(R.id.textview_list_item_shade);
            holder.shadeTime = (TextView) convertView.findViewById(R.id.textview_list_item_time);
            holder.replyComment = (TextView) convertView.findViewById(R.id.textview_list_item_body_reply_comment);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }
        // Listeners and position tags are set on every bind because a recycled row still carries
        // the tags of the row it showed before.
        holder.shade.setOnClickListener(this);
        holder.shade.setTag(Integer.valueOf(position));
        holder.shadeTime.setOnClickListener(this);
        holder.shadeTime.setTag(Integer.valueOf(position));


        // The footer and its picture are hidden and both images reset to the placeholder before
        // loading, so a recycled row neither shows the previous comment's images nor keeps a
        // footer it no longer needs.
        holder.footer.setVisibility(View.GONE);
        holder.footerLogo.setVisibility(View.GONE);
        holder.footerLogo.setImageResource(R.drawable.bg_logo);
        holder.logo.setImageResource(R.drawable.bg_logo);

        // The position is written into the author's profile image object before it is passed to
        // the loader.
        comment.user.profileImages.index = position;
        ImageLoader.getInstance().loadImageForRequest(activity, handler, holder.logo,
                comment.user.profileImages, 1);
        String sourceName;
        // Names longer than 8 characters are cut to 7 plus "...": a 10-character name shows its
        // first 7 characters and the ellipsis, while an 8-character name is shown whole.
        if (comment.user.screenName.length() > 8) {
            sourceName = comment.user.screenName.substring(0, 7) + "...";
        } else {
            sourceName = comment.user.screenName;
        }
        holder.nickname.setText(sourceName);
        holder.nickname.setTextColor(activity.getResources().getColor(R.color.text_blue));
        // createdAt is turned into a Date and its millisecond value given to DateUtils, which
        // produces text relative to the current time.
        holder.time.setText(DateUtils.getRelativeTimeSpanString(activity, new Date(comment.createdAt).getTime()));
        Spanned text = Html.fromHtml(comment.text);
        SpannableStringBuilder ssb = textFormatter.toSpannable(text);

        holder.body.setText(ssb);
        holder.body.setTextSize(application.fontSize);
        // LinkMovementMethod makes the clickable spans in the body respond to taps.
        holder.body.setMovementMethod(LinkMovementMethod.getInstance());

        // 转发微博
        if (comment.status != null && comment.status.text != null) {
            holder.shade.setBackgroundResource(R.drawable.bg_weibo_item_shade_retweet);
            holder.footer.setVisibility(View.VISIBLE);

            // The status author's name is put first so the UserLinkSpan can cover exactly the
            // first screenName.length() characters, making only the name a link to that user.
            text = Html.fromHtml(comment.status.user.screenName + " : " + comment.status.text);
            ssb = textFormatter.toSpannable(text);
            ssb.setSpan(new UserLinkSpan(comment.status.user, activity),
                    0, comment.status.user.screenName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.footerText.setText(ssb);
            holder.footerText.setTextSize(application.fontSize);
            // 附件图片
            if (comment.status.pictures.hasEmptyUrl() == false) {
                // Reached only when hasEmptyUrl is false; the thumbnail is then shown, tagged with
                // the position and given a long-click handler that receives the picture set and
                // whether the middle URL is a GIF.
                comment.status.pictures.index = position;
                holder.footerLogo.setVisibility(View.VISIBLE);
                holder.footerLogo.setOnClickListener(this);
                boolean gif = ImageLoader.isGifUrl(comment.status.pictures.middleUrl);
                holder.footerLogo.setOnLongClickListener(new ImageLongClickListener(
                        comment.status.pictures, gif, activity));

                holder.footerLogo.setTag(Integer.valueOf(position));
                ImageLoader.getInstance().loadImageWithQuality(activity, handler, holder.footerLogo,
                        comment.status.pictures, 1);
            }

        } else {
            // Without a status the footer stays hidden from the reset above and the plain shade
            // background is used.
            holder.shade.setBackgroundResource(R.drawable.bg_obdavio_item_shade);
        }
        holder.header.setOnClickListener(this);
        holder.header.setTag(Integer.valueOf(position));

        holder.replyComment.setOnClickListener(this);
        holder.replyComment.setTag(Integer.valueOf(position));
        return convertView;
    }


    @Override
    public final void onClick(View v) {
        // Both handled cases read the row position back from the view tag set in getView; views
        // with other ids that share this listener match no case and nothing happens.
        int id = v.getId();

        int position;
        switch (id) {
            case R.id.relativelayout_list_item_header:
                position = ((Integer) v.getTag()).intValue();
                Comment comment = (Comment) getItem(position);
                Intent intent = new Intent(activity, UserInfoOtherActivity.class);
                // Opens the profile screen of the comment's author.
                intent.putExtra("intent_user", comment.user);
                activity.startActivity(intent);
                break;
            case R.id.textview_list_item_body_reply_comment:
                position = ((Integer) v.getTag()).intValue();
                comment = (Comment) getItem(position);
                intent = new Intent();
                // WriteWeiboActivity receives the comment together with the flag value 5.
                intent.putExtra("intent_comment", comment);
                intent.putExtra("intent_write_weibo_flag", 5);
                intent.setClass(activity, WriteWeiboActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
}
