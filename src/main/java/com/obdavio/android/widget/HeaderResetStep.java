/*
 * Performs the final UI-thread tick of the header slide, snapping the top padding to an exact end
 * value whatever rounding the earlier steps left.
 */
package com.obdavio.android.widget;

final class HeaderResetStep implements Runnable {

    private HeaderLoadAnimator owner;
    private final boolean showHeader;

    HeaderResetStep(HeaderLoadAnimator headerLoadAnimator, final boolean showHeader){
        this.owner = headerLoadAnimator;
        this.showHeader = showHeader;
    }
    
    public final void run() {
        // A padding of zero keeps the whole header visible while a refresh runs; minus
        // headerHeight puts it just above the list's top edge, its resting hidden position.
        if (showHeader)
            owner.listView.headerView.setPadding(0, 0, 0, 0);
        else
            owner.listView.headerView.setPadding(0, -1 * owner.listView.headerHeight, 0, 0);
    }

}
