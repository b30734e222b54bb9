/*
 * Robolectric tests of the browse screen, reached as a user reaches it: MainActivity is built, and
 * the intent it started is read from its shadow and used to build BrowseActivity. They check the
 * start address, the share and "url" extras, the toolbar buttons, the progress bar, back handling
 * and the script injected on each resource load, reading the WebView's state through
 * ShadowWebView.
 */
package com.fenbelor.wfbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
    /**
     * setup() runs MainActivity's whole create path; it must have finished, and its started
     * intent, carrying any share extras, builds the browse screen.
     */
    static BrowseActivity launch(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
    }

    /**
     * Plain launcher intent without ACTION_SEND, so no share extras are added.
     */
    static BrowseActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void launcherOpensBrowseScreenOnHomePage() {
        BrowseActivity activity = launch();
        assertEquals("https://m.facebook.com/", shadowOf(activity.webView).getLastLoadedUrl());
        TextView appTitle = activity.findViewById(R.id.app_title_tv);
        assertEquals(activity.getString(R.string.app_name), appTitle.getText().toString());
        assertEquals(Typeface.BOLD, appTitle.getTypeface().getStyle());
        for (int id : new int[] {R.id.browse_back, R.id.browse_refresh, R.id.browse_home, R.id.progress, R.id.adViewMin2}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void sharedLinkAndUrlExtraOpenThatAddress() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://m.facebook.com/story.php?id=7");
        assertEquals("https://m.facebook.com/story.php?id=7", shadowOf(launch(share).webView).getLastLoadedUrl());

        // An intent with only a "url" extra, built straight into BrowseActivity, skips
        // MainActivity; refresh must reload this first address, not the page loaded afterwards.
        Intent direct = new Intent().putExtra("url", "https://m.facebook.com/watch/");
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class, direct).setup().get();
        assertEquals("https://m.facebook.com/watch/", shadowOf(activity.webView).getLastLoadedUrl());
        activity.webView.loadUrl("https://m.facebook.com/other");
        activity.findViewById(R.id.browse_refresh).performClick();
        assertEquals("https://m.facebook.com/watch/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void buttonsProgressAndTitleNavigate() {
        BrowseActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        activity.webView.loadUrl("https://m.facebook.com/groups/");
        activity.findViewById(R.id.browse_home).performClick();
        assertEquals("https://m.facebook.com/", web.getLastLoadedUrl());

        // Progress 80 hides the bar, and 30 shows it with that value, so the cut-off lies above 30
        // and at or below 80.
        web.getWebChromeClient().onProgressChanged(activity.webView, 80);
        assertEquals(View.GONE, activity.Pbar.getVisibility());
        web.getWebChromeClient().onProgressChanged(activity.webView, 30);
        assertEquals(View.VISIBLE, activity.Pbar.getVisibility());
        assertEquals(30, activity.Pbar.getProgress());

        // Any resource load copies the WebView's current URL into the title view.
        web.getWebViewClient().onLoadResource(activity.webView, "https://static.xx.fbcdn.net/a.js");
        assertEquals(activity.webView.getUrl(), activity.title.getText().toString());

        // With history, both the back button and system back call goBack, hence 2 calls, and the
        // activity stays; without history, the back button finishes it.
        web.setCanGoBack(true);
        activity.findViewById(R.id.browse_back).performClick();
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.findViewById(R.id.browse_back).performClick();
        assertTrue(activity.isFinishing());
        // A fresh launch has no history, so system back finishes it as well.
        activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyResourceLoadInjectsTheVideoScript() {
        BrowseActivity activity = launch();
        ShadowWebView web = shadowOf(activity.webView);
        // The activity itself is the "FBDownloader" script bridge, and each resource load runs a
        // javascript: URL that sets prepareVideo as window.onload.
        assertSame(activity, web.getJavascriptInterface("FBDownloader"));
        web.getWebViewClient().onLoadResource(activity.webView, "https://m.facebook.com/x.js");
        assertEquals("javascript:( function() { window.onload=prepareVideo; } )()", web.getLastLoadedUrl());
    }
}
