/*
 * Puts Color.parseColor behind a static call; the private constructor prevents instances.
 */
package com.ixvoro.arro04;

import android.graphics.Color;

public final class ColorParser {

    private ColorParser() {
    }

    /** Parses "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException otherwise. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
