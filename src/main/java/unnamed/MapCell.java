/*
 * Places static map tiles as entities. addCell loads each tile image once into a shared cache
 * keyed by image index, then appends a cell anchored at its bottom edge to the canvas entity list.
 * paint looks the image up again, converts the cell to screen coordinates using the map scroll,
 * and skips cells that lie wholly off screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCell extends GameObject {
    public int width;
    public int height;
    public int screenX;
    public int screenY;
    public int transform;

    public static Hashtable imageCache;
    public Integer imageId;

    static {
        MapCell.imageCache = new Hashtable();
    }

    public static void addCell(final int imageIndex, final int x, final int y, final int transform) {
        final Integer key = new Integer(imageIndex);
        Image image;
        if (!imageCache.containsKey(key)) {
            image = GameUtils.loadEncryptedImage("/map/cell/" + imageIndex);
            imageCache.put(key, image);
        } else {
            image = (Image) MapCell.imageCache.get(key);
        }
        // y is stored as the bottom edge, which is the top y plus the image height, and paint
        // undoes this by subtracting height. For example, y 100 with height 32 is stored as 132.
        final MapCell cell = new MapCell(key, x, y + image.getHeight(), transform);
        cell.width = image.getWidth();
        cell.height = image.getHeight();
        GameCanvas.entities.addElement(cell);
    }

    private MapCell(final Integer imageId, final int x, final int y, final int transform) {
        super();
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.imageId = imageId;
    }

    public final void paint(final Graphics g) {
        final Image image = (Image) imageCache.get(imageId);
        if (image != null) {
            screenX = x - GameCanvas.map.scrollX;
            screenY = y - GameCanvas.map.scrollY - height;
            // Skips any cell with no visible pixel; for example, screenX -40 with width 40 ends at
            // 0 and is not drawn.
            if (screenX + width <= 0 || screenY + height <= 0
                    || screenX >= GameCanvas.instance.screenWidth || screenY >= GameCanvas.instance.screenHeight) {
                return;
            }
            GameUtils.drawImageRegion(g, image, screenX, screenY, 0, 0, width, height, transform);
        }
    }


    public final void update() {
    }
}
