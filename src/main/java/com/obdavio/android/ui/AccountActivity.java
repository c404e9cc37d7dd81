/*
 * Lists the stored accounts loaded through ObdavioProviderDao in a ListView backed by
 * AccountAdapter. A back button finishes the screen, and a check box toggles the adapter's delete
 * mode. When a launched activity returns result code 100, this screen sets the same result and
 * finishes, passing the code on to its own caller.
 */
package com.obdavio.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdavio.android.R;
import com.obdavio.android.adapter.AccountAdapter;
import com.obdavio.android.provider.ObdavioProviderDao;

import java.util.Vector;

public class AccountActivity extends AbstractActivity implements View.OnClickListener {

	private boolean editMode = false;
	
	private ImageView backButton;
	
	private Vector accounts;
	
	private ListView accountList;
	
	private CheckBox editCheck;
	
	private AccountAdapter adapter;

	public final void showWaitDialog(){
		progressDialog = ProgressDialog.show(
				this, 
				"请等待", 
				"让账户飞一会");
		// The wait dialog is paired with a 10000 ms timeout thread from AbstractActivity.
		startTimeout(10000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case 100:
				setResult(100);
				finish();
			break;
		default:
			break;
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageview_account_manager_back:
				finish();
			break;
			case R.id.imageview_account_manager_edit:
				// Each click flips editMode and passes the new value to the adapter, so successive
				// clicks turn delete mode on and off.
				editMode = !editMode;
				adapter.setDeleteMode(editMode);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manager);
		backButton     = (ImageView) findViewById(R.id.imageview_account_manager_back);
		editCheck      = (CheckBox)  findViewById(R.id.imageview_account_manager_edit);
		accountList    = (ListView)  findViewById(R.id.listview_account_manager_account);
		
		accounts       = ObdavioProviderDao.loadAllUsers(this);
		adapter        = new AccountAdapter(this, accounts);
		accountList.setAdapter(adapter);
		accountList.setDividerHeight(0);
		backButton.setOnClickListener(this);
		editCheck.setOnClickListener(this);
	}
}
