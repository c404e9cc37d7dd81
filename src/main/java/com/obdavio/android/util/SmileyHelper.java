/*
 * Turns smiley codes in text into icons and builds the smiley picker. The two constructors serve
 * two separate paths. The Context constructor loads the smiley texts from resources and pairs each
 * with an icon by index. It then builds one regex of all the texts, which toSpannable uses to lay
 * ImageSpans over matches. The Activity and EditText constructor supplies what setupSmileyPager
 * needs: grid pages for the picker and a row of page-indicator dots. Each constructor sets only
 * the fields its own path reads, so toSpannable needs the first constructor and setupSmileyPager
 * the second.
 */
package com.obdavio.android.util;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavio.android.R;
import com.obdavio.android.adapter.EmoticonGridAdapter;
import com.obdavio.android.widget.ScrollLayout;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理微博文字中的表情字符串转化 <处理加表情功能所使用的工具类>
 *
 */
public final class SmileyHelper {
	/**
	 * Drawable ids in the same order as the default_smiley_texts string array, so index i of one
	 * pairs with index i of the other. The length also sets how many picker pages are built.
	 */
	public static final int[] smileyIcons = {R.drawable.smile, R.drawable.tooth, R.drawable.laugh, R.drawable.love,
											 R.drawable.dizzy, R.drawable.sad, R.drawable.cz_org, R.drawable.crazy, R.drawable.hate,
											 R.drawable.tz_org, R.drawable.angry_org, R.drawable.sweat, R.drawable.sleepy, R.drawable.shame_org,
											 R.drawable.sleep_org, R.drawable.money_org, R.drawable.hei_org, R.drawable.cool_org,
											 R.drawable.cj_org, R.drawable.bz_org, R.drawable.bs2_org, R.drawable.kbs_org, R.drawable.hs_org,
											 R.drawable.gz_org, R.drawable.sw_org, R.drawable.sk_org, R.drawable.sb_org, R.drawable.qq_org,
											 R.drawable.nm_org, R.drawable.mb_org, R.drawable.ldln_org, R.drawable.yhh_org,
											 R.drawable.zhh_org, R.drawable.x_org, R.drawable.wq_org, R.drawable.t_org, R.drawable.kl_org,
											 R.drawable.k_org, R.drawable.d_org, R.drawable.yw_org, R.drawable.zgl_org, R.drawable.ws_org,
											 R.drawable.ye_org, R.drawable.good_org, R.drawable.sad_org, R.drawable.no_org, R.drawable.ok_org,
											 R.drawable.z2_org, R.drawable.come_org, R.drawable.cake, R.drawable.heart, R.drawable.unheart,
											 R.drawable.clock_org, R.drawable.pig, R.drawable.cafe_org, R.drawable.m_org, R.drawable.moon,
											 R.drawable.sun, R.drawable.cheer, R.drawable.nanhai, R.drawable.nvhai, R.drawable.fengshan,
											 R.drawable.zhi, R.drawable.weiguan, R.drawable.v5, R.drawable.geili, R.drawable.shenma,
											 R.drawable.yuncai, R.drawable.aoteman, R.drawable.tuzi, R.drawable.xuegao, R.drawable.xiangji,
											 R.drawable.xigua,};
	private Pattern smileyPattern;
	private Context context;
	private Activity activity;

	/** 加表情对应EditText */
	private EditText editText;

	private String[] smileyTexts;

	/**
	 * Maps each smiley text to its drawable id as an Integer; toSpannable looks up every match
	 * here.
	 */
	private HashMap smileyMap;

	public SmileyHelper(Context context) {
		this.context = context;
		smileyTexts = this.context.getResources().getStringArray(R.array.default_smiley_texts);
		smileyMap = buildSmileyMap();
		smileyPattern = buildSmileyPattern();
	}

