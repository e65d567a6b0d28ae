package com.dorrator.video;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.ui.MainActivity;
import com.dorrator.video.util.IVUtil;

/**
 * Launcher: opens the main screen when an account is stored, otherwise asks the account manager
 * to add one, which leads through the authenticator to LoginActivity. AddAccountCallback hears
 * the end of that request.
 */
public class BootstrapActivity extends Activity {

    private static final String TAG = "BootstrapActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IVUtil.logAppLaunch(this);

        if (isLoginRequired()) {
            // Passing the activity lets the account manager start the login intent that the
            // authenticator returns. The callback then runs once that request ends.
            AccountManager.get(this).addAccount(Constants.AUTHENTICATOR_ACCOUNT_TYPE_DEFAULT, "Default",
                    null, null, this, new AddAccountCallback(this), null);
        } else {
            startMainActivity();
        }
    }

    /**
     * True while no account is stored. The callback asks again after the request, since the user
     * may have added one by then.
     */
    boolean isLoginRequired() {
        return IVAccounts.getInstance(this).getAccounts().length == 0;
    }

    void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that Back from the main screen does not return to this launcher.
        finish();
    }
}
