/*
 * Shows one status in full and lists related statuses beneath it. The status is shown in a header
 * view inside the related ListView: author avatar and name, relative time, HTML text with smileys
 * and links, and a picture. GIFs go through ImageDownloadTask into a WebView, and other images go
 * through ImageLoader into an ImageView. For a retweet with text, the original status is shown.
 * Like and favourite requests run one at a time on background threads. They report back through
 * the handler, and handleMessage updates the footer buttons and counters. On a favourite change,
 * handleMessage also sets the activity result with the status's list position for the calling
 * screen.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.ObdavioDetailAdapter;
import com.obdavio.android.listener.ImageLongClickListener;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.Range;
import com.obdavio.android.model.Status;
import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.task.ActionResultTask;
import com.obdavio.android.task.FavoriteTask;
import com.obdavio.android.task.ImageDownloadTask;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SmileyHelper;

import java.util.Date;

/***
 * 微博详情界面，显示微博的具体内容和相关微博
 * 
 * 
 */
public class TweetRelateActivity extends AbstractActivity implements View.OnClickListener, AbsListView.OnScrollListener
{
    /**
     * 布局控件
     */
    private RelativeLayout         commentLayout;
    /**
     * Tapping this layout opens the forward list when the user is logged in.
     */
    private RelativeLayout         forwardLayout;
    private ImageView              favoriteButton;
    private ImageView              likeButton;
    private ImageView              dislikeButton;
    /**
     * These counter views have package access; this class itself only writes the like count.
     */
    TextView                       dislikeCountView;
    TextView                       likeCountView;
    TextView                       commentCountView;
    TextView                       forwardCountView;
    /**
     * 转发数量
     */
    int                            forwardCount;
    /**
     * 评论数量
     */
    int                            commentCount;
    /**
     * 赞数量
     */
    int                            likeNumber;
    /**
     * 微博相关列表
     */
    private ListView               relateList;
    /**
     * 详细介绍的适配器
     */
    private ObdavioDetailAdapter   relateAdapter;
    /**
     * 显示更多按钮的控件
     */
    private TextView               moreView;
    /**
     * 微博数据
     */
    StatusGroup                    tweet;
    /**
     * 当前显示的微博
     */
    Status                         tweetItem;
    /**
     * ObdavioApplication对象
     */
    ObdavioApplication             app;

    /**
     * 返回按钮
     */
    private ImageView              backButton;
    /**
     * 昵称控件
     */
    private TextView               nicknameView;
    /**
     * 时间控件
     */
    private TextView               timeView;
    /**
     * 内容控件
     */
    private TextView               bodyView;
    /**
     * 图标控件
     */
    private ImageView              logoView;
    /**
     * 微博图片控件
     */
    private ImageView              bodyPicView;
    /**
     * gif图像控件
     */
    private WebView                gifView;
    /**
     * 进度条
     */
    private ProgressBar            progressBar;
    /**
     * 进度文字
     */
    private TextView               progressText;

    /**
     * 赞操作的线程
     */
    private Thread                 likeThread;
    /**
     * 收藏操作的线程
     */
    private Thread                 favouriteThread;
    /**
     * The list position from the "intent_tweet_position" extra, echoed back in the result intent
     * after a favourite change.
     */
    private int                    tweetPosition;
    /**
     * 布局填充器
     */
    private LayoutInflater         inflater;
    /**
     * Converts the text produced by Html.fromHtml into a spannable with smileys for the body view.
     */
    private SmileyHelper           textParser;
    /**
     * 相关类型
     */
    private int                    relateType;
    /**
     * 是否是赞状态
     */
    private boolean                liked      = false;
    /**
     * 滚动状态
     */
    private Range                  scrollState= new Range();

    /**
     * 加载相关信息
     * 
     * @param type 类型
     */
    void likeTweet(int type)
    {
        // A new like request starts only when no earlier one is still running, so taps during a
        // request are dropped. It sends the status id and its author's id.
        if (likeThread == null || !likeThread.isAlive())
        {
            likeThread = new Thread(new ActionResultTask(this, handler, type, tweetItem.id,
                tweetItem.user.id));
            likeThread.start();
        }
    }

