/*
 * Click listener fixed to one list position; each click asks the host SubscribeAdapter to show its
 * delete dialog for that position.
 */
package com.obdavio.android.adapter;

import android.view.View;

final class PositionClickListener implements View.OnClickListener {
    private final int position;

    private SubscribeAdapter host;

    PositionClickListener(SubscribeAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        host.showDeleteDialog(position);
    }
}
