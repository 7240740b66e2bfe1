/*
 * Drives the app's broadcast handling from start to finish in Robolectric. Each test starts the
 * home through Homes.start(), sends a package or shortcut broadcast, then reads the home's
 * database cursors to check the outcome. Package broadcasts go through sendPackageBroadcast, which
 * hands the intent straight to the matching receivers. The shortcut test sends through the
 * application and then calls Homes.idle() before it asserts. The row helper finds a URL in column
 * 0 of a cursor; the tests read column 1 as the label and column 3 as the icon blob.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ShortcutReceiver, as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Robolectric registers a manifest receiver with its actions only, dropping the filter's
    // "package" scheme, so a package broadcast goes to the receivers it lists for the action.
    private void sendPackageBroadcast(String action, String pkg) {
        // The package name travels in the data URI, e.g. package:com.example.weather, the same
        // form a system package broadcast has.
        Intent in = new Intent(action, Uri.parse("package:" + pkg));
        // Each receiver is called on the test thread, so its work has run by the time this method
        // returns.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(in))
            r.onReceive(app, in);
    }

    // The row of url among the rows, or null.
    private static Cursor row(Cursor rows, String url) {
        // Scans forward from the cursor's current position and leaves the cursor on the match, so
        // callers read columns from it directly. For that reason every call is given a fresh
        // query.
        while (rows.moveToNext())
            if (rows.getString(0).equals(url))
                return rows;
        return null;
    }

    @Test
    public void packageAddedAddsTheAppToItsCategoryAndRefreshesTheHome() {
        HomeActivity home = Homes.start();
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.weather";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.nonLocalizedLabel = "Sky";
        shadowOf(app.getPackageManager()).installPackage(p);
        // Captured before the broadcast so the last assertion can tell whether the overlay's strip
        // got a new cursor object.
        Cursor strip = OverlayService.instance.overlayView.cursor;
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, p.packageName);
        assertEquals("Sky", row(home.database.getAllApps(), "app:com.example.weather").getString(1));
        assertNotNull(row(home.database.getUserPatterns(Database.Weather_), "app:com.example.weather"));
        // assertNotSame compares identity, so a refresh that kept the old cursor object fails
        // here.
        assertNotSame(strip, OverlayService.instance.overlayView.cursor);
    }

    @Test
    public void packageRemovedDeletesTheAppAndRequeriesTheOpenDrawer() {
        HomeActivity home = Homes.start();
        home.database.addApp("Sky", "app:com.example.weather", null);
        home.openItem("o:apps");
        AppDrawerActivity d = Robolectric.buildActivity(AppDrawerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = d.findViewById(R.id.apps_list);
        // Counted once the drawer is set up, so the removal is checked as a drop of exactly one
        // row, e.g. 10 before and 9 after, whatever the home seeds.
        int n = list.getAdapter().getCount();
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.weather");
        assertNull(row(home.database.getAllApps(), "app:com.example.weather"));
        assertEquals(n - 1, list.getAdapter().getCount());
    }

    @Test
    public void installShortcutAddsWebAppAndIntentShortcutsWithTheirIcons() {
        HomeActivity home = Homes.start();
        // Covers three target kinds: a web URL stored as itself, a MAIN intent naming a package
        // stored as app:<package>, and any other intent stored as its intent: URI, matching the
        // three lookups below.
        Intent[] targets = {new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")),
                new Intent(Intent.ACTION_MAIN).setPackage("com.example.app"), // as a launch intent
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"))};
        for (Intent target : targets)
            app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, "S").putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                    .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Homes.idle();
        assertNotNull(row(home.database.getAllApps(), "https://example.com/a").getBlob(3));
        assertNotNull(row(home.database.getAllApps(), "app:com.example.app"));
        // Column 3 holds the icon; the web and intent rows are checked for it, the app row only
        // for its presence.
        assertNotNull(row(home.database.getAllApps(), "intent:123#Intent;scheme=tel;action=android.intent.action.DIAL;end").getBlob(3));
        assertTrue(home.napMode);
    }
}
