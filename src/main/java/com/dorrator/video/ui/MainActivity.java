/*
 * Hosts the home screen for whichever account IVAccounts reports as active. onCreate wires the
 * toolbar menu, the account spinner and the category drawer, then registers as an account listener
 * and shows the active account; a cursor loader over the user table feeds the spinner. While the
 * activity is started, a local category_sync broadcast and a content observer on the category
 * table both reload the drawer for the active account. onActiveAccountUpdated rethemes the screen
 * and resets the fragment stack to a new home list. With no active account it returns to
 * BootstrapActivity in a fresh task.
 */
package com.dorrator.video.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.dorrator.video.BootstrapActivity;
import com.dorrator.video.R;
import com.dorrator.video.adapters.AccountSpinnerAdapter;
import com.dorrator.video.adapters.CategoryExpandableAdapter;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.database.IVDBContract;
import com.dorrator.video.models.CategoryItem;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.sync.IVFileManager;
import com.dorrator.video.sync.IVSync;
import com.dorrator.video.ui.product.ProductActivity;
import com.dorrator.video.ui.resource.ResourceActivity;
import com.dorrator.video.ui.resource.ResourceFragment;
import com.dorrator.video.util.IVUtil;
import com.dorrator.video.util.ToolBarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen: the active account's home list (MainFragment) under a toolbar in the account's
 * colours, with the account switcher, search and settings; category accounts get a drawer of
 * their categories.
 */
