/*
 * Performs the final UI-thread tick of the footer slide, setting all footer padding to zero and
 * absorbing any rounding remainder.
 */
package com.obdavio.android.widget;

final class FooterResetStep implements Runnable {

    private FooterLoadAnimator owner;

    FooterResetStep(FooterLoadAnimator footerAnimator){
        owner = footerAnimator;
    }

    public final void run() {
        owner.listView.footerView.setPadding(0, 0, 0, 0);
    }

}
