package com.calviren.dc.widget.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * API-16+ implementations of newer SDK methods go here.
 */
@TargetApi(16)
public class SDK16 {

    /**
     * API 16
     */
    public static void postOnAnimation(View view, Runnable r) {
        // View.postOnAnimation exists only from API 16, so callers must check the SDK level first.
        view.postOnAnimation(r);
    }

}
