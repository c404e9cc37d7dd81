/*
 * Keeps a process-wide list of open activities, capped at 20, with at most one MainActivity.
 * Before adding, addActivity first drops entries that are already finishing. If the list is still
 * full, it then finishes the oldest entry, or the second one when the oldest is a MainActivity.
 * finishAll finishes every entry and empties the list. The singleton is created lazily with no
 * locking.
 */
package com.obdavio.android.lifecycle;

import android.app.Activity;

import com.obdavio.android.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityStack {
    private static final int CAPACITY = 20;

    /**
     * Ordered oldest first; index 0 is the earliest entry still tracked.
     */
    private List activities = new ArrayList();

    private static ActivityStack instance;

    /**
     * 单例
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    private ActivityStack() {}
    
    /**
     * <p>Title: addActivity</p>
     * <p>Description: 添加Activity</p>
     */
    public void addActivity(Activity activity) {
        if (activities.size() >= CAPACITY) { // 超出容量
            // Walks backwards so that remove(i) does not shift entries not yet visited.
            for (int i = activities.size() - 1; i >= 0; i--) { // 从最后一个开始
                if (((Activity) activities.get(i)).isFinishing()) { // 若已经被finish,移除该Activity的引用
                    ((Activity) activities.get(i)).finish();
                    activities.remove(i);
                }
            }
            if (activities.size() >= CAPACITY) { // 若还是超出容量
                Activity firstActivity = (Activity) activities.get(0); // 获取第一个Activity
                if (firstActivity instanceof MainActivity) { // 若是MainActivity
                    // 保留MainActivity，删除第二个Activity
                    ((Activity) activities.get(1)).finish();
                    // Index 1 exists here because the list still holds at least 20 entries.
                    activities.remove(1);
                } else { // 若不是MainActivity，删除第一个
                    firstActivity.finish();
                    activities.remove(0);
                }
            }
        }
        // 不允许有多个MainActivity
        if (activity instanceof MainActivity) { 
            Activity mainActivity = null;
            for(int i = 0; i < activities.size(); i++) {
                if (activities.get(i) instanceof MainActivity) {
                    mainActivity = (Activity) activities.get(i);
                    break;
                }
            }
            if(mainActivity != null) {
                mainActivity.finish();
                // Removes the earlier MainActivity before the new one is added, so only the newest
                // one stays tracked.
                activities.remove(mainActivity);
            }
        }
        // 加入管理器
        activities.add(activity);
    }
    
    public void finishAll() {
        // Walks from the newest entry down; the list is empty afterwards.
        for (int i = activities.size() - 1; i >= 0; i--) { // 从最后一个开始
            Activity activity = (Activity) activities.get(i);
            activity.finish();
            activities.remove(activity);
        }
    }
}
