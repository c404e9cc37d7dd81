/*
 * Checks the picture viewers and the links inside timeline rows, starting from the timeline that
 * openTimeline opens through the TimelineSteps helpers weibo, list, rows and rowOf. A long press
 * on a row picture opens the viewer. The viewer is zoomed with two-finger events built by touch
 * and then saves the picture; savedFile reads the saved path back out of the toast and checks the
 * file. A local HTTP server that breaks off mid-response checks that a partial download is neither
 * returned nor kept in the cache. Links are checked by calling each span's onClick directly and
 * reading the intent it starts.
 */
package com.obdavio.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.User;
import com.obdavio.android.span.OpenTweetSpan;
import com.obdavio.android.span.UserLinkSpan;
import com.obdavio.android.ui.ShowGIFActivity;
import com.obdavio.android.ui.ShowPicActivity;
import com.obdavio.android.ui.UserInfoOtherActivity;
import com.obdavio.android.ui.WeiboTweetActivity;
import com.obdavio.android.util.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

/** J27 pictures (viewer, zoom, save; GIF viewer), J29 links in the text. */
public class PicturesLinksTest extends TimelineSteps {

	/** The view of the timeline row whose text holds the words. */
	private View rowView(String words) {
		// getView with a null convertView builds a fresh row for the position of the status
		// holding the words, detached from the list.
		return rows().getView(rowOf(words), null, list);
	}

	/**
	 * xy holds one x,y pair per pointer, and pointer i gets id i; for example (100, 100, 150, 100)
	 * makes two pointers 50 px apart.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, meta and button state are 0, and precision is 1 on both
		// axes; only the action and the pointer positions matter here.
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The path in the "保存图片成功(path)" toast, which must name a saved file. */
	private static File savedFile() {
		String toast = toast();
		assertTrue(toast, toast.startsWith("保存图片成功("));
		// Index 7 skips the six characters 保存图片成功 and the opening parenthesis, and length - 1
		// drops the closing one.
		File file = new File(toast.substring(7, toast.length() - 1));
		assertTrue(file.length() > 0);
		return file;
	}

	@Test
	public void pictures() throws Exception {
		openTimeline();
		// a long press on a picture opens the viewer
		rowView("甜品店").findViewById(R.id.imageview_list_item_body).performLongClick();
		ShowPicActivity pic = follow(weibo, ShowPicActivity.class);
		waitFor("picture", () -> pic.findViewById(R.id.progressbar_pic_loading).getVisibility() == View.GONE);
		ImageView picture = (ImageView) pic.findViewById(R.id.pic_showlarger);
		assertTrue(picture.getDrawable().getIntrinsicWidth() > 0);

		// two fingers spread from 50 to 200 px apart: four times as big
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Shifting 1 into the pointer index bits reports the second finger, at pointer index 1,
		// going down.
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		float[] m = new float[9];
		picture.getImageMatrix().getValues(m);
		assertEquals(4f, m[Matrix.MSCALE_X], 0.01f);

		// save writes the picture file
		pic.findViewById(R.id.bt_showlargerpicture_save).performClick();
		savedFile();

		// the GIF viewer downloads, saves the GIF file and closes on a tap
		rowView("小猫咪").findViewById(R.id.imageview_list_item_body).performLongClick();
		ShowGIFActivity gif = follow(weibo, ShowGIFActivity.class);
		View page = gif.findViewById(R.id.webview_gif_content);
		waitFor("gif", () -> gif.findViewById(R.id.progressbar_pic_loading).getVisibility() == View.GONE);
		gif.findViewById(R.id.bt_showlargerpicture_save).performClick();
		// String.valueOf turns a missing toast into "null", so the wait keeps polling until the
		// .gif save toast appears.
		waitFor("gif saved", () -> String.valueOf(toast()).endsWith(".gif)"));
		// Both GIF87a and GIF89a files begin with the bytes GIF8, so this checks the saved file is
		// a real GIF.
		assertEquals("GIF8", new String(Files.readAllBytes(savedFile().toPath()), 0, 4, "US-ASCII"));
		page.performClick();
		// The viewer is already finishing right after the tap; no wait is needed.
		assertTrue(gif.isFinishing());
	}

	@Test
	public void pictureBrokenOffIsNotKept() throws Exception {
		// the start of a GIF, then the connection drops
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cut.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("GIF89a".getBytes("US-ASCII"));
			ex.getResponseBody().flush();
			// Throwing after the flush cuts the exchange, so the client receives only the six
			// header bytes.
			throw new IOException("connection lost");
		});
		cut.start();
		try {
			// A failed download must give no path.
			assertNull(ImageLoader.getImagePath("http://localhost:" + cut.getAddress().getPort() + "/pic/cut.gif", null));
			// The failed download must also leave no file under the cache name checked here.
			assertFalse(new File(ImageLoader.getCacheDirectory(), "5cut.gif").exists());
		} finally {
			// The server is stopped in finally so its port is released even when an assertion
			// fails.
			cut.stop(0);
		}
	}

	@Test
	public void links() {
		openTimeline();
		// in a forward, the original author's name opens that profile
		TextView footer = (TextView) rowView("转发一下").findViewById(R.id.textview_list_item_footer);
		Spanned text = (Spanned) footer.getText();
		// The span at offset 0 is the original author's name, which opens the forward's footer
		// text.
		UserLinkSpan name = text.getSpans(0, 1, UserLinkSpan.class)[0];
		assertEquals("王晓梅", text.subSequence(text.getSpanStart(name), text.getSpanEnd(name)).toString());
		name.onClick(footer);
		Intent profile = shadowOf(weibo).getNextStartedActivity();
		assertEquals(UserInfoOtherActivity.class.getName(), profile.getComponent().getClassName());
		// The profile receives the user as a serializable extra under intent_user.
		assertEquals("王晓梅", ((User) profile.getSerializableExtra("intent_user")).screenName);

		// the text of a tweet is its link to the detail
		TextView body = (TextView) rowView("转发一下").findViewById(R.id.textview_list_item_body);
		Spanned bodyText = (Spanned) body.getText();
		// Clicking the first OpenTweetSpan in the body has the same effect as tapping the tweet
		// text.
		bodyText.getSpans(0, bodyText.length(), OpenTweetSpan.class)[0].onClick(body);
		// openForResult and asked come from the base class; the check reads the tweet passed in
		// the intent_tweet extra.
		openForResult(weibo, WeiboTweetActivity.class);
		assertTrue(((StatusGroup) asked.getSerializableExtra("intent_tweet")).main.text.startsWith("转发一下"));
	}
}
