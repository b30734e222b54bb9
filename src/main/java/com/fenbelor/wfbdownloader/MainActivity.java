/*
 * Entry screen with no view of its own: it starts BrowseActivity and finishes at once, so only the
 * browse screen stays. For a text share (ACTION_SEND) it forwards the shared text as "share_url"
 * with "app_req" set to true; its constants name the download service's extras.
 */
package com.fenbelor.wfbdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static final String url_pref_name = "url_pref_name";
    public static final String title_pref_name = "title_pref_name";
    public static final String filename_pref_name = "filename_pref_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent browse = new Intent(this, BrowseActivity.class);
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            browse.putExtra("app_req", true);
            browse.putExtra("share_url", getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }
        startActivity(browse);
        finish();
    }
}
