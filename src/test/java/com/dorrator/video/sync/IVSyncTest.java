/*
 * Runs a full sync by making an account active, edits the ApiStandIn data in place, and makes the
 * same account active again to sync a second time. It then checks that products, resources,
 * product links, media, categories and items follow the edits. Syncs finish in the background, so
 * each stage waits with AppHost.idleUntil for the state it expects. Each test's edits are undone
 * by reload in tearDown.
 */
package com.dorrator.video.sync;

import static com.dorrator.video.AppHost.column;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.dorrator.video.AppHost;
import com.dorrator.video.database.IVDBContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import standin.ApiStandIn;

/** A second sync brings the products, resources and media in line with the changed API data. */
@RunWith(RobolectricTestRunner.class)
public class IVSyncTest {

    private ApiStandIn mApi;

    @Before
    public void setUp() {
        AppHost.reset();
        mApi = ApiStandIn.ensureRunning();
    }

    @After
    public void tearDown() throws Exception {
        // Without the reload, one test's edits to the API data would carry into later tests that
        // use it.
        mApi.reload();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> find(String list, String key, long id) {
        for (Map<String, Object> entry : (List<Map<String, Object>>) mApi.data().get(list)) {
            if (((Number) entry.get(key)).longValue() == id) {
                return entry;
            }
        }
        throw new AssertionError(list + " " + id);
    }

    /**
     * Builds an item the way the API lists them: item_type is the key up to '_', so "resource_id"
     * gives "resource", and the id sits under the key itself.
     */
    private static Map<String, Object> item(String key, long id, long position) {
        Map<String, Object> item = new HashMap<>();
        item.put("item_type", key.substring(0, key.indexOf('_')));
        item.put(key, id);
        item.put("position", position);
        return item;
    }

    private static String titles(Uri uri) {
        return column(uri, "title", null).toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aSecondSyncInsertsUpdatesAndDeletesRows() {
        final IVAccounts accounts = IVAccounts.getInstance(AppHost.context());
        accounts.addAccount("pat@hoops.example", "1234");
        accounts.setActiveAccount(7);
        // The path number is the product id, so this lists product 100's linked resources.
        final Uri product100 = Uri.withAppendedPath(IVDBContract.ProductResource.CONTENT_URI, "100");
        // The first sync counts as done only once the product, the three resources of product 100
        // and the three media files of resource 1000 are all there.
        AppHost.idleUntil(() -> titles(IVDBContract.Product.CONTENT_URI).contains("Summer Camp 2010")
                && column(product100, "resource._id", null).size() == 3
                && column(IVDBContract.Media.CONTENT_URI, "url", "resource_id = 1000").size() == 3);

        // The API's data changes: a product renamed, one gone; a resource renamed, one unlinked;
        // one media file replaced by another
        List<Object> products = (List<Object>) mApi.data().get("products");
        products.remove(find("products", "product_id", 102));
        find("products", "product_id", 101).put("title", "Ball Handling II");
        find("resources", "resource_id", 1000).put("title", "Free Throw Basics, Revised");
        ((List<Object>) find("products", "product_id", 100).get("resources")).remove(Long.valueOf(1001));
        List<Map<String, Object>> media = (List<Map<String, Object>>) find("resources", "resource_id", 1000).get("media");
        // The second media entry of 1000 gets a new url, so after the sync its old url must be
        // gone while the count stays three.
        media.get(1).put("url", "/v2/media/1000/1080.mp4");
        media.get(1).put("resolution", "1080p");

        // Making the already active account active again starts the second sync.
        accounts.setActiveAccount(7);
        AppHost.idleUntil(() -> titles(IVDBContract.Product.CONTENT_URI).equals("[Shooting Fundamentals, Ball Handling II]")
                && column(product100, "resource.title", null).size() == 2
                && column(IVDBContract.Media.CONTENT_URI, "url", "resource_id = 1000").contains("/v2/media/1000/1080.mp4"));

        assertEquals("[Free Throw Basics, Revised, Shooting Playbook]",
                new TreeSet<>(column(product100, "resource.title", null)).toString());
        // Resource 1001, once unlinked from product 100, must be gone from the Resource table, not
        // only from the link.
        assertEquals("[]", column(IVDBContract.Resource.CONTENT_URI, "title", "_id = 1001").toString());
        assertEquals("[/v2/media/1000/1080.mp4, /v2/media/1000/720.mp4, /v2/media/1000/master.m3u8]",
                new TreeSet<>(column(IVDBContract.Media.CONTENT_URI, "url", "resource_id = 1000")).toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aSecondSyncFollowsTheChangedCategoryTree() {
        final IVAccounts accounts = IVAccounts.getInstance(AppHost.context());
        // What Shooting holds is filed under Defense too
        List<Map<String, Object>> defense = (List<Map<String, Object>>) find("categories", "id", 310).get("items");
        defense.add(item("resource_id", 2010, 2));
        defense.add(item("product_id", 200, 3));
        accounts.addAccount("sam@court.example", "5678");
        accounts.setActiveAccount(8);
        final Uri items = IVDBContract.Item.CONTENT_URI;
        AppHost.idleUntil(() -> column(IVDBContract.Category.CONTENT_URI, "_id", null).size() == 4
                && column(items, "_id", null).size() == 7
                && column(IVDBContract.Product.CONTENT_URI, "title", "_id = 200").size() == 1);

        // A category renamed, one gone, two swapped; an item gone, one moved; what Shooting holds
        // now only under Defense; a filed product and a filed resource renamed
        List<Object> categories = (List<Object>) mApi.data().get("categories");
        categories.remove(find("categories", "id", 303));
        // Moves Defense to the front of the category list. The expected sort_order values after
        // the sync (Defense@0, Offense@1) follow the new order.
        categories.add(0, categories.remove(categories.indexOf(find("categories", "id", 310))));
        find("categories", "id", 301).put("name", "Shooting Drills");
        ((List<?>) find("categories", "id", 301).get("items")).clear();
        // Dropping Defense's first item and setting the next one's position to 0 gives the
        // expected product201@0; the two added items keep positions 2 and 3.
        defense.remove(0);
        defense.get(0).put("position", Long.valueOf(0));
        find("products", "product_id", 200).put("title", "Shooting Clinic II");
        find("resources", "resource_id", 2010).put("title", "Jump Shot Form II");

        accounts.setActiveAccount(8);
        AppHost.idleUntil(() -> column(IVDBContract.Category.CONTENT_URI, "name || '@' || sort_order", null).toString()
                        .equals("[Offense@1, Shooting Drills@0, Defense@0]")
                && new TreeSet<>(column(items, "item_type || item_id || '@' || sort_order", "category_id = 310")).toString()
                        .equals("[product200@3, product201@0, resource2010@2]")
                && column(items, "_id", "category_id = 301").isEmpty()
                && column(IVDBContract.Product.CONTENT_URI, "title", "_id = 200").toString().equals("[Shooting Clinic II]")
                && column(IVDBContract.Resource.CONTENT_URI, "title", "_id = 2010").toString().equals("[Jump Shot Form II]"));

        // Resource 2011 is expected to be deleted by the second sync.
        assertEquals("[]", column(IVDBContract.Resource.CONTENT_URI, "title", "_id = 2011").toString());
    }
}
