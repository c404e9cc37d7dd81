/*
 * Shows a grid of smiley icons and, when one is tapped, puts that smiley's text into the EditText
 * at the cursor, drawn as its icon. The constructor loads the smiley texts from resources and
 * pairs them by index with SmileyHelper's icon ids. getView tags each ImageView with its position
 * and sends clicks to onClick, which goes from position to icon id to text.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.obdavio.android.R;
import com.obdavio.android.util.SmileyHelper;

import java.util.HashMap;

public final class SmileyAdapter extends BaseAdapter implements View.OnClickListener {
	private String[] smileyTexts;
	private HashMap smileyTextMap;
	private EditText editText;
	private Activity context;
	private int[] smileyIds;
	
	public SmileyAdapter(int[] smileyIds, EditText editText, Activity context) {
		this.smileyIds = smileyIds;
		this.editText = editText;
		this.context = context;
		
		// The texts must be loaded before buildSmileyMap runs, because the map reads smileyTexts.
		smileyTexts = context.getResources().getStringArray(R.array.default_smiley_texts);
		smileyTextMap = buildSmileyMap();
	}
	
	private HashMap buildSmileyMap() {
		// Icons and texts are paired only by array index, so both arrays must have the same length
		// and order; the icon at index i gets the text at index i.
		if (SmileyHelper.smileyIcons.length != smileyTexts.length) {
			throw new IllegalStateException("Smiley resource ID/text mismatch");
		}
		
		final HashMap map = new HashMap(smileyTexts.length);
		
		for (int i = 0; i < smileyTexts.length; i++) {
			map.put(SmileyHelper.smileyIcons[i], smileyTexts[i]);
		}
		
		return map;
	}	

	public final int getCount() {
		return smileyIds == null ? 0 : smileyIds.length;
	}

	public final Object getItem(int index) {
		return smileyIds == null ? null : smileyIds[index];
	}

	public final long getItemId(int index) {
		return index;
	}

	public final View getView(int index, View convertView, ViewGroup parent) {
		// A recycled convertView is cast to ImageView, so every view this grid hands back must be
		// one.
		ImageView view = convertView == null ? new ImageView(context) : (ImageView) convertView;
		
		view.setImageResource((Integer) getItem(index));
		view.setOnClickListener(this);
		// The position stored here is what onClick reads back to find the tapped icon.
		view.setTag(index);
		
		return view;
	}

	public final void onClick(View v) {
		final Object tag = v.getTag();
		
		if (tag != null) {
			final int index = (Integer) tag;
			final int pos = editText.getSelectionStart();
			final Editable editable = editText.getEditableText();
			final int icon = (Integer) getItem(index);
			final String text = (String) smileyTextMap.get(icon);
			final SpannableStringBuilder builder = new SpannableStringBuilder(text);
			// The image span covers the whole text, so the editor draws the icon while the
			// underlying text stays the smiley's text.
			builder.setSpan(new ImageSpan(context, icon), 0, text.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// A negative start means there is no selection, and a start at or past the end means
			// the cursor is at the end; both cases append.
			if (pos < 0 || pos >= editable.length()) {
				editable.append(builder);
			} else {
				editable.insert(pos, builder);
			}
		}
	}
}
