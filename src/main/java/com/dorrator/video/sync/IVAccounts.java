/*
 * Keeps the app's sign-ins as Android system accounts and mirrors each signed-in user and their
 * account settings into the local content provider. addAccount authenticates a username and PIN,
 * fetches the user and the account's display settings over HTTP, registers or updates the system
 * account, then upserts the user and account rows. The active account is stored in shared
 * preferences by account name and cached as an IVAccount built from a joined user/account query.
 * Choosing an active account points the HTTP client at it, starts a content prefetch and notifies
 * registered listeners. Removing an account clears that state and batch-deletes the user's stored
 * data on a background thread.
 */
package com.dorrator.video.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorrator.video.R;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.util.IVTheme;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVAccounts {
    private static final String TAG = "IVAccounts";

    private static final String DEVICE_ID_PREF = "device_id";
    /**
     * Holds the active account's name, which is the user id as a decimal string, as set by
     * setActiveAccount.
     */
    private static final String ACTIVE_ACCOUNT_PREF = "active_account";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static IVAccounts sInstance;

    /**
     * Listeners get the new active account, or null once the last account has been removed.
     */
    public interface IVAccountListener {
        void onActiveAccountUpdated(IVAccount account);
    }

    /**
     * Inner, non-static class, so each instance belongs to an IVAccounts; setActiveAccount fills
     * it from one joined user/account row.
     */
    public class IVAccount {
        public int userId;
        public int accountId;
        public String companyName;
        public String headerUrl;
        public String baseTheme;
        public int primaryColor;
        public int secondaryColor;
        /**
         * Chooses the prefetch path in setActiveAccount: category listing when true, per-product
         * fetches when false.
         */
        public boolean isDisplayCategory;

        public IVAccount() {
        }

        /**
         * displayName is stored in companyName; setActiveAccount passes the user's company column
         * here.
         */
        public IVAccount(int userId, int accountId, String displayName, String headerUrl, String baseTheme,
                         int primaryColor, int secondaryColor, boolean isDisplayCategory) {
            this.userId = userId;
            this.accountId = accountId;
            this.headerUrl = headerUrl;
            this.baseTheme = baseTheme;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.companyName = displayName;
            this.isDisplayCategory = isDisplayCategory;
        }
    }

    private final Context mContext;
    private final AccountManager mAccountManager;
    private final SharedPreferences mSharedPref;
    private final IVHttpClient mIVHttpClient;
    private final ContentResolver mContentResolver;
    /**
     * Cache of the active account; null until setActiveAccount finds exactly one joined row, and
     * reset to null when the active user is removed.
     */
    private IVAccount mActiveAccountInfo;
    /**
     * Iterated directly by notifyListeners, so a listener added twice is called twice, and
     * callbacks must not add or remove listeners, since the list's iterator would throw
     * ConcurrentModificationException.
     */
    private ArrayList<IVAccountListener> mListeners;
    /**
     * When true, addAccount accepts only users whose account_id equals mAccountRestriction.
     */
    private boolean mIsWhiteLabel = false;

    private int mAccountRestriction;

    private IVAccounts(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        mSharedPref = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        mIVHttpClient = IVHttpClient.getInstance(mContext);
        mContentResolver = mContext.getContentResolver();
        mIsWhiteLabel = mContext.getResources().getBoolean(R.bool.is_white_label);
        mAccountRestriction = mContext.getResources().getInteger(R.integer.account_restriction);
        mListeners = new ArrayList<>();
    }

    /**
     * Synchronized so two threads cannot each build an instance; the application context is stored
     * so no shorter-lived context is held by the singleton.
     */
    public static synchronized IVAccounts getInstance(Context context) {
        // To get the app level context
        if (sInstance == null) {
            sInstance = new IVAccounts(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Generates a random UUID on first call and persists it, so later calls return the same id;
     * apply writes asynchronously but the preferences object returns the new value at once.
     */
    public String getDeviceID() {
        String deviceID = mSharedPref.getString(DEVICE_ID_PREF, null);
        if (deviceID == null) {
            deviceID = UUID.randomUUID().toString();
            SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
            mSharedPrefEditor.putString(DEVICE_ID_PREF, deviceID);
            mSharedPrefEditor.apply();
        }
        return deviceID;
    }

    public void addListener(IVAccountListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IVAccountListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Calls listeners in registration order on the caller's thread.
     */
    private void notifyListeners(IVAccount account) {
        for (IVAccountListener listener : mListeners) {
            listener.onActiveAccountUpdated(account);
        }
    }

    /**
     * Each returned account's name is a user id in decimal, as created by addAccount, which is why
     * callers parse names with Integer.parseInt.
     */
    public Account[] getAccounts() {
        return mAccountManager.getAccountsByType("com.smartbasketball.video");
    }

    public String getAccountUsername(Account account) {
        return mAccountManager.getUserData(account, "username");
    }

    /**
     * The PIN is kept as the system account's password.
     */
    public String getAccountPin(Account account) {
        return mAccountManager.getPassword(account);
    }

    /**
     * Returns the system account for the user, or null when the user lookup fails, the account is
     * outside the white-label restriction, the config lookup fails, or a required JSON field is
     * missing. The local user and account rows are only written after the system account, token
     * and username are stored.
     */
    public Account addAccount(String username, String pin) {

        Log.i(TAG, "Adding account: " + username);

        String authtoken = mIVHttpClient.authenticate(username, pin);

        try {
            JSONObject user = getUser(authtoken);

            if (user != null) {
                int accountId = user.getInt("account_id");
                // For example, with a restriction of 42, a user whose account_id is 7 is rejected
                // and no system account is created.
                if (mIsWhiteLabel && accountId != mAccountRestriction) {
                    Log.e(TAG, "ID: " + accountId + " Account restricted to " + mAccountRestriction);
                    return null;
                }

                // The config is fetched before anything is stored, so a missing config leaves no
                // partial account behind.
                JSONObject config = getAccountConfig(accountId, authtoken);

                if (config != null) {
                    String userId = String.valueOf(user.getInt("id"));
                    Account account = new Account(userId, "com.smartbasketball.video");
                    // addAccountExplicitly returns false when the account already exists (or
                    // cannot be added); the password is then overwritten so a re-login with a new
                    // PIN takes effect.
                    if (!mAccountManager.addAccountExplicitly(account, pin, null)) {
                        mAccountManager.setPassword(account, pin);
                    }
                    // The token is stored under the "Default" token type.
                    mAccountManager.setAuthToken(account, "Default", authtoken);
                    mAccountManager.setUserData(account, "username", username);
                    updateUser(user);
                    updateAccountConfig(config);
                    return account;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removal is asynchronous; the callback runs later on the main thread because no handler is
     * passed. Account names are unique per type, so at most one match is removed.
     */
    public void removeAccount(final int userId) {
        Account[] accounts = getAccounts();
        String accountName = String.valueOf(userId);
        for (final Account account : accounts) {
            if (account.name.equals(accountName)) {

                mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        // The preference is cleared when the active account was removed, so the
                        // next getActiveAccount call chooses accounts[0] again.
                        if (account.name.equals(mSharedPref.getString(ACTIVE_ACCOUNT_PREF, null))) {
                            SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
                            mSharedPrefEditor.putString(ACTIVE_ACCOUNT_PREF, null);
                            mSharedPrefEditor.apply();
                        }

                        // Dropping the cache forces getActiveAccount to rebuild it from the stored
                        // or first remaining account, which also notifies listeners through
                        // setActiveAccount.
                        if (mActiveAccountInfo != null && mActiveAccountInfo.userId == userId) {
                            mActiveAccountInfo = null;
                            getActiveAccount();
                        }

                        // Listeners get null only when no accounts remain; otherwise they were
                        // told of the replacement above, if there was one.
                        if (getAccounts().length == 0) {
                            notifyListeners(null);
                        }

                        // deleteUserData queries and writes the provider, so it is sent to a
                        // background executor instead of running in the main-thread callback.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteUserData(userId);
                            }
                        });
                    }
                }, null);
            }
        }
    }

    /**
     * Linear search by name; returns null when no account has this user id.
     */
    public Account getAccount(int userId) {
        Account[] accounts = getAccounts();
        String accountName = String.valueOf(userId);
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns null when there are no accounts. When the cache is already set it is returned as it
     * stands; the chosen name is only used to build the cache when it is empty.
     */
    public IVAccount getActiveAccount() {
        String accountName = mSharedPref.getString(ACTIVE_ACCOUNT_PREF, null);
        Account[] accounts = getAccounts();

        if (accounts.length == 0) {
            return null;
        }

        // The first account stands in when none is stored or the stored one was removed
        if (accountName == null || getAccount(Integer.parseInt(accountName)) == null) {
            accountName = accounts[0].name;
        }

        if (mActiveAccountInfo == null) {
            // setActiveAccount also persists the name and notifies listeners, so this getter can
            // trigger network requests and callbacks.
            int userId = Integer.parseInt(accountName);
            setActiveAccount(userId);
        }

        return mActiveAccountInfo;
    }

    /**
     * Reads the account id from the provider instead of the cache, and returns 0 when there are no
     * accounts or the join does not yield exactly one row.
     */
    public int getActiveAccountId() {
        String accountName = mSharedPref.getString(ACTIVE_ACCOUNT_PREF, null);
        Account[] accounts = getAccounts();

        if (accounts.length == 0) {
            return 0;
        }

        // The first account stands in when none is stored or the stored one was removed
        if (accountName == null || getAccount(Integer.parseInt(accountName)) == null) {
            accountName = accounts[0].name;
        }

        if (accountName == null) {
            return 0;
        }

        int userId = Integer.parseInt(accountName);

        // Builds the user's account join URI; for user id 15 the path ends in account/15.
        Uri userAccountUri = ContentUris.withAppendedId(IVDBContract.User.CONTENT_URI.buildUpon()
                .appendPath("account").build(), userId);

        final String[] mAccountProjection = {
                "account._id",
        };

        Cursor c = mContext.getContentResolver().query(userAccountUri, mAccountProjection, null, null, null);

        int accountId = 0;
        if (c != null) {
            // Any row count other than one leaves the result at 0.
            if (c.getCount() == 1) {
                c.moveToFirst();
                accountId = c.getInt(0);
            }
            c.close();
        }

        return accountId;
    }

    /**
     * Does nothing unless a system account has this id. Otherwise it persists the choice, reloads
     * the cache, switches the HTTP client, starts a user-details request and notifies listeners
     * without waiting for the response.
     */
    public void setActiveAccount(final int id) {
        String accountName = String.valueOf(id);
        Account[] accounts = getAccounts();

        final String[] mAccountProjection = {
                "account._id",
                "account.header_image",
                "account.base_theme",
                "account.primary_color",
                "account.secondary_color",
                "user.company",
                "account.display_categories"
        };

        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
                mSharedPrefEditor.putString(ACTIVE_ACCOUNT_PREF, accountName);
                mSharedPrefEditor.apply();

                Uri userAccountUri = ContentUris.withAppendedId(IVDBContract.User.CONTENT_URI.buildUpon()
                        .appendPath("account").build(), id);

                Cursor accountCursor = mContext.getContentResolver().query(userAccountUri, mAccountProjection,
                        null, null, null);

                if (accountCursor != null) {

                    if (accountCursor.getCount() == 1) {
                        accountCursor.moveToFirst();

                        // Column order follows mAccountProjection: 0 account id, 1 header, 2
                        // theme, 3 primary, 4 secondary, 5 company, 6 display flag stored as 1 for
                        // true.
                        mActiveAccountInfo = new IVAccount(
                                id, accountCursor.getInt(0), accountCursor.getString(5), accountCursor.getString(1),
                                accountCursor.getString(2), accountCursor.getInt(3),
                                accountCursor.getInt(4), accountCursor.getInt(6) == 1);
                    }
                    accountCursor.close();
                }

                // Switched before the request below so that the request is made for this account.
                mIVHttpClient.setAccount(account);

                // With zero or several joined user/account rows above, the field keeps its previous
                // value, or stays null; then the products are fetched as for a product account.
                mIVHttpClient.getUserDetails(mActiveAccountInfo != null && mActiveAccountInfo.isDisplayCategory,
                        new IVHttpClient.NetworkRequestListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (mActiveAccountInfo != null) {
                            // The cache is read when the response arrives, so a later switch of
                            // active account decides which path runs.
                            if (mActiveAccountInfo.isDisplayCategory) {
                                mIVHttpClient.getCategory(0, 0, mActiveAccountInfo.accountId, new IVHttpClient.NetworkRequestListener() {
                                    @Override
                                    public void onSuccess(JSONObject response) throws JSONException {
                                        // A response with neither categories nor items sends an
                                        // in-app "no_category" broadcast.
                                        if (!response.has("categories") && !response.has("items")) {
                                            Intent intent = new Intent("no_category");
                                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                        }
                                    }
                                });
                            } else {
                                try {
                                    // Each product is requested with no listener; a malformed
                                    // entry stops the loop, but requests already sent for earlier
                                    // products still run.
                                    JSONArray products = response.getJSONArray("products");
                                    final int numProducts = products.length();

                                    for (int i = 0; i < numProducts; i++) {
                                        final JSONObject product = products.getJSONObject(i);
                                        mIVHttpClient.getProduct(product.getInt("product_id"), null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                // Runs before any network response, and passes null when the cache has never been
                // filled.
                notifyListeners(mActiveAccountInfo);
            }
        }
    }

    /**
     * Returns the "user" object, or null when the request returns nothing or the key is missing.
     * The timestamp is seconds since the epoch, e.g. 12345678 ms gives 12345.
     */
    public JSONObject getUser(String authtoken) {
        String url = "https://api.streamhost.example/v2/user/details" + "?timestamp=" + (System.currentTimeMillis() / 1000);
        JSONObject responseJson = mIVHttpClient.httpJsonGET(url, authtoken);
        if (responseJson != null) {
            try {
                return responseJson.getJSONObject("user");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Upserts one user row: updates it when any stored field differs from the JSON, inserts it
     * when no row has the id, and does nothing when they match.
     */
    private void updateUser(JSONObject user) {
        Uri uri = IVDBContract.User.CONTENT_URI;

        final String[] projection = {
                "_id",
                "account_id",
                "first_name",
                "last_name",
                "email",
                "company",
                "disabled",
                "disable_streaming",
                "disable_downloads"
        };

        ArrayList<ContentProviderOperation> changeList = new ArrayList<>();

        boolean isNew = true;

        try {
            final int userId = user.getInt("id");

            // No selection is given, so every user row is read and matched by id in the loop.
            final Cursor c = mContentResolver.query(uri, projection, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    final int currId = c.getInt(0);

                    // Check if the user already exists, if the id matches
                    if (currId == userId) {
                        // Missing string fields become empty strings and missing booleans false,
                        // through optString and optBoolean.
                        final int accountId = user.getInt("account_id");
                        final String firstName = user.optString("first_name");
                        final String lastName = user.optString("last_name");
                        final String email = user.optString("email");
                        final String company = user.optString("company");
                        final boolean disabled = user.optBoolean("disabled");
                        final boolean disableStreaming = user.optBoolean("disable_streaming");
                        final boolean disableDownloads = user.optBoolean("disable_downloads");

                        // Check if any of our values have changed, prepare for update
                        if (c.getInt(1) != accountId
                                || !c.getString(2).equals(firstName)
                                || !c.getString(3).equals(lastName)
                                || !c.getString(4).equals(email)
                                || !c.getString(5).equals(company)
                                || (c.getInt(6) > 0) != disabled
                                || (c.getInt(7) > 0) != disableStreaming
                                || (c.getInt(8) > 0) != disableDownloads) {

                            final Uri existingUri = IVDBContract.User.CONTENT_URI.buildUpon()
                                    .appendPath(Integer.toString(userId)).build();
                            Log.d(TAG, "Scheduling update: " + existingUri);
                            changeList.add(ContentProviderOperation.newUpdate(existingUri)
                                    .withValue("account_id", accountId)
                                    .withValue("first_name", firstName)
                                    .withValue("last_name", lastName)
                                    .withValue("email", email)
                                    .withValue("company", company)
                                    .withValue("disabled", disabled)
                                    .withValue("disable_streaming", disableStreaming)
                                    .withValue("disable_downloads", disableDownloads)
                                    .build());
                        }
                        // Set for a matching row even when nothing changed, so no duplicate insert
                        // is queued.
                        isNew = false;
                    }
                }
                c.close();
            }

            // Create if it doesn't exist
            if (isNew) {
                Log.d(TAG, "Scheduling insert: user_id=" + userId);
                changeList.add(ContentProviderOperation.newInsert(IVDBContract.User.CONTENT_URI)
                        .withValue("_id", userId)
                        .withValue("account_id", user.getInt("account_id"))
                        .withValue("first_name", user.optString("first_name"))
                        .withValue("last_name", user.optString("last_name"))
                        .withValue("email", user.optString("email"))
                        .withValue("company", user.optString("company"))
                        .withValue("disabled", user.optBoolean("disabled"))
                        .withValue("disable_streaming", user.optBoolean("disable_streaming"))
                        .withValue("disable_downloads", user.optBoolean("disable_downloads"))
                        .build());
            }

            // Apply any editions to the database
            if (changeList.size() > 0) {
                // All queued operations go to the provider in one batch call.
                mContentResolver.applyBatch("com.smartbasketball.video", changeList);
                // The last argument is syncToNetwork set to false, so observers are told of the
                // change without requesting a sync.
                mContentResolver.notifyChange(IVDBContract.User.CONTENT_URI, null, false);
            }
        } catch (JSONException | RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects deletes for the user row, its account row, the account's product-resource links
     * with their products and resources, and every item in the account's categories, then applies
     * them in a single batch.
     */
    private void deleteUserData(final int userId) {
        // Get the account id
        final Uri userUri = ContentUris.withAppendedId(IVDBContract.User.CONTENT_URI, userId);

        final String[] userProjection = {
                "_id",
                "account_id"
        };

        ArrayList<ContentProviderOperation> changeList = new ArrayList<>();
        Cursor userCursor = mContentResolver.query(userUri, userProjection, null, null, null);
        // -1 marks that the account id is unknown.
        int aId = -1;
        if (userCursor != null) {
            // Without the user row aId stays -1.
            if (userCursor.moveToFirst()) {
                aId = userCursor.getInt(1);
            }
            userCursor.close();
        }
        Uri userDeleteUri = IVDBContract.User.CONTENT_URI.buildUpon()
                .appendPath(Integer.toString(userId)).build();
        // The user row delete is queued even when the user lookup found nothing.
        changeList.add(ContentProviderOperation.newDelete(userDeleteUri).build());

        if (aId != -1) {
            Uri accountDeleteUri = IVDBContract.Account.CONTENT_URI.buildUpon()
                    .appendPath(Integer.toString(aId)).build();
            changeList.add(ContentProviderOperation.newDelete(accountDeleteUri).build());
        }

        // When the user row was not found, aId is still -1: the provider takes no negative id, so
        // this query is left out, and the category query below matches nothing.
        Uri prUri = ContentUris.withAppendedId(IVDBContract.Account.CONTENT_URI.buildUpon().appendPath("productResources").build(), aId);
        final String[] prProjection = {
                "productResource._id",
                "productResource.product_id",
                "productResource.resource_id"
        };
        Cursor productCursor = aId == -1 ? null : mContentResolver.query(prUri, prProjection, null, null, null);
        if (productCursor != null) {
            // Each product-resource row yields three deletes: the link, its product and its
            // resource, keyed by their ids.
            while (productCursor.moveToNext()) {
                int prId = productCursor.getInt(0);
                int pId = productCursor.getInt(1);
                int rId = productCursor.getInt(2);

                Uri productResourceDeleteUri = IVDBContract.ProductResource.CONTENT_URI.buildUpon()
                        .appendPath(Integer.toString(prId)).build();
                Uri productDeleteUri = IVDBContract.Product.CONTENT_URI.buildUpon()
                        .appendPath(Integer.toString(pId)).build();
                Uri resourceDeleteUri = IVDBContract.Resource.CONTENT_URI.buildUpon()
                        .appendPath(Integer.toString(rId)).build();

                changeList.add(ContentProviderOperation.newDelete(productResourceDeleteUri).build());
                changeList.add(ContentProviderOperation.newDelete(productDeleteUri).build());
                changeList.add(ContentProviderOperation.newDelete(resourceDeleteUri).build());
            }
            productCursor.close();
        }

        // Get all the categories attached to the account
        final String[] projection = {
                "_id"
        };
        // Selects the account's categories by account_id; each one's items are then read with a
        // second query.
        Cursor catCursor = mContentResolver.query(IVDBContract.Category.CONTENT_URI, projection, "account_id=?", new String[]{Integer.toString(aId)}, null);

        if (catCursor != null) {
            while (catCursor.moveToNext()) {
                int catId = catCursor.getInt(0);
                Uri itemUri = IVDBContract.Item.CONTENT_URI;
                final String[] iProjection = {
                        "item._id",
                        "item.item_type",
                        "item.item_id"
                };
                String[] whereArgs = {Integer.toString(catId)};

                Cursor itemCursor = mContentResolver.query(itemUri, iProjection, "category_id=?", whereArgs, null);
                if (itemCursor != null) {
                    while (itemCursor.moveToNext()) {
                        int id = itemCursor.getInt(0);
                        String itemType = itemCursor.getString(1);
                        int itemId = itemCursor.getInt(2);

                        // For product items the item_id is the product id; its product-resource
                        // rows are those that name it.
                        if (itemType.equals("product")) {
                            Uri productDeleteUri = IVDBContract.Product.CONTENT_URI.buildUpon()
                                    .appendPath(Integer.toString(itemId)).build();
                            // Deletes by selection, so every product-resource row naming this
                            // product goes, whatever its own id.
                            changeList.add(ContentProviderOperation.newDelete(IVDBContract.ProductResource.CONTENT_URI)
                                    .withSelection("product_id=?", new String[]{Integer.toString(itemId)}).build());
                            changeList.add(ContentProviderOperation.newDelete(productDeleteUri).build());
                        } else if (itemType.equals("resource")) {
                            Uri resourceDeleteUri = IVDBContract.Resource.CONTENT_URI.buildUpon()
                                    .appendPath(Integer.toString(itemId)).build();
                            changeList.add(ContentProviderOperation.newDelete(resourceDeleteUri).build());
                        }
                        // The item row itself is deleted for every type.
                        Uri itemDeleteUri = IVDBContract.Item.CONTENT_URI.buildUpon()
                                .appendPath(Integer.toString(id)).build();
                        changeList.add(ContentProviderOperation.newDelete(itemDeleteUri).build());
                    }
                    itemCursor.close();
                }
            }
            catCursor.close();
        }

        // Apply any editions to the database
        try {
            // Only the user content URI is notified, even though rows of other tables are deleted
            // in this batch.
            if (changeList.size() > 0) {
                mContentResolver.applyBatch("com.smartbasketball.video", changeList);
                mContentResolver.notifyChange(IVDBContract.User.CONTENT_URI, null, false);
            }
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the account's "display_settings" object with "id" set to accountId, the key
     * updateAccountConfig reads; returns null when the request returns nothing or the key is
     * missing.
     */
    public JSONObject getAccountConfig(int accountId, String authtoken) {
        String url = "https://api.streamconfig.example/v2/app/config/" + Integer.toString(accountId);
        JSONObject responseJson = mIVHttpClient.httpJsonGET(url, null);
        if (responseJson != null) {
            try {
                JSONObject jsonObject = responseJson.getJSONObject("display_settings");
                jsonObject.put("id", accountId);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Upserts the account row from a config made by getAccountConfig: updates it when any stored
     * value differs, inserts it when absent, and does nothing when they match.
     */
    public void updateAccountConfig(JSONObject config) {
        Uri uri = IVDBContract.Account.CONTENT_URI;

        final String[] projection = {
                "_id",
                "base_theme",
                "header_image",
                "primary_color",
                "secondary_color",
                "display_categories"
        };

        ArrayList<ContentProviderOperation> changeList = new ArrayList<>();

        boolean isNew = true;

        // No selection is given, so every account row is read and matched by id in the loop.
        Cursor accountCursor = mContentResolver.query(uri, projection, null, null, null);

        try {
            final int accountId = config.getInt("id");

            String primaryColorString = config.optString("primary_color");
            String secondaryColorString = config.optString("secondary_color");

            // Missing or empty colors fall back to the app's primary and accent color resources;
            // for example, with no "primary_color", dorrator_primary is stored.
            int primaryColor = mContext.getResources().getColor(R.color.dorrator_primary);
            int secondaryColor = mContext.getResources().getColor(R.color.dorrator_accent);
            // getBoolean throws when display_categories is missing, so no change is written for
            // that config.
            final int displayCat = (config.getBoolean("display_categories")) ? 1 : 0;

            // optString returns an empty string for a missing key, so only a non-empty color
            // string is normalized and replaces the default.
            if (primaryColorString.length() > 0) {
                primaryColor = IVTheme.normalizeColor(primaryColorString);
            }

            if (secondaryColorString.length() > 0) {
                secondaryColor = IVTheme.normalizeColor(secondaryColorString);
            }

            if (accountCursor != null) {
                while (accountCursor.moveToNext()) {
                    final int currId = accountCursor.getInt(0);

                    // Check if the account already exists, if the id matches
                    if (currId == accountId) {
                        final String baseTheme = config.optString("base_theme");
                        final String header = config.optString("header_image");

                        // Check if any of our values have changed, prepare for update
                        if (!accountCursor.getString(1).equals(baseTheme)
                                || !accountCursor.getString(2).equals(header)
                                || accountCursor.getInt(3) != primaryColor
                                || accountCursor.getInt(4) != secondaryColor
                                || accountCursor.getInt(5) != displayCat) {

                            final Uri existingUri = IVDBContract.Account.CONTENT_URI.buildUpon()
                                    .appendPath(Integer.toString(currId)).build();
                            Log.d(TAG, "Scheduling update: " + existingUri);
                            changeList.add(ContentProviderOperation.newUpdate(existingUri)
                                    .withValue("base_theme", baseTheme)
                                    .withValue("header_image", header)
                                    .withValue("primary_color", primaryColor)
                                    .withValue("secondary_color", secondaryColor)
                                    .withValue("display_categories", displayCat)
                                    .build());
                        }
                        // Set for a matching row even when nothing changed, so no duplicate insert
                        // is queued.
                        isNew = false;
                    }
                }
                accountCursor.close();
            }

            // Create if it doesn't exist
            if (isNew) {
                Log.d(TAG, "Scheduling insert: account_id=" + accountId);
                changeList.add(ContentProviderOperation.newInsert(IVDBContract.Account.CONTENT_URI)
                        .withValue("_id", accountId)
                        .withValue("base_theme", config.optString("base_theme"))
                        .withValue("header_image", config.optString("header_image"))
                        .withValue("primary_color", primaryColor)
                        .withValue("secondary_color", secondaryColor)
                        .withValue("display_categories", displayCat)
                        .build());
            }

            // Apply any editions to the database
            if (changeList.size() > 0) {
                mContentResolver.applyBatch("com.smartbasketball.video", changeList);
                mContentResolver.notifyChange(IVDBContract.Account.CONTENT_URI, null, false);
            }
        } catch (JSONException | OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }
}
