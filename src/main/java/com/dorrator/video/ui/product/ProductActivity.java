/*
 * Hosts a product screen locked to portrait, showing a ProductFragment for the product id taken
 * from the launching intent's "item_id" extra. onCreate first looks for an existing fragment under
 * a fixed tag so recreation does not add a second one. When the fragment reports a chosen
 * resource, the activity starts ResourceActivity with the resource id, product id and auto-play
 * flag as extras. Product selection and resource updates are received but ignored.
 */
package com.dorrator.video.ui.product;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dorrator.video.R;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.ui.MainFragment;
import com.dorrator.video.ui.resource.ResourceActivity;
import com.dorrator.video.ui.resource.ResourceFragment;

public class ProductActivity extends ToolbarActivity implements MainFragment.ItemCallbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, LAYOUT_TOOLBAR_ABOVE);

        // Lock orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A missing extra yields 0, which is passed to the fragment unchanged.
        int productId = getIntent().getIntExtra("item_id", 0);

        // Only recreate the main fragment if it no longer exists
        mFragment = (ProductFragment)getSupportFragmentManager().findFragmentByTag(TAG_PRODUCT_FRAGMENT);
        // After recreation the fragment manager restores the committed fragment itself, so adding
        // again would stack two fragments in the container.
        if (mFragment == null) {
            mFragment = ProductFragment.newInstance(productId);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ta_container, mFragment, TAG_PRODUCT_FRAGMENT)
                    .commit();
        }
    }

    private ProductFragment mFragment;

    /**
     * Left empty: selecting a product on this screen has no effect.
     */
    @Override
    public void onProductSelected(int productId)
    {
    }

    @Override
    public void onResourceSelected(int resourceId, int productId, boolean autoPlay) {
        Intent detailIntent = new Intent(this, ResourceActivity.class);
        // These extra keys must match the ones ResourceActivity reads in its onCreate.
        detailIntent.putExtra("item_id", resourceId);
        detailIntent.putExtra("product_id", productId);
        detailIntent.putExtra("auto_play", autoPlay);
        startActivity(detailIntent);
    }

    @Override
    public void onUpdateResource(int resourceId, ResourceFragment.ActionType action) {
    }

    /**
     * Shared by the lookup and the add in onCreate; the two must use the same tag.
     */
    private static final String TAG_PRODUCT_FRAGMENT = "product_fragment";
}
