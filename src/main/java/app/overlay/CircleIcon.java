/*
 * Draws small round icons on a Canvas: a filled circle in a configured color with one font glyph
 * on top, or a supplied Drawable scaled into the circle's square. Each instance carries a glyph
 * and a color key. draw() sets the shared background paint's color from that key and then hands
 * off to the static drawIcon, which other code in the package can also call with its own center
 * and radius. glyphFor picks a glyph for an entry string by testing characters and substrings at
 * fixed positions, and safeGlyphFor wraps it so that any failure yields the caller's default. The
 * paints come from OverlayConfig.instance, so paintBack's color has to be set before drawIcon
 * draws the circle.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleIcon extends Drawable{
    /**
     * One-char scratch array reused by every drawIcon call so that drawText needs no new String.
     * The glyph is written into it just before drawText reads it, so the two steps must stay
     * together.
     */
    static char textBuffer[] = new char[ ] {' '};
    /**
     * Shared instances built once at class load; the second argument is the color key that draw()
     * later passes to OverlayConfig.colorAt.
     */
    public static Drawable add = new CircleIcon('\uf3ac', 1);
    public static Drawable searchIcon = new CircleIcon('\uf1c3', 2);
    /**
     * Character drawn in the circle; it is taken from the icon font used by paintText, not from
     * ordinary text.
     */
    char glyph;
    /**
     * Key resolved to a color through OverlayConfig.colorAt on every draw, so a change in the
     * configured palette shows up on the next redraw.
     */
    int colorKey;
    /**
     * Package-private, so code outside app.overlay reaches icons only through the static instances
     * above.
     */
    CircleIcon(char glyph, int colorKey){
        this.glyph = glyph;
        this.colorKey = colorKey;
    }

    @Override
    public void draw(Canvas canvas) {
        try{
            // The circle is centered in the current bounds, and its radius is half the bounds
            // height in integer division. For example, bounds 0,0,60,45 give center (30, 22.5) and
            // radius 22, so a wide bounds box still gets a round icon that fits its height.
            Rect rt = getBounds();
            float cy = rt.centerY();
            float cx = rt.centerX();
            // paintBack is shared by all icons, so its color is set here on each draw; otherwise
            // the circle would take the color of whichever icon drew last.
            OverlayConfig.instance.paintBack.setColor(OverlayConfig.colorAt(colorKey));
            drawIcon(cx,cy, rt.height()/2, canvas, glyph,true,false, null);
        } catch (Throwable t){
            // Any failure while drawing is passed to Diagnostics.err instead of propagating into
            // the view's draw pass.
            Diagnostics.err(t);
        }
    }

    /**
     * With withCircle and a non-null useImage, only the image is drawn, stretched to the circle's
     * bounding square. For example, cx=50, cy=50 and radius=20 give bounds 30,30,70,70. With
     * withCircle and no image, the code draws the circle and then the glyph. Without withCircle,
     * only the bare circle is drawn, and glyphChar and useImage are ignored.
     */
    static void drawIcon(float cx, float cy, float radius, Canvas canvas, char glyphChar, boolean withCircle, boolean circleSelected, Drawable useImage){
        if (withCircle) {
            if (useImage != null) {
                useImage.setBounds( (int)(cx - radius), (int)(cy - radius),  (int)(cx + radius), (int)(cy + radius));
                useImage.draw(canvas);
                return;
            } else {
                canvas.drawCircle(cx, cy, radius, OverlayConfig.instance.paintBack);
                textBuffer[0] = glyphChar;
                // Text size scales with the radius (1.3 times), so the glyph grows with the icon.
                // The baseline is placed half a radius below the center, which keeps the glyph
                // inside the circle vertically; for radius 20 the text size is 26 and the baseline
                // is 10 below cy.
                OverlayConfig.instance.paintText.setTextSize(1.3f * radius);
                // The glyph color always comes from the GI color slot, regardless of the
                // instance's color key.
                OverlayConfig.instance.paintText.setColor(OverlayConfig.colorOf(OverlayConfig.ColorSlot.GI));
                canvas.drawText(textBuffer, 0, 1, cx, cy + radius / 2.0f, OverlayConfig.instance.paintText);
            }
        } else {
            canvas.drawCircle(cx, cy, radius, OverlayConfig.instance.paintBack);
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Reports TRANSLUCENT because only the circle inside the square bounds is painted and the
     * corners stay transparent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * glyphFor probes characters at fixed indices, and several probes have no length guard, so
     * short strings or a null url make it throw. This wrapper catches any Throwable and returns
     * def in place of the error.
     */
    public static char safeGlyphFor(String url, char def){
        try{
            return glyphFor(url, def);
        } catch (Throwable ignored){
            return def;
        }
    }

    // Picks a glyph for an entry string by probing characters at fixed positions; falls back to def when nothing matches.
    public static char glyphFor(String url, char def){
        // Glyph shared by several branches below that return the same result.
        char icon = '\uf10f';
        int len = url.length();
        // An empty string returns def before any charAt call. Every later decision starts from the
        // first character.
        if (len == 0) return def;
        switch (url.charAt(0)) {
            case 'a':
                switch (url.charAt(3)) {
                    case ':':
                        // The len checks here and at index 14 guard the direct charAt probes.
                        // Substring tests at higher offsets are left to OverlayConfig.matchesAt.
                        if (len > 10) {
                            switch (url.charAt(10)) {
                                case 'm':
                                    if (OverlayConfig.matchesAt(url, "tumb", 8))
                                        return '\uf402';
                                    break;
                            }
                            // Within each case the checks run in order and the first that succeeds
                            // decides the glyph. This is why "gms" at offset 23 is tested before
                            // "gm" at the same offset.
                            if (len > 14) {
                                switch (url.charAt(14)) {
                                    case '.':
                                        if (OverlayConfig.matchesAt(url, "earth", 15))
                                            return '\uf347';
                                        if (OverlayConfig.matchesAt(url, "plus", 28))
                                            return '\uf34d';
                                        if (OverlayConfig.matchesAt(url, "maps", 28))
                                            return '\uf349';
                                        if (OverlayConfig.matchesAt(url, "doc", 28))
                                            return '\uf346';
                                        if (OverlayConfig.matchesAt(url, "doc", 28))
                                            return '\uf346';
                                        if (OverlayConfig.matchesAt(url, "gms", 23))
                                            return '\uf1c6';
                                        if (OverlayConfig.matchesAt(url, "email", 23))
                                            return '\uf15a';
                                        if (OverlayConfig.matchesAt(url, "youtube", 23))
                                            return '\uf408';
                                        if (OverlayConfig.matchesAt(url, "gm", 23))
                                            return '\uf15a';
                                        if (OverlayConfig.matchesAt(url, "apps.inbox", 23))
                                            return '\uf15a';
                                        if (OverlayConfig.matchesAt(url, "talk", 23))
                                            return '\uf1b2';
                                        break;
                                    // These branches key on the character at index 14, but the
                                    // substrings they test sit at offsets 8, 16, 26 or 35.
                                    case 'd':
                                        if (OverlayConfig.matchesAt(url, "vending", 16))
                                            return '\uf34b';
                                        if (OverlayConfig.matchesAt(url, "email", 16))
                                            return '\uf15a';
                                        if (OverlayConfig.matchesAt(url, "download", 26))
                                            return '\uf220';
                                        if (OverlayConfig.matchesAt(url, "box", 8))
                                            return '\uf340';
                                        if (OverlayConfig.matchesAt(url, "Brightness", 35))
                                            return '\uf36e';
                                        break;
                                    case 'e':
                                        if (OverlayConfig.matchesAt(url, "pinter", 8))
                                            return '\uf3fc';
                                        break;
                                    case 'g':
                                        if (OverlayConfig.matchesAt(url, "estrong", 8))
                                            return '\uf224';
                                        break;
                                    case 'i':
                                        if (OverlayConfig.matchesAt(url, "linkedin", 8))
                                            return '\uf356';
                                        break;
                                    case 'o':
                                        if (OverlayConfig.matchesAt(url, "facebo", 8))
                                            return '\uf342';
                                        break;
                                    case 'r':
                                        if (OverlayConfig.matchesAt(url, "twitte", 8))
                                            return '\uf360';
                                        break;
                                    case 't':
                                        if (OverlayConfig.matchesAt(url, "everno", 8))
                                            return '\uf341';
                                        break;
                                }
                            }
                        }
                        break ;
                    case 'r':
                        // This branch probes indices 8, 15, 22, 28, 29 and 31 in nested switches.
                        // Only indices 15 and 31 are length-checked first, so short strings can
                        // throw here.
                        switch (url.charAt(8)) {
                            case 'i':
                                if (len > 15) {
                                    switch (url.charAt(15)) {
                                        case 'a':
                                            switch (url.charAt(22)) {
                                                case 'S':
                                                    switch (url.charAt(29)) {
                                                        case 'A':return '\uf32d';
                                                        case 'E':return '\uf339';
                                                        case 'I':return '\uf36e';
                                                        case 'L':return '\uf1e8';
                                                    }
                                                    break ;
                                                case 'V':return '\uf2ab';
                                            }
                                            break ;
                                        case 'c':
                                            switch (url.charAt(28)) {
                                                case 'B':return '\uf173';
                                                case 'C':
                                                    // Index 31 is read only when the string is longer
                                                    // than 31 characters. A string of length 31 or less
                                                    // falls through to the break and ends at def.
                                                    if (len > 31) {
                                                        switch (url.charAt(31)) {
                                                            case 'C':return '\u00f7';
                                                            case 'E':return '\uf332';
                                                            case 'T':return '\uf20d';
                                                        }
                                                    }
                                                    break ;
                                                case 'E':return '\uf159';
                                                case 'G':return '\uf168';
                                                case 'M':
                                                    switch (url.charAt(29)) {
                                                        case 'A':return '\uf1cb';
                                                        case 'E':return '\uf266';
                                                        case 'U':return icon;
                                                    }
                                                    break ;
                                            }
                                            break ;
                                    }
                                }
                                break ;
                            case 'm':
                                if (OverlayConfig.matchesAt(url, "STILL", 21))
                                    return '\uf28c';
                                if (OverlayConfig.matchesAt(url, "VIDEO", 21))
                                    return '\uf2e0';
                                break ;
                            case 's':return '\uf1c6';
                        }
                        break ;
                    case 'u':return icon;
                }
                break ;
            case 'c':
                // This case tests only a fixed substring at offset 40, and anything else falls
                // through to def.
                if (OverlayConfig.matchesAt(url, "MUSIC_SEARCH", 40))
                    return icon;
                break ;
            case 'f':
                // A trailing slash decides the glyph first. Otherwise HomeActivity.isAudioFile
                // chooses between the shared icon and a second glyph, so this branch never falls
                // back to def.
                if (url.charAt(len-1)=='/') return '\uf224';
                return HomeActivity.isAudioFile(url) ? icon : '\uf223';
            case 'i':
                if (url.indexOf("intent:///")!=-1){
                    int type = url.indexOf("type=", 12);
                    if (type != -1)
                        switch (url.charAt("type=".length() + type)) {
                            case 'a':
                                return url.indexOf("pdf", type + "type=".length()) != -1 ? '\uf14d' : icon;
                            case 'i':return '\uf17f';
                            case 'v':return '\uf19e';
                        }
                }
                break ;
            // Any string starting with 'm' gets the same glyph, whatever follows.
            case 'm':return '\uf200';
            case 'o':
                // Strings starting with 'o' are told apart by the character at index 2 and then,
                // for some cases, at index 3, 5, 6 or 7.
                switch (url.charAt(2)) {
                    case 'a':
                        switch (url.charAt(3)) {
                            case 'b':
                                return '\uf1f8';
                            case 'p':
                                return '\uf313';
                            case 'u':
                                return icon;
                        }
                        break ;
                    case 'c':
                        switch (url.charAt(3)) {
                            case 'a':
                                return '\u00f7';
                            case 'o':
                                return '\uf1a4';
                        }
                        break ;
                    case 'd':
                        return '\uf154';
                    case 'e':
                        return '\uf158';
                    case 'f':
                        return '\uf1ce';
                    case 'h':
                        return '\uf175';
                    // The default here returns the same glyph as 'a', so any character at index 3
                    // other than 'o' gives that glyph.
                    case 'l':
                        switch (url.charAt(3)) {
                            case 'a':
                                return '\uf238';
                            case 'o':
                                return '\uf191';
                            default:
                                return '\uf238';
                        }
                    case 'n':
                        return '\uf337';
                    case 'p':
                        switch (url.charAt(6)) {
                            case '+':
                                return '\uf2f5';
                            case '-':
                                return '\uf2f3';
                            case 'e':
                                return '\uf170';
                        }
                        break ;
                    case 'r':
                        return '\uf306';
                    // Unlike the 'p' and 'v' cases, this switch has a default, so it always
                    // returns and never reaches def.
                    case 's':
                        switch (url.charAt(6)) {
                            case '2':
                                return '\uf3ed';
                            case 'a':
                                return '\uf1b8';
                            case 'e':
                                return '\uf1a4';
                            case 'i':
                                return '\uf1ed';
                            case 't':
                                return '\uf39f';
                            default:
                                return '\uf1c3';
                        }
                    case 't':
                        return '\uf1c5';
                    case 'v':
                        switch (url.charAt(5)) {
                            case '+':
                            case 'u':
                                return '\uf3bc';
                            case '-':
                                return '\uf3b9';
                            case 'c':
                                return '\uf2ab';
                        }
                        break ;
                    case 'w':
                        // Any index-6 character not listed here, and any index-7 default, ends in
                        // the same glyph, so the 'w' case also always returns.
                        switch (url.charAt(6)) {
                            case 'c':
                            case 'p':
                                return '\uf1e8';
                            case 'e':
                                switch (url.charAt(7)) {
                                    case 'a':
                                        return '\uf1c3';
                                    case 't':
                                        return '\uf328';
                                    default:
                                        return '\uf1c3';
                                }
                        }
                        return '\uf1c3';
                }
                break ;
            case 's':
                // Only the length matters here: "sample" (length 6) gets the first glyph, and "s"
                // or "sort" (length 4 or less) gets the second. The 't' case below follows the
                // same rule.
                return len>4 ? '\uf260' : '\uf266';
            case 't':return len>4 ? '\uf202' : '\uf2be';
        }
        // Reached when the first character has no case or an inner probe finds no match.
        return def;
    }
}
