/*
 * Draws one sprite frame. It takes a packed source rectangle from the sheet's region table and
 * copies that part of the sheet to a base position plus this frame's offset, using the frame's
 * transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CellFrame {
    public int offsetX;
    public int offsetY;
    public int transform;

    public int region;
    public AnimationSet sheet;

    public final void paint(final Graphics g, final int baseX, final int baseY) {
        // each entry packs the source x, y, width and height as 16-bit fields of one long
        final short sourceX = (short) ((sheet.regions[region] & 0xFFFF000000000000L) >> 48);
        final short sourceY = (short) ((sheet.regions[region] & 0xFFFF00000000L) >> 32);
        final short sourceWidth = (short) ((sheet.regions[region] & 0xFFFF0000L) >> 16);
        final short sourceHeight = (short) ((sheet.regions[region] & 0xFFFFL) >> 0);
        GameUtils.drawImageRegion(g, sheet.sheet,
                baseX + offsetX, baseY + offsetY, sourceX, sourceY, sourceWidth, sourceHeight, transform);
    }
}
