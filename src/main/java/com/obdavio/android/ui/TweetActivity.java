/*
 * Pages through the StatusGroupList from the "intent_tweets" extra in an ObdavioGallery, starting
 * at "intent_tweet_position". The starting position is also recorded in the application's
 * imageLoadState. TweetAdapter receives the shared handler, and favourite outcomes come back as
 * messages. On success, handleMessage updates the favorited flag of the item selected at that
 * moment and shows a toast. The back button finishes the screen.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.TweetAdapter;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.widget.ObdavioGallery;

/**
 * 显示微博的Activity
 * 
 */
public class TweetActivity extends AbstractActivity implements View.OnClickListener
{

    /**
     * 返回按钮
     */
    private ImageView       backButton;
    /**
     * 微博的适配器
     */
    private TweetAdapter    adapter;
    /**
     * 主列表
     */
    private ObdavioGallery  gallery;
    /**
     * 微博组列表
     */
    private StatusGroupList tweets;

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#handleMessage (android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg)
    {
        // handleMessage here does not call super.handleMessage, so the base class's handling does
        // not run for this screen.
        switch (msg.what)
        {
            case 39:
            case 77:
            {
                // FavoriteTask sends 39 when the tweet was added to favourites and 77 when it was
                // removed.
                int type = msg.what == 39 ? 1 : 0;
                ((StatusGroup) adapter.getItem(gallery.getSelectedItemPosition())).main.favorited = type == 1;
                // The flag is written on whichever item the gallery has selected when the message
                // is handled.
                if (type == 1) Toast.makeText(this, R.string.favourite_success, Toast.LENGTH_SHORT)
                        .show();
                else Toast.makeText(this, R.string.favourite_delete_success, Toast.LENGTH_SHORT)
                        .show();
            }
                break;
            case 40:
            case 78:
            {
                // Same rule as above: 40 means adding failed, 78 means removing failed.
                int type = msg.what == 40 ? 1 : 0;
                // Failure codes only show a toast and leave the item's favorited flag unchanged.
                if (type == 1) Toast.makeText(this, R.string.favourite_failed, Toast.LENGTH_SHORT)
                        .show();
                else Toast.makeText(this, R.string.favourite_delete_failed, Toast.LENGTH_SHORT)
                        .show();
            }
                break;
            case 4:
            {
                // Code 4 shows a general favourite error toast.
                Toast.makeText(this, R.string.favourite_error, Toast.LENGTH_SHORT).show();
            }
                break;
            // Any other code is ignored.
            default:
                break;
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
            case R.id.imageview_list_item_detail_back:
            {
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
        setContentView(R.layout.list_item_detail);
        backButton = (ImageView) findViewById(R.id.imageview_list_item_detail_back);
        gallery = (ObdavioGallery) findViewById(R.id.gallery_list_item_detail);
        backButton.setOnClickListener(this);
        // tweets is null when the extra is absent, and it is passed to the adapter as is.
        tweets = (StatusGroupList) this.getIntent().getSerializableExtra("intent_tweets");
        // The gallery opens at index 0 when no position extra is given.
        int position = this.getIntent().getIntExtra("intent_tweet_position", 0);
        adapter = new TweetAdapter(this, handler, tweets);
        // The gallery gets its activity before its adapter, so the adapter is in place when the
        // first views are built.
        gallery.setActivity(this);
        gallery.setAdapter(adapter);
        // The selection jumps straight to the tapped item instead of starting at the first entry.
        gallery.setSelection(position);
        // TweetAdapter loads pictures only near imageLoadState.galleryPosition.
        ((ObdavioApplication) getApplication()).imageLoadState.galleryPosition = position;
    }

}
