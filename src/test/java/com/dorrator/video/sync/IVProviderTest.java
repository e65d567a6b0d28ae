/*
 * Checks the routes of the app's ContentProvider through a ContentResolver, using the fixed rows
 * that setUp inserts. These are account 10 with user 7, product 100 of account 10, product 101 of
 * account 11, three resources, the product-resource links, and category 5 filing resource 1002 and
 * product 101 as items. On joined routes the number appended to the URI selects one thing for
 * queries and another for deletes, and the tests pin down both.
 */
package com.dorrator.video.sync;

import static com.dorrator.video.AppHost.insert;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.dorrator.video.AppHost;
import com.dorrator.video.database.IVDBContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The provider's routes: which table or join each URI reads, and what its number means. */
@RunWith(RobolectricTestRunner.class)
public class IVProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        AppHost.reset();
        mResolver = AppHost.context().getContentResolver();
        insert(IVDBContract.Account.CONTENT_URI, "_id", 10, "header_image", "//img", "display_categories", 1);
        insert(IVDBContract.User.CONTENT_URI, "_id", 7, "account_id", 10, "company", "Hoops Club");
        insert(IVDBContract.Product.CONTENT_URI, "_id", 100, "account_id", 10, "title", "Drills");
        insert(IVDBContract.Product.CONTENT_URI, "_id", 101, "account_id", 11, "title", "Other");
        insert(IVDBContract.Resource.CONTENT_URI, "_id", 1000, "title", "Free Throws");
        insert(IVDBContract.Resource.CONTENT_URI, "_id", 1001, "title", "Layups");
        insert(IVDBContract.Resource.CONTENT_URI, "_id", 1002, "title", "Playbook");
        // The sort_order values put Layups (1001) before Free Throws (1000) in product 100, so
        // ordered queries give Layups first.
        insert(IVDBContract.ProductResource.CONTENT_URI, "_id", 1, "product_id", 100, "resource_id", 1001, "sort_order", 0);
        insert(IVDBContract.ProductResource.CONTENT_URI, "_id", 2, "product_id", 100, "resource_id", 1000, "sort_order", 1);
        insert(IVDBContract.ProductResource.CONTENT_URI, "_id", 3, "product_id", 101, "resource_id", 1002, "sort_order", 0);
        insert(IVDBContract.Category.CONTENT_URI, "_id", 5, "category_parent_id", 0, "name", "Shooting", "account_id", 10);
        insert(IVDBContract.Item.CONTENT_URI, "_id", 50, "category_id", 5, "item_type", "resource", "item_id", 1002, "sort_order", 0);
        insert(IVDBContract.Item.CONTENT_URI, "_id", 51, "category_id", 5, "item_type", "product", "item_id", 101, "sort_order", 1);
    }

    private List<String> column(Uri uri, String column, String selection, String... args) {
        // Sorting by the queried column makes the lists come back in value order. Empty varargs
        // are passed as null selection args.
        Cursor cursor = mResolver.query(uri, new String[]{column}, selection, args.length > 0 ? args : null, column);
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    @Test
    public void insertWithAKnownIdUpdatesTheRow() {
        // Inserting with the existing _id 1000 replaces the title instead of adding a fourth row.
        insert(IVDBContract.Resource.CONTENT_URI, "_id", 1000, "title", "Free Throws 2");
        assertEquals("[Free Throws 2, Layups, Playbook]", column(IVDBContract.Resource.CONTENT_URI, "title", null).toString());
        assertEquals("[Free Throws 2]", column(ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, 1000), "title", null).toString());
    }

    @Test
    public void userAccountJoinsTheUsersAccountByUserId() {
        // In user/account/7 the number is the user id, and the join reaches account 10 through
        // user 7's account_id.
        Uri uri = ContentUris.withAppendedId(IVDBContract.User.CONTENT_URI.buildUpon().appendPath("account").build(), 7);
        assertEquals("[//img]", column(uri, "account.header_image", null).toString());
    }

    @Test
    public void productResourcesNumberIsTheProductForQueriesAndTheLinkForDeletes() {
        Uri product100 = ContentUris.withAppendedId(IVDBContract.ProductResource.CONTENT_URI, 100);
        // For queries, the number on ProductResource is the product id: 100 yields its two linked
        // resources in sort_order.
        Cursor cursor = mResolver.query(product100, new String[]{"resource.title"}, null, null, "productResource.sort_order");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Layups", cursor.getString(0));
        cursor.close();

        // For deletes, the same number is the link id: 2 removes the Free Throws link, not product
        // 2.
        mResolver.delete(ContentUris.withAppendedId(IVDBContract.ProductResource.CONTENT_URI, 2), null, null);
        assertEquals("[Layups]", column(product100, "resource.title", null).toString());

        // account/productResources/10 keeps only links whose product belongs to account 10, so
        // product 101's link to 1002 is left out.
        Uri account10 = ContentUris.withAppendedId(IVDBContract.Account.CONTENT_URI.buildUpon().appendPath("productResources").build(), 10);
        assertEquals("[1001]", column(account10, "productResource.resource_id", null).toString());
    }

    @Test
    public void itemsNumberIsTheCategoryForQueriesAndTheItemForDeletes() {
        assertEquals("[Shooting]", column(ContentUris.withAppendedId(IVDBContract.Category.CONTENT_URI, 5), "name", null).toString());
        // For queries, Item with 5 lists category 5's items joined to resources; product item 51
        // has no resource title here.
        Uri category5 = ContentUris.withAppendedId(IVDBContract.Item.CONTENT_URI, 5);
        assertEquals("[Playbook]", column(category5, "resource.title", null).toString());
        // The FOR_CATEGORY URIs join through item, so the selection can name item.category_id.
        // Product 101 is found even though it belongs to account 11.
        assertEquals("[Other]", column(IVDBContract.Product.CONTENT_URI_FOR_CATEGORY, "product.title", "item.category_id = ?", "5").toString());
        assertEquals("[Playbook]", column(IVDBContract.Resource.CONTENT_URI_FOR_CATEGORY, "resource.title", "item.category_id = ?", "5").toString());

        // For deletes, the number is the item id: removing item 50 leaves category 5 with no
        // resource.
        mResolver.delete(ContentUris.withAppendedId(IVDBContract.Item.CONTENT_URI, 50), null, null);
        assertEquals("[]", column(category5, "resource.title", null).toString());
    }

    @Test
    public void resourceFragmentsJoinTheAccountOfTheirProductOrCategory() {
        // Playbook is linked only to product 101 of account 11, so it is left out here but found
        // below through category 5 of account 10.
        assertEquals("[Free Throws, Layups]", column(IVDBContract.Resource.CONTENT_URI_FOR_PRODUCT_ACCOUNT,
                "resource.title", "product.account_id = ?", "10").toString());
        assertEquals("[Playbook]", column(IVDBContract.Resource.CONTENT_URI_FOR_CATEGORY_ACCOUNT,
                "resource.title", "category.account_id = ?", "10").toString());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void anUnknownUriIsRefused() {
        // A URI with no matching route throws instead of returning a null cursor.
        mResolver.query(Uri.parse("content://com.smartbasketball.video/unknown"), null, null, null, null);
    }
}
