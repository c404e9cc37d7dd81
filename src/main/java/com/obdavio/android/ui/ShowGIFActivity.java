/*
 * Shows the picture named by the "intent_show_pic" extra in a WebView. Progress widgets stay
 * visible while ImageDownloadTask fetches the middle-size URL on a background thread. Download
 * progress arrives as message 79 carrying text. Completion arrives as message 75 with a URL for
 * the WebView to load, and sets loaded. onCreate also derives filePath, the expected cache file
 * for that URL. The save button hands a copy of that file to GifSaveRunnable on another thread.
 * The flags loaded and saved gate the button: it refuses before 75 and does nothing once a save
 * has been reported.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.task.ImageDownloadTask;
import com.obdavio.android.util.ImageLoader;

import java.io.File;
import java.net.URLEncoder;

/**
 * 此类用于显示以gif的方式加载图片
 * 
 */
public class ShowGIFActivity extends AbstractActivity implements View.OnClickListener
{
    /**
     * 加载GIF组件
     */
    private WebView      webView;
    /**
     * 进度条
     */
    private ProgressBar  progressBar;
    /**
     * 进度百分比
     */
    private TextView     progressText;
    /**
     * 返回按钮
     */
    private ImageView    backButton;
    /**
     * 保存按钮
     */
    private ImageView    saveButton;
    /**
     * 图片
     */
    private ImageUrls    picture;
    /**
     * GIF 图片的文件路径
     */
    private String       filePath;
    /**
     * 是否已保存图片到本地
     */
    private boolean      saved      = false;
    /**
     * 是否已加载网络图片
     */
    private boolean      loaded     = false;

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#handleMessage (android.os.Message)
     */
    @Override
    public final void handleMessage(Message message)
    {
        // The base class handles the message before this screen checks its own codes.
        super.handleMessage(message);

        // Message 76 means the save finished; saved then blocks further saves.
        if (message.what == 76)
        {
            saved = true;
            Toast.makeText(this, "保存图片成功" + "(" + message.obj + ")",
                Toast.LENGTH_SHORT).show();
        }
        else if (message.what == 75)
        {
            // 图片地址
            loaded = true;

            // 获取图片地址
            String url = (String) message.obj;
            // The progress widgets are hidden before the WebView is shown, so the loading state
            // and the picture never appear together.
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);

            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
        else if (message.what == 79)
        {
            // Code 79 replaces the progress text with the string in msg.obj each time it arrives.
            progressText.setText((String) message.obj);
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
                // Once saved is true, further taps on save do nothing at all, not even a toast.
                if (!saved)
                {
                    // 判断图片是否已下载
                    if (!loaded)
                    {
                        Toast.makeText(this, "图片正在下载,请稍后再尝试保存", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // filePath is null when no cache directory was available at creation, and that
                    // case fails the same way as a missing cache file.
                    File currentFile = filePath == null ? null : new File(filePath);
                    if (currentFile == null || !currentFile.exists())
                    {
                        Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The copy is named by the current millisecond count plus ".gif", so saves
                    // made in different milliseconds get distinct names.
                    String copyName = Long.toString(System.currentTimeMillis()) + ".gif";
                    // The copy runs off the UI thread; saved is set only when the completion
                    // message arrives.
                    new Thread(new GifSaveRunnable(this, currentFile, copyName)).start();
                }
            }
                break;
            // 关闭
            case R.id.webview_gif_content:
            {
                // Tapping the GIF itself closes the screen, the same as the back button.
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
        setContentView(R.layout.gif_show_larger);

        backButton = (ImageView) this.findViewById(R.id.bt_showlargerpicture_back);
        saveButton = (ImageView) this.findViewById(R.id.bt_showlargerpicture_save);
        webView = (WebView) this.findViewById(R.id.webview_gif_content);
        progressBar = (ProgressBar) this.findViewById(R.id.progressbar_pic_loading);
        progressText = (TextView) this.findViewById(R.id.textview_progress);

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        webView.setOnClickListener(this);
        // The picture extra is required; without it the activity finishes before any download
        // starts.
        picture = (ImageUrls) this.getIntent().getExtras().getSerializable(
            "intent_show_pic");
        if (picture == null)
        {
            finish();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        // The download reports back to this activity, whose handleMessage reacts to codes 79 and
        // 75.
        new Thread(new ImageDownloadTask(picture.middleUrl, 3, this)).start();

        String url = picture.middleUrl;
        File cacheDir = ImageLoader.getCacheDirectory();
        String path = null;
        // 取出文件路径
        if (cacheDir != null)
        {
            // The file name is the text after the last "/", then the path is the cache directory,
            // a separator, the digit 5 and the name URL-encoded with the single-argument encode.
            // For example, a URL ending in "/a/pic.gif" maps to "<cache>/5pic.gif".
            String name = url.substring(url.lastIndexOf("/") + 1, url.length());
            path = cacheDir.toString() + File.separator + 5
                    + URLEncoder.encode(name);
        }
        // filePath stays null if the cache directory is null, which the save handler treats as
        // failure.
        filePath = path;
    }

}
