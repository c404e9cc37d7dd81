/*
 * Reads and writes account, channel, subscription and cached-block rows through one content
 * provider authority, with one URI per table. Writers either insert whole rows from ContentValues
 * or update only the columns whose fields carry a value, matching rows by owner name, category,
 * type or user id. Id readers return the _id values of cached rows, placing is_new = 2 rows ahead
 * of is_new = 1 rows. Block readers take one _id, or every row for a negative id, and parse each
 * stored JSON array text into a single merged StatusGroupList. The account loaders fill each
 * Account from the user table, then from the user-index and subscribe-index tables, refilling the
 * shared topicIcons map before channel rows are read.
 */
package com.obdavio.android.provider;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obdavio.android.R;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.SubscriptionList;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.model.Channel;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.User;
import com.obdavio.android.model.UserList;
import com.obdavio.android.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Static helpers that read and write the com.obdavio.sina content provider. topicIcons is the only
 * state kept between calls.
 */
public final class ObdavioProviderDao {
    /**
     * Maps a channel name to the drawable resource id used as its icon. It starts empty and is
     * filled only by initTopicIcons, which both account loaders call before they read channel
     * rows, so within those loaders the lookups see the full table. It is a plain static HashMap
     * shared by every call to this class.
     */
    private static final HashMap topicIcons = new HashMap();

