/*
 * Shows the user's chenbao channels as horizontally scrolling pages of two-column grids, six
 * channels per page, with a row of dots marking the current page. When the account's chenbao list
 * is empty, channels are first initialized through AppUtils and each one is saved for the user.
 * onScrolled receives the scroll offset and highlights the dot of the page nearest to it.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.ChenbaoGridAdapter;
import com.obdavio.android.model.ChannelList;
import com.obdavio.android.model.Channel;
import com.obdavio.android.provider.ObdavioProviderDao;
import com.obdavio.android.util.AppUtils;
import com.obdavio.android.widget.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

public class ChenbaoMainActivity extends ScrollActivity implements View.OnClickListener {

	private ScrollLayout scrollLayout;
	
	private RelativeLayout pageIndicator;
	
	private ImageView backButton;
	
	private List pages = new ArrayList();
	
	private List indicators = new ArrayList();
	
	private ObdavioApplication app;
	
	@Override
	public final void handleMessage(Message msg) {}
	
	@Override
	public final void onScrolled(int itemWidth,int scrollX,int destination) {
		// Page i is current when scrollX lies strictly within half a page width of i*itemWidth.
		// Example: with itemWidth 480 and scrollX 500, page 1 matches (240 < 500 < 720), so its
		// dot turns yellow and the rest turn white. At an exact midpoint such as 240, no dot is
		// yellow.
		int i;
		int pageCount = pages.size();
		for(i = 0;i < pageCount;i ++) {
			if(scrollX < itemWidth*i + itemWidth/2&&
					scrollX > itemWidth*i - itemWidth/2) {
				((ImageView)indicators.get(i)).setImageResource(R.drawable.bg_yellow_point);
			}else{
				((ImageView)indicators.get(i)).setImageResource(R.drawable.bg_white_point);
			}
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.imageview_main_chenbao_back:
				finish();
			break;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_chenbao);
		scrollLayout  = (ScrollLayout)    findViewById(
				R.id.scrolllayout_main_chenbao);
		pageIndicator = (RelativeLayout)  findViewById(
				R.id.relativelayout_main_chenbao_page_indicator);
		backButton    = (ImageView)       findViewById(
				R.id.imageview_main_chenbao_back);
		backButton.setOnClickListener(this);
		app = (ObdavioApplication)getApplication();
		
		//Init from application
		if(app.account.chenbao.items.size()<=0) {
			// Each channel is saved under the account's user id, or under "sys_name" when the id
			// is null.
			AppUtils.initChannels(app);
			for(int i = 0;i < app.account.chenbao.items.size();i ++) {
				ObdavioProviderDao.insertUserIndex(
						app.account.userId == null?
								"sys_name":
									app.account.userId,
						"chenbao",
						(Channel)app.account.chenbao.items.get(i),
						this
						);
			}
		}
		
		/**
		 * Divide the page to 2*3 format
		 * create the grid adapter data
		 */
		ChannelList source = app.account.chenbao;
		// Channels are split into pages of six, and a partial last page is added after the loop.
		// Example: 14 channels give pages of 6, 6 and 2.
		ChannelList page   = new ChannelList();
		int groupNum    = 0;
		int i = 0;
		for(;i < source.items.size();i ++) {
			page.items.add(source.items.get(i));
			groupNum ++;
			if(6 == groupNum) {
				pages.add(new ChenbaoGridAdapter(this,page));
				page = new ChannelList();
				groupNum = 0;
			}
		}
		
		if(groupNum>0){
			pages.add(new ChenbaoGridAdapter(this,page));
		}

		// groupNum is reused as the page count. Each page gets its own GridView, whose adapter
		// also handles item clicks.
		groupNum = pages.size();
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.FILL_PARENT);
		for(i = 0;i < groupNum;i ++) {
			GridView grid = new GridView(this);
			grid.setGravity(Gravity.CENTER);
			grid.setPadding(32,
					32,
					32,0);
			grid.setVerticalSpacing(32);
			grid.setHorizontalSpacing(32);
			grid.setLayoutParams(params);
			grid.setNumColumns(2);
			ChenbaoGridAdapter adapter = (ChenbaoGridAdapter)pages.get(i);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(adapter);
			scrollLayout.addView(grid);
		}
		
		// Dots get ids counting up from 11, so each later dot can be placed RIGHT_OF the previous
		// one with a 10 px left margin. The first dot starts yellow, matching scroll offset 0.
		for(i = 0;i < groupNum;i ++) {
			ImageView dot = new ImageView(this);
			dot.setId(i + 11);
			if(i == 0) {
				dot.setImageResource(R.drawable.bg_yellow_point);
				pageIndicator.addView(dot);
			}else {
				dot.setImageResource(R.drawable.bg_white_point);				
				RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				dotParams.addRule(RelativeLayout.RIGHT_OF, i + 11 - 1);
				dotParams.setMargins(10, 0, 0, 0);
				pageIndicator.addView(dot, dotParams);
			}
			indicators.add(dot);
		}
	}
}
