package com.dorrator.video;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.dorrator.video.authenticator.IVAuthenticator;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.sync.IVHttpClient;
import com.dorrator.video.sync.IVProvider;
import com.dorrator.video.sync.IVSync;
import com.dorrator.video.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What Android does around the app, for the tests and the start: the account manager's add-account
 * request answered by the app's own authenticator, waiting on the main looper, and a fresh app
 * state per test (Robolectric makes a new Application for each test, while the app's singletons
 * would keep the old one).
 */
public final class AppHost {

    public static final String ACCOUNT_TYPE = Constants.AUTHENTICATOR_ACCOUNT_TYPE_DEFAULT;

    /**
     * One controller per service class name, kept across runStartedServices calls as Android keeps
     * one running instance; stopEarlierTest destroys them.
     */
    private static final Map<String, ServiceController<?>> sServices = new HashMap<>();
    /**
     * Start ids only grow over the run, so each start command gets a new one.
     */
    private static int sStartId;

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric calls this before it sets up each test (META-INF/services), and that setup runs
     * the main looper while the earlier test's screens are still alive and no application is in
     * place; the earlier test's work stops here, before that.
     */
    public static final class EarlierTestStopper implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            // Before the first test there is no main looper, and nothing to stop.
            if (Looper.getMainLooper() != null) {
                stopEarlierTest();
            }
        }
    }

    /**
     * Stops what the earlier test left running and drops what it left queued on the main looper.
     */
    private static void stopEarlierTest() {
        // The static field is read directly, so that no client is made just to be stopped.
        IVHttpClient client = ReflectionHelpers.getStaticField(IVHttpClient.class, "sInstance");
        if (client != null) {
            // Every queued or running request is cancelled, so none delivers into the next test;
            // stopping the queue then ends its threads.
            client.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            client.getRequestQueue().stop();
        }
        IVFileManager fileManager = ReflectionHelpers.getStaticField(IVFileManager.class, "instance");
        if (fileManager != null) {
            fileManager.stopLocalFilePlayback();
        }
        // Background work of the earlier test must finish before its results could reach the main
        // looper that is cleared below.
        waitUntilIdle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        // The loaders' executor (support library ModernAsyncTask, not public)
        waitUntilIdle((ThreadPoolExecutor) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
                "THREAD_POOL_EXECUTOR"));
        // Each loader's change timer (the app's only java.util.Timer) stops a second after the
        // last change; until then it may hand a change to the earlier test's screens
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms and gives up after 5 s without failing.
        while (loaderTimerRuns() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        // Destroying a service runs the main looper: what the earlier work queued must not run there
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        for (ServiceController<?> service : sServices.values()) {
            service.destroy();
        }
        sServices.clear();
        // The library's singleton would hand broadcasts to the earlier screens' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared again, for what the destroyed services queued.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
    }

    /**
     * Gives this test a provider of its own, forgets the app singletons of the earlier test, and
     * makes sure that the API stand-in runs.
     */
    public static void reset() {
        // Observers that the earlier test's work registered after Robolectric cleared them
        ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers").clear();

        // Work of the earlier test may have reached the provider registry before this test's own
        Robolectric.setupContentProvider(IVProvider.class, Constants.PROVIDER_AUTHORITY);
        // The singletons are dropped so that the next getInstance builds them on this test's
        // Application.
        ReflectionHelpers.setStaticField(IVHttpClient.class, "sInstance", null);
        ReflectionHelpers.setStaticField(IVFileManager.class, "instance", null);
        ReflectionHelpers.setStaticField(IVAccounts.class, "sInstance", null);
        ReflectionHelpers.setStaticField(IVSync.class, "instance", null);
        // The system reads the authenticator from the manifest's res/xml/authenticator.xml
        shadowOf(AccountManager.get(context())).addAuthenticator(ACCOUNT_TYPE);
        // Last, after the provider and the account type are in place.
        ApiStandIn.ensureRunning();
    }

    private static boolean loaderTimerRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idle must be seen on 3 polls in a row, 20 ms apart, so that a task that queues another
     * between two polls is not taken for the end. After 10 s it returns without failing.
     */
    private static void waitUntilIdle(ThreadPoolExecutor executor) {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(Callable<Boolean> condition) {
        // The looper runs before each check, so the condition sees the work queued so far. The
        // condition is checked at least once, even when the deadline has already passed.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            // A checked exception from the condition or the sleep fails the test like a timeout.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, for work that gives no sign when it is done. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether an add-account request of the app waits for its answer. */
    public static boolean isAddAccountPending() {
        return ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture") != null;
    }

    /**
     * Answers the pending add-account request as Android does: the app's authenticator gives the
     * intent to start, and the result that the started activity sets completes the request.
     */
    public static Intent answerAddAccount() {
        final ShadowAccountManager accountManager = shadowOf(AccountManager.get(context()));
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                        result.getString(AccountManager.KEY_ACCOUNT_TYPE));
                // Completing the request adds the account to Robolectric's list, where it already is
                List<Account> accounts = ReflectionHelpers.getField(accountManager, "accounts");
                // Account equality is by name and type, so this drops the entry that the
                // authenticator added and keeps one copy.
                accounts.remove(account);
                accountManager.addAccount(account);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        Bundle answer = new IVAuthenticator(context()).addAccount(response, ACCOUNT_TYPE, "Default", null, null);
        // The intent of the login screen that the authenticator wants started.
        return answer.getParcelable(AccountManager.KEY_INTENT);
    }

    /**
     * Types the email and PIN into the login screen and presses its button, as a person would,
     * then waits until the screen closes (signed in) or shows a message; true when signed in.
     */
    public static boolean logIn(final LoginActivity login, String email, String pin) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        // An earlier toast must not count as this attempt's answer.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        // A refusal shows a toast instead of closing the screen, so either one ends the wait.
        idleUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login.isFinishing();
    }

    /** Signs in from the launcher, as a person would, and returns the main screen that opens. */
    public static MainActivity signIn(String email, String pin) {
        // The launcher is set up before the request is answered. After sign-in, its next started
        // activity is the main screen.
        final BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        if (!logIn((LoginActivity) start(answerAddAccount()), email, pin)) {
            throw new AssertionError("Sign-in refused: " + ShadowToast.getTextOfLatestToast());
        }
        idleUntil(() -> shadowOf(bootstrap).peekNextStartedActivity() != null);
        return startNext(bootstrap);
    }

    /** Starts an activity as the system does for an intent that the app started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity that the given one started, now started. */
    public static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    public static Uri insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The arguments are column, value pairs; values are stored as strings and null stays null.
        // For example, insert(uri, "title", "A", "duration", 95) stores "A" and "95".
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : String.valueOf(value));
        }
        return context().getContentResolver().insert(uri, values);
    }

    /**
     * Hands the services that the app started their intents, as Android does: one instance of each
     * service, created on its first start. Returns the controller of the last one started.
     */
    public static ServiceController<?> runStartedServices() {
        ServiceController<?> controller = null;
        // Drains the queue of started services, including any that a service started while this
        // loop ran.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            controller = sServices.get(intent.getComponent().getClassName());
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                sServices.put(intent.getComponent().getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
        }
        // Null when no service was started.
        return controller;
    }

    /** The download events that the app broadcasts from now on, as they come. */
    public static List<Integer> downloadEvents() {
        final List<Integer> events = new ArrayList<>();
        // The receiver belongs to this test's broadcast manager, which stopEarlierTest drops, so
        // the list stops growing at the next test.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra(IVFileManager.EXTRA_EVENT_TYPE, -1));
            }
        }, new IntentFilter(IVFileManager.EVENT_NAME));
        return events;
    }

    /** One column of the rows that the provider gives for the URI, as strings. */
    public static List<String> column(Uri uri, String column, String selection, String... args) {
        Cursor cursor = context().getContentResolver().query(uri, new String[]{column}, selection,
                args.length > 0 ? args : null, null);
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** The texts that show on the activity's screen, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, which is not searched.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field counts by its hint, as a person would see it.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the shown view with the text, or its nearest ancestor that takes clicks. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        // Walks up from a text to the ancestor that handles the click, as a row does for its
        // label.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown text view with the text, in the view or below it. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // The whole text has to match exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap rejects a zero size, which a window not yet laid out
        // has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
