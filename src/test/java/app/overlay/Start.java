/*
 * Starts the home as a real launch would and prints what it shows: the pad grid, then each clock,
 * dock or wheel found by type among the root layout's children, then the edge strip's rows. It
 * then draws the whole window into a bitmap and saves it as a PNG. Native graphics mode and the
 * fixed 360x640 dp xhdpi qualifiers make that picture real pixels of a set size. The test asserts
 * nothing and fails only if a step throws.
 */
package app.overlay;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * Starts the app as Android does (mvn -B test -Dtest=Start): the home, its overlay service; prints
 * what the home shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        HomeActivity home = Homes.start();
        System.out.println("Pad (" + home.settings.count + " x " + home.settings.count + "):");
        for (String[] row : home.grid) {
            StringBuilder line = new StringBuilder();
            for (String name : row)
                line.append(String.format("%-12s", name == null ? "." : name));
            System.out.println("  " + line);
        }
        for (int i = 0; i < home.rootLayout.getChildCount(); i++) {
            View v = home.rootLayout.getChildAt(i);
            if (v instanceof HomeActivity.ClockWidget)
                System.out.println("Clock: " + ((HomeActivity.ClockWidget) v).format.format(new Date()));
            else if (v instanceof HomeActivity.StripView)
                print("Dock", ((HomeActivity.StripView) v).rows);
            else if (v instanceof HomeActivity.SeekView)
                print("Wheel", ((HomeActivity.SeekView) v).rows);
        }
        print("Edge strip", OverlayService.instance.overlayView.cursor);

        View root = home.getWindow().getDecorView();
        // Sized to the decor view as laid out by Homes.start(); a zero size there would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist;
        // PNG is lossless, so the quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png (" + shot.getWidth() + " x " + shot.getHeight() + ")");
    }

    private static void print(String what, Cursor rows) {
        StringBuilder line = new StringBuilder(what + ":");
        // Rewinds first, because the cursor may already have been read; column 1 holds the shown
        // name.
        for (rows.moveToPosition(-1); rows.moveToNext(); )
            line.append(" [").append(rows.getString(1)).append("]");
        System.out.println(line);
    }
}