    /**
     * 请求收藏微博
     * 
     * @param favour 是否收藏
     */
    private void requestFavourite(boolean favour)
    {
        // The network is checked first; when offline, no request is made and message 72 goes to
        // the handler instead.
        if (AppUtils.isNetworkAvailable(this))
        {
            // As with likes, only one favourite request runs at a time, and extra taps while it is
            // alive are ignored.
            if (favouriteThread == null || !favouriteThread.isAlive())
            {
                // FavoriteTask takes the status id as a string.
                String id = String.valueOf(tweetItem.id);
                favouriteThread = new Thread(new FavoriteTask(this, handler, id, favour));
                favouriteThread.start();
            }
        }
        else
        {
            Message msg = new Message();
            msg.what = 72;
            handler.sendMessage(msg);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obdavio.android.ui.AbstractActivity#handleMessage (android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 38:
            {
                // A value of 1 means the like was accepted. The counter goes up by one locally,
                // e.g. "2" becomes "3".
                int succeed = msg.getData().getInt("bundle_rec_content");
                if (succeed == 1)
                {
                    // The counter is capped only in display: at 100 and above the text reads
                    // "99+", while likeNumber keeps counting.
                    int num = ++likeNumber;
                    likeCountView.setText(num > 99 ? "99+" : num + "");
                    likeButton.setImageResource(R.drawable.bt_like_pressed);
                    // liked is never reset, so a status can be liked at most once per screen
                    // instance.
                    liked = true;
                    likeCountView.setVisibility(View.VISIBLE);
                }
            }
                break;
            // Favouriting succeeded, so the icon, the item's flag and the result change together.
            // Result code 105 carries the position so the caller can update its copy.
            case 39:
            {
                Toast.makeText(this, R.string.favourite_success, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite_true);
                tweetItem.favorited = true;
                Intent intent = new Intent();
                intent.putExtra("intent_tweet_position", tweetPosition);
                this.setResult(105, intent);
            }
                break;
            // On failure the icon is set back to not-favourited and the flag is left unchanged.
            case 40:
            {
                Toast.makeText(this, R.string.favourite_failed, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite);
            }
                break;
            // Removal succeeded; result code 106 with the same position replaces any earlier
            // result, so only the last change made before closing reaches the caller.
            case 77:
            {
                Toast.makeText(this, R.string.favourite_delete_success, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite);
                tweetItem.favorited = false;
                Intent intent = new Intent();
                intent.putExtra("intent_tweet_position", tweetPosition);
                this.setResult(106, intent);
            }
                break;
            // A failed removal puts the favourited icon back.
            case 78:
            {
                Toast.makeText(this, R.string.favourite_delete_failed, Toast.LENGTH_SHORT).show();
                favoriteButton.setImageResource(R.drawable.bt_favorite_true);
            }
                break;
            // Code 63 supplies a fresh StatusGroup; only a non-empty related list replaces the
            // adapter and reveals the "more" view, while an empty one leaves the current list as
            // it is.
            case 63:
            {
                StatusGroup group = (StatusGroup) msg.obj;
                if (group.related.size() > 0)
                {
                    moreView.setVisibility(View.VISIBLE);
                    relateAdapter = new ObdavioDetailAdapter(this, handler, group.related);
                    relateList.setAdapter(relateAdapter);
                }
            }
                break;
            case 75:
            {
                // Code 75 delivers the downloaded GIF's location; the progress widgets give way to
                // the WebView that loads it.
                String path = (String) msg.obj;
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);
                gifView.loadUrl(path);
            }
                break;
            case 79:
            {
                // Code 79 updates the download progress text under the GIF.
                progressText.setText((String) msg.obj);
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
        // 点击返回按钮
            case R.id.imageview_list_item_obdavio_detail_back:
            {
                finish();
                finish();
            }
                break;
            // 跳转到评论的列表界面
            case R.id.relativelayout_list_item_obdavio_detail_footer_left_comment:
            {
                // Comment, forward and favourite all require login, and a logged-out user gets the
                // login dialog instead.
                if (app.account.loggedIn == false)
                {
                    showLoginDialog();
                    return;
                }
                // The comment list receives a new StatusGroup whose main is the shown status, plus
                // the current comment count.
                Intent intent = new Intent(this, ListCommentActivity.class);
                StatusGroup group = new StatusGroup();
                group.main = tweetItem;
                intent.putExtra("intent_tweet", group);
                intent.putExtra("intent_re_count", commentCount);
                startActivity(intent);
            }
                break;
            // 跳转到转发的列表界面
            case R.id.relativelayout_list_item_obdavio_detail_footer_left_forward:
            {
                if (app.account.loggedIn == false)
                {
                    showLoginDialog();
                    return;
                }
                // Forward list hand-off mirrors the comment case, passing forwardCount instead.
                Intent intent = new Intent(this, ListForwardActivity.class);
                StatusGroup group = new StatusGroup();
                group.main = tweetItem;
                intent.putExtra("intent_tweet", group);
                intent.putExtra("intent_re_count", forwardCount);
                startActivity(intent);
            }
                break;
            // 收藏
            case R.id.imageview_list_item_obdavio_detail_footer_left_favorite:
            {
                if (app.account.loggedIn == false)
                {
                    showLoginDialog();
                    return;
                }
                // The request direction follows the current flag, which changes only when success
                // codes 39 or 77 arrive, so repeated taps before a reply send the same direction.
                if (tweetItem.favorited)
                {
                    this.requestFavourite(false);
                }
                else
                {
                    this.requestFavourite(true);
                }
            }
                break;
            // 删除
            case R.id.imageview_list_item_obdavio_detail_footer_left_dislike:
            {
                // Deletion asks for confirmation; RelateDislikeClickListener handles "yes", and
                // the dismiss listeners handle "no" and back-button cancel.
                new AlertDialog.Builder(this).setMessage("是否要删除此条微博").setPositiveButton("是",
                    new RelateDislikeClickListener(this))
                        .setOnCancelListener(new DismissCancelListener(this))
                        .setNegativeButton("否", new DismissClickListener(this)).show();
            }
                break;
            // 赞
            case R.id.imageview_list_item_obdavio_detail_footer_left_like:
            {
                // A logged-out like only changes the counter and icon locally and sends nothing. A
                // logged-in like sends a request, and the view changes only when code 38 reports
                // success.
                if (app.account.loggedIn == false && !liked)
                {
                    int num = ++likeNumber;
                    likeCountView.setText(num > 99 ? "99+" : num + "");
                    likeButton.setImageResource(R.drawable.bt_like_pressed);
                    liked = true;
                    likeCountView.setVisibility(View.VISIBLE);
                }
                else if (!liked) this.likeTweet(1);
            }
                break;
            case R.id.imageview_list_item_obdavio_detail_logo:
            case R.id.textview_list_item_obdavio_detail_nickname:
            {
                // Tapping either the avatar or the nickname opens the author's profile with
                // tweetItem.user.
                Intent intent = new Intent(this, UserInfoOtherActivity.class);
                intent.putExtra("intent_user", tweetItem.user);
                startActivity(intent);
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
        setContentView(R.layout.obdavio_detail);
        app = (ObdavioApplication) this.getApplication();
        inflater = LayoutInflater.from(this);
        relateList = (ListView) findViewById(R.id.listview_list_item_obdavio_detail_relate_body);
        // The header is inflated without a parent and added before setAdapter, which older Android
        // versions require for header views.
        View headView = inflater.inflate(R.layout.obdavio_detail_item_header, null);
        relateList.addHeaderView(headView);
        backButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_back);
        nicknameView = (TextView) headView
                .findViewById(R.id.textview_list_item_obdavio_detail_nickname);
        timeView = (TextView) headView.findViewById(R.id.textview_list_item_obdavio_detail_time);
        bodyView = (TextView) headView
                .findViewById(R.id.textview_list_item_obdavio_detail_main_body);
        logoView = (ImageView) headView.findViewById(R.id.imageview_list_item_obdavio_detail_logo);
        bodyPicView = (ImageView) headView
                .findViewById(R.id.imageview_list_item_obdavio_detail_main_body);
        gifView = (WebView) headView.findViewById(R.id.webview_list_item_obdavio_detail_main_body);
        progressBar = (ProgressBar) headView.findViewById(R.id.progressbar_gif_loading);
        progressText = (TextView) headView.findViewById(R.id.textview_progress);
        commentLayout = (RelativeLayout) findViewById(R.id.relativelayout_list_item_obdavio_detail_footer_left_comment);
        forwardLayout = (RelativeLayout) findViewById(R.id.relativelayout_list_item_obdavio_detail_footer_left_forward);
        favoriteButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_favorite);
        dislikeButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_dislike);
        likeButton = (ImageView) findViewById(R.id.imageview_list_item_obdavio_detail_footer_left_like);
        dislikeCountView = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_dislike_num);
        likeCountView = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_like_num);
        commentCountView = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_comment_num);
        forwardCountView = (TextView) findViewById(R.id.textview_list_item_obdavio_detail_footer_left_forward_num);
        moreView = (TextView) headView.findViewById(R.id.textview_list_item_obdavio_detail_more);
        textParser = new SmileyHelper(this);

        // The tweet extra is required; tweet.main and tweet.related are dereferenced with no null
        // check.
        tweet = (StatusGroup) this.getIntent().getSerializableExtra("intent_tweet");
        relateType = this.getIntent().getIntExtra("intent_more_relate_type", 2);
        tweetPosition = this.getIntent()
                .getIntExtra("intent_tweet_position", 0);
        // 转发的微博显示原微博
        if (tweet.main.retweetedStatus != null && tweet.main.retweetedStatus.text != null)
        {
            // A retweet shows the original status, but only when the original has text; otherwise
            // the wrapper itself is shown.
            tweetItem = tweet.main.retweetedStatus;
        }
        else tweetItem = tweet.main;
        if (tweet.related.size() > 0) moreView.setVisibility(View.VISIBLE);
        else moreView.setVisibility(View.GONE);

        // 设置数据
        if (tweetItem != null)
        {
            // Only profileUrl is filled in, so the avatar request has no other picture URLs.
            ImageUrls urls = new ImageUrls();
            urls.profileUrl = tweetItem.user.profileImages.profileUrl;
            ImageLoader.getInstance().loadImageForRequest(this, handler, logoView, urls, 0);
            if (tweetItem.favorited) favoriteButton.setImageResource(R.drawable.bt_favorite_true);
            else favoriteButton.setImageResource(R.drawable.bt_favorite);
            nicknameView.setText(tweetItem.user.screenName);
            // createdAt is used as a millisecond timestamp and rendered relative to now, such as
            // "5 minutes ago".
            Date time = new Date(tweetItem.createdAt);
            CharSequence formatTime = DateUtils.getRelativeTimeSpanString(this, time.getTime());

            timeView.setText(formatTime);
            // HTML is parsed first, and then smileys are applied to the parsed text; reversing the
            // order would lose the spans from one step or the other.
            bodyView.setText(Html.fromHtml(tweetItem.text));
            bodyView.setText(textParser.toSpannable(bodyView.getText()));
            bodyView.setTextSize(app.fontSize);
            // LinkMovementMethod makes the links in the body respond to taps.
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
            // The picture area is filled only when hasEmptyUrl reports false; otherwise both
            // picture views keep their layout state.
            if (!tweetItem.pictures.hasEmptyUrl())
            {
                // 是否GIF后缀的URL
                if (ImageLoader.isGifUrl(tweetItem.pictures.middleUrl))
                {
                    // The GIF path shows the progress widgets and downloads on its own thread;
                    // codes 79 and 75 then update the progress and load gifView.
                    bodyPicView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    new Thread(new ImageDownloadTask(tweetItem.pictures.middleUrl,
                        1, this)).start();
                    gifView.setOnLongClickListener(new ImageLongClickListener(tweetItem.pictures,
                        true, this));
                }
                // 普通jpg图片
                else
                {
                    // A static image is shown in bodyPicView at quality 4, with a long-click
                    // listener flagged false instead of true.
                    gifView.setVisibility(View.GONE);
                    bodyPicView.setVisibility(View.VISIBLE);
                    bodyPicView.setOnClickListener(this);
                    ImageLoader.getInstance().loadImageWithQuality(this, handler, bodyPicView,
                        tweetItem.pictures, 4);
                    bodyPicView.setOnLongClickListener(new ImageLongClickListener(
                        tweetItem.pictures, false, this));
                }
            }
        }
        // The same adapter instance is also registered as the item click listener below.
        relateAdapter = new ObdavioDetailAdapter(this, handler, tweet.related);
        relateList.setAdapter(relateAdapter);
        backButton.setOnClickListener(this);
        this.logoView.setOnClickListener(this);
        this.nicknameView.setOnClickListener(this);
        // 设置列表项监听
        relateList.setOnItemClickListener(relateAdapter);
        commentLayout.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        forwardLayout.setOnClickListener(this);

        // The stats task starts last, after every view and listener is set up, and it receives no
        // arguments.
        new TweetRelatedStatsTask(this).execute(new String[0]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android .widget.AbsListView, int, int,
     * int)
     */
    @Override
    public void onScroll(AbsListView listView, int first, int visible, int total)
    {
        switch (listView.getId())
        {
            case R.id.listview_list:
            {
                // start is the last visible index. For example first=3, visible=5, total=20 gives
                // start=7, imageLoadState.firstVisible=2, imageLoadState.lastVisible=8 and end=20.
                scrollState.start = first + visible - 1;
                // At the top of the list the first index is kept as 0; otherwise the range extends
                // one item above the first visible one.
                if (first == 0) app.imageLoadState.firstVisible = first;
                else app.imageLoadState.firstVisible = first - 1;

                // When the last visible item is the final one, the range is not extended past it;
                // for example, first=15, visible=5, total=20 gives lastVisible=19.
                if (scrollState.start == total - 1) app.imageLoadState.lastVisible = scrollState.start;
                else app.imageLoadState.lastVisible = scrollState.start + 1;

                // end records the total item count seen at this scroll event.
                scrollState.end = total;
            }
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged (android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState)
    {

    }

}
