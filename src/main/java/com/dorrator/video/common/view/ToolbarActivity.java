package com.dorrator.video.common.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dorrator.video.R;

/**
 * Activity whose layout holds a plain toolbar view (@id/toolbar); the theme has no action bar.
 */
public class ToolbarActivity extends AppCompatActivity {

    private static final String TAG = "ToolbarActivity";

    /** Toolbar above the content container. */
    public static final int LAYOUT_TOOLBAR_ABOVE = 1;
    /** Toolbar laid over the content container. */
    public static final int LAYOUT_TOOLBAR_OVER = 2;

    private Toolbar mToolbar;

    /**
     * Sets a layout with the toolbar and an empty @id/ta_container for the content.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutType) {
        super.onCreate(savedInstanceState);
        setContentView(layoutType == LAYOUT_TOOLBAR_OVER
                ? R.layout.activity_toolbar_overlay : R.layout.activity_toolbar);
    }

    public Toolbar getToolbar() {
        // Looked up once the layout is set. Before that findViewById finds nothing, and the lookup
        // is tried again on the next call.
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return mToolbar;
    }
}
