/*
 * Stand-in for androidbrowserhelper's LauncherActivity. The served library (2.0.0) has neither
 * shouldLaunchImmediately() nor launchTwa(), so this small replacement holds just the members that
 * MainActivity uses. launchTwa() opens the activity's DEFAULT_URL meta-data as a Custom Tab through
 * androidx.browser, as the library does where no browser hosts a Trusted Web Activity.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public class LauncherActivity extends Activity {
    private static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches on every onCreate, without the splash-screen handling that the library's own
        // onCreate performs.
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        try {
            Bundle metaData = getPackageManager()
                .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(metaData.getString(DEFAULT_URL)));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
