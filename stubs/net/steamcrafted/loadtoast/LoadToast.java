/*
 * Stand-in for the LoadToast library, which no registry serves: only the members the app calls.
 * It shows its text in a bar at the top of the activity while work runs, then the outcome.
 */
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadToast {

    private final TextView view;
    private final ViewGroup parent;

    public LoadToast(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(16, 16, 16, 16);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        parent = context instanceof Activity ? (ViewGroup) ((Activity) context).getWindow().getDecorView() : null;
    }

    public LoadToast setText(String text) {
        view.setText(text);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    /**
     * Adds the bar without the real library's slide-in and spinner.
     */
    public LoadToast show() {
        if (parent != null && view.getParent() == null)
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return this;
    }

    /** Shows a green tick, then goes. */
    public void success() {
        // A text mark with no animation, unlike the library's drawn tick.
        end("\u2714", Color.rgb(46, 125, 50));
    }

    /** Shows a red cross, then goes. */
    public void error() {
        end("\u2716", Color.rgb(198, 40, 40));
    }

    private void end(String mark, int color) {
        view.setText(mark);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
            }
        }, 1000);
    }
}
