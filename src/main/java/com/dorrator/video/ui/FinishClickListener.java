/*
 * Click handler that closes the given account manager activity by calling its finish method.
 */
package com.dorrator.video.ui;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    final AccountMgrActivity activity;

    FinishClickListener(AccountMgrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