    /**
     * Returns every stored weibo block merged into one StatusGroupList, or only the row whose _id
     * equals id when id is zero or more. Each row holds one JSON array text, which parseGroups
     * turns into groups that are appended in cursor order. On a JsonException the stack trace is
     * printed and null is returned instead of the groups gathered so far.
     */
    public static StatusGroupList getWeiboBlocks(int id, Activity context) {
        try {
            String[] projection = new String[]{"weibo_block"};
            // The " 1=1 " seed lets every optional condition start with " and " whether or not an
            // earlier condition was added; with id = -1 nothing is appended and every row matches.
            StringBuilder selection = new StringBuilder(" 1=1 ");
            if (id >= 0) {
                // id is an int, so it is written into the SQL text rather than bound as an
                // argument; for example id 7 gives " 1=1  and _id = 7".
                selection.append(" and ").append("_id").append(" = ").append(id);
            }
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_weibo"), projection, selection.toString(), null, null);
            int index = c.getColumnIndex("weibo_block");
            StatusGroupList result = new StatusGroupList();
            if (c.moveToFirst()) {
                do {
                    String str = c.getString(index);
                    StatusGroupList list = StatusGroupList.parseGroups(new JsonArray(str));
                    // Groups from later rows follow those from earlier rows; nothing is
                    // deduplicated across rows.
                    result.groups.addAll(list.groups);
                } while (c.moveToNext());
            }
            c.close();
            return result;
        } catch (JsonException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects weibo row ids for one owner, or for all owners when ownerName is null or blank, by
     * running two queries on the same base selection: one for is_new = 1 rows and one for is_new =
     * 2 rows. The is_new = 1 ids are appended in cursor order; each is_new = 2 id is then pushed
     * to index 0, so those ids come first and in reverse cursor order. Example: is_new = 1 yields
     * 3, 4 and is_new = 2 yields 8, 9; the result is 9, 8, 3, 4.
     */
    public static LinkedList getWeiboIds(String ownerName, Activity context) {
        String[] projection = new String[]{"_id"};
        StringBuilder selection = new StringBuilder(" 1=1 ");
        String[] selectionArgs = null;
        // Blank means empty after trim, so an owner of "  " is treated like null and the owner
        // filter is left out.
        if (!(ownerName == null || ownerName.trim().equals(""))) {
            selection.append(" and ").append("owner_name").append(" = ?");
            // selectionArgs stays null when no owner filter is added, because the selection then
            // holds no "?" placeholder to bind.
            selectionArgs = new String[]{ownerName};
        }
        // Each is_new filter is added to its own copy, so the two queries share the base selection
        // without seeing each other's condition.
        StringBuilder selection_s = new StringBuilder(selection);
        selection_s.append(" and ").append("is_new").append(" = ").append(1);
        Cursor s = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_weibo"), projection, selection_s.toString(), selectionArgs, null);
        StringBuilder selection_e = new StringBuilder(selection);
        selection_e.append(" and ").append("is_new").append(" = ").append(2);
        Cursor e = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_weibo"), projection, selection_e.toString(), selectionArgs, null);
        int indexS = s.getColumnIndex("_id");
        int indexE = e.getColumnIndex("_id");
        LinkedList result = new LinkedList();
        if (s.moveToFirst()) {
            do {
                result.add(Integer.valueOf(s.getInt(indexS)));
            } while (s.moveToNext());
        }
        // rows with is_new = 2 are put in front of the list
        if (e.moveToFirst()) {
            do {
                result.add(0, Integer.valueOf(e.getInt(indexE)));
            } while (e.moveToNext());
        }
        s.close();
        e.close();
        return result;
    }

    /**
     * Same two-query id scheme as getWeiboIds, run on the chenbao table, with up to three optional
     * equality filters on owner, save time and category. Each filter is dropped when its value is
     * null or blank, and its argument is added in the same step as its placeholder, which keeps
     * every "?" bound to its own value.
     */
    public static LinkedList getChenbaoIds(String ownerName, String saveTime, String category, Activity context) {
        String[] projection = new String[]{"_id"};
        StringBuilder selection = new StringBuilder(" 1=1 ");
        ArrayList args = new ArrayList();
        if (!(ownerName == null || ownerName.trim().equals(""))) {
            selection.append(" and ").append("owner_name").append(" = ?");
            args.add(ownerName);
        }
        if (!(saveTime == null || saveTime.trim().equals(""))) {
            selection.append(" and ").append("save_time").append(" = ?");
            args.add(saveTime);
        }
        if (!(category == null || category.trim().equals(""))) {
            selection.append(" and ").append("category").append(" = ?");
            args.add(category);
        }
        // With no filters this is an empty array, matching a selection with no placeholders.
        // Example: owner "a", a blank save time and category "c" give " 1=1  and owner_name = ?
        // and category = ?" with arguments a, c.
        String[] selectionArgs = (String[]) args.toArray(new String[args.size()]);
        StringBuilder selection_s = new StringBuilder(selection);
        selection_s.append(" and ").append("is_new").append(" = ").append(1);
        Cursor s = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_chenbao"), projection, selection_s.toString(), selectionArgs, null);
        StringBuilder selection_e = new StringBuilder(selection);
        selection_e.append(" and ").append("is_new").append(" = ").append(2);
        Cursor e = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_chenbao"), projection, selection_e.toString(), selectionArgs, null);
        int indexS = s.getColumnIndex("_id");
        int indexE = e.getColumnIndex("_id");
        LinkedList result = new LinkedList();
        if (s.moveToFirst()) {
            do {
                result.add(Integer.valueOf(s.getInt(indexS)));
            } while (s.moveToNext());
        }
        // Each is_new = 2 id is inserted at the head, so these ids end up before all is_new = 1
        // ids and in reverse cursor order.
        if (e.moveToFirst()) {
            do {
                result.add(0, Integer.valueOf(e.getInt(indexE)));
            } while (e.moveToNext());
        }
        s.close();
        e.close();
        return result;
    }

    /**
     * Builds one Account per user-table row except the row whose username is "sys_name", in cursor
     * order. For each account it then reads the channel rows of type "chenbao" from the user-index
     * table and the subscription rows from the subscribe-index table, both keyed by the account's
     * userId as owner_name. The column indexes of the outer cursor are looked up once before the
     * loop because they are the same for every row. The head column is not read here, unlike in
     * getUserByName.
     */
    public static Vector loadAllUsers(Activity context) {
        Vector result = new Vector();
        // A null projection returns every column of the user table, which the index lookups below
        // rely on.
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_obdavio_user"), null, " username != 'sys_name' ", null, null);
        int accessTokenIndex = c.getColumnIndex("access_token");
        int accessSecretIndex = c.getColumnIndex("access_secret");
        int userIdIndex = c.getColumnIndex("user_id");
        int usernameIndex = c.getColumnIndex("username");
        int screenNameIndex = c.getColumnIndex("screen_name");
        int recIdolTimestampIndex = c.getColumnIndex("rec_idol_timestamp");
        int recIdolNewTimestampIndex = c.getColumnIndex("rec_idol_new_timestamp");
        int recTimestampIndex = c.getColumnIndex("rec_timestamp");
        int recNewTimestampIndex = c.getColumnIndex("rec_new_timestamp");
        int recPageIndex = c.getColumnIndex("rec_page");
        int recIdolPageIndex = c.getColumnIndex("rec_idol_page");
        int weiboSinceIdIndex = c.getColumnIndex("weibo_since_id");
        int weiboMaxIdIndex = c.getColumnIndex("weibo_max_id");
        int vipMaxIdIndex = c.getColumnIndex("vip_max_id");
        int vipMaxTimeIndex = c.getColumnIndex("vip_max_time");
        int vipSinceIdIndex = c.getColumnIndex("vip_since_id");
        int vipSinceTimeIndex = c.getColumnIndex("vip_since_time");
        int vipGroupIdIndex = c.getColumnIndex("vip_group_id");
        if (c.moveToFirst()) {
            do {
                String[] projection;
                Cursor indexCursor;
                Account account = new Account();
                account.accessToken = c.getString(accessTokenIndex);
                account.tokenSecret = c.getString(accessSecretIndex);
                account.userId = c.getString(userIdIndex);
                account.userName = c.getString(usernameIndex);
                account.screenName = c.getString(screenNameIndex);
                account.recIdolTimestamp = c.getString(recIdolTimestampIndex);
                account.recIdolNewTimestamp = c.getString(recIdolNewTimestampIndex);
                account.recTimestamp = c.getString(recTimestampIndex);
                account.recNewTimestamp = c.getString(recNewTimestampIndex);
                // The two page counters are read with getInt; every other user column is kept as a
                // string.
                account.recPage = c.getInt(recPageIndex);
                account.recIdolPage = c.getInt(recIdolPageIndex);
                account.weiboSinceId = c.getString(weiboSinceIdIndex);
                account.weiboMaxId = c.getString(weiboMaxIdIndex);
                account.vipMaxId = c.getString(vipMaxIdIndex);
                account.vipMaxTime = c.getString(vipMaxTimeIndex);
                account.vipSinceId = c.getString(vipSinceIdIndex);
                account.vipSinceTime = c.getString(vipSinceTimeIndex);
                account.vipGroupId = c.getString(vipGroupIdIndex);
                // Refills topicIcons for each account, so the name lookup further down always runs
                // against the full name-to-drawable table.
                initTopicIcons();
                projection = new String[]{"id", "name", "img", "imgmd5", "pos", "since_id", "max_id", "resource_id"};
                // owner_name in the index tables holds the user id, not the username, which is why
                // account.userId is bound here.
                indexCursor = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_user_index"), projection, "owner_name=? and type='chenbao'", new String[]{String.valueOf(account.userId)}, null);
                int idIndex = indexCursor.getColumnIndex("id");
                int nameIndex = indexCursor.getColumnIndex("name");
                int imgIndex = indexCursor.getColumnIndex("img");
                int imgMd5Index = indexCursor.getColumnIndex("imgmd5");
                int posIndex = indexCursor.getColumnIndex("pos");
                int sinceIdIndex = indexCursor.getColumnIndex("since_id");
                int maxIdIndex = indexCursor.getColumnIndex("max_id");
                if (indexCursor.moveToFirst()) {
                    // The groups are cleared only when stored rows exist. With no rows, whatever
                    // chenbao already holds is kept.
                    account.chenbao.items.clear();
                    do {
                        Channel channel = new Channel();
                        channel.id = indexCursor.getInt(idIndex);
                        channel.name = indexCursor.getString(nameIndex);
                        channel.icon.profileUrl = indexCursor.getString(imgIndex);
                        channel.icon.md5 = indexCursor.getString(imgMd5Index);
                        channel.position = indexCursor.getInt(posIndex);
                        channel.sinceId = indexCursor.getString(sinceIdIndex);
                        channel.maxId = indexCursor.getString(maxIdIndex);
                        channel.iconId = ((Integer) topicIcons.get(channel.name)).intValue();
                        account.chenbao.items.add(channel);
                    } while (indexCursor.moveToNext());
                }
                indexCursor.close();
                // The account is added to result before its subscriptions are read; since the list
                // holds the same object, the subscriptions filled in below are visible through
                // result as well.
                result.add(account);
                projection = new String[]{"category", "since_ts", "max_ts", "page"};
                indexCursor = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), projection, "owner_name=?", new String[]{String.valueOf(account.userId)}, null);
                int categoryIndex = indexCursor.getColumnIndex("category");
                int sinceTsIndex = indexCursor.getColumnIndex("since_ts");
                int maxTsIndex = indexCursor.getColumnIndex("max_ts");
                int pageIndex = indexCursor.getColumnIndex("page");
                if (indexCursor.moveToFirst()) {
                    // As with the chenbao channels, stored subscriptions replace the account's
                    // list only when at least one row exists; with no rows the list is left as it
                    // was.
                    account.subscriptions.items.clear();
                    do {
                        SearchRequest request = new SearchRequest();
                        // The stored category becomes the request's query, the reverse of the
                        // mapping insertSubscribeIndex writes.
                        request.query = indexCursor.getString(categoryIndex);
                        request.sinceTs = indexCursor.getString(sinceTsIndex);
                        request.maxTs = indexCursor.getString(maxTsIndex);
                        request.page = indexCursor.getInt(pageIndex);
                        account.subscriptions.items.add(request);
                    } while (indexCursor.moveToNext());
                }
                indexCursor.close();
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Clears topicIcons and refills it with a fixed set of eighteen channel names, each mapped to
     * a drawable resource id. Clearing first means repeated calls always leave exactly these
     * eighteen entries, whatever the map held before.
     */
    private static void initTopicIcons() {
        topicIcons.clear();
        topicIcons.put("热点", Integer.valueOf(R.drawable.cb_main_redian));
        topicIcons.put("时事", Integer.valueOf(R.drawable.cb_main_shishi));
        topicIcons.put("科技", Integer.valueOf(R.drawable.cb_main_it));
        topicIcons.put("体育", Integer.valueOf(R.drawable.cb_main_tiyu));
        topicIcons.put("旅游", Integer.valueOf(R.drawable.cb_main_guojiadili));
        topicIcons.put("美女", Integer.valueOf(R.drawable.cb_main_shishang));
        topicIcons.put("房产", Integer.valueOf(R.drawable.cb_main_fangchan));
        topicIcons.put("财经", Integer.valueOf(R.drawable.cb_main_caijing));
        topicIcons.put("汽车", Integer.valueOf(R.drawable.cb_main_qiche));
        topicIcons.put("军事", Integer.valueOf(R.drawable.cb_main_junshi));
        topicIcons.put("游戏", Integer.valueOf(R.drawable.cb_main_youxi));
        topicIcons.put("探索", Integer.valueOf(R.drawable.cb_main_tansuo));
        topicIcons.put("美食", Integer.valueOf(R.drawable.cb_main_meishi));
        topicIcons.put("八卦", Integer.valueOf(R.drawable.cb_main_bagua));
        topicIcons.put("段子", Integer.valueOf(R.drawable.cb_main_xiaohua));
        topicIcons.put("宠物", Integer.valueOf(R.drawable.cb_main_chongwu));
        topicIcons.put("时尚", Integer.valueOf(R.drawable.cb_main_daban));
        topicIcons.put("非诚勿扰", Integer.valueOf(R.drawable.cb_main_feichengwurao));
    }

    /**
     * Inserts a new user row from the account's ids, names, tokens, head and vip group id,
     * stamping last_login with the current time through DateFormatUtils. The paging, timestamp and
     * since/max id columns are not written here; within this class only updateUser writes them. No
     * check for an existing row with the same user_id is made before the insert.
     */
    public static void insertUser(Account account, Activity context) {
        ContentValues values = new ContentValues();
        values.put("user_id", account.userId);
        values.put("username", account.userName);
        values.put("screen_name", account.screenName);
        values.put("access_token", account.accessToken);
        values.put("access_secret", account.tokenSecret);
        values.put("last_login", DateFormatUtils.formatDate(new Date()));
        values.put("head", account.head);
        values.put("vip_group_id", account.vipGroupId);
        context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_obdavio_user"), values);
    }

    /**
     * Updates the user row whose user_id matches, writing only the fields that hold a value, so
     * unset fields on the Account never overwrite stored columns with null. The four rec
     * timestamps also skip the string "0" and the two page counters skip 0, so a zero never
     * replaces a stored value. last_login is refreshed on every call.
     */
    public static void updateUser(Account user, Context context) {
        ContentValues values = new ContentValues();
        if (user.tokenSecret != null) {
            values.put("access_secret", user.tokenSecret);
        }
        if (user.accessToken != null) {
            values.put("access_token", user.accessToken);
        }
        if (user.screenName != null) {
            values.put("screen_name", user.screenName);
        }
        // Example: a recIdolTimestamp of "0" is treated like null and leaves rec_idol_timestamp as
        // stored, while "1690" would be written.
        if (!(user.recIdolTimestamp == null || "0".equals(user.recIdolTimestamp))) {
            values.put("rec_idol_timestamp", user.recIdolTimestamp);
        }
        if (!(user.recIdolNewTimestamp == null || "0".equals(user.recIdolNewTimestamp))) {
            values.put("rec_idol_new_timestamp", user.recIdolNewTimestamp);
        }
        if (!(user.recTimestamp == null || "0".equals(user.recTimestamp))) {
            values.put("rec_timestamp", user.recTimestamp);
        }
        if (!(user.recNewTimestamp == null || "0".equals(user.recNewTimestamp))) {
            values.put("rec_new_timestamp", user.recNewTimestamp);
        }
        // A page of 0 is never written through this method, so a stored page cannot be reset to 0
        // here.
        if (user.recPage != 0) {
            values.put("rec_page", Integer.valueOf(user.recPage));
        }
        if (user.recIdolPage != 0) {
            values.put("rec_idol_page", Integer.valueOf(user.recIdolPage));
        }
        // userId is also the match key of the update below; String.valueOf turns a null userId
        // into the text "null" for that match.
        if (user.userId != null) {
            values.put("user_id", user.userId);
        }
        if (user.userName != null) {
            values.put("username", user.userName);
        }
        if (user.weiboMaxId != null) {
            values.put("weibo_max_id", user.weiboMaxId);
        }
        if (user.weiboSinceId != null) {
            values.put("weibo_since_id", user.weiboSinceId);
        }
        if (user.vipSinceId != null) {
            values.put("vip_since_id", user.vipSinceId);
        }
        if (user.vipMaxId != null) {
            values.put("vip_max_id", user.vipMaxId);
        }
        if (user.vipSinceTime != null) {
            values.put("vip_since_time", user.vipSinceTime);
        }
        if (user.vipMaxTime != null) {
            values.put("vip_max_time", user.vipMaxTime);
        }
        if (user.vipGroupId != null) {
            values.put("vip_group_id", user.vipGroupId);
        }
        if (user.head != null) {
            values.put("head", user.head);
        }
        // last_login is set even when no other field carries a value, so every call changes the
        // row that matches.
        values.put("last_login", DateFormatUtils.formatDate(new Date()));
        context.getContentResolver().update(Uri.parse("content://com.obdavio.sina/uri_obdavio_user"), values, "user_id = ?", new String[]{String.valueOf(user.userId)});
    }

    /**
     * Deletes recommend rows for one owner and one type; type is an int written into the selection
     * text, while the owner is bound as an argument.
     */
    public static void deleteRecommend(String owner_name, int type, Activity context) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_recommend"), " owner_name = ? AND type = " + type, new String[]{String.valueOf(owner_name)});
    }

    /**
     * Adds a dislike row for a tweet id unless a row with that tweet_id already exists. The
     * existence check matches tweet_id alone, across all owners and save times, so a tweet already
     * stored for one owner is not inserted again for another.
     */
    public static void insertDislike(String owner_name, long id, String save_time, Activity context) {
        String[] projection = new String[]{"tweet_id"};
        // The long id is written into the selection as a quoted literal; for example 42 gives
        // "tweet_id= '42'".
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_dislike"), projection, "tweet_id= '" + id + "'", null, null);
        int count = c.getCount();
        c.close();
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("tweet_id", Long.valueOf(id));
            values.put("owner_name", owner_name);
            values.put("save_time", save_time);
            context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_dislike"), values);
        }
    }

    /**
     * Removes the subscribe-index row matching both owner and category, leaving the owner's other
     * categories in place.
     */
    public static void deleteSubscribeIndex(String owner_name, Activity context, String category) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), "owner_name = ? AND category = ?", new String[]{String.valueOf(owner_name), String.valueOf(category)});
    }

    /**
     * subscriptions.items is cleared only when rows exist. With no rows, the list is left as passed
     * in.
     */
    public static void loadSubscribeIndex(String owner_name, SubscriptionList subscriptions, Activity context) {
        // Reads the same four columns as the account loaders and maps them the same way, so a
        // caller can refresh one account's subscriptions without reloading the whole account.
        String[] projection = new String[]{"category", "since_ts", "max_ts", "page"};
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), projection, "owner_name=?", new String[]{String.valueOf(owner_name)}, null);
        int categoryIndex = c.getColumnIndex("category");
        int sinceTsIndex = c.getColumnIndex("since_ts");
        int maxTsIndex = c.getColumnIndex("max_ts");
        int pageIndex = c.getColumnIndex("page");
        if (c.moveToFirst()) {
            subscriptions.items.clear();
            do {
                SearchRequest request = new SearchRequest();
                request.query = c.getString(categoryIndex);
                request.sinceTs = c.getString(sinceTsIndex);
                request.maxTs = c.getString(maxTsIndex);
                request.page = c.getInt(pageIndex);
                subscriptions.items.add(request);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Writes one subscription row; the request's query goes into the category column, which is the
     * key that updateSubscribeIndex and deleteSubscribeIndex match on. Null timestamps are written
     * as null here, while updateSubscribeIndex skips them.
     */
    public static void insertSubscribeIndex(String owner_name, SearchRequest request, Activity context) {
        ContentValues values = new ContentValues();
        values.put("owner_name", owner_name);
        values.put("category", request.query);
        values.put("since_ts", request.sinceTs);
        values.put("max_ts", request.maxTs);
        values.put("page", Integer.valueOf(request.page));
        context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), values);
    }

    /**
     * Deletes the cached chenbao blocks of one owner and category, whatever their save time or
     * is_new value.
     */
    public static void deleteChenbao(String owner_name, String category, Activity context) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_chenbao"), " owner_name = ? AND category = ?", new String[]{String.valueOf(owner_name), String.valueOf(category)});
    }

    /**
     * Stores one channel as a user-index row of the given type; the account loaders read back only
     * rows whose type is "chenbao". The channel's iconId is written to resource_id and its
     * position to pos.
     */
    public static void insertUserIndex(String owner_name, String type, Channel channel, Activity context) {
        ContentValues values = new ContentValues();
        values.put("owner_name", owner_name);
        values.put("type", type);
        values.put("id", Integer.valueOf(channel.id));
        values.put("name", channel.name);
        values.put("img", channel.icon.profileUrl);
        values.put("imgmd5", channel.icon.md5);
        values.put("pos", Integer.valueOf(channel.position));
        values.put("since_id", channel.sinceId);
        values.put("max_id", channel.maxId);
        values.put("resource_id", Integer.valueOf(channel.iconId));
        context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_user_index"), values);
    }

    /**
     * Inserts a recent-contact row; the column is spelled screenName here and
     * getLastContactFriends reads it under the same name. No check for an existing contact is made
     * before the insert.
     */
    public static void insertLastContact(String ownerName, String friendId, String friendName, String head, Activity context) {
        ContentValues values = new ContentValues();
        values.put("owner_name", ownerName);
        values.put("user_id", friendId);
        values.put("screenName", friendName);
        values.put("head", head);
        context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_last_contact_friends"), values);
    }

    /**
     * Inserts one recommend row per JSON block string, walking the list from the last element to
     * the first. Example: blocks A, B, C are inserted as C, then B, then A. Every row gets the
     * same type, save_time, owner and is_new value. A null list inserts nothing.
     */
    public static void insertRecommendBlocks(ArrayList array, String owner_name, String save_time, int type, int isNew, Activity context) {
        if (array != null) {
            // An IllegalStateException or ConcurrentModificationException ends the loop without a
            // message; rows inserted before it stay in the table.
            try {
                for (int i = array.size() - 1; i >= 0; i--) {
                    ContentValues values = new ContentValues();
                    // Each element is cast to String, so every element of the list must be one.
                    values.put("tweet_block", (String) array.get(i));
                    values.put("type", Integer.valueOf(type));
                    values.put("save_time", save_time);
                    values.put("owner_name", owner_name);
                    values.put("is_new", Integer.valueOf(isNew));
                    context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_recommend"), values);
                }
            } catch (IllegalStateException e) {
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /**
     * Same last-to-first insert as insertRecommendBlocks, into the weibo table, with the text
     * stored in weibo_block and no type column; getWeiboBlocks reads that column back with
     * parseGroups.
     */
    public static void insertWeiboBlocks(ArrayList array, String owner_name, String save_time, int isNew, Activity context) {
        if (array != null) {
            try {
                for (int i = array.size() - 1; i >= 0; i--) {
                    ContentValues values = new ContentValues();
                    values.put("weibo_block", (String) array.get(i));
                    values.put("save_time", save_time);
                    values.put("owner_name", owner_name);
                    values.put("is_new", Integer.valueOf(isNew));
                    context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_weibo"), values);
                }
            } catch (IllegalStateException e) {
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /**
     * Same as insertWeiboBlocks but targets the vip table and takes a plain Context, so it can be
     * called without an Activity.
     */
    public static void insertVipBlocks(ArrayList array, String owner_name, String save_time, int isNew, Context context) {
        if (array != null) {
            try {
                for (int i = array.size() - 1; i >= 0; i--) {
                    ContentValues values = new ContentValues();
                    values.put("weibo_block", (String) array.get(i));
                    values.put("save_time", save_time);
                    values.put("owner_name", owner_name);
                    values.put("is_new", Integer.valueOf(isNew));
                    context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_vip"), values);
                }
            } catch (IllegalStateException e) {
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /**
     * Last-to-first insert into the chenbao table, tagging each row with a category so
     * deleteChenbao and getChenbaoIds can filter by it.
     */
    public static void insertChenbaoBlocks(ArrayList array, String owner_name, String save_time, String category, int isNew, Activity context) {
        if (array != null) {
            try {
                for (int i = array.size() - 1; i >= 0; i--) {
                    ContentValues values = new ContentValues();
                    values.put("tweet_block", (String) array.get(i));
                    values.put("category", category);
                    values.put("save_time", save_time);
                    values.put("owner_name", owner_name);
                    values.put("is_new", Integer.valueOf(isNew));
                    context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_chenbao"), values);
                }
            } catch (IllegalStateException e) {
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /**
     * Reads recommend rows the same way getWeiboBlocks reads weibo rows, but from tweet_block and
     * through parseGroupsWithRelated. The type column is not filtered, so a negative id returns
     * blocks of every type.
     */
    public static StatusGroupList getRecommendBlocks(int id, Activity context) {
        try {
            String[] projection = new String[]{"tweet_block"};
            StringBuilder selection = new StringBuilder(" 1=1 ");
            if (id >= 0) {
                selection.append(" and ").append("_id").append(" = ").append(id);
            }
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_recommend"), projection, selection.toString(), null, null);
            int index = c.getColumnIndex("tweet_block");
            StatusGroupList result = new StatusGroupList();
            if (c.moveToFirst()) {
                do {
                    String str = c.getString(index);
                    StatusGroupList list = StatusGroupList.parseGroupsWithRelated(new JsonArray(str));
                    result.groups.addAll(list.groups);
                } while (c.moveToNext());
            }
            c.close();
            return result;
        } catch (JsonException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same ordering as getChenbaoIds, run on the subscribe table: is_new = 2 ids first in reverse
     * cursor order, then is_new = 1 ids in cursor order, with the same optional owner, save time
     * and category filters.
     */
    public static LinkedList getSubscribeIds(String ownerName, String saveTime, String category, Activity context) {
        String[] projection = new String[]{"_id"};
        StringBuilder selection = new StringBuilder(" 1=1 ");
        ArrayList args = new ArrayList();
        if (!(ownerName == null || ownerName.trim().equals(""))) {
            selection.append(" and ").append("owner_name").append(" = ?");
            args.add(ownerName);
        }
        if (!(saveTime == null || saveTime.trim().equals(""))) {
            selection.append(" and ").append("save_time").append(" = ?");
            args.add(saveTime);
        }
        if (!(category == null || category.trim().equals(""))) {
            selection.append(" and ").append("category").append(" = ?");
            args.add(category);
        }
        String[] selectionArgs = (String[]) args.toArray(new String[args.size()]);
        StringBuilder selection_s = new StringBuilder(selection);
        selection_s.append(" and ").append("is_new").append(" = ").append(1);
        Cursor s = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_subscribe"), projection, selection_s.toString(), selectionArgs, null);
        StringBuilder selection_e = new StringBuilder(selection);
        selection_e.append(" and ").append("is_new").append(" = ").append(2);
        Cursor e = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_subscribe"), projection, selection_e.toString(), selectionArgs, null);
        int indexS = s.getColumnIndex("_id");
        int indexE = e.getColumnIndex("_id");
        LinkedList result = new LinkedList();
        if (s.moveToFirst()) {
            do {
                result.add(Integer.valueOf(s.getInt(indexS)));
            } while (s.moveToNext());
        }
        if (e.moveToFirst()) {
            do {
                result.add(0, Integer.valueOf(e.getInt(indexE)));
            } while (e.moveToNext());
        }
        s.close();
        e.close();
        return result;
    }

    /**
     * Deletes every cached weibo row of one owner, whatever its save time or is_new value.
     */
    public static void deleteWeibo(String owner_name, Activity context) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_weibo"), " owner_name = ?", new String[]{String.valueOf(owner_name)});
    }

    /**
     * Updates the subscription row keyed by owner and the request's query, which is stored as
     * category. Null timestamps leave the stored values, but page is always written, so a page of
     * 0 does overwrite the stored page, unlike in updateUser.
     */
    public static void updateSubscribeIndex(String owner_name, SearchRequest request, Activity context) {
        ContentValues values = new ContentValues();
        if (request.sinceTs != null) {
            values.put("since_ts", request.sinceTs);
        }
        if (request.maxTs != null) {
            values.put("max_ts", request.maxTs);
        }
        values.put("page", Integer.valueOf(request.page));
        StringBuffer sb = new StringBuffer();
        // Produces "owner_name = ? and category = ?", with the two arguments bound in that order
        // below.
        sb.append("owner_name").append(" = ? and ").append("category").append(" = ?");
        context.getContentResolver().update(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), values, sb.toString(), new String[]{String.valueOf(owner_name), String.valueOf(request.query)});
    }

    /**
     * Deletes the cached subscribe blocks of one owner and category, whatever their save time or
     * is_new value.
     */
    public static void deleteSubscribe(String owner_name, String category, Activity context) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_subscribe"), " owner_name = ? AND category = ?", new String[]{String.valueOf(owner_name), String.valueOf(category)});
    }

    /**
     * Updates only since_id and max_id of the user-index row matched by owner, type and channel
     * name, writing each only when it is not null; the id, position and icon columns keep their
     * stored values.
     */
    public static void updateUserIndex(String owner_name, String type, Channel channel, Activity context) {
        ContentValues values = new ContentValues();
        if (channel.sinceId != null) {
            values.put("since_id", channel.sinceId);
        }
        if (channel.maxId != null) {
            values.put("max_id", channel.maxId);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("owner_name").append(" = ? and ").append("type").append(" = ? and ").append("name").append(" = ?");
        context.getContentResolver().update(Uri.parse("content://com.obdavio.sina/uri_user_index"), values, sb.toString(), new String[]{String.valueOf(owner_name), String.valueOf(type), String.valueOf(channel.name)});
    }

    /**
     * Last-to-first insert into the subscribe table as in insertChenbaoBlocks; here the two caught
     * exceptions print their stack trace, and the remaining elements are not inserted.
     */
    public static void insertSubscribeBlocks(ArrayList array, String owner_name, String save_time, String category, int isNew, Activity context) {
        if (array != null) {
            try {
                for (int i = array.size() - 1; i >= 0; i--) {
                    ContentValues values = new ContentValues();
                    values.put("tweet_block", (String) array.get(i));
                    values.put("category", category);
                    values.put("save_time", save_time);
                    values.put("owner_name", owner_name);
                    values.put("is_new", Integer.valueOf(isNew));
                    context.getContentResolver().insert(Uri.parse("content://com.obdavio.sina/uri_subscribe"), values);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chenbao counterpart of getRecommendBlocks: one row by _id, or all rows for a negative id,
     * each parsed with parseGroupsWithRelated and merged in cursor order; null on a JsonException.
     */
    public static StatusGroupList getChenbaoBlocks(int id, Activity context) {
        try {
            String[] projection = new String[]{"tweet_block"};
            StringBuilder selection = new StringBuilder(" 1=1 ");
            if (id >= 0) {
                selection.append(" and ").append("_id").append(" = ").append(id);
            }
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_chenbao"), projection, selection.toString(), null, null);
            int index = c.getColumnIndex("tweet_block");
            StatusGroupList result = new StatusGroupList();
            if (c.moveToFirst()) {
                do {
                    String str = c.getString(index);
                    StatusGroupList list = StatusGroupList.parseGroupsWithRelated(new JsonArray(str));
                    result.groups.addAll(list.groups);
                } while (c.moveToNext());
            }
            c.close();
            return result;
        } catch (JsonException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns, in cursor order, the tweet ids stored as disliked for one owner at one save time,
     * boxed as Longs; a null owner or save time is bound as the text "null".
     */
    public static ArrayList getDislikeIds(String owner_name, String save_time, Activity context) {
        String[] projection = new String[]{"tweet_id"};
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_dislike"), projection, "owner_name= ? AND save_time = ?", new String[]{String.valueOf(owner_name), String.valueOf(save_time)}, null);
        int index = c.getColumnIndex("tweet_id");
        ArrayList result = new ArrayList();
        if (c.moveToFirst()) {
            do {
                result.add(Long.valueOf(c.getLong(index)));
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Returns only recommend rows with type = 2; that filter joins the base selection before it is
     * split into the is_new = 1 and is_new = 2 queries, which are then ordered as in getWeiboIds.
     */
    public static LinkedList getRecommendIds(String owner_name, Activity context) {
        String[] projection = new String[]{"_id"};
        StringBuilder selection = new StringBuilder(" 1=1 ");
        String[] selectionArgs = null;
        if (!(owner_name == null || owner_name.trim().equals(""))) {
            selection.append(" and ").append("owner_name").append(" = ?");
            selectionArgs = new String[]{owner_name};
        }
        // The type filter holds no placeholder, so the single optional "?" for the owner still
        // lines up with selectionArgs.
        selection.append(" and ").append("type").append(" = ").append(2);
        StringBuilder selection_s = new StringBuilder(selection);
        selection_s.append(" and ").append("is_new").append(" = ").append(1);
        Cursor s = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_recommend"), projection, selection_s.toString(), selectionArgs, null);
        StringBuilder selection_e = new StringBuilder(selection);
        selection_e.append(" and ").append("is_new").append(" = ").append(2);
        Cursor e = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_recommend"), projection, selection_e.toString(), selectionArgs, null);
        int indexS = s.getColumnIndex("_id");
        int indexE = e.getColumnIndex("_id");
        LinkedList result = new LinkedList();
        if (s.moveToFirst()) {
            do {
                result.add(Integer.valueOf(s.getInt(indexS)));
            } while (s.moveToNext());
        }
        if (e.moveToFirst()) {
            do {
                result.add(0, Integer.valueOf(e.getInt(indexE)));
            } while (e.moveToNext());
        }
        s.close();
        e.close();
        return result;
    }

    /**
     * Subscribe counterpart of getChenbaoBlocks: reads tweet_block for one _id or, for a negative
     * id, for all rows, parses each with parseGroupsWithRelated and merges the groups; null on a
     * JsonException.
     */
    public static StatusGroupList getSubscribeBlocks(int id, Activity context) {
        try {
            String[] projection = new String[]{"tweet_block"};
            StringBuilder selection = new StringBuilder(" 1=1 ");
            if (id >= 0) {
                selection.append(" and ").append("_id").append(" = ").append(id);
            }
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_subscribe"), projection, selection.toString(), null, null);
            int index = c.getColumnIndex("tweet_block");
            StatusGroupList result = new StatusGroupList();
            if (c.moveToFirst()) {
                do {
                    String str = c.getString(index);
                    StatusGroupList list = StatusGroupList.parseGroupsWithRelated(new JsonArray(str));
                    result.groups.addAll(list.groups);
                } while (c.moveToNext());
            }
            c.close();
            return result;
        } catch (JsonException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Vip counterpart of getWeiboIds: an optional owner filter, then is_new = 2 ids first in
     * reverse cursor order followed by is_new = 1 ids in cursor order.
     */
    public static LinkedList getVipIds(String owner_name, Activity context) {
        String[] projection = new String[]{"_id"};
        StringBuilder selection = new StringBuilder(" 1=1 ");
        String[] selectionArgs = null;
        if (!(owner_name == null || owner_name.trim().equals(""))) {
            selection.append(" and ").append("owner_name").append(" = ?");
            selectionArgs = new String[]{owner_name};
        }
        StringBuilder selection_s = new StringBuilder(selection);
        selection_s.append(" and ").append("is_new").append(" = ").append(1);
        Cursor s = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_vip"), projection, selection_s.toString(), selectionArgs, null);
        StringBuilder selection_e = new StringBuilder(selection);
        selection_e.append(" and ").append("is_new").append(" = ").append(2);
        Cursor e = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_vip"), projection, selection_e.toString(), selectionArgs, null);
        int indexS = s.getColumnIndex("_id");
        int indexE = e.getColumnIndex("_id");
        LinkedList result = new LinkedList();
        if (s.moveToFirst()) {
            do {
                result.add(Integer.valueOf(s.getInt(indexS)));
            } while (s.moveToNext());
        }
        if (e.moveToFirst()) {
            do {
                result.add(0, Integer.valueOf(e.getInt(indexE)));
            } while (e.moveToNext());
        }
        s.close();
        e.close();
        return result;
    }

    /**
     * Vip counterpart of getWeiboBlocks, reading weibo_block and parsing it with parseGroups
     * rather than parseGroupsWithRelated; null on a JsonException.
     */
    public static StatusGroupList getVipBlocks(int id, Activity context) {
        try {
            String[] projection = new String[]{"weibo_block"};
            StringBuilder selection = new StringBuilder(" 1=1 ");
            if (id >= 0) {
                selection.append(" and ").append("_id").append(" = ").append(id);
            }
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_vip"), projection, selection.toString(), null, null);
            int index = c.getColumnIndex("weibo_block");
            StatusGroupList result = new StatusGroupList();
            if (c.moveToFirst()) {
                do {
                    String str = c.getString(index);
                    StatusGroupList list = StatusGroupList.parseGroups(new JsonArray(str));
                    result.groups.addAll(list.groups);
                } while (c.moveToNext());
            }
            c.close();
            return result;
        } catch (JsonException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the user row only; channel, subscription and cached block rows of that owner are
     * handled by the other delete helpers.
     */
    public static void deleteUser(String user_id, Activity context) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_obdavio_user"), "user_id = ?", new String[]{String.valueOf(user_id)});
    }

    /**
     * Removes every subscription row of one owner, across all categories.
     */
    public static void deleteSubscribeIndexByOwner(String owner_name, Activity context) {
        context.getContentResolver().delete(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), "owner_name = ?", new String[]{String.valueOf(owner_name)});
    }

    /**
     * Reads the first user row with the given username into an Account, filling the same columns
     * as loadAllUsers plus head, then loads its chenbao channels and subscriptions from the two
     * index tables. Returns null when the query cursor is null or no row matches; logined records
     * whether a row was read.
     */
    public static Account getUserByName(String username, Activity context) {
        Account user = new Account();
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_obdavio_user"), null, "username = ?", new String[]{String.valueOf(username)}, null);
        // This reader alone checks for a null cursor; returning here leaves no cursor open.
        if (c == null) {
            return null;
        }
        boolean logined = false;
        int accessTokenIndex = c.getColumnIndex("access_token");
        int accessSecretIndex = c.getColumnIndex("access_secret");
        int userIdIndex = c.getColumnIndex("user_id");
        int usernameIndex = c.getColumnIndex("username");
        int screenNameIndex = c.getColumnIndex("screen_name");
        int headIndex = c.getColumnIndex("head");
        int recIdolTimestampIndex = c.getColumnIndex("rec_idol_timestamp");
        int recIdolNewTimestampIndex = c.getColumnIndex("rec_idol_new_timestamp");
        int recTimestampIndex = c.getColumnIndex("rec_timestamp");
        int recNewTimestampIndex = c.getColumnIndex("rec_new_timestamp");
        int recPageIndex = c.getColumnIndex("rec_page");
        int recIdolPageIndex = c.getColumnIndex("rec_idol_page");
        int weiboSinceIdIndex = c.getColumnIndex("weibo_since_id");
        int weiboMaxIdIndex = c.getColumnIndex("weibo_max_id");
        int vipSinceIdIndex = c.getColumnIndex("vip_since_id");
        int vipMaxIdIndex = c.getColumnIndex("vip_max_id");
        int vipGroupIdIndex = c.getColumnIndex("vip_group_id");
        int vipSinceTimeIndex = c.getColumnIndex("vip_since_time");
        int vipMaxTimeIndex = c.getColumnIndex("vip_max_time");
        // Only the first matching row is read, even when several rows share the username.
        if (c.moveToFirst()) {
            logined = true;
            user.accessToken = c.getString(accessTokenIndex);
            user.tokenSecret = c.getString(accessSecretIndex);
            user.userId = c.getString(userIdIndex);
            user.userName = c.getString(usernameIndex);
            user.screenName = c.getString(screenNameIndex);
            user.head = c.getString(headIndex);
            user.recIdolTimestamp = c.getString(recIdolTimestampIndex);
            user.recIdolNewTimestamp = c.getString(recIdolNewTimestampIndex);
            user.recTimestamp = c.getString(recTimestampIndex);
            user.recNewTimestamp = c.getString(recNewTimestampIndex);
            user.recPage = c.getInt(recPageIndex);
            user.recIdolPage = c.getInt(recIdolPageIndex);
            user.weiboSinceId = c.getString(weiboSinceIdIndex);
            user.weiboMaxId = c.getString(weiboMaxIdIndex);
            user.vipSinceId = c.getString(vipSinceIdIndex);
            user.vipMaxId = c.getString(vipMaxIdIndex);
            user.vipSinceTime = c.getString(vipSinceTimeIndex);
            user.vipMaxTime = c.getString(vipMaxTimeIndex);
            user.vipGroupId = c.getString(vipGroupIdIndex);
            // Refills topicIcons before the channel rows are read, as loadAllUsers does for each
            // account.
            initTopicIcons();
            String[] projection = new String[]{"id", "name", "img", "imgmd5", "pos", "since_id", "max_id", "resource_id"};
            // Builds the same selection text as loadAllUsers: "owner_name=? and type='chenbao'",
            // bound to the user id.
            Cursor indexCursor = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_user_index"), projection, "owner_name=? and " + "type" + "='" + "chenbao" + "'", new String[]{String.valueOf(user.userId)}, null);
            int idIndex = indexCursor.getColumnIndex("id");
            int nameIndex = indexCursor.getColumnIndex("name");
            int imgIndex = indexCursor.getColumnIndex("img");
            int imgMd5Index = indexCursor.getColumnIndex("imgmd5");
            int posIndex = indexCursor.getColumnIndex("pos");
            int sinceIdIndex = indexCursor.getColumnIndex("since_id");
            int maxIdIndex = indexCursor.getColumnIndex("max_id");
            if (indexCursor.moveToFirst()) {
                // Stored channels replace the Account's list only when at least one row exists;
                // otherwise the list is left as it was.
                user.chenbao.items.clear();
                do {
                    Channel channel = new Channel();
                    channel.id = indexCursor.getInt(idIndex);
                    channel.name = indexCursor.getString(nameIndex);
                    channel.icon.profileUrl = indexCursor.getString(imgIndex);
                    channel.icon.md5 = indexCursor.getString(imgMd5Index);
                    channel.position = indexCursor.getInt(posIndex);
                    channel.sinceId = indexCursor.getString(sinceIdIndex);
                    channel.maxId = indexCursor.getString(maxIdIndex);
                    channel.iconId = ((Integer) topicIcons.get(channel.name)).intValue();
                    user.chenbao.items.add(channel);
                } while (indexCursor.moveToNext());
            }
            indexCursor.close();
            projection = new String[]{"category", "since_ts", "max_ts", "page"};
            indexCursor = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_subscribe_index"), projection, "owner_name=?", new String[]{String.valueOf(user.userId)}, null);
            int categoryIndex = indexCursor.getColumnIndex("category");
            int sinceTsIndex = indexCursor.getColumnIndex("since_ts");
            int maxTsIndex = indexCursor.getColumnIndex("max_ts");
            int pageIndex = indexCursor.getColumnIndex("page");
            if (indexCursor.moveToFirst()) {
                // Stored subscriptions replace the list only when at least one row exists.
                user.subscriptions.items.clear();
                do {
                    SearchRequest request = new SearchRequest();
                    request.query = indexCursor.getString(categoryIndex);
                    request.sinceTs = indexCursor.getString(sinceTsIndex);
                    request.maxTs = indexCursor.getString(maxTsIndex);
                    request.page = indexCursor.getInt(pageIndex);
                    user.subscriptions.items.add(request);
                } while (indexCursor.moveToNext());
            }
            indexCursor.close();
        }
        c.close();
        if (logined) {
            return user;
        }
        return null;
    }

    /**
     * Returns the recent contacts of one owner as User objects, parsing the stored user_id text
     * into the long id and copying screenName and head; rows whose id does not parse are left out.
     */
    public static UserList getLastContactFriends(String ownerName, Activity context) {
        String[] projection = new String[]{"user_id", "screenName", "head"};
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.obdavio.sina/uri_last_contact_friends"), projection, "owner_name= ?", new String[]{String.valueOf(ownerName)}, null);
        int userIdIndex = c.getColumnIndex("user_id");
        int screenNameIndex = c.getColumnIndex("screenName");
        int headIndex = c.getColumnIndex("head");
        UserList result = new UserList();
        if (c.moveToFirst()) {
            do {
                User friend = new User();
                try {
                    // Example: "12345" becomes 12345, while "abc" or a null value throws
                    // NumberFormatException.
                    friend.id = Long.parseLong(c.getString(userIdIndex));
                } catch (NumberFormatException e) {
                    // Inside a do-while, continue jumps to the moveToNext test, so the loop moves
                    // on to the next row instead of stopping.
                    e.printStackTrace();
                    // rows without a numeric id are skipped
                    continue;
                }
                friend.screenName = c.getString(screenNameIndex);
                friend.profileImages.profileUrl = c.getString(headIndex);
                result.users.add(friend);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
}
