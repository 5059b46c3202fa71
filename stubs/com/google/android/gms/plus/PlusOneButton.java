/*
 * Stand-in for Google Play services' +1 button, which no registry serves: a plain view with the
 * one member the app calls.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    private String url;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the button to the page it recommends. */
    public void initialize(String url, int activityRequestCode) {
        // Ignores the request code, which the real button uses.
        this.url = url;
    }
}
