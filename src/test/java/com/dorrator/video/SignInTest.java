/*
 * Drives sign-in through AppHost and checks what a login leaves behind: the system account, its
 * password and username user data, the user and account rows in the content provider, the active
 * account in IVAccounts, and a login event recorded by ApiStandIn. setUp resets AppHost before
 * each test so no account or row from an earlier test is seen. The second test goes through
 * LoginActivity and checks that a rejected or incomplete login leaves both the account manager and
 * the user table empty.
 */
package com.dorrator.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

/** Signing in on the login screen, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AccountManager mAccountManager;

    @Before
    public void setUp() {
        AppHost.reset();
        mAccountManager = AccountManager.get(AppHost.context());
    }

    @Test
    public void goodCredentialsStoreTheAccountMakeItActiveAndLogTheLogin() {
        // Counts the events ApiStandIn already holds, so the final wait passes only on a batch
        // that arrives after this sign-in.
        int batches = ApiStandIn.ensureRunning().events().size();

        AppHost.signIn("pat@hoops.example", "1234");

        // Index 0 relies on reset leaving no other account of this type; the account is named by
        // the user id, 7, not by the email.
        Account account = mAccountManager.getAccountsByType(AppHost.ACCOUNT_TYPE)[0];
        assertEquals("7", account.name);
        assertEquals("1234", mAccountManager.getPassword(account));
        assertEquals("pat@hoops.example", mAccountManager.getUserData(account, "username"));
        assertEquals("[10]", AppHost.column(IVDBContract.User.CONTENT_URI, "account_id", "_id = 7").toString());
        // 0xff1e88e5 is an int literal with the top bit set, so the expected text is its negative
        // decimal value in brackets, as column() prints the list.
        assertEquals("[" + 0xff1e88e5 + "]", AppHost.column(IVDBContract.Account.CONTENT_URI, "primary_color", "_id = 10").toString());
        assertEquals(7, IVAccounts.getInstance(AppHost.context()).getActiveAccount().userId);
        // The login event arrives after signIn returns, so the test idles until there is a new
        // batch and some event text contains type=login.
        AppHost.idleUntil(() -> ApiStandIn.ensureRunning().events().size() > batches
                && ApiStandIn.ensureRunning().events().toString().contains("type=login"));
    }

    @Test
    public void aWrongPinOrAnEmptyFieldShowsAMessageAndStoresNothing() {
        // BootstrapActivity is set up first because it raises the add-account request that
        // answerAddAccount answers with the LoginActivity intent.
        Robolectric.buildActivity(BootstrapActivity.class).setup();
        LoginActivity login = AppHost.start(AppHost.answerAddAccount());

        // logIn returns false when the login does not go through; each attempt's message is then
        // read from the latest toast.
        assertFalse(AppHost.logIn(login, "pat@hoops.example", "9999"));
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        assertFalse(AppHost.logIn(login, "pat@hoops.example", ""));
        assertEquals(login.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());

        assertEquals(0, mAccountManager.getAccountsByType(AppHost.ACCOUNT_TYPE).length);
        assertTrue(AppHost.column(IVDBContract.User.CONTENT_URI, "_id", null).isEmpty());
    }
}
