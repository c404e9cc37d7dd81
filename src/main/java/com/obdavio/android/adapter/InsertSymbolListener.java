/*
 * Click listener for one emoticon cell: it puts the adapter's item at that position into the
 * adapter's edit text at the cursor.
 */
package com.obdavio.android.adapter;

import android.text.Editable;
import android.view.View;

final class InsertSymbolListener implements View.OnClickListener {
    private EmoticonGridAdapter owner;
    private final int position;

    InsertSymbolListener(EmoticonGridAdapter adapter, int position) {
        super();
        this.owner = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        int index = this.owner.editText.getSelectionStart();
        Editable editable = this.owner.editText.getEditableText();
        CharSequence charSequence = (CharSequence) owner.getItem(this.position);

        // With no cursor getSelectionStart is -1, and a cursor at the very end fails the bound
        // check; both cases append instead.
        if (index >= 0 && index < editable.length()) {
            editable.insert(index, charSequence);
        } else {
            editable.append(charSequence);
        }
    }
}
