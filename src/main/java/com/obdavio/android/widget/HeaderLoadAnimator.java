/*
 * Posts steps padding ticks for the header slide to the UI thread, 10 ms apart, then one final
 * tick that either holds the header fully open or hides it above the list. When refreshAfter is
 * true, that final tick keeps the header open, and afterwards the list's updatable, if set, is
 * called on this background thread.
 */
package com.obdavio.android.widget;

final class HeaderLoadAnimator implements Runnable {

    private final boolean refreshAfter;
    private final int paddingStep;
    private final int steps;
    final PullToRefreshListView listView;

    HeaderLoadAnimator(PullToRefreshListView ptrListView, int steps, final boolean refreshAfter, final int paddingStep){
        this.listView = ptrListView;
        this.steps = steps;
        this.refreshAfter = refreshAfter;
        this.paddingStep = paddingStep;
    }

    public final void run() {
        for (int i = 0; i <= steps; i++){

            if (i==steps){
                listView.activity.runOnUiThread(new HeaderResetStep(this, refreshAfter));
            }else{
                listView.activity.runOnUiThread(new HeaderPaddingStep(this, paddingStep));
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (refreshAfter){
            if (listView.updatable!=null){
            	listView.updatable.update();
                // This flag is set only after update() returns; onRefreshComplete reads it to
                // decide whether to slide the header closed.
                listView.refreshPending = true;
            }
        }
    }

}
