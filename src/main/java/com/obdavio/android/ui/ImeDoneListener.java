/*
 * Hides the compose screen's soft keyboard when the input method reports the Done action, and
 * returns true to consume it. Every other action returns false.
 */
package com.obdavio.android.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class ImeDoneListener implements TextView.OnEditorActionListener {
	
	private WriteWeiboActivity activity = null;
	
    ImeDoneListener(WriteWeiboActivity activity) {
    	this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(final TextView view, final int actionId,
            final KeyEvent event) {
        //判断是否是“完成”键   
        if( EditorInfo.IME_ACTION_DONE == actionId){   
        	// inputMethodManager is created in the activity's onCreate. The window token comes
        	// from the view that currently has focus.
        	if (activity.inputMethodManager != null && activity.inputMethodManager.isActive()) {
                activity.inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	}
            return true;
        }
        return false;  // Otherwise, return false to allow handling by keyboard.
    }

}
