/*
 * Shows the keywords of the type given in the "keyword_type" extra and lets the user toggle delete
 * controls on them. onCreate sets up the list with an empty KeywordList, then starts
 * SubscriptionFetchTask on its own thread with the shared handler. Results come back as messages
 * that handleMessage dispatches by code. The adapter also receives the handler, and codes 51 to 54
 * report the outcome of adds and deletes. A successful outcome has the adapter commit its pending
 * or selected change; a failed one only shows a toast.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.adapter.KeywordAdapter;
import com.obdavio.android.model.KeywordList;
import com.obdavio.android.task.SubscriptionFetchTask;

/**
 * 屏蔽关键字管理界面
 */
public class ShieldActivity extends AbstractActivity implements View.OnClickListener
{
    /**
     * 主列表
     */
    private ListView             keywordList;
    /**
     * 返回按钮
     */
    private ImageView            backButton;
    /**
     * 编辑按钮
     */
    private ImageView            editButton;
    /**
     * 标题控件
     */
    private TextView             titleView;
    /**
     * 关键字列表数据处理类
     */
    private KeywordAdapter       keywordAdapter;
    /**
     * 关键字数据
     */
    private KeywordList            keywords;
    /**
     * 编辑状态
     */
    private boolean              editMode;
    /**
     * 关键字类别
     */
    private String               keywordType;

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#handleMessage (android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg)
    {
        // The base class handles the message first, then the codes specific to this screen are
        // handled.
        super.handleMessage(msg);

        switch (msg.what)
        {
            case 50:
            {
                // Code 50 carries the fetched KeywordList in msg.obj, which replaces the held list
                // and is handed to the adapter; any other object type here throws a
                // ClassCastException.
                keywords = (KeywordList) msg.obj;
                keywordAdapter.setKeywords(keywords);
            }
                break;

            case 51:
            {
                // The adapter commits the keyword it holds as pending only after an add is
                // reported successful, so a failed add (code 52) leaves the list unchanged.
                keywordAdapter.addPendingKeyword();
                Toast.makeText(this, "添加关键字成功", Toast.LENGTH_SHORT).show();
            }
                break;

            case 52:
            {
                Toast.makeText(this, "添加关键字失败", Toast.LENGTH_SHORT).show();
            }
                break;

            case 53:
            {
                // Deletion is applied to the adapter only on a success report; code 54 shows a
                // toast and leaves the selected keyword in place.
                keywordAdapter.removeSelectedKeyword();
                Toast.makeText(this, "删除关键字成功", Toast.LENGTH_SHORT).show();
            }
                break;

            case 54:
            {
                Toast.makeText(this, "删除关键字失败", Toast.LENGTH_SHORT).show();
            }
                break;

            // Code 3 prompts the user that no keywords have been added yet and to tap the add
            // button.
            case 3:
            {
                Toast.makeText(this, "您还未添加任何关键字,请点击 添加按钮", Toast.LENGTH_SHORT).show();
            }
                break;

            case 49:
            {
                // A failed fetch shows a toast only, so the list keeps whatever it held, which is
                // the empty list right after creation.
                Toast.makeText(this, "获取关键字失败", Toast.LENGTH_SHORT).show();
            }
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
        // 返回
            case R.id.imageview_subscribe_manager_back:
            {
                finish();
            }
                break;
            // 编辑
            case R.id.imageview_subscribe_manager_edit:
            {
                // editMode starts false and flips on each tap of the edit button; the adapter
                // shows or hides its delete controls to match.
                editMode = !editMode;
                keywordAdapter.setShowDelete(editMode);
            }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#onCreate(android.
     * os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyword_manager);

        keywordList = (ListView) findViewById(R.id.listview_keyword_manager);
        backButton = (ImageView) findViewById(R.id.imageview_subscribe_manager_back);
        editButton = (ImageView) findViewById(R.id.imageview_subscribe_manager_edit);
        titleView = (TextView) findViewById(R.id.textview_subscribe_manager_title);

        // keyword_type is null when the extra is absent, and it is passed unchanged to both the
        // adapter and the fetch task.
        keywordType = (String) this.getIntent().getSerializableExtra("keyword_type");
        titleView.setText(getString(R.string.shield));
        
        // The adapter starts on an empty list, so the ListView has an adapter before the fetch
        // result arrives.
        keywordAdapter = new KeywordAdapter(this, handler, new KeywordList(), keywordType);
        keywordList.setAdapter(keywordAdapter);
        // A new fetch thread starts each time the activity is created, and it reports back through
        // handler.
        new Thread(new SubscriptionFetchTask(this, handler, keywordType)).start();

        editButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }
}
