/*
 * Exercises the drawer's attach-image path, the export and import of settings through the
 * clipboard, and the notification raised by Diagnostics.err. The Wallpapers shadow replaces
 * WallpaperManager for every test in the class and keeps only the size of the last bitmap set, in
 * a static field. Export and import exchange text through the clipboard and report through toasts.
 * The tests check the live OverlayConfig values, the default SharedPreferences, or both.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** An image in as the wallpaper, the settings out and back in, the error report out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.Wallpapers.class)
public class TransferTest {

    /**
     * Robolectric 4.18.1's ShadowWallpaperManager names a class that SDK 35 lacks
     * (WallpaperDescription), so WallpaperManager can't load with it; this one keeps the size set.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static, so it holds the last size across all tests of this class.
         */
        static String size;

        @Implementation
        protected void setBitmap(Bitmap b) {
            // Recorded as width x height, for example 400x200.
            size = b.getWidth() + "x" + b.getHeight();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void attachedImageBecomesTheWallpaperScaledToMaxSideAndTheHomeComesBack() {
        HomeActivity home = Homes.start();
        Uri image = Uri.parse("content://media/external/images/media/1");
        // Robolectric's MediaStore.Images.Media.getBitmap makes a bitmap of the hinted size.
        ShadowBitmapFactory.provideWidthAndHeightHints(image, 400, 200);
        Intent in = new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(image, "image/jpeg");
        // Targets whichever activity the package manager resolves for ATTACH_DATA with a JPEG
        // type, so the test also depends on the manifest declaring one.
        in.setClassName(app, app.getPackageManager().resolveActivity(in, 0).activityInfo.name);
        AppDrawerActivity d = Robolectric.buildActivity(AppDrawerActivity.class, in).setup().get();
        // The 400 by 200 image is scaled so its longer side equals maxSide, keeping the 2:1 ratio,
        // so the height is maxSide / 2.
        assertEquals(home.settings.maxSide + "x" + home.settings.maxSide / 2, Wallpapers.size);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isFinishing());
    }

    @Test
    public void exportedColoursComeBackThroughImport() {
        HomeActivity home = Homes.start();
        Homes.controller.pause(); // saves the settings
        int mb = OverlayConfig.slotIndex(OverlayConfig.ColorSlot.MB), colour = OverlayConfig.colors[mb];
        home.openItem("o:export");
        String text = clipboard.getText().toString();
        // Each exported colour is a line of the form __co<index>::<hex>::X; the whole clipboard
        // text is also shown as the toast.
        assertTrue(text.contains("\n__co" + mb + "::" + Integer.toHexString(colour) + "::X\n"));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Changed and saved, so the import below must really bring back the exported value.
        OverlayConfig.colors[mb] = 0xff123456;
        home.settings.saveAll();
        home.openItem("o:import");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(colour, OverlayConfig.colors[mb]);
        // Another resume and pause saves again, and a fresh start reloads; the imported colour
        // survives both.
        Homes.controller.resume().pause();
        Homes.start();
        assertEquals(colour, OverlayConfig.colors[mb]);
    }

    @Test
    public void malformedImportIsRefusedWithItsMessageAndChangesNothing() {
        HomeActivity home = Homes.start();
        clipboard.setText("AL_Settings_Begin\n__co0::ff000000::X\n__co1::ff\nAL_Settings_End\n");
        home.openItem("o:import");
        // co1::ff has only two parts; the toast names the bad line without its __ prefix.
        assertEquals("error: co1::ff\n", ShadowToast.getTextOfLatestToast());
        clipboard.setText("AL_Settings_Begin\n__co0::ff000000::X\n__co1::1.5::I\nAL_Settings_End\n");
        home.openItem("o:import");
        // A value of 1.5 is refused for type I.
        assertEquals("error: co1::1.5::I\n", ShadowToast.getTextOfLatestToast());
        // co0 is valid in both texts yet was never stored, so one bad line refuses the whole
        // import.
        assertFalse(prefs.contains("co0"));
    }

    @Test
    public void importRefusesTextWithoutItsTwoMarkersOrWithAnUnknownType() {
        HomeActivity home = Homes.start();
        // Without the begin marker, importSettings returns the generic message as its result.
        assertEquals("Invalid data / error", OverlayConfig.importSettings(home, "__co0::ff000000::X\nAL_Settings_End\n"));
        assertEquals("unknown type: co1::1::Q\n", OverlayConfig.importSettings(home,
                "AL_Settings_Begin\n__co0::ff000000::X\n__co1::1::Q\nAL_Settings_End\n"));
        assertFalse(prefs.contains("co0"));
    }

    @Test
    public void errorReportPostsItsMailNotificationAndShowsTheMessage() {
        Homes.start();
        Diagnostics.err(new IllegalStateException("boom"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content PendingIntent of the first posted notification is unwrapped to the intent it
        // would send.
        Intent mail = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The subject carries the exception message after a fixed bracketed tag, and the body
        // follows it.
        assertTrue(mail.getDataString().startsWith("mailto:developer@mail.example?subject=[Launcher Bug] boom&body="));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("msg=boom"));
    }
}
