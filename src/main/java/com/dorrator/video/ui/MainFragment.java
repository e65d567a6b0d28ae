/*
 * Builds the home list for the active account and switches between three adapters depending on the
 * account mode and on what the data holds. onActivityCreated reads the account once, then starts
 * either the category loader or the product loader. When a category result arrives, onLoadFinished
 * installs the matching adapter first and only then hands cursors to it. Broadcasts received
 * between onStart and onStop, and change callbacks from the product loader, make the running
 * loaders reload. The static download and favourite helpers are also used by other screens'
 * resource rows. The host activity must implement ItemCallbacks, since callbacks() casts it.
 */
package com.dorrator.video.ui;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.adapters.HomeCategoryAdapter;
import com.dorrator.video.adapters.HomeProductAdapter;
import com.dorrator.video.adapters.ProductListAdapter;
import com.dorrator.video.common.view.HeaderCursorAdapter;
import com.dorrator.video.database.HomeProductCursorLoader;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.sync.IVHttpClient;
import com.dorrator.video.sync.IVSync;
import com.dorrator.video.ui.resource.ResourceFragment;

/**
 * Home list of the active account. A product account lists its products, each with its
 * resources; a category account lists the categories under one parent (0 for the top level),
 * and a category without subcategories lists the products and resources filed in it.
 */
