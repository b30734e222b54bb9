/*
 * Hosts an in-app browser on the mobile Facebook site that turns inline videos into download
 * choices. After each resource load, the WebViewClient injects a script that rewires every inline
 * video's click to call processVideo through the FBDownloader bridge. processVideo records the
 * clicked stream, shows a progress dialog and queries the Graph API by video id. Either Graph
 * callback hands the shared videos list to WebVideoDialog, whose selection goes through
 * BrowseActivityPermissionsDispatcher to downloadVideo, which enqueues the file with
 * DownloadManager. A receiver registered between onResume and onPause reacts to finished downloads
 * and notification clicks.
 */
package com.fenbelor.wfbdownloader;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.fenbelor.wfbdownloader.Dialogs.WebVideoDialog;
import com.fenbelor.wfbdownloader.model.Video;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class BrowseActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Candidate streams for the dialog. processVideo refills it for each clicked video, the Graph
     * callbacks append to it and pass it to WebVideoDialog in a bundle, and it is cleared again
     * when the dialog ends.
     */
    ArrayList<Video> videos;
    DownloadManager mgr;
    InterstitialAd interstitial;
    /**
     * Shown by processVideo and dismissed by whichever Graph callback runs.
     */
    ProgressDialog pd;
    /**
     * Start page. The 'url' intent extra replaces it, and the refresh button reloads this value
     * rather than the page currently displayed.
     */
    String url = "https://m.facebook.com/";
    ProgressBar Pbar;
    TextView title;
    WebVideoDialog videoDialog;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        videos = new ArrayList<>();
        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Built from the application context and stopped in onDestroy, so pending Graph requests
        // end with the activity.
        queue = Volley.newRequestQueue(getApplication());
        Utility.setFont(this, findViewById(R.id.app_title_tv));
        AdView mAdView2 = findViewById(R.id.adViewMin2);
        AdRequest adRequest2 = new AdRequest.Builder()
                .addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9")
                .addTestDevice("00314E98CBD035D29559367B61899256")
                .build();
        mAdView2.loadAd(adRequest2);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id_Interstitial));
        AdRequest fulladRequest = new AdRequest.Builder().build();
        interstitial.loadAd(fulladRequest);
        Pbar = findViewById(R.id.progress);
       ImageView back_btn = findViewById(R.id.browse_back);
         ImageView refresh_btn = findViewById(R.id.browse_refresh);
        ImageView home_btn = findViewById(R.id.browse_home);
        title = findViewById(R.id.app_title_tv1);
        // Shares Back() with onBackPressed: it steps back through WebView history and closes the
        // activity only when there is none.
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Back()){
                    finish();
                }
            }
        });
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                webView.loadUrl(url);
            }
        });
        home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("https://m.facebook.com/");
            }
        });
        pd = new ProgressDialog(this);
        pd.setMessage("Processing...");
        // Read before the first load, so an extra 'url' also becomes what refresh returns to.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts call into this activity under the name FBDownloader. On API 17 and
        // later only @JavascriptInterface methods, here processVideo, are reachable.
        webView.addJavascriptInterface(this, "FBDownloader");
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUserAgentString("");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i("onLoadResource", url);
                // Defines window.prepareVideo and runs it at once. It collects div elements whose
                // data-sigil contains 'inlineVideo' and i elements whose data-sigil contains
                // 'playInlineVideo', pairing the i-th div with the i-th icon. For each div it
                // parses the data-store JSON and sets an onClick that passes src, videoID, the
                // icon's background-image URL, width and height to processVideo. Deleting
                // data-sigil first means the next run, one per loaded resource, skips divs that
                // are already rewired.
                webView.loadUrl("javascript:( window.prepareVideo = function prepareVideo() { var el = document.querySelectorAll('div[data-sigil]'); var iel = document.querySelectorAll('i[data-sigil]'); var vel =new Array(); for(var x=0 ; x<el.length ; x++){ var sigil = el[x].dataset.sigil; if(sigil.indexOf('inlineVideo') > -1 ){ vel.push(el[x]); } } var veli =new Array(); for(var x=0 ; x<iel.length ; x++){ var sigil = iel[x].dataset.sigil; if(sigil.indexOf('playInlineVideo') > -1 ){ veli.push(iel[x]); } } for(var i=0;i<vel.length; i++){ var sigil = vel[i].dataset.sigil; delete vel[i].dataset.sigil; var jsonData = JSON.parse(vel[i].dataset.store); vel[i].setAttribute('onClick', 'FBDownloader.processVideo(\\\"'+jsonData['src']+'\\\",\\\"'+jsonData['videoID']+'\\\" ,\\\"'+veli[i].style.backgroundImage.slice(4, -1).replace(/\"/g, \"\" )+'\\\" ,\\\"'+jsonData['width']+'\\\",\\\"'+jsonData['height']+'\\\" );'); } } )()");
               // Also runs prepareVideo when the page's load event fires, catching videos added
               // after the last resource load.
               webView.loadUrl("javascript:( function() { window.onload=prepareVideo; } )()");
                // Shows the WebView's current URL in the title bar, which may differ from the
                // resource URL passed in.
                title.setText(webView.getUrl());
                Log.i("loadresource","load");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("onPageFinished", url);
            }
        });
        // Enables and syncs cookies so the site's login session survives between loads.
        CookieSyncManager.createInstance(BrowseActivity.this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.getInstance().startSync();
        webView.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
            Log.i("click","web view");
            }

        });
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public Bitmap getDefaultVideoPoster() {
                return BitmapFactory.decodeResource(BrowseActivity.this.getResources(), android.R.drawable.spinner_background);
            }
            @Override
            public void onProgressChanged(WebView view, int progress){
                // Only shows the bar when it is hidden and progress is below 75, and hides it
                // above 75. For example, 40 shows it, 90 hides it, and exactly 75 leaves it as it
                // is.
                if(progress < 75 && Pbar.getVisibility() == ProgressBar.GONE){
                    Pbar.setVisibility(ProgressBar.VISIBLE);

                }
                Pbar.setProgress(progress);
                if(progress > 75){
                    Pbar.setVisibility(ProgressBar.GONE);
                }
            }

        });
        // A share request from another app wins over both the default page and the 'url' extra.
        if(getIntent().getBooleanExtra("app_req",false)){
            webView.loadUrl(getIntent().getStringExtra("share_url"));
        }else{

            webView.loadUrl(url);
        }
        // One dialog instance is reused for every video; the isAdded checks in the Graph callbacks
        // keep it from being shown twice.
        videoDialog = new WebVideoDialog();
        videoDialog.setListener(new WebVideoDialog.OnUrlSelectedListener() {
            @Override
            public void onUrlSelected(String url) {
            }

            @Override
            public void onUrlSelected(String url, String id) {
                // The candidates are dropped once a choice is made. The permission check then
                // either downloads at once or parks the url and id until the user answers.
                videos.clear();
                BrowseActivityPermissionsDispatcher.downloadVideoWithCheck(BrowseActivity.this,url,id);

            }

            @Override
            public void onCancel() {
                videos.clear();
            }
        });




    }

    /**
     * Saves the chosen stream under a random UUID name with a .mp4 extension and uses the id as
     * the download title. It first targets the public Movies folder. If that is refused, it falls
     * back to a 'videos' folder at the external storage root, creating it when absent. If
     * DownloadManager rejects the request, MyDownloadService is started with the same url, title
     * and file name. An interstitial follows when one is loaded.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void downloadVideo(String url , String id) {


        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        String downloadPath = "";
        String destPath = UUID.randomUUID() + ".mp4";
        //set permitted connections and title, then show message.
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(id)
                .setDescription("")
                .allowScanningByMediaScanner();
        Toast.makeText(BrowseActivity.this, this.getResources().getString(R.string.is_downloading), Toast.LENGTH_SHORT).show();


        try {
            // Throws IllegalStateException when the public Movies folder cannot be used, which
            // leads to the 'videos' fallback below.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, destPath);
        } catch (IllegalStateException ile) {
            downloadPath += "videos";
            File fileDir = new File(Environment.getExternalStorageDirectory(), downloadPath);
            if (fileDir.isDirectory()) {
                req.setDestinationInExternalPublicDir(downloadPath, destPath);
            } else {
                // Create the directory if not found
                fileDir.mkdirs();
                req.setDestinationInExternalPublicDir(downloadPath, destPath);
            }
        }
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        req.setVisibleInDownloadsUi(true);
        try {
            // DownloadManager throws IllegalArgumentException for requests it cannot take, for
            // example URIs that are not http or https.
            mgr.enqueue(req);
        } catch (IllegalArgumentException iae) {
            Intent down_ser = new Intent(BrowseActivity.this, MyDownloadService.class);
            down_ser.putExtra(MainActivity.url_pref_name, url);
            down_ser.putExtra(MainActivity.title_pref_name, id);
            down_ser.putExtra(MainActivity.filename_pref_name, destPath);
            startService(down_ser);
        }
        displayInterstitial();
    }
    /**
     * Returns true when the WebView went back one page, false when it has no history; both back
     * paths use false to finish the activity.
     */
    public boolean Back() {
        if (webView.canGoBack() == true) {
            webView.goBack();
            return true;
        }
        return false;
    }
    /**
     * Called by the injected onClick handler on the WebView's bridge thread, not the main thread.
     * For that reason the dialog and the shared list are only touched through runOnUiThread. The
     * Video built here carries only the page's url, width and height. The Graph request then adds
     * richer metadata.
     */
    @JavascriptInterface
    public void processVideo(String url, String id, String image_url, String width, String height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!pd.isShowing())
                pd.show();
            }
        });
        Log.i("WEBVIEWJS", "RUN");
        Log.i("WEBVIEWJS", url);
        Log.i("WEBVIEWJS", id);
        Log.i("WEBVIEWJS", image_url + "");
        Log.i("WEBVIEWJS", width + "");
        Log.i("WEBVIEWJS", height + "");
        final Video vi = new Video();
        vi.setUrl(url);
        vi.setHeight(height);
        vi.setWidth(width);

        // Replaces earlier candidates so the list starts with the clicked stream, before the Graph
        // result is appended.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videos.clear();
                videos.add(vi);
            }
        });


        queue.add(requestFromFBAPI(id));
    }
    /**
     * Opens the given path, using an empty header map on API 14 and later, and returns a
     * representative frame. Any failure is rethrown as a Throwable that carries the original
     * message. The retriever is released in every case.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable {

        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());

        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }
    @Override
    public void onBackPressed() {
        if (!Back()){
            super.onBackPressed();
        }
    }
    /**
     * Same frame extraction as retriveVideoFrameFromVideo, but on a background thread. Failures
     * are logged and give a null bitmap instead of an exception.
     */
    class getThumbAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    mediaMetadataRetriever.setDataSource(params[0], new HashMap<String, String>());
                else
                    mediaMetadataRetriever.setDataSource(params[0]);
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();



            } finally {
                if (mediaMetadataRetriever != null) {
                    try {
                    mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return  bitmap;
        }
    }
    /**
     * Builds a GET request for the Graph object with this id; nothing is sent until it is added to
     * the queue. On success it appends a fully described Video when the response has a 'source'.
     * Either way it then shows the dialog with the current list. On error it shows the dialog with
     * whatever the list already holds, usually just the inline entry.
     */
    public StringRequest requestFromFBAPI(String id) {
        String url = "https://graph.facebook.com/" + id;
        return new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       pd.dismiss();
                   }
               });
                Log.i("graph", response);
                try {
                JSONObject job = new JSONObject(response);
                Video video = new Video();
                // A response without 'source' adds nothing. A 'source' without a 'format' array
                // makes getJSONArray throw, and the catch below skips the video.
                if (job.has("source")) {
                    JSONArray formats = job.getJSONArray("format");
                    for (int i = 0; i < formats.length(); i++) {
                        // Only formats whose filter equals 'native', ignoring case, set the size.
                        // If several match, the last one wins.
                        if (formats.getJSONObject(i).has("filter") && formats.getJSONObject(i).getString("filter").equalsIgnoreCase("native")) {
                            video.setHeight(formats.getJSONObject(i).getString("height"));
                            video.setWidth(formats.getJSONObject(i).getString("width"));
                        }
                    }
                    // optString yields an empty string for missing keys, so absent name, picture
                    // or description never throw.
                    String src = job.optString("source");
                    String name = job.optString("name");
                    String pic = job.optString("picture");
                    String desc = job.optString("description");
                    video.setDescription(desc);
                    video.setUrl(src);
                    video.setImage_url(pic);
                    video.setTitle(name);
                    videos.add(video);
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse failure, so the user always sees the dialog with the
                // inline entry at least.
                final Bundle bundle = new Bundle();
                bundle.putSerializable("videos", videos);
                if (!videoDialog.isAdded()) {
                    videoDialog.setArguments(bundle);
                    videoDialog.show(getFragmentManager(), "tag");
                    displayInterstitial();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Guards against dismissing or showing dialogs after the activity has started
                // finishing.
                if (pd.isShowing()&&!isFinishing()) {
                    pd.dismiss();
                }
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("videos", videos);
                if (videoDialog != null && !videoDialog.isAdded() && !isFinishing()) {

                    videoDialog.setArguments(bundle1);
                    videoDialog.show(getFragmentManager(), "tag");
                }
            }
        });

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(onEvent);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        f.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(onEvent, f);
    }

    /**
     * A notification click opens the system downloads screen. Any other action it receives, which
     * under the filter means a completed download, produces a toast.
     */
    private BroadcastReceiver onEvent = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                Intent intnt = new Intent();
                intnt.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(intnt);
            } else {
                Toast.makeText(context, getResources().getString(R.string.download_completed), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Skips silently when the ad from onCreate has not loaded yet; it is shown after a download
     * starts or the dialog first appears.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so a download parked while permission was requested can run or report
        // denial.
        BrowseActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForSD(final PermissionRequest request) {
        showRationaleDialog(R.string.permission_contacts_rationale, request);
    }
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onSDDenied() {
        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onSDNeverAskAgain() {
    }
    /**
     * The dialog cannot be dismissed without a choice. Allow makes the request ask the system
     * again, and deny ends in onSDDenied.
     */
    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show();

    }
}
