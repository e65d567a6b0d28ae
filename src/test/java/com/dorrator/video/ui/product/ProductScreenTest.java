/*
 * Exercises the product screen reached from a signed-in home list. It covers resource order and
 * durations, the share action, opening resources with or without auto play, folding a long
 * description and hiding download buttons. openFromHome waits for the row, clicks it and follows
 * to ProductActivity. It then waits for more than four visible texts, so the product's content has
 * begun to show. One test edits the served products list in place, and tearDown reloads
 * ApiStandIn's data after every test.
 */
package com.dorrator.video.ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.ui.MainActivity;
import com.dorrator.video.ui.resource.ResourceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.ApiStandIn;

/** The product screen. */
@RunWith(RobolectricTestRunner.class)
public class ProductScreenTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        ApiStandIn.ensureRunning().reload();
    }

    private static ProductActivity openFromHome(final MainActivity main, String row) {
        AppHost.idleUntil(() -> AppHost.visibleTexts(main).contains(row));
        AppHost.click(main, row);
        final ProductActivity product = AppHost.startNext(main);
        AppHost.idleUntil(() -> AppHost.visibleTexts(product).size() > 4);
        return product;
    }

    @Test
    public void aProductFromTheHomeListShowsItsResourcesInOrderAndOpensThem() {
        final ProductActivity product = openFromHome(AppHost.signIn("pat@hoops.example", "1234"),
                "Shooting Fundamentals / 3 items");
        AppHost.idleUntil(() -> AppHost.visibleTexts(product).containsAll(Arrays.asList("Free Throw Basics", "Shooting Playbook")));

        List<String> texts = AppHost.visibleTexts(product);
        assertEquals("Shooting Fundamentals", product.getToolbar().getTitle());
        assertEquals(0xff1e88e5, ((ColorDrawable) product.getToolbar().getBackground()).getColor());
        // Each resource's duration follows its title, so one order check covers rows and durations
        // together. 01:35 is 95 seconds written as mm:ss. The texts list serves as the failure
        // message.
        assertTrue(texts.toString(), texts.indexOf("Free Throw Basics") < texts.indexOf("01:35")
                && texts.indexOf("01:35") < texts.indexOf("The Shooter's Mind")
                && texts.indexOf("The Shooter's Mind") < texts.indexOf("Shooting Playbook"));

        product.getToolbar().getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share item starts a chooser, so the intent to check is the one wrapped in
        // EXTRA_INTENT.
        Intent share = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://share.streamhost.example/p/100", share.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.click(product, "Free Throw Basics");
        Intent resource = shadowOf(product).getNextStartedActivity();
        assertEquals(ResourceActivity.class.getName(), resource.getComponent().getClassName());
        assertEquals(1000, resource.getIntExtra("item_id", 0));
        assertEquals(100, resource.getIntExtra("product_id", 0));
        // A click on the title opens the resource with auto_play false.
        assertEquals(false, resource.getBooleanExtra("auto_play", true));

        // Resource cards use the resource id as their view id, so findViewById(1001) reaches that
        // card. Its thumbnail opens the resource with auto_play true.
        product.findViewById(1001).findViewById(R.id.resource_card_thumbnail).performClick();
        resource = shadowOf(product).getNextStartedActivity();
        assertEquals(1001, resource.getIntExtra("item_id", 0));
        assertEquals(true, resource.getBooleanExtra("auto_play", false));
    }

    @Test
    public void theHeaderFoldsALongDescriptionAndDownloadsHideWhenTheProductDisablesThem() {
        ((Map<String, Object>) ((List<?>) ApiStandIn.ensureRunning().data().get("products")).get(0))
                .put("disable_downloads", true);
        // The flag is set before sign-in, so the synced product already carries it when the screen
        // opens.
        final ProductActivity product = openFromHome(AppHost.signIn("pat@hoops.example", "1234"),
                "Shooting Fundamentals / 3 items");
        final Button more = (Button) product.findViewById(R.id.product_more_btn);
        // Waits for the More button and for resource card 1000, since both show only after the
        // content loads.
        AppHost.idleUntil(() -> more.getVisibility() == View.VISIBLE && product.findViewById(1000) != null);

        TextView description = (TextView) product.findViewById(R.id.product_description);
        assertTrue(description.getText().toString().startsWith("Everything a young shooter needs"));
        // Folded, the description is capped at five lines. More lifts the cap and relabels the
        // button Less.
        assertEquals(5, description.getMaxLines());
        assertEquals("More", more.getText().toString());
        more.performClick();
        assertEquals("Less", more.getText().toString());
        assertTrue(description.getMaxLines() > 5);
        // With downloads disabled, the card's download button is GONE.
        assertEquals(View.GONE, product.findViewById(1000).findViewById(R.id.resource_card_download_btn).getVisibility());
    }
}
