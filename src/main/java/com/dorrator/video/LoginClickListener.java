/*
 * Click listener that passes every click to the given LoginActivity's logIn method.
 */
package com.dorrator.video;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
LoginClickListener(LoginActivity activity) { this.activity = activity; }
public void onClick(View view) {
    activity.logIn();
}
final LoginActivity activity;
}