public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        HomeProductCursorLoader.ChangeListener {

    /**
     * What the host activity does when a row is chosen or a resource changes.
     */
    public interface ItemCallbacks {
        void onProductSelected(int productId);

        /**
         * Rows in a category's contents pass 0 as productId; in this fragment autoPlay is true for
         * thumbnail taps and false for row taps.
         */
        void onResourceSelected(int resourceId, int productId, boolean autoPlay);

        /**
         * The callers shown pass FAVORITE from favourite buttons and DOWNLOAD from download
         * buttons.
         */
        void onUpdateResource(int resourceId, ResourceFragment.ActionType action);
    }

    /**
     * The resource columns that the resource rows of every list bind.
     */
    public static final String[] RESOURCE_COLUMNS = {
            "resource._id",
            "resource.product_id",
            "resource.type",
            "resource.title",
            "resource.duration",
            "resource.progress",
            "resource.end_date",
            "resource.download_progress",
            "resource.is_downloading",
            "resource.is_downloaded",
            "resource.is_favorited",
            "resource.cover_thumbnail",
            "resource.download_url",
            "resource.extension"
    };

    private static final String TAG = "MainFragment";

    /**
     * Holds the category whose children are listed; onCreate reads it with a default of 0, the top
     * level.
     */
    private static final String ARG_CATEGORY_ID = "category_id";

    /**
     * Both loaders share this fragment's LoaderManager, and onLoadFinished tells their results
     * apart by these ids.
     */
    private static final int LOADER_PRODUCTS = 0;
    private static final int LOADER_CATEGORIES = 1;

    /**
     * Bound to the main looper so that onChange, which the loader calls from another thread, can
     * post the reload to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Used twice: as the parent id in the category query and as the category id in the item
     * queries.
     */
    private int mCategoryId;
    /**
     * Set in onActivityCreated before any loader starts, because onCreateLoader reads it; stays
     * null when no account is active.
     */
    private IVAccounts.IVAccount mAccount;

    private RecyclerView mList;
    private ImageView mHeader;
    private TextView mEmptyText;
    /**
     * The concrete class of this adapter is the state onLoadFinished checks, so an adapter already
     * in place is not built again.
     */
    private HeaderCursorAdapter<?> mAdapter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "no_category" only reveals the empty text. Every other action the filter lets
            // through ("category_sync") reloads both loaders, and reload skips any loader that was
            // never started.
            if ("no_category".equals(intent.getAction())) {
                mEmptyText.setVisibility(View.VISIBLE);
            } else {
                reload(LOADER_CATEGORIES);
                reload(LOADER_PRODUCTS);
            }
        }
    };

    /**
     * The id goes into the arguments so that it survives when the system re-creates the fragment.
     */
    public static MainFragment newInstance(int categoryId) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a category in place of the list in the container; back returns to the list.
     */
    public static void showCategory(FragmentManager fragmentManager, int containerId, int categoryId) {
        // Replacing the fragment and adding the transaction to the back stack lets back pop to the
        // list it replaced.
        fragmentManager.beginTransaction()
                .replace(containerId, newInstance(categoryId))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The download button of a resource row: deletes a finished download, cancels a running or
     * queued one, and otherwise queues it (a PDF with its own URL).
     */
    public static void onDownloadClick(Context context, int resourceId, boolean isDownloaded,
                                       boolean isDownloading, boolean isPdf, String url) {
        IVFileManager fileManager = IVFileManager.getInstance(context);
        // Checks are ordered: if a resource is flagged both downloaded and downloading, the
        // download is deleted rather than cancelled.
        if (isDownloaded) {
            fileManager.deleteDownload(context, resourceId);
        } else if (isDownloading) {
            fileManager.cancelDownload(context, resourceId);
        } else if (isPdf) {
            // Only PDFs pass the row's URL; other types are queued by id alone.
            fileManager.enqueueDownload(resourceId, url);
        } else {
            fileManager.enqueueDownload(resourceId);
        }
    }

    /**
     * The favourite button of a resource: flips its mark and logs the matching event.
     */
    public static void toggleFavorite(Context context, int resourceId, boolean isFavorited) {
        ContentValues values = new ContentValues();
        // isFavorited is the current state, so it is inverted: true stores 0 and logs an
        // unfavourite event, false stores 1 and logs a favourite event.
        values.put("is_favorited", isFavorited ? 0 : 1);
        // Updates only the row whose id is appended to the resource URI; there is no selection.
        context.getContentResolver().update(
                ContentUris.withAppendedId(IVDBContract.Resource.CONTENT_URI, resourceId), values, null, null);
        IVSync.getInstance(context).logEventWithType(isFavorited
                ? IVSync.EventType.EventTypeUnfavorite : IVSync.EventType.EventTypeFavorite);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument gives 0, which lists the top-level categories.
        mCategoryId = getArguments().getInt(ARG_CATEGORY_ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mList = (RecyclerView) view.findViewById(R.id.main_list);
        mHeader = (ImageView) view.findViewById(R.id.main_header);
        mEmptyText = (TextView) view.findViewById(R.id.main_empty);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A fragment back from the back stack gets a new view, so its adapter is made again
        mAdapter = null;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the account each time the activity is created, so a newly active account is picked
        // up when the view is rebuilt.
        mAccount = IVAccounts.getInstance(getActivity()).getActiveAccount();
        if (mAccount == null) {
            // With no account, no adapter or loader is set up and the list stays empty.
            return;
        }

        if (mAccount.isDisplayCategory) {
            // The adapter is not chosen yet; onLoadFinished picks it once it knows whether this
            // category has subcategories.
            getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
        } else {
            // A product account skips categories and lists its products in one ProductListAdapter.
            ProductListAdapter adapter = new ProductListAdapter(getActivity(), null, ProductListAdapter.TYPE_LIST, null);
            adapter.setTheme(getTheme(), mAccount.primaryColor, mAccount.secondaryColor);
            adapter.setOnClickListener(new ProductListAdapter.ProductListListener() {
                @Override
                public void onTitleClick(View caller, int id) {
                    callbacks().onProductSelected(id);
                }

                @Override
                public void onThumbnailClick(View caller, int id, int productId) {
                    callbacks().onResourceSelected(id, productId, true);
                }

                @Override
                public void onFavoriteBtnClick(View caller, int id, boolean isFavorited) {
                    // This only informs the host; unlike the category-contents list, no database
                    // write happens here.
                    callbacks().onUpdateResource(id, ResourceFragment.ActionType.FAVORITE);
                }

                @Override
                public void onItemClick(View caller, int id, int productId) {
                    callbacks().onResourceSelected(id, productId, false);
                }
            });
            // showHeader adds the blank header row first; the margin is then taken from the header
            // image's layout height so the row matches it.
            if (showHeader(adapter)) {
                adapter.setHeaderMargin(mHeader.getLayoutParams().height);
            }
            // The adapter is set before the loader starts, so the first product result finds a
            // ProductListAdapter and is not dropped.
            setAdapter(adapter);
            getLoaderManager().initLoader(LOADER_PRODUCTS, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while the fragment is
        // stopped are not received.
        IntentFilter filter = new IntentFilter("category_sync");
        filter.addAction("no_category");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onStop();
    }

    private ItemCallbacks callbacks() {
        // Throws ClassCastException if the host activity does not implement ItemCallbacks.
        return (ItemCallbacks) getActivity();
    }

    private int getTheme() {
        // Any value other than "dark", including null, gives the light theme.
        return "dark".equals(mAccount.baseTheme) ? ProductListAdapter.THEME_DARK : ProductListAdapter.THEME_LIGHT;
    }

    private void setAdapter(HeaderCursorAdapter<?> adapter) {
        // The field and the RecyclerView are updated together so that onLoadFinished's type checks
        // match what is on screen.
        mAdapter = adapter;
        mList.setAdapter(adapter);
    }

    /**
     * Shows the account's header image above the list, whose first row then keeps its height free.
     */
    private boolean showHeader(HeaderCursorAdapter<?> adapter) {
        // Empty, null or the literal text "null" all mean no header; the method returns false so
        // the caller sets no margin.
        if (TextUtils.isEmpty(mAccount.headerUrl) || "null".equals(mAccount.headerUrl)) {
            return false;
        }
        mHeader.setVisibility(View.VISIBLE);
        IVHttpClient.getInstance(getActivity()).getImage("http:" + mAccount.headerUrl, mHeader);
        // Adds a null header item so the first row keeps room for the image above the list.
        adapter.addHeader(null);
        return true;
    }

    private void showCategories() {
        HomeCategoryAdapter adapter = new HomeCategoryAdapter(getActivity(), null);
        adapter.setOnItemClickListener(new HomeCategoryAdapter.OnItemClickListener() {
            @Override
            public void onCategorySelected(View v, int catId, int catLevel, String catName) {
                // getId() is this fragment's container, so the subcategory replaces this list in
                // the same place.
                showCategory(getFragmentManager(), getId(), catId);
            }
        });
        if (showHeader(adapter)) {
            adapter.setHeaderMargin(mHeader.getLayoutParams().height);
        }
        setAdapter(adapter);
    }

    private void showCategoryContents() {
        HomeProductAdapter adapter = new HomeProductAdapter(getActivity(), null, null);
        adapter.setTheme(getTheme(), mAccount.primaryColor, mAccount.secondaryColor);
        adapter.setOnClickListener(new HomeProductAdapter.OnItemClickListener() {
            @Override
            public void onThumbnailClick(View view, int id, int rowIndex) {
                // No product id is known in this list, so 0 is passed.
                callbacks().onResourceSelected(id, 0, true);
            }

            @Override
            public void onDownloadBtnClick(View view, int id, boolean isDownloaded, boolean isDownloading,
                                           boolean isPdf, String url) {
                onDownloadClick(getActivity(), id, isDownloaded, isDownloading, isPdf, url);
            }

            @Override
            public void onItemClick(View view, int id, boolean isProduct) {
                if (isProduct) {
                    callbacks().onProductSelected(id);
                } else {
                    callbacks().onResourceSelected(id, 0, false);
                }
            }

            @Override
            public void onFavoriteBtnClick(View view, int id, boolean isSelected) {
                // Writes the new mark to the database first, then lets the host react.
                toggleFavorite(getActivity(), id, isSelected);
                callbacks().onUpdateResource(id, ResourceFragment.ActionType.FAVORITE);
            }
        });
        if (showHeader(adapter)) {
            adapter.setHeaderMargin(mHeader.getLayoutParams().height);
        }
        setAdapter(adapter);
        // Runs from onLoadFinished, so in category mode the product loader starts only for a
        // category found to have no subcategories; initLoader reuses a loader already made with
        // this id.
        getLoaderManager().initLoader(LOADER_PRODUCTS, null, this);
    }

    private void reload(int loaderId) {
        // Broadcasts and posted runnables can arrive while the fragment is not attached, so
        // nothing is touched then.
        if (isAdded()) {
            Loader<Cursor> loader = getLoaderManager().getLoader(loaderId);
            // Null for a loader this mode never started, for example the category loader of a
            // product account.
            if (loader != null) {
                // Makes a started loader load again; a stopped loader is marked to reload when it
                // starts.
                loader.onContentChanged();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both ids become strings because they are used as selection arguments.
        String accountId = String.valueOf(mAccount.accountId);
        String categoryId = String.valueOf(mCategoryId);

        if (id == LOADER_CATEGORIES) {
            // Direct children of mCategoryId for this account, in their stored sort order.
            return new CursorLoader(getActivity(), IVDBContract.Category.CONTENT_URI,
                    new String[]{"_id", "name", "category_level"},
                    "category_parent_id = ? AND account_id = ?", new String[]{categoryId, accountId},
                    "sort_order");
        }

        // Passing this as ChangeListener lets the loader ask for reloads through onChange.
        HomeProductCursorLoader loader = new HomeProductCursorLoader(getActivity(), this);
        if (mAccount.isDisplayCategory) {
            // Category mode sets two queries, products and resources filed in the category, both
            // sorted by item.sort_order.
            loader.setProductCursor(IVDBContract.Product.CONTENT_URI_FOR_CATEGORY,
                    new String[]{"product._id", "product.title", "product.cover_thumbnail", "product.banner_original"},
                    "item.category_id = ?", new String[]{categoryId}, "item.sort_order");
            loader.setResourceCursor(IVDBContract.Resource.CONTENT_URI_FOR_CATEGORY, RESOURCE_COLUMNS,
                    "item.category_id = ?", new String[]{categoryId}, "item.sort_order");
        } else {
            // Product mode queries only the account's products; no resource query is set on the
            // loader.
            loader.setProductCursor(IVDBContract.Product.CONTENT_URI, new String[]{"_id", "title"},
                    "account_id = ?", new String[]{accountId}, "sort_order");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_CATEGORIES) {
            // A category without subcategories shows what is filed in it instead
            if (data.getCount() == 0 && mCategoryId != 0) {
                // The empty category cursor is not given to the adapter; rows come from the
                // product loader that showCategoryContents starts. For example, category 7 with no
                // children switches to a HomeProductAdapter and returns here.
                if (!(mAdapter instanceof HomeProductAdapter)) {
                    showCategoryContents();
                }
                return;
            }
            // The zero-row case at the top level also ends up here: category 0 with no rows still
            // gets a category adapter, only an empty one.
            if (!(mAdapter instanceof HomeCategoryAdapter)) {
                showCategories();
            }
            mEmptyText.setVisibility(View.GONE);
        } else if (!(mAdapter instanceof HomeProductAdapter || mAdapter instanceof ProductListAdapter)) {
            // Product results are dropped while the current adapter is a HomeCategoryAdapter or
            // none at all.
            return;
        }
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Null when there is no account, or before the first category result in category mode.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Called from the loader's timer thread; the reload runs on the main thread.
     */
    @Override
    public void onChange() {
        // Posting hands the reload to the main thread, where the LoaderManager is used.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reload(LOADER_PRODUCTS);
            }
        });
    }
}
