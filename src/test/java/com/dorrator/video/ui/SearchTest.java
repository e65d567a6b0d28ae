/*
 * Opens search from the signed-in main screen's menu and types a query. It checks that matching
 * resources of the active account appear and that a result opens ResourceActivity with both ids. A
 * query matching nothing must leave the result list empty.
 */
package com.dorrator.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.ui.resource.ResourceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void typedTextFindsTheAccountsResourcesAndAResultOpens() {
        final MainActivity main = AppHost.signIn("pat@hoops.example", "1234");
        // Waiting for synced content first means the search runs over a filled database.
        AppHost.idleUntil(() -> AppHost.visibleTexts(main).contains("Shooting Playbook"));
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        final SearchActivity search = AppHost.startNext(main);

        EditText field = (EditText) search.findViewById(R.id.search_text);
        field.setText("basics");
        AppHost.idleUntil(() -> AppHost.visibleTexts(search).contains("Free Throw Basics"));
        // Shooting Playbook does not contain "basics", so it must be filtered out.
        assertFalse(AppHost.visibleTexts(search).contains("Shooting Playbook"));

        AppHost.click(search, "Free Throw Basics");
        Intent resource = shadowOf(search).getNextStartedActivity();
        assertEquals(ResourceActivity.class.getName(), resource.getComponent().getClassName());
        assertEquals(1000, resource.getIntExtra("item_id", 0));
        // A result carries the resource id and also the id of the product it belongs to.
        assertEquals(100, resource.getIntExtra("product_id", 0));

        // Only the active account's resources are found, and nothing for no match
        field.setText("jump shot");
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.search_list);
        // The expected result here is absence, so no text can be awaited. A fixed 500 ms lets the
        // new query run before the checks.
        AppHost.idleFor(500);
        assertEquals(0, list.getAdapter().getItemCount());
        // With no results, only the screen's own few texts remain.
        assertTrue(AppHost.visibleTexts(search).size() < 4);
    }
}
