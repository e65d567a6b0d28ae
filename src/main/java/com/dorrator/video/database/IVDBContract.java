/*
 * Defines the SQLite schema and content URIs for nine local tables: accounts, users, products,
 * resources, product-resource links, media, categories, items and events. Each nested class pairs
 * a table's SQL name and column names with a content URI under BASE_CONTENT_URI and directory and
 * item MIME types built from the shared prefixes. Its CREATE_TABLE and DROP_TABLE statements are
 * assembled from those same constants, so renaming a column constant changes both the schema and
 * every query that uses it. All members are static constants, none of the classes can be
 * instantiated, and no mutable state is kept. CREATE_TABLE has no IF NOT EXISTS, so it must run on
 * a database that lacks the table, for example right after DROP_TABLE.
 */
package com.dorrator.video.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the constants shared by every nested table class: the URI scheme and authority, the SQL
 * type fragments, the separator and the MIME prefixes.
 */
public final class IVDBContract {

    /**
     * Joined to the authority string below and parsed by Uri.parse into a hierarchical URI, whose
     * scheme and authority every table's CONTENT_URI inherits.
     */
    public static final String SCHEME = "content://";

    /**
     * Root of every table URI; appendPath adds one path segment, so Account.CONTENT_URI is this
     * URI followed by /accounts. Changing the authority here changes every CONTENT_URI at once.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse(SCHEME + "com.smartbasketball.video");

    /**
     * Goes only between column definitions; each CREATE_TABLE leaves it off the last column
     * because SQL rejects a trailing comma before the closing parenthesis.
     */
    private static final String COMMA_SEP = ",";

    /**
     * Both type fragments start with a space, which is what separates a column name from its type:
     * _ID + TYPE_INTEGER gives "_id INTEGER". Without that space the name and type would fuse into
     * a single token.
     */
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";

    /**
     * Private, and the class is final, so it can be neither instantiated nor subclassed; only its
     * static members are used.
     */
    private IVDBContract() {
    }

    /**
     * Directory MIME type prefix; each table appends its plural suffix, e.g. Account.CONTENT_TYPE
     * becomes CURSOR_DIR_BASE_TYPE + "/vnd.dorrator.video.accounts".
     */
    private static final String BASE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dorrator.video";
    /**
     * Single-row counterpart of the directory prefix above; tables append a singular suffix, so
     * Account.CONTENT_ITEM_TYPE is vnd.android.cursor.item, a slash, the shared vendor part and
     * .account.
     */
    private static final String BASE_CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dorrator.video";

    /**
     * Defines table and column names for the account database.
     */
    public static abstract class Account implements BaseColumns {

        /**
         * URI path segment; it differs from TABLE_NAME (accounts vs account), so URI routing and
         * SQL must each use their own constant.
         */
        public static final String BASE_PATH = "accounts";
        public static final String COLUMN_NAME_BASE_THEME = "base_theme";
        public static final String COLUMN_NAME_HEADER_IMAGE = "header_image";
        public static final String COLUMN_NAME_PRIMARY_COLOR = "primary_color";
        public static final String COLUMN_NAME_SECONDARY_COLOR = "secondary_color";
        public static final String COLUMN_NAME_DISPLAY_CATEGORIES = "display_categories";
        public static final String TABLE_NAME = "account";
        /**
         * Built once at class initialisation: base URI plus the single segment accounts.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        /**
         * Plural suffix for the directory type and singular suffix for the item type below keep
         * the two MIME types distinct, though both share the vendor prefix.
         */
        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".accounts";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".account";

        /**
         * Expands to CREATE TABLE account (_id INTEGER PRIMARY KEY,base_theme TEXT,header_image
         * TEXT,primary_color TEXT,secondary_color TEXT,display_categories INTEGER); _ID comes from
         * BaseColumns as _id. In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so an
         * insert that omits _id gets a fresh unique value.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_BASE_THEME + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_HEADER_IMAGE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_PRIMARY_COLOR + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_SECONDARY_COLOR + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DISPLAY_CATEGORIES + TYPE_INTEGER +
                ");";

        /**
         * IF EXISTS turns the drop into a no-op rather than an error when the table is absent, so
         * it can run before CREATE_TABLE on both new and existing databases.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        /**
         * Private, and the class is abstract, so only its constants and the inherited BaseColumns
         * names (_ID, _COUNT) are used.
         */
        private Account() {
        }
    }

    /**
     * Defines table and column names for the user database.
     */
    public static abstract class User implements BaseColumns {

