/*
 * Performs one UI-thread tick of the footer slide: it lowers the footer's bottom padding by a
 * fixed step from its current value, so successive ticks add up, and forces the top and side
 * padding to zero.
 */
package com.obdavio.android.widget;

final class FooterPaddingStep implements Runnable {

    private FooterLoadAnimator owner;
    private final int paddingStep;

    FooterPaddingStep(FooterLoadAnimator footerAnimator, final int paddingStep){
        this.owner = footerAnimator;
        this.paddingStep = paddingStep;
    }

    public final void run() {
        owner.listView.footerView.setPadding(
                0,
                0,
                0,
                owner.listView.footerView.getPaddingBottom() - paddingStep);
    }

}
