/*
 * Routes downloadVideo calls through a storage-permission check. downloadVideoWithCheck downloads
 * at once when permission is held. Otherwise it parks the call in PENDING_DOWNLOADVIDEO and either
 * shows the rationale or asks the system. onRequestPermissionsResult then grants or reports denial
 * for the parked call and clears it.
 */
package com.fenbelor.wfbdownloader;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class BrowseActivityPermissionsDispatcher {

    private static final int REQUEST_DOWNLOADVIDEO = 0;

    /**
     * Holds one parked download at a time; a second check before the result arrives replaces the
     * first.
     */
    private static GrantableRequest PENDING_DOWNLOADVIDEO;

    private static final String[] PERMISSION_DOWNLOADVIDEO = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private BrowseActivityPermissionsDispatcher() { }

    static void downloadVideoWithCheck(BrowseActivity target, String url, String id) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADVIDEO)) {
            target.downloadVideo(url, id);
        } else {
            PENDING_DOWNLOADVIDEO = new DownloadVideoPermissionRequest(target, url, id);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADVIDEO)) {
                target.showRationaleForSD(PENDING_DOWNLOADVIDEO);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADVIDEO, REQUEST_DOWNLOADVIDEO);
            }
        }
    }

    static void onRequestPermissionsResult(BrowseActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOWNLOADVIDEO:
                // Below target SDK 23 a missing permission reports denial and returns early,
                // leaving the pending request set.
                if (PermissionUtils.getTargetSdkVersion(target)< Build.VERSION_CODES.M){
                    // Below target SDK 23 the permission itself is checked instead of the grant results.
                    if (!PermissionUtils.hasSelfPermissions(target, PERMISSION_DOWNLOADVIDEO)){
                        target.onSDDenied();
                        return;
                    }

                }
                // Passes only when every entry in grantResults is a grant.
                if (PermissionUtils.verifyPermissions(grantResults)) {

                    if (PENDING_DOWNLOADVIDEO != null ) {
                        PENDING_DOWNLOADVIDEO.grant();
                    }

                }else{
                    // A refusal with no rationale to show is treated as "never ask again".
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADVIDEO)) {
                        target.onSDNeverAskAgain();
                    } else {
                        target.onSDDenied();
                    }
                }
                PENDING_DOWNLOADVIDEO = null;
        }
    }

    /**
     * Keeps the activity only through a WeakReference, so a parked request does not hold a
     * destroyed activity. Each action does nothing once the activity is gone.
     */
    private static final class DownloadVideoPermissionRequest implements GrantableRequest {

        private final WeakReference<BrowseActivity> weakTarget;
        private final String id;
        private final String url;
        private DownloadVideoPermissionRequest(BrowseActivity target,String url, String id) {
            this.weakTarget = new WeakReference<>(target);
            this.url = url;
            this.id = id;

        }

        @Override
        public void proceed() {
            BrowseActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADVIDEO, REQUEST_DOWNLOADVIDEO );
        }

        @Override
        public void cancel() {
            BrowseActivity target = weakTarget.get();
            if (target == null) return;
            target.onSDDenied();
        }

        @Override
        public void grant() {
            BrowseActivity target = weakTarget.get();
            if (target == null) return;
            target.downloadVideo(url,id);
        }
    }
}
