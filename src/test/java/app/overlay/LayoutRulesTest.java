/*
 * Robolectric tests of the home's fixed rules on a 320 x 470 px screen. They cover which slots
 * each of the six root children's gestures run, how OverlayConfig looks up colours, matches
 * prefixes, clamps the dock and text, and sizes and places the pad, and how TouchTracker turns a
 * press into a swipe direction or a handle's progress.
 */
package app.overlay;

import static app.overlay.OverlayConfig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.overlay.OverlayConfig.ColorSlot;

@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {

    /**
     * The colour table is static, so it is copied here and restored after each test.
     */
    private final int[] saved = colors.clone();

    @After
    public void restore() {
        System.arraycopy(saved, 0, colors, 0, saved.length);
    }

    /** The slots of the six gestures on v. */
    private static String slots(View v) {
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < 6; g++)
            b.append(HomeActivity.slotOf(v, g)).append(' ');
        return b.toString();
    }

    private static String join(int... slots) {
        StringBuilder b = new StringBuilder();
        for (int s : slots)
            b.append(s).append(' ');
        return b.toString();
    }

    @Test
    public void eachViewHasTheSlotsOfItsGestures() {
        HomeActivity home = Homes.start();
        View[] v = new View[6];
        for (int i = 0; i < 6; i++)
            v[i] = home.rootLayout.getChildAt(i);
        assertEquals(join(BGSL1, BGSU1, BGSR1, BGSD1, BGT1, BGLP), slots(home.rootLayout));
        assertEquals(join(-1, -1, -1, -1, -1, -1), slots(v[0]));
        assertEquals(join(-1, -1, -1, -1, -1, PWLP), slots(v[1]));
        assertEquals(join(CKSL1, CKSU1, CKSR1, CKSD1, CKT1, CKLP), slots(v[2]));
        assertEquals(join(CRSL1, CRSU1, CRSR1, CRSD1, CRT1, CRLP), slots(v[3]));
        assertEquals(join(BBSL1, BBSU1, BBSR1, BBSD1, -1, BBLP), slots(v[4]));
        assertEquals(join(-1, -1, -1, -1, -1, -1), slots(v[5]));
    }

    @Test
    public void colorAtWrapsAndFallsBackOverZeroAndSlotsFollowTheDotColours() {
        int[] c = colors;
        // Indexes wrap over the nine dot colours: -1 gives 8, and 13 gives 4.
        assertEquals(c[8], colorAt(-1));
        assertEquals(c[4], colorAt(13));
        // A zero entry falls back to the one before it: with 2 and 3 cleared, index 3 gives entry
        // 1; with 0 to 3 cleared, the result is 0.
        c[2] = c[3] = 0;
        assertEquals(c[1], colorAt(3));
        c[0] = c[1] = 0;
        assertEquals(0, colorAt(1));
        // MB comes right after the nine dot colours, and colorOf reads the table at the slot's
        // index.
        assertEquals(9, slotIndex(ColorSlot.MB));
        assertEquals(24, slotIndex(ColorSlot.CR));
        c[24] = 0x12345678;
        assertEquals(0x12345678, colorOf(ColorSlot.CR));
    }

    @Test
    public void matchesAtNeedsAllOfWhatInsideTheString() {
        // True only when the whole of the second string fits at the given position; an empty
        // second string is false.
        assertTrue(matchesAt("app:com.x", "app:", 0));
        assertTrue(matchesAt("tumblr", "umb", 1));
        assertFalse(matchesAt("tumblr", "umb", 2));
        assertFalse(matchesAt("app", "apps", 0));
        assertFalse(matchesAt("abc", "c", 3));
        assertFalse(matchesAt("abc", "", 0));
    }

    @Test
    public void clampBoundsKeepsTheDockAndTextOnScreen() {
        OverlayConfig s = Homes.start().settings;
        // 320 x 470 px, status bar 24, biH 22, maxSide / 4 = 117.
        s.biY = 1000;
        s.textSize = 500;
        s.clampBounds();
        // The top is kept within 470 - 22 - 12 = 436, and the text size within 117.
        assertEquals(470 - 22 - 12, s.biY);
        assertEquals(117, s.textSize);
        s.biY = 3;
        s.textSize = 5;
        s.clampBounds();
        // The lower bounds are the status bar, 24, and 117 / 8 = 14.
        assertEquals(24, s.biY);
        assertEquals(117 / 8, s.textSize);
    }

    @Test
    public void recalcLayoutBoundsThePadAndPlacesItsGrid() {
        OverlayConfig s = Homes.start().settings;
        // Portrait 320 x 470, sizeDp 226: at most 320 - 320 / 7, at least 226 / 5.
        s.size = 1000;
        s.recalcLayout();
        // The maximum is 320 - 320 / 7 = 275; with count 3 the gap is 275 / 3 = 91, and the
        // padding 45.
        assertEquals(275, s.size);
        assertEquals(91, s.gap);
        assertEquals((320 - 275 + 91) / 2 - 45, s.gridLeft, 0);
        assertEquals(470 - 275 + 45 - 75 - 45, s.gridTop, 0);
        assertEquals(45, s.padding);
        s.size = 10;
        s.count = 5;
        s.recalcLayout();
        // The minimum is 226 / 5 = 45, and with count 5 the gap is 45 / 5 = 9.
        assertEquals(45, s.size);
        assertEquals(9, s.gap);
        // Landscape bounds the pad by the height and puts it on the right.
        orientation = 'l';
        s.size = 1000;
        s.count = 3;
        s.recalcLayout();
        // Landscape bounds by 470 - 470 / 7 = 403, which gives a gap of 403 / 3 = 134 and a
        // padding of 67.
        assertEquals(403, s.size);
        assertEquals(320 - 403 + 67 - 75 - 67, s.gridLeft, 0);
        assertEquals((470 - 403 + 134) / 2 - 67, s.gridTop, 0);
    }

    /** The direction, beyond 20 px, of a press at (100, 100) moved by (dx, dy). */
    private static int direction(int dx, int dy) {
        TouchTracker t = new TouchTracker();
        t.dispatchTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0), null, false);
        for (int i = 0; i < 2; i++)
            t.dispatchTouch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0), null, false);
        // 0 means left, 1 up, 2 right, 3 down and -1 too short; (25, 25) counts as down, and (10,
        // 10), about 14 px, is under 20.
        return t.getDirection(20);
    }

    private static int progress(int x) {
        TouchTracker t = new TouchTracker();
        t.dispatchTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0), null, false);
        // Maps x along a handle from 100 that is 300 px long to 0 to 1000: 250 gives 500; 500 is
        // past the end and clamps to 1000; 101 gives 10, the lowest value seen.
        return t.progressFor(100, 300);
    }

    @Test
    public void touchTrackerGivesTheSwipesDirectionAndAHandlesProgress() {
        Homes.start();
        assertEquals(0, direction(-30, 10));
        assertEquals(2, direction(30, -10));
        assertEquals(1, direction(5, -30));
        assertEquals(3, direction(25, 25));
        assertEquals(-1, direction(10, 10));
        assertEquals(500, progress(250));
        assertEquals(10, progress(101));
        assertEquals(1000, progress(500));
    }
}
