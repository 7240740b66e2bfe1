/*
 * Robolectric tests that start the home through Homes and check its first state: the category
 * labels placed in the pad's grid and the overlay view of the started OverlayService. They also
 * check that MainActivity, a HomeActivity subclass, asks for the device admin when none is active,
 * and locks the screen when one is.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The Robolectric application is the one the app runs in, so its shadow queues every activity
     * the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheDatabaseCategoriesOnThePad() {
        HomeActivity home = Homes.start();
        // Cell x is count minus the key's first digit, y count minus its second.
        assertEquals("Apps", home.grid[2][2]);
        assertEquals("News", home.grid[1][2]);
        assertEquals("Settings", home.grid[2][1]);
        assertEquals("Photos", home.grid[0][0]);
        // Homes.start also creates and starts the OverlayService, so by now its instance exists
        // and has built its view.
        assertNotNull(OverlayService.instance.overlayView);
    }

    @Test
    public void mainActivityAsksForTheDeviceAdminWhenItIsNotActive() {
        Homes.start(MainActivity.class);
        // With no active admin, the next activity started is the device admin request, taken from
        // the application's shadow queue.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void mainActivityLocksTheScreenWhenTheAdminIsActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marking a DeviceAdminReceiver component active in the shadow DevicePolicyManager makes
        // MainActivity lock instead of asking.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        Homes.start(MainActivity.class);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
