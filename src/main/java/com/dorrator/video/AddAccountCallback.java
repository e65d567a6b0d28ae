package com.dorrator.video;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

/**
 * Callback run when the authentication request completes.
 */
class AddAccountCallback implements AccountManagerCallback<Bundle> {
AddAccountCallback(BootstrapActivity activity) { this.activity = activity; }
/**
 * With no handler given to addAccount, this runs on the main thread, so the activity can be
 * finished or left from here.
 */
public void run(AccountManagerFuture<Bundle> future) {
    try {
        // getResult blocks until the request ends and throws if it was canceled or failed, so the
        // main activity starts here only after it completes.
        future.getResult();
        activity.startMainActivity();
    } catch (OperationCanceledException | AuthenticatorException | IOException e) {
        // If the request was canceled or failed, the user is still not authenticated.
        // Close the Bootstrap activity when login is required.
        if (activity.isLoginRequired()) {
            activity.finish();
        } else {
            // A canceled request still leads to the main screen when an account is already stored.
            activity.startMainActivity();
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}
final BootstrapActivity activity;
}
