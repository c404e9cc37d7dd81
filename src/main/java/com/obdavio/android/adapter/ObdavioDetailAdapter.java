/*
 * Backs a list of statuses held in a Vector. Each row shows the author's avatar and the line
 * "name: text" rendered from HTML with emoticons, with the name made into a link through
 * UserLinkSpan. Rows reuse convertView through a DetailHolder tag, and ImageLoader loads the
 * avatar asynchronously using the caller's handler. Text size follows the application's fontSize.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.Status;
import com.obdavio.android.span.UserLinkSpan;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Vector;

public final class ObdavioDetailAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Activity activity;
    private Handler handler;
    private SmileyHelper textFormatter;
    private ObdavioApplication app;
    /**
     * Items are cast to Status in getView; getCount treats a null Vector as empty.
     */
    private Vector items;

    public ObdavioDetailAdapter(Activity activity, Handler handler, Vector items) {
        this.activity = activity;
        this.handler = handler;
        this.items = items;
        this.app = (ObdavioApplication) this.activity.getApplication();
        this.textFormatter = new SmileyHelper(activity);
    }

    @Override
    public final int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public final Object getItem(final int index) {
        return this.items == null ? null : this.items.get(index);
    }

    @Override
    public final long getItemId(final int index) {
        return index;
    }

    @Override
    public final View getView(final int index, View view, final ViewGroup viewGroup) {
        Status status = (Status) getItem(index);
        DetailHolder holder;
        // A recycled view keeps its holder in its tag, so the findViewById lookups run once per
        // view.
        if (view == null) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.obdavio_detail_item, null);

            holder = new DetailHolder();
            holder.bodyText = (TextView) view.findViewById(R.id.textview_obdavio_detail_item_relate_body);
            holder.logoImage = (ImageView) view.findViewById(R.id.imageview_obdavio_detail_item_relate_logo);

            view.setTag(holder);
        } else {
            holder = (DetailHolder) view.getTag();
        }
        // Resetting to bg_logo keeps a recycled row from showing the previous status's avatar
        // until the new one arrives; the tag and imageUrls.index carry the row index.
        holder.logoImage.setImageResource(R.drawable.bg_logo);
        holder.logoImage.setTag(index);

        ImageUrls imageUrls = new ImageUrls();
        imageUrls.index = index;
        imageUrls.profileUrl = status.user.profileImages.profileUrl;
        ImageLoader.getInstance().loadImageForRequest(
                this.activity, this.handler, holder.logoImage,
                imageUrls,0);

        TextView textView = holder.bodyText;
        // String.valueOf turns a null name into "null" both here and for the span length. A null
        // name therefore prints "null: ..." and gets a span of 4 characters over it.
        textView.setText(
                Html.fromHtml(
                String.valueOf(status.user.screenName) + ": " + status.text));

        // toSpannable works on the text already parsed by Html.fromHtml. The nickname span then
        // covers the first screenName-length characters, which lines up with the name as long as
        // the parsing leaves the name's characters unchanged.
        SpannableStringBuilder builder =
                this.textFormatter.toSpannable(textView.getText());

        // make the leading nickname clickable
        builder.setSpan(
                new UserLinkSpan(status.user, this.activity),
                0,
                String.valueOf(status.user.screenName).length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(builder);
        textView.setTextSize(this.app.fontSize);

        holder.logoImage.setOnClickListener(this);

        return view;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int index, long id) {
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
        }
    }
}
