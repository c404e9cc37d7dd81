/*
 * Preloads timelines and their images for offline reading. fetchTimelines downloads the recommend
 * channel, the subscribed searches and each selected topic, keeps the parsed groups on the request
 * or topic objects and replaces their stored rows through ObdavioProviderDao. preloadImages then
 * walks those same parsed groups to collect avatar and picture URLs, downloads each bitmap and
 * writes it as a PNG under the image cache directory. Progress reaches the UI only through the
 * given Handler: message 33 names the first source fetched, 34 carries a bundle of counts during
 * downloads, and 35 ends an image stage or a cancel. The shared instance holds the topic list, the
 * recommend request and the worker thread, and preloadImages finds images only for sources that
 * fetchTimelines has already filled.
 */
package com.obdavio.android.preload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.data.json.JsonArray;
import com.obdavio.android.data.json.JsonException;
import com.obdavio.android.data.json.JsonObject;
import com.obdavio.android.model.Account;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.ChannelList;
import com.obdavio.android.model.SearchRequest;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.model.StatusGroupList;
import com.obdavio.android.model.Channel;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.service.ObdavioService;
import com.obdavio.android.util.DateFormatUtils;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SetupPrefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Process-wide singleton whose fields are shared between the UI thread that calls startPreload and
 * the worker thread that runs the stages.
 */
public final class ImagePreloader {
	/**
	 * Created lazily under the lock of getInstance, so concurrent first calls still get one
	 * object.
	 */
	private static ImagePreloader instance;
	
	/**
	 * Set by each startPreload call; fetchTimelines and preloadImages both read its items whatever
	 * the two flags say, so it must be non-null before a worker runs.
	 */
	ChannelList channels;
	/**
	 * recommend channel information
	 */
	SearchRequest recommend = new SearchRequest();
	/**
	 * Starts as an unstarted thread, so isAlive is false and interrupt does nothing until the
	 * first startPreload replaces it.
	 */
	private Thread worker = new Thread();
	/**
	 * Cache directory
	 */
	String cacheDir = ImageLoader.getCacheDirectory() + File.separator;
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private ImagePreloader() {
	}

	/**
	 * @return single instance
	 */
	public static synchronized ImagePreloader getInstance() {
		if(instance == null)
			instance = new ImagePreloader();
		return instance;
	}
	
