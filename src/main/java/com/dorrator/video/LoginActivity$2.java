package com.dorrator.video;

import android.view.View;

import com.uservoice.uservoicesdk.UserVoice;

class LoginActivity$2 implements View.OnClickListener {
LoginActivity$2(LoginActivity this$0) { this.activity = this$0; }
public void onClick(final View v) {
    // Opens UserVoice with the activity's stored context, not the clicked view's.
    UserVoice.launchUserVoice(activity.mContext);
}
final LoginActivity activity;
}
