/*
 * Drives the settings, help and account-manager screens of a signed-in app under Robolectric,
 * against the API data held by ApiStandIn. setUp signs in one account before each test and waits
 * for its synced content to reach the home screen. openAccounts follows the main menu to
 * SettingsActivity and then to AccountMgrActivity, and dialogOf with fillDialog drive the add and
 * edit dialogs. Assertions read AccountManager, provider rows through column, toasts and started
 * intents. One test edits the served users list in place, and tearDown calls reload on ApiStandIn
 * after every test.
 */
package com.dorrator.video.ui;

import static com.dorrator.video.AppHost.column;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorrator.video.AppHost;
import com.dorrator.video.BootstrapActivity;
import com.dorrator.video.LoginActivity;
import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.ApiStandIn;

/** Settings, help and the accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Main screen of the account signed in by setUp. openAccounts starts from its menu, and the
     * second-account test reads its spinner and toolbar.
     */
    private MainActivity mMain;

    /**
     * Each test starts only after a title from the account's synced data is visible on the home
     * screen.
     */
    @Before
    public void setUp() {
        AppHost.reset();
        mMain = AppHost.signIn("pat@hoops.example", "1234");
        AppHost.idleUntil(() -> AppHost.visibleTexts(mMain).contains("Shooting Playbook"));
    }

    @After
    public void tearDown() throws Exception {
        ApiStandIn.ensureRunning().reload();
    }

    /**
     * Follows the path a user takes, the settings menu item and then the Manage accounts row. It
     * returns only once the signed-in username is listed, so callers can click account cards at
     * once.
     */
    private AccountMgrActivity openAccounts() {
        mMain.getToolbar().getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = AppHost.startNext(mMain);
        AppHost.click(settings, "Manage accounts");
        final AccountMgrActivity accounts = AppHost.startNext(settings);
        AppHost.idleUntil(() -> AppHost.visibleTexts(accounts).contains("pat@hoops.example"));
        return accounts;
    }

    /** Clicks the view and returns the dialog that it opens. */
    private static AlertDialog dialogOf(Runnable click) {
        // Clearing the record first makes the wait below match only a dialog opened by this click.
        // Without it, the second Add account in aSecondAccountIsAdded would get the first dialog
        // back.
        ShadowAlertDialog.reset();
        click.run();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets both fields and returns the same dialog, so a call can chain straight to its positive
     * button.
     */
    private static AlertDialog fillDialog(AlertDialog dialog, String username, String pin) {
        ((EditText) dialog.findViewById(R.id.dialog_account_edit_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.dialog_account_edit_pin)).setText(pin);
        return dialog;
    }

    /**
     * The settings row and the login screen's help button must both start an activity whose data
     * is the same help address.
     */
    @Test
    public void theHelpCentreOpensFromTheSettingsAndTheLoginScreen() {
        mMain.getToolbar().getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity settings = AppHost.startNext(mMain);
        AppHost.click(settings, "Help center");
        assertEquals(Uri.parse("https://helpdesk.example"), shadowOf(settings).getNextStartedActivity().getData());

        // The login screen is reached through the add-account answer rather than through settings.
        LoginActivity login = AppHost.start(AppHost.answerAddAccount());
        login.findViewById(R.id.login_help_btn).performClick();
        assertEquals(Uri.parse("https://helpdesk.example"), shadowOf(login).getNextStartedActivity().getData());
    }

    /**
     * A wrong PIN gives the login_failed toast, and the right PIN then adds a second account.
     * Choosing that account in the main screen's spinner switches the list, the title and the
     * toolbar colour to it.
     */
    @Test
    public void aSecondAccountIsAddedAndTheMainScreenSwitchesToIt() {
        final AccountMgrActivity accounts = openAccounts();

        fillDialog(dialogOf(() -> AppHost.click(accounts, "Add account")), "sam@court.example", "0000").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(accounts.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        // dialogOf resets the last-dialog record, so this second click yields a fresh dialog, here
        // filled with the correct PIN.
        fillDialog(dialogOf(() -> AppHost.click(accounts, "Add account")), "sam@court.example", "5678").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> AppHost.visibleTexts(accounts).contains("sam@court.example"));
        // Two accounts of the app's type exist: the one from setUp and the one just added. The
        // failed attempt added none.
        assertEquals(2, AccountManager.get(AppHost.context()).getAccountsByType(AppHost.ACCOUNT_TYPE).length);

        Spinner spinner = (Spinner) mMain.findViewById(R.id.account_spinner);
        AppHost.idleUntil(() -> spinner.getAdapter().getCount() == 2);
        // Entry 1 is the added account, as the title asserted below shows. Clicking its drop-down
        // view selects it as a user would.
        spinner.getAdapter().getDropDownView(1, null, spinner).performClick();
        AppHost.idleUntil(() -> AppHost.visibleTexts(mMain).contains("Offense"));
        assertEquals("Court Academy", mMain.getToolbar().getTitle());
        assertEquals(0xff2e7d32, ((ColorDrawable) mMain.getToolbar().getBackground()).getColor());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void anEditFilledWithTheStoredValuesUpdatesThePin() {
        // The user's PIN changed at the service
        ((Map<String, Object>) ((List<?>) ApiStandIn.ensureRunning().data().get("users")).get(0)).put("pin", "4444");
        // The service now holds 4444 while the device still stores the old PIN. The edit dialog
        // must open with the stored values, not the served ones.
        final AccountMgrActivity accounts = openAccounts();

        AlertDialog dialog = dialogOf(() -> accounts.findViewById(R.id.account_card_edit_btn).performClick());
        assertEquals("pat@hoops.example", ((EditText) dialog.findViewById(R.id.dialog_account_edit_username)).getText().toString());
        assertEquals("1234", ((EditText) dialog.findViewById(R.id.dialog_account_edit_pin)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_account_edit_pin)).setText("4444");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final AccountManager accountManager = AccountManager.get(AppHost.context());
        final Account account = accountManager.getAccountsByType(AppHost.ACCOUNT_TYPE)[0];
        // idleUntil runs pending work until the stored password for the account reads 4444.
        AppHost.idleUntil(() -> "4444".equals(accountManager.getPassword(account)));
        // Saving an edit replaces the PIN of the existing account; it adds no second account.
        assertEquals(1, accountManager.getAccountsByType(AppHost.ACCOUNT_TYPE).length);
    }

    @Test
    public void deletingTheLastAccountRemovesItsRowsAndReturnsToTheStart() {
        AccountMgrActivity accounts = openAccounts();
        // All nine resources of the first sync must be present first. Otherwise the emptiness
        // checks below could pass because the rows never arrived, not because the delete removed
        // them.
        AppHost.idleUntil(() -> column(IVDBContract.Resource.CONTENT_URI, "_id", null).size() == 9);

        // Deleting the only account must empty every table tied to it: products, resources, users,
        // accounts and the product-resource links.
        accounts.findViewById(R.id.account_card_delete_btn).performClick();
        AppHost.idleUntil(() -> column(IVDBContract.Product.CONTENT_URI, "_id", null).isEmpty()
                && column(IVDBContract.Resource.CONTENT_URI, "_id", null).isEmpty());

        assertEquals(0, AccountManager.get(AppHost.context()).getAccountsByType(AppHost.ACCOUNT_TYPE).length);
        assertEquals("[]", column(IVDBContract.User.CONTENT_URI, "_id", null).toString());
        assertEquals("[]", column(IVDBContract.Account.CONTENT_URI, "_id", null).toString());
        // The link table's id column is qualified with its table name.
        assertEquals("[]", column(IVDBContract.ProductResource.CONTENT_URI, "productResource._id", null).toString());
        Intent start = shadowOf(mMain).getNextStartedActivity();
        // With no account left, the main screen starts BootstrapActivity.
        assertEquals(BootstrapActivity.class.getName(), start.getComponent().getClassName());
    }
}
