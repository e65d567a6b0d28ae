/*
 * Settings screen offering two entries, account management and a help center. onCreate locks
 * orientation by device type and wires both text views to this activity's click handler. It colors
 * the toolbar text with the active account's primary color when an account is active, then sets up
 * the UserVoice SDK and the toolbar. Choosing account management opens AccountMgrActivity, and
 * choosing help center launches UserVoice with the configuration set here.
 */
package com.dorrator.video.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorrator.video.R;
import com.dorrator.video.common.view.ToolbarActivity;
import com.dorrator.video.sync.IVAccounts;
import com.dorrator.video.util.IVUtil;
import com.dorrator.video.util.ToolBarUtils;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class SettingsActivity extends ToolbarActivity implements View.OnClickListener {

    private Context mContext;
    private TextView mMngAccount;
    private TextView mHelpCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Kept as a field so the click handler can pass this activity as the context to intents
        // and to the SDK.
        mContext  = this;


        if (IVUtil.isTablet(mContext)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        mMngAccount = (TextView) findViewById(R.id.tvMngAccount);
        mHelpCenter = (TextView) findViewById(R.id.tvHelpCenter);

        mMngAccount.setOnClickListener(this);
        mHelpCenter.setOnClickListener(this);

        if (IVAccounts.getInstance(this).getActiveAccount() != null) {
            int color = IVAccounts.getInstance(this).getActiveAccount().primaryColor;
            ToolBarUtils.setTextColor(this, getToolbar(), color);
        }

        // Called during onCreate, so the SDK is set up before a click on the help center entry can
        // launch it.
        initVoice();
        initToolBar();
    }

    private void initVoice() {
        Config config = new Config("helpdesk.example");
        config.setForumId(226529);
        UserVoice.init(config, this);
    }

    private void initToolBar() {
        Toolbar toolbar = getToolbar();

        // Set up the toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.settings);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two entries fall through with no action.
        switch (v.getId()) {
            case R.id.tvMngAccount:
                Intent accountMgrIntent = new Intent(mContext, AccountMgrActivity.class);
                startActivity(accountMgrIntent);
                break;
            case R.id.tvHelpCenter:
                UserVoice.launchUserVoice(mContext);
                break;
        }
    }
}
