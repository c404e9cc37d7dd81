/*
 * Fills one page of an emoticon grid with up to 28 smiley images, taken as a slice of
 * SmileyHelper.smileyIcons chosen by the page index. The constructor copies that slice and maps
 * every icon ID to its text from default_smiley_texts. getView decodes each slot's bitmap and
 * attaches an InsertSymbolListener for that position. getItem returns the smiley text with an
 * image span for the same slot.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdavio.android.R;
import com.obdavio.android.util.SmileyHelper;

import java.util.HashMap;

/**
 * 显示表情的适配器
 */
public final class EmoticonGridAdapter extends BaseAdapter {

    private Activity                activity;

    private LayoutInflater          inflater;

    EditText                        editText;

    private int[]                   pageSmileyIds;

    private String[]                smileyTexts;

    private HashMap<Integer, String> idToText;

    /**
     * 构造方法
     */
    public EmoticonGridAdapter(Activity activity, int page, int pageSize, EditText editText) {
        this.activity = activity;
        this.editText = editText;
        inflater = LayoutInflater.from(activity);

        int remainder = SmileyHelper.smileyIcons.length % 28;
        if (page == pageSize - 1)
            pageSmileyIds = new int[remainder];
        else
            pageSmileyIds = new int[28];
        // The array is always sized 28 at this point, so on a short last page the slots past the
        // end of the icon list keep the value 0, which getView draws as an empty cell.
        pageSmileyIds = new int[28];
        int k = 0;
        // Slice bounds: page 2 gives start 56 and end 84, and with 70 icons the loop copies icons
        // 56 to 69 into slots 0 to 13.
        int start = page * 28;
        int end = 28 + start;
        while (start < SmileyHelper.smileyIcons.length && start < end)
            pageSmileyIds[k++] = SmileyHelper.smileyIcons[start++];
        smileyTexts = activity.getResources().getStringArray(R.array.default_smiley_texts);
        idToText = buildTextMap();
    }

    /**
     * Icon IDs and texts are paired by index, so both arrays must have the same length and order.
     * A length mismatch throws IllegalStateException, and a repeated ID keeps the text seen last.
     */
    private HashMap<Integer, String> buildTextMap() {
        if (SmileyHelper.smileyIcons.length != smileyTexts.length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }
        HashMap<Integer, String> textMap = new HashMap<Integer, String>(smileyTexts.length);
        for (int i = 0; i < smileyTexts.length; i++) {
            textMap.put(SmileyHelper.smileyIcons[i], smileyTexts[i]);
        }
        return textMap;
    }

    @Override
    public final int getCount() {
        return pageSmileyIds == null ? 0 : pageSmileyIds.length;
    }

    @Override
    public final Object getItem(int position) {
        String smileyText = idToText.get(pageSmileyIds[position]);

        // The span covers the whole smiley text, so the returned value is drawn as the image while
        // still holding the text.
        SpannableStringBuilder ssb = new SpannableStringBuilder(smileyText);

        // 设置微博表情
        ssb.setSpan(new ImageSpan(activity, pageSmileyIds[position]), 0, smileyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new ImageViewHolder();
            view = inflater.inflate(R.layout.grid_item_emoticon, null);
            holder.imageView = (ImageView) view.findViewById(R.id.imageview_emotion);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ImageViewHolder) view.getTag();
        }

        // 奇偶行设置不同的背景
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.bg_selector_emoticon_double);
        } else {
            view.setBackgroundResource(R.drawable.bg_selector_emoticon_single);
        }

        // 空位置不显示图片资源，也不响应点击事件
        if (pageSmileyIds[position] == 0) {
            // Zero marks a slot with no icon, and clearing both the image and the listener keeps a
            // recycled cell from showing or inserting an old smiley.
            holder.imageView.setImageBitmap(null);
            view.setOnClickListener(null);
        } else {
            // 设置图片资源和事件
            Bitmap bitmap;
            
            try {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), pageSmileyIds[position]);
            } catch (Exception e) {
                // If decoding fails, the view is returned without changes, so a recycled cell
                // keeps its previous image and listener.
                return view;
            }

            holder.imageView.setImageBitmap(bitmap);
            view.setOnClickListener(new InsertSymbolListener(this, position));

        }

        return view;
    }
}
