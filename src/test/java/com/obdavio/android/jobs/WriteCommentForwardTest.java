/*
 * Drives the status editor, a tweet's comment and forward lists, and the @ picker through their
 * screens, and checks what the server then holds. Each test opens the main screen or a tweet
 * detail using helpers inherited from TimelineSteps, follows the activity each click starts, and
 * waits for asynchronous loads before asserting. Results go back to the caller by handing the
 * request intent and the finished activity to returnResult. Where the server's state matters, the
 * status API classes are queried directly after their getInstance call.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.model.Status;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.service.microblog.StatusTimelineApi;
import com.obdavio.android.service.microblog.StatusWriteApi;
import com.obdavio.android.ui.ImagineActivity;
import com.obdavio.android.ui.ListCommentActivity;
import com.obdavio.android.ui.ListForwardActivity;
import com.obdavio.android.ui.ListMyCommentActivity;
import com.obdavio.android.ui.SearchUserActivity;
import com.obdavio.android.ui.TweetRelateActivity;
import com.obdavio.android.ui.WeiboTweetActivity;
import com.obdavio.android.ui.WriteWeiboActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** J16 write, J17 comments of a tweet, J18 forwards of a tweet, J19 @ picker. */
public class WriteCommentForwardTest extends TimelineSteps {
	/**
	 * View ids of the editor's text field and its character counter, used by several tests.
	 */
	private static final int EDITOR = R.id.edittext_write_weibo_edit, COUNTER = R.id.textview_write_weibo_content_number;

