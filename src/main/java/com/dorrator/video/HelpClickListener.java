/*
 * Click listener that launches UserVoice on every click, using the context field of the
 * LoginActivity it was given.
 */
package com.dorrator.video;

import android.view.View;

import com.uservoice.uservoicesdk.UserVoice;

class HelpClickListener implements View.OnClickListener {
HelpClickListener(LoginActivity activity) { this.activity = activity; }
public void onClick(final View v) {
    UserVoice.launchUserVoice(activity.mContext);
}
final LoginActivity activity;
}
