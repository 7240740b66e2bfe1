/*
 * Keeps the app list in Database in step with package broadcasts and shortcut install requests.
 * New packages are added as "app:" entries. Removed packages are deleted and the drawer cursor is
 * requeried. Shortcut requests are stored as a web address, an "app:" entry or a full intent URI,
 * depending on their intent. Any exception in the handler is only printed.
 */
package app.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

public class ShortcutReceiver extends BroadcastReceiver {
    private static final String ACTION_INSTALL_SHORTCUT =
        "com.android.launcher.action.INSTALL_SHORTCUT";
    
    @Override
    public void onReceive(Context c, Intent in) {try {
        String a = in.getAction();
        Database db = Database.getInstance(c);
        if (Intent.ACTION_PACKAGE_ADDED.equals(a)) {
            in.getData().toString();
            String pn = in.getData().getSchemeSpecificPart();
            try {
                ApplicationInfo ai = HomeActivity.packageManager.getApplicationInfo(pn,0);
                // Updates of an existing package arrive with EXTRA_REPLACING set and are skipped,
                // so no duplicate entry is added.
                boolean b = in.getBooleanExtra(Intent.EXTRA_REPLACING,false);
                if (!b)
                    db.addAppAndRefresh(HomeActivity.packageManager.getApplicationLabel(ai).toString(), "app:"+pn, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(a)) {
            in.getData().toString();
            String pn = in.getData().getSchemeSpecificPart();
            // A package being replaced is not deleted, so an update keeps its entry.
            boolean b = in.getBooleanExtra(Intent.EXTRA_REPLACING,false);
            if (!b) {
                db.removeAppByPackage(pn);
                if (AppDrawerActivity.instance != null) 
                    AppDrawerActivity.instance. requeryCursor();
            }
        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(a)) {
            in.getData().toString();
        } else if (ACTION_INSTALL_SHORTCUT.equals(a)) {
            String name = in.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            Intent in1 = in.getParcelableExtra (Intent.EXTRA_SHORTCUT_INTENT);
            Bitmap ic = in.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            String uri = in1.toUri(0);

            // Web shortcuts keep only the part before the "#Intent;" fragment.
            if (uri.startsWith("http")) {
                // split and discard the "#Intent;....." segment
                db.addAppAndRefresh(name, uri.split("#Intent;")[0], ic);
            } else {
                String pn = in1.getPackage();
                String ac = in1.getAction();
                // A MAIN-action shortcut with a package is stored like a normal app, without its
                // icon; anything else is stored as a full intent URI with its bitmap.
                if (ac != null && ac.startsWith(Intent.ACTION_MAIN) && pn != null ) 
                    db.addAppAndRefresh(name, "app:"+pn, null);
                else
                    db.addAppAndRefresh(name, in1.toUri(Intent.URI_INTENT_SCHEME), ic);
            }
            // The icon bitmap is recycled once the entry has been added.
            if (ic != null)
                ic.recycle();
            HomeActivity.instance.napMode = true;
        }
    } catch (Throwable t) { t.printStackTrace(); }}
}
