/*
 * Drives the edge strip of the overlay service through a home started by Homes.start(). strip()
 * takes the strip from the static OverlayService.instance and pauses the home so the strip widens.
 * touch() feeds the strip raw MotionEvents. select() moves onto a row placed by rowY(), which
 * repeats the strip's own row spacing, and records the texts that one frame draws. Most tests call
 * strip() first, because the home, the strip and the started-activity checks all rest on it. Row
 * names are read from the strip's cursor, so the tests hold for whatever rows the pad list has.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The edge strip that OverlayService keeps over other apps. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private OverlayService.OverlayView strip;
    /**
     * Taken once per test instance and used as the down time of every event touch() builds, so all
     * events in one test carry the same gesture start.
     */
    private final long down = SystemClock.uptimeMillis();

    // The home, left for another app, and its strip.
    private void strip() {
        home = Homes.start();
        strip = OverlayService.instance.overlayView;
        // Robolectric has no status bar, so the helper window is as tall as the display, as over a
        // full-screen app, where the strip stays away.
        strip.fullScreen = false;
        // Must come after the fullScreen reset: the width checks in the tests expect the strip of
        // a paused home, and while the home is in front the strip is 1 pixel wide.
        Homes.controller.pause();
    }

    private void touch(int action, float x, float y) {
        // Event time is now, down time is the shared field and metaState is 0; only the action and
        // the point vary.
        strip.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    // Centre of row i of the expanded strip: g apart from 2.5 g (OverlayView.drawItems).
    private int rowY(int i) {
        // Height divided by rows plus four, then rounded down to an even number. For example, 900
        // px tall with 7 rows gives 900/11 = 81, rounded to 80, so row 0 is at y 200 and row 1 at
        // y 280.
        int g = strip.layoutParams.height / (strip.cursor.getCount() + 4) / 2 * 2;
        return g * 5 / 2 + i * g;
    }

    // Touches the strip, moves onto row i a third in from the edge, where the rows slide out (twice:
    // a move counts from the previous point), and draws it; gives the texts drawn.
    private List<String> select(int i) {
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        // Two thirds across the strip's current width, measured from its left edge.
        int x = strip.layoutParams.width * 2 / 3;
        touch(MotionEvent.ACTION_MOVE, x, rowY(i));
        touch(MotionEvent.ACTION_MOVE, x, rowY(i));
        final List<String> texts = new ArrayList<>();
        // The Canvas subclass records each drawText call instead of painting, so the list holds
        // exactly the strings of this frame; the bitmap only gives the canvas the strip's size.
        strip.draw(new Canvas(Bitmap.createBitmap(strip.layoutParams.width, strip.layoutParams.height,
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void overlayComesAndGoesWithTheService() {
        Homes.start();
        OverlayService service = OverlayService.instance;
        assertTrue(service.overlayView.isAttachedToWindow());
        // Called directly rather than through a service controller; it must both detach the view
        // and clear the static instance.
        service.onDestroy();
        assertFalse(service.overlayView.isAttachedToWindow());
        assertNull(OverlayService.instance);
    }

    @Test
    public void stripListsTheRowsOfThePadsList() {
        strip();
        assertEquals("Edge strip", home.database.getPatternName(home.patternView.pattern));
        Cursor rows = home.database.getUserPatterns(home.patternView.pattern);
        assertEquals(rows.getCount(), strip.cursor.getCount());
        // moveToFirst puts the strip's cursor on row 0, and the first rows.moveToNext takes rows
        // from before-first to row 0, so the two are compared row by row; the count check above
        // makes this cover every strip row.
        for (strip.cursor.moveToFirst(); rows.moveToNext(); strip.cursor.moveToNext())
            assertEquals(rows.getString(1), strip.cursor.getString(1));
    }

    @Test
    public void stripShrinksAwayWhileTheHomeIsInFrontOrInEditMode() {
        strip();
        assertTrue(strip.layoutParams.width > 1);
        // o:layout toggles edit mode: the first call enters it and shrinks the strip to 1, the
        // second leaves it and the strip widens again.
        home.openItem("o:layout");
        assertEquals(1, strip.layoutParams.width);
        home.openItem("o:layout");
        assertTrue(strip.layoutParams.width > 1);
        // Bringing the home back to the front also shrinks the strip.
        Homes.controller.resume();
        assertEquals(1, strip.layoutParams.width);
        strip.hide();
        assertTrue(strip.hidden);
    }

    @Test
    public void touchExpandsTheStrip() {
        strip();
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        // A down at x 5 is enough: the strip grows to the full display width, not just to the
        // width of its rows.
        assertEquals(OverlayConfig.displayMetrics.widthPixels, strip.layoutParams.width);
    }

    @Test
    public void movingSelectsARowAndShowsItsName() {
        strip();
        List<String> texts = select(3);
        strip.cursor.moveToPosition(3);
        // Exactly one text is drawn: the selected row's name, which is column 1 of the strip's
        // cursor at that row.
        assertEquals(List.of(strip.cursor.getString(1)), texts);
    }

    @Test
    public void liftingOpensTheSelectedRowThroughOpenUri() {
        strip();
        // Cleared first, so the activity read below is the one that lifting starts, not one from
        // the home's own start.
        shadowOf(app).clearNextStartedActivities();
        select(0);
        touch(MotionEvent.ACTION_UP, strip.layoutParams.width * 2 / 3, rowY(0));
        // Row 0 is "! Search App", o:search: the drawer, started from the service in a new task.
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDrawerActivity.class.getName(), in.getComponent().getClassName());
        assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("o:search", HomeActivity.currentUrl);
    }

    @Test
    public void holdingOnTheSelectedRowBringsTheHomeUp() {
        strip();
        shadowOf(app).clearNextStartedActivities();
        select(2);
        // Advancing the main looper five seconds runs the strip's delayed callbacks while the
        // finger stays on row 2, and that starts the home.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        touch(MotionEvent.ACTION_UP, strip.layoutParams.width * 2 / 3, rowY(2));
        // Once the hold has fired, lifting on the same row starts nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void draggingToTheFarEdgeMovesTheStripThereAndSavesIt() {
        strip();
        assertTrue(home.settings.rightSide);
        // A down at x 300 and a move to x 10 drag toward the left edge; the side flips on the
        // move, before any lift.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 10, 200);
        assertFalse(home.settings.rightSide);
        // A fresh start reloads OverlayConfig from the saved settings, so the new service places
        // its strip at x 0.
        Homes.start();
        assertFalse(OverlayConfig.instance.rightSide);
        assertEquals(0, OverlayService.instance.overlayView.layoutParams.x);
    }

    @Test
    public void refreshWidgetsReloadsTheStripsRows() {
        strip();
        int n = strip.cursor.getCount();
        // Adds an o:apps entry to the current pattern straight in the database; the strip's cursor
        // shows it only after refreshWidgets queries again.
        home.database.insertPatternEntry(home.patternView.pattern, home.database.findAppId(null, "o:apps"));
        home.refreshWidgets();
        assertEquals(n + 1, strip.cursor.getCount());
    }
}
