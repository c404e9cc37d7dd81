package com.obdavio.android.statistic.logger;

import android.os.Environment;

import com.obdavio.android.model.Account;
import com.obdavio.android.statistic.store.StatisticState;
import com.obdavio.android.statistic.upload.AppInfo;
import com.obdavio.android.statistic.upload.LogWriter;
import com.obdavio.android.statistic.upload.Reporter;

import java.io.FileOutputStream;

/**
 * This is the public utility class used to record history temp data
 * and do report for history data
 * 
 *
 */
public final class StatisticsReporter {

	/**
	 * log user click
	 * @param click
	 */
	public static void logClick(String click){
		// A null click is ignored, so nothing is logged or flushed.
		if(click == null){
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(AppInfo.getInfo()).append(
				" ").append("click_act:").append(click).append(
						"\n");
		LogWriter.appendLog(builder.toString());
		// Only "exit" flushes the whole statistics buffer. Policy 1 uploads it directly; any other
		// policy appends it to logFile when external storage is mounted, and policy 3 then uploads
		// that file.
		if(click.equals("exit")){
			//log write
			try {
				// The bytes are kept in StatisticState.pendingBytes, so they stay there even when
				// no branch below sends or saves them.
				StatisticState.pendingBytes = StatisticState.buffer.toString().getBytes("UTF-8");
				StatisticState.buffer.setLength(0);
				if(StatisticState.reportPolicy == 1){
					Reporter.uploadBytes(StatisticState.pendingBytes);
				}else if(StatisticState.reportPolicy != 1&&
						Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					// Append mode keeps the logs already written in earlier sessions.
					StatisticState.logFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(StatisticState.logFile,true);
					out.write(StatisticState.pendingBytes);
					out.close();
				}
				if(StatisticState.reportPolicy == 3){
					Reporter.uploadLogFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * log user request
	 * @param reqName
	 */
	public  static void logRequest(String reqName){
		if(reqName == null){
			return;
		}
		
		// Stores the start time under the request name. logRequestBack only logs while this entry
		// is positive.
		StatisticState.putStat(reqName, System.currentTimeMillis());
		StringBuilder builder = new StringBuilder();
		builder.append(AppInfo.getInfo()).append(
				" ").append("req_in:").append(reqName).append(
						"\n");
		LogWriter.appendLog(builder.toString());
	}
	
	/**
	 * log return of user request
	 * @param reqName
	 */
	public  static void logRequestBack(String reqName){
		if(reqName == null){
			return;
		}
		long recTime = StatisticState.getStat(reqName);
		// Skips a return with no recorded start, including a second return for the same request.
		if(recTime<=0){
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(AppInfo.getInfo()).append(
				" ").append("req_back:").append(reqName).append(
						"\n");
		LogWriter.appendLog(builder.toString());
		// Resetting to 0 makes a later duplicate return a no-op.
		StatisticState.putStat(reqName, 0L);
	}
	
	/**
	 * log return code of user request
	 * @param user
	 * @param reqName
	 * @param responseCode
	 */
	public static void logResponse(Account user,String reqName,int responseCode){
		// Codes 0 and 1 only record the user and note its id in the log.
		if(responseCode == 0 || responseCode == 1){
			StatisticState.user = user;
			LogWriter.logUserId(user);
			return;
		}
		// Elapsed time since the "login" entry was stored.
		long conTime = System.currentTimeMillis() - StatisticState.getStat("login");
		StringBuilder builder = new StringBuilder();
		if(responseCode == 200){
			StatisticState.user = user;
			LogWriter.logUserId(user);
			// Time is written as seconds with one truncated decimal, e.g. 2345 ms becomes "2.3".
			builder.append(AppInfo.getInfo()).append(
					" ").append("resp_act:").append("login").append(
							",cost_time:").append(
									conTime/1000).append(".").append(
											(conTime%1000)/100).append(
													"\n");
		}else{
			builder.append(AppInfo.getInfo()).append(
					" ").append("user_name:").append(reqName).append(
							",resp_act:").append(responseCode).append(
									",cost_time:").append(
											conTime/1000).append(".").append(
												(conTime%1000)/100).append(
													"\n");
		}
		LogWriter.appendLog(builder.toString());
	}
}
