/*
 * Exercises IVAccounts on the database that AppHost resets before each test. It covers
 * updateAccountConfig writing account 40's colours, category flag and theme. It covers the active
 * account moving as accounts are removed, with listeners told of each change, and removal when the
 * local Account and User rows are already gone. It also covers the white-label restriction on
 * sign-in.
 */
package com.dorrator.video.sync;

import static com.dorrator.video.AppHost.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.ContentObserver;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The account config: its colours, their defaults, and when a row is written; accounts' rows. */
@RunWith(RobolectricTestRunner.class)
public class IVAccountsTest {

    private IVAccounts mAccounts;

    @Before
    public void setUp() {
        AppHost.reset();
        mAccounts = IVAccounts.getInstance(AppHost.context());
    }

    /**
     * The four columns are joined with spaces into one string, so row 40 reads as a one-element
     * list and a missing row as "[]". The booleans come back as 1 or 0.
     */
    private static String row() {
        return column(IVDBContract.Account.CONTENT_URI,
                "primary_color || ' ' || secondary_color || ' ' || display_categories || ' ' || base_theme", "_id = 40").toString();
    }

    @Test
    public void colorsAreNormalizedAndMissingOnesFallBackToTheAppColors() throws Exception {
        mAccounts.updateAccountConfig(new JSONObject("{id:40, base_theme:'dark', primary_color:'#0af', secondary_color:'', display_categories:true}"));
        // An empty or absent secondary_color is expected to fall back to the app's accent colour
        // from resources.
        int accent = AppHost.context().getResources().getColor(R.color.dorrator_accent);
        // '#0af' is short form: each digit is doubled and full alpha is added, giving 0xff00aaff.
        // The empty secondary_color becomes accent, and true is stored as 1.
        assertEquals("[" + 0xff00aaff + " " + accent + " 1 dark]", row());

        // A second update with the same id rewrites the row. An eight-digit colour keeps its own
        // alpha 0x80, the missing secondary_color again gives accent, and false is stored as 0.
        mAccounts.updateAccountConfig(new JSONObject("{id:40, base_theme:'dark', primary_color:'#80112233', display_categories:false}"));
        assertEquals("[" + 0x80112233 + " " + accent + " 0 dark]", row());
    }

    @Test
    public void aConfigWithoutDisplayCategoriesWritesNothing() throws Exception {
        // Without display_categories no row is written, even though the colour is valid.
        mAccounts.updateAccountConfig(new JSONObject("{id:40, primary_color:'#0af'}"));
        assertEquals("[]", row());
    }

    @Test
    public void removingTheActiveAccountFallsBackToTheFirstRemaining() {
        mAccounts.addAccount("pat@hoops.example", "1234");
        mAccounts.addAccount("sam@court.example", "5678");
        // Account 8 is made active before the listener is added, so the listener hears only the
        // changes that the removals cause.
        mAccounts.setActiveAccount(8);
        final List<Integer> heard = new ArrayList<>();
        mAccounts.addListener(new IVAccounts.IVAccountListener() {
            @Override
            public void onActiveAccountUpdated(IVAccounts.IVAccount account) {
                heard.add(account == null ? null : account.userId);
            }
        });

        // Removing the active user 8 makes the first remaining user, 7, active and notifies
        // listeners once. The notice may come later, hence the idle wait.
        mAccounts.removeAccount(8);
        AppHost.idleUntil(() -> !heard.isEmpty());
        assertEquals("[7]", heard.toString());
        assertEquals(7, mAccounts.getActiveAccount().userId);
        // getActiveAccountId gives user 7's account id, 10, not the user id.
        assertEquals(10, mAccounts.getActiveAccountId());

        // Removing the last account leaves none active, and the listener hears null.
        mAccounts.removeAccount(7);
        AppHost.idleUntil(() -> heard.size() == 2);
        assertEquals("[7, null]", heard.toString());
        assertNull(mAccounts.getActiveAccount());
    }

    /** The rows that sign-in wrote may be missing, as after a failed write. */
    @Test
    public void anAccountWithoutItsLocalRowsIsMadeActiveAndRemovedWithoutFailing() {
        mAccounts.addAccount("pat@hoops.example", "1234");
        ContentResolver resolver = AppHost.context().getContentResolver();
        resolver.delete(IVDBContract.Account.CONTENT_URI, null, null);
        // With the Account rows gone, making user 7 active must not throw, but no active account
        // can be returned.
        mAccounts.setActiveAccount(7);
        assertNull(mAccounts.getActiveAccount());

        resolver.delete(IVDBContract.User.CONTENT_URI, null, null);
        final AtomicBoolean cleanedUp = new AtomicBoolean();
        // A change notice on the User URI is taken as the sign that removal finished its cleanup.
        // It has to come even though the User rows were deleted beforehand.
        resolver.registerContentObserver(IVDBContract.User.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                cleanedUp.set(true);
            }
        });
        mAccounts.removeAccount(7);
        AppHost.idleUntil(cleanedUp::get);
    }

    @Test
    public void aWhiteLabelBuildSignsInOnlyItsOwnAccount() {
        // Setting these private fields by reflection makes the instance behave as a white-label
        // build limited to account 20.
        ReflectionHelpers.setField(mAccounts, "mIsWhiteLabel", true);
        ReflectionHelpers.setField(mAccounts, "mAccountRestriction", 20);
        // pat belongs to account 10, not 20, so addAccount returns null and stores nothing, while
        // sam is accepted.
        assertNull(mAccounts.addAccount("pat@hoops.example", "1234"));
        assertEquals(0, mAccounts.getAccounts().length);
        assertNotNull(mAccounts.addAccount("sam@court.example", "5678"));
    }
}
