/*
 * Lists the keywords of one type, "sub" or "shield", with an extra add row placed after the last
 * keyword. Tapping the add row opens a text dialog whose OK button runs AddKeywordListener.
 * Tapping a row's delete text records its keyword in selectedKeyword and starts DeleteKeywordTask
 * on a new thread, or posts message 72 to the handler when offline. The package-private handler,
 * type, activity and pendingKeyword are shared with AddKeywordListener. addPendingKeyword and
 * removeSelectedKeyword apply to the list what those clicks staged, so each must run after its
 * click.
 */
package com.obdavio.android.adapter;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.model.KeywordList;
import com.obdavio.android.model.Label;
import com.obdavio.android.task.DeleteKeywordTask;
import com.obdavio.android.ui.AbstractActivity;
import com.obdavio.android.util.AppUtils;

import java.util.Iterator;

public final class KeywordAdapter extends BaseAdapter implements View.OnClickListener {
    Handler handler;
    String type;
    private KeywordList keywords;
    private LayoutInflater inflater;
    private boolean showDelete = false;
    /**
     * Text of the keyword whose delete was tapped; removeSelectedKeyword matches on it and then
     * clears it.
     */
    private String selectedKeyword;
    AbstractActivity activity;
    /**
     * Set by AddKeywordListener and consumed by addPendingKeyword, which clears it.
     */
    Label pendingKeyword;

    public KeywordAdapter(
            AbstractActivity activity, Handler handler,
            KeywordList keywords, String type) {
        super();

        this.activity = activity;
        this.keywords = keywords;
        this.handler = handler;
        this.type = type;

        this.inflater = LayoutInflater.from(activity);
    }

    public final void addPendingKeyword() {
        if (this.keywords == null) {
            this.keywords = new KeywordList();
        }
        // The new keyword goes to the top at index 0; nulling pendingKeyword afterwards means each
        // staged keyword is inserted once.
        this.keywords.items.add(0, this.pendingKeyword);
        this.notifyDataSetChanged();
        this.pendingKeyword = null;
    }

    /**
     * Appends the given items when a list is already held, so repeated calls accumulate pages; the
     * first call adopts the passed object itself.
     */
    public final void setKeywords(final KeywordList keywords) {
        if (this.keywords != null) {
            this.keywords.items.addAll(keywords.items);
        } else {
            this.keywords = keywords;
        }
        this.notifyDataSetChanged();
    }

    public final void setShowDelete(final boolean showDelete) {
        this.showDelete = showDelete;
        this.notifyDataSetChanged();
    }

    public final void removeSelectedKeyword() {
        // Precondition: keywords and selectedKeyword are non-null. The first label whose text
        // equals selectedKeyword is removed; later duplicates stay.
        Iterator iterator = this.keywords.items.iterator();
        Label label;
        while (iterator.hasNext()) {
            label = (Label) iterator.next();
            if (this.selectedKeyword.equals(label.text)) {
                iterator.remove();
                break;
            }
        }
        this.notifyDataSetChanged();
        this.selectedKeyword = null;
    }

    @Override
    public final int getCount() {
        // The extra 1 is the add row. With 3 keywords the count is 4 and position 3 is the add
        // row; with no list, position 0 is.
        if (this.keywords == null) {
            return 1;
        }

        return this.keywords.items.size() + 1;
    }

    @Override
    public final Object getItem(int position) {
        if (position == this.getCount() - 1) {
            // The add row has no model, so a boxed -1 marks it; callers must check the position
            // before casting to Label.
            return Integer.valueOf(-1);
        }

        return (this.keywords == null) ? null : this.keywords.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (position == this.getCount() - 1) {
            view = this.inflater.inflate(R.layout.keyword_add_item, null);
            TextView textView = (TextView) view.findViewById(R.id.textView_keyword_add_item);
            // "sub".endsWith(type) and "shield".endsWith(type) pick the text and colours. A type
            // of "sub" gets the subscribe wording, "shield" gets the shield wording, and a type
            // matching neither keeps the layout's text.
            if ("sub".endsWith(type)) {
                textView.setText(this.activity.getString(R.string.subscribe_add));
            } else if ("shield".endsWith(type)) {
                textView.setText(this.activity.getString(R.string.shield_add));
            }
            view.setOnClickListener(this);
        } else {
            view = this.inflater.inflate(R.layout.keyword_item, null);

            TwoTextViewHolder holder = new TwoTextViewHolder();
            holder.firstText = (TextView) view.findViewById(R.id.textview_keyword_item_keyword);
            holder.secondText = (TextView) view.findViewById(R.id.textview_keyword_item_delete);

            if ("sub".endsWith(type)) {
                // Rows alternate colours by position parity; even positions take the *_odd
                // colours.
                if (position % 2 == 0) {
                    holder.firstText.setBackgroundColor(this.activity.getResources().getColor(R.color.subscribe_color_green_odd));
                    holder.secondText.setBackgroundColor(this.activity.getResources().getColor(R.color.subscribe_color_red_odd));
                } else {
                    holder.firstText.setBackgroundColor(this.activity.getResources().getColor(R.color.subscribe_color_green_even));
                    holder.secondText.setBackgroundColor(this.activity.getResources().getColor(R.color.subscribe_color_red_even));
                }
            } else if ("shield".endsWith(type)) {
                if (position % 2 == 0) {
                    holder.firstText.setBackgroundColor(this.activity.getResources().getColor(R.color.shield_color_red_odd));
                    holder.secondText.setBackgroundColor(this.activity.getResources().getColor(R.color.shield_color_red_odd));
                } else {
                    holder.firstText.setBackgroundColor(this.activity.getResources().getColor(R.color.shield_color_red_even));
                    holder.secondText.setBackgroundColor(this.activity.getResources().getColor(R.color.shield_color_red_even));
                }
            }

            // The delete view carries its row position, which onClick reads back to find the
            // label.
            holder.secondText.setTag(position);
            holder.secondText.setOnClickListener(this);

            Label label = (Label) this.getItem(position);
            holder.firstText.setText(label.text);

            // The delete view shows only in delete mode, which setShowDelete toggles.
            if (this.showDelete) {
                holder.secondText.setVisibility(View.VISIBLE);
            } else {
                holder.secondText.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativelayout_keyword_add_item:
                final EditText editText = new EditText(this.activity);
                editText.setHint(R.string.word_size);

                // The negative button has no listener, so it just closes the dialog; the OK
                // listener reads editText when clicked.
                new AlertDialog.Builder(this.activity)
                        .setTitle("请输入关键字")
                        .setView(editText)
                        .setPositiveButton("确定", new AddKeywordListener(this, editText))
                        .setNegativeButton("取消", null)
                        .show();
                break;

            case R.id.textview_keyword_item_delete:
                int position = (Integer) view.getTag();
                Label label = (Label) this.getItem(position);
                // Stored before the task starts so removeSelectedKeyword can later find the label.
                this.selectedKeyword = label.text;

                if (AppUtils.isNetworkAvailable(this.activity)) {
                    new Thread(new DeleteKeywordTask(this.activity, this.handler, this.type, this.selectedKeyword)).start();
                } else {
                    Message message = new Message();
                    // no network available
                    message.what = 72;
                    this.handler.sendMessage(message);
                }
                break;
        }
    }
}
