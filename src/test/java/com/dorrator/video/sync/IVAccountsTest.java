package com.dorrator.video.sync;

import static com.dorrator.video.AppHost.column;
import static org.junit.Assert.assertEquals;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account config: its colours, their defaults, and when a row is written. */
@RunWith(RobolectricTestRunner.class)
public class IVAccountsTest {

    private IVAccounts mAccounts;

    @Before
    public void setUp() {
        AppHost.reset();
        mAccounts = IVAccounts.getInstance(AppHost.context());
    }

    private static String row() {
        return column(IVDBContract.Account.CONTENT_URI,
                "primary_color || ' ' || secondary_color || ' ' || display_categories || ' ' || base_theme", "_id = 40").toString();
    }

    @Test
    public void colorsAreNormalizedAndMissingOnesFallBackToTheAppColors() throws Exception {
        mAccounts.updateAccountConfig(new JSONObject("{id:40, base_theme:'dark', primary_color:'#0af', secondary_color:'', display_categories:true}"));
        int accent = AppHost.context().getResources().getColor(R.color.dorrator_accent);
        assertEquals("[" + 0xff00aaff + " " + accent + " 1 dark]", row());

        mAccounts.updateAccountConfig(new JSONObject("{id:40, base_theme:'dark', primary_color:'#80112233', display_categories:false}"));
        assertEquals("[" + 0x80112233 + " " + accent + " 0 dark]", row());
    }

    @Test
    public void aConfigWithoutDisplayCategoriesWritesNothing() throws Exception {
        mAccounts.updateAccountConfig(new JSONObject("{id:40, primary_color:'#0af'}"));
        assertEquals("[]", row());
    }
}
