package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.DirectMessage;
import com.obdavio.android.model.DirectMessageList;
import com.obdavio.android.ui.DirectMessageActivity;
import com.obdavio.android.util.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

/**
 * 显示私信的适配器
 * 
 */
public final class DirectMessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Activity          activity;

    private DirectMessageList conversation;

    /**
     * Holds one suffix per message, read by position in getView. It stays null until setMessages
     * is called, and rows drawn before then show no suffix.
     */
    private ArrayList         suffixes;

    private Handler           handler;

    private ObdavioApplication         app;

    /**
     * 构造方法
     */
    public DirectMessageAdapter(Activity activity, DirectMessageList conversation, Handler handler) {
        super();
        this.activity = activity;
        this.conversation = conversation;
        app = (ObdavioApplication) activity.getApplication();
        this.handler = handler;
    }

    /**
     * 设置适配器中的私信
     */
    public final void setMessages(DirectMessageList moreConversation, ArrayList moreSuffixes) {
        // Copies into the existing messages list instead of replacing it, so the conversation
        // given to the constructor sees the change.
        conversation.messages.clear();
        conversation.messages.addAll(moreConversation.messages);
        suffixes = moreSuffixes;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return conversation != null ? conversation.messages.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return (conversation == null || conversation.messages.size() == 0) ? null : conversation.messages.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.directmessages_item, null);
        } else {
            view = convertView;
        }

        // 取出私信
        final DirectMessage message = (DirectMessage) conversation.messages.get(position);

        // 设置未读的私信为黄色
        if (message.read) {
            // Both branches set a background, so a recycled row does not keep the yellow from a
            // unread message.
            view.setBackgroundDrawable(null);
        } else {
            view.setBackgroundColor(activity.getResources().getColor(R.color.background_bar_yellow));
        }

        ImageView profileImageView = (ImageView) view.findViewById(R.id.imageview_directmessages_item_logo);
        // account.userId must be a numeric string. When the current user sent the message, the row
        // shows the recipient; otherwise it shows the sender.
        TextView usernameView = (TextView) view.findViewById(R.id.textview_directmessages_item_username);

        // 判断是自己发的私信还是别人发的
        if (Long.parseLong(app.account.userId) == message.senderId) {
            // 显示用户头像
            ImageLoader.getInstance().loadImageForRequest(activity, handler, profileImageView, message.recipient.profileImages, 1);
            usernameView.setText(message.recipientScreenName+(suffixes == null ? "" : " ("+suffixes.get(position)+")"));
        } else {
            // 显示用户头像
            ImageLoader.getInstance().loadImageForRequest(activity, handler, profileImageView, message.sender.profileImages, 1);
            usernameView.setText(message.senderScreenName+(suffixes == null ? "" : " ("+suffixes.get(position)+")"));
        }

        // 设置内容
        TextView contentView = (TextView) view.findViewById(R.id.textview_directmessages_item_content);
        contentView.setText(message.text);

        // 获取创建时间，并用时间格式工具类进行相对时间的转换
        TextView createAtView = (TextView) view.findViewById(R.id.textview_directmessages_item_time);
        // createdAt is read as epoch milliseconds and shown relative to now, for example "5
        // minutes ago".
        createAtView.setText(DateUtils.getRelativeTimeSpanString(activity, new Date(message.createdAt).getTime()));

        return view;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {

        // 设置该条DirectMessage为可用状态
        if ((((DirectMessageList) app.account.conversations.items.get(position)).messages.size() > 0)) {
            ((DirectMessage) ((DirectMessageList) app.account.conversations.items.get(position)).messages.get(0)).read = true;
        }
        // The click position indexes the session's conversation list, not this adapter's messages.
        // The first message there is marked read only if the conversation is non-empty.
        DirectMessageList item = (DirectMessageList) app.account.conversations.items.get(position);

        Intent intent = new Intent(activity, DirectMessageActivity.class);
        // Passing the list as an extra requires DirectMessageList to be Serializable or
        // Parcelable.
        intent.putExtra("intent_direct_messages", item);
        activity.startActivity(intent);
    }
}
