/*
 * Searches users by keyword, page by page. Each request runs a FetchListTask on a background
 * thread with the keyword and page index, and the task answers through the handler with message 0
 * (a UserList to append), 3 (no more users) or 4 (network failure). Only one request runs at a
 * time. A new search clears the list and resets the page; if a request is still running, it is
 * flagged so that its answer is dropped and the search restarts. Stopping the list at its last row
 * asks for the next page.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.adapter.UserListAdapter;
import com.obdavio.android.model.UserList;
import com.obdavio.android.task.FetchListTask;

public class SearchUserActivity extends AbstractActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private ImageView backButton;
    private ListView resultList;
    private Button searchButton;
    private EditText keywordInput;
    private TextView loadingText;

    private String keyword;
    private Thread searchThread;
    /** A search asked for while a fetch still runs: that fetch's result is dropped and the search starts then. */
    private boolean searchAgain;
    /**
     * Index of the next page to request; it starts at 0, rises by one after each message 0, and
     * goes back to 0 on a new search.
     */
    private int page = 0;
    private UserList userList = new UserList();
    private UserListAdapter userAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        backButton = (ImageView) findViewById(R.id.imageview_search_back);
        resultList = (ListView) findViewById(R.id.listview_seach_friends);
        searchButton = (Button) findViewById(R.id.button_search_search);
        keywordInput = (EditText) findViewById(R.id.edittext_search_search);
        loadingText = (TextView) findViewById(R.id.textview_search_loading);

        // The keyword passed in the intent drives the first search, which starts as soon as the
        // screen opens.
        keyword = getIntent().getStringExtra("intent_idol_keyword");
        keywordInput.setText(keyword);

        backButton.setOnClickListener(this);
        resultList.setOnScrollListener(this);
        searchButton.setOnClickListener(this);

        startSearch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imageview_search_back:
            finish();
            break;
        case R.id.button_search_search:
            keyword = keywordInput.getText().toString();
            // An empty box is ignored, leaving the current results in place.
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            userList.users.clear();
            if (userAdapter != null) {
                userAdapter.notifyDataSetChanged();
            }
            page = 0;
            // Checked before startSearch, which does nothing while a thread is alive. The flag
            // makes handleMessage restart with the new keyword once that thread reports back.
            searchAgain = searchThread != null && searchThread.isAlive();
            startSearch();
            break;
        default:
            break;
        }
    }

    /**
     * Start searching users by keyword
     */
    private void startSearch() {
        // A call while a request runs does nothing, so repeated scroll-end events cannot queue
        // duplicate page loads.
        if (searchThread == null || !searchThread.isAlive()) {
            searchThread = new Thread(new FetchListTask(this, handler, keyword, String.valueOf(page)));
            searchThread.start();
            // The loading text replaces the list only for a first page; later pages load behind
            // the visible list.
            if (page == 0) {
                loadingText.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0 || msg.what == 3 || msg.what == 4) {
            // The task's thread may still be alive when its message is handled, so the field is
            // cleared for startSearch to accept the next request.
            searchThread = null;
            if (searchAgain) {
                // The stale answer is discarded: page is already 0 and the list already cleared,
                // so the restart fetches page 0 for the new keyword.
                searchAgain = false;
                startSearch();
                return;
            }
        }
        loadingText.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE);

        switch (msg.what) {
        case 0:
            // Results are appended, so the list grows across pages: after pages 0 and 1 it holds
            // both, and page becomes 2.
            UserList foundUsers = (UserList) msg.getData().getSerializable("bundle_rec_content");
            userList.users.addAll(foundUsers.users);
            if (userAdapter == null) {
                userAdapter = new UserListAdapter(this, handler, userList);
                resultList.setAdapter(userAdapter);
                resultList.setOnItemClickListener(userAdapter);
            } else {
                userAdapter.notifyDataSetChanged();
                // After a fresh search the list is scrolled back to its first row.
                if (page == 0) {
                    resultList.setSelection(0);
                }
            }
            page++;
            break;

        case 3:
            // No more data, show toast
            Toast.makeText(this, R.string.no_more_user, Toast.LENGTH_SHORT).show();
            break;

        case 4:
            Toast.makeText(this, R.string.network_failed, Toast.LENGTH_SHORT).show();
            break;

        default:
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int id = view.getId();
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // Request the next page when the list stops scrolling at its last row.
            if (id == R.id.listview_seach_friends && view.getLastVisiblePosition() == view.getCount() - 1) {
                startSearch();
            }
            break;
        default:
            break;
        }
    }
}
