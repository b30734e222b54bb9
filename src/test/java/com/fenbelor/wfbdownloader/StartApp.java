package com.fenbelor.wfbdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start, not a test: Robolectric hosts the app, the launcher intent opens MainActivity, and what
// the browse screen it opens shows is printed. Run: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        System.out.println("Screen: " + browse.getLocalClassName());
        System.out.println("Title: " + ((TextView) browse.findViewById(R.id.app_title_tv)).getText());
        System.out.println("Address: " + shadowOf(browse.webView).getLastLoadedUrl());
    }
}