        /**
         * Plural URI segment versus singular TABLE_NAME, as in Account.
         */
        public static final String BASE_PATH = "users";
        public static final String COLUMN_NAME_ACCOUNT_ID = "account_id";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_FIRST_NAME = "first_name";
        public static final String COLUMN_NAME_LAST_NAME = "last_name";
        /**
         * Constant names and stored names differ here: COMPANY_NAME is stored as company and
         * DISABLE_USER as disabled, so hand-written SQL must use the string values.
         */
        public static final String COLUMN_NAME_COMPANY_NAME = "company";
        public static final String COLUMN_NAME_DISABLE_USER = "disabled";
        public static final String COLUMN_NAME_DISABLE_STREAMING = "disable_streaming";
        public static final String COLUMN_NAME_DISABLE_DOWNLOADS = "disable_downloads";
        public static final String TABLE_NAME = "user";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".users";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".user";

        /**
         * Table column order is _id, account_id, first_name, last_name, email, company, then the
         * three INTEGER flags; email comes after last_name although its constant is declared
         * earlier, which matters only for positional access such as SELECT * read by fixed index.
         * account_id is TEXT, so SQLite stores a numeric id given for it as text. The flags have
         * no DEFAULT, so a row inserted without them holds NULL.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_ACCOUNT_ID + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_FIRST_NAME + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_LAST_NAME + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_EMAIL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COMPANY_NAME + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DISABLE_USER + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_DISABLE_STREAMING + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_DISABLE_DOWNLOADS + TYPE_INTEGER +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private User() {
        }
    }

    /**
     * Defines table and column names for the product database.
     */
    public static abstract class Product implements BaseColumns {

        /**
         * Plural URI segment; the table itself is named product.
         */
        public static final String BASE_PATH = "products";
        public static final String COLUMN_NAME_ACCOUNT_ID = "account_id";
        public static final String COLUMN_NAME_COMPANY = "company";
        public static final String COLUMN_NAME_DISABLE_STREAMING = "disable_streaming";
        public static final String COLUMN_NAME_DISABLE_DOWNLOADS = "disable_downloads";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_CREATED_AT = "created_at";
        /**
         * The purchase-date constant is stored under the column name date_purchased.
         */
        public static final String COLUMN_NAME_PURCHASE_DATE = "date_purchased";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_COVER_ORIGINAL = "cover_original";
        public static final String COLUMN_NAME_COVER_THUMBNAIL = "cover_thumbnail";
        public static final String COLUMN_NAME_COVER_SMALL = "cover_small";
        public static final String COLUMN_NAME_BANNER_ORIGINAL = "banner_original";
        public static final String COLUMN_NAME_BANNER_THUMBNAIL = "banner_thumbnail";
        public static final String COLUMN_NAME_BANNER_SMALL = "banner_small";
        public static final String COLUMN_NAME_PROGRESS = "progress";
        public static final String COLUMN_NAME_SORT_ORDER = "sort_order";
        public static final String COLUMN_NAME_SHARE_URL = "share_url";
        public static final String TABLE_NAME = "product";
        /**
         * Base URI plus the single segment products.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();
        /**
         * Same path as CONTENT_URI plus the fragment category, i.e. .../products#category. A
         * fragment adds no path segment, and UriMatcher matches only authority and path, so it
         * resolves this URI exactly like CONTENT_URI; code that must tell them apart has to read
         * getFragment().
         */
        public static final Uri CONTENT_URI_FOR_CATEGORY = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).fragment("category").build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".products";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".product";

        /**
         * Twenty columns including _id. The four date columns (created_at, date_purchased,
         * start_date, end_date) are INTEGER with no default, so they stay NULL unless set;
         * progress and sort_order carry DEFAULT 0, so an insert that omits them reads back as 0,
         * not NULL. account_id is TEXT as in User.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_ACCOUNT_ID + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COMPANY + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DISABLE_STREAMING + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_DISABLE_DOWNLOADS + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_TITLE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DESCRIPTION + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_CREATED_AT + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_PURCHASE_DATE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_START_DATE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_END_DATE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_COVER_ORIGINAL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_THUMBNAIL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_SMALL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_BANNER_ORIGINAL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_BANNER_THUMBNAIL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_BANNER_SMALL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_PROGRESS + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_SORT_ORDER + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_SHARE_URL + TYPE_TEXT +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private Product() {
        }
    }

    /**
     * Defines table and column names for the resource database.
     */
    public static abstract class Resource implements BaseColumns {

