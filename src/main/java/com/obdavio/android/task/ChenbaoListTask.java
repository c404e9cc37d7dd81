/*
 * Loads the status groups of one channel and posts them to a Handler, from cached blocks, from the
 * server, or from both. In mode 0, run() first takes cached block ids off the end of pendingIds
 * and posts them as message 1; after that, only flag "0" goes on to fetchFromServer. Any other
 * mode, or an empty pendingIds, goes straight to the server. fetchFromServer parses the reply and
 * posts message 0 with a page flag, or 3 or 4; after a good page it moves channel.sinceId or
 * channel.maxId and writes the raw result into the cache. The channel and pendingIds objects come
 * from the caller and are changed in place.
 */
package com.obdavio.android.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Channel;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.statistic.store.CategoryTags;
import com.obdavio.android.statistic.store.StatisticState;
import com.obdavio.android.statistic.upload.AppInfo;
import com.obdavio.android.statistic.upload.LogWriter;
import com.obdavio.android.ui.ListChenbaoActivity;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public final class ChenbaoListTask implements Runnable {

    private Handler handler;
    private ObdavioApplication app;
    /**
     * The caller's queue of cached block ids; run() reads and removes them from the end, and each
     * element must be an Integer.
     */
    private LinkedList pendingIds;
    private int mode;
    private StatusGroupList page;
    private Channel channel;
    private ListChenbaoActivity activity;
    /**
     * The reply's "count" value; 20 or more is read as a full page, which means more pages exist.
     */
    private int count;
    private String flag;

    public ChenbaoListTask(final Activity activity, final Handler handler,
                        final int mode, Channel channel, LinkedList pendingIds, String flag) {
        // The activity must be a ListChenbaoActivity or this cast throws ClassCastException; it is
        // passed to every ObdavioProviderDao call below.
        this.activity = (ListChenbaoActivity) activity;
        this.mode = mode;
        this.handler = handler;
        this.pendingIds = pendingIds;
        this.channel = channel;
        app = (ObdavioApplication) activity.getApplication();
        this.flag = flag;
    }

    /**
     * Flag "2" loads older items from channel.maxId and flag "0" refreshes from
     * channel.sinceId. Any other flag leaves json null, which reports 4.
     */
    private void fetchFromServer() {
        String json = null;
        // 加载新的数据出来
        if("2".equals(flag)) {
        	//加载，向后翻页
        	json = ObdavioService.fetchChenbaoPage(channel.name, null,
        			channel.maxId, "json", "1", "20", "");
        }
        else if("0".equals(flag)) {
        	//刷新，向前翻页
        	json = ObdavioService.fetchChenbaoPage(channel.name,
	        		channel.sinceId, null, "json", "1", "20", "");
        }
        //加载数据的统计
        String act = CategoryTags.getTag(channel.name);
        // Response time is logged only when a start time was stored for the channel's tag, as
        // seconds with one decimal: 2345 ms gives 2345/1000 = 2 and 345/100 = 3, printed "2.3".
        if ((act != null)
                && (StatisticState.getStat(act) > 0)) {
            long elapsed = System.currentTimeMillis()
                    - StatisticState.getStat(act);
            LogWriter.appendLog(AppInfo.getInfo() + " resp_act:"
                    + act + ",cost_time:" + elapsed / 1000L + "."
                    + elapsed % 1000L / 100L + "\n");
        }

        if (json != null) {
        	StatusGroupList result = null;
            try {
                JsonObject obj = new JsonObject(json);
                count = obj.getInt("count");
                // A zero count or a null "result" posts 3 and returns before the channel ids or
                // the cache are touched.
                if (count == 0 || obj.isNull("result")) {
                	sendResult(3, null);
                	return;
                }
                JsonArray jsonResult = obj.getJsonArray("result");
                result = StatusGroupList.parseGroupsWithRelated(jsonResult);
                page = result;
                // On refresh the page flag tells the receiver whether more pages remain: "0" after
                // a full page of 20 or more, "1" otherwise. On load the flag "2" itself is passed
                // on.
                if (result != null && result.groups.size() > 0) {
                	//刷新，向前翻页
                	if(!("2".equals(flag))) {
                		//返回的数据count>=请求的count（默认为20），表示还有下一页
                		if(count >= 20) {
                			sendPage(result, "0");
                		}
                		//否则没有下一页了
                		else {
                			sendPage(result, "1");
                		}
                		
                	}
                	//加载，向后翻页
                	else {
                		sendPage(result, flag);
                	}
	            } else {
	                sendResult(3, null);
	            }
	            // The whole result array, as the server sent it, is stored as a single cache
	            // block.
	            ArrayList blocks = new ArrayList();
	            blocks.add(jsonResult.toString());
	            if (result != null && result.groups.size() > 0) {
	              // flag can only be "0" or "2" here, since any other flag leaves json null, so
	              // type ends as 1 for a refresh or 2 for a load.
	              int type = 1;
	              if("2".equals(flag)) {
	            	  type = 2;//加载
	            	  // A load moves maxId to the last group's id, so the next load asks for items
	            	  // after it.
	            	  channel.maxId = ((StatusGroup) result.groups.get(result.groups.size() - 1)).main.id+"";
	              }
	              else if("0".equals(flag)){
	            	  type = 1;//刷新
	            	  channel.sinceId = ((StatusGroup) result.groups.get(0)).main.id+"";
	            	  // sinceId moves to the first group. maxId moves only when it is unset or
	            	  // after a full page, so a short refresh (count 7, with maxId already "500")
	            	  // keeps "500" and later loads continue from there.
	            	  if(channel.maxId == null || count >= 20) {
	            		  channel.maxId = ((StatusGroup) result.groups.get(result.groups.size() - 1)).main.id+"";
	            	  }
	            	  // After a full page, this user's cached chenbao for channel.name is deleted
	            	  // before the new block is inserted, so the cache restarts from this page.
	            	  if(count >= 20) {
	            		  //返回的数据count>=请求的count（默认为20），表示还有下一页
	            		  ObdavioProviderDao.deleteChenbao(app.account.userId==null?"sys_name":app.account.userId,
	                    			channel.name,activity);
	            	  }
	              }
	              // The cache key falls back to "sys_name" when no user id is set; the delete
	              // above and the index update below use the same key.
	              ObdavioProviderDao.insertChenbaoBlocks(blocks, app.account.userId==null?"sys_name":app.account.userId,
	                    	DateFormatUtils.formatDate(new Date()), channel.name, type,activity);
	              // Stores the channel, with its updated sinceId and maxId, under the "chenbao"
	              // index.
	              ObdavioProviderDao.updateUserIndex(app.account.userId==null?"sys_name":app.account.userId,
	            		  "chenbao",channel,activity);
	              	
	            }
            } catch (JsonException e) {
                e.printStackTrace();
                // Malformed JSON posts 4; the channel and cache updates come after all parsing, so
                // they do not run.
                sendResult(4, null);
            }
        } else {
            sendResult(4, null);
        }
    }

    /**
     * Posts the code alone, or with the content under "bundle_rec_content" when the content is
     * non-null.
     */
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
    
    /**
     * Always posts what 0; the page flag travels under "bundle_rec_pageflag" next to the content.
     */
    private void sendPage(Serializable content, String pageFlag) {
    	Message message = new Message();
    	message.what = 0;
    	if (content != null || pageFlag != null) {
            Bundle bundle = new Bundle();
            if(content != null) {
            	bundle.putSerializable("bundle_rec_content", content);
            }
            if(pageFlag != null) {
            	bundle.putString("bundle_rec_pageflag", pageFlag);
            }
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
                    // Whole blocks are added until the batch holds at least 10 groups or the ids
                    // run out, so a batch can exceed 10: two blocks of 8 groups give 16.
                    if (pendingIds.size() <= 0 || list.groups.size() >= 10)
                        break;
                    
                    StatusGroupList localList = ObdavioProviderDao.getChenbaoBlocks
                    (((Integer) pendingIds.getLast()).intValue(), activity);
                    list.groups.addAll(localList.groups);
                    pendingIds.removeLast();
                } while (true);
                // Disliked ids are removed before posting, and message 1 is sent only if groups
                // remain.
                AppUtils.removeByIds(list, app.account.dislikeIds);
                if (list.groups.size() > 0) {
                    sendResult(1, list);
                }
                // Only a refresh (flag "0") goes on to the server after the cached groups are
                // shown.
                if(!("0".equals(flag))) {
                	return;
                }
            } 
        }
        fetchFromServer();
    }
}
