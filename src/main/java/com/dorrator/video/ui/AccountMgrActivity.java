/*
 * Lists the stored users as cards, fed from the User content URI by a cursor loader. The add
 * button and a card's edit action open AccountDialogFragment with the same four arguments; they
 * differ in the edit flag, the id and the prefilled credentials. The dialog's positive click signs
 * in on a background thread through IVAccounts.addAccount, for both add and edit. A card's delete
 * action passes the id to IVAccounts.removeAccount. The list is rebuilt each time the loader
 * delivers a new cursor.
 */
package com.dorrator.video.ui;

import android.accounts.Account;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dorrator.video.R;
import com.dorrator.video.adapters.AccountCardAdapter;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.util.ToolBarUtils;

/**
 * The signed-in users as cards: add and edit sign in through AccountDialogFragment, delete removes
 * the account and its local data.
 */
public class AccountMgrActivity extends ToolbarActivity implements AccountDialogFragment.AccountDialogListener,
        AccountCardAdapter.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "AccountMgrActivity";

    /**
     * Id of the single loader this activity starts.
     */
    private static final int LOADER_USERS = 0;

    private IVAccounts mAccounts;
    private AccountCardAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_mgr);
        // Shared IVAccounts instance used to look up, sign in and remove accounts.
        mAccounts = IVAccounts.getInstance(this);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new FinishClickListener(this));
        toolbar.setTitle(R.string.accounts);
        // The toolbar takes the active account's primary colour; with no active account it keeps
        // the layout's colour.
        IVAccounts.IVAccount account = mAccounts.getActiveAccount();
        if (account != null) {
            ToolBarUtils.setToolbarColor(this, toolbar, account.primaryColor);
        }

        // The adapter starts without a cursor until onLoadFinished supplies one.
        mAdapter = new AccountCardAdapter(this, null);
        mAdapter.setOnItemClickListener(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.account_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);

        findViewById(R.id.account_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add mode: no id (-1) and no prefilled username or PIN.
                showAccountDialog(false, -1, null, null);
            }
        });

        // initLoader reuses an existing loader after a configuration change, so the rows are not
        // queried again.
        getSupportLoaderManager().initLoader(LOADER_USERS, null, this);
    }

    private void showAccountDialog(boolean isEdit, int id, String username, String pin) {
        Bundle args = new Bundle();
        args.putBoolean(AccountDialogFragment.ARG_IS_EDIT, isEdit);
        args.putInt(AccountDialogFragment.ARG_ACCOUNT_ID, id);
        args.putString(AccountDialogFragment.ARG_USERNAME, username);
        args.putString(AccountDialogFragment.ARG_PIN, pin);
        AccountDialogFragment dialog = new AccountDialogFragment();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "account_dialog");
    }

    @Override
    public void onEdit(View v, int id) {
        // The account is looked up again by id; if it no longer exists, the click opens nothing.
        Account account = mAccounts.getAccount(id);
        if (account != null) {
            showAccountDialog(true, id, mAccounts.getAccountUsername(account), mAccounts.getAccountPin(account));
        }
    }

    @Override
    public void onDelete(View v, int id) {
        mAccounts.removeAccount(id);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String username, String pin, boolean isEdit) {
        // A blank username or PIN ends here with a toast, before any network call.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pin)) {
            Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        // isEdit is not read: edit and add both sign in through addAccount. The result is used
        // only for the failure toast, and success shows nothing here.
        new AsyncTask<String, Void, Account>() {
            @Override
            protected Account doInBackground(String... credentials) {
                return mAccounts.addAccount(credentials[0], credentials[1]);
            }

            @Override
            protected void onPostExecute(Account account) {
                if (account == null) {
                    Toast.makeText(AccountMgrActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(username, pin);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are sorted by _id; AccountCardAdapter binds from this projection.
        return new CursorLoader(this, IVDBContract.User.CONTENT_URI,
                new String[]{"_id", "first_name", "last_name", "company", "email"}, null, null, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor rather than changeCursor, because the loader owns its cursors and closes the
        // old one itself.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }
}
