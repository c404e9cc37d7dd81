/*
 * Runs on a background thread and slides the list footer's bottom padding back to zero in 31
 * ticks, 10 ms apart. Each padding change is posted to the UI thread through the list's activity.
 * When refreshAfter is true, the list's refreshable, if set, is then called on this same
 * background thread.
 */
package com.obdavio.android.widget;

final class FooterLoadAnimator implements Runnable {

    private final boolean refreshAfter;
    private final int paddingStep;
    private final int steps;
    final PullToRefreshListView listView;

    FooterLoadAnimator(PullToRefreshListView ptrListView, final boolean refreshAfter, final int paddingStep){
        this.listView = ptrListView;
        steps = 30;
        this.refreshAfter = refreshAfter;
        this.paddingStep = paddingStep;
    }

    public final void run() {
        // Ticks 0 to 29 each subtract paddingStep, and tick 30 zeroes the padding to clear the
        // remainder from integer division. For example, a padding of 100 gives paddingStep 3, so
        // the 30 step ticks leave 10 for the reset tick.
        for (int i = 0; i <= steps; i++){

            if (i==steps){
                listView.activity.runOnUiThread(new FooterResetStep(this));
            }else{
                listView.activity.runOnUiThread(new FooterPaddingStep(this, paddingStep));
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (refreshAfter){
            if (listView.refreshable!=null)
                listView.refreshable.refresh();
        }
    }

}
