/*
 * Loads a tile map from a binary resource. The resource holds a header, a list of tile sheets,
 * animation records, one grid that fills both the base and overlay layers, and a top layer grid.
 * drawBase steps the tile animations, works out which tiles are visible, stores that window in
 * viewport and draws the base layer. drawOverlay reuses that viewport, so it must run after
 * drawBase in each frame. Scroll values and actor positions are in 1/256 pixel units.
 * computeViewport centres a position on screen and clamps it to the map edges.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    public byte version;
    public byte mapCols;
    public byte mapRows;
    public byte tileCount;
    public byte animCount;
    /**
     * First tile slot rewritten by animations: slot animOffset + i holds the current frame of
     * animation i.
     */
    public byte animOffset;
    public byte[] animBase;
    public byte[] animLength;
    public byte[] animFrame;
    /**
     * Unsigned 16-bit period per animation. The timer gains 256 on each drawBase call.
     */
    public char[] animPeriod;
    public char[] animTimer;
    /**
     * Indexed [column][row], like the other layers.
     */
    public byte[][] baseLayer;
    /**
     * -1 marks a cell with no overlay tile.
     */
    public byte[][] overlayLayer;
    public byte[][] topLayer;
    public Image[] tiles;
    /**
     * In 1/256 pixel units. Shifting right by 8 gives pixels.
     */
    public int scrollX;
    public int scrollY;
    /**
     * {startCol, startRow, colCount, rowCount} from the last drawBase.
     */
    public int[] viewport;
    
    public TileMap(final String s) {
        DataInputStream dataInputStream = null;
        // The loading flag covers the parse and is cleared even after a failure, because the catch
        // absorbs every exception.
        GameCanvas.loading = true;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.getResource(s)));
            GameCanvas.repaintNow();
            this.version = dataInputStream.readByte();
            this.mapCols = dataInputStream.readByte();
            this.mapRows = dataInputStream.readByte();
            this.tileCount = dataInputStream.readByte();
            final byte sheetCount = dataInputStream.readByte();
            this.tiles = new Image[this.tileCount];
            int i = 0;
            // Each sheet record gives an id that names "/id.png", a tile count and then tile
            // indices in reading order. With an 88 pixel sheet there are 4 columns, so index 6 is
            // cut at x 44, y 16.
            for (int j = 0; j < sheetCount; ++j) {
                final byte sheetId = dataInputStream.readByte();
                final Image sheet = GameCanvas.loadImage(new StringBuffer().append("/").append(sheetId).append(".png").toString());
                final byte sheetTiles = dataInputStream.readByte();
                final int sheetCols = sheet.getWidth() / 22;
                for (int k = 0; k < sheetTiles; ++k) {
                    final byte tileIndex = dataInputStream.readByte();
                    this.tiles[i] = Image.createImage(sheet, 22 * (tileIndex % sheetCols), 16 * (tileIndex / sheetCols), 22, 16, 0);
                    ++i;
                }
            }
            // Slots not filled by any sheet stay null. drawBase skips null base tiles.
            while (i < this.tileCount) {
                this.tiles[i] = null;
                ++i;
            }
            this.animCount = dataInputStream.readByte();
            this.animOffset = dataInputStream.readByte();
            this.animBase = new byte[this.animCount];
            this.animLength = new byte[this.animCount];
            this.animFrame = new byte[this.animCount];
            this.animPeriod = new char[this.animCount];
            this.animTimer = new char[this.animCount];
            for (int l = 0; l < this.animCount; ++l) {
                this.animBase[l] = dataInputStream.readByte();
                this.animLength[l] = dataInputStream.readByte();
                this.animFrame[l] = 0;
                // The period is stored low byte first. readByte is signed, so 256 is added back:
                // bytes -16 and 2 give 240 | 2 << 8 = 752.
                int periodLow = dataInputStream.readByte();
                int periodHigh = dataInputStream.readByte();
                if (periodLow < 0) {
                    periodLow += 256;
                }
                if (periodHigh < 0) {
                    periodHigh += 256;
                }
                this.animPeriod[l] = (char)(periodLow | periodHigh << 8);
                // The timer starts at the period, so the first drawBase at once advances to frame
                // 1 and fills the slot.
                this.animTimer[l] = this.animPeriod[l];
            }
            // A non-negative cell is a base tile with no overlay. A negative cell puts the ground
            // tile beneath an overlay tile numbered cell + 128, so -126 gives overlay 2.
            final byte groundTile = dataInputStream.readByte();
            this.baseLayer = new byte[this.mapCols][this.mapRows];
            this.overlayLayer = new byte[this.mapCols][this.mapRows];
            byte cell = 0;
            for (int col = 0; col < this.mapCols; ++col) {
                for (int row = 0; row < this.mapRows; ++row) {
                    cell = dataInputStream.readByte();
                    // negative cells put a tile over the ground tile
                    if (cell < 0) {
                        this.baseLayer[col][row] = groundTile;
                        this.overlayLayer[col][row] = (byte)(cell + 128);
                    }
                    else {
                        this.baseLayer[col][row] = cell;
                        this.overlayLayer[col][row] = -1;
                    }
                }
            }
            this.topLayer = new byte[this.mapCols][this.mapRows];
            for (int col = 0; col < this.mapCols; ++col) {
                for (int row = 0; row < this.mapRows; ++row) {
                    this.topLayer[col][row] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            // Errors are only logged, and the fields read before the failure stay as they are.
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("Error: cannot read ").append(s).toString());
        }
        GameCanvas.loading = false;
    }
    
    public void drawBase(final Graphics graphics) {
        for (int i = 0; i < this.animCount; ++i) {
            // A frame changes once the timer reaches the period. With period 512 the timer goes 0,
            // 256, 512 and then resets, so a frame lasts three calls.
            if ((int)this.animTimer[i] < (int)this.animPeriod[i]) {
                this.animTimer[i] += '\u0100';
            }
            else {
                this.animTimer[i] = '\0';
                ++this.animFrame[i];
                if ((int)this.animFrame[i] >= (int)this.animLength[i]) {
                    this.animFrame[i] = 0;
                }
                // Copies the chosen frame's image into the animation's slot, so the layers keep
                // their indices while the picture changes.
                this.tiles[i + this.animOffset] = this.tiles[this.animBase[i] + this.animFrame[i]];
            }
        }
        int startCol;
        int colCount;
        // When the map is at least as wide as the screen, drawing starts at the scrolled column.
        // It covers the screen's column count plus 2 for partly visible tiles, cut back to the
        // map's edge: a 176 pixel screen gives 8 + 2 = 10 columns. Otherwise the whole width is
        // drawn.
        if (GameCanvas.screenWidth <= 22 * this.mapCols) {
            startCol = (this.scrollX >> 8) / 22;
            colCount = GameCanvas.screenWidth / 22 + 2;
            while (startCol + colCount > this.mapCols) {
                --colCount;
            }
        }
        else {
            startCol = 0;
            colCount = this.mapCols;
        }
        int startRow;
        int rowCount;
        if (GameCanvas.screenHeight <= 16 * this.mapRows) {
            startRow = (this.scrollY >> 8) / 16;
            rowCount = GameCanvas.screenHeight / 16 + 2;
            while (startRow + rowCount > this.mapRows) {
                --rowCount;
            }
        }
        else {
            startRow = 0;
            rowCount = this.mapRows;
        }
        this.viewport = new int[] { startCol, startRow, colCount, rowCount };
        final int offsetX = this.scrollX >> 8;
        final int offsetY = this.scrollY >> 8;
        for (int j = this.viewport[0]; j < this.viewport[0] + this.viewport[2]; ++j) {
            for (int k = this.viewport[1]; k < this.viewport[1] + this.viewport[3]; ++k) {
                final byte b = this.baseLayer[j][k];
                // Skips cells marked -1 and slots no sheet filled.
                if (b != -1 && this.tiles[b] != null) {
                    graphics.drawImage(this.tiles[b], j * 22 - offsetX, k * 16 - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Relies on the viewport set by the last drawBase call.
     */
    public void drawOverlay(final Graphics graphics) {
        final int offsetX = this.scrollX >> 8;
        final int offsetY = this.scrollY >> 8;
        for (int i = this.viewport[0]; i < this.viewport[0] + this.viewport[2]; ++i) {
            for (int j = this.viewport[1]; j < this.viewport[1] + this.viewport[3]; ++j) {
                final byte b = this.overlayLayer[i][j];
                if (b != -1) {
                    graphics.drawImage(this.tiles[b], i * 22 - offsetX, j * 16 - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Takes and returns 1/256 pixel values. screenWidth << 7 is half the screen width in those
     * units, so left = posX - half centres the position. Left is clamped to 0 and to the map's
     * right edge. A map narrower than the screen gets a negative left of half the difference: 6
     * columns (132 pixels) on a 176 pixel screen gives (132 - 176) << 7, which is -22 pixels. The
     * vertical case works the same way with 16 pixel rows.
     */
    public int[] computeViewport(final int posX, final int posY) {
        int left;
        if (GameCanvas.screenWidth > 22 * this.mapCols) {
            left = 22 * this.mapCols - GameCanvas.screenWidth << 7;
        }
        else if (posX <= GameCanvas.screenWidth << 7) {
            left = 0;
        }
        else if (posX >= (22 * this.mapCols << 8) - (GameCanvas.screenWidth << 7)) {
            left = 22 * this.mapCols - GameCanvas.screenWidth << 8;
        }
        else {
            left = posX - (GameCanvas.screenWidth << 7);
        }
        int top;
        if (GameCanvas.screenHeight > 16 * this.mapRows) {
            top = 16 * this.mapRows - GameCanvas.screenHeight << 7;
        }
        else if (posY <= GameCanvas.screenHeight << 7) {
            top = 0;
        }
        else if (posY >= (16 * this.mapRows << 8) - (GameCanvas.screenHeight << 7)) {
            top = 16 * this.mapRows - GameCanvas.screenHeight << 8;
        }
        else {
            top = posY - (GameCanvas.screenHeight << 7);
        }
        final int[] array = new int[2];
        array[0] = left;
        array[1] = top;
        return array;
    }
    
    /**
     * Moves the scroll straight to the centred, clamped view, with no easing.
     */
    public void followActor(final Sprite sprite) {
        final int[] computeViewport = this.computeViewport(sprite.posX, sprite.posY);
        this.scrollX = computeViewport[0];
        this.scrollY = computeViewport[1];
    }
}
