/*
 * Searches resource titles as the user types. Each text change trims the query and restarts the
 * single loader with it, while an empty query or a missing account destroys the loader instead.
 * onCreateLoader joins resources to categories or to products, depending on the account mode, so
 * it can filter by account, and matches titles with LIKE. Results are shown in a ProductAdapter,
 * and taps reach onItemSelected through SearchItemClickListener, which opens ResourceActivity.
 */
package com.dorrator.video.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dorrator.video.R;
import com.dorrator.video.adapters.ProductAdapter;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.ui.resource.ResourceActivity;
import com.dorrator.video.util.ToolBarUtils;

/**
 * Finds the active account's resources by title as the user types; a result opens the resource
 * screen.
 */
public class SearchActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "SearchActivity";

    private static final String ARG_QUERY = "query";
    private static final int LOADER_SEARCH = 0;

    IVFileManager mIVFileManager;
    Context mContext;

    private IVAccounts.IVAccount mAccount;
    private ProductAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mContext = this;
        mIVFileManager = IVFileManager.getInstance(this);
        // May be null; then the toolbar and theme keep their defaults and search() never starts a
        // loader.
        mAccount = IVAccounts.getInstance(this).getActiveAccount();

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts with no cursor; rows appear when the first search result is swapped in.
        mAdapter = new ProductAdapter(this, null);
        mAdapter.setOnClickListener(new SearchItemClickListener(this));
        if (mAccount != null) {
            ToolBarUtils.setToolbarColor(this, toolbar, mAccount.primaryColor);
            mAdapter.setTheme("dark".equals(mAccount.baseTheme) ? ProductAdapter.THEME_DARK : ProductAdapter.THEME_LIGHT,
                    mAccount.primaryColor, mAccount.secondaryColor);
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.search_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);

        EditText searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit searches again; trimming means "  " becomes empty and clears the
                // results, and " abc " searches for "abc".
                search(s.toString().trim());
            }
        });
    }

    private void search(String query) {
        if (query.isEmpty() || mAccount == null) {
            // If results were shown, destroying the loader triggers onLoaderReset, which empties
            // the list.
            getSupportLoaderManager().destroyLoader(LOADER_SEARCH);
            return;
        }
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        // restartLoader drops the loader for the previous query, so only the latest text's result
        // reaches the adapter.
        getSupportLoaderManager().restartLoader(LOADER_SEARCH, args, this);
    }

    /**
     * Opens a result; SearchItemClickListener passes on the row's resource and product ids.
     */
    void onItemSelected(int resourceId, int productId, boolean autoPlay) {
        // ResourceActivity reads the resource, product and auto-play values under these extra
        // keys.
        Intent intent = new Intent(this, ResourceActivity.class);
        intent.putExtra("item_id", resourceId);
        intent.putExtra("product_id", productId);
        intent.putExtra("auto_play", autoPlay);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The account id comes first, matching the first placeholder; the query is wrapped in %
        // for a substring match, so "cat" matches "Concatenate".
        String[] selectionArgs = {String.valueOf(mAccount.accountId), "%" + args.getString(ARG_QUERY) + "%"};
        if (mAccount.isDisplayCategory) {
            // Category accounts reach the account through the resource's category.
            return new CursorLoader(this, IVDBContract.Resource.CONTENT_URI_FOR_CATEGORY_ACCOUNT,
                    MainFragment.RESOURCE_COLUMNS, "category.account_id = ? AND resource.title LIKE ?",
                    selectionArgs, "resource.title");
        }
        // Product accounts reach the account through the resource's product.
        return new CursorLoader(this, IVDBContract.Resource.CONTENT_URI_FOR_PRODUCT_ACCOUNT,
                MainFragment.RESOURCE_COLUMNS, "product.account_id = ? AND resource.title LIKE ?",
                selectionArgs, "resource.title");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor replaces the previous query's rows.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the rows when the loader is reset or destroyed.
        mAdapter.swapCursor(null);
    }
}
