/*
 * Shows a PDF file passed in the launching intent, locking orientation to landscape on tablets and
 * portrait otherwise. onCreate reads the file, share URL and title extras first, then builds the
 * toolbar and loads the document, so both steps see those extras. The toolbar is tinted with the
 * active account's primary color when an account is active. It gains a share action only when a
 * share URL was supplied.
 */
package com.dorrator.video.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dorrator.video.R;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.util.IVUtil;
import com.dorrator.video.util.ToolBarUtils;
import com.joanzapata.pdfview.PDFView;

import java.io.File;

public class PdfViewerActivity extends ToolbarActivity {

    private PDFView pdfView;
    private File mPath;
    private String mTitleText = "";
    private String mShareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        if (IVUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        pdfView = (PDFView)findViewById(R.id.pdfview);

        // Without extras, the title stays empty and the path and share URL stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPath = (File) bundle.get("media_path");
            mShareUrl = bundle.getString("share_url", null);
            mTitleText = bundle.getString("title", "");
        }

        initToolBar();
        loadPdfInView(mPath);


    }

    /**
     * Opens the file at page 1 with a minimap and swipe paging. Any exception while loading is
     * printed and not rethrown, so the activity stays open.
     */
    private void loadPdfInView(File path) {
        try {
            pdfView.fromFile(path)
                    .defaultPage(1)
                    .showMinimap(true)
                    .enableSwipe(true)
                    .load();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolBar() {
        Toolbar toolbar = getToolbar();

        // Set up the toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(mTitleText);
        if (IVAccounts.getInstance(this).getActiveAccount() != null) {
            int color = IVAccounts.getInstance(this).getActiveAccount().primaryColor;
            ToolBarUtils.setToolbarColor(this, toolbar, color);
        }

        // The share menu is inflated only when a share URL exists, so the share branch of the menu
        // handler below can only run with a URL to pass on.
        if (mShareUrl != null) {
            toolbar.inflateMenu(R.menu.menu_product);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_share) {
                    IVUtil.share(mShareUrl, PdfViewerActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

}
