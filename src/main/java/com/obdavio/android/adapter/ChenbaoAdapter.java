/*
 * Adapts a list of StatusGroup rows for a ListView. Each row shows one status with its avatar,
 * name, relative time, body text, optional picture and up to three related statuses. When the main
 * status has a retweeted status with text, that original is the one shown. Body text is parsed
 * from HTML and run through SmileyHelper, then applySpans and setUrlSpans cover every stretch
 * outside a link with a TweetRelateSpan, so links keep working and a tap on plain text is handled
 * by that span. Row views carry their position as a tag, and onClick uses it to open the author's
 * profile or TweetRelateActivity with request code 103. addGroups and removeGroup change the data
 * and then call notifyDataSetChanged.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.listener.ImageLongClickListener;
import com.obdavio.android.model.Status;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.span.TweetRelateSpan;
import com.obdavio.android.span.UserLinkSpan;
import com.obdavio.android.ui.TweetRelateActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;
import com.obdavio.android.util.TextLengthUtils;

import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

public final class ChenbaoAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Activity activity;

	private Handler handler;

	/**
	 * Starts empty. addGroups may later replace its groups vector with the caller's own.
	 */
	private StatusGroupList groupList = new StatusGroupList();

	/**
	 * Passed to every TweetRelateSpan this adapter creates. onItemClick also sends it as an extra.
	 */
	private int relateType;

	private ObdavioApplication application;

	private SmileyHelper smileyHelper;

	/**
	 * getView overwrites this for each row it draws, so it holds the status of the row drawn most
	 * recently, not of any particular row.
	 */
	private Status currentStatus;

	/**
	 * Like currentStatus, these are overwritten by each getView call. A row with fewer related
	 * statuses leaves the later ones holding an earlier row's values.
	 */
	private Status firstRelated;
	private Status secondRelated;
	private Status thirdRelated;

	public ChenbaoAdapter(Activity activity, Handler handler, int relateType) {
		this.activity = activity;
		this.handler = handler;
		this.application = (ObdavioApplication) activity.getApplication();
		this.relateType = relateType;
		// One SmileyHelper is built per adapter and reused for the main and related body of every
		// row.
		smileyHelper = new SmileyHelper(activity);
	}

	/**
	 * Covers the text from "from" up to the start of urls[startIndex] with a TweetRelateSpan, then
	 * recurses past that link's end. temp is the text from "from" on, while span offsets count in
	 * the whole text. It stops on empty text or, after covering the text past the last link, once
	 * every link is consumed, and always returns null.
	 */
	private String setUrlSpans(int startIndex, Spannable spans, URLSpan[] urls, String temp, StatusGroup group,
			SpannableStringBuilder ssb, int from, int position) {
		if (TextUtils.isEmpty(temp)) {
			return null;
		}
		if (startIndex == urls.length) {
			ssb.setSpan(new TweetRelateSpan(this.relateType, group, position, activity), from, from + temp.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			return null;
		}

		String url = urls[startIndex].getURL();
		// These offsets count in the whole text, which is why the span below runs from "from", an
		// absolute offset, to start.
		int start = spans.getSpanStart(urls[startIndex]);
		int end = spans.getSpanEnd(urls[startIndex]);
		// String.split drops trailing empty strings. So rests has length 1 when the URL ends temp
		// or does not occur in it, and then no text past the link is covered.
		String[] rests = temp.split(Pattern.quote(url));

		ssb.setSpan(new TweetRelateSpan(this.relateType, group, position, activity), from, start,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		if (rests.length == 1) {
			return null;
		}

		// Recurse only while at least one character follows the link. Example: the first link
		// spans 3 to 11 in a 26-character text, so temp becomes the substring from 11 and from
		// becomes 11.
		if (end - from <= temp.length() - 1) {
			setUrlSpans(startIndex + 1, spans, urls, temp.substring(end - from), group, ssb, end, position);
		}

		return null;
	}

	private void renderRelated(int position, Status status, ImageView logoView, TextView bodyView, StatusGroup group) {
		// Stores the row position in the avatar's image URLs before the load request, the same way
		// getView does for the main avatar.
		status.user.profileImages.index = position;
		ImageLoader.getInstance().loadImageForRequest(activity, handler, logoView, status.user.profileImages, 1);

		// The related body is "name : text", so the name always sits at offset 0.
		Spanned rspan = Html.fromHtml(status.user.screenName + " : " + status.text);
		SpannableStringBuilder rssb = smileyHelper.toSpannable(rspan);
		// String.valueOf gives "null" for a missing name. That is the same text the concatenation
		// above produced, so the UserLinkSpan still ends where the name ends.
		rssb.setSpan(new UserLinkSpan(status.user, activity), 0, String.valueOf(status.user.screenName).length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		bodyView.setText(rssb);
		bodyView.setTextSize(application.fontSize);
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());

		// The text is set on the view first, so applySpans can read the URLSpans that
		// Html.fromHtml produced back from it.
		applySpans(bodyView, group, rssb, position);
	}

	private void applySpans(TextView bodyView, StatusGroup group, SpannableStringBuilder rssb, int position) {
		// The view's text has the same characters as rssb, so the URLSpan offsets read here also
		// fit rssb. The new spans go on rssb, which is set back on the view at the end.
		CharSequence text = bodyView.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) bodyView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			int length = urls.length;
			if (length == 1) {
				try {
					for (URLSpan span : urls) {
						String url = span.getURL();
						String temp = text.toString();
						String[] rests = temp.split(Pattern.quote(url));
						int start = sp.getSpanStart(span);
						int spanEnd = sp.getSpanEnd(span);
						TweetRelateSpan linkSpan = new TweetRelateSpan(this.relateType, group, position, activity);
						if (rests.length > 1) {
							rssb.setSpan(new TweetRelateSpan(this.relateType, group, position, activity), spanEnd, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						rssb.setSpan(linkSpan, 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (length > 1) {
				String temp = text.toString();

				setUrlSpans(0, sp, urls, temp, group, rssb, 0, position);

			} else if (length == 0) {
				rssb.setSpan(new TweetRelateSpan(this.relateType, group, position, activity), 0, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			// rssb is set on the view again so that it shows the spans just added.
			bodyView.setText(rssb);
		}
	}

	/**
	 * location 0 puts the new groups before the existing ones and -1 appends them. Any other value
	 * drops the current groups and keeps the given vector itself, which the adapter then shares
	 * with the caller. A null vector changes nothing and does not notify.
	 */
	public void addGroups(int location, Vector<StatusGroup> groups) {
		if (groups == null) {
			return;
		}
		if (location == 0) {
			groupList.groups.addAll(location, groups);
		} else if (location == -1) {
			groupList.groups.addAll(groups);
		} else {
			groupList.groups.clear();
			groupList.groups = groups;
		}
		notifyDataSetChanged();
	}

	/**
	 * Flags the status that getView displays: the retweeted original when it has text, otherwise
	 * the main status. This method does not call notifyDataSetChanged itself.
	 */
	public void setFavorited(int position, boolean favorited) {
		StatusGroup group = (StatusGroup) getItem(position);
		if (group.main.retweetedStatus != null && group.main.retweetedStatus.text != null) {
			group.main.retweetedStatus.favorited = favorited;
		} else {
			group.main.favorited = favorited;
		}
	}

	/**
	 * Matches on main.id and removes only the first match. The list is notified only when
	 * something was removed.
	 */
	public void removeGroup(StatusGroup status) {
		for (int location = 0; location < groupList.groups.size(); location++) {
			StatusGroup group = (StatusGroup) groupList.groups.get(location);
			if (status.main.id == group.main.id) {
				groupList.groups.remove(location);
				notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return groupList.groups == null ? 0 : groupList.groups.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields null, and getView then returns an empty row.
		return groupList.groups == null ? null : position < groupList.groups.size() ? groupList.groups.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ObdavioItemHolder obdavioItemHolder;
		StatusGroup group = (StatusGroup) getItem(position);
		// A new row is inflated once and its child views are cached in a holder stored as the
		// row's tag. Recycled rows reuse that holder.
		if (convertView == null) {
			v = LayoutInflater.from(activity).inflate(R.layout.list_item_obdavio, null);
			obdavioItemHolder = new ObdavioItemHolder();
			obdavioItemHolder.nicknameView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_nickname);
			obdavioItemHolder.timeView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_time);
			obdavioItemHolder.bodyView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_main_body);
			obdavioItemHolder.logoView = (ImageView) v.findViewById(R.id.imageview_list_item_obdavio_logo);
			obdavioItemHolder.imageView = (ImageView) v.findViewById(R.id.imageview_list_item_obdavio_main_body);
			obdavioItemHolder.gifView = (ImageView) v.findViewById(R.id.imageview_logo_gif);
			obdavioItemHolder.mainBodyLayout = (RelativeLayout) v.findViewById(R.id.relativelayout_list_item_obdavio_main_body);
			obdavioItemHolder.relateLayout = (RelativeLayout) v.findViewById(R.id.relativelayout_list_item_obdavio_relate);
			obdavioItemHolder.relate2Layout = (RelativeLayout) v.findViewById(R.id.relativelayout_list_item_obdavio_relate_2);
			obdavioItemHolder.relate3Layout = (RelativeLayout) v.findViewById(R.id.relativelayout_list_item_obdavio_relate_3);
			obdavioItemHolder.relate1LogoView = (ImageView) v.findViewById(R.id.imageview_list_item_obdavio_relate_1_logo);
			obdavioItemHolder.relate2LogoView = (ImageView) v.findViewById(R.id.imageview_list_item_obdavio_relate_2_logo);
			obdavioItemHolder.relate3LogoView = (ImageView) v.findViewById(R.id.imageview_list_item_obdavio_relate_3_logo);
			obdavioItemHolder.relate1BodyView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_relate_1_body);
			obdavioItemHolder.relate2BodyView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_relate_2_body);
			obdavioItemHolder.relate3BodyView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_relate_3_body);
			obdavioItemHolder.shadeView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_shade);
			obdavioItemHolder.obdavioView = (TextView) v.findViewById(R.id.textview_list_item_obdavio);
			// This looks up the same id as timeView, so both holder fields refer to one view.
			obdavioItemHolder.timeLinkView = (TextView) v.findViewById(R.id.textview_list_item_obdavio_time);
			v.setTag(obdavioItemHolder);
		} else {
			v = convertView;
			obdavioItemHolder = (ObdavioItemHolder) v.getTag();
		}

		// Listeners and tags are set before the null-group check, and again on every call. A
		// recycled view must carry the current position, not the position of the row it showed
		// before.
		obdavioItemHolder.shadeView.setOnClickListener(this);
		obdavioItemHolder.shadeView.setTag(position);

		obdavioItemHolder.obdavioView.setOnClickListener(this);
		obdavioItemHolder.obdavioView.setTag(position);

		obdavioItemHolder.timeLinkView.setOnClickListener(this);
		obdavioItemHolder.timeLinkView.setTag(position);

		obdavioItemHolder.relateLayout.setOnClickListener(this);
		obdavioItemHolder.relateLayout.setTag(position);

		obdavioItemHolder.mainBodyLayout.setOnClickListener(this);
		obdavioItemHolder.mainBodyLayout.setTag(position);

		// A recycled row may still show the previous row's picture and GIF badge. Both are hidden
		// and the images reset before anything is loaded.
		obdavioItemHolder.imageView.setVisibility(View.GONE);
		obdavioItemHolder.gifView.setVisibility(View.GONE);

		// 避免一开始渲染的时候显示上一个图片
		obdavioItemHolder.imageView.setImageResource(R.drawable.bg_logo);
		obdavioItemHolder.logoView.setImageResource(R.drawable.bg_logo);

		// An empty group leaves the row in its reset state.
		if (group == null || group.main == null) {
			return v;
		}

		if (group.main.retweetedStatus != null && group.main.retweetedStatus.text != null) {
			currentStatus = group.main.retweetedStatus;
		} else {
			currentStatus = group.main;
		}

		Status status = currentStatus;

		ImageView ivLogo = obdavioItemHolder.logoView;
		TextView bodyView = obdavioItemHolder.bodyView;
		ImageView mainImage = obdavioItemHolder.imageView;

		TextView nameView = obdavioItemHolder.nicknameView;
		TextView dateView = obdavioItemHolder.timeView;

		status.user.profileImages.index = position;
		ImageLoader.getInstance().loadImageForRequest(activity, handler, ivLogo, status.user.profileImages, 1);

		// Names whose TextLengthUtils character count exceeds 8 are shortened with truncateTo16.
		// Shorter or null names are shown as they are.
		nameView.setText(status.user.screenName != null && TextLengthUtils.getCharCount(status.user.screenName) > 8
				? TextLengthUtils.truncateTo16(status.user.screenName) : status.user.screenName);
		nameView.setTextColor(activity.getResources().getColor(R.color.text_blue));
		String date = status.createdAt;
		// createdAt is parsed with the Date(String) constructor and shown relative to the current
		// time.
		Date d = new Date(date);
		dateView.setText(DateUtils.getRelativeTimeSpanString(activity, d.getTime()));

		bodyView.setTextSize(application.fontSize);
		Spanned span = Html.fromHtml(status.text);
		SpannableStringBuilder ssb = smileyHelper.toSpannable(span);
		bodyView.setText(ssb);
		bodyView.setMovementMethod(LinkMovementMethod.getInstance());

		applySpans(bodyView, group, ssb, position);

		// The picture is shown only when its URLs are not empty. The GIF badge appears when the
		// middle URL is recognised as a GIF.
		if (!status.pictures.hasEmptyUrl()) {
			boolean isGif = ImageLoader.isGifUrl(status.pictures.middleUrl);
			if (isGif) {
				obdavioItemHolder.gifView.setVisibility(View.VISIBLE);
			}

			mainImage.setOnLongClickListener(new ImageLongClickListener(status.pictures, isGif, activity));

			status.pictures.index = position;
			mainImage.setVisibility(View.VISIBLE);
			mainImage.setOnClickListener(this);
			mainImage.setTag(position);
			ImageLoader.getInstance().loadImageWithQuality(activity, handler, mainImage, status.pictures, 1);
		}

		obdavioItemHolder.nicknameView.setOnClickListener(this);
		obdavioItemHolder.nicknameView.setTag(position);

		obdavioItemHolder.logoView.setOnClickListener(this);
		obdavioItemHolder.logoView.setTag(position);

		obdavioItemHolder.relate1LogoView.setOnClickListener(this);
		obdavioItemHolder.relate1LogoView.setTag(position);

		obdavioItemHolder.relate2LogoView.setOnClickListener(this);
		obdavioItemHolder.relate2LogoView.setTag(position);

		obdavioItemHolder.relate3LogoView.setOnClickListener(this);
		obdavioItemHolder.relate3LogoView.setTag(position);

		// At most three related statuses are drawn, taken from indexes 0 to 2. Any beyond the
		// third are not shown. The shade background differs between rows with and without related
		// statuses.
		int relatedSize = group.related.size();
		if (relatedSize <= 0) {
			obdavioItemHolder.relateLayout.setVisibility(View.GONE);
			obdavioItemHolder.shadeView.setBackgroundResource(R.drawable.bg_obdavio_item_shade);
		} else {
			obdavioItemHolder.shadeView.setBackgroundResource(R.drawable.bg_weibo_item_shade_retweet);
			obdavioItemHolder.relateLayout.setVisibility(View.VISIBLE);
			firstRelated = (Status) group.related.get(0);
			renderRelated(position, firstRelated, obdavioItemHolder.relate1LogoView, obdavioItemHolder.relate1BodyView, group);
			// The counts of 1, 2 and 3 or more decide which of the second and third slots are
			// visible and filled.
			if (relatedSize == 1) {
				obdavioItemHolder.relate2Layout.setVisibility(View.GONE);
				obdavioItemHolder.relate3Layout.setVisibility(View.GONE);
			} else if (relatedSize == 2) {
				obdavioItemHolder.relate2Layout.setVisibility(View.VISIBLE);
				obdavioItemHolder.relate3Layout.setVisibility(View.GONE);

				secondRelated = (Status) group.related.get(1);
				renderRelated(position, secondRelated, obdavioItemHolder.relate2LogoView, obdavioItemHolder.relate2BodyView, group);
			} else {
				obdavioItemHolder.relate2Layout.setVisibility(View.VISIBLE);
				obdavioItemHolder.relate3Layout.setVisibility(View.VISIBLE);

				secondRelated = (Status) group.related.get(1);
				renderRelated(position, secondRelated, obdavioItemHolder.relate2LogoView, obdavioItemHolder.relate2BodyView, group);
				thirdRelated = (Status) group.related.get(2);
				renderRelated(position, thirdRelated, obdavioItemHolder.relate3LogoView, obdavioItemHolder.relate3BodyView, group);
			}
		}

		return v;
	}

	/**
	 * Relate logo n opens the author of related[n-1], the status getView drew in that slot.
	 */
	@Override
	public void onClick(View v) {
		int position = -1;
		Intent intent = null;
		switch (v.getId()) {
		case R.id.imageview_list_item_obdavio_logo:
		case R.id.textview_list_item_obdavio_nickname:
			// The tag is the position that getView stored on this view.
			position = (Integer) v.getTag();
			intent = new Intent(activity, UserInfoOtherActivity.class);
			// Uses the same test as getView, so the profile opened belongs to the author whose
			// name the row shows.
			if (((StatusGroup) getItem(position)).main.retweetedStatus != null
					&& ((StatusGroup) getItem(position)).main.retweetedStatus.text != null) {
				intent.putExtra("intent_user", ((StatusGroup) getItem(position)).main.retweetedStatus.user);
			} else {
				intent.putExtra("intent_user", ((StatusGroup) getItem(position)).main.user);
			}
			activity.startActivity(intent);
			break;
		case R.id.textview_list_item_obdavio_time:
		case R.id.relativelayout_list_item_obdavio_main_body:
		case R.id.imageview_list_item_obdavio_main_body:
		case R.id.relativelayout_list_item_obdavio_relate:
		case R.id.textview_list_item_obdavio:
		case R.id.textview_list_item_obdavio_shade:
			position = (Integer) v.getTag();
			intent = new Intent(activity, TweetRelateActivity.class);
			intent.putExtra("intent_tweet", (StatusGroup) getItem(position));
			intent.putExtra("intent_tweet_position", position);
			// Request code 103 is also used by onItemClick, so both paths return their results
			// under the same code.
			activity.startActivityForResult(intent, 103);
			break;
		case R.id.imageview_list_item_obdavio_relate_1_logo:
			position = (Integer) v.getTag();
			intent = new Intent(activity, UserInfoOtherActivity.class);
			intent.putExtra("intent_user", ((Status) ((StatusGroup) getItem(position)).related.get(0)).user);
			activity.startActivity(intent);
			break;
		case R.id.imageview_list_item_obdavio_relate_2_logo:
			position = (Integer) v.getTag();
			intent = new Intent(activity, UserInfoOtherActivity.class);
			intent.putExtra("intent_user", ((Status) ((StatusGroup) getItem(position)).related.get(1)).user);
			activity.startActivity(intent);
			break;
		case R.id.imageview_list_item_obdavio_relate_3_logo:
			position = (Integer) v.getTag();
			intent = new Intent(activity, UserInfoOtherActivity.class);
			intent.putExtra("intent_user", ((Status) ((StatusGroup) getItem(position)).related.get(2)).user);
			activity.startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Positions count the list's header views. Clicks without an item, such as headers or
		// footers, are ignored.
		position -= ((ListView) parent).getHeaderViewsCount();
		if (position < 0 || getItem(position) == null) {
			return;
		}
		Intent intent = new Intent(activity, TweetRelateActivity.class);
		intent.putExtra("intent_tweet", (StatusGroup) getItem(position));
		// Only this path sends the relate type. onClick's path to the same activity does not.
		intent.putExtra("intent_more_relate_type", relateType);
		intent.putExtra("intent_tweet_position", position);
		activity.startActivityForResult(intent, 103);
	}

}
