/*
 * Feeds every touch the RecyclerView offers for interception to a GestureDetector that reports a
 * completed single tap or a long press, and turns these into onClick or onLongClick for the row
 * under the event. Rows whose adapter position is NO_POSITION are skipped, so the listener only
 * ever receives a real position.
 */
package com.evrinor.android.b2upload;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into ClickListener calls with the row view
 * and its adapter position. It never consumes the touch, so views inside a row keep their own
 * click listeners.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    private final ClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true is how gestureDetector.onTouchEvent tells onInterceptTouchEvent
                // that a tap completed; returning false here would mean onClick is never called.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press is delivered from the detector's own timer rather than from
                // onInterceptTouchEvent, so the row is found again from the press coordinates.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = (child != null) ? recyclerView.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    clickListener.onLongClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The row is taken at this event's coordinates, which for a tap is the ACTION_UP that
        // completes it.
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && child != null && clickListener != null) {
            int position = rv.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onClick(child, position);
            }
        }
        // Because this is false, RecyclerView never routes the gesture to onTouchEvent below,
        // which is why that method can stay empty.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
