/*
 * Performs one UI-thread tick of the header slide: it lowers the header's top padding by a fixed
 * step from its current value, so a padding of -50 with a step of 1 becomes -51.
 */
package com.obdavio.android.widget;

final class HeaderPaddingStep implements Runnable {

    private HeaderLoadAnimator owner;
    private final int paddingStep;

    HeaderPaddingStep(HeaderLoadAnimator headerLoadAnimator, final int paddingStep){
        this.owner = headerLoadAnimator;
        this.paddingStep = paddingStep;
    }

    public final void run() {
        owner.listView.headerView.setPadding(0,
                owner.listView.headerView.getPaddingTop() - paddingStep,
                0, 0);
    }

}
