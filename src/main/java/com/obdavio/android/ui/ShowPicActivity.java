/*
 * Shows one large picture from the "intent_show_pic" extra. ImageLoader is asked to load it with
 * this activity's handler, and message 70 later delivers the Bitmap. That message is drawn centred
 * through an image matrix, using the screen size read in onCreate. The save button writes the held
 * bitmap as a timestamped JPEG on the UI thread. It judges success by whether the file exists
 * afterwards. ImageTouchListener receives this activity, and picView, scale and lastScale have
 * package access.
 */
package com.obdavio.android.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.util.ImageLoader;

import java.io.File;

/**
 * 此类用于显示单张大图片
 * 
 */
public class ShowPicActivity extends AbstractActivity implements View.OnClickListener
{
    /**
     * 返回按钮
     */
    private ImageView   backButton;
    /**
     * 保存按钮
     */
    private ImageView   saveButton;
    /**
     * 图片
     */
    private ImageUrls   picture;
    /**
     * 图片控件
     */
    ImageView           picView;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 图片Bitmap
     */
    private Bitmap      bitmap;
    /**
     * 手机的屏幕宽度
     */
    private int         screenWidth;
    /**
     * 手机的屏幕高度
     */
    private int         screenHeight;
    /**
     * 缩放初始值
     */
    float               scale      = 1.0f;
    /**
     * 上次缩放值
     */
    float               lastScale  = 1.0f;
    /**
     * 是否已保存图片到本地
     */
    private boolean     saved      = false;

    /**
     * 获得两个点的距离
     * 
     * @param event 点事件
     * 
     * @return float 起点与终点的距离，也称为调整距离
     */
    public static float getFingerSpacing(MotionEvent event)
    {
        // The event needs at least two pointers, since indices 0 and 1 are both read. For example,
        // pointers at (0,0) and (3,4) give a spacing of 5.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#handleMessage (android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        // Code 70 carries the decoded Bitmap in msg.obj, and the spinner is hidden as soon as it
        // arrives.
        if (msg.what == 70)
        {
            progressBar.setVisibility(View.GONE);
            bitmap = (Bitmap) msg.obj;

            // 让图片居中
            if (picture != null)
            {
                // 原始图片的宽和高
                int picWidth = bitmap.getWidth();
                int picHeight = bitmap.getHeight();
                // Leftover space per axis is halved to centre the image, and it is clamped to 0
                // when the image is larger than the screen. For a 720x1280 screen and a 400x300
                // bitmap, dx is 160 and dy is 490; a 900-wide bitmap gets dx 0 and sits at the
                // left edge.
                float width = screenWidth - picWidth;
                float height = screenHeight - picHeight;
                float dx = (width > 0 ? width / 2 : 0);
                float dy = (height > 0 ? height / 2 : 0);
                Matrix matrix = new Matrix();
                // The matrix only translates; no scaling is applied here, so the image keeps its
                // pixel size.
                matrix.postTranslate(dx, dy);

                // The bitmap is set before the matrix so that the translation applies to this
                // picture.
                picView.setImageBitmap(bitmap);
                picView.setImageMatrix(matrix);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view. View)
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // 点击返回按钮
            case R.id.bt_showlargerpicture_back:
            {
                finish();
            }
                break;
            // 保存图片到本地
            case R.id.bt_showlargerpicture_save:
            {
                // savedPath stays null unless a file is found on disk after writing.
                String savedPath = null;
                // saved is set after the first successful save, so later taps skip the save and
                // show no toast.
                if (!saved)
                {
                    // The file is named by the current millisecond count plus ".jpg" and placed in
                    // ImageLoader's save directory.
                    String fileName = Long.toString(System.currentTimeMillis()) + ".jpg";
                    File file = new File(ImageLoader.getSaveDirectory(), fileName);
                    ImageLoader.getInstance();
                    ImageLoader.saveBitmap(bitmap, file.getAbsolutePath());
                    // Success is decided by whether the file exists after saveBitmap returns.
                    if (file.exists()) savedPath = file.getAbsolutePath();
                }
                if (savedPath != null)
                {
                    saved = true;
                    Toast.makeText(this, "保存图片成功" + "(" + savedPath + ")", Toast.LENGTH_SHORT).show();
                }
                else if (!saved)
                {
                    // The failure toast appears only when nothing has been saved yet.
                    Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
                }
            }
                break;
            // 关闭
            case R.id.pic_showlarger:
            {
                // Tapping the picture itself closes the screen, the same as the back button.
                finish();
            }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#onCreate(android. os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_show_larger);

        backButton = (ImageView) this.findViewById(R.id.bt_showlargerpicture_back);
        saveButton = (ImageView) this.findViewById(R.id.bt_showlargerpicture_save);
        picView = (ImageView) this.findViewById(R.id.pic_showlarger);
        progressBar = (ProgressBar) this.findViewById(R.id.progressbar_pic_loading);

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        picView.setOnClickListener(this);
        // 添加touch监听
        picView.setOnTouchListener(new ImageTouchListener(this));
        // The picture extra is required; without it the activity finishes before loading starts or
        // the screen size is read.
        picture = (ImageUrls) this.getIntent().getExtras().getSerializable(
            "intent_show_pic");

        if (picture == null)
        {
            finish();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // The centring code in the message-70 branch reads screenWidth and screenHeight, so those
        // must be set before that message is handled.
        ImageLoader.getInstance().loadImageWithQuality(this, handler, picView, picture, 5);
        // 取得窗口属性
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        // 窗口的宽度
        screenWidth = display.getWidth();
        // 窗口高度
        screenHeight = display.getHeight();
    }
}
