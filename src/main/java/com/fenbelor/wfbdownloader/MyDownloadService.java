/*
 * Copies the bytes at the URL extra into a file, named by the filename extra, in the public Movies
 * folder, and logs the title as done or failed. IntentService handles each intent on its worker
 * thread one at a time, so the blocking copy stays off the main thread.
 */
package com.fenbelor.wfbdownloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MyDownloadService extends IntentService {
    public MyDownloadService() {
        super("MyDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        String title = intent.getStringExtra(MainActivity.title_pref_name);
        try (InputStream in = new URL(intent.getStringExtra(MainActivity.url_pref_name)).openStream();
             OutputStream out = new FileOutputStream(new File(dir, intent.getStringExtra(MainActivity.filename_pref_name)))) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream; each chunk of up to 8192 bytes is written
            // with its real length n, not the buffer size.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            Log.i("download", title + " done");
        } catch (IOException e) {
            Log.e("download", title + " failed", e);
        }
    }
}
