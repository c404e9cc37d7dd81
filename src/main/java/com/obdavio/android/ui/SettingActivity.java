/*
 * Shows a settings screen with three radio groups (image size, notification mode and font size), a
 * notify checkbox and a back image. onCreate binds the views and registers this activity as the
 * listener for all of them. It then reads each stored value and checks the matching control, so
 * restoring goes through the same onCheckedChanged handlers as a user tap. Both onCheckedChanged
 * overloads write the choice to SetupPrefs, and finish logs a back event before the screen closes.
 */
package com.obdavio.android.ui;

import android.app.Notification;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.util.SetupPrefs;

/**
 * Each choice is saved to SetupPrefs, and image size also goes to app.imageLoadState.imageSize and font size to app.fontSize, so a change
 * applies at once and is kept across restarts.
 */
public class SettingActivity extends AbstractActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private ImageView headerBackImage;
    private RadioGroup imageSizeGroup;
    private RadioGroup notificationGroup;
    private RadioGroup fontSizeGroup;
    private CheckBox notifyStateCheckBox;

    /**
     * Assigned in onCreate before any listener is registered, so the handlers can always write
     * app.imageLoadState.imageSize and app.fontSize.
     */
    private ObdavioApplication app;

    @Override
    public void finish() {
        // Logged here rather than in onClick, so leaving through the header image and any other
        // path that ends in finish() is recorded the same way.
        StatisticsReporter.logRequestBack("setting");
        super.finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the notify checkbox is registered with this overload, so other compound buttons are
        // ignored.
        if (buttonView.getId() == R.id.checkbox_setting_block_1) {
            // The box already holds isChecked here, and CompoundButton notifies only on a real
            // change, so this call triggers no second callback.
            notifyStateCheckBox.setChecked(isChecked);
            SetupPrefs.getInstance(this).putBoolean("pref_setting_notify_state_net", isChecked);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One switch serves all three groups because their button ids are distinct. An id that
        // matches no case, such as -1 after RadioGroup.clearCheck, saves nothing.
        switch (checkedId) {
            case R.id.radiobutton_setting_block_1_max:
                // Max is stored as 2, min as 3 and none as 0. onCreate maps these same numbers
                // back to buttons.
                app.imageLoadState.imageSize = 2;
                SetupPrefs.getInstance(this).putInt("pref_setting_image_size", 2);
                break;

            case R.id.radiobutton_setting_block_1_min:
                app.imageLoadState.imageSize = 3;
                SetupPrefs.getInstance(this).putInt("pref_setting_image_size", 3);
                break;

            case R.id.radiobutton_setting_block_1_none:
                app.imageLoadState.imageSize = 0;
                SetupPrefs.getInstance(this).putInt("pref_setting_image_size", 0);
                break;

            case R.id.radiobutton_setting_block_2_all:
                // The Notification default flag is stored as is, and "none" is stored as 0.
                // onCreate compares the stored value against the same constants.
                SetupPrefs.getInstance(this).putInt("pref_notification_flag", Notification.DEFAULT_ALL);
                break;

            case R.id.radiobutton_setting_block_2_vibrate:
                SetupPrefs.getInstance(this).putInt("pref_notification_flag", Notification.DEFAULT_VIBRATE);
                break;

            case R.id.radiobutton_setting_block_2_none:
                SetupPrefs.getInstance(this).putInt("pref_notification_flag", 0);
                break;

            case R.id.radiobutton_setting_block_3_min:
                // The same number goes to SetupPrefs and to app.fontSize, so both stay equal.
                SetupPrefs.getInstance(this).putInt("font_size", 14);
                app.fontSize = 14;
                break;

            case R.id.radiobutton_setting_block_3_mid:
                SetupPrefs.getInstance(this).putInt("font_size", 16);
                app.fontSize = 16;
                break;

            case R.id.radiobutton_setting_block_3_max:
                SetupPrefs.getInstance(this).putInt("font_size", 18);
                app.fontSize = 18;
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_setting_header_back:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        app = (ObdavioApplication) getApplication();

        imageSizeGroup = (RadioGroup) findViewById(R.id.radiogroup_setting_block_1);
        notificationGroup = (RadioGroup) findViewById(R.id.radiogroup_setting_block_2);
        fontSizeGroup = (RadioGroup) findViewById(R.id.radiogroup_setting_block_3);
        notifyStateCheckBox = (CheckBox) findViewById(R.id.checkbox_setting_block_1);
        headerBackImage = (ImageView) findViewById(R.id.imageview_setting_header_back);

        // Listeners are attached before the saved values are restored. Each check() below
        // therefore fires onCheckedChanged and writes the same value back, which also fills
        // app.imageLoadState.imageSize.
        imageSizeGroup.setOnCheckedChangeListener(this);
        notificationGroup.setOnCheckedChangeListener(this);
        fontSizeGroup.setOnCheckedChangeListener(this);
        notifyStateCheckBox.setOnCheckedChangeListener(this);
        headerBackImage.setOnClickListener(this);

        // imagesize
        int imageSize = SetupPrefs.getInstance(this).getInt("pref_setting_image_size", 3);
        if (imageSize == 2) {
            imageSizeGroup.check(R.id.radiobutton_setting_block_1_max);
        } else if (imageSize == 3) {
            imageSizeGroup.check(R.id.radiobutton_setting_block_1_min);
        } else {
            imageSizeGroup.check(R.id.radiobutton_setting_block_1_none);
        }

        // notification mode
        int notificationFlag = SetupPrefs.getInstance(this).getInt("pref_notification_flag", Notification.DEFAULT_ALL);
        if (notificationFlag == Notification.DEFAULT_ALL) {
            notificationGroup.check(R.id.radiobutton_setting_block_2_all);
        } else if (notificationFlag == Notification.DEFAULT_VIBRATE) {
            notificationGroup.check(R.id.radiobutton_setting_block_2_vibrate);
        } else {
            notificationGroup.check(R.id.radiobutton_setting_block_2_none);
        }

        // notification switch
        boolean notify = SetupPrefs.getInstance(this).getBoolean("pref_setting_notify_state_net",
                true);
        // Defaults to true. If the box already has this state, no callback fires and nothing is
        // written back.
        notifyStateCheckBox.setChecked(notify);

        // font size
        int fontSize = SetupPrefs.getInstance(this).getInt("font_size", 16);
        // A stored value other than 14, 16 or 18 leaves no button checked and
        // app.fontSize unchanged.
        if (fontSize == 16) {
            // check() fires the listener only when the checked id changes, so if this button is
            // already checked it sets nothing. Assigning app.fontSize directly keeps it filled in
            // that case too.
            fontSizeGroup.check(R.id.radiobutton_setting_block_3_mid);
            app.fontSize = 16;
        } else if (fontSize == 14) {
            fontSizeGroup.check(R.id.radiobutton_setting_block_3_min);
            app.fontSize = 14;
        } else if (fontSize == 18) {
            fontSizeGroup.check(R.id.radiobutton_setting_block_3_max);
            app.fontSize = 18;
        }

        StatisticsReporter.logRequest("setting");
    }

}
