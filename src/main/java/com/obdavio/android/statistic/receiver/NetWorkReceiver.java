/*
 * Reacts to connectivity broadcasts by checking the Wi-Fi and then the mobile network. For each
 * one that is connected, it stores a type label in StatisticState and calls
 * Reporter.logNetworkState. When both are connected, the label ends as "gprs" and the state is
 * logged twice.
 */
package com.obdavio.android.statistic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdavio.android.statistic.store.StatisticState;
import com.obdavio.android.statistic.upload.Reporter;

public class NetWorkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) 
		  context.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo wifi = connectivityManager.getNetworkInfo(
				  ConnectivityManager.TYPE_WIFI);
		  if(NetworkInfo.State.CONNECTED == wifi.getState()){
			  StatisticState.setNetworkType("wifi");
			  Reporter.logNetworkState();
		  }
	  
	  
	  NetworkInfo mobile = connectivityManager.getNetworkInfo(
	  		  ConnectivityManager.TYPE_MOBILE);
	  if(mobile != null && NetworkInfo.State.CONNECTED == mobile.getState()){
		  StatisticState.setNetworkType("gprs");
		  Reporter.logNetworkState();
	  }
	}
}
