/*
 * Checks how the rating prompt counts launches. launch restarts the app from BootstrapActivity as
 * often as asked and returns the MainActivity it reaches. prompt finds the dialog fragment tagged
 * rating on that screen, or returns null. The count and the choices persist across launches, so
 * each expectation depends on the launches made earlier in the same test, with setUp's sign-in
 * counted as the first.
 */
package com.dorrator.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;

import com.dorrator.video.AppHost;
import com.dorrator.video.BootstrapActivity;
import com.dorrator.video.R;
import com.dorrator.video.util.IVUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.signIn("pat@hoops.example", "1234");
    }

    /** Launches the app from the launcher the given number of times; returns the last main screen. */
    private static MainActivity launch(int times) {
        MainActivity main = null;
        for (int i = 0; i < times; i++) {
            // Each pass builds a new BootstrapActivity, which counts as one launch, and follows it
            // to the main screen it starts.
            main = AppHost.startNext(Robolectric.buildActivity(BootstrapActivity.class).setup().get());
        }
        return main;
    }

    private static Dialog prompt(MainActivity main) {
        DialogFragment rating = (DialogFragment) main.getFragmentManager().findFragmentByTag("rating");
        // A missing fragment means no prompt is showing. Returning null lets the tests assert
        // absence directly.
        return rating == null ? null : rating.getDialog();
    }

    @Test
    public void thePromptAppearsAfterFourLaunchesAndEachChoiceIsKept() {
        // The first launch (the sign-in) started the count
        assertNull(prompt(launch(4)));
        // Sign-in plus four launches makes five with no prompt, so this sixth launch shows it.
        MainActivity main = launch(1);
        assertNotNull(prompt(main));

        // Later starts the count again
        prompt(main).findViewById(R.id.rate_later).performClick();
        assertFalse(IVUtil.shouldDisplayRatingDialog(main));
        // After Later, four launches pass quietly and the fifth prompts again. Rate now opens the
        // store page, and six more launches bring no prompt.
        assertNull(prompt(launch(4)));

        main = launch(1);
        prompt(main).findViewById(R.id.rate_now).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.smartbasketball.video"), store.getData());
        assertNull(prompt(launch(6)));
    }

    @Test
    public void neverIsKept() {
        MainActivity main = launch(5);
        prompt(main).findViewById(R.id.rate_never).performClick();
        // Never stores IS_RATED_PREF as true in the settings preferences. That flag keeps later
        // launches quiet.
        assertTrue(main.getSharedPreferences("settings", 0).getBoolean(IVUtil.IS_RATED_PREF, false));
        assertNull(prompt(launch(6)));
    }

    @Test
    public void rateNowWithoutAStoreClosesThePrompt() {
        MainActivity main = launch(5);
        Dialog prompt = prompt(main);
        // checkActivities(true) makes starting an activity that has no handler fail, as on a
        // device with no store app. The prompt must still close and count as rated.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        prompt.findViewById(R.id.rate_now).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(main.getSharedPreferences("settings", 0).getBoolean(IVUtil.IS_RATED_PREF, false));
    }
}
