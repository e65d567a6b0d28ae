/*
 * Colors a support Toolbar's background, menu and navigation icons, and title. The public color
 * entry picks a grey item color for bright backgrounds and white for dark ones, using
 * IVTheme.isBrightColor. It then passes through overloads that copy that color to text and icons
 * and default the blend mode to SRC_ATOP. Only icons present when the call runs are tinted.
 */
package com.dorrator.video.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrator.video.R;

public class ToolBarUtils {

    public static void setToolbarColor(Context context, Toolbar mToolbar, int color) {
        int itemColor;
        Resources resources = context.getResources();

        if (IVTheme.isBrightColor(color)) {
            itemColor = resources.getColor(R.color.iv_med_grey_2);
        }
        else {
            itemColor = resources.getColor(R.color.iv_white);
        }

        setToolbarColor(mToolbar, color, itemColor);
    }

    private static void setToolbarColor(Toolbar mToolbar, int color, int itemColor) {
        setToolbarColor(mToolbar, color, itemColor, itemColor);
    }

    private static void setToolbarColor(Toolbar mToolbar, int color, int textColor, int iconColor) {
        setToolbarColor(mToolbar, color, textColor, iconColor, null);
    }

    /**
     * Background is set first, then icons, then the title.
     */
    private static void setToolbarColor(Toolbar mToolbar, int color, int textColor, int iconColor, Mode colorMode) {
        mToolbar.setBackgroundColor(color);
        setIconColor(mToolbar, iconColor, colorMode);
        setTextColor(mToolbar, textColor);
    }

    private static void setIconColor(Toolbar mToolbar, int color, Mode mode) {
        Menu menu = mToolbar.getMenu();

        // SRC_ATOP paints the color only where the icon has pixels, keeping its shape.
        if (mode == null) {
            mode = Mode.SRC_ATOP;
        }

        if (menu != null) {
            // Set color for overflow icons
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable drawable = item.getIcon();

                if (drawable != null) {
                    // mutate() gives this drawable its own state, so the filter and full alpha
                    // don't spread to other users of the same resource. The icon is set again
                    // afterwards to apply the change.
                    drawable.mutate().setColorFilter(color, mode);
                    drawable.mutate().setAlpha(255);
                    item.setIcon(drawable);
                }
            }
        }

        // Set color for navigation icon
        Drawable drawable = mToolbar.getNavigationIcon();

        if (drawable != null) {
            drawable.mutate().setColorFilter(color, mode);
            drawable.mutate().setAlpha(255);
            mToolbar.setNavigationIcon(drawable);
        }
    }

    public static void setTextColor(Toolbar mToolbar, int color) {
        mToolbar.setTitleTextColor(color);
    }

    /**
     * The given color is the background used to choose the title color. It is never applied
     * itself: the title becomes grey on bright backgrounds and white otherwise.
     */
    public static void setTextColor(Context context, Toolbar mToolbar, int color) {
        int itemColor;
        Resources resources = context.getResources();

        if (IVTheme.isBrightColor(color)) {
            itemColor = resources.getColor(R.color.iv_med_grey_2);
        }
        else {
            itemColor = resources.getColor(R.color.iv_white);
        }

        mToolbar.setTitleTextColor(itemColor);
    }

}