        public static final String BASE_PATH = "resources";
        /**
         * product_id is declared INTEGER here.
         */
        public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_COVER_ORIGINAL = "cover_original";
        public static final String COLUMN_NAME_COVER_THUMBNAIL = "cover_thumbnail";
        public static final String COLUMN_NAME_COVER_SMALL = "cover_small";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_PROGRESS = "progress";
        public static final String COLUMN_NAME_DOWNLOAD_PROGRESS = "download_progress";
        public static final String COLUMN_NAME_IS_DOWNLOADING = "is_downloading";
        public static final String COLUMN_NAME_IS_DOWNLOADED = "is_downloaded";
        public static final String COLUMN_NAME_IS_FAVORITED = "is_favorited";
        public static final String COLUMN_NAME_IS_ENCRYPTED = "is_encrypted";
        public static final String COLUMN_NAME_SHARE_URL = "share_url";
        public static final String COLUMN_NAME_EXTENSION = "extension";
        public static final String COLUMN_NAME_DOWNLOAD_URL = "download_url";
        public static final String TABLE_NAME = "resource";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();
        /**
         * Built from CONTENT_URI rather than BASE_CONTENT_URI, which gives the same .../resources
         * path; this and the two URIs below differ only in their fragment (category,
         * productaccount, categoryaccount), so telling them apart also requires reading
         * getFragment().
         */
        public static final Uri CONTENT_URI_FOR_CATEGORY = CONTENT_URI.buildUpon().fragment("category").build();
        public static final Uri CONTENT_URI_FOR_PRODUCT_ACCOUNT = CONTENT_URI.buildUpon().fragment("productaccount").build();
        public static final Uri CONTENT_URI_FOR_CATEGORY_ACCOUNT = CONTENT_URI.buildUpon().fragment("categoryaccount").build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".resources";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".resource";

        /**
         * Twenty columns including _id. Seven of them default to 0: duration, progress,
         * download_progress and the four is_ flags, so a newly inserted resource reads as not
         * downloading, not downloaded, not favorited and not encrypted until those columns are
         * set. SQLite has no boolean type, so the flags are plain INTEGER columns.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_PRODUCT_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_TYPE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_TITLE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DESCRIPTION + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_START_DATE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_END_DATE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_COVER_ORIGINAL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_THUMBNAIL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_SMALL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DURATION + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_PROGRESS + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_DOWNLOAD_PROGRESS + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_IS_DOWNLOADING + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_IS_DOWNLOADED + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_IS_FAVORITED + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_IS_ENCRYPTED + TYPE_INTEGER + " DEFAULT 0" + COMMA_SEP +
                        COLUMN_NAME_SHARE_URL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_EXTENSION + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DOWNLOAD_URL + TYPE_TEXT +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private Resource() {
        }
    }

    /**
     * Defines table and column names for the productResource database.
     */
    public static abstract class ProductResource implements BaseColumns {

        /**
         * Path and table name are both camelCase; SQLite matches table names without regard to
         * case, so productResource and productresource name the same table.
         */
        public static final String BASE_PATH = "productResources";
        public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
        public static final String COLUMN_NAME_RESOURCE_ID = "resource_id";
        public static final String COLUMN_NAME_SORT_ORDER = "sort_order";
        public static final String TABLE_NAME = "productResource";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".productResources";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".productResource";

        /**
         * Each row pairs a product_id with a resource_id, both declared TEXT here, plus a
         * sort_order; unlike Product.sort_order this one has no DEFAULT, so leaving it out stores
         * NULL. There is no UNIQUE or FOREIGN KEY clause, so the same pair can be stored twice and
         * SQLite does not check that either id exists.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_PRODUCT_ID + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_RESOURCE_ID + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_SORT_ORDER + TYPE_INTEGER +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private ProductResource() {
        }
    }

    /**
     * Defines table and column names for the media database.
     */
    public static abstract class Media implements BaseColumns {

        /**
         * Path segment and table name are both media, unlike the other tables, where the two
         * differ.
         */
        public static final String BASE_PATH = "media";
        public static final String COLUMN_NAME_RESOURCE_ID = "resource_id";
        public static final String COLUMN_NAME_URL_HASH = "url_hash";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_RESOLUTION = "resolution";
        public static final String COLUMN_NAME_FORMAT = "format";
        public static final String COLUMN_NAME_SIZE = "size";
        public static final String TABLE_NAME = "media";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        /**
         * Directory type ends in .medias and the item type in .media, keeping the plural and
         * singular pattern of the other tables.
         */
        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".medias";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".media";

