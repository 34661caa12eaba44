/*
 * Swaps a view for a freshly inflated layout at the same child index in its parent, returning the
 * new view.
 */
package com.calrera.lagurohanilirik;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replaces a view in its parent with a newly inflated layout at the same position.
 */
public final class ViewReplacer {
    public static View replaceViewWithLayout(View view, int layoutResId) {
        if (view != null) {
            LayoutInflater inflater = (LayoutInflater) view.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    // Read before removal so the new view fills the old slot.
                    int index = parent.indexOfChild(view);
                    parent.removeView(view);
                    // The parent is given only for layout params; addView below does the
                    // attaching.
                    View newView = inflater.inflate(layoutResId, parent, false);
                    parent.addView(newView, index);
                    return newView;
                }
            }
        }
        // Null if the view, inflater or parent is missing, with nothing changed.
        return null;
    }
}
