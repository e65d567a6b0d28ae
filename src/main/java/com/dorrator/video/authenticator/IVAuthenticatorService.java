package com.dorrator.video.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that instantiates the authenticator when started.
 */
public class IVAuthenticatorService extends Service {

    // Instance field that stores the authenticator object
    private IVAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Create a new authenticator object
        mAuthenticator = new IVAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // mAuthenticator is only set in onCreate, which the system runs before any onBind, so
        // every bind receives the same authenticator's binder.
        return mAuthenticator.getIBinder();
    }
}
