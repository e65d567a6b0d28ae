package com.dorrator.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The app's start under Robolectric (README: "Start the app"): runs the API stand-in, launches
 * BootstrapActivity as the launcher does, answers its add-account request with the app's authenticator, optionally signs in
 * with -Demail= and -Dpin= as a person would, then prints the screen that shows and its texts and
 * saves a screenshot as target/start.png. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.reset();

        final Activity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // Gives the launcher time to either queue an add-account request or start the next screen.
        AppHost.idleFor(200);
        Activity screen = bootstrap;

        // With no stored account the launcher asked for one, so the login screen answers that
        // request.
        if (AppHost.isAddAccountPending()) {
            LoginActivity login = AppHost.start(AppHost.answerAddAccount());
            screen = login;
            String email = System.getProperty("email");
            String pin = System.getProperty("pin");
            // Both properties are needed to sign in; a refused sign-in leaves the login screen as
            // the one reported.
            if (email != null && pin != null && AppHost.logIn(login, email, pin)) {
                // The launcher starts the next screen only after the sign-in completes, so it is
                // waited for before starting it.
                AppHost.idleUntil(() -> shadowOf(bootstrap).peekNextStartedActivity() != null);
                screen = AppHost.startNext(bootstrap);
            }
        } else if (shadowOf(bootstrap).peekNextStartedActivity() != null) {
            screen = AppHost.startNext(bootstrap);
        }
        // Time for the sync and the lists to fill
        AppHost.idleFor(3000);

        System.out.println("Screen: " + screen.getClass().getName());
        // Only prints a message when a toast was shown.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        // The path is relative to the working directory.
        File shot = new File("target/start.png");
        AppHost.screenshot(screen, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