	public SmileyHelper(Activity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	private HashMap buildSmileyMap() {
		// Only the lengths are compared. Pairing is by index, so reordering one array without the
		// other gives smileys the wrong icons without any error.
		if (smileyIcons.length != smileyTexts.length) {
			throw new IllegalStateException("Smiley resource ID/text mismatch");
		} else {
			HashMap smileyToRes = new HashMap(smileyTexts.length);
			for (int i = 0; i < smileyTexts.length; i++) {
				smileyToRes.put(smileyTexts[i], smileyIcons[i]);
			}
			return smileyToRes;
		}
	}

	private Pattern buildSmileyPattern() {
		StringBuilder patternString = new StringBuilder(smileyTexts.length * 3);
		patternString.append('(');
		for (int i = 0; i < smileyTexts.length; i++) {
			String text = smileyTexts[i];
			// Pattern.quote makes brackets and other regex characters in a smiley text match
			// literally.
			patternString.append(Pattern.quote(text));
			patternString.append('|');
		}
		// This swaps the last '|' for ')', so texts [a] and [b] give (\Q[a]\E|\Q[b]\E). At any
		// position the alternatives are tried in array order, so an earlier text that is a prefix
		// of a later one wins.
		patternString.replace(patternString.length() - 1, patternString.length(), ")");
		return Pattern.compile(patternString.toString());
	}

	public final SpannableStringBuilder toSpannable(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = smileyPattern.matcher(text);
		while (matcher.find()) {
			// The matched text is always a key, because the pattern and the map come from the same
			// texts.
			int iconId = ((Integer) smileyMap.get(matcher.group())).intValue();
			// The span covers the smiley's characters, which stay in the text but are drawn as the
			// icon. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
			builder.setSpan(new ImageSpan(context, iconId), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}


	public final void setupSmileyPager(ScrollLayout smileyPager, RelativeLayout smileyPagerIndicator) {
		int perAmount = 28;
		// This is ceiling division: with 73 icons, 73 % 28 = 17, so the count is 73 / 28 + 1 = 3
		// pages.
		int pageAmount = smileyIcons.length % perAmount > 0 ? smileyIcons.length / perAmount + 1
				: smileyIcons.length / perAmount;

		AbsListView.LayoutParams smileyGridParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		for (int i = 0; i < pageAmount; i++) {
			GridView smileyGrid = new GridView(activity);
			smileyGrid.setGravity(Gravity.CENTER);
			smileyGrid.setPadding(0, 0, 0, 0);
			smileyGrid.setVerticalSpacing(0);
			smileyGrid.setHorizontalSpacing(0);
			smileyGrid.setLayoutParams(smileyGridParams);
			smileyGrid.setAdapter(new EmoticonGridAdapter(activity, i, pageAmount, editText));
			smileyGrid.setNumColumns(7);
			smileyPager.addView(smileyGrid);
		}

		for (int i = 0; i < pageAmount; i++) {
			ImageView smileyPagerIndicatorIcon = new ImageView(activity);
			// The ids 666 + i let each dot after the first be placed RIGHT_OF the previous dot's
			// id. For i = 2 the dot gets 668 and sits to the right of 667, with a 10px left
			// margin.
			smileyPagerIndicatorIcon.setId(666 + i);
			if (i > 0) {
				smileyPagerIndicatorIcon.setImageResource(R.drawable.bg_white_point);
				RelativeLayout.LayoutParams smileyPagerIndicatorIconParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				smileyPagerIndicatorIconParams.addRule(RelativeLayout.RIGHT_OF, 666 + i - 1);
				smileyPagerIndicatorIconParams.setMargins(10, 0, 0, 0);
				smileyPagerIndicator.addView(smileyPagerIndicatorIcon, smileyPagerIndicatorIconParams);
			} else {
				// The first dot is yellow and all the others are white.
				smileyPagerIndicatorIcon.setImageResource(R.drawable.bg_yellow_point);
				smileyPagerIndicator.addView(smileyPagerIndicatorIcon);
			}
		}
	}
}
