/*
 * Installs fake widget providers into the shadow AppWidgetManager, starts the home with widget id
 * 7 ready to allocate, and drives the picker, bind, configure, paging, editing and gesture paths.
 * picker() builds the drawer activity that showAppPicker started, and pick() clicks one of its
 * rows. widget() finds the placed host view among the root layout's children, and assertPlaced()
 * checks its joined parts, the selection and edit mode. Touches go through the root layout's
 * dispatchTouchEvent, so the home's own touch handling decides whether the widget or the home gets
 * them.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** App widgets, from the picker to the page. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);

    private AppWidgetProviderInfo install(String name, boolean configure) {
        AppWidgetProviderInfo p = new AppWidgetProviderInfo();
        p.provider = new ComponentName(app, "app.overlay." + name);
        p.providerInfo = new ActivityInfo();
        // The class name doubles as the label that the picker rows show.
        p.providerInfo.nonLocalizedLabel = name;
        p.providerInfo.applicationInfo = app.getApplicationInfo();
        p.previewImage = R.drawable.ic_launcher;
        // Minimum size 100 by 60, which assertPlaced expects as the placed size.
        p.minWidth = 100;
        p.minHeight = 60;
        // A configure component makes the home run the configure step before placing the widget.
        if (configure)
            p.configure = new ComponentName(app, "app.overlay.Configure");
        shadowOf(awm).addInstalledProvider(p);
        return p;
    }

    private HomeActivity home(boolean allowed) {
        // Set before Homes.start, so the bind permission is already in place when the home binds.
        shadowOf(awm).setAllowedToBindAppWidgets(allowed);
        HomeActivity home = Homes.start();
        // The widget host exists only after start; from then on every allocation returns 7, the id
        // the tests check.
        shadowOf(home.widgetHost).setAppWidgetIdToAllocate(7);
        return home;
    }

    // The widget picker's list, in the drawer as it starts. (Tests install two providers: a list of
    // one opens its only row at once.)
    private ListView picker(HomeActivity home) {
        home.showAppPicker();
        // Builds the drawer from the intent that showAppPicker started; reading it also removes it
        // from the started-activity queue.
        return Robolectric.buildActivity(AppDrawerActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.apps_list);
    }

    private void pick(HomeActivity home, int row) {
        shadowOf(picker(home)).performItemClick(row);
    }

    private static WidgetHost.WidgetHostView widget(HomeActivity home) {
        for (int i = 0; i < home.rootLayout.getChildCount(); i++)
            if (home.rootLayout.getChildAt(i) instanceof WidgetHost.WidgetHostView)
                return (WidgetHost.WidgetHostView) home.rootLayout.getChildAt(i);
        // Null means no widget is on the current page.
        return null;
    }

    private static void touch(View v, long down, long at, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    // Placed in the middle of the screen at its minimum size, selected in edit mode.
    private static void assertPlaced(HomeActivity home) {
        WidgetHost.WidgetHostView v = widget(home);
        // Parts are id__x__y__w__h, centred on the display: a 720-pixel-wide display gives x =
        // (720 - 100) / 2 = 310.
        assertEquals("7__" + (OverlayConfig.displayMetrics.widthPixels - 100) / 2 + "__"
                + (OverlayConfig.displayMetrics.heightPixels - 60) / 2 + "__100__60", v.joinParts());
        assertTrue(home.editMode);
        assertEquals(v, home.selectedView);
    }

    @Test
    public void appPickerListsTheProvidersWithTheirPreviews() {
        install("Clock", false);
        install("Notes", false);
        ListView list = picker(home(true));
        // Creates the list's child views so that getChildAt can read them.
        shadowOf(list).populateItems();
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? "Clock" : "Notes", ((TextView) list.getChildAt(i).findViewById(R.id.i1)).getText());
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.ic)).getDrawable());
        }
    }

    @Test
    public void pickedRowBindsTheWidgetAndPlacesIt() {
        AppWidgetProviderInfo clock = install("Clock", false);
        install("Notes", false);
        HomeActivity home = home(true);
        pick(home, 0);
        // Binding is allowed, so id 7 is bound to the picked provider at once.
        assertEquals(clock.provider, awm.getAppWidgetInfo(7).provider);
        assertPlaced(home);
    }

    @Test
    public void pickedRowAsksToBindWhenNotAllowedAndPlacesItOnConsent() {
        install("Clock", false);
        install("Notes", false);
        HomeActivity home = home(false);
        pick(home, 1);
        // Binding is not allowed, so nothing is placed until the bind request returns.
        assertNull(widget(home));
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.getAction());
        assertEquals(7, ask.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("app.overlay.Notes", ((ComponentName) ask.intent.getParcelableExtra(
                AppWidgetManager.EXTRA_APPWIDGET_PROVIDER)).getClassName());
        // RESULT_OK with the request's own intent as data, which carries the id and provider
        // extras.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, ask.intent);
        assertPlaced(home);
    }

    @Test
    public void widgetThatAsksIsConfiguredBeforeItIsPlaced() {
        install("Clock", true);
        install("Notes", false);
        HomeActivity home = home(true);
        pick(home, 0);
        // The configure activity runs first with id 7, and placement waits for its result.
        assertNull(widget(home));
        ShadowActivity.IntentForResult conf = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, conf.intent.getAction());
        assertEquals("app.overlay.Configure", conf.intent.getComponent().getClassName());
        assertEquals(7, conf.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        shadowOf(home).receiveResult(conf.intent, Activity.RESULT_OK, new Intent());
        assertPlaced(home);
    }

    @Test
    public void widgetsAreKeptPerPageAndComeBackAfterARestart() {
        AppWidgetProviderInfo clock = install("Clock", false);
        HomeActivity home = home(true);
        // A wid: item with the flattened provider component adds the widget directly, without the
        // picker.
        home.openItem("wid:" + clock.provider.flattenToString());
        String parts = widget(home).joinParts();
        // Back leaves the edit mode that placing the widget entered.
        home.onBackPressed();
        home.openItem("o:page+");
        // The next page has no widget; going back restores the same parts.
        assertNull(widget(home));
        home.openItem("o:page-");
        assertEquals(parts, widget(home).joinParts());
        // Pausing saves the widgets, and a new home restores them with identical parts.
        Homes.controller.pause();
        assertEquals(parts, widget(Homes.start()).joinParts());
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void editModeMovesAWidgetUnderThePadAndALongPressRemovesIt() {
        AppWidgetProviderInfo clock = install("Clock", false);
        HomeActivity home = home(true);
        home.openItem("wid:" + clock.provider.flattenToString());
        home.onBackPressed();
        home.openItem("o:layout");
        // Runs posted work, so the widget's position is settled before it is read.
        Homes.idle();
        WidgetHost.WidgetHostView v = widget(home);
        View root = home.rootLayout;
        // Through the home's root, where the widget lies over the pad and below the edit panel.
        int x = Integer.parseInt(v.parts[1]), y = Integer.parseInt(v.parts[2]);
        long t = SystemClock.uptimeMillis();
        // A drag of 30 right and 40 down over 100 ms; the widget's x and y move by the same
        // amounts.
        touch(root, t, t, MotionEvent.ACTION_DOWN, x + 10, y + 50);
        touch(root, t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y + 90);
        touch(root, t, t + 100, MotionEvent.ACTION_UP, x + 40, y + 90);
        assertEquals(x + 30, Integer.parseInt(v.parts[1]));
        assertEquals(y + 40, Integer.parseInt(v.parts[2]));
        Homes.idle();
        // A 600 ms hold without moving is the long press that removes the widget; the idle before
        // it lets the drag's effects settle.
        touch(root, t + 200, t + 200, MotionEvent.ACTION_DOWN, x + 40, y + 90);
        touch(root, t + 200, t + 800, MotionEvent.ACTION_UP, x + 40, y + 90);
        assertNull(widget(home));
        // The root's joined widget list is empty too, so the removal also reaches what gets saved.
        assertEquals("", home.rootLayout.joinWidgets());
    }

    @Test
    public void swipeOverAWidgetRunsTheHomesGesture() {
        AppWidgetProviderInfo clock = install("Clock", false);
        HomeActivity home = home(true);
        home.openItem("wid:" + clock.provider.flattenToString());
        home.onBackPressed();
        Homes.idle();
        WidgetHost.WidgetHostView v = widget(home);
        View root = home.rootLayout;
        int x = Integer.parseInt(v.parts[1]), y = Integer.parseInt(v.parts[2]);
        long t = SystemClock.uptimeMillis();
        // 100 px to the right in 60 ms at a constant height, over the widget and outside edit
        // mode.
        touch(root, t, t, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(root, t, t + 20, MotionEvent.ACTION_MOVE, x + 60, y + 10);
        touch(root, t, t + 40, MotionEvent.ACTION_MOVE, x + 110, y + 10);
        touch(root, t, t + 60, MotionEvent.ACTION_UP, x + 110, y + 10);
        // A swipe right on the background and widgets is slot BGSR1: o:page+.
        assertEquals(1, home.page);
    }
}
