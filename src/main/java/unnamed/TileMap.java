package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  public int[][] tiles;
  public int rows;
  public int cols;
  public int tileSize;
  public int scrollX;
  public int scrollY;
  public int mapWidthPx;
  public int mapHeightPx;
  public int mapId;
  public int centerOffset;
  public Image tileSheet;
  public String mapName;
  public int cachedLeft;
  public int cachedTop;
  public int cachedRight;
  public int cachedBottom;
  public Image buffer;
  public Graphics bufferGraphics;
  public int viewWidth;
  public int viewHeight;
  
  public TileMap()
  {
    centerOffset = (GameCanvas.instance.screenWidth / 2);
    mapName = "NoName";
  }
  
  public final void saveMap()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(mapId);
    out.writeInt(scrollX);
    out.writeInt(scrollY);
    out.writeInt(GameCanvas.player.getCellX());
    out.writeInt(GameCanvas.player.getCellY());
    out.writeInt(GameCanvas.player.direction);
    GameUtils.accessRecordStore(false, bytes.toByteArray(), "map");
  }
  
  public static void loadSavedMap()
    throws Exception
  {
    byte[] data;
    if ((data = GameUtils.accessRecordStore(true, null, "map")) == null) {
      throw new Exception();
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    int[] spawn = new int[6];
    spawn[0] = in.readInt();
    spawn[1] = in.readInt();
    spawn[2] = in.readInt();
    spawn[3] = in.readInt();
    spawn[4] = in.readInt();
    spawn[5] = in.readInt();
    GameCanvas.instance.spawnData = spawn;
  }
  
  private void initBuffer()
  {
    scrollX = (scrollY = 0);
    mapWidthPx = (cols << 4);
    mapHeightPx = (rows << 4);
    tileSize = 16;
    viewWidth = GameCanvas.instance.screenWidth;
    // View height rounded up to whole tiles
    viewHeight = (GameCanvas.instance.screenHeight + tileSize - 1 >> 4 << 4);
    if (buffer == null)
    {
      buffer = Image.createImage((viewWidth + tileSize - 1 >> 4 << 4) + tileSize, viewHeight + tileSize);
      bufferGraphics = buffer.getGraphics();
    }
    initTileCache();
  }
  
  public final void loadMapById(int id)
  {
    mapId = id;
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(id).append(".map").toString()));
      short s = in.readShort();
      // A negative header means the map carries its own name and tile sheet
      if (s < 0)
      {
        mapName = GameUtils.readUtf16String(in);
        tileSheet = GameUtils.loadImage(new StringBuffer().append("/map/").append(GameUtils.readUtf16String(in)).toString());
      }
      cols = in.readShort();
      rows = in.readShort();
      tileSize = in.readByte();
      tileSize = in.readByte();
      tiles = new int[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          tiles[i][j] = in.readInt();
        }
      }
      short objectCount = in.readShort();
      for (int k = 0; k < objectCount; k++)
      {
        byte type = in.readByte();
        byte transform = in.readByte();
        s = in.readShort();
        short y = in.readShort();
        if (type == 25)
        {
          if (!GameCanvas.instance.fromIntro) {
            GameCanvas.entities.addElement(new Chest(s, y));
          }
        }
        else {
          MapCell.addCell(type, s, y, transform);
        }
      }
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    initBuffer();
  }
  
  public final void drawTiles(Graphics g, int layer)
  {
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }
    if (scrollX > mapWidthPx - GameCanvas.instance.screenWidth) {
      scrollX = (mapWidthPx - GameCanvas.instance.screenWidth);
    }
    if (scrollY > mapHeightPx - GameCanvas.instance.screenHeight) {
      scrollY = (mapHeightPx - GameCanvas.instance.screenHeight);
    }
    int firstCol = scrollX >> 4;
    int firstRow = scrollY >> 4;
    if (firstCol < 0) {
      firstCol = 0;
    }
    if (firstRow < 0) {
      firstRow = 0;
    }
    int endCol = firstCol + (GameCanvas.instance.screenWidth >> 4) + 1;
    int endRow = firstRow + (GameCanvas.instance.screenHeight >> 4) + 1;
    for (int row = firstRow; (row < endRow) && (row < rows); row++) {
      for (int col = firstCol; (col < endCol) && (col < cols); col++)
      {
        int tile;
        if ((tile = tiles[row][col]) != 0)
        {
          int x = (col << 4) - scrollX;
          int y = (row << 4) - scrollY;
          int index;
          int transform;
          // Layer 1 uses the second byte as tile index, other layers the low byte
          if (layer == 1)
          {
            index = ((tile & 0xFF00) >> 8) - 1;
            transform = (tile & 0x70000000) >> 28;
          }
          else
          {
            transform = (tile & 0xF000000) >> 24;
            index = (tile & 0xFF) - 1;
          }
          if (index > -1) {
            GameUtils.drawImageRegion(g, tileSheet, x, y, index << 4, 0, 16, 16, transform);
          }
        }
      }
    }
  }
  
  private void clipAndDraw(Graphics g, int sourceX, int sourceY, int width, int height, int x, int y)
  {
    g.setClip(x, y, width, height);
    g.drawImage(buffer, x - sourceX, y - sourceY, 0);
  }
  
  /**
   * Draws the view from the wrap-around tile buffer, first filling in any
   * tile columns or rows that scrolled into view.
   */
  public final synchronized void paint(Graphics g)
  {
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }
    if (scrollX > mapWidthPx - viewWidth) {
      scrollX = (mapWidthPx - viewWidth);
    }
    if (scrollY > mapHeightPx - viewHeight) {
      scrollY = (mapHeightPx - viewHeight);
    }
    int left = scrollX >> 4;
    int top = scrollY >> 4;
    int right = scrollX + viewWidth >> 4;
    int bottom = scrollY + viewHeight >> 4;
    if ((left != cachedLeft) || (right != cachedRight))
    {
      if (right > cachedRight) {
        fillTileRange(cachedRight + 1, top, right, bottom);
      } else if (left < cachedLeft) {
        fillTileRange(left, top, cachedLeft - 1, bottom);
      }
      cachedLeft = left;
      cachedRight = right;
    }
    if ((top != cachedTop) || (bottom != cachedBottom))
    {
      if (bottom > cachedBottom) {
        fillTileRange(left, cachedBottom + 1, right, bottom);
      } else if (top < cachedTop) {
        fillTileRange(left, top, right, cachedTop - 1);
      }
      cachedTop = top;
      cachedBottom = bottom;
    }
    int bufferWidth = buffer.getWidth();
    int bufferHeight = buffer.getHeight();
    int startX = scrollX % bufferWidth;
    int startY = scrollY % bufferHeight;
    int endX = (scrollX + viewWidth) % bufferWidth;
    int endY = (scrollY + viewHeight) % bufferHeight;
    int noWrapX = startX <= endX ? 1 : 0;
    int noWrapY = startY <= endY ? 1 : 0;
    if ((noWrapX != 0) && (noWrapY != 0))
    {
      clipAndDraw(g, startX, startY, viewWidth, viewHeight, 0, 0);
    }
    else if (noWrapY != 0)
    {
      int firstWidth = bufferWidth - startX;
      clipAndDraw(g, startX, startY, firstWidth, viewHeight, 0, 0);
      clipAndDraw(g, 0, startY, endX, viewHeight, firstWidth, 0);
    }
    else if (noWrapX != 0)
    {
      int firstHeight = bufferHeight - startY;
      clipAndDraw(g, startX, startY, viewWidth, firstHeight, 0, 0);
      clipAndDraw(g, startX, 0, viewWidth, endY, 0, firstHeight);
    }
    else
    {
      int firstWidth = bufferWidth - startX;
      int firstHeight = bufferHeight - startY;
      clipAndDraw(g, startX, startY, firstWidth, firstHeight, 0, 0);
      clipAndDraw(g, 0, startY, endX, firstHeight, firstWidth, 0);
      clipAndDraw(g, startX, 0, firstWidth, endY, 0, firstHeight);
      clipAndDraw(g, 0, 0, endX, endY, firstWidth, firstHeight);
    }
  }
  
  public final void followTarget()
  {
    if (GameCanvas.instance.state == 17) {
      return;
    }
    switch (GameCanvas.player.direction)
    {
    case 3: 
      if (scrollX < GameCanvas.player.x - centerOffset) {
        scrollX += (GameCanvas.player.x - centerOffset - scrollX >> 2);
      }
      break;
    case 2: 
      if (scrollX > GameCanvas.player.x - (GameCanvas.instance.screenWidth - centerOffset)) {
        scrollX -= (scrollX - (GameCanvas.player.x - (GameCanvas.instance.screenWidth - centerOffset)) >> 2);
      }
      break;
    case 1: 
      if (scrollY < GameCanvas.player.y - centerOffset) {
        scrollY += (GameCanvas.player.y - centerOffset - scrollY >> 2);
      }
      break;
    case 0: 
      if (scrollY > GameCanvas.player.y - (GameCanvas.instance.screenHeight - centerOffset)) {
        scrollY -= (scrollY - (GameCanvas.player.y - (GameCanvas.instance.screenHeight - centerOffset)) >> 2);
      }
      break;
    }
  }
  
  private void initTileCache()
  {
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }
    if (scrollX > mapWidthPx - viewWidth) {
      scrollX = (mapWidthPx - viewWidth);
    }
    if (scrollY > mapHeightPx - viewHeight) {
      scrollY = (mapHeightPx - viewHeight);
    }
    cachedLeft = (scrollX >> 4);
    cachedTop = (scrollY >> 4);
    cachedRight = (scrollX + viewWidth >> 4);
    cachedBottom = (scrollY + viewHeight >> 4);
    fillTileRange(cachedLeft, cachedTop, cachedRight, cachedBottom);
  }
  
  private void fillTileRange(int left, int top, int right, int bottom)
  {
    if (left < 0) {
      left = 0;
    }
    if (top < 0) {
      top = 0;
    }
    int bufferCols = buffer.getWidth() >> 4;
    int bufferRows = buffer.getHeight() >> 4;
    for (int row = top; (row <= bottom) && (row < rows); row++) {
      for (int col = left; (col <= right) && (col < cols); col++)
      {
        int tile;
        if ((tile = tiles[row][col]) != 0)
        {
          int transform = (tile & 0xF000000) >> 24;
          int index;
          if ((index = (tile & 0xFF) - 1) > -1)
          {
            // Tiles wrap around inside the buffer
            int x = col % bufferCols << 4;
            int y = row % bufferRows << 4;
            GameUtils.drawImageRegion(bufferGraphics, tileSheet, x, y, index << 4, 0, tileSize, tileSize, transform);
          }
        }
      }
    }
  }
}
