/*
 * Acts as the process-wide default handler for uncaught exceptions: it logs crashes, then ends the
 * process or passes the crash on. install records the previous default handler and puts this one
 * in its place. For a crash not tied to AppException, the cause chain and an AppInfo line are
 * appended through LogWriter, and the throwable then goes to the previous handler. A null
 * throwable, or an AppException given directly or as the direct cause, is not logged and kills the
 * process at once. The process is also killed when there was no previous handler.
 */
package com.obdavio.android.lifecycle;

import com.obdavio.android.exception.AppException;
import com.obdavio.android.statistic.upload.AppInfo;
import com.obdavio.android.statistic.upload.LogWriter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * @desp 崩溃日志记录
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    private static CrashHandler instance;
    /**
     * Holds the default handler from before install; when it is null, every crash ends in
     * killProcess.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    /**
     * 单例
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }
    private CrashHandler() {}
    
    public void install() {
        // The previous handler is kept so crashes not handled here still reach it. A second
        // install would make this handler its own previous one, so it is skipped.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    /**
     * <p>Title: uncaughtException</p>
     * <p>Description: 将崩溃信息写进日志，根据类型杀掉进程或者调用系统默认处理</p>
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // 打印崩溃日志
        boolean handlerByMySelf = false;
        // 分析崩溃情形
        if (ex == null) {
            handlerByMySelf = true;
        } else if (ex instanceof AppException) {
            handlerByMySelf = true;
        } else if (ex.getCause() instanceof AppException) {
            handlerByMySelf = true;
        } else {
            // 打印getCause的异常栈
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            Throwable cause = ex;
            // Prints ex first and then each cause in turn. Each printStackTrace also writes its
            // own Caused by sections, so deeper causes appear more than once.
            do {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            } while (cause != null);
            String result = writer.toString();
            printWriter.close();
            // 本次错误日志
            String eventLog = buildEventLog();
            // The event line is written before the trace, and "errend" closes this crash's record.
            LogWriter.appendLogNow(eventLog);
            LogWriter.appendLogNow(result + "errend" + "\n");
        }
        // 处理器处理
        if (handlerByMySelf || defaultHandler == null) {
            // killProcess ends the process, so the previous handler is never reached on this path.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
    /**
     * 构造事件日志
     */
    private String buildEventLog() {
        // Produces the AppInfo.getInfo() text followed by " err" and a newline.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AppInfo.getInfo());
        stringBuilder.append(" err").append("\n");
        return stringBuilder.toString();
    }
}
