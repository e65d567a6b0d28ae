/*
 * Stand-in for the UserVoice SDK (help-desk service), which no registry serves: instead of the
 * SDK's own screens, the help centre is the configured site, opened in a browser.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UserVoice {

    private static Config sConfig;

    private UserVoice() {
    }

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + sConfig.getSite()));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
