/*
 * Accepts a drag only when it starts from one of the views passed to register(), matching them
 * against the drag's local state. Every later event of a drag it has accepted is answered with
 * true.
 */
package com.belvemex.onthejob.view.checklistview.drag;

import android.view.DragEvent;
import android.view.View;

import com.belvemex.onthejob.view.checklistview.models.CheckListView;

import java.util.ArrayList;

/**
 * Drag listener of a CheckListView's list container: it takes part only in drags whose local
 * state is one of the views registered with register(). Row reordering itself is done by the
 * list's drag-and-drop manager, not here.
 */
public class DragListener implements View.OnDragListener {

    /**
     * Accepted drag sources, without duplicates; register() ignores null and views already
     * present.
     */
    private final ArrayList<View> dragViews = new ArrayList<>();

    /**
     * The list itself needs nothing from this listener beyond the accepted drag sources.
     */
    public DragListener(CheckListView checkListView) {
    }

    public void register(View view) {
        if (view != null && !dragViews.contains(view)) {
            dragViews.add(view);
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            // On Android, returning false at ACTION_DRAG_STARTED means this view receives no
            // further events of that drag.
            return dragViews.contains(event.getLocalState());
        }
        return true;
    }
}
