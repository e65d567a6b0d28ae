/*
 * Binds single rows of ProductAdapter and HomeProductAdapter to views made through the holder
 * helper, with data put into the content provider through AppHost. The first test shows that a
 * resource row whose cursor has no product id binds with 0. The second recycles a
 * HomeProductAdapter row while its item count is still loading and rebinds it to another product.
 * It then checks that the count shown belongs to the product bound last.
 */
package com.dorrator.video.adapters;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.common.view.HeaderCursorAdapter;
import com.dorrator.video.database.IVDBContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rows of the resource and category-contents lists, bound as their lists bind them. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * Creates a normal, non-header row holder in a throwaway parent, so a test can bind it without
     * a RecyclerView.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        return adapter.createViewHolder(new FrameLayout(AppHost.context()), HeaderCursorAdapter.VIEW_TYPE_NORMAL);
    }

    @Test
    public void aResourceRowWithoutAProductIdBindsWithProductIdZero() {
        AppHost.insert(IVDBContract.Resource.CONTENT_URI, "_id", 1000, "type", "video", "title", "Free Throw Basics");
        // The projection leaves out product_id, which is the case this test covers.
        Cursor cursor = AppHost.context().getContentResolver().query(IVDBContract.Resource.CONTENT_URI,
                new String[]{"_id", "type", "title", "duration", "progress", "end_date", "download_progress",
                        "is_downloading", "is_downloaded", "is_favorited", "cover_thumbnail", "download_url", "extension"},
                null, null, null);
        ProductAdapter adapter = new ProductAdapter(AppHost.context(), cursor);
        ProductAdapter.RowViewHolder row = (ProductAdapter.RowViewHolder) holder(adapter);

        adapter.bindViewHolder(row, 0);

        // With no product_id column to read, the row's product id falls to 0 while the title still
        // binds.
        assertEquals(0, row.mProductId);
        assertEquals("Free Throw Basics", row.vTitle.getText().toString());
    }

    @Test
    public void aRecycledProductRowCountsTheResourcesOfTheProductItShowsNow() {
        // Product 100 gets resources 1000, 1001 and 1002, and product 101 only 1000, so the
        // expected counts are 3 and 1.
        for (int resource = 1000; resource < 1003; resource++) {
            AppHost.insert(IVDBContract.Resource.CONTENT_URI, "_id", resource, "type", "video", "title", "R" + resource);
            AppHost.insert(IVDBContract.ProductResource.CONTENT_URI, "product_id", 100, "resource_id", resource);
        }
        AppHost.insert(IVDBContract.ProductResource.CONTENT_URI, "product_id", 101, "resource_id", 1000);
        // The home rows are built by hand, both with item_type 0 and with null cover and banner.
        MatrixCursor products = new MatrixCursor(new String[]{"item_type", "_id", "title", "cover_thumbnail", "banner_original"});
        products.addRow(new Object[]{0, 100, "Shooting Clinic", null, null});
        products.addRow(new Object[]{0, 101, "Defense Clinic", null, null});
        HomeProductAdapter adapter = new HomeProductAdapter(AppHost.context(), products, null);
        RecyclerView.ViewHolder row = holder(adapter);
        final TextView count = (TextView) row.itemView.findViewById(R.id.product_item_count);

        // Recycled before the first product's count arrives, then bound to the second product
        adapter.bindViewHolder(row, 0);
        adapter.onViewRecycled(row);
        // The first product's count still lands on the recycled row; binding it to product 101
        // afterwards must replace 3 items with 1 items.
        AppHost.idleUntil(() -> count.getText().toString().equals("3 items"));
        adapter.bindViewHolder(row, 1);

        AppHost.idleUntil(() -> count.getText().toString().equals("1 items"));
    }
}
