/*
 * Checks how a category-mode account shows its category tree. It covers walking down the home list
 * to a leaf and on to a product, the drawer's two-level ExpandableListView, and the message for an
 * account with nothing filed. Each test signs in on its own. waitForTexts polls until all the
 * given strings are visible at once, since the lists fill only after sync.
 */
package com.dorrator.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.models.CategoryItem;
import com.dorrator.video.ui.product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A category account's tree, on the home list and in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private static void waitForTexts(final MainActivity main, final String... texts) {
        AppHost.idleUntil(() -> AppHost.visibleTexts(main).containsAll(Arrays.asList(texts)));
    }

    /**
     * A click on a category replaces the list with its children, which is why Defense disappears.
     * A leaf lists what is filed there, and a product opens ProductActivity. Back returns one
     * level, to the children of Offense.
     */
    @Test
    public void walkingTheTreeToALeafShowsWhatIsFiledThere() {
        MainActivity main = AppHost.signIn("sam@court.example", "5678");
        waitForTexts(main, "Offense", "Defense");

        AppHost.click(main, "Offense");
        waitForTexts(main, "Shooting", "Passing");
        assertFalse(AppHost.visibleTexts(main).contains("Defense"));

        AppHost.click(main, "Shooting");
        waitForTexts(main, "Shooting Clinic", "Jump Shot Form");

        AppHost.click(main, "Shooting Clinic");
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // item_id carries the product's id. A result of 0 would mean the extra was missing.
        assertEquals(200, product.getIntExtra("item_id", 0));

        main.onBackPressed();
        waitForTexts(main, "Shooting", "Passing");
    }

    @Test
    public void theDrawerListsTheTopLevelCategoriesWithTheirSubcategories() {
        MainActivity main = AppHost.signIn("sam@court.example", "5678");
        final ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.category_drawer);
        // Polls for the adapter and for both counts. Reading the adapter before the drawer is
        // built would give a short tree.
        AppHost.idleUntil(() -> drawer.getExpandableListAdapter() != null
                && drawer.getExpandableListAdapter().getGroupCount() == 2
                && drawer.getExpandableListAdapter().getChildrenCount(0) == 2);

        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        List<String> tree = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            tree.add(((CategoryItem) adapter.getGroup(group)).getCatName());
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                tree.add("- " + ((CategoryItem) adapter.getChild(group, child)).getCatName());
            }
        }
        // Defense has no subcategories, so it is listed with no children under it.
        assertEquals("[Offense, - Shooting, - Passing, Defense]", tree.toString());

        // A category without subcategories opens from the drawer
        drawer.performItemClick(null, 1, 0);
        waitForTexts(main, "Help Defense Rules", "Defense Clinic");
    }

    @Test
    public void anAccountWithNothingFiledSaysSo() {
        MainActivity main = AppHost.signIn("alex@emptygym.example", "4321");
        waitForTexts(main, main.getString(R.string.no_category));
    }
}
