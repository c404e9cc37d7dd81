/*
 * Manages the grid of subscribed keywords, with a trailing "add" cell while the count is below
 * maxCount. Tapping the add cell opens a keyword dialog; tapping a keyword opens its list screen,
 * or in edit mode a delete confirmation dialog. The dialog listener classes are given this adapter
 * so they can call back into it, and requestUnsubscribe reports login and network outcomes to the
 * handler by message code.
 */
package com.obdavio.android.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.SubscriptionList;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.task.DeleteKeywordTask;
import com.obdavio.android.ui.AbstractActivity;
import com.obdavio.android.ui.ListSubscribeActivity;
import com.obdavio.android.util.AppUtils;

public final class SubscribeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Set to 6 in the constructor; once 6 or more keywords exist, the add cell is no longer part
     * of the grid.
     */
    private int maxCount;
    Thread worker;
    AbstractActivity activity;
    ObdavioApplication application;
    Handler handler;
    private boolean editMode;
    private SubscriptionList subscriptions;

    public SubscribeAdapter(AbstractActivity a, Handler handler, SubscriptionList subscriptions) {
        this.subscriptions = subscriptions;
        activity = a;
        application = (ObdavioApplication) activity.getApplication();
        this.handler = handler;
        this.maxCount = 6;
    }

    // Starts the "sub" delete request for the keyword at the position, or hands the keyword to the handler
    static void requestUnsubscribe(SubscribeAdapter adapter, int position) {
        // The position must refer to a keyword, not the add cell, or the SearchRequest cast fails.
        String query = ((SearchRequest) adapter.getItem(position)).query;
        // Signed in with a network, the delete runs; with no network, what 72 is posted; not
        // signed in, what 53 is posted with the keyword in the bundle under
        // "bundle_rec_catalog_subscribe".
        if (adapter.application.account.loggedIn) {
            if (AppUtils.isNetworkAvailable(adapter.activity)) {
                // The request runs on its own thread, and the adapter's handler is passed to
                // DeleteKeywordTask.
                new Thread(new DeleteKeywordTask(adapter.activity, adapter.handler, "sub", query)).start();
            } else {
                Message message = new Message();
                message.what = 72;
                adapter.handler.sendMessage(message);
            }
        } else {
            Message message = new Message();
            message.what = 53;
            Bundle bundle = new Bundle();
            bundle.putString("bundle_rec_catalog_subscribe", query);
            message.setData(bundle);
            adapter.handler.sendMessage(message);
        }
    }

    public final void toggleEditMode() {
        editMode = !editMode;
        notifyDataSetChanged();
    }

    /**
     * Appended without checking for duplicates or the cap; once the size reaches maxCount,
     * getCount stops counting the add cell.
     */
    public final void addSubscription(String subscription) {
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.query = subscription;
        subscriptions.items.add(searchRequest);
        notifyDataSetChanged();
    }

    /**
     * The position must be a keyword cell, since its item is cast to SearchRequest for the message
     * text.
     */
    public final void showDeleteDialog(int position) {
        String query = ((SearchRequest) getItem(position)).query;

        new AlertDialog.Builder(activity)
                .setMessage("确认删除  " + query + "  频道吗")
                .setPositiveButton(activity.getString(R.string.ok),
                        new UnsubscribeClickListener(this, position))
                .setNegativeButton(activity.getString(R.string.cancel),
                        new SubscribeDismissClickListener(this))
                .show();
    }

    public final int subscriptionCount() {
        return subscriptions.items.size();
    }

    /**
     * Entries are matched by exact query equality, and the grid refreshes once after the scan.
     */
    public final void removeSubscription(String subscription) {
        for (int i = 0; i < subscriptions.items.size(); i++) {
            if (((SearchRequest) subscriptions.items.get(i)).query.equals(subscription)) {
                subscriptions.items.remove(i);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * With 4 keywords the count is 5, the keywords plus the add cell; with 6 it is 6 and there is
     * no add cell; null subscriptions count as the add cell alone.
     */
    public final int getCount() {
        if (subscriptions == null) {
            return 1;
        } else {
            if (subscriptions.items.size() >= maxCount) {
                return subscriptions.items.size();
            } else {
                return subscriptions.items.size() + 1;
            }
        }
    }

    public final Object getItem(int position) {
        // While below the cap, the last position is the add cell and yields Integer 0 instead of a
        // SearchRequest; getView and onItemClick test the same condition before casting.
        if (position == getCount() - 1 && subscriptions.items.size() < maxCount) {
            return Integer.valueOf(0);
        } else {
            if (subscriptions == null) {
                return Integer.valueOf(0);
            } else {
                return subscriptions.items.get(position);
            }
        }
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        // A new cell is inflated on every call, so its listener and visibility are always set from
        // scratch.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.grid_item_subscribe, null);
        TextHolder holder = new TextHolder();
        holder.primary = (TextView) view.findViewById(R.id.imageview_grid_sub_item);
        holder.secondary = (TextView) view.findViewById(R.id.textview_grid_sub_item);

        if (position == getCount() - 1 && subscriptions.items.size() < maxCount) {
            holder.primary.setBackgroundResource(R.drawable.bt_selector_add_sub);
        } else {
            // The delete control gets a listener bound to this position and is shown only in edit
            // mode.
            holder.secondary.setOnClickListener(new PositionClickListener(this, position));

            String subscription = ((SearchRequest) getItem(position)).query;
            holder.primary.setText(subscription);
            holder.primary.setBackgroundResource(R.drawable.bt_selector_catelog_main_blue);

            if (editMode) {
                holder.secondary.setVisibility(View.VISIBLE);
            } else {
                holder.secondary.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public final void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
        // Same add-cell test as getItem; in edit mode a tap on the add cell does nothing.
        if (position == getCount() - 1 && subscriptions.items.size() < maxCount) {
            if (editMode == false) {
                EditText keywordInput = new EditText(activity);
                keywordInput.setHint(R.string.word_size); // 设置默认搜索文字
                // The keyboard task runs 300 ms later, by which time the dialog built just below
                // has been shown.
                new Handler().postDelayed(new ShowKeyboardTask(this), 300);
                new AlertDialog.Builder(activity).setTitle("请输入关键字")
                        .setView(keywordInput)
                        .setPositiveButton("确定", new SubscribeClickListener(this, keywordInput))
                        .setNegativeButton("取消", new ForceDismissClickListener(this)).show();
            }
        } else {
            if (editMode == true) {
                showDeleteDialog(position);

            } else {
                // The query is read through the AdapterView, which returns this adapter's getItem
                // for the position.
                Intent intent = new Intent(activity,
                        ListSubscribeActivity.class);
                intent
                        .putExtra(
                                "intent_subscribe_catalog",
                                ((SearchRequest) parent.getItemAtPosition(position)).query);
                activity.startActivity(intent);
            }
        }
    }
}
