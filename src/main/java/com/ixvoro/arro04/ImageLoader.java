/*
 * Static helper that sets a resource drawable on an ImageView; the class cannot be instantiated.
 */
package com.ixvoro.arro04;

import android.content.res.Resources;
import android.widget.ImageView;

public final class ImageLoader {

    private ImageLoader() {
    }

    /** Shows the drawable (the screen's background image) in the view. */
    public static void loadImage(ImageView view, Resources resources, int drawableId) {
        // The drawable is loaded anew on every call; an unknown id throws
        // Resources.NotFoundException.
        view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
