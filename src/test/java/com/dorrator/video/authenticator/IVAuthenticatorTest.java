/*
 * Calls IVAuthenticator directly, as the account manager would, using the AccountManager of the
 * AppHost context. addAccount must answer with an intent for LoginActivity. getAuthToken is
 * checked in three steps on one account. It returns the token stored at sign-in, then returns a
 * new token the API accepts once the stored one is invalidated. Finally, when the stored pin is
 * wrong, it answers with no token and an intent instead.
 */
package com.dorrator.video.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.dorrator.video.AppHost;
import com.dorrator.video.LoginActivity;
import com.dorrator.video.sync.IVAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system account's authenticator. */
@RunWith(RobolectricTestRunner.class)
public class IVAuthenticatorTest {

    private IVAuthenticator mAuthenticator;
    private AccountManager mAccountManager;

    @Before
    public void setUp() {
        AppHost.reset();
        mAuthenticator = new IVAuthenticator(AppHost.context());
        mAccountManager = AccountManager.get(AppHost.context());
    }

    @Test
    public void addAccountAnswersTheLoginScreen() {
        // Response, features and options are all null; only the account type and token type are
        // given.
        Bundle answer = mAuthenticator.addAccount(null, AppHost.ACCOUNT_TYPE, "Default", null, null);
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void getAuthTokenAnswersTheStoredTokenOrSignsInAgainWithTheStoredPin() {
        Account account = IVAccounts.getInstance(AppHost.context()).addAccount("pat@hoops.example", "1234");
        // peekAuthToken reads the cached Default token directly from the account manager without
        // calling the authenticator.
        String stored = mAccountManager.peekAuthToken(account, "Default");

        Bundle answer = mAuthenticator.getAuthToken(null, account, "Default", null);
        assertEquals(stored, answer.getString(AccountManager.KEY_AUTHTOKEN));

        // Invalidating drops the cached token, so the next call has to sign in again with the
        // stored pin.
        mAccountManager.invalidateAuthToken(AppHost.ACCOUNT_TYPE, stored);
        answer = mAuthenticator.getAuthToken(null, account, "Default", null);
        String fresh = answer.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(fresh);
        // The new token is one that the API takes
        assertNotNull(IVAccounts.getInstance(AppHost.context()).getUser(fresh));

        // With the stored pin replaced by a wrong one, the sign-in fails, so the answer carries an
        // intent in place of a token.
        mAccountManager.setPassword(account, "9999");
        answer = mAuthenticator.getAuthToken(null, account, "Default", null);
        assertNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertNotNull(answer.getParcelable(AccountManager.KEY_INTENT));
    }
}
