/*
 * Checks Database queries, patternLevel, glyphFor and PathDrawable against fixed expected results.
 * Every Database check sets queryType, and pattern where needed, before calling filtered().
 * filtered() sets the filter and hands queryApps to names(), which reads column 1 of each row and
 * closes the cursor.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the drawer rests on: Database's filters and order, pattern levels, glyphs, paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void allEntriesFilterByPrefixThenWordStartThenAnywhere() {
        Database db = Homes.start().database;
        // Each name gets a URL built from the name with its spaces removed, and a null third
        // argument.
        for (String name : new String[]{"Quasar", "A quiz", "Big Quartz", "Aquarium"})
            db.addApp(name, "http://" + name.replace(" ", "") + ".example", null);
        db.queryType = Database.QueryType.ALL_APPS;
        // The q entry in this list comes from the database's starting entries, not from the four
        // added above.
        assertEquals(Arrays.asList("A quiz", "q", "Quasar"), filtered(db, "q"));
        // With quar, Big Quartz matches at a word start and is listed, while Aquarium, which holds
        // quar only inside a word, is left out.
        assertEquals(Arrays.asList("Big Quartz"), filtered(db, "quar"));
        // quari starts no name and no word, so the only result is the match inside Aquarium.
        assertEquals(Arrays.asList("Aquarium"), filtered(db, "quari"));
    }

    @Test
    public void listsKeepTheirOrderAndFilters() {
        Database db = Homes.start().database;
        db.addOrFindApp("Zed", "http://zed.example", "25");
        db.addOrFindApp("alpha", "http://alpha.example", "25");
        // One hit for the BBC entry and two for tel:, so the frequent list puts Phone before BBC.
        db.inc(db.findAppId(null, "http://bbc.com"));
        db.inc(db.findAppId(null, "tel:"));
        db.inc(db.findAppId(null, "tel:"));
        assertEquals(Arrays.asList("alpha", "Zed"), names(db.getUserPatterns("25")));
        // alpha was added last and leads the newest list.
        assertEquals(Arrays.asList("alpha", "Zed"), names(db.getNewestApps()).subList(0, 2));
        assertEquals(Arrays.asList("Phone", "BBC"), names(db.getFrequentApps()));
        db.queryType = Database.QueryType.USER_PATTERNS;
        db.pattern = "25";
        // Within pattern 25 only Zed contains an e.
        assertEquals(Arrays.asList("Zed"), filtered(db, "e"));
        db.queryType = Database.QueryType.ALL_PATTERNS;
        assertEquals(Arrays.asList("w", "Weather", "Web", "Wheel"), filtered(db, "w"));
        // ea matches inside words as well: Ideas, Reads, Weather.
        assertEquals(Arrays.asList("Ideas", "Reads", "Weather"), filtered(db, "ea"));
    }

    @Test
    public void patternLevelIsTheHighestDigitButAtLeastThree() {
        // The highest digit of 1232 is 3, and 145 gives 5; a letter, a 6 or an empty string gives
        // -1.
        assertEquals(3, AppDrawerActivity.patternLevel("1232"));
        assertEquals(5, AppDrawerActivity.patternLevel("145"));
        assertEquals(-1, AppDrawerActivity.patternLevel("12a"));
        assertEquals(-1, AppDrawerActivity.patternLevel("16"));
        assertEquals(-1, AppDrawerActivity.patternLevel(""));
    }

    @Test
    public void glyphsFollowTheEntryUrl() {
        assertEquals('\uf173', CircleIcon.glyphFor("android.intent.category.APP_BROWSER", 'x'));
        assertEquals('\uf32d', CircleIcon.glyphFor("android.intent.action.SHOW_ALARMS", 'x'));
        assertEquals('\uf202', CircleIcon.glyphFor("tel:12345", 'x'));
        assertEquals('\uf2be', CircleIcon.glyphFor("tel:", 'x'));
        assertEquals('\uf200', CircleIcon.glyphFor("mailto:a@b.example", 'x'));
        assertEquals('\uf224', CircleIcon.glyphFor("file:///sdcard/", 'x'));
        assertEquals('\uf10f', CircleIcon.glyphFor("file:///a.mp3", 'x'));
        assertEquals('\uf223', CircleIcon.glyphFor("file:///a.txt", 'x'));
        assertEquals('\uf170', CircleIcon.glyphFor("o:patterns", 'x'));
        // A URL that no rule covers, here a plain web address, gets the fallback character passed
        // as the second argument.
        assertEquals('x', CircleIcon.glyphFor("http://bbc.com", 'x'));
        assertEquals('x', CircleIcon.safeGlyphFor("ab", 'x'));
    }

    @Test
    public void aPathStoresMirroredCellsAndFillsTheGaps() {
        HomeActivity home = Homes.start();
        PathDrawable p = new PathDrawable(home, 3, home.patternView);
        // Centres of columns and rows 0 to 2: half a gap in, then one gap apart.
        int gap = home.settings.gap, c0 = gap / 2, c1 = c0 + gap, c2 = c1 + gap;
        p.extendTo(0, 0, c0, c0);
        p.extendTo(2, 1, c2, c1);
        assertEquals("332212", p.path.toString());
        // Repeating the last cell appends nothing. A point half a gap short of cell 8's centre
        // leaves the stored path unchanged, yet currentCell already reports 8, which is row 2 × 3
        // + column 2.
        p.extendTo(2, 1, c2, c1);
        p.extendTo(2, 2, c2, c2 - gap / 2);
        assertEquals("332212", p.path.toString());
        assertEquals(8, p.currentCell());
        // Jumping along row 2 from column 2 to column 0 grows the path by four characters, with
        // the skipped middle cell filled in.
        p.extendTo(0, 2, c0, c2);
        assertEquals("3322122131", p.path.toString());
    }

    private static List<String> filtered(Database db, String filter) {
        // Sets only the filter; queryType, and pattern for USER_PATTERNS, must already be set on
        // db.
        db.filter = filter;
        return names(db.queryApps());
    }

    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext())
            names.add(c.getString(1));
        c.close();
        return names;
    }
}
