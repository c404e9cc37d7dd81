/*
 * Signs the user in and remembers the account names used before. onClick checks the agreement box,
 * the user name and the password, then shows a dialog that cannot be cancelled and starts a
 * 30-second LoginTimeoutTask and a LoginTask on separate threads. Results come back to
 * handleMessage: 60 shows the agreement web view, 61 stores the user, broadcasts "action_login",
 * sets result 100, appends a new name to account.txt and finishes, and 62 and 74 clear the
 * password. onCreate reads account.txt back into the name field's dropdown.
 */
package com.obdavio.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.util.FileHelper;
import com.obdavio.android.util.ImageLoader;
import com.obdavio.android.util.SetupPrefs;
import com.obdavio.android.widget.LoginLoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 用户登录界面
 *
 */
public class LoginActivity extends AbstractActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private RelativeLayout mainLayout;
	private WebView protocolWebView;
	
	/** 输入法管理器 */
	private InputMethodManager inputMethodManager;
	
	/** 上下文 */
	ObdavioApplication appContext;
	private ImageView backButton;
	
	/** 登录按钮 */
	private Button loginButton;
	
	/** 登录等待对话框 */
	private LoginLoadingDialog loadingDialog;
	
	/** 同意用户使用协议选择按钮 */
	private CheckBox protocolCheckBox;
	
	/** 同意协议提示, 默认不显示  */
	private ImageView protocolHint;
	
	/** 用户名输入域 */
	private AutoCompleteTextView nameEditText;
	
	/** 密码输入域 */
	private EditText passwordEditText;
	
	/** 用户使用协议链接 */
	private TextView protocolTextView;
	
	/** 超时线程 */
	private Thread timeoutThread;
	
	/**缓存用户名*/
	private String[] savedAccounts;
	
	/** 账户登录线程 */
	Thread loginThread;
	
	/** 登录用户名 */
	String name;
	
	/** 登录密码*/
	String password;
	
	final void dismissAuthProgressDialog() {
		// Does nothing when no login was started or the dialog is already gone.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** 启动超时线程 */
	@Override
	public final void startTimeout(long timeoutInMillis) {
		// A new thread is made each time; cancelLoading stops only the latest one.
		timeoutThread = new Thread(new LoginTimeoutTask(this, timeoutInMillis));
		timeoutThread.start();
	}

	
	@Override
	public final void handleMessage(Message msg) {
		// The base class sees each message first.
		super.handleMessage(msg);
		

		switch (msg.what) {
		case 60:
			mainLayout.setVisibility(View.GONE);
			protocolWebView.setVisibility(View.VISIBLE);
			protocolWebView.requestFocus();
			break;
		case 61:
			cancelLoading();
			ObdavioProviderDao.insertUser(appContext.account, this);
			SetupPrefs.getInstance(appContext).putString("pref_username", appContext.account.userName);
			
			protocolWebView.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			sendBroadcast(new Intent("action_login"));
			setResult(100);
			// 保存已登录帐号
			boolean saved = false; 
			// Exact, case-sensitive match against each name read at startup; names added during
			// this visit are not in the array.
			if(savedAccounts!=null){
				for(int i =0;i<savedAccounts.length;i++){
					if(savedAccounts[i].equals(appContext.account.userName)){
						saved = true;
					}
				}
			}	
			if(!saved){
				String nameLine = appContext.account.userName;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						//在指定的文件夹中创建文件 
		                RandomAccessFile accountFile = new RandomAccessFile(new File(ImageLoader.getAppDirectory(), "account.txt"), "rw");
		                accountFile.seek(accountFile.length());
		                //将一个字符串中的字符，按字节写入文件 
		                nameLine = nameLine+"\n";
		                accountFile.write(nameLine.getBytes("UTF-8"));
		                accountFile.close();
		            } catch (FileNotFoundException e) {
		            	ImageLoader.getAppDirectory();
		            	new File("/sdcard/obdavio/account.txt");
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
				}
				
			}
			
			finish();
			break;
		case 62:
			cancelLoading();
			passwordEditText.setText("");
			passwordEditText.requestFocus();
			Toast.makeText(LoginActivity.this, "登录失败, 请重试", Toast.LENGTH_LONG).show();
			break;
		case 74:
			cancelLoading();
			passwordEditText.setText("");
			passwordEditText.requestFocus();
			Toast.makeText(LoginActivity.this, "您已经登陆过此帐号", Toast.LENGTH_LONG).show();
			break;
		}
		// Runs after every code, so the dialog closes on success, failure or the agreement view.
		dismissAuthProgressDialog();
	}
	//停止登录
	@Override
	public final void cancelLoading() {
		// Only the latest timeout thread is interrupted; how it then stops is up to
		// LoginTimeoutTask.
		if (timeoutThread != null && timeoutThread.isAlive()) {
			timeoutThread.interrupt();
		}
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unticking does not bring the hint back; it reappears only on the next login tap.
		if (isChecked) {
			protocolHint.setVisibility(View.GONE);
		}
	}
	
	//控件点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_login_back:
			finish();
			break;

		case R.id.button_login:			
			// The agreement must be ticked first; the keyboard is hidden so the hint is seen.
			if (!protocolCheckBox.isChecked()) {
				protocolHint.setVisibility(View.VISIBLE);
				if(inputMethodManager.isActive()){
					inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return;
			}
			name = nameEditText.getText().toString();
			if (name == null || "".equals(name)) {
				Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
				nameEditText.startAnimation(shake);
				Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_LONG).show();
				return;
			}
			password = passwordEditText.getText().toString();
			if (password == null || "".equals(password)) {
				Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
				passwordEditText.startAnimation(shake);
				Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
				return;
			}
			
			StatisticsReporter.logRequest("login");
			// One dialog is reused across attempts.
			if (loadingDialog == null) {
				loadingDialog = new LoginLoadingDialog(LoginActivity.this);
			}
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			// The timeout is started before the login thread, so a fast result still finds it
			// running and cancelLoading can stop it.
			startTimeout(30 * 1000);
			loginThread = new Thread(new LoginTask(LoginActivity.this));
			loginThread.start(); 
			break;
		
		case R.id.textview_login_protocol:
			// Opens the user agreement in an outside browser instead of the built-in web view.
			Uri uri = Uri.parse("http://www.corp-site.example/corp/yonghuxieyi.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		appContext = (ObdavioApplication) getApplication();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mainLayout = (RelativeLayout) findViewById(R.id.relativelayout_login_main);
		backButton = (ImageView) findViewById(R.id.imageview_login_back);
		protocolWebView = (WebView) findViewById(R.id.webview_login);
		loginButton = (Button) findViewById(R.id.button_login);
		protocolCheckBox = (CheckBox) findViewById(R.id.checkbox_login_protocol);
		protocolHint = (ImageView) findViewById(R.id.imageview_hint_protocol);
		nameEditText = (AutoCompleteTextView) findViewById(R.id.autocompletetextview_username);
		passwordEditText = (EditText) findViewById(R.id.edittext_password);
		protocolTextView = (TextView) findViewById(R.id.textview_login_protocol);
		// 读取已登录帐号
		String accountText = FileHelper.readTextFile(ImageLoader.getAppDirectory() + "/account.txt");
		if(accountText!=null){
			// String.split drops trailing empty strings, so the final newline adds no blank
			// suggestion.
			savedAccounts = accountText.split("\n");
			nameEditText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, savedAccounts));  
		}	
		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		protocolTextView.setOnClickListener(this);
		protocolCheckBox.setOnCheckedChangeListener(this);
	}
}
