/*
 * Sets up app-wide state once at process start, before any activity runs. It initialises S with
 * the application context, records the installed version code, and starts Parse with crash
 * reporting. It then forces the Persian (fa) locale on the app resources and registers this
 * device's Parse installation. Parse needs crash reporting enabled before initialize, which is why
 * those two calls come in this order.
 */
package ir.fendelin.giftgift.Classes;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Locale;

public class GiftApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        S.initS(getApplicationContext());
        S.Version_Current = getVersionFromOS();
        ParseCrashReporting.enable(this);
        Parse.initialize(getApplicationContext(), "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = res.getConfiguration();
        conf.locale = new Locale("fa");
        // Applies the fa locale to the application's resources, so resource lookups pick
        // fa-qualified strings where they exist.
        res.updateConfiguration(conf, dm);

        // With automatic users on, ParseUser.getCurrentUser returns an anonymous user instead of
        // null.
        ParseUser.enableAutomaticUser();
        // The empty ACL plus true gives new objects read and write access for the current user.
        ParseACL.setDefaultACL(new ParseACL(), true);
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    /**
     * Returns 1 when the package lookup fails.
     */
    private int getVersionFromOS() {
        int v = 1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }
}
