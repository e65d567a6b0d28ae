package com.dorrator.video;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVSync;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Sign-in screen that the authenticator opens: email and PIN are checked against the API, and the
 * new account goes back to the account manager as this activity's result.
 *
 * The click listeners are the classes LoginClickListener (sign in) and HelpClickListener (help
 * centre).
 */
public class LoginActivity extends AccountAuthenticatorActivity {

    private static final String TAG = "LoginActivity";

    Context mContext;

    private EditText mEmailField;
    private EditText mPinField;
    private Button mLoginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Stored for the click listeners and LoginTask, which reach the activity's Context from
        // outside it.
        mContext = this;

        mEmailField = (EditText) findViewById(R.id.login_email);
        mPinField = (EditText) findViewById(R.id.login_pin);
        mLoginBtn = (Button) findViewById(R.id.login_btn);

        mLoginBtn.setOnClickListener(new LoginClickListener(this));
        findViewById(R.id.login_help_btn).setOnClickListener(new HelpClickListener(this));

        // The help centre opens with the same configuration as in the settings
        Config config = new Config("helpdesk.example");
        // UserVoice is set up on every create, before any help click can launch it.
        config.setForumId(226529);
        UserVoice.init(config, this);
    }

    void logIn() {
        String email = mEmailField.getText().toString().trim();
        String pin = mPinField.getText().toString().trim();

        // Both fields must be non-empty after trimming, so a blank or all-space entry never starts
        // a request.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pin)) {
            Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until onLoggedIn runs, so a second click cannot start a parallel sign-in.
        mLoginBtn.setEnabled(false);
        new LoginTask().execute(email, pin);
    }

    private void onLoggedIn(Account account) {
        mLoginBtn.setEnabled(true);
        if (account == null) {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // The account name must be a decimal user id. parseInt throws on any other name.
        IVAccounts.getInstance(this).setActiveAccount(Integer.parseInt(account.name));
        IVSync.getInstance(this).logEventWithType(IVSync.EventType.EventTypeLogin);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // AccountAuthenticatorActivity hands this result to the waiting account manager request
        // when the activity finishes. That completes the caller's addAccount.
        setAccountAuthenticatorResult(result);
        finish();
    }

    /**
     * Signs in off the main thread, then hands the account (or null) back to the activity.
     */
    class LoginTask extends AsyncTask<String, Void, Account> {

        @Override
        protected Account doInBackground(String... credentials) {
            // Runs on a worker thread. The credentials are email, then PIN, in the order logIn
            // passes them.
            return IVAccounts.getInstance(mContext).addAccount(credentials[0], credentials[1]);
        }

        @Override
        protected void onPostExecute(Account account) {
            // Runs on the main thread, so onLoggedIn may touch views. A null account means the
            // sign-in failed.
            onLoggedIn(account);
        }
    }
}