	/**
	 * The device's picture gallery (MediaStore's "media" provider) holding one picture file, its path in the _data
	 * column; under another authority a documents provider, which holds no path.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instances from the class, so the test
		 * sets the file here before registering the provider.
		 */
		static File picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With a null projection three default columns are used; MatrixCursor's row builder
			// ignores names not in the projection, so any requested column set works.
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {"_id", "_display_name", "_data"});
			// The _data path is filled only under the "media" authority; under any other authority
			// it is null, which the editor treats as an unreadable picture.
			cursor.newRow().add("_id", 1).add("_display_name", picture.getName())
					.add("_data", "media".equals(uri.getAuthority()) ? picture.getAbsolutePath() : null);
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the same file for every uri, read-only.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The newest status on the server's home timeline of the signed-in user. */
	private Status newestOnServer() throws Exception {
		// Called only for its side effect, since its return is discarded; it must run before the
		// static timeline call below.
		StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		String json = StatusTimelineApi.getFriendsTimeline(null, null, "20", "-1", "0", "0");
		// Parses the page and takes the main status of the first group, which the caller treats as
		// the newest.
		return ((StatusGroup) StatusGroupList.parseGroups(new JsonArray(json)).groups.get(0)).main;
	}

	/**
	 * Clicks the write button on the main toolbar and returns the editor activity that click
	 * started.
	 */
	private WriteWeiboActivity openWrite() {
		openMain().findViewById(R.id.imageview_main_toolbar_right_write_weibo).performClick();
		return follow(main, WriteWeiboActivity.class);
	}

	@Test
	public void writeStatusWithPicture() throws Exception {
		WriteWeiboActivity write = openWrite();
		EditText editor = (EditText) write.findViewById(EDITOR);
		View send = write.findViewById(R.id.imageview_write_weibo_send);
		// an empty text is refused
		send.performClick();
		// The send click only shows this toast; the editor stays open.
		assertEquals(write.getString(R.string.notice_empty_msg), toast());
		assertFalse(write.isFinishing());

		// past 140 characters the counter turns red and sending is blocked
		editor.setText(new String(new char[141]).replace('\0', '字'));
		// Polled, not asserted at once: 141 wide characters count one each, so the counter reads
		// 141.
		waitFor("counter", () -> "141".equals(text(write, COUNTER)));
		// The counter colour is compared with the resolved red resource.
		assertEquals(write.getResources().getColor(R.color.text_red), ((TextView) write.findViewById(COUNTER)).getCurrentTextColor());
		assertFalse(send.isEnabled());
		// two Latin letters count as one character, here and on the server: 200 letters and 4 Chinese are 104
		String latin = "abcdefghij".repeat(20);
		editor.setText(latin + "晚霞真美");
		// The cursor goes to the end of the 204-character text (200 letters plus 4), so the
		// emoticon below is appended rather than inserted mid-text.
		editor.setSelection(204);
		waitFor("counter", () -> "104".equals(text(write, COUNTER)));
		assertTrue(send.isEnabled());

		// an emoticon from the panel goes into the text
		write.findViewById(R.id.imageview_write_weibo_footer_toolbar_emotion).performClick();
		ViewGroup pages = (ViewGroup) write.findViewById(R.id.scrolllayout_write_weibo_emoticon_vertical);
		assertTrue(pages.isShown());
		GridView page = (GridView) pages.getChildAt(0);
		page.getAdapter().getView(2, null, page).performClick();
		assertEquals(latin + "晚霞真美[哈哈]", editor.getText().toString());

		// a picture from the gallery is attached
		Gallery.picture = new File(write.getCacheDir(), "sunset.png");
		try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
			// A 320×240 PNG; PNG is lossless, so the quality argument has no effect.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Gallery.class, "media");
		Robolectric.setupContentProvider(Gallery.class, "com.android.providers.media.documents");
		write.findViewById(R.id.imageview_write_weibo_footer_toolbar_photo).performClick();
		// The photo button starts a GET_CONTENT pick; its intent is the one answered below.
		Intent pick = shadowOf(write).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// one from a documents provider, with no file path to upload, is refused
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A1")));
		assertEquals("图片读取失败", toast());
		// After the refusal no preview is shown.
		assertEquals(View.GONE, write.findViewById(R.id.imageview_write_weibo_footer_toolbar_preview).getVisibility());
		// A media-store uri yields a _data path, so the picture is accepted and the preview
		// appears.
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(View.VISIBLE, write.findViewById(R.id.imageview_write_weibo_footer_toolbar_preview).getVisibility());

		// sent with the text as multipart; the new status is on the server's timeline with its picture
		send.performClick();
		// The editor finishing marks the end of the upload.
		waitFor("sent", write::isFinishing);
		assertEquals(write.getString(R.string.send_success), toast());
		Status posted = newestOnServer();
		assertEquals(latin + "晚霞真美[哈哈]", posted.text);
		// A status with its picture fields filled shows that the picture reached the server.
		assertFalse(posted.pictures.hasEmptyUrl());
	}

	/**
	 * Builds and sets up the editor directly from the given intent and returns its initial text.
	 */
	private String editorOf(Intent intent) {
		return text(Robolectric.buildActivity(WriteWeiboActivity.class, intent).setup().get(), EDITOR);
	}

	@Test
	public void writeModes() {
		openMain();
		// options menu: 推荐 (1) and 反馈 (2)
		shadowOf(main).clickMenuItem(4);
		// The recommend text is followed by a trailing space.
		assertEquals(main.getString(R.string.recommend_content) + " ", text(follow(main, WriteWeiboActivity.class), EDITOR));
		shadowOf(main).clickMenuItem(3);
		String feedback = text(follow(main, WriteWeiboActivity.class), EDITOR);
		assertTrue(feedback.startsWith("我的参数#微精微博.Android版#"));
		assertTrue(feedback.endsWith("@" + main.getString(R.string.feedback_account_offical) + " "));

		// @name (3) as a profile starts it, @name with link (4)
		Intent at = new Intent(main, WriteWeiboActivity.class).putExtra("intent_user_name", "陈志远");
		// A copy, so this intent carries no url and `at` is reused unchanged below.
		assertEquals("@陈志远 ", editorOf(new Intent(at).putExtra("intent_write_weibo_flag", 3)));
		// Flag 4 appends the url text after the name.
		assertEquals("@陈志远 你意想不到的精彩 : http://t.cn/abc",
				editorOf(at.putExtra("intent_write_weibo_flag", 4).putExtra("intent_user_url", "http://t.cn/abc")));

		// reply to a comment (5), from the comments to me: posted
		ListMyCommentActivity mine = Robolectric.buildActivity(ListMyCommentActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listview_list);
		waitFor("comments to me", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.textview_list_item_body_reply_comment).performClick();
		WriteWeiboActivity reply = follow(mine, WriteWeiboActivity.class);
		assertTrue(text(reply, R.id.textview_write_weibo_title).startsWith("回复"));
		// In reply mode the photo button is hidden.
		assertEquals(View.GONE, reply.findViewById(R.id.imageview_write_weibo_footer_toolbar_photo).getVisibility());
		type(reply, EDITOR, "谢谢你的评论");
		reply.findViewById(R.id.imageview_write_weibo_send).performClick();
		waitFor("reply sent", reply::isFinishing);
		// A reply shows the comment-success toast, not the send one.
		assertEquals(reply.getString(R.string.comment_success), toast());
	}

	/** Scrolls the list to its end and lets it rest there, as a finger does. */
	private static void scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
		// Reports every row as visible (first 0, count total, of total), so the last row counts as
		// on screen; the idle state then triggers the load of the next page.
		int total = list.getAdapter().getCount();
		screen.onScroll(list, 0, total, total);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * List items are StatusGroup; returns the text of the group's main status.
	 */
	private static String rowText(ListView list, int i) {
		return ((StatusGroup) list.getAdapter().getItem(i)).main.text;
	}

	@Test
	public void commentList() throws Exception {
		openTimeline();
		WeiboTweetActivity tweet = openDetail("今天加班写代码");
		// Counts are read before the extra comments are posted, which is why the total label below
		// still says 1.
		waitFor("counts", () -> "1".equals(text(tweet, COMMENT_NUM)));
		StatusWriteApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		for (int i = 1; i <= 25; i++) {
			// Posted straight through the API, so the list loads them from the server rather than
			// from the screen.
			StatusWriteApi.commentStatus(String.valueOf(detailId()), "加油" + i, null, "0", "0");
		}
		tweet.findViewById(COMMENTS).performClick();
		ListCommentActivity comments = follow(tweet, ListCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.listview_list_comment);
		assertEquals("全部共1条评论", text(comments, R.id.textview_list_comment_total));
		// 27 items: the 25 new comments and the earlier one fill positions 1 to 26, newest first,
		// so the earlier one ends up at 26.
		waitFor("comments", () -> list.getAdapter().getCount() == 27);
		assertEquals("我也在加班，哈哈。", rowText(list, 26));
		// the end of the list asks for more: nothing older, no repeats
		scrollToEnd(comments, list);
		// The no-data toast answers the request for older items; the count staying at 27 shows
		// nothing was appended twice.
		waitFor("no more", () -> comments.getString(R.string.comment_no_data).equals(toast()));
		assertEquals(27, list.getAdapter().getCount());
		// Position 1 is the first comment row; clicking it opens the related-tweet screen.
		list.performItemClick(null, 1, 1);
		assertStarted(comments, TweetRelateActivity.class);

		// empty refused; a comment, also forwarded, is posted and the list reloads with it
		comments.findViewById(R.id.textview_list_comment_toolbar).performClick();
		assertEquals(comments.getString(R.string.notice_empty_msg), toast());
		type(comments, R.id.edittext_list_comment_toolbar_editor, "早点休息");
		((CheckBox) comments.findViewById(R.id.checkbox_list_comment_forward_checkbox)).setChecked(true);
		comments.findViewById(R.id.textview_list_comment_toolbar).performClick();
		// The list reloads from the server; the new comment is newest, at position 1.
		waitFor("comment posted", () -> list.getAdapter().getCount() == 28);
		assertEquals("早点休息", rowText(list, 1));
		// The editor is cleared after a successful post.
		assertEquals("", text(comments, R.id.edittext_list_comment_toolbar_editor));
		// With the forward box checked the comment also becomes the newest status on the home
		// timeline.
		assertEquals("早点休息", newestOnServer().text);
	}

	@Test
	public void forwardList() throws Exception {
		openTimeline();
		// The target tweet lies beyond the first page, so the timeline is refreshed and read until
		// more than 20 rows are present.
		weibo.refresh();
		waitFor("older page", () -> rows().getCount() > 20);
		WeiboTweetActivity tweet = openDetail("广州的早茶");
		waitFor("counts", () -> "1".equals(text(tweet, FORWARD_NUM)));
		tweet.findViewById(FORWARDS).performClick();
		ListForwardActivity forwards = follow(tweet, ListForwardActivity.class);
		ListView list = (ListView) forwards.findViewById(R.id.listview_list_forward);
		assertEquals("全部共1条转发", text(forwards, R.id.textview_list_forward_total));
		// The checkbox label names the original author.
		assertEquals("同时评论给原作者  王晓梅", text(forwards, R.id.checkbox_list_forward_comment_checkbox));
		// Position 1 holds the one forward, as in the comment list.
		waitFor("forwards", () -> list.getAdapter().getCount() == 2);
		assertEquals("转发一下，说得很对。", rowText(list, 1));
		scrollToEnd(forwards, list);
		waitFor("no more", () -> forwards.getString(R.string.forward_no_data).equals(toast()));
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		assertStarted(forwards, TweetRelateActivity.class);

		// forward, also commented: posted, the list reloads with it, the comment is on the tweet
		type(forwards, R.id.edittext_list_forward_toolbar_editor, "一起去喝早茶");
		((CheckBox) forwards.findViewById(R.id.checkbox_list_forward_comment_checkbox)).setChecked(true);
		forwards.findViewById(R.id.textview_list_forward_toolbar).performClick();
		waitFor("forwarded", () -> list.getAdapter().getCount() == 3);
		assertEquals("一起去喝早茶", rowText(list, 1));
		StatusTimelineApi.getInstance(app.account.accessToken, app.account.tokenSecret);
		// The comment box was checked, so the forward's text must also appear among the tweet's
		// comments, read here straight from the API.
		assertTrue(new JSONArray(StatusTimelineApi.getComments(String.valueOf(detailId()), "50", "1")).toString().contains("一起去喝早茶"));
	}

	@Test
	public void atPicker() {
		WriteWeiboActivity write = openWrite();
		write.findViewById(R.id.imageview_write_weibo_footer_toolbar_atme).performClick();
		ImagineActivity pick = openForResult(write, ImagineActivity.class);
		// Kept because the nested openForResult calls below reassign `asked`; this is the request
		// the write screen made.
		Intent pickIntent = asked;
		// the friends (people followed) load; typed letters filter them by pinyin
		pick.findViewById(R.id.textView_imagine_idol_friends).performClick();
		ListView idols = (ListView) pick.findViewById(R.id.listView_imagine_idol_friends);
		// Three followed users are expected.
		waitFor("friends", () -> idols.getAdapter() != null && idols.getAdapter().getCount() == 3);
		type(pick, R.id.edittext_imagine_search, "chenz");
		// The search label echoes the typed letters after an @.
		waitFor("filter", () -> "@chenz".equals(text(pick, R.id.textview_imagine_at_seach)));
		ListView found = (ListView) pick.findViewById(R.id.listview_imagine_at_friends);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		// Choosing a user finishes the picker at once.
		assertTrue(pick.isFinishing());
		returnResult(write, pickIntent, pick);
		// The chosen user is inserted as "@name " followed by a space.
		assertEquals("@陈志远 ", text(write, EDITOR));

		// next time 陈志远 is a recent contact; a search on the server finds 张伟
		write.findViewById(R.id.imageview_write_weibo_footer_toolbar_atme).performClick();
		ImagineActivity again = openForResult(write, ImagineActivity.class);
		pickIntent = asked;
		// The user picked last time is the one recent contact.
		assertEquals(1, ((ListView) again.findViewById(R.id.listView_imagine_often_contact_friends)).getAdapter().getCount());
		type(again, R.id.edittext_imagine_search, "张");
		again.findViewById(R.id.button_imagine_search).performClick();
		SearchUserActivity search = openForResult(again, SearchUserActivity.class);
		ListView users = (ListView) search.findViewById(R.id.listview_seach_friends);
		waitFor("search", () -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		// the next page, asked for when the list comes to rest, repeats nobody
		search.onScrollStateChanged(users, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The page field reaching 2 shows the next-page request finished; the count staying at 1
		// shows no user was added twice.
		waitFor("second page", () -> ReflectionHelpers.<Integer>getField(search, "page") == 2);
		assertEquals(1, users.getAdapter().getCount());
		// a second keyword searched while the first one waits on the stand-in (it answers under its lock) is the one shown
		synchronized (server) {
			type(search, R.id.edittext_search_search, "陈");
			search.findViewById(R.id.button_search_search).performClick();
			type(search, R.id.edittext_search_search, "张");
			search.findViewById(R.id.button_search_search).performClick();
		}
		// Page back at 1 means a fresh search replaced the results rather than appending to them.
		waitFor("second search", () -> ReflectionHelpers.<Integer>getField(search, "page") == 1);
		assertEquals(1, users.getAdapter().getCount());
		users.performItemClick(null, 0, 0);
		// The search result goes to the picker, and the picker's result to the editor, in that
		// order.
		returnResult(again, asked, search);
		returnResult(write, pickIntent, again);
		// The second mention is appended after the first.
		assertEquals("@陈志远 @张伟 ", text(write, EDITOR));
	}
}
