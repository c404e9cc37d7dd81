/*
 * Routes taps on a menu list to activities by matching the tapped item's text label. Two labels
 * always open their screen, while four others open only after setEnabled(true). Because enabled
 * starts false, those four do nothing until it is set. A label that matches none of the six is
 * ignored.
 */
package com.obdavio.android.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.obdavio.android.ui.ChenbaoMainActivity;
import com.obdavio.android.ui.GridSubActivity;
import com.obdavio.android.ui.ListRecommendActivity;
import com.obdavio.android.ui.ListVipActivity;
import com.obdavio.android.ui.ListWeiboActivity;
import com.obdavio.android.ui.SettingListenActivity;

public final class MainMenuItemClickListener implements AdapterView.OnItemClickListener {
	private Context context;
	private boolean enabled;
	
	public MainMenuItemClickListener(Context context){
		this.context = context;
	}
	
	public final void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items must be Strings or this cast throws; a null item matches no label
		// and so opens nothing.
		String str = (String) parent.getItemAtPosition(position);
		if("晨报".equals(str)) {
			context.startActivity(new Intent(context,ChenbaoMainActivity.class));
			
		}else if("推荐".equals(str)){
			// Still false unless setEnabled(true) has been called.
			if(enabled) {
				context.startActivity(new Intent(context,ListRecommendActivity.class));
			}
		
			
		}else if("特别关注".equals(str)){
			if(enabled) {
				context.startActivity(new Intent(context , ListVipActivity.class));
			}
			
		}else if("微博".equals(str)) {
			if(enabled) {
			context.startActivity(new Intent(context, ListWeiboActivity.class));
			}
			
		}else if("关注".equals(str)){
			if(enabled) {
			context.startActivity(new Intent(context,SettingListenActivity.class));
			}
			
		}else if("订阅".equals(str)){
			// Like the first branch, this opens without checking enabled.
			Intent intent = new Intent(context,GridSubActivity.class);
			context.startActivity(intent);
		}
		
		
		
	}
}
