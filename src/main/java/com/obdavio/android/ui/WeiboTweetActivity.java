/*
 * Shows one status in full: author avatar, name and relative time, an HTML body with smileys and
 * links, an optional picture, and, when present, the reposted status in a footer with its own
 * picture. onCreate reads the status and its list position from the launching Intent, fills the
 * views, starts GIF downloads on their own threads and starts a TweetStatsTask for the counters.
 * onClick routes taps to the user, comment or forward screens, or starts favourite and like work
 * on background threads, allowing one of each at a time. Those workers and the image loaders are
 * given handler, and handleMessage updates the views by message code, setting a result with the
 * list position when the favourite state changes.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.listener.ImageLongClickListener;
import com.obdavio.android.span.UserLinkSpan;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.ActionResultTask;
import com.obdavio.android.task.FavoriteTask;
import com.obdavio.android.task.ImageDownloadTask;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;

public class WeiboTweetActivity extends AbstractActivity implements View.OnClickListener {
    TextView commentNum;
    TextView forwardNum;
    TextView likeCount;
    TextView dislikeCount;
    /**
     * Like counter behind likeCount; both in-place increments raise it and show 99+ once it passes
     * 99.
     */
    int likeNumber;
    ObdavioApplication app;
    /**
     * Position of this status in the caller's list, read with default 0 and sent back in the
     * result Intent after a favourite change.
     */
    private int tweetPosition;
    /**
     * Passed on as intent_re_count when the comment or forward list is opened, using the value
     * held at tap time.
     */
    int commentCount;
    int forwardCount;
    private ImageView backButton, logo, dislikeButton, likeButton;
    private TextView nickname, body, time, footerText, shade,bodyProgress,footerProgress;
    private RelativeLayout commentLayout, forwardLayout;
    private ImageView favoriteButton;
    private RelativeLayout header, footer;
    private ImageView bodyImage, footerImage;
    private WebView bodyWebView, footerWebView;
    private ProgressBar bodyLoading, footerLoading;
    /**
     * Set once a like is applied; onClick ignores further like taps while it is true, and nothing
     * here clears it.
     */
    private boolean liked;
    StatusGroup tweet;
    private SmileyHelper smileyHelper;
    /**
     * Worker threads are kept so that a new request starts only when the previous one is absent or
     * finished; taps during a running request are dropped.
     */
    private Thread likeThread;
    private Thread favouriteThread;
    private ImageView separator;
    private LinearLayout footerRight;
    private boolean inFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_detail);
        backButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_back);
        header = (RelativeLayout) findViewById(R.id.relativelayout_list_item_header);
        logo = (ImageView) findViewById(R.id.imageview_list_item_logo);
        nickname = (TextView) findViewById(R.id.textview_list_item_nickname);
        time = (TextView) findViewById(R.id.textview_list_item_time);
        body = (TextView) findViewById(R.id.textview_list_item_body);
        bodyImage = (ImageView) findViewById(R.id.imageview_list_item_body);
        bodyWebView = (WebView) findViewById(R.id.webview_list_item_body);
        footer = (RelativeLayout) findViewById(R.id.relativelayout_list_item_footer);
        footerText = (TextView) findViewById(R.id.textview_list_item_footer);
        footerImage = (ImageView) findViewById(R.id.imageview_list_item_footer);
        footerWebView = (WebView) findViewById(R.id.webview_list_item_footer);
        bodyLoading = (ProgressBar) findViewById(R.id.progressbar_gif_loading_body);
        footerLoading = (ProgressBar) findViewById(R.id.progressbar_gif_loading_footer);
        commentLayout = (RelativeLayout) findViewById(R.id.relativelayout_list_item_obdavio_detail_footer_left_comment);
        forwardLayout = (RelativeLayout) findViewById(R.id.relativelayout_list_item_obdavio_detail_footer_left_forward);
        favoriteButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_favorite);
        commentNum = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_comment_num);
        forwardNum = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_forward_num);
        dislikeButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_dislike);
        likeButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_like);
        dislikeCount = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_dislike_num);
        likeCount = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_like_num);
        separator = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_seprator);
        footerRight = (LinearLayout) findViewById(R.id.linearlayout_list_item_obdavio_detail_footer_right);
        bodyProgress = (TextView) findViewById(R.id.textview_progress_body);
        footerProgress = (TextView) findViewById(R.id.textview_progress_footer);
       
        backButton.setOnClickListener(this);
        logo.setOnClickListener(this);
        nickname.setOnClickListener(this);
        header.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        // The launching Intent must carry intent_tweet, because tweet.main is dereferenced
        // throughout with no null check.
        tweet = (StatusGroup) getIntent().getSerializableExtra("intent_tweet");
        tweetPosition = getIntent().getIntExtra("intent_tweet_position",0);
        app = (ObdavioApplication) getApplication();
        smileyHelper = new SmileyHelper(this);
        shade = (TextView) findViewById(R.id.textview_list_item_shade);
        // A status that is already favourited also hides the separator and the right-hand footer
        // block; case 77 only swaps the icon, so they stay hidden after removal.
        if (tweet.main.favorited) {
            favoriteButton.setImageResource(R.drawable.bt_favorite_true);
            separator.setVisibility(View.GONE);
            footerRight.setVisibility(View.GONE);
        }else {
            favoriteButton.setImageResource(R.drawable.bt_favorite);
        }
        // Footer, web views and spinners start hidden, with placeholder images set; the branches
        // below reveal only what this status needs.
        footer.setVisibility(View.GONE);
        bodyWebView.setVisibility(View.GONE);
        footerWebView.setVisibility(View.GONE);
        bodyLoading.setVisibility(View.GONE);
        footerLoading.setVisibility(View.GONE);
        bodyImage.setImageResource(R.drawable.bg_logo);
        footerImage.setImageResource(R.drawable.bg_logo);
        logo.setImageResource(R.drawable.bg_logo);
        shade.setVisibility(View.GONE);
        // The avatar loads asynchronously through handler, so the bg_logo placeholder set just
        // above stays until the image arrives.
        ImageLoader.getInstance().loadImageForRequest(this, handler, logo, tweet.main.user.profileImages, 0);
        nickname.setText(tweet.main.user.screenName);
        time.setText(DateUtils.getRelativeTimeSpanString(this, new Date(tweet.main.createdAt).getTime()));
        // The body is set in two passes: fromHtml turns markup into spans, then smileyHelper
        // converts smiley codes in that result, and the second setText replaces the first.
        body.setText(Html.fromHtml(tweet.main.text));
        body.setText(smileyHelper.toSpannable(body.getText()));
        body.setTextSize(app.fontSize);
        // Without this movement method, link spans in the body would not respond to taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        // A picture is shown only when hasEmptyUrl is false; otherwise bodyImage keeps its
        // placeholder.
        if (!tweet.main.pictures.hasEmptyUrl()) {
            // A GIF goes to a WebView after download: the static image is hidden, the spinner and
            // progress text are shown, and an ImageDownloadTask of type 1 runs on a new thread;
            // cases 75 and 79 of handleMessage finish the swap.
            if (ImageLoader.isGifUrl(tweet.main.pictures.middleUrl)) {
                bodyImage.setVisibility(View.GONE);
                bodyLoading.setVisibility(View.VISIBLE);
                bodyProgress.setVisibility(View.VISIBLE);
                inFooter = false;
                new Thread(new ImageDownloadTask(tweet.main.pictures.middleUrl, 1, this)).start();
                bodyWebView.setOnLongClickListener(new ImageLongClickListener(tweet.main.pictures,true,this));
            } else {
                // A non-GIF loads straight into bodyImage through ImageLoader; its long-click
                // listener gets false where the GIF path passes true.
                bodyWebView.setVisibility(View.GONE);
                bodyImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadImageWithQuality(this, handler, bodyImage, tweet.main.pictures, 4);
                bodyImage.setOnLongClickListener(new ImageLongClickListener(tweet.main.pictures,false,this));
            }
        }
        // The footer appears only when the status has a repost and that repost has text.
        if (tweet.main.retweetedStatus != null && tweet.main.retweetedStatus.text != null) {
            footer.setVisibility(View.VISIBLE);
            // Name and text are joined as "name : text" before HTML and smiley conversion, so the
            // name is at the start of the result and the span below covers characters 0 to
            // screenName.length(); for a five-letter name that is 0 to 5.
            SpannableStringBuilder retweetText = smileyHelper.toSpannable(Html.fromHtml(tweet.main.retweetedStatus.user.screenName + " : " + tweet.main.retweetedStatus.text));
            retweetText.setSpan(new UserLinkSpan(tweet.main.retweetedStatus.user, this), 0, tweet.main.retweetedStatus.user.screenName.length(),
                             Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            footerText.setText(retweetText);
            footerText.setTextSize(app.fontSize);
            footerText.setMovementMethod(LinkMovementMethod.getInstance());
            if (!tweet.main.retweetedStatus.pictures.hasEmptyUrl()) {
                if (ImageLoader.isGifUrl(tweet.main.retweetedStatus.pictures.middleUrl)) {
                    footerLoading.setVisibility(View.VISIBLE);
                    footerImage.setVisibility(View.GONE);
                    footerProgress.setVisibility(View.VISIBLE);
                    inFooter = true;
                    // Type 2 marks the footer picture, so case 75 reveals footerWebView; when body
                    // and repost both hold GIFs, two downloads run at once.
                    new Thread(new ImageDownloadTask(tweet.main.retweetedStatus.pictures.middleUrl, 2, this)).start();
                    footerWebView.setOnLongClickListener(new ImageLongClickListener(tweet.main.retweetedStatus.pictures,true,this));
                } else {
                    footerImage.setOnLongClickListener(new ImageLongClickListener(tweet.main.retweetedStatus.pictures,false,this));
                    footerWebView.setVisibility(View.GONE);
                    footerImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadImageWithQuality(this, handler, footerImage, tweet.main.retweetedStatus.pictures, 4);
                }
            }
        }
        // Started after every view is bound; it is given this activity and an empty argument
        // array.
        new TweetStatsTask(this).execute(new String[0]);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids without a case, such as the header's, get no action here.
        switch (v.getId()) {
            case R.id.imageview_list_item_obdavio_detail_back:
                finish();
                break;
            case R.id.textview_list_item_nickname:
            case R.id.imageview_list_item_logo:
                Intent intent = new Intent(this, UserInfoOtherActivity.class);
                intent.putExtra("intent_user", tweet.main.user);
                startActivity(intent);
                break;
            case R.id.relativelayout_list_item_obdavio_detail_footer_left_comment:
                // Comment and forward lists need a logged-in account; otherwise the login dialog
                // is shown and nothing is opened.
                if (app.account.loggedIn) {
                    Intent commentIntent = new Intent(this, ListCommentActivity.class);
                    commentIntent.putExtra("intent_tweet", tweet);
                    commentIntent.putExtra("intent_re_count", commentCount);
                    startActivity(commentIntent);
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.relativelayout_list_item_obdavio_detail_footer_left_forward:
                if (app.account.loggedIn) {
                    Intent forwardIntent = new Intent(this, ListForwardActivity.class);
                    forwardIntent.putExtra("intent_tweet", tweet);
                    forwardIntent.putExtra("intent_re_count", forwardCount);
                    startActivity(forwardIntent);
                }else {
                    showLoginDialog();
                }
                break;
            case R.id.imageview_list_item_obdavio_detail_footer_left_favorite:
            	// The click is logged before the login check, so logged-out taps are counted too.
            	StatisticsReporter.logClick("favourite");
                if (app.account.loggedIn) {
                    // The choice follows the current favorited flag, which changes only when
                    // handleMessage gets 39 or 77; a tap while the worker still runs is dropped
                    // inside setFavourite.
                    if (tweet.main.favorited) {
                        setFavourite(false);
                    }else {
                        setFavourite(true);
                    }
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.imageview_list_item_obdavio_detail_footer_left_like:
                // Logged-in likes go through likeTweet and show only once case 38 reports success;
                // logged-out likes update the counter and icon at once, with no request made.
                if (app.account.loggedIn) {
                    if (!liked) {
                        likeTweet(1);
                    }
                } else if (!liked) {
                    int like = ++likeNumber;
                    // The display caps at two digits: 99 shows as 99 and 100 shows as 99+.
                    likeCount.setText(like > 99 ? "99+" : String.valueOf(like));
                    likeButton.setImageResource(R.drawable.bt_like_pressed);
                    liked = true;
                    likeCount.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imageview_list_item_obdavio_detail_footer_left_dislike:
                // Confirmation dialog: the positive button runs TweetDislikeClickListener, while
                // the negative button and cancelling go to the two dismiss listeners, each given
                // this activity.
                AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("是否要删除此条微博")
                .setPositiveButton("是", new TweetDislikeClickListener(this)).
                setOnCancelListener(new WeiboTweetDismissCancelListener(this)).setNegativeButton("否", new WeiboTweetDismissClickListener(this)).create();
                dialog.show();
                break;
        }
    }

    /**
     * add selects adding or removing in FavoriteTask. Without a network only message 72 is posted
     * to handler; with one, a new worker starts unless the previous one is still alive, in which
     * case the call does nothing.
     */
    private void setFavourite(boolean add) {
        if (AppUtils.isNetworkAvailable(this)) {
            if (favouriteThread == null || !favouriteThread.isAlive()) {
                favouriteThread = new Thread(new FavoriteTask(this,handler, String.valueOf(tweet.main.id),add));
                favouriteThread.start();
            }
        } else {
            // no network available
            Message msg = new Message();
            msg.what = 72;
            handler.sendMessage(msg);
        }
    }

    /**
     * type is passed to ActionResultTask with the status id and author id, and onClick passes 1; a
     * request that is still running makes the call a no-op.
     */
    void likeTweet(int type) {
        if (likeThread == null || !likeThread.isAlive()) {
            likeThread = new Thread(new ActionResultTask(this, handler, type, tweet.main.id, tweet.main.user.id));
            likeThread.start();
        }
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 38:
                // Only a value of 1 under bundle_rec_content counts as success; any other value
                // leaves the counter and liked unchanged, so the user can tap again.
                int success = message.getData().getInt("bundle_rec_content");
                if (success == 1) {
                    // The count loaded by TweetStatsTask goes up by one: "41" becomes "42".
                    int like = ++likeNumber;
                    likeCount.setText(like > 99 ? "99+" : String.valueOf(like));
                    likeButton.setImageResource(R.drawable.bt_like_pressed);
                    liked = true;
                    likeCount.setVisibility(View.VISIBLE);
                }
                break;
            case 39:
            {
                // Favourite added: icon and flag are updated, and result code 105 with the
                // position lets the caller refresh its row. A later removal replaces it with 106,
                // since only the last setResult call is returned.
                Toast.makeText(this, R.string.favourite_success, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite_true);
                tweet.main.favorited = true;
                Intent intent = new Intent();
                intent.putExtra("intent_tweet_position",tweetPosition);
                setResult(105, intent);
            }
            break;
            case 77:
            {
                Toast.makeText(this, R.string.favourite_delete_success, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite);
                tweet.main.favorited = false;
                Intent intent = new Intent();
                intent.putExtra("intent_tweet_position",tweetPosition);
                setResult(106, intent);
            }
            break;
            case 78:
                // Removal failed, so the filled icon is restored and favorited stays true.
                Toast.makeText(this, R.string.favourite_delete_failed, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite_true);
                break;
            case 40:
                // Adding failed, so the empty icon is restored and favorited stays false.
                Toast.makeText(this, R.string.favourite_failed, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite);
                break;
			case 75: {
				// obj holds the downloaded GIF's location as a String, which the WebView loads
				// directly before its spinner and progress text are hidden.
				String gifUrl = (String) message.obj;
				// ImageDownloadTask puts its type in arg1: 2 is the retweet footer, 1 the body.
				if (message.arg1 == 2) {
					footerWebView.setVisibility(View.VISIBLE);
					footerWebView.loadUrl(gifUrl);
					footerLoading.setVisibility(View.GONE);
					footerProgress.setVisibility(View.GONE);
				} else {
					bodyWebView.setVisibility(View.VISIBLE);
					bodyWebView.loadUrl(gifUrl);
					bodyLoading.setVisibility(View.GONE);
					bodyProgress.setVisibility(View.GONE);
				}
			}
			break;
			case 79: {
				// The progress text goes to both labels because the message does not say which
				// download it belongs to; a label that is GONE shows nothing, but with two GIFs
				// loading both show the latest value.
				String progress = (String) message.obj;
				bodyProgress.setText(progress);
				footerProgress.setText(progress);
			}
			break;
        }
    }


}
