/*
 * Shows one resource in a ResourceFragment, locked to landscape on tablets and portrait otherwise.
 * It reads the resource id, product id and auto-play flag that ProductActivity puts in the launch
 * intent. The toolbar gets a back arrow that finishes the activity and a shadow overlay
 * background. The fragment is looked up by tag before it is created, so recreation reuses it
 * instead of adding a duplicate.
 */
package com.dorrator.video.ui.resource;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dorrator.video.R;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.util.IVUtil;

public class ResourceActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, LAYOUT_TOOLBAR_OVER);

        // Lock orientation
        if (IVUtil.isTablet(this)) {
            // The orientation depends only on IVUtil.isTablet.
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else
        {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Missing extras default to 0, 0 and false.
        int resourceId = getIntent().getIntExtra("item_id", 0);
        int productId = getIntent().getIntExtra("product_id", 0);
        boolean autoPlay = getIntent().getBooleanExtra("auto_play", false);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Finishing returns the user to the previous activity in the task.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Drawable shadowOverlay = getResources().getDrawable(R.drawable.toolbar_shadow_overlay);
        // View.setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 15)
            toolbar.setBackground(shadowOverlay);
        else
            toolbar.setBackgroundDrawable(shadowOverlay);

        // Only recreate the main fragment if it no longer exists
        mFragment = (ResourceFragment)getSupportFragmentManager().findFragmentByTag(TAG_RESOURCE_FRAGMENT);
        // After recreation the manager has already restored the tagged fragment, so it is only
        // created on first launch.
        if (mFragment == null) {
            mFragment = ResourceFragment.newInstance(resourceId, productId, autoPlay);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ta_container, mFragment, TAG_RESOURCE_FRAGMENT)
                    .commit();
        }
    }

    private ResourceFragment mFragment;

    /**
     * Only hands the result to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by both the lookup and the add, so they must stay the same.
     */
    private static final String TAG_RESOURCE_FRAGMENT = "resource_fragment";
}
