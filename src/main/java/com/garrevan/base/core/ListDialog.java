/*
 * Builds a dialog from dialog_list and fills its list with plain one-line text rows; callers reach
 * the list through getListView, for example to react to item clicks.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrevan.baseapp.R;

/**
 * A dialog with a title and a list of items.
 */
public class ListDialog extends BaseDialog {
    public ListDialog(Context context) {
        super(context, R.layout.dialog_list);
    }

    public void setItems(String[] items) {
        getListView().setAdapter(new ArrayAdapter<>(dialog.getContext(),
                android.R.layout.simple_list_item_1, items));
    }

    public ListView getListView() {
        return dialog.findViewById(R.id.lv_items);
    }
}
