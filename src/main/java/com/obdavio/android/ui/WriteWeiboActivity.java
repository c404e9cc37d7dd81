/*
 * Runs the compose screen, which posts a status or, when launched with flag 5, a reply to a
 * comment. onCreate prefills the editor according to the intent's flag and wires every toolbar
 * view to onClick. It also hands the handler to a text watcher; handleMessage then turns the limit
 * messages into the counter colour and the send-button state. A picture arrives through
 * onActivityResult from the camera or a picker and sets hasImage and imagePath, which
 * SendWeiboTask reads when posting. The emoticon panel is a grid in landscape and a paged layout
 * in portrait, and emoticonPanelShown records whether it is open.
 */
package com.obdavio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.SmileyAdapter;
import com.obdavio.android.model.Comment;
import com.obdavio.android.model.User;
import com.obdavio.android.model.Status;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.util.SmileyHelper;
import com.obdavio.android.util.TextLengthUtils;
import com.obdavio.android.widget.ScrollLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Activity for writing weibo message.
 */
public class WriteWeiboActivity extends ScrollActivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView titleText;
	private ImageView sendButton;
	private TextView contentNumber;
	private ImageView previewImage;
	private ImageView cameraButton;
	private ImageView photoButton;
	private ImageView emotionButton;
	private ImageView atMeButton;
	private EditText editText;
	private RelativeLayout emoticonGrid;
	private RelativeLayout emoticonIndexLayout;
	private GridView emoticonHorizontal;
	private RelativeLayout emoticonVertical;
	private boolean emoticonPanelShown;
	/**
	 * Created in onCreate and shared with ImeDoneListener, which hides the keyboard through it.
	 */
	InputMethodManager inputMethodManager;
	/**
	 * The file the camera is told to write to. It is set just before the camera is launched and
	 * read back when request code 1 returns RESULT_OK.
	 */
	private File cameraFile;
	/**
	 * Path of the accepted picture, which SendWeiboTask uploads when hasImage is true. Both fields
	 * are set together, and only after a picture passes the checks in onActivityResult.
	 */
	String imagePath;
	boolean hasImage;
	/**
	 * Launch mode read from the intent in onCreate. Values 1 to 5 prefill the editor in different
	 * ways, and 5 also makes the send button post a comment reply instead of a status.
	 */
	private int flag;
	/**
	 * This field, comment and tweet are filled only in reply mode (flag 5), from the comment
	 * extra.
	 */
	User user;
	Comment comment;
	Status tweet;
	ObdavioApplication app;
	
	private final String tag = "WriteWeiboActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pairs with logRequestBack in finish, so every open of the screen has a matching leave.
		StatisticsReporter.logRequest("write_weibo");
		setContentView(R.layout.write_weibo);
		app = (ObdavioApplication) getApplication();
		backButton = (ImageView) findViewById(R.id.imageview_write_weibo_back);
		sendButton = (ImageView) findViewById(R.id.imageview_write_weibo_send);
		contentNumber = (TextView) findViewById(R.id.textview_write_weibo_content_number);
		previewImage = (ImageView) findViewById(R.id.imageview_write_weibo_footer_toolbar_preview);
		cameraButton = (ImageView) findViewById(R.id.imageview_write_weibo_footer_toolbar_camera);
		photoButton = (ImageView) findViewById(R.id.imageview_write_weibo_footer_toolbar_photo);
		emotionButton = (ImageView) findViewById(R.id.imageview_write_weibo_footer_toolbar_emotion);
		atMeButton = (ImageView) findViewById(R.id.imageview_write_weibo_footer_toolbar_atme);
		editText = (EditText) findViewById(R.id.edittext_write_weibo_edit);
		emoticonGrid = (RelativeLayout) findViewById(R.id.relativeLayout_write_weibo_emoticon_horizontal);
		emoticonHorizontal = (GridView) findViewById(R.id.gridview_write_weibo_emoticon_horizontal);
		emoticonVertical = (RelativeLayout) findViewById(R.id.relativeLayout_write_weibo_emoticon_vertical);
		emoticonIndexLayout = (RelativeLayout) findViewById(R.id.relativeLayout_write_weibo_emoticon_index_dian_vertical);
		titleText = (TextView) findViewById(R.id.textview_write_weibo_title);
		emoticonScrollLayout = (ScrollLayout) findViewById(R.id.scrolllayout_write_weibo_emoticon_vertical);
		
		Intent intent = getIntent();
		// A missing extra gives 0, the empty editor. Any value other than 1 to 5 leaves the editor
		// as the layout made it.
		flag = intent.getIntExtra("intent_write_weibo_flag", 0);
		if (flag == 0) {
			editText.setText("");
		} else if (flag == 1) {
			editText.setText(getResources().getString(R.string.recommend_content) + " ");
			// Moving the cursor after the prefilled text lets typing continue at its end; the
			// other prefills do the same.
			editText.setSelection(editText.getText().toString().length());
		} else if (flag == 2) {
			// The feedback template records the app version, device model, OS release and network
			// type, then ends with an @mention of the feedback account.
			StringBuilder sb = new StringBuilder("我的参数");
			sb.append("#微精微博.Android版#");
			sb.append("#" + getResources().getString(R.string.app_version) + "##");
			sb.append(Build.MODEL + " " + Build.VERSION.RELEASE + " " + AppUtils.getNetworkType(this) + "#");
			sb.append("\n我的反馈: ");
			sb.append(" @" + getResources().getString(R.string.feedback_account_offical) + " ");
			editText.setText(sb.toString());
			editText.setSelection(editText.getText().toString().length());
			
		} else if (flag == 3) {
			String userName = (String) intent.getSerializableExtra("intent_user_name");
			editText.setText("@" + userName + " ");
			editText.setSelection(editText.getText().toString().length());
		} else if (flag == 4) {
			String userName = intent.getStringExtra("intent_user_name");
			String url = intent.getStringExtra("intent_user_url");
			// Prefills a mention of the user followed by the user's link.
			editText.setText("@" + userName + " 你意想不到的精彩 : " + url);
			editText.setSelection(editText.getText().toString().length());
			
		} else if (flag == 5) {
			// Reply mode hides both picture buttons, so a reply never carries a picture, and
			// titles the screen with the replied user's name. The comment extra must be present,
			// because its status and user are read straight away.
			cameraButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			comment = (Comment) getIntent().getSerializableExtra("intent_comment");
			tweet = comment.status;
			user = comment.user;
			titleText.setText("回复" + user.screenName);
		}

		// Shows the count of the prefilled text, as measured by TextLengthUtils, before any
		// text-change message arrives.
		contentNumber.setText("" + TextLengthUtils.getCharCount(editText.getText().toString()));
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		SmileyHelper smiley = new SmileyHelper(this, editText);
		// emoticonScrollLayout must already have been looked up above. The page dots live in
		// emoticonIndexLayout, which onScrolled recolours.
		smiley.setupSmileyPager(emoticonScrollLayout, emoticonIndexLayout);
		SmileyAdapter smileyAdapter = new SmileyAdapter(SmileyHelper.smileyIcons, editText, this);
		emoticonHorizontal.setAdapter(smileyAdapter);
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		contentNumber.setOnClickListener(this);
		previewImage.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		emotionButton.setOnClickListener(this);
		atMeButton.setOnClickListener(this);
		// Text changes reach handleMessage through the activity's handler, which updates the
		// counter and the send button.
		editText.addTextChangedListener(AppUtils.createTextWatcher(handler));
		editText.setOnEditorActionListener(new ImeDoneListener(this));
		editText.setOnClickListener(this);
		
	}
	
	private ScrollLayout emoticonScrollLayout;

    /**
     * Decodes a preview-size copy of the picture behind a content or file Uri in two passes:
     * bounds first, then pixels, with a sample size taken from the bounds. It returns null if the
     * descriptor can't be opened or the decode runs out of memory.
     */
    private Bitmap loadScaledBitmap(Uri bitmapUri) {
        int inSampleSize = 1;
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = getContentResolver().openFileDescriptor(bitmapUri, "r");
        } catch (IOException e) {
        	return bitmap;
        }

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        // The bounds-only pass allocates no pixels; it only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int scaleX = imageWidth / 176;
        int scaleY = imageHeight / 176;
        // The shorter side's scale is used, so that side stays at about 176 pixels or more. For
        // 1000×600, scaleX is 5 and scaleY is 3, so inSampleSize is 3, which the decoder may round
        // down to 2, giving 500×300. A side under 176 gives 0, which the decoder treats as 1.
        options.inSampleSize = (imageWidth > imageHeight ? scaleY : scaleX);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            // The same descriptor is reused for the full decode. An OutOfMemoryError leaves bitmap
            // null, and the preview then shows no image.
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // The descriptor is closed only after both decodes, since both read from it.
        try {
            parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // If an emoticon panel is on screen, it is swapped for the one that suits the new
	    // orientation: the grid in landscape, the pager in portrait. A hidden panel stays hidden.
	    if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			 if (emoticonVertical.isShown()) {
				 emoticonGrid.setVisibility(View.VISIBLE);
				 emoticonVertical.setVisibility(View.GONE);
			 }
	    } else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			 if (emoticonGrid.isShown()) {
				 emoticonVertical.setVisibility(View.VISIBLE);
				 emoticonGrid.setVisibility(View.GONE);
			 }
	    }
	}
	
	@Override
	public final void onScrolled(int screenWidth, int scrollX, int whichScreen) {
		int childCount = emoticonIndexLayout.getChildCount();
		// Each child of the index layout is one page dot. The dot at whichScreen turns yellow and
		// the rest turn white, so with 3 dots and whichScreen 1 only the middle one is yellow.
		for(int i=0; i<childCount; i++) {
			ImageView iv = (ImageView) emoticonIndexLayout.getChildAt(i);
			if(whichScreen == i) {
				iv.setImageResource(R.drawable.bg_yellow_point);
			} else {
				iv.setImageResource(R.drawable.bg_white_point);
			}
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The mention picker is also started with request code 1, so it is told apart from the
		// camera by answering with result code 1 instead of RESULT_OK.
		if (resultCode == Activity.RESULT_OK) {
			Uri imageUri = null;
			String pickedPath = null;
			//选择相片
			if (requestCode == 2) {
				imageUri = intent.getData(); 
				//查询选择图片  
				Cursor cursor = getContentResolver().query(  
				                imageUri,   
				                new String[] { MediaStore.Images.Media.DATA },   
				                null,   
				                null,   
				                null);   
				//光标移动至开头 获取图片路径 
				cursor.moveToFirst();   
				// The file path column is read by its name and kept for upload. A provider that keeps
				// no file for the picture, such as a documents provider, gives null: it is refused.
				pickedPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); 
				// Closing the cursor before the checks releases it on every branch.
				cursor.close();
				if (pickedPath == null) {
					Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
				} else if (new File(pickedPath).length() > 5 * 1024 * 1024) {
					Toast.makeText(this, "图片大小不能超过5M", Toast.LENGTH_SHORT).show();
				} else {
					// The preview is decoded from the content Uri, while the upload later uses the
					// file path. A refused pick keeps any earlier picture, because hasImage and
					// imagePath change only here.
					Bitmap bitmap = loadScaledBitmap(imageUri);
					previewImage.setImageBitmap(bitmap);
					previewImage.setVisibility(View.VISIBLE);
					hasImage = true;
					imagePath = pickedPath;
				}
			//照相机返回
		    } else if (requestCode == 1) {
		    	// The photo is read back from the file the camera was told to write, so cameraFile
		    	// must still hold the value set at launch in onClick.
		    	if(null != cameraFile) {
		    		Uri uri = Uri.fromFile(cameraFile);
		    		Bitmap bitmap = loadScaledBitmap(uri);
					previewImage.setImageBitmap(bitmap);
					previewImage.setVisibility(View.VISIBLE);
					hasImage = true;
					imagePath = cameraFile.getAbsolutePath();
		    	}
		    //@me
		    }
		} else if (resultCode == 1) {
			// The chosen name comes back in the intent_at_hes_name extra. append adds it at the
			// end of the text, not at the cursor.
			String name = intent.getStringExtra("intent_at_hes_name");
			editText.append("@" + name + " ");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageview_write_weibo_back:
			finish();
			break;
		case R.id.imageview_write_weibo_send:
			// 发送
			String content = editText.getText().toString();
			// Empty text is allowed only when a picture is attached, and then a default caption is
			// sent. Otherwise a notice is shown and nothing is sent.
			if (TextUtils.isEmpty(content)) {
				if (hasImage) {
					content = "分享图片";
				} else {
			    	Toast.makeText(this, R.string.notice_empty_msg, Toast.LENGTH_SHORT).show();
			    	break;
				}
			}
			// Reply mode sends through CommentTask and the other modes through SendWeiboTask. Each
			// gets the text as its only argument.
			if (flag == 5) {
				new CommentTask(this).execute(content);
			} else {
				new SendWeiboTask(this).execute(content);
			}
			break;
		case R.id.imageview_write_weibo_footer_toolbar_camera:
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 相机返回intent
			Uri imageUri = null;
			// Photos go to obdavio/camera on external storage. A missing directory is created
			// first, and if creation fails the camera is not launched.
			String state = Environment.getExternalStorageState();
			File cameraDir = null;
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				String pathRoot = Environment.getExternalStorageDirectory()
						+ File.separator + "obdavio" + "/camera";
				cameraDir = new File(pathRoot);
				if (!cameraDir.isDirectory()) {
					if (!cameraDir.mkdirs()) {
						cameraDir = null;
					}
				}
			}
			// cameraDir stays null when storage isn't mounted or the directories couldn't be made.
			if (cameraDir != null && cameraDir.exists()) {
				// The file name is the current time in milliseconds, so each shot gets its own
				// file. The file's Uri goes in EXTRA_OUTPUT so the camera writes the picture
				// there, and onActivityResult reads it back through cameraFile.
				String cameraFileName = System.currentTimeMillis() + ".jpg";
				cameraFile = new File(cameraDir.getAbsolutePath(), cameraFileName);
				imageUri = Uri.fromFile(cameraFile);
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intentCamera, 1);
			} else {
				Toast.makeText(this, "相册目录创建失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.imageview_write_weibo_footer_toolbar_photo:
			Intent pickIntent = new Intent();
			pickIntent.setType("image/*");
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(pickIntent, 2);
			break;
		case R.id.imageview_write_weibo_footer_toolbar_emotion:
			// An open panel is closed, and the keyboard is brought back if the input method is
			// inactive. A closed panel is opened by hiding the keyboard and showing the panel for
			// the current orientation. The flag records the new state for the next tap.
			if (emoticonPanelShown) {
				if (!inputMethodManager.isActive()) {
					inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);  
				}
				emoticonVertical.setVisibility(View.GONE);
				emoticonGrid.setVisibility(View.GONE);
				emoticonPanelShown = false;
			} else {
				if (inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				 if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
					 emoticonGrid.setVisibility(View.VISIBLE);
					 emoticonVertical.setVisibility(View.GONE);
			      } else {
					 emoticonVertical.setVisibility(View.VISIBLE);
					 emoticonGrid.setVisibility(View.GONE);
			      }
				emoticonPanelShown = true;
			}
			break;
		case R.id.imageview_write_weibo_footer_toolbar_atme:
			// Both panels are closed before the mention picker opens. Its result arrives with
			// result code 1.
			emoticonVertical.setVisibility(View.GONE);
			emoticonGrid.setVisibility(View.GONE);
			Intent intentImagine = new Intent(this, ImagineActivity.class);
			startActivityForResult(intentImagine, 1);
			break;
		case R.id.edittext_write_weibo_edit:
			// Tapping the editor while the input method is active closes the emoticon panels and
			// resets the toggle, so the next emoticon tap opens a panel again.
			if (inputMethodManager.isActive()) {
				emoticonVertical.setVisibility(View.GONE);
				emoticonGrid.setVisibility(View.GONE);
				emoticonPanelShown = false;
			}
			break;
		default:
			break;
		}
	}



	/**
	 * What codes handled by handleMessage. EXCEED turns the counter red and disables sending;
	 * DECREASE restores the yellow colour and enables sending. In both, obj carries the number to
	 * show.
	 */
	static final int MSG_LIMIT_EXCEED = 67;
	static final int MSG_LIMIT_DECREASE = 68;

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		int n;
		switch (message.what) {
		case MSG_LIMIT_EXCEED:
			// obj must be a non-null Integer; anything else fails at this cast or unboxing.
			n = (Integer) message.obj;
			contentNumber.setTextColor(getResources().getColor(R.color.text_red));
			sendButton.setEnabled(false);
			contentNumber.setText(String.valueOf(n));
			break;
		case MSG_LIMIT_DECREASE:
			n = (Integer) message.obj;
			sendButton.setEnabled(true);
			contentNumber.setTextColor(getResources().getColor(R.color.background_bar_yellow));
			contentNumber.setText(String.valueOf(n));
			break;
		default:
			break;
		}
	}
	
    /**
     * Logs the leave before closing. A successful send in SendWeiboTask also ends here, so it is
     * logged the same way.
     */
    @Override
    public void finish() {
        StatisticsReporter.logRequestBack("write_weibo");
    	super.finish();
    }    
    
}
