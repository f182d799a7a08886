/*
 * A RecyclerView that, after the standard detach work, swaps its adapter for null and removes its
 * existing views, so a detached list holds no adapter.
 */
package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, so the adapter swap happens on an already detached
        // view.
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
