/*
 * Shows one product using two loaders. The product row sets the toolbar title, the share URL, the
 * download and streaming flags, and the adapter's header; the resource loader fills the rows.
 * Resource reloads come from the loader's change callback, from download broadcasts received
 * between onStart and onStop, and from favourite taps. All of these go through onChange, which
 * posts the reload to the main thread. Row actions use MainFragment's static helpers and reach the
 * host through MainFragment.ItemCallbacks.
 */
package com.dorrator.video.ui.product;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorrator.video.R;
import com.dorrator.video.adapters.ProductAdapter;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.database.ResourceCursorLoader;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.ui.MainFragment;
import com.dorrator.video.ui.resource.ResourceFragment;
import com.dorrator.video.util.IVUtil;
import com.dorrator.video.util.ToolBarUtils;

/**
 * One product: its description as the list header and its resources, in the product's order, as
 * the rows; the host toolbar shows its title and shares it.
 */
public class ProductFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ResourceCursorLoader.ChangeListener, ProductAdapter.OnItemClickListener {

    private static final String TAG = "ProductFragment";

    private static final String ARG_PRODUCT_ID = "product_id";

    private static final int LOADER_PRODUCT = 0;
    private static final int LOADER_RESOURCES = 1;

    /**
     * onLoadFinished reads these by index, so changing the order means changing its getString and
     * getInt positions too.
     */
    private static final String[] PRODUCT_COLUMNS = {
            "_id",
            "description",         // 1, the header's text
            "title",               // 2
            "disable_downloads",   // 3
            "disable_streaming",   // 4
            "share_url"            // 5
    };

    /**
     * Lets onChange move a reload from the loader's thread onto the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mProductId;
    /**
     * Null until the product row loads; until then the share action is not handled.
     */
    private String mShareUrl;
    private ProductAdapter mAdapter;

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any download event counts as a change to the resource rows.
            onChange();
        }
    };

    public static ProductFragment newInstance(int productId) {
        ProductFragment fragment = new ProductFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PRODUCT_ID, productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument gives 0.
        mProductId = getArguments().getInt(ARG_PRODUCT_ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_product, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter is made with each view, with this fragment as its click listener.
        mAdapter = new ProductAdapter(getActivity(), null);
        mAdapter.setOnClickListener(this);
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a ToolbarActivity, or this cast throws.
        Toolbar toolbar = ((ToolbarActivity) getActivity()).getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_product);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Other menu items, and share before the product has loaded, return false.
                if (item.getItemId() == R.id.action_share && mShareUrl != null) {
                    IVUtil.share(mShareUrl, getActivity());
                    return true;
                }
                return false;
            }
        });

        IVAccounts.IVAccount account = IVAccounts.getInstance(getActivity()).getActiveAccount();
        // With no active account, the toolbar colour and adapter theme keep their defaults.
        if (account != null) {
            ToolBarUtils.setToolbarColor(getActivity(), toolbar, account.primaryColor);
            mAdapter.setTheme("dark".equals(account.baseTheme) ? ProductAdapter.THEME_DARK : ProductAdapter.THEME_LIGHT,
                    account.primaryColor, account.secondaryColor);
        }

        // Both loaders start together; their results are told apart by id in onLoadFinished.
        getLoaderManager().initLoader(LOADER_PRODUCT, null, this);
        getLoaderManager().initLoader(LOADER_RESOURCES, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDownloadReceiver, new IntentFilter(IVFileManager.EVENT_NAME));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_PRODUCT) {
            // Appending the id to the product URI selects that single row.
            return new CursorLoader(getActivity(),
                    ContentUris.withAppendedId(IVDBContract.Product.CONTENT_URI, mProductId),
                    PRODUCT_COLUMNS, null, null, null);
        }
        ResourceCursorLoader loader = new ResourceCursorLoader(getActivity(), this);
        // All resources of the product, ordered by the product's own sort order; no selection is
        // applied.
        loader.setProductResourceCursor(ContentUris.withAppendedId(IVDBContract.ProductResource.CONTENT_URI, mProductId),
                MainFragment.RESOURCE_COLUMNS, null, "productResource.sort_order");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_PRODUCT) {
            // False when the product row is missing, and then the screen is left unchanged.
            if (data.moveToFirst()) {
                ((ToolbarActivity) getActivity()).getToolbar().setTitle(data.getString(2));
                mShareUrl = data.getString(5);
                // A stored value of 1 disables downloads, and 0 leaves them enabled.
                mAdapter.setIsDownloadDisabled(data.getInt(3) > 0);
                mAdapter.setIsStreamingDisabled(data.getInt(4) > 0);
                mAdapter.swapHeaderCursor(data);
                // Rebinds the rows already shown so they pick up the new flags and header.
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_PRODUCT) {
            // Each loader clears only the part of the adapter that it fed.
            mAdapter.swapHeaderCursor(null);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Resource rows changed; called from the loader's timer thread or a download event.
     */
    @Override
    public void onChange() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable may run after the fragment is detached, and then it does
                // nothing.
                if (isAdded()) {
                    getLoaderManager().getLoader(LOADER_RESOURCES).onContentChanged();
                }
            }
        });
    }

    private MainFragment.ItemCallbacks callbacks() {
        return (MainFragment.ItemCallbacks) getActivity();
    }

    @Override
    public void onItemClick(View view, int videoId, int productId) {
        // The product id passed by the row is ignored; this fragment's mProductId is sent instead.
        callbacks().onResourceSelected(videoId, mProductId, false);
    }

    @Override
    public void onMoreBtnClick(View view, boolean descExpanded) {
    }

    @Override
    public void onThumbnailClick(View view, int videoId, int productId) {
        callbacks().onResourceSelected(videoId, mProductId, true);
    }

    @Override
    public void onDownloadBtnClick(View view, int videoId, boolean isDownloaded, boolean isDownloading,
                                   boolean isPdf, String url) {
        MainFragment.onDownloadClick(getActivity(), videoId, isDownloaded, isDownloading, isPdf, url);
        // Informs the host once the download has been deleted, cancelled or queued.
        callbacks().onUpdateResource(videoId, ResourceFragment.ActionType.DOWNLOAD);
    }

    @Override
    public void onFavoriteBtnClick(View view, int videoId, boolean isFavorited) {
        MainFragment.toggleFavorite(getActivity(), videoId, isFavorited);
        callbacks().onUpdateResource(videoId, ResourceFragment.ActionType.FAVORITE);
        // Reloads the rows so the new favourite mark shows without waiting for another change.
        onChange();
    }
}
