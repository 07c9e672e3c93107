/*
 * About screen that fills the version TextView from the package's versionName and closes itself on
 * the back button.
 */
package com.welsaro.ocrdrivinglicensedemo.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicensedemo.R;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            // Flag 0 asks for no extra package details. If the lookup throws, the version text
            // stays as the layout defines it.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes this screen, as FrontActivity's back button does.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }
}
