/*
 * Loads status groups from the account's VIP list and posts them to a Handler, either from cached
 * blocks or from the server. run() uses only the cache when mode is 0 and pendingIds is non-empty,
 * and calls fetchRemote in every other case. fetchRemote asks for the list statuses since
 * app.account.vipSinceId and keeps only the groups that pass AppUtils.filterByDate against today's
 * formatted date. It then posts 0, 3 or 4; when the last group is new, it caches the raw reply and
 * saves the advanced vipSinceId and vipSinceTime on the account.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.User;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.microblog.UserApi;
import com.obdavio.android.ui.ListVipActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

public final class VipListTask implements Runnable {

    private Handler handler;
    private ObdavioApplication app;
    /**
     * The caller's queue of cached block ids, read and removed from the end; each element must be
     * an Integer.
     */
    private LinkedList pendingIds;
    private int mode;
    private StatusGroupList page;
    private ListVipActivity activity;
    /**
     * Only "1" makes fetchRemote send a request; any other flag posts 3.
     */
    private String flag;

    public VipListTask(final int mode, final String flag, Activity activity, final Handler handler, final LinkedList pendingIds) {
        // The activity must be a ListVipActivity or this cast throws ClassCastException.
        this.activity = (ListVipActivity) activity;
        this.mode = mode;
        this.flag = flag;
        this.handler = handler;
        this.pendingIds = pendingIds;
        app = (ObdavioApplication) activity.getApplication();
    }

    /**
     * The joined names only decide whether the VIP list is empty and are never sent; names a and b
     * give "a,b". An empty list makes this method post nothing at all.
     */
    private void fetchRemote() {
        StringBuilder sb = new StringBuilder();
        Vector<User> list = app.account.vipList.users;
        for (User u : list) {
        	sb.append(u.name + ",");
        }
        if(sb.length() > 0) {
        	sb.deleteCharAt(sb.length() - 1);
        }
        if(!sb.toString().equals("")) {
        	//从sinceId处加载数据
        	String json = null;
            // 加载新的数据出来
            if("1".equals(flag)) {
            	UserApi.getInstance(app.account.accessToken, app.account.tokenSecret);
            	json = UserApi.getListStatuses(app.account.userId, app.account.vipGroupId,
            			null, app.account.vipSinceId);
            	
            }

            if (json != null) {
            	StatusGroupList result = null;
                try {
                    JsonArray jsonResult = new JsonArray(json);
                    result = StatusGroupList.parseGroups(jsonResult);
                    page = result;
                    if (result != null) {
                    	// Filtering runs before the size check, so a reply whose groups all fail
                    	// the date filter posts 3 and is neither cached nor used to move
                    	// vipSinceId.
                    	AppUtils.filterByDate(result.groups, AppUtils.formatDate(new Date()));
                    	if (page != null && page.groups.size() > 0) {
                    		sendResult(0, result);
                    	} else {
                    		sendResult(3, null);// 没有得到任何信息
                    	}
    	            } else {
    	                sendResult(3, null);
    	            }
    	            ArrayList blocks = new ArrayList();
    	            // The cached block is the raw array from the server, including any groups the
    	            // date filter removed, while lastId below comes from the filtered list.
    	            blocks.add(jsonResult.toString());
    	            if (page != null && page.groups.size() > 0) {
    	              if("1".equals(flag)) {
    	            	  StatusGroup group = (StatusGroup) result.groups.get(result.groups.size() - 1);
    	                  if (group != null) {
    	                      String lastId = String.valueOf(group.main.id);
    	                      // Caching happens only when the last group's id differs from the
    	                      // stored sinceId, so a repeated response is not stored twice.
    	                      // vipSinceId and vipSinceTime then move to that group, and the account is
    	                      // saved.
    	                      if ((app.account.vipSinceId == null)
    	                              || (!app.account.vipSinceId.equals(lastId))) {
    	                          app.account.vipSinceId = String.valueOf(group.main.id);
    	                          app.account.vipSinceTime = group.main.createdAt;
    	                          ObdavioProviderDao.insertVipBlocks(blocks, app.account.userId,
    	                        		  DateFormatUtils.formatDate(new Date()), 2, activity);
    	                          ObdavioProviderDao.updateUser(app.account, activity);
    	                      }
    	                  }
    	              }
    	              
    	            }
                } catch (JsonException e) {
                    e.printStackTrace();
                    // Bad JSON posts 4 and changes nothing on the account.
                    sendResult(4,null);
                }
            } else {
                sendResult(3,null);
            }
        }
    }

    private void sendResult(int what, Serializable content) {
        Message message = new Message();
        message.what = what;
        if (content != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_rec_content", content);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    @Override
    public final void run() {
        if (mode == 0) {
            if (pendingIds.size() > 0) {
                StatusGroupList list = new StatusGroupList();
                do {
                    // Whole blocks are added until at least 10 groups are gathered or the ids run
                    // out, so one block of 15 groups makes a batch of 15.
                    if (pendingIds.size() <= 0 || list.groups.size() >= 10)
                        break;
                    
                    StatusGroupList localList = ObdavioProviderDao.getVipBlocks
                    (((Integer) pendingIds.getLast()).intValue(), activity);
                    list.groups.addAll(localList.groups);
                    pendingIds.removeLast();
                } while (true);
                // Cached groups pass the same date filter as server replies and lose any disliked
                // ids; this cache path posts 1 or 3 and never calls the server.
                AppUtils.filterByDate(list.groups, AppUtils.formatDate(new Date()));
                AppUtils.removeByIds(list, app.account.dislikeIds);
                if (list.groups.size() > 0) {
                    sendResult(1, list);
                } else {
                    sendResult(3, null);
                }
            } else {
                fetchRemote();
            } 
        }else {
        	fetchRemote();
        }
    }
}
