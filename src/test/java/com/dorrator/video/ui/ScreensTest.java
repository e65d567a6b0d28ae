/*
 * Opens each screen directly, with no sign-in or sync, over rows written straight into the
 * provider. setUp inserts one account and one user with a matching AccountManager entry, plus one
 * product with two resources linked through ProductResource. Each test builds its activity with
 * Robolectric and polls with waitForTexts, so the screens are checked only against these inserted
 * rows. The PDF test writes its own minimal file into the app's files directory.
 */
package com.dorrator.video.ui;

import static com.dorrator.video.AppHost.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorrator.video.AppHost;
import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.ui.product.ProductActivity;
import com.dorrator.video.ui.resource.ResourceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Every screen opens and shows the rows that the provider holds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The end date is in seconds, not milliseconds. The current time divided by 1000, plus 365 ×
     * 86400 = 31,536,000 seconds, puts every inserted end_date a year ahead.
     */
    private static final long NEXT_YEAR = System.currentTimeMillis() / 1000 + 365 * 86400;

    @Before
    public void setUp() {
        AppHost.reset();
        // The account name 7 equals the inserted user's _id, and the username user data equals
        // that user's email.
        Account account = new Account("7", AppHost.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(AppHost.context());
        accountManager.addAccountExplicitly(account, "1234", null);
        accountManager.setUserData(account, "username", "pat@example.com");

        insert(IVDBContract.Account.CONTENT_URI, "_id", 10, "base_theme", "light", "header_image", "",
                "primary_color", 0xff336699, "secondary_color", 0xffff6600, "display_categories", 0);
        insert(IVDBContract.User.CONTENT_URI, "_id", 7, "account_id", 10, "first_name", "Pat", "last_name", "Lee",
                "email", "pat@example.com", "company", "Hoops Club", "disabled", 0);
        // The product belongs to account 10 through account_id. Its share_url is what a share
        // action would send.
        insert(IVDBContract.Product.CONTENT_URI, "_id", 100, "account_id", 10, "title", "Shooting Drills",
                "description", "Drills for every day.", "end_date", NEXT_YEAR, "sort_order", 0, "share_url", "https://share.example/100");
        // Resource 1000 is a 60-second video. Resource 1001 is a document, and
        // pdfScreenOpensTheFile names its file from this id and extension.
        insert(IVDBContract.Resource.CONTENT_URI, "_id", 1000, "product_id", 100, "type", "video", "title", "Free Throws",
                "description", "Ten shots from the line.", "duration", 60, "end_date", NEXT_YEAR);
        insert(IVDBContract.Resource.CONTENT_URI, "_id", 1001, "product_id", 100, "type", "doc", "title", "Playbook",
                "extension", ".pdf", "end_date", NEXT_YEAR);
        // Resources attach to the product only through these link rows. Their sort_order puts Free
        // Throws before Playbook.
        insert(IVDBContract.ProductResource.CONTENT_URI, "product_id", 100, "resource_id", 1000, "sort_order", 0);
        insert(IVDBContract.ProductResource.CONTENT_URI, "product_id", 100, "resource_id", 1001, "sort_order", 1);
    }

    private static void waitForTexts(final Activity activity, final String... texts) {
        AppHost.idleUntil(() -> AppHost.visibleTexts(activity).containsAll(java.util.Arrays.asList(texts)));
    }

    @Test
    public void mainScreenListsTheProductsWithTheirResources() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTexts(main, "Hoops Club", "Free Throws", "Playbook");
        // Two linked resources produce the "2 items" suffix.
        assertTrue(AppHost.visibleTexts(main).contains("Shooting Drills / 2 items"));
    }

    @Test
    public void productScreenShowsTheDescriptionAndResources() {
        // item_id selects the product row by its _id.
        Intent intent = new Intent(AppHost.context(), ProductActivity.class).putExtra("item_id", 100);
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        waitForTexts(product, "Shooting Drills", "Drills for every day.", "Free Throws", "Playbook");
    }

    @Test
    public void resourceScreenShowsTheResource() {
        // The resource screen is given both its own id and the id of the product it was opened
        // from.
        Intent intent = new Intent(AppHost.context(), ResourceActivity.class).putExtra("item_id", 1000).putExtra("product_id", 100);
        ResourceActivity resource = Robolectric.buildActivity(ResourceActivity.class, intent).setup().get();
        waitForTexts(resource, "Free Throws", "Ten shots from the line.");
    }

    @Test
    public void searchScreenFindsResourcesByTitle() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_text)).setText("throw");
        waitForTexts(search, "Free Throws");
        assertFalse(AppHost.visibleTexts(search).contains("Playbook"));
    }

    @Test
    public void settingsScreenOffersAccountsAndHelp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitForTexts(settings, "Settings", "Manage accounts", "Help center");
    }

    @Test
    public void accountScreenListsTheUsers() {
        AccountMgrActivity accounts = Robolectric.buildActivity(AccountMgrActivity.class).setup().get();
        waitForTexts(accounts, "Hoops Club", "Pat Lee", "pat@example.com");
    }

    @Test
    public void pdfScreenOpensTheFile() throws Exception {
        File pdf = new File(AppHost.context().getFilesDir(), "1001.pdf");
        // The bytes are just a PDF header line and an end marker, enough for the viewer to open
        // the file.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        Intent intent = new Intent(AppHost.context(), PdfViewerActivity.class)
                .putExtra("media_path", pdf).putExtra("title", "Playbook").putExtra("share_url", "https://share.example/1001");
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        assertEquals("Playbook", viewer.getToolbar().getTitle());
        // With a share_url extra, the viewer's menu offers the share action.
        assertTrue(viewer.getToolbar().getMenu().findItem(R.id.action_share) != null);
    }
}
