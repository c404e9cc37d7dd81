/*
 * Manages three pages of users in a ScrollLayout: a VIP list, a followed ("idol") list and an
 * ignore list. onScrolled reacts to the active page by setting currentTab, the bottom button
 * labels, the tab images and the counts, and it starts a load when a page's grid is empty. Loads
 * and user actions run on background threads (FriendListTask, ActionTask and loader runnables)
 * that report back through handler. handleMessage then updates adapters, shows toasts and always
 * finishes by refreshing the counts for currentTab. Selection is kept in each User's selected
 * flag, and the three bottom buttons act on the selected users of the current page.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.FriendGridAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.ActionTask;
import com.obdavio.android.task.FriendListTask;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.widget.ScrollLayout;

import java.util.Vector;

public class SettingListenActivity extends ScrollActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {

    private GridView idolGrid;
    private GridView vipGrid;
    private GridView ignoreGrid;
    private EditText searchEdit;
    private TextView bottomLeftText;
    private TextView bottomMidText;
    private TextView bottomRightText;
    private ImageView backImage;
    private CheckBox editCheckBox;
    private LinearLayout bottomBar;
    private Button searchButton;
    private ImageView vipTabImage;
    private ImageView normalTabImage;
    private ImageView ignoreTabImage;
    private TextView vipNumText;
    private TextView idolNumText;
    private TextView ignoreNumText;
    private ImageView warnVipImage;
    private ImageView warnIgnoreImage;
    private LinearLayout footerView;

    private FriendGridAdapter idolAdapter;
    private FriendGridAdapter vipAdapter;
    private FriendGridAdapter ignoreAdapter;

    /**
     * Filled by onScroll from the idol grid. start is the index of the last visible item and end
     * is the item count, and the two are compared when scrolling stops to detect the bottom.
     */
    private Range scrollState = new Range();

    /**
     * 0 is the VIP page, 1 the idol page and 2 the ignore page. onScrolled sets it, and the bottom
     * buttons and the count refresh in handleMessage and onStart branch on it.
     */
    private int currentTab = 0;

    /**
     * Passed to FriendListTask for each idol load and replaced by the value carried in each page
     * message (code 2).
     */
    private int nextPage = -1;

    private ScrollLayout scrollLayout;

    ObdavioApplication app;

    /**
     * One thread per kind of work. A new one starts only when the previous one is null or no
     * longer alive, so a repeated request made while one is running is dropped.
     */
    private Thread actionThread;
    private Thread loadIdolThread;
    private Thread loadVipThread;
    private Thread loadIgnoreThread;

    /**
     * Backs idolAdapter and is held here, not in app.account. The idol page reads its selections
     * from this list.
     */
    private UserList idolList = new UserList();

    /**
     * Builds a new UserList holding the same User objects whose selected flag is set, so an empty
     * or unticked list yields an empty result.
     */
    private static UserList filterChecked(UserList users) {
        UserList checked = new UserList();
        for (User user : (Vector<User>) users.users) {
            if (user.selected) {
                checked.users.add(user);
            }
        }
        return checked;
    }

    /**
     * The action code goes to ActionTask, whose result comes back as a handler message. Without a
     * network, message 72 is sent instead; it matches no case in handleMessage, so only the common
     * count refresh at its end runs.
     */
    void startAction(int action, UserList users) {
        if (AppUtils.isNetworkAvailable(this)) {
            if (actionThread == null || !actionThread.isAlive()) {
                actionThread = new Thread(new ActionTask(this, handler, action, users));
                actionThread.start();
            }
        } else {
            Message msg = new Message();
            msg.what = 72;
            handler.sendMessage(msg);
        }
    }

    private void loadVipList() {
        if (loadVipThread == null || !loadVipThread.isAlive()) {
            loadVipThread = new Thread(new VipListLoadRunnable(this));
            loadVipThread.start();
        }
    }

    /**
     * The positive button hands users and action to UserSelectClickListener. Unlike the left and
     * middle buttons, the right button reaches here with any number of selected users, including
     * none.
     */
    private void confirmCancel(final int action, final UserList users) {
        new AlertDialog.Builder(this)
                .setMessage("确定要取消关注吗")
                .setPositiveButton(getString(R.string.ok), new UserSelectClickListener(this, users,
                        action))
                .setNegativeButton(getString(R.string.cancel), new DismissClickCancelListener(this))
                .show();
    }

    /**
     * The footer is shown before the thread starts, and handleMessage hides it again on whatever
     * message arrives next. nextPage selects which page is requested.
     */
    private void loadIdolList() {
        if (loadIdolThread == null || !loadIdolThread.isAlive()) {
            footerView.setVisibility(View.VISIBLE);
            loadIdolThread = new Thread(new FriendListTask(this, handler, app.account.userId, nextPage));
            loadIdolThread.start();
        }
    }

    /**
     * Called after every action result and from onStart. Selections are cleared first, so the
     * redrawn grids show no stale ticks.
     */
    private void refreshLists() {

        clearSelections();

        vipAdapter.notifyDataSetChanged();
        ignoreAdapter.notifyDataSetChanged();
        idolAdapter.refreshFriends();

    }

    /**
     * The selected flag is stored on the User objects in app.account, which outlive this activity. If
     * not cleared, ticks would still show the next time these lists are shown.
     */
    private void clearSelections() {
        for (User user : (Vector<User>) app.account.vipList.users) {
            user.selected = false;
        }
        for (User user : (Vector<User>) app.account.ignoreList.users) {
            user.selected = false;
        }
        for (User user : (Vector<User>) idolList.users) {
            user.selected = false;
        }
    }

    @Override
    public final void onScrolled(int screenWidth, int scrollX, int activeScreen) {
        if (activeScreen == 0) {// 星听
            bottomLeftText.setText(R.string.listen_normal);
            bottomMidText.setText(R.string.listen_ignore);
            bottomRightText.setText(R.string.listen_normal_cancel);

            vipTabImage.setImageResource(R.drawable.bt_setting_listen_vip_pressed);
            normalTabImage.setImageResource(R.drawable.bt_setting_listen_guanzhu_default);
            ignoreTabImage.setImageResource(R.drawable.bt_setting_listen_ignore_default);

            currentTab = 0;

            // Only the active page's count is shown, and the others are blanked.
            vipNumText.setText("" + app.account.vipList.users.size());
            idolNumText.setText("");
            ignoreNumText.setText("");

            if (vipGrid.getChildCount() <= 0) {
                warnVipImage.setVisibility(View.VISIBLE);
                vipGrid.setVisibility(View.GONE);
                if (AppUtils.isNetworkAvailable(this))
                    loadVipList();
            } else {
                vipGrid.setVisibility(View.VISIBLE);
                warnVipImage.setVisibility(View.GONE);
            }
        } else if (activeScreen == 1) {// 关注
            warnVipImage.setVisibility(View.GONE);
            bottomLeftText.setText(R.string.listen_vip);
            bottomMidText.setText(R.string.listen_ignore);
            bottomRightText.setText(R.string.listen_normal_cancel);

            vipTabImage.setImageResource(R.drawable.bt_setting_listen_vip_default);
            normalTabImage.setImageResource(R.drawable.bt_setting_listen_guanzhu_pressed);
            ignoreTabImage.setImageResource(R.drawable.bt_setting_listen_ignore_default);

            currentTab = 1;

            vipNumText.setText("");
            ignoreNumText.setText("");

            // friendsCount may be null, and then "0" is shown.
            if (app.account.friendsCount != null) {
                idolNumText.setText("" + app.account.friendsCount);
            } else {
                idolNumText.setText("0");
            }

            // Unlike the other pages, the idol page loads only when the network is available and
            // shows no warning image.
            if (idolGrid.getChildCount() <= 0 && AppUtils.isNetworkAvailable(this)) {
                loadIdolList();
            }
        } else if (activeScreen == 2) {// 忽略
            bottomLeftText.setText(R.string.listen_vip);
            bottomMidText.setText(R.string.listen_normal);
            bottomRightText.setText(R.string.listen_normal_cancel);

            vipTabImage.setImageResource(R.drawable.bt_setting_listen_vip_default);
            normalTabImage.setImageResource(R.drawable.bt_setting_listen_guanzhu_default);
            ignoreTabImage.setImageResource(R.drawable.bt_setting_listen_ignore_pressed);

            currentTab = 2;

            vipNumText.setText("");
            idolNumText.setText("");
            ignoreNumText.setText("" + app.account.ignoreList.users.size());

            if (ignoreGrid.getChildCount() <= 0) {
                warnIgnoreImage.setVisibility(View.VISIBLE);
                ignoreGrid.setVisibility(View.GONE);
                if (AppUtils.isNetworkAvailable(this)) {
                    // The same one-thread guard as the other loaders, so swiping back and forth
                    // does not start parallel ignore loads.
                    if (loadIgnoreThread == null || !loadIgnoreThread.isAlive()) {
                        loadIgnoreThread = new Thread(new IgnoreListCheckRunnable(this));
                        loadIgnoreThread.start();
                    }
                }

            } else {
                warnIgnoreImage.setVisibility(View.GONE);
                ignoreGrid.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // Stored before the page is added, so the next loadIdolList requests the page
                // after this one.
                nextPage = msg.getData().getInt("bundle_rec_next_page");
                UserList idolPage = (UserList) msg.getData().getSerializable("bundle_rec_content");
                idolAdapter.addFriends(idolPage);
                break;
            case 3:
                Toast.makeText(this, R.string.idol_list_no_data, Toast.LENGTH_SHORT).show();
                break;
            case 5:
                refreshLists();
                Toast.makeText(this, R.string.del_vip_success, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                refreshLists();
                Toast.makeText(this, R.string.del_idol_success, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                refreshLists();
                Toast.makeText(this, R.string.del_ignore_success, Toast.LENGTH_SHORT).show();
                break;
            case 8:
                refreshLists();
                Toast.makeText(this, R.string.vip_success, Toast.LENGTH_SHORT).show();
                break;
            case 9:
                refreshLists();
                Toast.makeText(this, R.string.idol_success, Toast.LENGTH_SHORT).show();
                break;
            case 10:
                refreshLists();
                Toast.makeText(this, R.string.ignore_success, Toast.LENGTH_SHORT).show();
                break;
            case 11:
                refreshLists();
                Toast.makeText(this, R.string.del_vip_failed, Toast.LENGTH_SHORT).show();
                break;
            case 12:
                refreshLists();
                Toast.makeText(this, R.string.del_idol_failed, Toast.LENGTH_SHORT).show();
                break;
            case 13:
                refreshLists();
                Toast.makeText(this, R.string.del_ignore_failed, Toast.LENGTH_SHORT).show();
                break;
            case 14:
                refreshLists();
                Toast.makeText(this, R.string.vip_failed, Toast.LENGTH_SHORT).show();
                break;
            case 15:
                refreshLists();
                Toast.makeText(this, R.string.idol_failed, Toast.LENGTH_SHORT).show();
                break;
            case 16:
                refreshLists();
                Toast.makeText(this, R.string.ignore_failed, Toast.LENGTH_SHORT).show();
                break;

            case 26:

                // The loaded users already sit in app.account.vipList, so the adapter is only told
                // to redraw. An empty result gets a toast instead.
                if (app.account.vipList.users.size() <= 0) {
                    Toast.makeText(this, R.string.vip_list_no_data, Toast.LENGTH_SHORT).show();
                } else {
                    vipAdapter.notifyDataSetChanged();
                }

                break;
            case 29:
                Toast.makeText(this, R.string.vip_list_no_data, Toast.LENGTH_SHORT).show();
                break;

            case 27:
                if (app.account.ignoreList.users.size() <= 0) {
                    Toast.makeText(this, R.string.ignore_list_no_data, Toast.LENGTH_SHORT).show();
                } else {
                    ignoreAdapter.notifyDataSetChanged();
                }

                break;
            case 30:
                Toast.makeText(this, R.string.ignore_list_no_data, Toast.LENGTH_SHORT).show();
                break;

            case 41:
                Toast.makeText(this, R.string.idol_list_error, Toast.LENGTH_SHORT).show();
                break;
        }

        // Runs for every message, also codes not listed above, so the footer and the counts of the
        // current page always reflect app.account afterwards.
        footerView.setVisibility(View.GONE);

        // Repeats the per-page count and warning logic of onScrolled, so a list that just loaded
        // or shrank shows the right number and view.
        if (currentTab == 0) {
            vipNumText.setText("" + app.account.vipList.users.size());
            idolNumText.setText("");
            ignoreNumText.setText("");

            if (app.account.vipList.users.size() > 0) {
                warnVipImage.setVisibility(View.GONE);
                vipGrid.setVisibility(View.VISIBLE);
            } else {
                warnVipImage.setVisibility(View.VISIBLE);
                vipGrid.setVisibility(View.GONE);
            }
        } else if (currentTab == 1) {
            vipNumText.setText("");
            idolNumText.setText("");
            if (app.account.friendsCount != null) {
                idolNumText.setText("" + app.account.friendsCount);
            } else {
                idolNumText.setText("0");
            }

        } else {
            vipNumText.setText("");
            idolNumText.setText("");
            ignoreNumText.setText("" + app.account.ignoreList.users.size());

            if (app.account.ignoreList.users.size() > 0) {
                warnIgnoreImage.setVisibility(View.GONE);
                ignoreGrid.setVisibility(View.VISIBLE);
            } else {
                warnIgnoreImage.setVisibility(View.VISIBLE);
                ignoreGrid.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void finish() {
        // Also reached from onBackPressed, because the default back handling finishes the
        // activity.
        StatisticsReporter.logRequestBack("tab_guanzhu");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The User objects in app.account outlive this screen, so ticks are cleared before
        // leaving.
        clearSelections();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_setting_listen_back:
                onBackPressed();
                break;
            case R.id.imageview_setting_listen_edit:
                // The bottom bar's visibility doubles as the edit-mode flag. Both directions clear
                // selections, so entering or leaving edit mode starts with nothing ticked.
                if (bottomBar.getVisibility() == View.GONE) {
                    bottomBar.setVisibility(View.VISIBLE);
                    vipAdapter.setSelectable(true);
                    idolAdapter.setSelectable(true);
                    ignoreAdapter.setSelectable(true);
                    clearSelections();
                } else {
                    bottomBar.setVisibility(View.GONE);
                    vipAdapter.setSelectable(false);
                    idolAdapter.setSelectable(false);
                    ignoreAdapter.setSelectable(false);
                    clearSelections();
                }
                break;
            case R.id.button_setting_listen_search:
                String keyword = searchEdit.getText().toString();
                // An empty keyword does nothing. The search screen opens with request code 1, and
                // onStart refreshes counts and lists on return.
                if (!TextUtils.isEmpty(keyword)) {
                    Intent intent = new Intent(this, IdolSearchUserActivity.class);
                    intent.putExtra("intent_idol_keyword", keyword);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.imageview_setting_listen_setting_vip:// 星听
                scrollLayout.snapToScreen(0);
                break;

            case R.id.imageview_setting_listen_setting_normal:// 关注
                scrollLayout.snapToScreen(1);
                break;

            case R.id.imageview_setting_listen_setting_ignore:// 忽略
                scrollLayout.snapToScreen(2);
                break;

            case R.id.textview_setting_listen_bottom_left:
                // The action code depends on the page: VIP gives 0, idol and ignore give 2. On the
                // idol and ignore pages the 20 limit is checked first, against selected plus
                // current VIP count. With 21 VIPs and nothing selected, 0 + 21 > 20 shows
                // more_than_20 instead of please_select_user.
                if (currentTab == 0) {
                    UserList selectedVips = filterChecked(app.account.vipList);
                    // 1 to 5 selected users are required. For example, 6 selected shows
                    // more_than_5 and 0 shows please_select_user.
                    if (selectedVips.users.size() <= 5 && selectedVips.users.size() > 0) {
                        startAction(0, selectedVips);
                    } else if (selectedVips.users.size() <= 0) {
                        Toast.makeText(this, R.string.please_select_user, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.more_than_5, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentTab == 1) {
                    UserList selectedIdols = filterChecked(idolList);
                    if ((selectedIdols.users.size() + app.account.vipList.users.size()) > 20) {
                        Toast.makeText(this, R.string.more_than_20, Toast.LENGTH_SHORT).show();
                    } else if (selectedIdols.users.size() <= 5 && selectedIdols.users.size() > 0) {
                        startAction(2, selectedIdols);
                    } else if (selectedIdols.users.size() <= 0) {
                        Toast.makeText(this, R.string.please_select_user, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.more_than_5, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentTab == 2) {
                    UserList selectedIgnores = filterChecked(app.account.ignoreList);
                    if ((selectedIgnores.users.size() + app.account.vipList.users.size()) > 20) {
                        Toast.makeText(this, R.string.more_than_20, Toast.LENGTH_SHORT).show();
                    } else if (selectedIgnores.users.size() <= 5 && selectedIgnores.users.size() > 0) {
                        startAction(2, selectedIgnores);
                    } else if (selectedIgnores.users.size() <= 0) {
                        Toast.makeText(this, R.string.please_select_user, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.more_than_5, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.textview_setting_listen_bottom_mid:
                // Codes here are 4 on the VIP and idol pages and 0 on the ignore page, with the
                // same 1 to 5 range but no 20 limit.
                if (currentTab == 0) {
                    UserList selectedVips = filterChecked(app.account.vipList);
                    if (selectedVips.users.size() <= 5 && selectedVips.users.size() > 0) {
                        startAction(4, selectedVips);
                    } else if (selectedVips.users.size() <= 0) {
                        Toast.makeText(this, R.string.please_select_user, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.more_than_5, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentTab == 1) {
                    UserList selectedIdols = filterChecked(idolList);
                    if (selectedIdols.users.size() <= 5 && selectedIdols.users.size() > 0) {
                        startAction(4, selectedIdols);
                    } else if (selectedIdols.users.size() <= 0) {
                        Toast.makeText(this, R.string.please_select_user, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.more_than_5, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentTab == 2) {
                    UserList selectedIgnores = filterChecked(app.account.ignoreList);
                    if (selectedIgnores.users.size() <= 5 && selectedIgnores.users.size() > 0) {
                        startAction(0, selectedIgnores);
                    } else if (selectedIgnores.users.size() <= 0) {
                        Toast.makeText(this, R.string.please_select_user, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.more_than_5, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.textview_setting_listen_bottom_right:

                // Each page asks for confirmation with its own code: 3 for VIP, 1 for idol and 5
                // for ignore.
                if (currentTab == 0) {
                    UserList selectedVips = filterChecked(app.account.vipList);
                    confirmCancel(3, selectedVips);
                } else if (currentTab == 1) {
                    UserList selectedIdols = filterChecked(idolList);
                    confirmCancel(1, selectedIdols);
                } else if (currentTab == 2) {
                    UserList selectedIgnores = filterChecked(app.account.ignoreList);
                    confirmCancel(5, selectedIgnores);
                }
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_listen);

        app = (ObdavioApplication) getApplication();
        // Both lists on the shared account are emptied each time this screen is created, so they
        // hold only changes from this visit.
        app.account.addedFriends.users.clear();
        app.account.removedFriends.users.clear();

        scrollLayout = (ScrollLayout) findViewById(R.id.scrolllayout_setting_listen_mid_2);

        idolGrid = (GridView) findViewById(R.id.gridView_setting_listen_grid_2);
        vipGrid = (GridView) findViewById(R.id.gridView_setting_listen_grid_1);
        ignoreGrid = (GridView) findViewById(R.id.gridView_setting_listen_grid_3);

        searchEdit = (EditText) findViewById(R.id.edittext_setting_listen_search);
        bottomLeftText = (TextView) findViewById(R.id.textview_setting_listen_bottom_left);
        bottomMidText = (TextView) findViewById(R.id.textview_setting_listen_bottom_mid);
        bottomRightText = (TextView) findViewById(R.id.textview_setting_listen_bottom_right);

        backImage = (ImageView) findViewById(R.id.imageview_setting_listen_back);
        editCheckBox = (CheckBox) findViewById(R.id.imageview_setting_listen_edit);
        bottomBar = (LinearLayout) findViewById(R.id.linearlayout_setting_listen_bottom);
        searchButton = (Button) findViewById(R.id.button_setting_listen_search);

        vipTabImage = (ImageView) findViewById(R.id.imageview_setting_listen_setting_vip);
        normalTabImage = (ImageView) findViewById(R.id.imageview_setting_listen_setting_normal);
        ignoreTabImage = (ImageView) findViewById(R.id.imageview_setting_listen_setting_ignore);
        vipNumText = (TextView) findViewById(R.id.textview_setting_listen_vip_num);
        idolNumText = (TextView) findViewById(R.id.textview_setting_listen_idol_num);
        ignoreNumText = (TextView) findViewById(R.id.textview_setting_listen_ignore_num);
        warnVipImage = (ImageView) findViewById(R.id.imageview_setting_listen_warn_1);
        warnIgnoreImage = (ImageView) findViewById(R.id.imageview_setting_listen_warn_3);

        footerView = (LinearLayout) findViewById(R.id.footerview_setting_listten);
        // The idol adapter gets the local idolList and true as its last argument, while the VIP
        // and ignore adapters share the account's lists with false.
        idolAdapter = new FriendGridAdapter(this, handler, idolList, true);
        vipAdapter = new FriendGridAdapter(this, handler, app.account.vipList, false);

        // The screen opens on the VIP page, so its count, pressed tab image and grid or warning
        // are set here without waiting for onScrolled.
        vipNumText.setText("" + app.account.vipList.users.size());
        vipNumText.setVisibility(View.VISIBLE);
        vipTabImage.setImageResource(R.drawable.bt_setting_listen_vip_pressed);

        if (app.account.vipList.users.size() > 0) {
            warnVipImage.setVisibility(View.GONE);
            vipGrid.setVisibility(View.VISIBLE);
        } else {
            loadVipList();
            warnVipImage.setVisibility(View.VISIBLE);
            vipGrid.setVisibility(View.GONE);
        }

        ignoreAdapter = new FriendGridAdapter(this, handler, app.account.ignoreList, false);

        idolGrid.setAdapter(idolAdapter);
        vipGrid.setAdapter(vipAdapter);
        ignoreGrid.setAdapter(ignoreAdapter);

        // Only the idol grid gets a scroll listener, because only that list loads in pages.
        idolGrid.setOnScrollListener(this);

        bottomLeftText.setOnClickListener(this);
        bottomMidText.setOnClickListener(this);
        bottomRightText.setOnClickListener(this);
        backImage.setOnClickListener(this);
        editCheckBox.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        vipTabImage.setOnClickListener(this);
        normalTabImage.setOnClickListener(this);
        ignoreTabImage.setOnClickListener(this);

        StatisticsReporter.logRequest("tab_guanzhu");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // start is the last visible index. For example, first 8, visible 6 and total 14 give start
        // 13 and end 14.
        int id = view.getId();
        if (id == R.id.gridView_setting_listen_grid_2) {
            scrollState.start = firstVisibleItem + visibleItemCount - 1;
            scrollState.end = totalItemCount;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int id = view.getId();
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (id == R.id.gridView_setting_listen_grid_2) {
                    // The bottom is reached when the last visible index equals count minus 1 (13
                    // == 14 - 1). An empty grid also matches, since start = first + 0 - 1 = -1
                    // equals 0 - 1, so scrolling it starts a load.
                    if (this.scrollState.start == this.scrollState.end - 1) {
                        idolGrid.smoothScrollToPosition(idolGrid.getCount() - 1);
                        loadIdolList();
                    }
                }
                break;
        }

    }

    @Override
    protected void onStart() {
        // Runs on first show and on each return, for example from IdolSearchUserActivity, so the
        // counts and warning images match app.account as it is now.
        if (currentTab == 0) {
            idolNumText.setText("");
            ignoreNumText.setText("");
            vipNumText.setText("" + app.account.vipList.users.size());

            if (app.account.vipList.users.size() > 0) {
                warnVipImage.setVisibility(View.GONE);
                vipGrid.setVisibility(View.VISIBLE);
            } else {
                warnVipImage.setVisibility(View.VISIBLE);
                vipGrid.setVisibility(View.GONE);
            }
        } else if (currentTab == 1) {
            vipNumText.setText("");
            ignoreNumText.setText("");

            if (app.account.friendsCount != null) {
                idolNumText.setText("" + app.account.friendsCount);
            } else {
                idolNumText.setText("0");
            }
        } else {
            vipNumText.setText("");
            idolNumText.setText("");
            ignoreNumText.setText("" + app.account.ignoreList.users.size());

            if (app.account.ignoreList.users.size() > 0) {
                warnIgnoreImage.setVisibility(View.GONE);
                ignoreGrid.setVisibility(View.VISIBLE);
            } else {
                warnIgnoreImage.setVisibility(View.VISIBLE);
                ignoreGrid.setVisibility(View.GONE);
            }
        }

        // Also clears any ticks made before leaving the screen, since refreshLists resets every
        // selection.
        refreshLists();
        super.onStart();
    }
}
