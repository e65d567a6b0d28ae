/*
 * Implements the system account authenticator for the app's account type. addAccount, and any
 * token request that cannot be answered, return a bundle holding an intent for LoginActivity that
 * carries the caller's response object, so the sign-in screen can report back to the waiting
 * caller. getAuthToken first asks the account manager for a cached token. If there is none, it
 * signs in again through IVHttpClient with the username and PIN that IVAccounts keeps for the
 * account. It falls back to the login intent only when both steps give nothing. The remaining
 * callbacks give fixed answers.
 */
package com.dorrator.video.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrator.video.LoginActivity;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVHttpClient;

/**
 * The system's entry to the app's accounts: new accounts sign in through LoginActivity, and auth
 * tokens come from the account manager's store or from signing in again with the stored PIN.
 */
public class IVAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "IVAuthenticator";

    /**
     * Context used for the account manager, IVAccounts, IVHttpClient and the login intent.
     */
    private final Context mContext;

    public IVAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // The requested account type, token type, features and options are ignored: every call
        // gets the login intent, and the account is created only when LoginActivity finishes.
        return loginIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // peekAuthToken only reads the account manager's cache and does not call back into this
        // authenticator, so getAuthToken cannot recurse here.
        String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            IVAccounts accounts = IVAccounts.getInstance(mContext);
            String pin = accounts.getAccountPin(account);
            // With no stored PIN the network sign-in is skipped, and the still-empty token leads
            // to the login intent below.
            if (pin != null) {
                authToken = IVHttpClient.getInstance(mContext).authenticate(accounts.getAccountUsername(account), pin);
            }
        }
        // Reached both when the cache was empty and there was no PIN, and when authenticate
        // returned null or an empty string.
        if (TextUtils.isEmpty(authToken)) {
            return loginIntent(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    /**
     * The response goes in under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, the extra
     * AccountAuthenticatorActivity reads, so setAccountAuthenticatorResult in LoginActivity
     * reaches the caller that is waiting on it.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports false for any list of features, so the account never counts as having one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
