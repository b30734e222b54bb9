/*
 * Shows a list of Video entries, taken from the serializable "videos" argument, as a one-tap
 * chooser. It reports the picked entry's URL and title, or a cancel, to the listener given to
 * setListener. Both the "videos" argument and the listener must be in place before the dialog is
 * shown, because onCreateDialog reads the argument and both callbacks call the listener directly.
 */
package com.fenbelor.wfbdownloader.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenbelor.wfbdownloader.model.Video;

import java.util.ArrayList;

public class WebVideoDialog extends DialogFragment {
    public interface OnUrlSelectedListener {
        void onUrlSelected(String url);

        void onUrlSelected(String url, String id);

        void onCancel();
    }

    private OnUrlSelectedListener listener;

    public void setListener(OnUrlSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Video> videos = (ArrayList<Video>) getArguments().getSerializable("videos");
        String[] labels = new String[videos.size()];
        for (int i = 0; i < labels.length; i++) {
            Video video = videos.get(i);
            String size = video.getWidth() + " x " + video.getHeight();
            // The label is the size alone, e.g. "400 x 224", unless the title is non-empty, which
            // gives "Cats (1280 x 720)"; labels keep the list's order, so which indexes videos
            // directly.
            labels[i] = video.getTitle() == null || video.getTitle().isEmpty() ? size : video.getTitle() + " (" + size + ")";
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Video video = videos.get(which);
                        // Only the two-argument callback is used here, and it passes the title,
                        // which may be null.
                        listener.onUrlSelected(video.getUrl(), video.getTitle());
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }
}
