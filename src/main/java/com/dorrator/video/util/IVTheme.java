/*
 * Color helpers that work on packed ARGB ints. isBrightColor sorts a color into light or dark by
 * weighted brightness, and ToolBarUtils uses it to pick item colors. normalizeColor expands short
 * hex forms before parsing. darkenColor scales every channel down. lightenColor scales channels up
 * and spreads any overflow so that hue is kept.
 */
package com.dorrator.video.util;

import android.graphics.Color;

public class IVTheme {

    public static boolean isBrightColor(int color) {
        boolean isBright = false;

        // A fully transparent color counts as bright.
        if (Color.TRANSPARENT == color)
            isBright = true;
        else {
            int [] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

            // Perceived brightness from weighted RGB components
            int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .299 + rgb[1] * rgb[1] * .587 + rgb[2] * rgb[2] * .114);

            if (brightness >= 200)
                isBright = true;
        }

        return isBright;
    }

    /**
     * Expands "#RGB" (alpha F) and "#ARGB" by doubling each digit, so "#F80" becomes "#FFFF8800".
     * Other lengths go to Color.parseColor unchanged, which throws IllegalArgumentException for a
     * string it can't parse.
     */
    public static int normalizeColor(String newColor) {
        if (newColor != null && newColor.charAt(0) == '#') {
            switch (newColor.length()) {
                case 4:
                    char alpha = 'F';
                    char r = newColor.charAt(1);
                    char g = newColor.charAt(2);
                    char b = newColor.charAt(3);
                    newColor = "#" + alpha + alpha
                            + r + r
                            + g + g
                            + b + b;
                    break;

                case 5:
                    alpha = newColor.charAt(1);
                    r = newColor.charAt(2);
                    g = newColor.charAt(3);
                    b = newColor.charAt(4);
                    newColor = "#" + alpha + alpha
                            + r + r
                            + g + g
                            + b + b;
                    break;
            }
        }

        return Color.parseColor(newColor);
    }

    public static int darkenColor(int color) {
        float factor = 0.7f;
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Alpha is kept and each channel is multiplied by 0.7 and truncated, so 200 becomes 140.
        return Color.argb(a, (int) (r * factor), (int) (g * factor),
                (int) (b * factor));
    }

    public static int lightenColor(int color) {
        float lightenFactor = 1.5f;
        float thresholdRGB = 255;

        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Compound assignment casts back to int, so 100 becomes 150 and 0 stays 0.
        r *= lightenFactor;
        g *= lightenFactor;
        b *= lightenFactor;

        // Black would stay black after scaling, so it becomes a mid grey instead.
        if (r == 0 && g == 0 && b == 0)
            r = g = b = 100;

        float maxValue = Math.max(r, Math.max(g, b));
        int goodness = (r + g + b);

        // When a channel passes 255, the channels are pulled toward grey: the brightest lands on
        // exactly 255 and the channel sum is kept. For example, (200,100,0) scales to (300,150,0),
        // giving X = 315/450 = 0.7 and base 45, then (255,150,45), which still sums to 450.
        if (maxValue >= thresholdRGB) {
            if (goodness >= thresholdRGB * 3.0f) {
                r = g = b = (int) thresholdRGB;
            } else {
                float X = (3.0f * thresholdRGB - goodness)
                        / (3.0f * maxValue - goodness);
                float base = thresholdRGB - maxValue * X;

                r = (int) (base + r * X);
                g = (int) (base + g * X);
                b = (int) (base + b * X);
            }
        }

        return Color.argb(a, r, g, b);
    }
}
