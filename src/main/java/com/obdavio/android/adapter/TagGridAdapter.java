/*
 * Builds each tag cell in code as a centered TextView showing at most the first two characters of
 * the channel name, coloured by the item's selected flag. A click repaints the tapped view
 * directly and flips the flag, without calling notifyDataSetChanged. While ImagePreloader reports
 * a preload, a dialog is shown instead and its listener classes receive this adapter.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.ChannelList;
import com.obdavio.android.model.Channel;
import com.obdavio.android.preload.ImagePreloader;

/**
 * Grid of tags where an item's selected flag marks it as chosen. Tapping a tag toggles the
 * flag, unless a download is running.
 */
public final class TagGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    Handler handler;
    private ObdavioApplication application;
    private Activity activity;
    /**
     * The list object comes from the caller, so flags flipped here are seen by anyone holding the
     * same list.
     */
    private ChannelList catalogs;

    public TagGridAdapter(Activity a, Handler handler, ChannelList catalogs) {
        activity = a;
        this.handler = handler;
        application = (ObdavioApplication) activity.getApplication();
        this.catalogs = catalogs;
    }

    @Override
    public final int getCount() {
        // catalogs itself must be non-null; only its items list may be null.
        if (catalogs.items == null) {
            return 0;
        } else {
            return catalogs.items.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        if (catalogs.items == null) {
            return Integer.valueOf(0);
        } else {
            return catalogs.items.get(position);
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // No recycling: every call builds a new TextView.
        TextView textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);

        Channel item = (Channel) getItem(position);
        // Longer names are cut to two characters, so "ABCD" shows as "AB"; a null name is passed
        // to setText as is.
        if (item.name != null && item.name.length() > 2) {
            textView.setText(item.name.substring(0, 2));
        } else {
            textView.setText(item.name);
        }
        textView.setPadding(10, 5, 10, 5);

        // Selected cells get blue text on the white button colour and the others white text on
        // transparent, the same pair that onItemClick applies.
        if (item.selected == true) {
            textView.setTextColor(this.activity.getResources().getColor(R.color.text_blue));
            textView.setBackgroundResource(R.color.background_button_white);
        } else {
            textView.setTextColor(this.activity.getResources().getColor(R.color.text_white));
            textView.setBackgroundResource(R.color.transparent);
        }
        return textView;
    }

    @Override
    public final void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
        // On this path the flag is left unchanged; the dialog's listeners decide what happens
        // next.
        if (ImagePreloader.getInstance().isPreloading() == true) {
            new AlertDialog.Builder(activity)
                    .setMessage("更改下载内容需要先取消下载, 是否继续?")
                    .setPositiveButton("是", new ConfirmClickListener(this))
                    .setNegativeButton("否", new DismissClickListener(this))
                    .show();
        } else {
            Channel item = (Channel) getItem(position);
            // The view is repainted to the state the flag is about to take and the flag is then
            // flipped, so view and data match without a full refresh.
            if (item.selected == true) {
                ((TextView) view).setTextColor(this.activity.getResources().getColor(
                        R.color.text_white));
                view.setBackgroundResource(R.color.transparent);
            } else {
                ((TextView) view)
                        .setTextColor(this.activity.getResources().getColor(R.color.text_blue));
                view.setBackgroundResource(R.color.background_button_white);
            }
            item.selected = !item.selected;
        }
    }
}
