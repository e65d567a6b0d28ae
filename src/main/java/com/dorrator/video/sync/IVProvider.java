/*
 * Exposes the app's SQLite tables (accounts, users, products, resources, product-resource links,
 * media, events, categories and items) to other components through a single content authority. A
 * static UriMatcher turns each incoming URI into a route code, and query, getType, insert, delete
 * and update each switch on that code to pick a table or join and, for id routes, a filter built
 * from the last path segment. The data methods all reach the database through the helper created
 * in onCreate, so onCreate must run first. After writes, the requested URI and, for some routes,
 * related IVDBContract URIs are notified, which reaches cursors that query registered on those
 * URIs.
 */
package com.dorrator.video.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.database.IVDBHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class IVProvider extends ContentProvider {

    private static final String TAG = "DorratorProvider";

    // An identifier for the incoming URI match
    private static final int ROUTE_ACCOUNTS = 1;
    /**
     * Most entities have a collection code and a single-row code; each of the 22 codes is
     * registered against one path pattern in the static block below, and every switch in this
     * class branches on them.
     */
    private static final int ROUTE_ACCOUNT_ID = 2;
    private static final int ROUTE_ACCOUNT_PRODUCT_RESOURCES = 3;

    private static final int ROUTE_USERS = 4;
    private static final int ROUTE_USER_ID = 5;

    private static final int ROUTE_PRODUCTS = 6;
    private static final int ROUTE_PRODUCT_ID = 7;
    private static final int ROUTE_PRODUCT_WITH_RESOURCES = 8;
    private static final int ROUTE_PRODUCT_WITH_RESOURCES_ID = 9;

    private static final int ROUTE_RESOURCES = 10;
    private static final int ROUTE_RESOURCE_ID = 11;

    private static final int ROUTE_PRODUCT_RESOURCES = 12;
    private static final int ROUTE_PRODUCT_RESOURCE_ID = 13;

    private static final int ROUTE_MEDIA = 14;
    private static final int ROUTE_MEDIA_ID = 15;

    private static final int ROUTE_EVENTS = 16;
    private static final int ROUTE_EVENT_ID = 17;

    private static final int ROUTE_USER_ACCOUNT = 18;

    private static final int ROUTE_CATEGORY = 19;
    private static final int ROUTE_CATEGORY_ID = 20;

    private static final int ROUTE_ITEM = 21;
    private static final int ROUTE_ITEM_ID = 22;

    /**
     * Filled once in the static block and only read afterward, by the match calls in query,
     * getType, insert, delete and update.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Set in onCreate; query asks it for a readable database and the write methods for a writable
     * one on every call, so no database handle is kept in a field.
     */
    private IVDBHelper database;

    static {
        // NO_MATCH is the code returned for the root and for any unregistered path, which sends
        // each switch to its default branch, where it throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.smartbasketball.video", "accounts", ROUTE_ACCOUNTS);
        uriMatcher.addURI("com.smartbasketball.video", "accounts/#", ROUTE_ACCOUNT_ID);
        // The '#' wildcard matches only a numeric segment, so accounts/productResources/3 cannot
        // be taken by accounts/#; here the number is an account id, not a product-resource id.
        uriMatcher.addURI("com.smartbasketball.video", "accounts/productResources/#", ROUTE_ACCOUNT_PRODUCT_RESOURCES);

        uriMatcher.addURI("com.smartbasketball.video", "users", ROUTE_USERS);
        uriMatcher.addURI("com.smartbasketball.video", "users/#", ROUTE_USER_ID);
        // In users/account/7 the trailing number is a user _id; query joins that user to its
        // account row.
        uriMatcher.addURI("com.smartbasketball.video", "users/account/#", ROUTE_USER_ACCOUNT);

        uriMatcher.addURI("com.smartbasketball.video", "products", ROUTE_PRODUCTS);
        uriMatcher.addURI("com.smartbasketball.video", "products/#", ROUTE_PRODUCT_ID);
        // The literal segment resources is not numeric, so it never collides with products/#;
        // products/resources/4 reaches the next pattern with product id 4.
        uriMatcher.addURI("com.smartbasketball.video", "products/resources", ROUTE_PRODUCT_WITH_RESOURCES);
        uriMatcher.addURI("com.smartbasketball.video", "products/resources/#", ROUTE_PRODUCT_WITH_RESOURCES_ID);

        uriMatcher.addURI("com.smartbasketball.video", "resources", ROUTE_RESOURCES);
        uriMatcher.addURI("com.smartbasketball.video", "resources/#", ROUTE_RESOURCE_ID);

        uriMatcher.addURI("com.smartbasketball.video", "productResources", ROUTE_PRODUCT_RESOURCES);
        uriMatcher.addURI("com.smartbasketball.video", "productResources/#", ROUTE_PRODUCT_RESOURCE_ID);

        uriMatcher.addURI("com.smartbasketball.video", "media", ROUTE_MEDIA);
        uriMatcher.addURI("com.smartbasketball.video", "media/#", ROUTE_MEDIA_ID);

        uriMatcher.addURI("com.smartbasketball.video", "events", ROUTE_EVENTS);
        uriMatcher.addURI("com.smartbasketball.video", "events/#", ROUTE_EVENT_ID);

        uriMatcher.addURI("com.smartbasketball.video", "categories", ROUTE_CATEGORY);
        uriMatcher.addURI("com.smartbasketball.video", "categories/#", ROUTE_CATEGORY_ID);

        uriMatcher.addURI("com.smartbasketball.video", "items", ROUTE_ITEM);
        uriMatcher.addURI("com.smartbasketball.video", "items/#", ROUTE_ITEM_ID);
    }

    /**
     * query, insert, delete and update all dereference database, so they depend on this having run
     * first.
     */
    @Override
    public boolean onCreate() {
        /*
         * Creates a new helper object. Note that the database itself isn't
         * opened until something tries to access it, and it's only created if
         * it doesn't already exist.
         */
        database = new IVDBHelper(getContext());

        // Assumes that any failures will be reported by a thrown exception.
        return true;
    }

    /**
     * Builds the FROM clause and, for id routes, an extra WHERE term per route, then
     * SQLiteQueryBuilder joins that term to the caller's selection with AND. Example: products/4
     * with selection "title=?" reads product rows where _id=4 and title=?. For an unknown URI the
     * database is already opened, but the method throws before any query runs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        /*
         * Get a read-only database object
         */
        SQLiteDatabase db = database.getReadableDatabase();


        /*
         * Build a new query object using the SQLiteQueryBuilder static convenience class and
         * the incoming URI
         */
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        /*
         * Choose the tables to query based on the code returned for the incoming URI.
		 * The WHERE clause and sort order from the original URI are used as-is.
		 */
        switch (uriMatcher.match(uri)) {
            // Collection routes set only the table, so the rows are limited solely by the caller's
            // selection; a null selection returns the whole table.
            case ROUTE_ACCOUNTS:
                queryBuilder.setTables("account");
                break;
            case ROUTE_ACCOUNT_ID:
                queryBuilder.setTables("account");
                // The segment holds digits only, since this route is matched through a '#'
                // wildcard.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_ACCOUNT_PRODUCT_RESOURCES:
                // Gives one row per product-resource link of the products owned by the account;
                // both tables have an _id column, so callers must qualify _id in projection and
                // selection.
                queryBuilder.setTables("product JOIN productResource ON (product._id = productResource.product_id)");
                queryBuilder.appendWhere("product.account_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_USERS:
                queryBuilder.setTables("user");
                break;
            case ROUTE_USER_ID:
                queryBuilder.setTables("user");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_PRODUCTS:
                // A fragment, as in products#category, switches to an inner join with item, so
                // only products filed under some category appear, once per item link; with no
                // fragment or any other fragment the plain product table is read.
                if (uri.getFragment() != null && uri.getFragment().equals("category"))
                    queryBuilder.setTables("product INNER JOIN item ON (product._id = item.item_id AND item.item_type = 'product')");
                else
                    queryBuilder.setTables("product");
                break;
            case ROUTE_PRODUCT_ID:
                queryBuilder.setTables("product");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_PRODUCT_WITH_RESOURCES:
                // The left outer join keeps products that have no resource, as one row with null
                // resource columns, and repeats a product once per resource it has.
                queryBuilder.setTables("product LEFT OUTER JOIN resource ON (product._id = resource.product_id)");
                break;
            case ROUTE_PRODUCT_WITH_RESOURCES_ID:
                queryBuilder.setTables("product LEFT OUTER JOIN resource ON (product._id = resource.product_id)");
                // The table prefix is needed because resource also has an _id column after the
                // join.
                queryBuilder.appendWhere("product._id=" + uri.getLastPathSegment());
                break;
            case ROUTE_RESOURCES:
                // The fragment picks one of four shapes: category joins resource items;
                // productaccount adds each linked product, kept with null columns by the LEFT JOIN
                // if no product row matches; categoryaccount adds each item's category the same
                // way; anything else, including no fragment, reads resource alone.
                if (uri.getFragment() != null && uri.getFragment().equals("category"))
                    queryBuilder.setTables("resource INNER JOIN item ON (resource._id = item.item_id AND item.item_type = 'resource')");

                else if (uri.getFragment() != null && uri.getFragment().equals("productaccount"))
                    queryBuilder.setTables("resource INNER JOIN productResource ON (resource._id = productResource.resource_id) LEFT JOIN product ON (product._id = productResource.product_id)");
                else if (uri.getFragment() != null && uri.getFragment().equals("categoryaccount"))
                    queryBuilder.setTables("resource INNER JOIN item ON (resource._id = item.item_id AND item.item_type = 'resource') LEFT JOIN category ON (category._id = item.category_id)");
                else
                    queryBuilder.setTables("resource");
                break;
            case ROUTE_RESOURCE_ID:
                queryBuilder.setTables("resource");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_PRODUCT_RESOURCES:
                // Each resource appears once per product it is linked to through productResource.
                queryBuilder.setTables("resource INNER JOIN productResource ON (resource._id = productResource.resource_id)");
                break;
            case ROUTE_PRODUCT_RESOURCE_ID:
                queryBuilder.setTables("resource INNER JOIN productResource ON (resource._id = productResource.resource_id)");
                queryBuilder.appendWhere("productResource.product_id=" + uri.getLastPathSegment());
                // The cursor is registered on IVDBContract.Resource.CONTENT_URI rather than
                // productResources/N, so notifications sent on the resource URI, as update sends
                // for resources/N, make it reload.
                uri = IVDBContract.Resource.CONTENT_URI;
                break;
            case ROUTE_MEDIA:
                queryBuilder.setTables("media");
                break;
            case ROUTE_MEDIA_ID:
                queryBuilder.setTables("media");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_EVENTS:
                queryBuilder.setTables("event");
                break;
            case ROUTE_EVENT_ID:
                queryBuilder.setTables("event");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_USER_ACCOUNT:
                // The user's account_id links to account._id; the filter names user._id because
                // both tables have an _id column.
                queryBuilder.setTables("user JOIN account ON (user.account_id = account._id)");
                queryBuilder.appendWhere("user._id=" + uri.getLastPathSegment());
                break;
            case ROUTE_CATEGORY:
                queryBuilder.setTables("category");
                break;
            case ROUTE_CATEGORY_ID:
                queryBuilder.setTables("category");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ROUTE_ITEM:
                queryBuilder.setTables("item");
                break;
            case ROUTE_ITEM_ID:
                // Although the path is items/N, N is compared with item.category_id, so the cursor
                // lists the resources filed in category N and, as with productResources/N, is
                // registered on the resource URI. Example: items/3 lists resources whose item row
                // has category_id 3.
                queryBuilder.setTables("resource INNER JOIN item ON (resource._id = item.item_id AND item.item_type = 'resource')");
                queryBuilder.appendWhere("item.category_id=" + uri.getLastPathSegment());
                uri = IVDBContract.Resource.CONTENT_URI;
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        /*
         * Get a cursor from the query
         */
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        /*
         * setNotificationUri is important because it tells the UI that this
		 * Cursor is tied to the URI.
		 */
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

    /**
     * Maps each route to a MIME type, cursor.dir for collection routes and cursor.item for most id
     * routes; products/resources/N keeps the dir type because its join can give several rows, and
     * users/account/N reports the account item type since it returns an account joined to the
     * user.
     */
    @Override
    public String getType(Uri uri) {
        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (uriMatcher.match(uri)) {

            case ROUTE_ACCOUNTS:
                return "vnd.android.cursor.dir/vnd.dorrator.video.accounts";

            case ROUTE_ACCOUNT_ID:
            case ROUTE_USER_ACCOUNT:
                return "vnd.android.cursor.item/vnd.dorrator.video.account";

            case ROUTE_USERS:
                return "vnd.android.cursor.dir/vnd.dorrator.video.users";

            case ROUTE_USER_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.user";

            case ROUTE_PRODUCTS:
            case ROUTE_PRODUCT_WITH_RESOURCES:
            case ROUTE_PRODUCT_WITH_RESOURCES_ID:
                return "vnd.android.cursor.dir/vnd.dorrator.video.products";

            case ROUTE_PRODUCT_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.product";

            case ROUTE_RESOURCES:
                return "vnd.android.cursor.dir/vnd.dorrator.video.resources";

            case ROUTE_RESOURCE_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.resource";

            case ROUTE_PRODUCT_RESOURCES:
            // accounts/productResources/N shares the collection type with productResources because
            // it returns a list of joined product and link rows.
            case ROUTE_ACCOUNT_PRODUCT_RESOURCES:
                return "vnd.android.cursor.dir/vnd.dorrator.video.productResources";

            case ROUTE_PRODUCT_RESOURCE_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.productResource";

            case ROUTE_MEDIA:
                return "vnd.android.cursor.dir/vnd.dorrator.video.medias";

            case ROUTE_MEDIA_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.media";

            case ROUTE_EVENTS:
                return "vnd.android.cursor.dir/vnd.dorrator.video.events";

            case ROUTE_EVENT_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.event";

            case ROUTE_CATEGORY:
                return "vnd.android.cursor.dir/vnd.dorrator.video.categories";

            case ROUTE_CATEGORY_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.category";

            case ROUTE_ITEM:
                return "vnd.android.cursor.dir/vnd.dorrator.video.items";

            case ROUTE_ITEM_ID:
                return "vnd.android.cursor.item/vnd.dorrator.video.item";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Works as an upsert keyed on _id: if the values carry _id, the matching row is updated first,
     * then an insert is tried that SQLite ignores on a constraint conflict such as an existing
     * _id. Only collection routes accept inserts; id routes and join routes throw. Returns the
     * request URI with the row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        // pk is _id on every route that reaches the write; it names the value read from values and
        // the column in the update filter.
        String pk;
        SQLiteDatabase db = database.getWritableDatabase();

        // get table and pk
        switch (uriMatcher.match(uri)) {
            case ROUTE_ACCOUNTS:
                table = "account";
                pk = "_id";
                break;
            case ROUTE_USERS:
                table = "user";
                pk = "_id";
                break;
            case ROUTE_PRODUCTS:
                table = "product";
                pk = "_id";
                // Observers of the product-resource URI are notified since queries there join
                // product rows; this is sent before the row is written, and uri itself is notified
                // after the write.
                getContext().getContentResolver().notifyChange(IVDBContract.ProductResource.CONTENT_URI, null, false);
                break;
            case ROUTE_RESOURCES:
                table = "resource";
                pk = "_id";
                // A new resource shows up in both the product-resource join and the product joins,
                // so both URIs are notified.
                getContext().getContentResolver().notifyChange(IVDBContract.ProductResource.CONTENT_URI, null, false);
                getContext().getContentResolver().notifyChange(IVDBContract.Product.CONTENT_URI, null, false);
                break;
            case ROUTE_PRODUCT_RESOURCES:
                table = "productResource";
                pk = "_id";
                break;
            case ROUTE_MEDIA:
                table = "media";
                pk = "_id";
                break;
            case ROUTE_EVENTS:
                table = "event";
                pk = "_id";
                break;
            case ROUTE_CATEGORY:
                table = "category";
                pk = "_id";
                getContext().getContentResolver().notifyChange(IVDBContract.Category.CONTENT_URI, null, false);
                break;
            case ROUTE_ITEM:
                table = "item";
                pk = "_id";
                getContext().getContentResolver().notifyChange(IVDBContract.Item.CONTENT_URI, null, false);
                break;
            // Inserting into a single-row URI is rejected explicitly, with a message distinct from
            // the unknown-URI case.
            case ROUTE_ACCOUNT_ID:
            case ROUTE_USER_ID:
            case ROUTE_PRODUCT_ID:
            case ROUTE_RESOURCE_ID:
            case ROUTE_PRODUCT_RESOURCE_ID:
            case ROUTE_MEDIA_ID:
            case ROUTE_EVENT_ID:
            case ROUTE_CATEGORY_ID:
            case ROUTE_ITEM_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Update an existing row with the same primary key first
        String pkValue = values.getAsString(pk);

        // Without _id in values the update is skipped and the insert below lets SQLite assign the
        // id.
        if (pkValue != null) {
            String sync_where = pk + " = ?";
            String[] sync_args = new String[]{pkValue};

            // db is declared as SQLiteDatabase, so instanceof is true whenever db is non-null and
            // the instrumented call runs; the plain call is the other branch.
            if (db instanceof SQLiteDatabase) {
                // The filter binds pkValue as an argument to "_id = ?", so the value is not
                // spliced into the SQL text.
                SQLiteInstrumentation.update(db, table, values, sync_where, sync_args);
            } else {
                db.update(table, values, sync_where, sync_args);
            }
        }

        // Insert the row unless it already exists
        long newID = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.insertWithOnConflict(db, table, "", values, SQLiteDatabase.CONFLICT_IGNORE) : db.insertWithOnConflict(table, "", values, SQLiteDatabase.CONFLICT_IGNORE);
        // An insert ignored for an existing key gives the row that was updated above
        if (newID == -1 && pkValue != null) {
            // Example: values with _id=42 where row 42 exists: the update rewrites row 42, the
            // insert conflicts and returns -1, so newID becomes 42 and the result ends in /42. If
            // _id is absent and the insert is still rejected, newID stays -1 and -1 is appended.
            // Long.parseLong throws NumberFormatException when _id is not a decimal long.
            newID = Long.parseLong(pkValue);
        }

        // The third argument false means no network sync is requested for this change, as in the
        // other notifications in insert and delete; update uses the two-argument form, which
        // requests one.
        getContext().getContentResolver().notifyChange(uri, null, false);

        // ContentUris.withAppendedId adds newID as a new last segment, e.g. events plus 7 gives
        // events/7.
        return ContentUris.withAppendedId(uri, newID);
    }

    /**
     * Deletes from one table per route: collection routes pass the caller's selection through
     * unchanged, while id routes prepend an _id test. On a collection route a null selection
     * removes every row of that table. Returns the deleted row count; join routes fall to the
     * default branch and throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {


        SQLiteDatabase db = database.getWritableDatabase();
        // Read for every route but used only by id routes; on a collection route it is just the
        // table segment.
        String id = uri.getLastPathSegment();
        int rows = 0;

        switch (uriMatcher.match(uri)) {
            case ROUTE_ACCOUNTS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "account", selection, selectionArgs) : db.delete("account", selection, selectionArgs);
                break;
            case ROUTE_ACCOUNT_ID:
                // Example: accounts/5 with selection "name=?" becomes "_id = 5 AND (name=?)", and
                // a null or empty selection leaves "_id = 5". The parentheses keep an OR inside
                // the caller's selection from escaping the id test.
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "account", selection, selectionArgs) : db.delete("account", selection, selectionArgs);
                break;
            case ROUTE_USERS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "user", selection, selectionArgs) : db.delete("user", selection, selectionArgs);
                break;
            case ROUTE_USER_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "user", selection, selectionArgs) : db.delete("user", selection, selectionArgs);
                break;
            case ROUTE_PRODUCTS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "product", selection, selectionArgs) : db.delete("product", selection, selectionArgs);
                // Deleting through products notifies the product-resource URI as well; deleting
                // through products/N does not, and only uri is notified there.
                getContext().getContentResolver().notifyChange(IVDBContract.ProductResource.CONTENT_URI, null, false);
                break;
            case ROUTE_PRODUCT_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "product", selection, selectionArgs) : db.delete("product", selection, selectionArgs);
                break;
            case ROUTE_RESOURCES:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "resource", selection, selectionArgs) : db.delete("resource", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(IVDBContract.ProductResource.CONTENT_URI, null, false);
                getContext().getContentResolver().notifyChange(IVDBContract.Product.CONTENT_URI, null, false);
                break;
            case ROUTE_RESOURCE_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "resource", selection, selectionArgs) : db.delete("resource", selection, selectionArgs);
                break;
            case ROUTE_PRODUCT_RESOURCES:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "productResource", selection, selectionArgs) : db.delete("productResource", selection, selectionArgs);
                break;
            case ROUTE_PRODUCT_RESOURCE_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "productResource", selection, selectionArgs) : db.delete("productResource", selection, selectionArgs);
                break;
            case ROUTE_MEDIA:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "media", selection, selectionArgs) : db.delete("media", selection, selectionArgs);
                break;
            case ROUTE_MEDIA_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "media", selection, selectionArgs) : db.delete("media", selection, selectionArgs);
                break;

            case ROUTE_EVENTS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "event", selection, selectionArgs) : db.delete("event", selection, selectionArgs);
                break;
            case ROUTE_EVENT_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "event", selection, selectionArgs) : db.delete("event", selection, selectionArgs);
                break;
            case ROUTE_CATEGORY:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "category", selection, selectionArgs) : db.delete("category", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(IVDBContract.Category.CONTENT_URI, null, false);
                break;
            case ROUTE_CATEGORY_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "category", selection, selectionArgs) : db.delete("category", selection, selectionArgs);
                break;
            case ROUTE_ITEM:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "item", selection, selectionArgs) : db.delete("item", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(IVDBContract.Item.CONTENT_URI, null, false);
                break;
            case ROUTE_ITEM_ID:
                // Here the segment is compared with the item row's own _id.
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.delete(db, "item", selection, selectionArgs) : db.delete("item", selection, selectionArgs);
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Sent whether or not anything was deleted, so also when rows is 0.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return rows;
    }


    /**
     * @param doNotify whether change notifications are sent
     * @return the number of rows updated
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean doNotify) {

        // Routes like delete, with the same _id prefix on id routes, and adds doNotify: when false
        // no URI is notified at all, including the requested one. Unknown and join routes throw
        // IllegalArgumentException, unlike the UnsupportedOperationException thrown by query,
        // getType, insert and delete.
        SQLiteDatabase db = database.getWritableDatabase();
        String id = uri.getLastPathSegment();
        int rows = 0;
        switch (uriMatcher.match(uri)) {
            case ROUTE_ACCOUNTS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "account", values, selection, selectionArgs) : db.update("account", values, selection, selectionArgs);
                break;
            case ROUTE_ACCOUNT_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "account", values, selection, selectionArgs) : db.update("account", values, selection, selectionArgs);
                break;
            case ROUTE_USERS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "user", values, selection, selectionArgs) : db.update("user", values, selection, selectionArgs);
                break;
            case ROUTE_USER_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "user", values, selection, selectionArgs) : db.update("user", values, selection, selectionArgs);
                break;
            case ROUTE_PRODUCTS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "product", values, selection, selectionArgs) : db.update("product", values, selection, selectionArgs);
                // Related product-resource observers are told only on collection updates; updating
                // products/N notifies just uri.
                if (doNotify) getContext().getContentResolver().notifyChange(IVDBContract.ProductResource.CONTENT_URI, null);
                break;
            case ROUTE_PRODUCT_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "product", values, selection, selectionArgs) : db.update("product", values, selection, selectionArgs);
                break;
            case ROUTE_RESOURCES:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "resource", values, selection, selectionArgs) : db.update("resource", values, selection, selectionArgs);
                if (doNotify) {
                    getContext().getContentResolver().notifyChange(IVDBContract.ProductResource.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(IVDBContract.Product.CONTENT_URI, null);
                }
                break;
            case ROUTE_RESOURCE_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "resource", values, selection, selectionArgs) : db.update("resource", values, selection, selectionArgs);
                if (doNotify) {
                    // Updates through resources/N notify the resource URI, then the product URI
                    // unless the test below holds. Examples: {download_progress=40} or
                    // {download_progress=40, is_downloading=true} skip the product notification;
                    // {download_progress=100, is_downloading=false} or values without
                    // download_progress send it.
                    getContext().getContentResolver().notifyChange(IVDBContract.Resource.CONTENT_URI, null);
                    // products are not notified for progress updates of a running download
                    if (!(values.containsKey("download_progress") && (!values.containsKey("is_downloading") || values.getAsBoolean("is_downloading")))) {
                        getContext().getContentResolver().notifyChange(IVDBContract.Product.CONTENT_URI, null);
                    }
                }
                break;
            case ROUTE_PRODUCT_RESOURCES:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "productResource", values, selection, selectionArgs) : db.update("productResource", values, selection, selectionArgs);
                break;
            case ROUTE_PRODUCT_RESOURCE_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "productResource", values, selection, selectionArgs) : db.update("productResource", values, selection, selectionArgs);
                break;
            case ROUTE_MEDIA:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "media", values, selection, selectionArgs) : db.update("media", values, selection, selectionArgs);
                break;
            case ROUTE_MEDIA_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "media", values, selection, selectionArgs) : db.update("media", values, selection, selectionArgs);
                break;

            case ROUTE_EVENTS:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "event", values, selection, selectionArgs) : db.update("event", values, selection, selectionArgs);
                break;
            case ROUTE_EVENT_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "event", values, selection, selectionArgs) : db.update("event", values, selection, selectionArgs);
                break;
            case ROUTE_CATEGORY:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "category", values, selection, selectionArgs) : db.update("category", values, selection, selectionArgs);
                if (doNotify) getContext().getContentResolver().notifyChange(IVDBContract.Category.CONTENT_URI, null);
                break;
            case ROUTE_CATEGORY_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "category", values, selection, selectionArgs) : db.update("category", values, selection, selectionArgs);
                break;
            case ROUTE_ITEM:
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "item", values, selection, selectionArgs) : db.update("item", values, selection, selectionArgs);
                if (doNotify) getContext().getContentResolver().notifyChange(IVDBContract.Item.CONTENT_URI, null);
                break;
            case ROUTE_ITEM_ID:
                selection = "_id = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                rows = (db instanceof SQLiteDatabase) ? SQLiteInstrumentation.update(db, "item", values, selection, selectionArgs) : db.update("item", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The requested uri is notified last, after any related URIs above.
        if (doNotify) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The framework calls this four-argument form, so updates arriving through a
        // ContentResolver always send notifications.
        return update(uri, values, selection, selectionArgs, true);
    }

}
