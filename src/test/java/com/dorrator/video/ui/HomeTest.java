/*
 * Signs in a product-mode account and checks the home screen. Product rows are labelled with their
 * resource counts and appear in a fixed order. The toolbar takes its title and colour from the
 * account, and the header image is loaded as a bitmap.
 */
package com.dorrator.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** After sign-in the home list shows the account's synced products in its colours. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void theProductAccountsProductsShowWithTheirResourceCounts() {
        final MainActivity main = AppHost.signIn("pat@hoops.example", "1234");

        // A product with resources is labelled "title / N items". Resource titles such as Free
        // Throw Basics also appear on the list.
        AppHost.idleUntil(() -> AppHost.visibleTexts(main).containsAll(Arrays.asList(
                "Shooting Fundamentals / 3 items", "Ball Handling / 3 items", "Free Throw Basics")));
        assertEquals("Hoops Club", main.getToolbar().getTitle());
        assertEquals(0xff1e88e5, ((ColorDrawable) main.getToolbar().getBackground()).getColor());

        final ImageView header = (ImageView) main.findViewById(R.id.main_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The header image is polled separately because it can arrive after the list. The wait
        // ends once a BitmapDrawable is set.
        AppHost.idleUntil(() -> header.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) header.getDrawable()).getBitmap());
        // Order is checked through the positions of the labels in the visible texts.
        assertTrue(AppHost.visibleTexts(main).indexOf("Shooting Fundamentals / 3 items")
                < AppHost.visibleTexts(main).indexOf("Ball Handling / 3 items"));
    }
}