public class MainActivity extends ToolbarActivity implements MainFragment.ItemCallbacks,
        IVAccounts.IVAccountListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MainActivity";

    /**
     * Id of the loader over users that feeds the account spinner.
     */
    private static final int LOADER_USERS = 0;

    private IVAccounts mAccounts;
    private DrawerLayout mDrawer;
    private ExpandableListView mCategoryList;
    private Spinner mAccountSpinner;
    private AccountSpinnerAdapter mAccountAdapter;

    /**
     * Reads the active account when the broadcast arrives, not from the intent, so the drawer
     * matches the account that is active at that moment.
     */
    private final BroadcastReceiver mCategoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IVAccounts.IVAccount account = mAccounts.getActiveAccount();
            if (account != null) {
                loadCategories(account);
            }
        }
    };

    /**
     * The category_sync broadcast goes out before the categories are written, so the drawer also
     * reloads when they are.
     */
    private final ContentObserver mCategoryObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Passes a null intent, which the receiver never reads.
            mCategoryReceiver.onReceive(MainActivity.this, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAccounts = IVAccounts.getInstance(this);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mCategoryList = (ExpandableListView) findViewById(R.id.category_drawer);
        mAccountSpinner = (Spinner) findViewById(R.id.account_spinner);

        Toolbar toolbar = getToolbar();
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search and settings each open their own screen; any other id returns false and
                // is left unhandled.
                switch (item.getItemId()) {
                    case R.id.action_search:
                        startActivity(new Intent(MainActivity.this, SearchActivity.class));
                        return true;
                    case R.id.action_settings:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        return true;
                }
                return false;
            }
        });

        mAccountAdapter = new AccountSpinnerAdapter(this);
        mAccountAdapter.setOnItemClickListener(new AccountSpinnerAdapter.OnItemClickListener() {
            @Override
            public void onClick(View v, int id) {
                closeAccountSpinner();
                // A row that reports id 0 only closes the dropdown and does not switch accounts.
                if (id != 0) {
                    mAccounts.setActiveAccount(id);
                }
            }
        });
        mAccountSpinner.setAdapter(mAccountAdapter);
        getSupportLoaderManager().initLoader(LOADER_USERS, null, this);

        mCategoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A category with subcategories opens up in the drawer; one without is shown
                if (parent.getExpandableListAdapter().getChildrenCount(groupPosition) > 0) {
                    // Returning false lets ExpandableListView expand or collapse the group itself.
                    return false;
                }
                openCategory(((CategoryItem) parent.getExpandableListAdapter().getGroup(groupPosition)).getCatId());
                // Returning true consumes the click, so a group without children opens its
                // category instead of trying to expand.
                return true;
            }
        });
        mCategoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                openCategory(((CategoryItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).getCatId());
                return true;
            }
        });

        // The listener is added before showAccount. onDestroy removes it even when showAccount has
        // already finished this activity.
        IVAccounts.IVAccount account = mAccounts.getActiveAccount();
        mAccounts.addListener(this);
        // The home fragment is placed only on a fresh start; after recreation the restored
        // fragments and back stack stay as they were.
        showAccount(account, savedInstanceState == null);
        // With no account, showAccount has already started BootstrapActivity and finished this
        // activity, so the rest of the setup is skipped.
        if (account == null) {
            return;
        }

        IVFileManager.getInstance(this).reconcileDownloadDirectory(this);

        if (IVUtil.shouldDisplayRatingDialog(this)) {
            new RatingDialogFragment().show(getFragmentManager(), "rating");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both the receiver and the observer are registered in onStart and removed in onStop, so
        // the drawer reloads only while the screen is started. The observer is registered with
        // notifyForDescendants set to true, so changes on URIs below the category URI also reach
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCategoryReceiver, new IntentFilter("category_sync"));
        getContentResolver().registerContentObserver(IVDBContract.Category.CONTENT_URI, true, mCategoryObserver);
        // Each start of this screen calls IVSync.syncEvents.
        IVSync.getInstance(this).syncEvents();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCategoryReceiver);
        getContentResolver().unregisterContentObserver(mCategoryObserver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The account listener lives from onCreate to onDestroy, longer than the broadcast
        // receiver and the observer.
        mAccounts.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActiveAccountUpdated(final IVAccounts.IVAccount account) {
        // The view work is posted with runOnUiThread, so the listener may be called from any
        // thread; on the main thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAccount(account, true);
            }
        });
    }

    /**
     * Themes the screen for the account and, if asked, shows its home list; with no account left
     * the app returns to its start.
     */
    private void showAccount(IVAccounts.IVAccount account, boolean showHome) {
        if (account == null) {
            Intent intent = new Intent(this, BootstrapActivity.class);
            // NEW_TASK together with CLEAR_TASK clears every activity in the task, so back cannot
            // lead to a screen that has no account.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Toolbar toolbar = getToolbar();
        toolbar.setTitle(account.companyName);
        ToolBarUtils.setToolbarColor(this, toolbar, account.primaryColor);
        // Marks the account's row in the spinner by its user id.
        mAccountAdapter.setItemSelected(account.userId);
        loadCategories(account);

        if (showHome) {
            // Popping with a null name and the inclusive flag empties the whole back stack. Back
            // from the new home list therefore cannot reach screens of the previous account.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, MainFragment.newInstance(0))
                    .commit();
        }
    }

    /**
     * Fills the drawer with the top-level categories of a category account and their
     * subcategories.
     */
    private void loadCategories(IVAccounts.IVAccount account) {
        // Accounts that do not display categories get a drawer locked closed, which cannot be
        // swiped open.
        if (!account.isDisplayCategory) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        List<CategoryItem> groups = new ArrayList<>();
        HashMap<Integer, List<CategoryItem>> children = new HashMap<>();
        // Only levels 0 and 1 are read, with level-0 rows first. A level-1 row whose parent is a
        // level-0 group therefore finds that parent already in the map.
        Cursor cursor = getContentResolver().query(IVDBContract.Category.CONTENT_URI,
                new String[]{"_id", "name", "category_parent_id"},
                "account_id = ? AND category_level < 2", new String[]{String.valueOf(account.accountId)},
                "category_level, sort_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CategoryItem item = new CategoryItem(cursor.getInt(0), cursor.getString(1));
                int parentId = cursor.getInt(2);
                // Parent id 0 marks a top-level group. Each group gets an empty child list, so it
                // is shown even with no children. Example: rows (5, A, 0), (7, B, 0), (9, A1, 5)
                // give groups A and B with children {5: [A1], 7: []}.
                if (parentId == 0) {
                    groups.add(item);
                    children.put(item.getCatId(), new ArrayList<CategoryItem>());
                } else if (children.containsKey(parentId)) {
                    children.get(parentId).add(item);
                }
            }
            cursor.close();
        }

        // A new adapter is built on every load, so the drawer is filled again from scratch with
        // the account's colour.
        CategoryExpandableAdapter adapter = new CategoryExpandableAdapter(this, groups, children);
        adapter.setPrimaryColor(account.primaryColor);
        mCategoryList.setAdapter(adapter);
    }

    private void openCategory(int categoryId) {
        // Shows the category in the main container, then closes the drawer.
        MainFragment.showCategory(getSupportFragmentManager(), R.id.main_container, categoryId);
        mDrawer.closeDrawers();
    }

    /**
     * The spinner's rows handle their own clicks, so the open dropdown is closed here: taking the
     * spinner off the window and back closes it.
     */
    private void closeAccountSpinner() {
        ViewGroup parent = (ViewGroup) mAccountSpinner.getParent();
        // The spinner goes back at its old index, so it keeps its place among its siblings.
        int index = parent.indexOfChild(mAccountSpinner);
        parent.removeViewAt(index);
        parent.addView(mAccountSpinner, index);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Users are sorted by _id; AccountSpinnerAdapter binds from this projection.
        return new CursorLoader(this, IVDBContract.User.CONTENT_URI,
                new String[]{"_id", "company", "first_name", "last_name"}, null, null, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves closing the old cursor to the loader that owns it.
        mAccountAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAccountAdapter.swapCursor(null);
    }

    @Override
    public void onProductSelected(int productId) {
        Intent intent = new Intent(this, ProductActivity.class);
        // The product id is passed under the item_id extra.
        intent.putExtra("item_id", productId);
        startActivity(intent);
    }

    @Override
    public void onResourceSelected(int resourceId, int productId, boolean autoPlay) {
        // The resource id, its product id and the auto-play flag are passed as item_id, product_id
        // and auto_play.
        Intent intent = new Intent(this, ResourceActivity.class);
        intent.putExtra("item_id", resourceId);
        intent.putExtra("product_id", productId);
        intent.putExtra("auto_play", autoPlay);
        startActivity(intent);
    }

    /**
     * A resource update changes nothing on this screen.
     */
    @Override
    public void onUpdateResource(int resourceId, ResourceFragment.ActionType action) {
    }
}