	/**
	 * Collects avatar and status image URLs for every subscribed channel that has a loaded result,
	 * then downloads and caches them. subscriptions.items must be a LinkedList of SearchRequest.
	 * Message 35 is always sent at the end.
	 */
	final void cacheChannelImages(Activity act, Handler messageHandler,
			int quality) {

		ObdavioApplication app = ((ObdavioApplication) act.getApplication());
		try {
			// First pass rebuilds both URL lists of every request with a parsed result, dropping
			// URLs from an earlier run; requests without a result keep their old lists but the
			// second pass skips them.
			for (SearchRequest req : (LinkedList<SearchRequest>) app.account.subscriptions.items) {

				StatusGroupList list = req.result;
				if (list != null) {
					req.imageUrls = new ArrayList<String>();
					req.avatarUrls = new ArrayList<String>();
					for (StatusGroup group : (Vector<StatusGroup>) list.groups) {
						// Avatars are gathered for every group, before the picture check; a null
						// anywhere in this chain throws, and the catch below then ends the work
						// for all channels.
						String avatarUrl = group.main.user.profileImages.profileUrl;
						if (avatarUrl != null)
							req.avatarUrls.add(avatarUrl);

						ImageUrls urls = null;
						// The image comes from the status itself, or else from group.main.retweetedStatus, and
						// only when profileUrl is not empty. Quality 1 picks the original, 2 the
						// middle and 3 the thumbnail; any other value adds no image.
						if (!group.main.pictures.hasEmptyUrl()) {
							urls = group.main.pictures;
						} else if (group.main.retweetedStatus != null) {
							if (!group.main.retweetedStatus.pictures.hasEmptyUrl()) {
								urls = group.main.retweetedStatus.pictures;
							}
						}
						if (urls != null) {
							String pictureUrl = null;
							if (!"".equals(urls.profileUrl)) {
								pictureUrl = null;
								switch (quality) {
								case 0:
									// Quality 0 leaves the whole method at the first picture
									// found, before any download for any channel; the finally
									// block still sends 35.
									return;
								case 1:
									pictureUrl = urls.originalUrl;
									break;
								case 2:
									pictureUrl = urls.middleUrl;
									break;
								case 3:
									pictureUrl = urls.thumbnailUrl;
									break;

								}
								if (pictureUrl != null)
									req.imageUrls.add(pictureUrl);
							}
						}
					}
				}
			}

			// Second pass downloads, so every request's URLs are collected before the first
			// network call.
			for (SearchRequest req : (LinkedList<SearchRequest>) app.account.subscriptions.items) {
				if (req.result == null)
					continue;
				List<String> avatars = req.avatarUrls;
				List<String> images = req.imageUrls;
				int asize = avatars != null ? avatars.size() : 0;
				int isize = images != null ? images.size() : 0;
				// Example: 30 avatars, 12 pictures and 250 groups give total 30 + 12 + 2 = 44 and
				// interval max(1, 0) = 1; passed starts at 2, so avatars report at passed 5, 10,
				// 15, 20, 25 and 30, and pictures at 33, 36, 39 and 42.
				int total = asize + isize + req.result.groups.size() / 100;
				// Only a total of 200 or more lifts interval above 1; with total 1000 the interval
				// is 10, so an avatar message needs passed divisible by both 10 and 5, that is
				// every tenth unit.
				int interval = Math.max(1, total / 100);
				// the text part is counted as already done
				int passed = req.result.groups.size() / 100;
				int imageDownloaded = 0;

				// Download subscribed account avatar that already displayed
				// in channel then store PNG to SDCard
				if (avatars != null) {
					int i = 0;
					while (i < asize) {
						String imageUrl = avatars.get(i);
						// passed grows after each attempt, so a failed download that yields null
						// still counts toward progress.
						Bitmap bmp = ImageLoader.downloadBitmap(imageUrl);
						++passed;
						++imageDownloaded;
						// interval is at least 1. With a total under 100 every fifth unit sends a
						// progress message.
						if (interval == 0)
							interval = 1;
						if (passed % interval == 0 && passed % 5 == 0) {

							Message m = new Message();
							m.what = 34;
							Bundle bundle = new Bundle();
							// Every progress bundle repeats the totals, so the receiver needs no
							// state from earlier messages to draw the bar.
							bundle.putInt("bundle_rec_preload_total", total);
							bundle.putString("bundle_rec_preload_name",
									req.query);
							bundle.putInt("bundle_rec_preload_size_image",
									asize + isize);
							bundle.putInt("bundle_rec_preload_size_text",
									req.result.groups.size());
							bundle.putInt("bundle_rec_preload_increment",
									passed);
							bundle.putInt(
									"bundle_rec_preload_downloaded_size_image",
									imageDownloaded);
							m.setData(bundle);
							messageHandler.sendMessage(m);
						}

						if (bmp != null) {

							// Avatars are cached under the URL-encoded address alone, so an avatar
							// seen in several channels maps to one file that is rewritten each
							// time.
							saveBitmap(bmp, cacheDir
									+ java.net.URLEncoder.encode(imageUrl));
						}
						i++;
					}
				}

				// Download status images then save to SDCard
				if (images != null) {
					int i = 0;
					while (i < isize) {
						String imageUrl = images.get(i);
						Bitmap bmp = ImageLoader.downloadBitmap(imageUrl);
						++imageDownloaded;
						++passed;
						// Pictures report on multiples of 3 instead of 5, so they send messages
						// more often than avatars for the same interval.
						if (passed % interval == 0 && passed % 3 == 0) {

							Message m = new Message();
							m.what = 34;
							Bundle bundle = new Bundle();
							bundle.putInt("bundle_rec_preload_total", total);
							bundle.putString("bundle_rec_preload_name",
									req.query);
							bundle.putInt("bundle_rec_preload_size_image",
									asize + isize);
							bundle.putInt("bundle_rec_preload_size_text",
									req.result.groups.size());
							bundle.putInt("bundle_rec_preload_increment",
									passed);
							bundle.putInt(
									"bundle_rec_preload_downloaded_size_image",
									imageDownloaded);
							m.setData(bundle);
							messageHandler.sendMessage(m);
						}

						if (bmp != null) {
							// Pictures get the quality number in front of the encoded URL, so each
							// quality level keeps its own file; a reader must build the same name
							// to find it.
							saveBitmap(bmp, cacheDir
									+ quality
									+ java.net.URLEncoder.encode(imageUrl));
						}
						i++;
					}
				}

			}
		} catch (Exception e) {
			// A ClassCastException from items that are not a LinkedList, or groups that are not a
			// Vector, lands here too and ends all remaining channels.
			e.printStackTrace();
		} finally {
			// Sent whether the loops finish, return early on quality 0 or throw.
			Message m = new Message();
			m.what = 35;
			messageHandler.sendMessage(m);

		}
	}