        /**
         * url_hash and resource_id are INTEGER while url, resolution, format and size are TEXT;
         * with TEXT affinity a numeric size is stored as text, so ORDER BY size compares strings,
         * e.g. 900 sorts after 1000.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_RESOURCE_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_URL_HASH + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_URL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_RESOLUTION + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_FORMAT + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_SIZE + TYPE_TEXT +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private Media() {
        }
    }

    /**
     * Defines table and column names for the category database.
     */
    public static abstract class Category implements BaseColumns {

        public static final String BASE_PATH = "categories";
        public static final String COLUMN_NAME_CATEGORY_PARENT_ID = "category_parent_id";
        /**
         * The title constant maps to the column name, so hand-written SQL must say name, not
         * title.
         */
        public static final String COLUMN_NAME_TITLE = "name";
        public static final String COLUMN_NAME_PATH = "path";
        public static final String COLUMN_NAME_COVER_ORIGINAL = "cover_original";
        public static final String COLUMN_NAME_COVER_THUMBNAIL = "cover_thumbnail";
        public static final String COLUMN_NAME_COVER_SMALL = "cover_small";
        public static final String COLUMN_NAME_ACCOUNT_ID = "account_id";
        public static final String COLUMN_NAME_CATEGORY_LEVEL = "category_level";
        public static final String COLUMN_NAME_SORT_ORDER = "sort_order";
        public static final String TABLE_NAME = "category";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".categories";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".category";

        /**
         * category_parent_id and category_level are plain INTEGER columns with no constraint, so
         * SQLite does not check the parent links they record; account_id is TEXT here, as in User
         * and Product.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_CATEGORY_PARENT_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_TITLE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_PATH + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_ORIGINAL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_THUMBNAIL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_COVER_SMALL + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_ACCOUNT_ID + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_CATEGORY_LEVEL + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_SORT_ORDER + TYPE_INTEGER +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private Category() {
        }
    }

    /**
     * Defines table and column names for the item database.
     */
    public static abstract class Item implements BaseColumns {

        public static final String BASE_PATH = "items";
        public static final String COLUMN_NAME_CATEGORY_ID = "category_id";
        public static final String COLUMN_NAME_ITEM_TYPE = "item_type";
        public static final String COLUMN_NAME_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_SORT_ORDER = "sort_order";
        public static final String TABLE_NAME = "item";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".items";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".item";

        /**
         * Five columns: _id, category_id, item_id and sort_order as INTEGER, and item_type as
         * TEXT; none has a DEFAULT, so any omitted value is stored as NULL.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_CATEGORY_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_ITEM_TYPE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_ITEM_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_SORT_ORDER + TYPE_INTEGER +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private Item() {
        }
    }


    /**
     * Defines table and column names for the event database.
     */
    public static abstract class Event implements BaseColumns {

        public static final String BASE_PATH = "events";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_ACCOUNT_ID = "account_id";
        public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
        public static final String COLUMN_NAME_RESOURCE_ID = "resource_id";
        public static final String COLUMN_NAME_OFFLINE = "offline";
        public static final String COLUMN_NAME_DELIVERY_TYPE = "delivery_type";
        public static final String COLUMN_NAME_RESOLUTION = "resolution";
        public static final String COLUMN_NAME_FORMAT = "format";
        public static final String COLUMN_NAME_MEDIA_TYPE = "media_type";
        public static final String COLUMN_NAME_SEGMENT_START = "segment_start";
        public static final String COLUMN_NAME_SEGMENT_END = "segment_end";
        public static final String COLUMN_NAME_MEDIA_LENGTH = "media_length";
        public static final String TABLE_NAME = "event";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

        public static final String CONTENT_TYPE = BASE_CONTENT_TYPE + ".events";
        public static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + ".event";

        /**
         * Fifteen columns including _id. Every id column here, account_id and product_id included,
         * is INTEGER, and only type and offline are TEXT; resolution and format are INTEGER,
         * unlike the TEXT columns of the same names in Media. No DEFAULT is declared, so any
         * column left out of an insert holds NULL.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + TYPE_INTEGER + " PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_TYPE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_TIMESTAMP + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_USER_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_ACCOUNT_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_PRODUCT_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_RESOURCE_ID + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_OFFLINE + TYPE_TEXT + COMMA_SEP +
                        COLUMN_NAME_DELIVERY_TYPE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_RESOLUTION + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_FORMAT + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_MEDIA_TYPE + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_SEGMENT_START + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_SEGMENT_END + TYPE_INTEGER + COMMA_SEP +
                        COLUMN_NAME_MEDIA_LENGTH + TYPE_INTEGER +
                ");";

        /**
         * Same IF EXISTS behaviour as Account.DROP_TABLE.
         */
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

        private Event() {
        }
    }

}
