package com.dorrator.video;

import android.view.View;

class LoginActivity$1 implements View.OnClickListener {
LoginActivity$1(LoginActivity this$0) { this.activity = this$0; }
/**
 * Every click goes straight to the activity's login flow; nothing is kept here.
 */
public void onClick(View view) {
    activity.logIn();
}
final LoginActivity activity;
}
