/*
 * Draws a square grid of size×size dots and, over it, a coloured trail through a sequence of
 * cells, and builds that trail from touch input. Cells are kept as a compact character string:
 * extendTo appends cells to it, currentCell and cellPosition read it back, and drawDots paints it.
 * Sizes, colours and paints all come from the shared OverlayConfig.instance, so draw sets its
 * colour filter on the shared paint for one drawing pass only. Editing needs the builder made by
 * the first constructor.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class PathDrawable extends Drawable {
    HomeActivity.TrajectoryView view;
    HomeActivity activity;
    /**
     * Number of cells per side, and also the base used to mirror stored coordinates.
     */
    int size;
    /**
     * Drawing reads path while editing writes pathBuilder; the first constructor and clearPath
     * make both refer to the same builder, so edits show on the next draw.
     */
    CharSequence path;
    StringBuilder pathBuilder;
    private ColorFilter colorFilter;

    PathDrawable(HomeActivity activity, int size, HomeActivity.TrajectoryView view) {
        this.view = view;
        this.activity = activity;
        this.path = this.pathBuilder = new StringBuilder();
        this.size = size;
    }

    /**
     * pathBuilder stays null here, so extendTo, clearPath and setPath cannot work on this
     * instance, and drawDots skips the idle coloured dots.
     */
    PathDrawable(CharSequence path, int size) {
        this.path = path;
        this.size = size;
    }

    public void extendTo(int newX, int newY, int oldX, int oldY) {
        int length = this.pathBuilder.length();
        // On an empty path the new cell is appended directly, with no nearness check.
        if (length != 0) {
            int x, xd, yd;
            // Undo the mirroring to get the last stored cell back in grid coordinates.
            x = this.size - cellAt(length - 2);
            int y = this.size - cellAt(length - 1);
            // Repeating the last cell adds nothing, and a different cell is taken only when the
            // touch point oldX, oldY lies near its centre.
            if (newX != x || newY != y) {
                if (isNear(newX, newY, oldX, oldY)) {
                    xd = newX - x;
                    yd = newY - y;
                    // Each axis steps by -1, 0 or 1 until it matches, so a diagonal run ends in
                    // straight moves; from (0,0) to (2,1) this appends (1,1) then (2,1).
                    int xi = xd == 0 ? 0 : xd > 0 ? 1 : -1;
                    int yi = yd == 0 ? 0 : yd > 0 ? 1 : -1;
                    x += xi;
                    y += yi;
                    // Fill in every cell between the last one and the new one
                    while (true) {
                        if (x == newX && y == newY) {
                            break;
                        }
                        appendCell(x, y);
                        if (x != newX) {
                            x += xi;
                        }
                        if (y != newY) {
                            y += yi;
                        }
                    }
                    appendCell(newX, newY);
                    return;
                }
                return;
            }
            return;
        }
        appendCell(newX, newY);
    }

    /**
     * Compares the touch point in pixels with the centre of cell x,y at x*gap + gap/2, using a
     * radius of a third of gap. With gap 90, cell (1,2) centres at (135,225) and the point must
     * lie strictly less than 30 pixels away.
     */
    private boolean isNear(int x, int y, int oldX, int oldY) {
        int gap = OverlayConfig.instance.gap;
        int gap2 = gap / 2;
        x = (x * gap) + gap2;
        y = (y * gap) + gap2;
        oldX -= x;
        oldY -= y;
        gap = ((gap * 2) / 6);
        return ((oldX * oldX) + (oldY * oldY)) < (gap * gap);
    }

    // Each cell is stored as two characters, mirrored and offset from '0'
    private void appendCell(int x, int y) {
        x = this.size - x;
        y = this.size - y;
        this.pathBuilder.append((char) (x + '0'));
        this.pathBuilder.append((char) (y + '0'));
    }

    public void clearPath() {
        this.pathBuilder.setLength(0);
        // Point path back at the builder so drawing reads the cleared builder.
        this.path = this.pathBuilder;
    }

    private int cellAt(int index, CharSequence sequence) {
        return sequence.charAt(index) - '0';
    }

    private int cellAt(int index) {
        return cellAt(index, this.pathBuilder);
    }

    /**
     * Undoes the mirroring and scales by gap, giving unscaled grid units; with size 3 and gap 90,
     * a stored '1' gives 180.
     */
    private int cellPosition(int index) {
        return (this.size - cellAt(index, this.path)) * OverlayConfig.instance.gap;
    }

    /**
     * Uses the first cell of the path, not the last; an empty path gives 0.
     */
    int currentCell() {
        int i = 0;
        if (this.path.length() > 0) {
            // Subtracting '1' turns the first cell into (size-y-1)*size + (size-x-1). This matches
            // the index used for the dot colours. With size 3, cell (0,0) gives 8.
            i = (this.path.charAt(1) - '1') * this.size;
            i += this.path.charAt(0) - '1';
        }
        return i;
    }

    /**
     * True when y lies strictly inside the band of textSize units just above row*gap; with gap 90
     * and text size 20, row 1 covers 70 < y < 90.
     */
    boolean hitsRow(int y, int row) {
        int textSize = getTextSize();
        row *= OverlayConfig.instance.gap;
        row -= textSize;
        return row < y && y < row + textSize;
    }

    /**
     * Checks rows 1 to size, i.e. the band above each grid line after the first.
     */
    boolean hitsAnyRow(int y) {
        for (int row = 0; row < this.size; row++) {
            if (hitsRow(y, row + 1)) {
                return true;
            }
        }
        return false;
    }

    public void drawDots(Canvas canvas) {
        float cellX;
        int i, j;
        // Two characters per cell, so an odd trailing character is ignored.
        int cellCount = this.path.length() / 2;
        if (cellCount > 0) {
            int firstColor;
            i = 0;
            firstColor = currentCell();
            if (firstColor < 0) {
                firstColor = 0;
            }
            int x = cellPosition(0);
            int y = cellPosition(1);
            OverlayConfig.instance.paintBack.setColor(OverlayConfig.colorAt(firstColor));
            // The trail starts wide and narrows by a fixed step per segment. With gap 90,
            // threshold 500, padding 30 and three cells: start 90, step 10, segments 80 and 70,
            // end dot 60 across.
            int strokeWidth = OverlayConfig.instance.gap * 2 * OverlayConfig.instance.threshold / 1000;
            int padding = ((OverlayConfig.instance.padding * 2) * OverlayConfig.instance.threshold) / 1000 / cellCount;
            canvas.drawCircle(x, y, strokeWidth / 2, OverlayConfig.instance.paintBack);
            i = 1;
            while (i < cellCount) {
                strokeWidth -= padding;
                OverlayConfig.instance.paintBack.setStrokeWidth(strokeWidth);
                // Colours advance one index per cell from the first cell's index, so the start dot
                // matches the idle dot colour of that cell.
                OverlayConfig.instance.paintBack.setColor(OverlayConfig.colorAt(i + firstColor));
                int nextX = cellPosition(i * 2);
                int nextY = cellPosition((i * 2) + 1);
                canvas.drawLine(x, y, nextX, nextY, OverlayConfig.instance.paintBack);
                i++;
                y = nextY;
                x = nextX;
            }
            strokeWidth -= OverlayConfig.instance.padding / cellCount;
            // With a single cell the loop is skipped, and this end dot is drawn over the start dot
            // with the next colour.
            OverlayConfig.instance.paintBack.setColor(OverlayConfig.colorAt(i + firstColor));
            canvas.drawCircle(x, y, strokeWidth / 2, OverlayConfig.instance.paintBack);
        }
        float cellY = 0.0f;
        for (i = 0; i < this.size; i++) {
            cellX = 0.0f;
            float pressCircleSize = OverlayConfig.instance.radius * OverlayConfig.instance.pressCircleSize / 500.0f;
            for (j = 0; j < this.size; j++) {
                // Coloured dots and labels appear only when the builder exists and the path is
                // empty; the colour index is mirrored the same way as in currentCell.
                if (!(this.pathBuilder == null || cellCount != 0)) {
                    OverlayConfig.instance.paintBack.setColor(OverlayConfig.colorAt(((this.size - i) - 1) * this.size + ((this.size - j) - 1)));
                    canvas.drawCircle(cellX, cellY, 4.0f * pressCircleSize, OverlayConfig.instance.paintBack);
                    if (OverlayConfig.instance.pressFontSize > 50) {
                        OverlayConfig.instance.paint.setColor(OverlayConfig.colors[OverlayConfig.slotIndex(OverlayConfig.ColorSlot.PT)]);
                        OverlayConfig.instance.paint.setTextSize(getTextSize());
                        // Any failure while reading the activity's grid labels leaves that label
                        // out and drawing goes on.
                        try {
                            if (this.activity.grid[i][j] != null) {
                                canvas.drawText(this.activity.grid[i][j], cellX, OverlayConfig.instance.padding + cellY, OverlayConfig.instance.paint);
                            }
                        } catch (Throwable th) {
                        }
                    }
                }
                // The white ring and black centre are drawn for every cell, whether or not a trail
                // exists.
                OverlayConfig.instance.paintBack.setColor(Color.WHITE);
                canvas.drawCircle(cellX, cellY, 2.0f * pressCircleSize, OverlayConfig.instance.paintBack);
                OverlayConfig.instance.paintBack.setColor(Color.BLACK);
                canvas.drawCircle(cellX, cellY, pressCircleSize, OverlayConfig.instance.paintBack);
                cellX += OverlayConfig.instance.gap;
            }
            cellY += OverlayConfig.instance.gap;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        Rect bounds = getBounds();
        float height = bounds.height();
        // The scale fits size*gap units into the bounds height, and the grid is then offset by
        // padding in scaled units.
        height /= OverlayConfig.instance.gap * this.size;
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(height, height);
        canvas.translate(OverlayConfig.instance.padding, OverlayConfig.instance.padding);
        // paintBack is shared, so the filter is cleared after the pass to keep it out of other
        // drawing that uses the same paint.
        OverlayConfig.instance.paintBack.setColorFilter(this.colorFilter);
        drawDots(canvas);
        OverlayConfig.instance.paintBack.setColorFilter(null);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    /**
     * The string must use the same two-character mirrored encoding that appendCell writes.
     */
    public void setPath(String str) {
        this.pathBuilder.setLength(0);
        this.pathBuilder.append(str);
    }

    public int getTextSize() {
        // For example, padding 30 and pressFontSize 100 give 3000 / 1500 = 2.
        return (OverlayConfig.instance.padding * OverlayConfig.instance.pressFontSize) / 1500;
    }
}
