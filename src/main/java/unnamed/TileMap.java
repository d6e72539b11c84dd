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
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    localDataOutputStream.writeInt(mapId);
    localDataOutputStream.writeInt(scrollX);
    localDataOutputStream.writeInt(scrollY);
    localDataOutputStream.writeInt(GameCanvas.player.getCellX());
    localDataOutputStream.writeInt(GameCanvas.player.getCellY());
    localDataOutputStream.writeInt(GameCanvas.player.direction);
    GameUtils.accessRecordStore(false, localByteArrayOutputStream.toByteArray(), "map");
  }
  
  public static void loadSavedMap()
    throws Exception
  {
    byte[] arrayOfByte;
    if ((arrayOfByte = GameUtils.accessRecordStore(true, null, "map")) == null) {
      throw new Exception();
    }
    ByteArrayInputStream localByteArrayInputStream;
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte));
    int[] arrayOfInt = new int[6];
    arrayOfInt[0] = localDataInputStream.readInt();
    arrayOfInt[1] = localDataInputStream.readInt();
    arrayOfInt[2] = localDataInputStream.readInt();
    arrayOfInt[3] = localDataInputStream.readInt();
    arrayOfInt[4] = localDataInputStream.readInt();
    arrayOfInt[5] = localDataInputStream.readInt();
    GameCanvas.instance.spawnData = arrayOfInt;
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
  
  public final void loadMapById(int paramInt)
  {
    mapId = paramInt;
    try
    {
      DataInputStream localDataInputStream;
      short s = (localDataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(paramInt).append(".map").toString()))).readShort();
      // A negative header means the map carries its own name and tile sheet
      if (s < 0)
      {
        mapName = GameUtils.readUtf16String(localDataInputStream);
        String str;
        tileSheet = GameUtils.loadImage(new StringBuffer().append("/map/").append(str = GameUtils.readUtf16String(localDataInputStream)).toString());
      }
      cols = localDataInputStream.readShort();
      rows = localDataInputStream.readShort();
      tileSize = localDataInputStream.readByte();
      tileSize = localDataInputStream.readByte();
      tiles = new int[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          tiles[i][j] = localDataInputStream.readInt();
        }
      }
      short s1 = localDataInputStream.readShort();
      for (int k = 0; k < s1; k++)
      {
        byte b = localDataInputStream.readByte();
        byte m = localDataInputStream.readByte();
        s = localDataInputStream.readShort();
        short n = localDataInputStream.readShort();
        if (b == 25)
        {
          if (!GameCanvas.instance.fromIntro) {
            GameCanvas.entities.addElement(new Chest(s, n));
          }
        }
        else {
          MapCell.addCell(b, s, n, m);
        }
      }
      localDataInputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    initBuffer();
  }
  
  public final void drawTiles(Graphics paramGraphics, int paramInt)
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
    int i = scrollX >> 4;
    int j = scrollY >> 4;
    if (i < 0) {
      i = 0;
    }
    if (j < 0) {
      j = 0;
    }
    int k = i + (GameCanvas.instance.screenWidth >> 4) + 1;
    int m = j + (GameCanvas.instance.screenHeight >> 4) + 1;
    for (int n = j; (n < m) && (n < rows); n++) {
      for (int i1 = i; (i1 < k) && (i1 < cols); i1++)
      {
        int i2;
        if ((i2 = tiles[n][i1]) != 0)
        {
          int i3 = (i1 << 4) - scrollX;
          int i4 = (n << 4) - scrollY;
          int i5;
          int i6;
          // Layer 1 uses the second byte as tile index, other layers the low byte
          if (paramInt == 1)
          {
            i5 = ((i2 & 0xFF00) >> 8) - 1;
            i6 = (i2 & 0x70000000) >> 28;
          }
          else
          {
            i6 = (i2 & 0xF000000) >> 24;
            i5 = (i2 & 0xFF) - 1;
          }
          if (i5 > -1) {
            GameUtils.drawImageRegion(paramGraphics, tileSheet, i3, i4, i5 << 4, 0, 16, 16, i6);
          }
        }
      }
    }
  }
  
  private void clipAndDraw(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    paramGraphics.setClip(paramInt5, paramInt6, paramInt3, paramInt4);
    paramGraphics.drawImage(buffer, paramInt5 - paramInt1, paramInt6 - paramInt2, 0);
  }
  
  /**
   * Draws the view from the wrap-around tile buffer, first filling in any
   * tile columns or rows that scrolled into view.
   */
  public final synchronized void paint(Graphics paramGraphics)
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
    int i = scrollX >> 4;
    int j = scrollY >> 4;
    int k = scrollX + viewWidth >> 4;
    int m = scrollY + viewHeight >> 4;
    if ((i != cachedLeft) || (k != cachedRight))
    {
      if (k > cachedRight) {
        fillTileRange(cachedRight + 1, j, k, m);
      } else if (i < cachedLeft) {
        fillTileRange(i, j, cachedLeft - 1, m);
      }
      cachedLeft = i;
      cachedRight = k;
    }
    if ((j != cachedTop) || (m != cachedBottom))
    {
      if (m > cachedBottom) {
        fillTileRange(i, cachedBottom + 1, k, m);
      } else if (j < cachedTop) {
        fillTileRange(i, j, k, cachedTop - 1);
      }
      cachedTop = j;
      cachedBottom = m;
    }
    int n = buffer.getWidth();
    int i1 = buffer.getHeight();
    int i2 = scrollX % n;
    int i3 = scrollY % i1;
    int i4 = (scrollX + viewWidth) % n;
    int i5 = (scrollY + viewHeight) % i1;
    int i6 = i2 <= i4 ? 1 : 0;
    int i7 = i3 <= i5 ? 1 : 0;
    if ((i6 != 0) && (i7 != 0))
    {
      clipAndDraw(paramGraphics, i2, i3, viewWidth, viewHeight, 0, 0);
    }
    else if (i7 != 0)
    {
      int i10 = n - i2;
      clipAndDraw(paramGraphics, i2, i3, i10, viewHeight, 0, 0);
      clipAndDraw(paramGraphics, 0, i3, i4, viewHeight, i10, 0);
    }
    else if (i6 != 0)
    {
      int i8 = i1 - i3;
      clipAndDraw(paramGraphics, i2, i3, viewWidth, i8, 0, 0);
      clipAndDraw(paramGraphics, i2, 0, viewWidth, i5, 0, i8);
    }
    else
    {
      int i9 = n - i2;
      int i10 = i1 - i3;
      clipAndDraw(paramGraphics, i2, i3, i9, i10, 0, 0);
      clipAndDraw(paramGraphics, 0, i3, i4, i10, i9, 0);
      clipAndDraw(paramGraphics, i2, 0, i9, i5, 0, i10);
      clipAndDraw(paramGraphics, 0, 0, i4, i5, i9, i10);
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
  
  private void fillTileRange(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramInt1 < 0) {
      paramInt1 = 0;
    }
    if (paramInt2 < 0) {
      paramInt2 = 0;
    }
    int i = buffer.getWidth() >> 4;
    int j = buffer.getHeight() >> 4;
    for (int k = paramInt2; (k <= paramInt4) && (k < rows); k++) {
      for (int m = paramInt1; (m <= paramInt3) && (m < cols); m++)
      {
        int n;
        if ((n = tiles[k][m]) != 0)
        {
          int i1 = (n & 0xF000000) >> 24;
          int i2;
          if ((i2 = (n & 0xFF) - 1) > -1)
          {
            // Tiles wrap around inside the buffer
            int i3 = m % i << 4;
            int i4 = k % j << 4;
            GameUtils.drawImageRegion(bufferGraphics, tileSheet, i3, i4, i2 << 4, 0, tileSize, tileSize, i1);
          }
        }
      }
    }
  }
}
