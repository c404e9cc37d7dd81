/*
 * Shows a fixed grid of five catalog labels, set in the constructor, each as a TextView whose
 * background depends on the label and on the highlight flag. getView reuses recycled cells through
 * a TextViewHolder kept in the view tag, so text and background are set again on every bind.
 */
package com.obdavio.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdavio.android.R;

import java.util.ArrayList;
import java.util.List;

public final class CatalogAdapter extends BaseAdapter {
    /**
     * When true, the "特别关注", "推荐" and "微博" cells get coloured selectors instead of the grey
     * background; the other two labels ignore it.
     */
    private boolean highlight;
    private List items = new ArrayList();

    public CatalogAdapter() {
        // Insertion order is the grid order; getView picks backgrounds by comparing these exact
        // strings, so a changed label here needs the matching comparison changed too.
        items.add("晨报");
        items.add("微博");
        items.add("推荐");
        items.add("订阅");
        items.add("特别关注");
    }

    /**
     * Only stores the flag and does not call notifyDataSetChanged, so visible cells keep their old
     * background until they are bound again.
     */
    public final void setHighlight(boolean b) {
        highlight = b;
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items == null ? Integer.valueOf(0) : items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextViewHolder holder;
        if (convertView == null) {
            // A cell is inflated only when no recycled view is offered; the holder caches the
            // TextView lookup so recycled cells skip findViewById.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_main, null);
            holder = new TextViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.imageview_main_grid_item);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TextViewHolder) convertView.getTag();
        }

        // The cast holds because the list contains only Strings.
        String textTag = (String) getItem(position);
        holder.textView.setText(textTag);
        // Every label in the list reaches a branch that sets a background, so a recycled cell
        // never keeps the previous label's colour; "晨报" and "订阅" are always blue, "推荐" turns
        // yellow when highlighted and the other two turn blue.
        if ("晨报".equals(textTag)) {
            holder.textView.setBackgroundResource(R.drawable.bt_selector_catelog_main_blue);
        } else if ("特别关注".equals(textTag)) {
            if (highlight) {
                holder.textView.setBackgroundResource(R.drawable.bt_selector_catelog_main_blue);
            } else {
                holder.textView.setBackgroundResource(R.drawable.bt_catelog_main_grey);
            }
        } else if ("推荐".equals(textTag)) {
            if (highlight) {
                holder.textView.setBackgroundResource(R.drawable.bt_selector_catelog_main_yellow);
            } else {
                holder.textView.setBackgroundResource(R.drawable.bt_catelog_main_grey);
            }
        } else if ("微博".equals(textTag)) {
            if (highlight) {
                holder.textView.setBackgroundResource(R.drawable.bt_selector_catelog_main_blue);
            } else {
                holder.textView.setBackgroundResource(R.drawable.bt_catelog_main_grey);
            }
        } else if ("订阅".equals(textTag)) {
            holder.textView.setBackgroundResource(R.drawable.bt_selector_catelog_main_blue);
        }
        return view;
    }
}
