/*
 * Refreshes the account's direct messages and turns them into conversations for a Handler. run()
 * fetches one page of 25 received and 25 sent messages. If any were received, it replaces
 * app.account.directMessages with the sent messages followed by the received ones, marks the first
 * unreadCount received ones unread, and posts 66 with the result of buildGroups in msg.obj. With
 * no received messages, whether from an empty reply, no reply or bad JSON, it posts 65 and leaves
 * the cached messages as they were. buildGroups reads the shared account list only through a
 * sorted copy.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.DirectMessage;
import com.obdavio.android.model.DirectMessageList;
import com.obdavio.android.model.ConversationList;
import com.obdavio.android.service.microblog.DirectMessageApi;

import java.util.Collections;

public final class GroupLoadTask implements Runnable {

    private ObdavioApplication app;
    private Handler handler;
    /**
     * Page size for both the inbox request and the sent-box request.
     */
    private int pageSize;
    private long unreadCount;

    public GroupLoadTask(Activity activity, Handler handler, long unreadCount) {
        app = ((ObdavioApplication) activity.getApplication());
        pageSize = 25;
        this.handler = handler;
        this.unreadCount = unreadCount;
    }

    /**
     * Groups a sorted copy of the cached messages by the other party. It takes the first remaining
     * message, then moves every later message whose sender or recipient is that party into the
     * same group. account.userId must be a numeric string for Long.parseLong, and a message where
     * the user is neither sender nor recipient becomes a group of one.
     */
    private ConversationList buildGroups() {
        ConversationList statuses = new ConversationList();

        DirectMessageList local = new DirectMessageList();
        local.messages.addAll(app.account.directMessages.messages);

        Account account = app.account;
        // Groups come out in the order set by DirectMessageComparator, and each group starts with
        // its earliest message in that order.
        Collections.sort(local.messages, new DirectMessageComparator());

        // 按对话的另一方分组
        while (local.messages.size() > 0) {
            DirectMessageList item = new DirectMessageList();
            DirectMessage dm  = (DirectMessage)local.messages.get(0);
            item.messages.add(dm);
            local.messages.remove(0);
            if (dm.senderId == Long.parseLong(account.userId)) {
                for (int i = 0; i < local.messages.size(); i++) {
                	DirectMessage m = (DirectMessage)local.messages.get(i);
                    if ((m.senderId == dm.recipientId)
                            || (m.recipientId == dm.recipientId)) {
                        item.messages.add(item.messages.size(), m);
                        local.messages.remove(i);
                        // Removing an element shifts the next message down to index i, so i--
                        // stops it from being skipped: with matches at 2 and 3, removing 2 moves
                        // the second match to 2, which is checked next.
                        i--;
                    }

                }
            } else if (dm.recipientId == Long.parseLong(account.userId)) {
                for (int i = 0; i < local.messages.size(); i++) {

                	DirectMessage m = (DirectMessage)local.messages.get(i);
                    if ((m.senderId == dm.senderId)
                            || (m.recipientId == dm.senderId)) {
                        item.messages.add(item.messages.size(), m);
                        local.messages.remove(i);
                        i--;
                    }
                }
            }

            statuses.items.add(item);
        }

        return statuses;
    }

    @Override
    public final void run() {
        Message msg = new Message();
        DirectMessageApi.getInstance(app.account.accessToken, app.account.tokenSecret);
        DirectMessageList newInboxList = new DirectMessageList();
        String json = DirectMessageApi.getMessages(String.valueOf(pageSize), "1");
        if (json != null) {
        	try {
        		newInboxList = DirectMessageList.parseDirectMessages(new JsonArray(json));
        	} catch (JsonException e) {
                e.printStackTrace();
            }
        }
        int newInboxCount = newInboxList.messages.size();

        DirectMessageList newOutboxList = new DirectMessageList();
        json = DirectMessageApi.getSentMessages(String.valueOf(pageSize));
        if (json != null) {
        	try {
        		newOutboxList = DirectMessageList.parseDirectMessages(new JsonArray(json));
        	} catch (JsonException e) {
                e.printStackTrace();
            }
        }

        if (newInboxCount > 0) {
            app.account.directMessages.messages.clear();
            // A failed sent-box request leaves newOutboxList empty, so the cache then holds only
            // received messages.
            app.account.directMessages.messages.addAll(newOutboxList.messages);
            int index = 0 ;
            // The first unreadCount inbox messages, at most as many as were fetched, get read
            // set to false.
            while(index < unreadCount && index < newInboxCount){
            	((DirectMessage) newInboxList.messages.get(index++)).read = false;
            }
            app.account.directMessages.messages.addAll(newInboxList.messages);

            ConversationList groupList = new ConversationList();
            if (app.account.directMessages.messages.size() > 0) {
                groupList = buildGroups();
            }
            msg.what = 66;
            msg.obj = groupList;
            handler.sendMessage(msg);
        } else {
            msg.what = 65;
            handler.sendMessage(msg);
        }
    }
}