	/**
	 * Save bitmap to SD card
	 * 
	 * @param bmp
	 *            image to store on SDcard
	 * @param fileName
	 *            path of the file to write
	 */
	static void saveBitmap(Bitmap bmp, String fileName) {
		// compress on a recycled bitmap throws, so a recycled bitmap is skipped; a cancelled worker
		// writes nothing more.
		if (bmp == null || bmp.isRecycled() || Thread.currentThread().isInterrupted())
			return;
		File f = new File(fileName);
		// FileOutputStream truncates an existing file, so a new download replaces the cached copy;
		// try-with-resources closes the stream on every path, including a failed compress.
		try (FileOutputStream fOut = new FileOutputStream(f)) {

			// PNG is lossless, so the value 70 does not change the output; flush runs only when
			// compress reports success.
			if (bmp.compress(Bitmap.CompressFormat.PNG, 70, fOut)) {
				fOut.flush();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download the timelines of the recommend channel, the subscribed
	 * channels and the enabled topics, then store them in the local cache
	 */
	static void fetchTimelines(ImagePreloader preloader, Activity act,
			Handler messageHandler, Account account, boolean loadRecommend,
			boolean loadSubscriptions) {
		// Page size comes from preferences, 20 when unset, and is sent as the count for every
		// source.
		int pageSize = SetupPrefs.getInstance(act).getInt(
				"pref_preload_size_num", 20);
		ObdavioApplication app = ((ObdavioApplication) act.getApplication());
		// whether the start message is still to be sent
		boolean notifyStart;
		// When the recommend channel is loaded it is the named first source; otherwise the first
		// subscription, or failing that the first selected topic, sends message 33, and with
		// neither no 33 is sent.
		if (loadRecommend) {
			Message m = new Message();
			m.what = 33;
			Bundle bundle = new Bundle();
			// Fixed display name, the same string the recommend stage of preloadImages puts in its
			// progress bundles.
			bundle.putString("bundle_rec_preload_name", "\u63a8\u8350");
			m.setData(bundle);
			messageHandler.sendMessage(m);
			// The stored recNewTimestamp goes with the request, so the server sees where the last
			// saved page ended.
			String response = ObdavioService.getRecommendList(
					app.account.userId, app.account.userName,
					app.account.accessToken, app.account.recNewTimestamp, "new",
					"json", "1", "1", String.valueOf(pageSize));
			boolean parsed = false;
			// A null response leaves recommend.result as it was, so preloadImages may walk groups
			// from an earlier run; a body without a result, or one that fails to parse before
			// parsed is set, clears it.
			if (response != null) {
				try {
					JsonObject json = new JsonObject(response);
					String ts = json.optString("ts");
					if (!json.isNull("result")) {
						parsed = true;
						JsonArray result = json.getJsonArray("result");
						StatusGroupList list = StatusGroupList.parseGroupsWithRelated(result);
						preloader.recommend.result = list;
						int size = list.groups.size();
						// Only a non-empty page with a new ts changes the account and the
						// database; an empty page or an unchanged ts keeps the parsed list in
						// memory only.
						if (size > 0 && ts != null
								&& !ts.equals(app.account.recNewTimestamp)) {
							app.account.recNewTimestamp = ts;
							app.account.recTimestamp = ts;
							// The next page follows the count in steps of 20: 15 groups give page
							// 2, 35 give 3, 100 give 6; more than 100 leaves recPage unchanged.
							if (size <= 20) {
								app.account.recPage = 2;
							} else if (size > 20 && size <= 40) {
								app.account.recPage = 3;
							} else if (size > 40 && size <= 60) {
								app.account.recPage = 4;
							} else if (size > 60 && size <= 80) {
								app.account.recPage = 5;
							} else if (size > 80 && size <= 100) {
								app.account.recPage = 6;
							}
							String owner = app.account.userId;
							ArrayList<String> rows = new ArrayList<String>();
							rows.add(result.toString());
							// Old rows are deleted before the insert, so the cache holds only the
							// latest page for this owner.
							ObdavioProviderDao.deleteRecommend(owner, 2, act);
							ObdavioProviderDao.insertRecommendBlocks(rows,
									owner == null ? "sys_name" : owner,
									DateFormatUtils.formatDate(new Date()), 2, 1, act);
							// Persists the new recNewTimestamp so that the next fetch starts after
							// it.
							ObdavioProviderDao.updateUser(
									((ObdavioApplication) act.getApplication()).account,
									act);
						}
					}
				} catch (JsonException e) {
					e.printStackTrace();
				}
				if (!parsed) {
					preloader.recommend.result = null;
				}
			}
			notifyStart = false;
		} else {
			notifyStart = true;
		}
		if (loadSubscriptions) {
			String userName;
			String token;
			// An account named sys_name sends an empty name and token instead of its own.
			if (!"sys_name".equals(app.account.userName)) {
				userName = app.account.userName;
				token = app.account.accessToken;
			} else {
				userName = "";
				token = "";
			}
			// The count is read once before the loop; each request is fetched in list order.
			int count = app.account.subscriptions.items.size();
			for (int i = 0; i < count; i++) {
				SearchRequest req = (SearchRequest) app.account.subscriptions.items
						.get(i);
				if (notifyStart) {
					notifyStart = false;
					Message m = new Message();
					m.what = 33;
					Bundle bundle = new Bundle();
					bundle.putString("bundle_rec_preload_name", req.query);
					m.setData(bundle);
					messageHandler.sendMessage(m);
				}
				// Each request passes its own sinceTs, so subscriptions advance independently of
				// each other and of the recommend channel.
				String response = ObdavioService.getSubscribeTimeline(
						req.query, userName, token, req.sinceTs, "new", "1",
						String.valueOf(pageSize), "json", "1");
				boolean parsed = false;
				if (response != null) {
					try {
						JsonObject json = new JsonObject(response);
						String ts = json.optString("ts");
						if (!json.isNull("result")) {
							parsed = true;
							JsonArray result = json.getJsonArray("result");
							StatusGroupList list = StatusGroupList
									.parseGroupsWithRelated(result);
							req.result = list;
							int size = list.groups.size();
							// Same rule as for the recommend channel: only a non-empty page with a
							// new ts moves sinceTs, maxTs and page and replaces the stored rows.
							if (size > 0 && ts != null
									&& !ts.equals(req.sinceTs)) {
								req.sinceTs = ts;
								req.maxTs = ts;
								if (size <= 20) {
									req.page = 2;
								} else if (size > 20 && size <= 40) {
									req.page = 3;
								} else if (size > 40 && size <= 60) {
									req.page = 4;
								} else if (size > 60 && size <= 80) {
									req.page = 5;
								} else if (size > 80 && size <= 100) {
									req.page = 6;
								}
								String owner = app.account.userId;
								ArrayList<String> rows = new ArrayList<String>();
								rows.add(result.toString());
								ObdavioProviderDao.deleteSubscribe(
										owner == null ? "sys_name" : owner,
										req.query, act);
								ObdavioProviderDao.insertSubscribeBlocks(rows,
										owner == null ? "sys_name" : owner,
										DateFormatUtils.formatDate(new Date()),
										req.query, 1, act);
								// Runs after the insert, with req already carrying the new
								// sinceTs, maxTs and page.
								ObdavioProviderDao.updateSubscribeIndex(
										owner == null ? "sys_name" : owner,
										req, act);
							}
						}
					} catch (JsonException e) {
						e.printStackTrace();
					}
					// As with the recommend channel, a missing or unparsable result clears
					// req.result, while a null response keeps the old one.
					if (!parsed) {
						req.result = null;
					}
				}
			}
		}
		// Selected topics are fetched on every run whatever loadRecommend and loadSubscriptions
		// say.
		int count = preloader.channels.items.size();
		for (int i = 0; i < count; i++) {
			Channel topic = (Channel) preloader.channels.items.get(i);
			if (topic.selected) {
				if (notifyStart) {
					notifyStart = false;
					Message m = new Message();
					m.what = 33;
					Bundle bundle = new Bundle();
					bundle.putString("bundle_rec_preload_name", topic.name);
					m.setData(bundle);
					messageHandler.sendMessage(m);
				}
				// The stored sinceId and maxId of the topic are sent, and the answer moves both.
				String response = ObdavioService.fetchChenbaoPage(
						topic.name, topic.sinceId, topic.maxId, "json", "1",
						String.valueOf(pageSize), "");
				boolean parsed = false;
				if (response != null) {
					try {
						JsonObject json = new JsonObject(response);
						if (!json.isNull("result")) {
							parsed = true;
							JsonArray result = json.getJsonArray("result");
							StatusGroupList list = StatusGroupList
									.parseGroupsWithRelated(result);
							topic.recentStatuses = list;
							int size = list.groups.size();
							// sinceId comes from the first group and maxId from the last; with no
							// ts check here, every non-empty page replaces the stored rows.
							if (size > 0) {
								topic.sinceId = String
										.valueOf(((StatusGroup) list.groups
												.get(0)).main.id);
								topic.maxId = String
										.valueOf(((StatusGroup) list.groups
												.get(size - 1)).main.id);
								// Owner is taken from the account argument, not from app.account
								// as in the other two sources.
								String owner = account.userId;
								ArrayList<String> rows = new ArrayList<String>();
								rows.add(result.toString());
								ObdavioProviderDao.deleteChenbao(
										owner == null ? "sys_name" : owner,
										topic.name, act);
								ObdavioProviderDao.insertChenbaoBlocks(rows,
										owner == null ? "sys_name" : owner,
										DateFormatUtils.formatDate(new Date()),
										topic.name, 1, act);
								ObdavioProviderDao.updateUserIndex(owner, "chenbao",
										topic, act);
							}
						}
					} catch (JsonException e) {
						e.printStackTrace();
					}
					if (!parsed) {
						topic.recentStatuses = null;
					}
				}
			}
		}
	}

	/**
	 * Download the avatars and status images of the loaded timelines and
	 * store them in the cache directory
	 */
	static void preloadImages(ImagePreloader preloader, Activity act,
			Handler messageHandler, boolean loadRecommend,
			boolean loadSubscriptions, int quality) {
		// Mirrors cacheChannelImages for the single recommend request, except that quality 0 only
		// skips this stage instead of leaving the method.
		if (loadRecommend) {
			try {
				StatusGroupList list = preloader.recommend.result;
				if (list != null) {
					preloader.recommend.imageUrls = new ArrayList<String>();
					preloader.recommend.avatarUrls = new ArrayList<String>();
					// quality 0 means no status images, nothing is downloaded then
					boolean skipped = false;
					for (StatusGroup group : (Vector<StatusGroup>) list.groups) {
						String avatarUrl = group.main.user.profileImages.profileUrl;
						if (avatarUrl != null)
							preloader.recommend.avatarUrls.add(avatarUrl);

						ImageUrls urls = null;
						if (!group.main.pictures.hasEmptyUrl()) {
							urls = group.main.pictures;
						} else if (group.main.retweetedStatus != null) {
							if (!group.main.retweetedStatus.pictures.hasEmptyUrl()) {
								urls = group.main.retweetedStatus.pictures;
							}
						}
						// A picture counts only when its ImageUrls has no empty URL and a
						// non-empty profileUrl; the status itself is checked before the retweeted
						// one.
						if (urls != null && !"".equals(urls.profileUrl)) {
							if (quality == 0) {
								skipped = true;
								// break ends URL collection at the first picture, leaving the
								// lists partly filled.
								break;
							}
							String pictureUrl = null;
							switch (quality) {
							case 1:
								pictureUrl = urls.originalUrl;
								break;
							case 2:
								pictureUrl = urls.middleUrl;
								break;
							case 3:
								pictureUrl = urls.thumbnailUrl;
								break;
							}
							if (pictureUrl != null)
								preloader.recommend.imageUrls.add(pictureUrl);
						}
					}
					// When skipped is set no avatars are downloaded either, even those collected
					// before the break.
					if (!skipped) {
						List<String> avatars = preloader.recommend.avatarUrls;
						List<String> images = preloader.recommend.imageUrls;
						int asize = avatars != null ? avatars.size() : 0;
						int isize = images != null ? images.size() : 0;
						int textSize = preloader.recommend.result.groups.size();
						// Same counting as cacheChannelImages: each hundred groups count as one
						// unit already passed, so 250 groups start passed at 2.
						int passed = textSize / 100;
						int total = asize + isize + passed;
						int interval = Math.max(1, total / 100);
						int imageDownloaded = 0;

						if (avatars != null) {
							for (int i = 0; i < asize; i++) {
								String imageUrl = avatars.get(i);
								Bitmap bmp = ImageLoader.downloadBitmap(imageUrl);
								++passed;
								++imageDownloaded;
								if (interval == 0)
									interval = 1;
								if (passed % interval == 0 && passed % 5 == 0) {
									Message m = new Message();
									m.what = 34;
									Bundle bundle = new Bundle();
									bundle.putInt("bundle_rec_preload_total", total);
									bundle.putString("bundle_rec_preload_name",
											"\u63a8\u8350");
									bundle.putInt("bundle_rec_preload_size_image",
											asize + isize);
									bundle.putInt("bundle_rec_preload_size_text",
											textSize);
									bundle.putInt("bundle_rec_preload_increment",
											passed);
									bundle.putInt(
											"bundle_rec_preload_downloaded_size_image",
											imageDownloaded);
									m.setData(bundle);
									messageHandler.sendMessage(m);
								}
								if (bmp != null) {
									// Same file naming as in cacheChannelImages, so an avatar
									// cached by any stage is found under one name.
									saveBitmap(bmp, preloader.cacheDir
											+ URLEncoder.encode(imageUrl));
								}
							}
						}

						if (images != null) {
							for (int i = 0; i < isize; i++) {
								String imageUrl = images.get(i);
								Bitmap bmp = ImageLoader.downloadBitmap(imageUrl);
								++passed;
								++imageDownloaded;
								if (passed % interval == 0 && passed % 3 == 0) {
									Message m = new Message();
									m.what = 34;
									Bundle bundle = new Bundle();
									bundle.putInt("bundle_rec_preload_total", total);
									bundle.putString("bundle_rec_preload_name",
											"\u63a8\u8350");
									bundle.putInt("bundle_rec_preload_size_image",
											asize + isize);
									bundle.putInt("bundle_rec_preload_size_text",
											textSize);
									bundle.putInt("bundle_rec_preload_increment",
											passed);
									bundle.putInt(
											"bundle_rec_preload_downloaded_size_image",
											imageDownloaded);
									m.setData(bundle);
									messageHandler.sendMessage(m);
								}
								if (bmp != null) {
									saveBitmap(bmp, preloader.cacheDir + quality
											+ URLEncoder.encode(imageUrl));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Sent whenever loadRecommend is set, so one run can send up to three 35 messages:
				// here, from cacheChannelImages and from the topic stage.
				Message m = new Message();
				m.what = 35;
				messageHandler.sendMessage(m);
			}
		}
		if (loadSubscriptions) {
			// Reads the subscriptions of the account held by act's application, filled earlier by
			// fetchTimelines.
			preloader.cacheChannelImages(act, messageHandler, quality);
		}
		try {
			// Topic stage runs on every call, even when both flags are false.
			for (Channel topic : (LinkedList<Channel>) preloader.channels.items) {
				if (topic.selected) {
					StatusGroupList list = topic.recentStatuses;
					if (list != null) {
						topic.imageUrls = new ArrayList<String>();
						topic.avatarUrls = new ArrayList<String>();
						for (StatusGroup group : (Vector<StatusGroup>) list.groups) {
							String avatarUrl = group.main.user.profileImages.profileUrl;
							if (avatarUrl != null)
								topic.avatarUrls.add(avatarUrl);

							ImageUrls urls = null;
							if (!group.main.pictures.hasEmptyUrl()) {
								urls = group.main.pictures;
							} else if (group.main.retweetedStatus != null) {
								if (!group.main.retweetedStatus.pictures.hasEmptyUrl()) {
									urls = group.main.retweetedStatus.pictures;
								}
							}
							if (urls != null && !"".equals(urls.profileUrl)) {
								String pictureUrl = null;
								switch (quality) {
								case 0:
									// Returns from preloadImages at the first picture of any
									// selected topic; the finally below still sends 35.
									return;
								case 1:
									pictureUrl = urls.originalUrl;
									break;
								case 2:
									pictureUrl = urls.middleUrl;
									break;
								case 3:
									pictureUrl = urls.thumbnailUrl;
									break;
								}
								if (pictureUrl != null)
									topic.imageUrls.add(pictureUrl);
							}
						}
					}
				}
			}

			for (Channel topic : (LinkedList<Channel>) preloader.channels.items) {
				// Only selected topics with parsed statuses are downloaded; their URL lists come
				// from the pass above.
				if (topic.selected && topic.recentStatuses != null) {
					List<String> avatars = topic.avatarUrls;
					List<String> images = topic.imageUrls;
					int asize = avatars != null ? avatars.size() : 0;
					int isize = images != null ? images.size() : 0;
					int textSize = topic.recentStatuses.groups.size();
					int passed = textSize / 100;
					int total = asize + isize + passed;
					int interval = Math.max(1, total / 100);
					int imageDownloaded = 0;

					if (avatars != null) {
						for (int i = 0; i < asize; i++) {
							String imageUrl = avatars.get(i);
							Bitmap bmp = ImageLoader.downloadBitmap(imageUrl);
							++passed;
							++imageDownloaded;
							if (interval == 0)
								interval = 1;
							if (passed % interval == 0 && passed % 5 == 0) {
								Message m = new Message();
								m.what = 34;
								Bundle bundle = new Bundle();
								bundle.putInt("bundle_rec_preload_total", total);
								bundle.putString("bundle_rec_preload_name",
										topic.name);
								bundle.putInt("bundle_rec_preload_size_image",
										asize + isize);
								bundle.putInt("bundle_rec_preload_size_text",
										textSize);
								bundle.putInt("bundle_rec_preload_increment",
										passed);
								bundle.putInt(
										"bundle_rec_preload_downloaded_size_image",
										imageDownloaded);
								m.setData(bundle);
								messageHandler.sendMessage(m);
							}
							if (bmp != null) {
								saveBitmap(bmp, preloader.cacheDir
										+ URLEncoder.encode(imageUrl));
							}
						}
					}

					if (images != null) {
						for (int i = 0; i < isize; i++) {
							String imageUrl = images.get(i);
							Bitmap bmp = ImageLoader.downloadBitmap(imageUrl);
							++passed;
							++imageDownloaded;
							if (passed % interval == 0 && passed % 3 == 0) {
								Message m = new Message();
								m.what = 34;
								Bundle bundle = new Bundle();
								bundle.putInt("bundle_rec_preload_total", total);
								bundle.putString("bundle_rec_preload_name",
										topic.name);
								bundle.putInt("bundle_rec_preload_size_image",
										asize + isize);
								bundle.putInt("bundle_rec_preload_size_text",
										textSize);
								bundle.putInt("bundle_rec_preload_increment",
										passed);
								bundle.putInt(
										"bundle_rec_preload_downloaded_size_image",
										imageDownloaded);
								m.setData(bundle);
								messageHandler.sendMessage(m);
							}
							if (bmp != null) {
								// Quality prefix again keeps picture files of different qualities
								// apart.
								saveBitmap(bmp, preloader.cacheDir + quality
										+ URLEncoder.encode(imageUrl));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Sent on every call, after the topic stage finishes, returns on quality 0 or throws.
			Message m = new Message();
			m.what = 35;
			messageHandler.sendMessage(m);
		}
	}

	/**
	 * Start pre-loading in a new worker thread, interrupting a running one
	 * 
	 * @param act
	 *            activity whose application holds the account
	 * @param messageHandler
	 *            receives the progress messages
	 * @param channels
	 *            topics to preload
	 * @param loadRecommend true: preload the recommend channel
	 * @param loadSubscriptions true: preload the subscribed channels
	 */
	public final void startPreload(Activity act, Handler messageHandler,
			ChannelList channels, boolean loadRecommend,
			boolean loadSubscriptions) {
		// Set before the new worker starts so both stages see this list.
		this.channels = channels;
		// The old worker is interrupted but not joined, so it may still run beside the new one;
		// within this class only saveBitmap reads the interrupt flag, and it then stops writing
		// files.
		if (worker != null && worker.isAlive())
			worker.interrupt();
		// A new Thread each time, because a Thread can be started only once.
		worker = new Thread(new PreloadTask(this, act, messageHandler,
				loadRecommend, loadSubscriptions));
		worker.start();
	}

	/**
	 * @return true while a preload worker is running
	 */
	public final boolean isPreloading() {
		// worker is never null after construction; false before the first start and after the
		// worker ends.
		return worker.isAlive();
	}

	/**
	 * Interrupt preloading task
	 * @param messageHandler
	 *            receives the finished message
	 */
	public final void cancelPreload(Handler messageHandler) {
		// 35 is sent at once, before the worker stops; the worker's own finally blocks may send
		// further 35 messages afterwards.
		worker.interrupt();
		Message m = new Message();
		m.what = 35;
		messageHandler.sendMessage(m);
	}
}
