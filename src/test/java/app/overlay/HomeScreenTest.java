/*
 * Robolectric tests that drive the started home the way a user would, with synthesized touch
 * events, the settings panel's bars and buttons, and openItem commands. They then read back what
 * views draw, which intents were started, the OverlayConfig fields and the saved preferences.
 * Every test begins with Homes.start, which renews the app's singletons; edit() also opens the
 * layout panel. The touch helpers share the event clock t, and Rec stands in for a Canvas so that
 * drawing can be compared as strings. The static colour table and rememberSetting are changed by
 * some tests, so they are restored after each one.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.overlay.OverlayConfig.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Its shadow queues started activities, which started() reads one at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copied before any test runs so that restore can undo changes to the static table; otherwise
     * one test's colours would carry into the next.
     */
    private final int[] colors = OverlayConfig.colors.clone();
    /**
     * Set by Homes.start, directly or through edit(); child, click and the gesture helpers all
     * read it.
     */
    private HomeActivity home;
    /**
     * Controller of the last drawer built by controlView, kept so a test can reach the drawer's
     * views and pause it to save.
     */
    private ActivityController<AppDrawerActivity> drawer;
    /**
     * Event clock: each down moves it 1000 ms ahead, so successive gestures never overlap in time,
     * and every later event of a gesture is timed from that down.
     */
    private long t;

    @After
    public void restore() {
        System.arraycopy(colors, 0, OverlayConfig.colors, 0, colors.length);
        // The panel's rs button sets this static flag, so it is cleared here to keep later tests
        // at the default.
        OverlayConfig.rememberSetting = false;
    }

    /** Records what a view draws, with the text alignment or the paint's colour. */
    static class Rec extends Canvas {
        final List<String> ops = new ArrayList<>();

        /**
         * Text is recorded with its alignment, so a test can check both the string and where it is
         * anchored. The char[] overload records only "glyph", and the dock and wheel tests count
         * those.
         */
        @Override public void drawText(String s, float x, float y, Paint p) { ops.add("text " + s + " " + p.getTextAlign()); }

        @Override public void drawText(char[] s, int i, int n, float x, float y, Paint p) { ops.add("glyph"); }

        @Override public void drawCircle(float x, float y, float r, Paint p) { ops.add("circle " + p.getColor()); }

        @Override public void drawLine(float x, float y, float x2, float y2, Paint p) { ops.add("line " + p.getColor()); }

        /**
         * Records the background fill; the workspace test expects this to be the first operation.
         */
        @Override public void drawColor(int c) { ops.add("color " + c); }

        /**
         * Only the Matrix overload is recorded; the workspace test expects the four corners as the
         * last four entries.
         */
        @Override public void drawBitmap(Bitmap b, Matrix m, Paint p) { ops.add("bitmap"); }
    }

    /**
     * Draws v onto a fresh Rec and returns its operations in call order.
     */
    static List<String> draw(View v) {
        Rec c = new Rec();
        v.draw(c);
        return c.ops;
    }

    /** Sends one event to v at its point (x, y), ms after the last down. */
    private void touch(View v, int action, float x, float y, long ms) {
        if (action == MotionEvent.ACTION_DOWN)
            t += 1000;
        // obtain takes the down time and the event time, so ms counts from the down; a 600 ms lift
        // becomes a long press in gestures().
        MotionEvent e = MotionEvent.obtain(t, t + ms, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A press on v at (x, y), moved by (dx, dy) in two steps and lifted after ms. */
    private void drag(View v, float x, float y, float dx, float dy, long ms) {
        touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
        // Two moves, one halfway and one at the full offset, give the tracker a point in between.
        // The up repeats the final point, so a zero offset makes a tap.
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, ms / 2);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy, ms);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy, ms);
    }

    private void tap(View v) {
        // A still 50 ms press at (10, 10) in v's own coordinates.
        drag(v, 10, 10, 0, 0, 50);
    }

    private Intent started() {
        // Each call takes one intent off the shadow's queue, so reads must match the order of
        // starts; it gives null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends View> T child(Class<T> cls, int n) {
        // Counts only the children of rootLayout that are instances of cls, and returns the one
        // with zero-based index n. The loop has no end, so that child must exist.
        for (int i = 0; ; i++)
            if (cls.isInstance(home.rootLayout.getChildAt(i)) && n-- == 0)
                return cls.cast(home.rootLayout.getChildAt(i));
    }

    private HomeActivity.ClockWidget clock(int n) {
        return child(HomeActivity.ClockWidget.class, n);
    }

    private HomeActivity.StripView dock() {
        return child(HomeActivity.StripView.class, 0);
    }

    private SettingsPanel edit() {
        // Opening "o:layout" puts the home into edit mode with the layout tool showing, which the
        // edit tests then drive.
        home = Homes.start();
        home.openItem("o:layout");
        return home.layoutTool;
    }

    /** Moves a bar of the panel p as the user does. */
    private static void slide(SettingsPanel p, int id, int progress) {
        SeekBar bar = p.v.findViewById(id);
        // Calls the listener directly with fromUser true, so the panel reacts as it would to a
        // drag by the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private void click(int id) {
        home.layoutTool.v.findViewById(id).performClick();
    }

    @Test
    public void padDrawsLabelsDotsAndThePathThatItsLiftOpens() {
        home = Homes.start();
        List<String> ops = draw(home.patternView);
        // At rest the pad shows the centred "Apps" label and the dots, here the dot drawn in
        // colour 8.
        assertTrue(ops.contains("text Apps CENTER"));
        assertTrue(ops.contains("circle " + OverlayConfig.colorAt(8)));
        // From cell (0, 0) to cell (1, 0) of the pad at (47, 169), 75 px a cell.
        touch(home.rootLayout, MotionEvent.ACTION_DOWN, 84, 206, 0);
        touch(home.rootLayout, MotionEvent.ACTION_MOVE, 159, 206, 100);
        ops = draw(home.patternView);
        // While a path is being drawn, the pad shows its lines in colour 9 and hides the labels.
        assertTrue(ops.contains("line " + OverlayConfig.colorAt(9)));
        assertFalse(ops.contains("text Apps CENTER"));
        touch(home.rootLayout, MotionEvent.ACTION_UP, 159, 206, 100);
        // The lift opens the path as a "pat:" URL. By the key rule in HomeActivityTest, with three
        // cells a side, cell (0, 0) gives 33 and cell (1, 0) gives 23.
        assertEquals("pat:3323", HomeActivity.currentUrl);
    }

    @Test
    public void clocksDrawTheirFormatAlignedAndStayCurrent() {
        home = Homes.start();
        // The quoted literals wrap the time in "text " and " CENTER", so the format produces the
        // exact string that Rec records.
        SimpleDateFormat hm = new SimpleDateFormat("'text 'HH:mm' CENTER'");
        String before = hm.format(new Date());
        List<String> ops = draw(clock(0));
        // Either minute is accepted, because the clock may roll over between formatting and
        // drawing.
        assertTrue(ops.contains(before) || ops.contains(hm.format(new Date())));
        clock(0).textAlign = 'r';
        // An unterminated quote is not a valid pattern; the clock then draws the pattern text
        // itself, right-aligned for 'r'.
        clock(0).pattern = "'bad";
        clock(0).relayout();
        assertTrue(draw(clock(0)).contains("text 'bad RIGHT"));
        shadowOf(clock(0)).clearWasInvalidated();
        // Advancing the main looper by a minute must cause a redraw, so the clock schedules its
        // own updates.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(shadowOf(clock(0)).wasInvalidated());
    }

    @Test
    public void dockDrawsItsListAndATapOpensTheEntryUnderTheFinger() {
        home = Homes.start();
        List<String> ops = draw(dock());
        // Each of the dock's five entries draws one glyph.
        assertEquals(5, ops.stream().filter("glyph"::equals).count());
        assertTrue(ops.contains("circle " + OverlayConfig.colorAt(4)));
        // 5 entries over 276 px from x 22: the fourth (tel:) is under x 22 + 3.5 * 55.
        touch(home.rootLayout, MotionEvent.ACTION_DOWN, 215, 435, 0);
        touch(home.rootLayout, MotionEvent.ACTION_UP, 215, 435, 50);
        assertEquals("tel:", started().getDataString());
    }

    @Test
    public void wheelShowsItsListFromTheRightEdgeAndTheLiftOpensTheSelectedRow() {
        home = Homes.start();
        HomeActivity.SeekView wheel = child(HomeActivity.SeekView.class, 0);
        // The down at x 318, near the right edge of the 320 px screen, opens the wheel, and the
        // move selects a row.
        touch(home.rootLayout, MotionEvent.ACTION_DOWN, 318, 200, 0);
        touch(home.rootLayout, MotionEvent.ACTION_MOVE, 300, 240, 100);
        // No row has an app icon, so each shows its glyph.
        assertEquals(wheel.rows.getCount(), Collections.frequency(draw(wheel), "glyph"));
        // The selected row's first column is the category that the started intent's selector must
        // carry after the lift.
        assertTrue(wheel.rows.moveToPosition(wheel.wheel.selected));
        String category = wheel.rows.getString(0);
        touch(home.rootLayout, MotionEvent.ACTION_UP, 300, 240, 100);
        assertTrue(started().getSelector().hasCategory(category));
    }

    @Test
    public void workspacePaintsItsColourBehindAndTheCornersOver() {
        home = Homes.start();
        List<String> ops = draw(home.rootLayout);
        // The MB colour fills the workspace first, and the corner bitmaps are drawn last over
        // everything.
        assertEquals("color " + OverlayConfig.colorOf(OverlayConfig.ColorSlot.MB), ops.get(0));
        assertEquals("[bitmap, bitmap, bitmap, bitmap]", ops.subList(ops.size() - 4, ops.size()).toString());
    }

    @Test
    public void itemListsFormatsAndAlignmentSurviveARestart() {
        home = Homes.start();
        clock(1).textAlign = 'l';
        clock(1).pattern = "d.M.";
        dock().pattern = "33";
        // Pausing saves the home's state; the next Homes.start builds fresh singletons, so the
        // values below come from storage.
        Homes.controller.pause();
        home = Homes.start();
        assertEquals('l', clock(1).textAlign);
        assertEquals("d.M.", clock(1).format.toPattern());
        // The dock's pattern "33" chooses its rows from the database's user patterns for that key.
        assertEquals(home.database.getUserPatterns("33").getCount(), dock().rows.getCount());
    }

    private String tabs() {
        StringBuilder b = new StringBuilder();
        // One character for each of the first four tabs, V when it is visible, so "VV-V" means
        // tabs 0, 1 and 3.
        for (int i = 0; i < 4; i++)
            b.append(home.layoutTool.tabHost.getTabWidget().getChildTabViewAt(i).getVisibility() == View.VISIBLE ? 'V' : '-');
        return b.toString();
    }

    private boolean shown(int id) {
        return home.layoutTool.v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void editModeShowsThePanelForTheTouchedViewWithItsSettings() {
        SettingsPanel p = edit();
        assertTrue(p.v.isShown());
        // In edit mode, a down on empty background selects the workspace, and its panel shows the
        // corner group rc.
        touch(home.rootLayout, MotionEvent.ACTION_DOWN, 160, 410, 0);
        assertEquals("VV-V", tabs());
        assertTrue(shown(R.id.rc));
        slide(p, R.id.rc1, 3);
        // Bar rc1 at 3 stops the corner bitmaps from being drawn.
        assertFalse(draw(home.rootLayout).contains("bitmap"));
        click(R.id.rs);
        assertTrue(OverlayConfig.rememberSetting);
        tap(clock(0));
        assertEquals("VV-V", tabs());
        assertTrue(shown(R.id.fmt) && !shown(R.id.rc));
        ((EditText) p.v.findViewById(R.id.et)).setText("mm:ss");
        assertEquals("mm:ss", clock(0).format.toPattern());
        click(R.id.rt);
        assertEquals('r', clock(0).textAlign);
        tap(home.patternView);
        assertEquals("--VV", tabs());
        tap(dock());
        assertEquals("V--V", tabs());
        assertTrue(shown(R.id.ics));
        assertEquals("Dock", p.infoButton.getText().toString());
        // A down on the wheel selects it, which shows only the first tab and the name "Wheel".
        touch(child(HomeActivity.SeekView.class, 0), MotionEvent.ACTION_DOWN, 315, 200, 0);
        assertEquals("V---", tabs());
        assertEquals("Wheel", p.infoButton.getText().toString());
        // The arrange command leaves edit mode and hides the panel.
        home.openItem("o:arrange");
        assertFalse(home.editMode);
        assertFalse(p.v.isShown());
    }

    @Test
    public void colourBarsAndHexCopyPasteColourTheSelectedViewOrDot() {
        SettingsPanel p = edit();
        tap(clock(0));
        slide(p, R.id.r, 0);
        // The colour bars write into the shared table at the index of the selected view's colour.
        assertEquals(0xAA00FFFF, OverlayConfig.colors[clock(0).colorIndex]);
        click(R.id.i2);
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Button i2 copies the colour as eight hex digits, alpha first.
        assertEquals("AA00FFFF", cb.getText().toString());
        cb.setText("FF102030");
        click(R.id.i3);
        assertEquals(0xFF102030, OverlayConfig.colors[clock(0).colorIndex]);
        // Pasting also moves the bars: red 0x10 is 16, and 16 * 100 / 255 is 6 in integer
        // division.
        assertEquals(0x10 * 100 / 255, ((SeekBar) p.v.findViewById(R.id.r)).getProgress());
        // On the pad a tap picks the dot under it: cell (0, 0) has colour 8.
        tap(home.patternView);
        click(R.id.i3);
        // With the pad selected, the paste goes to dot colour 8 instead of a view colour.
        assertEquals(0xFF102030, OverlayConfig.colorAt(8));
    }

    @Test
    public void padSlidersSetThresholdLabelSizeDotSizeAndGridCount() {
        SettingsPanel p = edit();
        tap(home.patternView);
        OverlayConfig s = home.settings;
        slide(p, R.id.ss, 35);
        // The bar value times ten becomes the threshold, and the pad recomputes its stored path.
        assertEquals(350, s.threshold);
        assertEquals("112213", home.patternView.path.path.toString());
        slide(p, R.id.st, 20);
        // Bar st at 20 gives a label size of 300, and bar sc at 50 gives a dot size of 500.
        assertEquals(300, s.pressFontSize);
        slide(p, R.id.sc, 50);
        assertEquals(500, s.pressCircleSize);
        slide(p, R.id.nn, 100);
        // At 100, bar nn makes the grid five cells a side. Each key's cell then moves with the
        // count, so Apps goes to [4][4] and a further category fills [0][0].
        assertEquals(5, home.patternView.path.size);
        assertEquals("Apps", home.grid[4][4]);
        assertEquals("Ideas", home.grid[0][0]);
    }

    @Test
    public void infoButtonPicksTheDocksListAndOpenListShowsIt() {
        SettingsPanel p = edit();
        tap(dock());
        click(R.id.sb);
        Intent in = started();
        // Button sb starts the drawer in picking mode, marked by the extra "M" holding
        // R.string.cg.
        assertEquals(R.string.cg, in.getIntExtra("M", 0));
        AppDrawerActivity list = Robolectric.buildActivity(AppDrawerActivity.class, in).setup().get();
        int pos = 0;
        // The row of "pat:33" is found by walking the home's cursor, whose order the test takes as
        // the order of the list's rows.
        for (home.cursor.moveToFirst(); !"pat:33".equals(home.cursor.getString(0)); home.cursor.moveToNext())
            pos++;
        shadowOf((ListView) list.findViewById(R.id.apps_list)).performItemClick(pos);
        // By the key rule, "33" is cell (0, 0), which is Photos in HomeActivityTest, so the dock
        // now shows that list.
        assertEquals("Photos", p.infoButton.getText().toString());
        assertEquals(home.database.getUserPatterns("33").getCount(), dock().rows.getCount());
        click(R.id.cg);
        assertEquals("pat:33", HomeActivity.currentUrl);
    }

    @Test
    public void aDragMovesTheClockAndTheDockAndLeavingSavesThem() {
        home = Homes.start();
        // With the back slot at its default, back switches edit mode on; the second call switches
        // it off.
        home.onBackPressed();
        assertTrue(home.editMode);
        OverlayConfig s = home.settings;
        float cx = s.cx;
        int biY = s.biY;
        // Drags are in each view's own coordinates; only the offsets (20 across for the clock, -40
        // down for the dock) carry into the saved cxp and biYp.
        drag(clock(0), 100, 30, 20, 10, 100);
        drag(dock(), 50, 10, 30, -40, 100);
        home.onBackPressed();
        assertFalse(home.editMode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(cx + 20, prefs.getFloat("cxp", 0), 0);
        assertEquals(biY - 40, prefs.getInt("biYp", 0));
    }

    /** The colour drawer, opened by a long press on the drawer's background, and its ControlView. */
    private ControlView colourDrawer() {
        home = Homes.start();
        home.openItem("o:apps");
        AppDrawerActivity apps = Robolectric.buildActivity(AppDrawerActivity.class, started()).setup().get();
        ((View) apps.findViewById(R.id.a).getParent()).performLongClick();
        assertEquals("o:colordrawer", HomeActivity.currentUrl);
        return controlView(started());
    }

    // The ControlView of the drawer that the intent starts, or null when it isn't the colour drawer.
    private ControlView controlView(Intent in) {
        // Kept in the drawer field so tests can use the colour drawer's views and pause it.
        drawer = Robolectric.buildActivity(AppDrawerActivity.class, in).setup();
        ViewGroup root = (ViewGroup) drawer.get().findViewById(R.id.a).getParent();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ControlView)
                return (ControlView) root.getChildAt(i);
        return null;
    }

    @Test
    public void colourDrawerOpensFromTheToolsListAndFromASlotSetInTheGestureTab() {
        edit();
        // Button gb1 opens the slot dialog. The tap on the background after leaving edit mode
        // starts the colour drawer, which shows that gb1 edits the slot that this tap runs.
        click(R.id.gb1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.i2)).setText("o:colordrawer");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's result is applied by work posted to the main looper, so it must run before
        // the next step.
        Homes.idle();
        home.onBackPressed();
        drag(home.rootLayout, 160, 410, 0, 0, 50);
        assertNotNull(controlView(started()));
        home.openItem("o:tools");
        AppDrawerActivity tools = Robolectric.buildActivity(AppDrawerActivity.class, started()).setup().get();
        ListView list = tools.findViewById(R.id.apps_list);
        // The first row of the tools list opens the colour drawer.
        list.performItemClick(tools.adapter.getView(0, null, list), 0, 0);
        assertNotNull(controlView(started()));
    }

    @Test
    public void colourDrawerTapPicksTheSlotThatTheBarsSetAndRestyles() {
        ControlView cv = colourDrawer();
        // Bottom 446, icons from 245, text from 178, middle 160: the title bar's region.
        touch(cv, MotionEvent.ACTION_DOWN, 240, 210, 0);
        touch(cv, MotionEvent.ACTION_UP, 240, 210, 50);
        // SettingsPanel.instance is the panel that the colour drawer's tap selected; bar g sets
        // the TB slot, and the drawer's title view tt is restyled to match.
        slide(SettingsPanel.instance, R.id.g, 0);
        int tb = OverlayConfig.colorOf(OverlayConfig.ColorSlot.TB);
        assertEquals(0xEE330033, tb);
        assertEquals(tb, ((ColorDrawable) drawer.get().findViewById(R.id.tt).getBackground()).getColor());
    }

    @Test
    public void colourDrawerHandlesSetTheDockSizesAndLeavingSavesThem() {
        ControlView cv = colourDrawer();
        // Handles: font size (78 + 400 * 231 / 1000, 156), moved to 3/4 of its line; right edge
        // (320, 178); text height (67, 178); icon height (0, 245).
        drag(cv, 170, 156, 81, 0, 100);
        drag(cv, 319, 178, -40, 0, 100);
        drag(cv, 67, 178, 0, -28, 100);
        drag(cv, 0, 245, 30, -45, 100);
        // The icon-height handle also moved 30 px across, and that becomes the list's left padding
        // and dockLeft.
        assertEquals(30, drawer.get().findViewById(R.id.a).getPaddingLeft());
        // Pausing the drawer saves the sizes, which a freshly started home then reads back.
        drawer.pause();
        OverlayConfig s = Homes.start().settings;
        assertEquals(748, s.defaultFontSize);
        // The right-edge handle at 319 moved by -40 gives 279.
        assertEquals(279, s.dockRight);
        assertEquals(95, s.dockTextH);
        assertEquals(30, s.dockLeft);
        // The icon handle's end at 245 - 45 = 200, taken from the bottom at 446 and divided by 3,
        // gives 82.
        assertEquals((446 - 200) / 3, s.dockIconH);
    }

    /** Swipes left, up, right, down, a tap and a long press on v; the actions each started. */
    private String gestures(View v, float x, float y) {
        // Each slot up to PWLP gets a URL naming its index, so an intent's action tells which slot
        // ran.
        for (int i = 0; i <= OverlayConfig.PWLP; i++)
            home.settings.slotUrls[i] = "s" + i;
        StringBuilder b = new StringBuilder();
        float[] dx = {-60, 0, 60, 0, 0, 0}, dy = {0, -60, 0, 60, 0, 0};
        for (int g = 0; g < 6; g++) {
            // Index 4 is a still 100 ms tap, and index 5 is the same still press held 600 ms, a
            // long press.
            drag(v, x, y, dx[g], dy[g], g == 5 ? 600 : 100);
            // When a gesture starts nothing, started() is null and the text "null" is appended,
            // which slots() writes for -1.
            b.append(started().getAction()).append(' ');
        }
        return b.toString();
    }

    private static String slots(int... slots) {
        StringBuilder b = new StringBuilder();
        for (int s : slots)
            b.append(s < 0 ? "null" : "s" + s).append(' ');
        return b.toString();
    }

    @Test
    public void swipesTapAndLongPressRunTheSlotsOfTheTouchedView() {
        home = Homes.start();
        assertEquals(slots(BGSL1, BGSU1, BGSR1, BGSD1, BGT1, BGLP), gestures(home.rootLayout, 160, 410));
        assertEquals(slots(CKSL1, CKSU1, CKSR1, CKSD1, CKT1, CKLP), gestures(clock(0), 160, 30));
        assertEquals(slots(CRSL1, CRSU1, CRSR1, CRSD1, CRT1, CRLP), gestures(clock(1), 160, 10));
        // The dock's tap opens its first entry and the pad's lines their patterns: both the drawer.
        assertEquals(slots(BBSL1, BBSU1, BBSR1, BBSD1, -1, BBLP), gestures(dock(), 20, 10));
        assertEquals(slots(-1, -1, -1, -1, -1, PWLP), gestures(home.patternView, 112, 112));
    }

    @Test
    public void backAndHomeKeysRunTheirSlots() {
        home = Homes.start();
        home.settings.slotUrls[BK] = "back";
        home.settings.slotUrls[HK] = "home";
        home.onBackPressed();
        assertEquals("back", started().getAction());
        Intent homeKey = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Homes.controller.newIntent(homeKey);
        assertEquals("home", started().getAction());
        // A home intent that brings the activity to the front runs no slot, so nothing is started.
        Homes.controller.newIntent(homeKey.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertNull(started());
    }

    @Test
    public void gestureTabButtonsEditTheSelectedViewsSlots() {
        edit();
        tap(clock(0));
        click(R.id.gbu);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText url = d.findViewById(R.id.i2);
        // The up-swipe slot of the clock holds "o:sleep", shown in dark text.
        assertEquals("o:sleep", url.getText().toString());
        assertTrue(Color.luminance(url.getCurrentTextColor()) < 0.2f);
        url.setText("o:about");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Homes.idle();
        assertEquals("o:about", home.settings.slotUrls[CKSU1]);
        // Confirming stores the URL both in slotUrls and in the preference "sc" plus the slot
        // index.
        assertEquals("o:about", PreferenceManager.getDefaultSharedPreferences(app).getString("sc" + CKSU1, null));
    }

    @Test
    public void commandsStartTheirActivities() {
        home = Homes.start();
        String[][] commands = {{"o:settings", Settings.ACTION_SETTINGS}, {"o:websearch", Intent.ACTION_WEB_SEARCH},
                {"o:voice", RecognizerIntent.ACTION_WEB_SEARCH}, {"o:sleep", DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN},
                {"o:daydream", "com.android.systemui/.Somnambulator"}};
        for (String[] c : commands) {
            // These commands make openItem return false, and each started intent names its action
            // or component.
            assertFalse(home.openItem(c[0]));
            // Without an active admin, "o:sleep" asks for one, as MainActivity does.
            assertTrue(started().toString().contains(c[1]));
        }
    }

    @Test
    public void contextMenuOffersTheHomesActionsAndAboutShowsTheVersion() {
        home = Homes.start();
        home.openItem("o:contextmenu");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", d.getListView().getAdapter().getItem(4));
        // The first item of the context menu enters edit mode.
        shadowOf(d).clickOnItem(0);
        assertTrue(home.editMode);
        home.openItem("o:about");
        assertEquals("Version 1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brightnessVolumeAndPageCommandsStepTheirValue() {
        home = Homes.start();
        ContentResolver cr = app.getContentResolver();
        AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        for (String c : new String[]{"o:bright+", "o:vol+", "o:page+"})
            home.openItem(c);
        // One step is 32, starting from 128, so the next checks expect 160, then 96 after two
        // steps down.
        assertEquals(128 + 32, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, home.page);
        for (String c : new String[]{"o:bright-", "o:bright-", "o:vol-", "o:vol-", "o:page-", "o:page-"})
            home.openItem(c);
        assertEquals(128 - 32, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Page goes 0, 1, then two steps down end at 0, so it does not go below 0.
        assertEquals(0, home.page);
    }
}
