/*
 * Builds each row through ArrayAdapter's own view, which must be a CheckedTextView, then sets its
 * check mark from the activity's mode and selectedIndex, read again at every getView call.
 */
package com.galrabex.android.traftermab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** The rows of the controller and utility lists; the current controller shows as chosen. */
class ControllerListAdapter extends ArrayAdapter<Object> {
    final ControllerListActivity activity;

    @SuppressWarnings("unchecked")
    ControllerListAdapter(Context context, ControllerListActivity activity, int layout, List items) {
        super(context, layout, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Recycled rows keep their old state, so each call sets it again; outside mode 1 the check
        // mark drawable is removed rather than left unchecked.
        if (activity.mode == 1) {
            row.setChecked(position == activity.selectedIndex);
        } else {
            row.setCheckMarkDrawable(null);
        }
        return row;
    }
}
