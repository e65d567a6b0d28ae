/*
 * Checks the three ways BootstrapActivity can go at launch. With no stored account, it raises an
 * add-account request whose answer is a LoginActivity intent carrying the authenticator response,
 * and it stays open. With an account already in the AccountManager, it starts MainActivity and
 * finishes. When the add-account request ends with an error, AddAccountCallback finishes it.
 * AppHost.reset runs before each test so that accounts from one test do not change which path
 * another takes.
 */
package com.dorrator.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;

import com.dorrator.video.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void withoutAnAccountTheAuthenticatorAnswersWithTheLoginScreen() {
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();

        assertTrue(AppHost.isAddAccountPending());
        Intent login = AppHost.answerAddAccount();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen needs this response to report the new account back to the account
        // manager.
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        assertTrue(AppHost.start(login) instanceof LoginActivity);
        // The launcher stays open while the login screen is shown, waiting for its result.
        assertTrue(!bootstrap.isFinishing());
    }

    @Test
    public void withAStoredAccountTheMainScreenOpens() {
        // The account is added before the activity is built because BootstrapActivity looks for it
        // during setup.
        AccountManager.get(AppHost.context()).addAccountExplicitly(new Account("7", AppHost.ACCOUNT_TYPE), "1234", null);

        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();

        Intent next = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(bootstrap.isFinishing());
    }

    @Test
    public void aFailedAddAccountRequestClosesTheLauncher() {
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();

        // The account manager ends the request with an error, as when the authenticator is unreachable
        new AddAccountCallback(bootstrap).run(new AccountManagerFuture<Bundle>() {
            @Override
            public Bundle getResult() throws AuthenticatorException {
                // Every getResult call throws, so whichever form the callback uses sees the failed
                // request.
                throw new AuthenticatorException("unreachable");
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                // The timed form ignores its timeout and throws the same way.
                return getResult();
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                // Done and not cancelled, so the future looks like a finished request that ended
                // in an error, not one still pending.
                return true;
            }
        });

        assertTrue(bootstrap.isFinishing());
    }
}
