/*
 * Static helper that passes a child lookup on to View.findViewById.
 */
package com.ixvoro.arro04;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** The view with the given id inside the container, or null. */
    public static View findChildView(View container, int id) {
        // A null container throws NullPointerException.
        return container.findViewById(id);
    }
}
