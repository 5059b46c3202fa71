/*
 * Launches whatever activity the manifest marks as the launcher, waits for the phone text and a
 * dialog, then prints the visible text of the screen and the dialog message. It asserts nothing,
 * so it fails only if a step throws.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fendelin.giftgift.Classes.S;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the store server stand-in comes up, Robolectric creates the manifest's
 * application and launches its launcher activity, and the home screen's visible text is printed.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // With Version_Current at 1 the start shows the new-version dialog, which the final wait
        // depends on.
        S.Version_Current = 1;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        TextView phone = (TextView) home.findViewById(R.id.tv_phone);
        // The phone text contains " , " only once the contact numbers have been filled in.
        until(() -> phone.getText().toString().contains(" , "));
        StringBuilder text = new StringBuilder();
        collect(home.getWindow().getDecorView(), text);
        until(() -> dialog() != null);
        System.out.println("== " + home.getLocalClassName() + " (store server " + server.url() + ") ==\n" + text
                + "== dialog ==\n" + message(dialog()));
    }

    /**
     * Walks the tree depth first in child order, skipping any view that is not visible along with
     * everything under it. A TextView with text adds its text. Any other view, including an empty
     * TextView, adds its content description in brackets when it has one.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        else if (v.getContentDescription() != null)
            out.append('[').append(v.getContentDescription()).append("]\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
