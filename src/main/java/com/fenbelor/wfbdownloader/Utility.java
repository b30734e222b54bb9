/*
 * Gives a view the bold condensed sans-serif typeface; the view must be a TextView, or the cast
 * throws.
 */
package com.fenbelor.wfbdownloader;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class Utility {
    public static void setFont(Context context, View view) {
        ((TextView) view).setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }
}
