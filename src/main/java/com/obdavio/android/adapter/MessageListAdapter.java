/*
 * Shows a DirectMessageList as a conversation, reading the list in reverse order. Each row has a
 * "me" half and a "friend" half; which one is shown depends on whether the message's senderId
 * equals the account's user id, parsed once in the constructor. Rows recycle through a
 * MessageViewHolder, and every bind makes one half visible and hides the other before filling in
 * text, time and avatar.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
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
import com.obdavio.android.model.DirectMessage;
import com.obdavio.android.model.DirectMessageList;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;

public final class MessageListAdapter extends BaseAdapter {
    private Handler handler;
    private SmileyHelper formatter;
    private DirectMessageList messages;
    private LayoutInflater inflater;
    /**
     * Numeric id of the signed-in account, compared with each message's senderId to choose the row
     * side.
     */
    private long userId;
    private Activity activity;

    public MessageListAdapter(DirectMessageList m, Activity a, Handler handler) {
        messages = m;
        inflater = LayoutInflater.from(a);

        // account.userId is a String parsed once here. A non-numeric value makes the constructor
        // throw NumberFormatException.
        userId = Long.parseLong(((ObdavioApplication) a
                .getApplication()).account.userId);
        activity = a;
        this.handler = handler;
        formatter = new SmileyHelper(a);
    }

    @Override
    public final int getCount() {
        // A null list shows as an empty view.
        return messages == null ? 0 : messages.messages.size();
    }

    @Override
    public final Object getItem(int position) {
        // Positions are read back to front: with 3 messages, position 0 maps to index 2 and
        // position 2 to index 0, so the last element appears first.
        return messages == null ? null : messages.messages.get(messages.messages
                .size() - 1 - position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        DirectMessage message = (DirectMessage) getItem(position);
        // Worked out on every bind, since a recycled row may have shown the other side before.
        boolean me = (userId == message.senderId);
        MessageViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.directmessage_item, null);
            holder = new MessageViewHolder();
            holder.meLayout = (RelativeLayout) convertView
                    .findViewById(R.id.relativelayout_directmessage_layout_me);
            holder.friendLayout = (RelativeLayout) convertView
                    .findViewById(R.id.relativelayout_directmessage_layout_friend);

            holder.meTime = (TextView) convertView
                    .findViewById(R.id.textview_directmessage_time_me);
            holder.meLogo = (ImageView) convertView
                    .findViewById(R.id.imageview_directmessage_logo_me);
            holder.meText = (TextView) convertView
                    .findViewById(R.id.textview_directmessage_me);

            holder.friendTime = (TextView) convertView
                    .findViewById(R.id.textview_directmessage_time_friend);

            holder.friendLogo = (ImageView) convertView
                    .findViewById(R.id.imageView_directmessage_logo_friend);
            holder.friendText = (TextView) convertView
                    .findViewById(R.id.textview_directmessage_friend);

            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // After each bind exactly one of the two layouts is visible, so a recycled row cannot show
        // both halves.
        if (me) {
            holder.meLayout.setVisibility(View.VISIBLE);
            holder.friendLayout.setVisibility(View.GONE);

            holder.meText.setText(message.text);
            // The plain text set just above is replaced by the HTML-parsed, smiley-formatted
            // version two lines down.
            Spanned text = Html.fromHtml(message.text);
            SpannableStringBuilder ssb = formatter.toSpannable(text);
            holder.meText.setTextColor(activity.getResources().getColor(R.color.text_white));
            holder.meText.setText(ssb);
            holder.meText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.meTime.setText(DateUtils.getRelativeTimeSpanString(activity,
                    new Date(message.createdAt).getTime()));

            // In both branches the avatar comes from the sender's profile images; only the target
            // ImageView differs.
            ImageLoader.getInstance().loadImageForRequest(activity, handler, holder.meLogo,
                    message.sender.profileImages, 1);
        } else {
            holder.friendLayout.setVisibility(View.VISIBLE);
            holder.meLayout.setVisibility(View.GONE);

            holder.friendText.setTextColor(activity.getResources().getColor(R.color.text_white));
            holder.friendText.setText(message.text);
            Spanned text = Html.fromHtml(message.text);
            SpannableStringBuilder ssb = formatter.toSpannable(text);
            holder.friendText.setText(ssb);
            holder.friendText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.friendTime.setText(DateUtils.getRelativeTimeSpanString(activity,
                    new Date(message.createdAt).getTime()));

            ImageLoader.getInstance().loadImageForRequest(activity, handler, holder.friendLogo,
                    message.sender.profileImages, 1);
        }
        return convertView;
    }
}
