/*
 * Builds the offline download dialog entirely in code, with no layout file. The constructor fills
 * the 晨报 channels if there are none, then lays out the channel grid, the two check boxes, two
 * radio rows preset from SetupPrefs, a status line, a progress bar and the buttons. 开始 writes the
 * chosen sizes back to SetupPrefs and starts the ImagePreloader singleton. One handler is shared
 * by TagGridAdapter, ImagePreloader and this dialog, and handleMessage turns the preloader's
 * messages into text and progress. 取消 asks the same singleton whether a run is going, so one tap
 * cancels the run and a later tap closes the dialog.
 */
package com.obdavio.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.TagGridAdapter;
import com.obdavio.android.preload.ImagePreloader;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.SetupPrefs;

/**
 * 离线下载: the 晨报 channels to take (a tap on a channel in TagGridAdapter selects it), whether to
 * take 推荐 and 订阅 too, the statuses per channel (pref_preload_size_num) and the picture size
 * (pref_preload_size_image, the picture setting's codes 2 large, 3 small, 0 none). "开始" runs
 * ImagePreloader; its messages 33 (start), 34 (progress) and 35 (a phase ended, or cancelled) show
 * here. "取消" cancels a running preload, otherwise it closes the dialog.
 */
public class PreloadSettingDialog extends Dialog implements View.OnClickListener, Handler.Callback {
	/**
	 * Runs parallel to the labels 20条, 50条 and 100条; the index links a label, a button id (index
	 * plus 1) and the stored value.
	 */
	private static final int[] SIZE_NUM = { 20, 50, 100 };
	/**
	 * Runs parallel to 大图, 小图 and 无图; for example 小图 is index 1, button id 2, stored value 3.
	 */
	private static final int[] SIZE_IMAGE = { 2, 3, 0 };

	private Activity activity;
	private ObdavioApplication app;
	/**
	 * Handler(Callback) binds to the looper of the thread that builds the dialog, so handleMessage
	 * runs there even when ImagePreloader posts from another thread.
	 */
	private Handler handler = new Handler(this);
	private CheckBox recommendBox;
	private CheckBox subscribeBox;
	private RadioGroup numGroup;
	private RadioGroup imageGroup;
	private TextView stateText;
	private ProgressTextBar progressBar;
	private Button startButton;

	public PreloadSettingDialog(Activity activity) {
		super(activity, android.R.style.Theme_Holo_Dialog);
		this.activity = activity;
		app = (ObdavioApplication) activity.getApplication();
		setTitle("离线下载");
		// With an empty channel list the grid would have nothing to show, so the default channels
		// are set up first.
		if (app.account.chenbao.items.size() <= 0) {
			AppUtils.initChannels(app);
		}
		TagGridAdapter adapter = new TagGridAdapter(activity, handler, app.account.chenbao);
		GridView grid = new GridView(getContext());
		grid.setNumColumns(6);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(adapter);
		recommendBox = new CheckBox(getContext());
		recommendBox.setText("推荐");
		subscribeBox = new CheckBox(getContext());
		subscribeBox.setText("订阅");
		SetupPrefs prefs = SetupPrefs.getInstance(activity);
		// The stored value picks the checked button, with defaults of 20 statuses and small
		// pictures (3); a stored value that is in neither array leaves the row unchecked.
		numGroup = choices(new String[] { "20条", "50条", "100条" }, SIZE_NUM, prefs.getInt("pref_preload_size_num", 20));
		imageGroup = choices(new String[] { "大图", "小图", "无图" }, SIZE_IMAGE, prefs.getInt("pref_preload_size_image", 3));
		stateText = new TextView(getContext());
		progressBar = new ProgressTextBar(getContext(), null);
		startButton = new Button(getContext());
		startButton.setText("开始");
		startButton.setOnClickListener(this);
		Button cancelButton = new Button(getContext());
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(this);

		setContentView(row(LinearLayout.VERTICAL, grid, row(LinearLayout.HORIZONTAL, recommendBox, subscribeBox),
				numGroup, imageGroup, stateText, progressBar, row(LinearLayout.HORIZONTAL, startButton, cancelButton)));
	}

	private LinearLayout row(int orientation, View... views) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(orientation);
		for (View view : views) {
			layout.addView(view);
		}
		return layout;
	}

	/**
	 * One row of radio buttons; the button whose value is selected is checked. Button ids are
	 * the indexes plus 1, read back by chosen.
	 */
	private RadioGroup choices(String[] names, int[] values, int selected) {
		RadioGroup group = new RadioGroup(getContext());
		group.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < names.length; i++) {
			RadioButton button = new RadioButton(getContext());
			button.setText(names[i]);
			// Ids start at 1, so chosen can turn an id back into an index by subtracting 1: the
			// third button, id 3, reads values[2].
			button.setId(i + 1);
			group.addView(button);
			if (values[i] == selected) {
				group.check(i + 1);
			}
		}
		return group;
	}

	private static int chosen(RadioGroup group, int[] values) {
		// Needs a checked button: with none, getCheckedRadioButtonId gives -1, the index becomes
		// -2, and the array access throws.
		return values[group.getCheckedRadioButtonId() - 1];
	}

	@Override
	public void onClick(View v) {
		if (v == startButton) {
			SetupPrefs prefs = SetupPrefs.getInstance(activity);
			// Storing the choices at every start means the dialog opens with them next time.
			prefs.putInt("pref_preload_size_num", chosen(numGroup, SIZE_NUM));
			prefs.putInt("pref_preload_size_image", chosen(imageGroup, SIZE_IMAGE));
			stateText.setText("正在准备下载...");
			// Passing this dialog's handler sends messages 33, 34 and 35 back to handleMessage;
			// the two check boxes go in as plain flags.
			ImagePreloader.getInstance().startPreload(activity, handler, app.account.chenbao,
					recommendBox.isChecked(), subscribeBox.isChecked());
		} else if (ImagePreloader.getInstance().isPreloading()) {
			ImagePreloader.getInstance().cancelPreload(handler);
		} else {
			dismiss();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message.getData creates an empty Bundle when none was set, so a missing key reads as
		// null or 0 rather than throwing.
		Bundle data = msg.getData();
		switch (msg.what) {
		case 33:
			stateText.setText("正在下载 " + data.getString("bundle_rec_preload_name"));
			break;
		case 34:
			// The maximum is set first because ProgressBar clamps progress to the current maximum;
			// with a maximum of 50 and progress 37, the bar shows 74%.
			progressBar.setMax(data.getInt("bundle_rec_preload_total"));
			progressBar.setProgress(data.getInt("bundle_rec_preload_increment"));
			stateText.setText(data.getString("bundle_rec_preload_name") + ": 微博"
					+ data.getInt("bundle_rec_preload_size_text") + "条, 图片"
					+ data.getInt("bundle_rec_preload_downloaded_size_image") + "/"
					+ data.getInt("bundle_rec_preload_size_image"));
			break;
		case 35:
			stateText.setText("下载结束");
			break;
		}
		// Returns true for every what, including unknown ones, so the Handler never falls through
		// to its own handleMessage.
		return true;
	}
}
