/*
 * Renders a diagonal tile map. fillViewWindow fills cellIndex, a 34 by 7 window of map cell
 * numbers placed around the player. renderMap draws that window into an off-screen image, ground
 * first and then the count and kind layers. Two images alternate: scrollMap renders into the
 * hidden one, shifts the scroll offset and swaps them, and paint copies the visible one to the
 * screen before drawing animated cells. drawForeground and paintAnimated draw straight onto the
 * screen at coordinates that line up with the buffer copy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapData
implements Constants {
    /**
     * Each view row walks one map diagonal, and odd view rows sit half a tile to the right.
     */
    int viewRows = 34;
    int rowHeight;
    int tileWidth;
    public int scrollX;
    public int scrollY;
    int originX;
    int originY;
    int bufferWidth;
    int bufferHeight;
    static boolean needsRedraw = false;
    static boolean showOverlay = false;
    static int tickCount = 0;
    static int phaseCount = 0;
    /**
     * These are the view row and column of the player's own cell: with these values,
     * fillViewWindow puts the player's map cell at cellIndex[12][3].
     */
    static int playerViewCol = 3;
    static int playerViewRow = 12;
    int[][] cellIndex;
    /**
     * Sheet 0 frames used for ground flags 1 to 4 when the map's edge style is 1.
     */
    byte[] edgeFrames = new byte[]{4, 8, 7, 9};
    Graphics bufferGraphicsA;
    Graphics bufferGraphicsB;
    Image bufferImageA;
    Image bufferImageB;
    int activeBuffer;
    static byte[][] cellFlags;
    static byte[][] cellEvents;
    static byte[][] cellKinds;
    static byte[][] cellCounts;
    GameCanvas canvas;
    int viewCols;
    /**
     * Sheets by role: 0 and 1 are ground, 2 to 7 the count layer, and 8 to 10 the kind layer.
     */
    static AnimSprite[] sprites;
    int runningCount;
    byte animFrame;
    int runningSum;

    public MapData(GameCanvas canvas) {
        this.runningCount = 0;
        this.viewCols = 7;
        this.animFrame = 0;
        this.runningSum = 0;
        this.canvas = canvas;
        this.scrollX = -6;
        this.scrollY = 0;
        this.tileWidth = 42;
        this.rowHeight = 20;
        this.activeBuffer = 0;
        this.bufferWidth = 300;
        this.bufferHeight = 320;
        this.cellIndex = new int[this.viewRows][this.viewCols];
        if (this.bufferImageA == null) {
            this.bufferImageA = Image.createImage(this.bufferWidth, this.bufferHeight);
        }
        if (this.bufferImageB == null) {
            this.bufferImageB = Image.createImage(this.bufferWidth, this.bufferHeight);
        }
        this.bufferGraphicsA = this.bufferImageA.getGraphics();
        this.bufferGraphicsB = this.bufferImageB.getGraphics();
        this.setOrigin(-16, -8);
        MapData.sprites = new AnimSprite[11];
    }

    /**
     * Returns the running total of column 4 of sceneTable over the first limit+1 sheets named in
     * row 1 of the current map's layout. Callers use these totals as boundaries between sheets 2
     * to 7; for example, totals 5 and 9 send counts 1 to 5 to sheet 2 and counts 6 to 9 to sheet
     * 3.
     */
    int sumSceneFrames(int limit) {
        this.runningCount = 0;
        for (int i = 0; i <= limit; ++i) {
            this.runningCount+= GameCanvas.sceneTable[GameCanvas.mapLayout[GameCanvas.currentMap][1][i]][4];
        }
        return this.runningCount;
    }

    // cells outside the map are marked with -1
    private void fillTileIndices(int startRow, int startCol, int rowOffset, int[][] targetArray) {
        // View column k holds map cell (startRow+k, startCol-k) as row*mapColumns+col; for
        // example, startRow 5, startCol 8 and mapColumns 20 give 7*20+6 = 146 at k = 2.
        for (int i = 0; i < this.viewCols; ++i) {
            if (startRow + i < 0 || startCol - i < 0 || startRow + i >= GameCanvas.mapRows || startCol - i >= GameCanvas.mapColumns) {
                targetArray[rowOffset][i] = -1;
                continue;
            }
            targetArray[rowOffset][i] = (startRow + i) * GameCanvas.mapColumns + (startCol - i);
        }
    }

    /**
     * Splits idx into map row idx/mapColumns and column idx%mapColumns. Any index outside the map,
     * including the -1 marker, reads as 0, so such cells count as empty.
     */
    public static byte getCellCount(int idx) {
        if (MapData.inBounds(idx)) {
            return cellCounts[idx / GameCanvas.mapColumns][idx % GameCanvas.mapColumns];
        }
        return 0;
    }

    private static byte getCellKind(int idx) {
        if (MapData.inBounds(idx)) {
            return cellKinds[idx / GameCanvas.mapColumns][idx % GameCanvas.mapColumns];
        }
        return 0;
    }

    public static byte getCellEvent(int idx) {
        if (MapData.inBounds(idx)) {
            return cellEvents[idx / GameCanvas.mapColumns][idx % GameCanvas.mapColumns];
        }
        return 0;
    }

    /**
     * Draws straight onto the screen the cells in the 11 view rows from playerViewRow down. Column
     * playerViewCol-1 is drawn on every row, column playerViewCol on every row except the first
     * (the player's own cell), and column playerViewCol-2 on odd steps only.
     */
    public void drawForeground(Graphics g) {
        // Clip mode 1 on sheets 2 and up limits their draws to AnimSprite's fixed rectangle. It is
        // set back to 0 at the end so that buffer renders are not clipped.
        this.setSpriteClipMode(1);
        for (int i = 0; i < 11; ++i) {
            if (i != 0) {
                this.drawCell(g, playerViewRow + i, playerViewCol);
            }
            this.drawCell(g, playerViewRow + i, playerViewCol - 1);
            if (i % 2 == 0) continue;
            this.drawCell(g, playerViewRow + i, playerViewCol - 2);
        }
        this.setSpriteClipMode(0);
    }

    private void setSpriteClipMode(int mode) {
        for (int i = 2; i < MapData.sprites.length; ++i) {
            if (MapData.sprites[i] == null) continue;
            MapData.sprites[i].clipMode = mode;
        }
    }

    /**
     * Full rebuild: resets the scroll to (-6, 0), blanks both buffers, renders the window into A
     * and makes A the visible buffer.
     */
    public void redrawBuffers() {
        this.scrollX = -6;
        this.scrollY = 0;
        this.bufferGraphicsA.setClip(0, 0, this.bufferImageA.getWidth(), this.bufferImageA.getHeight());
        this.bufferGraphicsB.setClip(0, 0, this.bufferImageB.getWidth(), this.bufferImageB.getHeight());
        this.bufferGraphicsA.setColor(0, 0, 0);
        this.bufferGraphicsA.fillRect(0, 0, this.bufferImageA.getWidth(), this.bufferImageA.getHeight());
        this.bufferGraphicsB.fillRect(0, 0, this.bufferImageB.getWidth(), this.bufferImageB.getHeight());
        this.renderMap(this.bufferGraphicsA);
        this.activeBuffer = 0;
    }

    public void paint(Graphics g) {
        // The flag is cleared here, so each request causes exactly one rebuild, on the next paint.
        if (MapData.needsRedraw) {
            this.redrawBuffers();
            MapData.needsRedraw = false;
        }
        g.setClip(-10, -10, 260, 340);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        if (this.activeBuffer == 0) {
            g.drawImage(this.bufferImageA, this.scrollX - 2, this.scrollY - 4, 0);
        } else {
            g.drawImage(this.bufferImageB, this.scrollX - 2, this.scrollY - 4, 0);
        }
        this.paintAnimated(g);
    }

    /**
     * Picks the kind sheet using the running totals from sumObjectFrames; for example, totals 4
     * and 10 put kind 6 on sheet 9 as frame 6-1-4 = 1. A null sheet passes the value on to the
     * next test. On map 12, sheet 9 is drawn 3 pixels right and 11 pixels up.
     */
    private void drawCellOverlay(Graphics g, int i, int j) {
        if (sprites[8] != null && MapData.getCellKind(this.cellIndex[i][j]) <= this.sumObjectFrames(0)) {
            sprites[8].drawFrame(g, this.cellX(i, j) + 16, this.cellY(i) + 8, MapData.getCellKind(this.cellIndex[i][j]) - 1);
        } else if (sprites[9] != null && MapData.getCellKind(this.cellIndex[i][j]) <= this.sumObjectFrames(1)) {
            if (GameCanvas.currentMap == 12) {
                sprites[9].drawFrame(g, this.cellX(i, j) + 16 + 3, this.cellY(i) + 8 - 11, MapData.getCellKind(this.cellIndex[i][j]) - 1 - this.sumObjectFrames(0));
            } else {
                sprites[9].drawFrame(g, this.cellX(i, j) + 16, this.cellY(i) + 8, MapData.getCellKind(this.cellIndex[i][j]) - 1 - this.sumObjectFrames(0));
            }
        } else if (sprites[10] != null && MapData.getCellKind(this.cellIndex[i][j]) <= this.sumObjectFrames(2)) {
            sprites[10].drawFrame(g, this.cellX(i, j) + 16, this.cellY(i) + 8, MapData.getCellKind(this.cellIndex[i][j]) - 1 - this.sumObjectFrames(1));
        }
    }

    /**
     * Buffer pass over one view row: the first count sheet whose running total covers the cell's
     * count draws it at the cell's buffer position plus (16, 8), then any kind value is drawn on
     * top.
     */
    private void drawCellColumn(Graphics g, int i, int start, int end) {
        for (int j = start; j < end; ++j) {
            if (this.cellIndex[i][j] != -1 && MapData.getCellCount(this.cellIndex[i][j]) > 0) {
                for (int k = 0; k < 6; ++k) {
                    // On sheet k+2, a count v becomes frame v-1-sumSceneFrames(k-1). With sums 5 and
                    // 9, value 7 is frame 1 of sheet 3.
                    if (sprites[k + 2] == null || MapData.getCellCount(this.cellIndex[i][j]) > this.sumSceneFrames(k)) continue;
                    if (k == 0) {
                        sprites[k + 2].drawFrame(g, this.cellX(i, j) + 16, this.cellY(i) + 8, MapData.getCellCount(this.cellIndex[i][j]) - 1);
                        break;
                    }
                    sprites[k + 2].drawFrame(g, this.cellX(i, j) + 16, this.cellY(i) + 8, MapData.getCellCount(this.cellIndex[i][j]) - 1 - this.sumSceneFrames(k - 1));
                    break;
                }
            }
            if (MapData.getCellKind(this.cellIndex[i][j]) <= 0) continue;
            this.drawCellOverlay(g, i, j);
        }
    }

    private void paintAnimated(Graphics g) {
        // Drawn every frame at the scrolled cell positions, for the sheet matching sceneFlags of
        // the current map only: 0 for sheet 8, 1 for sheet 9, 2 for sheet 10.
        if (MapData.showOverlay) {
            for (int row = 0; row < this.cellIndex.length; ++row) {
                for (int col = 0; col < this.cellIndex[row].length; ++col) {
                    if (MapData.getCellKind(this.cellIndex[row][col]) <= 0) continue;
                    if (sprites[8] != null && MapData.getCellKind(this.cellIndex[row][col]) <= this.sumObjectFrames(0)) {
                        if (GameCanvas.sceneFlags[GameCanvas.currentMap] != 0) continue;
                        sprites[8].drawFrame(g, this.cellDrawX(row, col), this.rowDrawY(row), MapData.getCellKind(this.cellIndex[row][col]) - 1 + this.animFrame);
                        continue;
                    }
                    if (sprites[9] != null && MapData.getCellKind(this.cellIndex[row][col]) <= this.sumObjectFrames(1)) {
                        if (GameCanvas.sceneFlags[GameCanvas.currentMap] != 1) continue;
                        if (GameCanvas.currentMap == 12) {
                            sprites[9].drawFrame(g, this.cellDrawX(row, col) + 3, this.rowDrawY(row) - 11, MapData.getCellKind(this.cellIndex[row][col]) - 1 + this.animFrame - this.sumObjectFrames(0));
                            continue;
                        }
                        sprites[9].drawFrame(g, this.cellDrawX(row, col), this.rowDrawY(row), MapData.getCellKind(this.cellIndex[row][col]) - 1 + this.animFrame - this.sumObjectFrames(0));
                        continue;
                    }
                    if (sprites[10] == null || MapData.getCellKind(this.cellIndex[row][col]) > this.sumObjectFrames(2) || GameCanvas.sceneFlags[GameCanvas.currentMap] != 2) continue;
                    sprites[10].drawFrame(g, this.cellDrawX(row, col), this.rowDrawY(row), MapData.getCellKind(this.cellIndex[row][col]) - 1 + this.animFrame - this.sumObjectFrames(1));
                }
            }
        }
        // animFrame advances on every paint whether or not showOverlay is set, cycling 0, 1, 2, so
        // an animated kind k shows frames k-1 to k+1 of its sheet in turn.
        ++this.animFrame;
        if (this.animFrame > 2) {
            this.animFrame = 0;
        }
    }

    /**
     * Screen-space version of one cell, used by drawForeground; cells outside the map draw
     * nothing. Counts draw nothing for sheet 3 on map 6 or sheet 4 on map 12. Of the kind sheets,
     * only 8 and 9 are considered, and the one paintAnimated animates for this map is left out.
     */
    private void drawCell(Graphics g, int i, int j) {
        int drawX = this.cellDrawX(i, j);
        if (this.cellIndex[i][j] != -1 && MapData.getCellCount(this.cellIndex[i][j]) > 0) {
            for (int k = 0; k < 6; ++k) {
                if (sprites[2 + k] == null || MapData.getCellCount(this.cellIndex[i][j]) > this.sumSceneFrames(k)) continue;
                if (k == 0) {
                    sprites[2 + k].drawFrame(g, drawX, this.rowDrawY(i), MapData.getCellCount(this.cellIndex[i][j]) - 1);
                    break;
                }
                if (k == 1 && GameCanvas.currentMap == 6) break;
                if (k == 2 && GameCanvas.currentMap == 12) break;
                sprites[2 + k].drawFrame(g, drawX, this.rowDrawY(i), MapData.getCellCount(this.cellIndex[i][j]) - 1 - this.sumSceneFrames(k - 1));
                break;
            }
            if (MapData.getCellKind(this.cellIndex[i][j]) <= 0) return;
            if (sprites[8] != null && MapData.getCellKind(this.cellIndex[i][j]) <= this.sumObjectFrames(0)) {
                if (GameCanvas.sceneFlags[GameCanvas.currentMap] == 0) return;
                sprites[8].drawFrame(g, drawX, this.rowDrawY(i), MapData.getCellKind(this.cellIndex[i][j]) - 1);
                return;
            }
            if (sprites[9] == null || MapData.getCellKind(this.cellIndex[i][j]) > this.sumObjectFrames(1)) return;
            if (GameCanvas.sceneFlags[GameCanvas.currentMap] == 1) return;
            sprites[9].drawFrame(g, drawX, this.rowDrawY(i), MapData.getCellKind(this.cellIndex[i][j]) - 1 - this.sumObjectFrames(0));
        }
    }

    /**
     * Works in two passes, ground for every row and then the count and kind layers for every row,
     * so no row's ground covers an object. Within each pass, rows go top to bottom.
     */
    private void renderMap(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        g.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        for (int i = 0; i < this.cellIndex.length; ++i) {
            this.drawGroundLayer(g, i, 0, this.cellIndex[i].length);
        }
        for (int i = 0; i < this.cellIndex.length; ++i) {
            this.drawCellColumn(g, i, 0, this.cellIndex[i].length);
        }
    }

    /**
     * Skips the last two view rows. Flags up to 3 use sheet 0 at frame flag-1. Higher flags use
     * sheet 1, drawn 6 pixels higher at frame flag-7 (flag 8 gives frame 1), but only when sheet 1
     * is loaded; otherwise sheet 0 frame flag-1 is used.
     */
    private void drawGroundLayer(Graphics g, int i, int start, int end) {
        if (i >= this.cellIndex.length - 2) return;
        for (int j = start; j < end; ++j) {
            if (this.cellIndex[i][j] == -1 || MapData.getCellFlag(this.cellIndex[i][j]) <= 0) continue;
            if (sprites[1] != null) {
                if (MapData.getCellFlag(this.cellIndex[i][j]) <= 3) {
                    sprites[0].drawFrame(g, this.cellX(i, j), this.cellY(i), MapData.getCellFlag(this.cellIndex[i][j]) - 1);
                } else {
                    sprites[1].drawFrame(g, this.cellX(i, j), this.cellY(i) - 6, MapData.getCellFlag(this.cellIndex[i][j]) - 1 - 6);
                }
            } else {
                sprites[0].drawFrame(g, this.cellX(i, j), this.cellY(i), MapData.getCellFlag(this.cellIndex[i][j]) - 1);
            }
            // edge tiles are drawn only where a neighbouring cell lies outside the map
            if (!(i < this.viewRows - 1 && this.cellIndex[i + 1][j] == -1 || j < this.viewCols - 1 && this.cellIndex[i][j + 1] == -1 || j > 0 && this.cellIndex[i][j - 1] == -1)) continue;
            // The neighbours checked are below, right and left. The edge is drawn 10 pixels lower,
            // and its frame depends on the map's style: style 0 uses frame 1, style 2 uses 5,
            // styles 3 and 4 use 3, and style 1 picks from edgeFrames by flag. Any other style
            // draws no edge.
            switch (GameCanvas.mapLayout[GameCanvas.currentMap][0][0]) {
                case 0: {
                    sprites[0].drawFrame(g, this.cellX(i, j), this.cellY(i) + 10, 1);
                    break;
                }
                case 1: {
                    for (int k = 1; k < 5; ++k) {
                        if (MapData.getCellFlag(this.cellIndex[i][j]) != k) continue;
                        sprites[0].drawFrame(g, this.cellX(i, j), this.cellY(i) + 10, this.edgeFrames[k - 1]);
                    }
                    break;
                }
                case 2: {
                    sprites[0].drawFrame(g, this.cellX(i, j), this.cellY(i) + 10, 5);
                    break;
                }
                case 3: 
                case 4: {
                    sprites[0].drawFrame(g, this.cellX(i, j), this.cellY(i) + 10, 3);
                }
            }
        }
    }

    /**
     * Renders the current cellIndex into g, then moves the scroll one diagonal step: dx -1 is
     * (-16,-8), dx 1 is (+16,+8), dy -1 is (+16,-8) and dy 1 is (-16,+8). Any other pair still
     * renders but changes no offset.
     */
    private void scrollBuffer(Graphics g, int dx, int dy) {
        this.renderMap(g);
        if (dx == -1 && dy == 0) {
            this.scrollX-= 16;
            this.scrollY-= 8;
        } else if (dx == 1 && dy == 0) {
            this.scrollX+= 16;
            this.scrollY+= 8;
        } else if (dy == -1 && dx == 0) {
            this.scrollX+= 16;
            this.scrollY-= 8;
        } else if (dy == 1 && dx == 0) {
            this.scrollX-= 16;
            this.scrollY+= 8;
        }
    }

    /**
     * Draws into the buffer that is off screen, then flips activeBuffer so the next paint shows
     * the fresh image; the old image becomes the target of the next scroll.
     */
    public void scrollMap(int dx, int dy) {
        if (this.activeBuffer == 0) {
            this.scrollBuffer(this.bufferGraphicsB, dx, dy);
        } else if (this.activeBuffer == 1) {
            this.scrollBuffer(this.bufferGraphicsA, dx, dy);
        }
        this.activeBuffer = 1 - this.activeBuffer;
    }

    /**
     * Same running total as sumSceneFrames, but over row 2 of the layout and mapTable, giving the
     * boundaries between kind sheets 8, 9 and 10.
     */
    int sumObjectFrames(int limit) {
        this.runningSum = 0;
        for (int i = 0; i <= limit; ++i) {
            this.runningSum+= GameCanvas.mapTable[GameCanvas.mapLayout[GameCanvas.currentMap][2][i]][4];
        }
        return this.runningSum;
    }

    private static boolean inBounds(int idx) {
        return !(idx < 0 | idx >= GameCanvas.mapRows * GameCanvas.mapColumns);
    }

    /**
     * For example, view row 3, column 2 gives -16 + 2*42 + 21 = 89.
     */
    private int cellX(int i, int j) {
        if (i % 2 != 0) {
            return this.originX + j * this.tileWidth + this.tileWidth / 2;
        }
        return this.originX + j * this.tileWidth;
    }

    /**
     * i*rowHeight is computed before halving, so view row 3 gives -8 + 60/2 = 22.
     */
    private int cellY(int i) {
        return this.originY + i * this.rowHeight / 2;
    }

    public static byte getCellFlag(int idx) {
        if (MapData.inBounds(idx)) {
            return cellFlags[idx / GameCanvas.mapColumns][idx % GameCanvas.mapColumns];
        }
        return 0;
    }

    public void moveScroll(int dx, int dy) {
        this.scrollX+= dx;
        this.scrollY+= dy;
    }

    private void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * paint copies the buffer at scrollX-2 and scrollY-4, so a cell drawn in the buffer at
     * cellX+16 lands at scrollX+cellX+14, exactly this x; rowDrawY matches the same way.
     */
    public int cellDrawX(int i, int j) {
        return this.scrollX + this.cellX(i, j) + 16 - 2;
    }

    public int rowDrawY(int i) {
        return this.scrollY + this.cellY(i) + 8 - 2 - 2;
    }

    void clearSprites() {
        for (int i = 0; i < MapData.sprites.length; ++i) {
            MapData.sprites[i] = null;
        }
        System.gc();
    }

    /**
     * Each of the 17 passes fills two view rows: even row 2i starts at map (startRow+i,
     * startCol+i), and odd row 2i+1 starts one map row further down, which puts odd rows between
     * even ones.
     */
    public void fillViewWindow() {
        int half = this.viewRows / 2;
        // First map row of the window. With playerViewCol 3 and playerViewRow 12, it is
        // playerRow-9, and the column below is playerCol-3.
        int startRow = playerViewCol % 2 == 0 ? GameCanvas.playerRow - playerViewCol - playerViewRow / 2 : GameCanvas.playerRow - playerViewCol - (playerViewRow + 1) / 2;
        int startCol = GameCanvas.playerCol + playerViewCol - playerViewRow / 2;
        for (int i = 0; i < half; ++i) {
            this.fillTileIndices(startRow + i, startCol + i, 2 * i, this.cellIndex);
            this.fillTileIndices(startRow + i + 1, startCol + i, 2 * i + 1, this.cellIndex);
        }
    }
}
