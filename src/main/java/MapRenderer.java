/*
 * Renders an isometric tile map through two 176x160 off-screen images. fillVisibleCells loads a
 * 24-by-5 window of map cell ids around the player's tile into cellIds; redrawBuffer paints ground
 * for that window and then units and effects into an image, and paint copies the active image to
 * the screen at the current scroll and adds an animated overlay. scrollView redraws into the
 * hidden image, shifts the scroll by half a tile and swaps the two, while drawForeground paints
 * chosen cells straight over the result. Map layers and sprite sheets are static, so every
 * instance reads the same ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer implements GameConstants {
    /**
     * Slot 0 and 1 hold ground sheets, 2 to 5 the four unit groups and 6 to 8 the three effect
     * groups; slots 1 to 8 are null-checked before use.
     */
    static AnimatedSprite[] sprites;
    static int playerViewRow = 10;
    /**
     * Each layer is indexed [row][col] and read through a cell id equal to row * mapCols + col;
     * the getters return 0 for ids outside the map, including the -1 used for empty window cells.
     */
    static byte[][] groundLayer;
    static byte[][] unitLayer;
    static byte[][] eventLayer;
    static byte[][] effectLayer;
    Graphics bufferGraphicsB;
    Graphics bufferGraphicsA;
    int colCount;
    int activeBuffer;
    /**
     * Window of map cell ids, rowCount rows by colCount columns, filled by fillVisibleCells; -1
     * marks a position outside the map.
     */
    int[][] cellIds;
    static boolean needsRedraw = false;
    int bufferWidth;
    int rowCount;
    int widthSum;
    /**
     * Cycles 0, 1, 2 on every paint and is added to overlay tile indices to animate them.
     */
    byte overlayPhase;
    int heightSum;
    int originX;
    int originY;
    public int scrollX;
    public int scrollY;
    int tileWidth;
    int tileHeight;
    MainCanvas game;
    static boolean showOverlay = false;
    static int tickB = 0;
    static int tickA = 0;
    static int playerViewCol = 2;
    Image bufferImageA;
    int bufferHeight;
    Image bufferImageB;

    public MapRenderer(MainCanvas mainCanvas) {
        this.rowCount = 24;
        this.colCount = 5;
        this.widthSum = 0;
        this.overlayPhase = (byte) 0;
        this.heightSum = 0;
        this.game = mainCanvas;
        this.scrollX = -6;
        this.scrollY = 0;
        this.tileWidth = 32;
        this.tileHeight = 16;
        this.activeBuffer = 0;
        this.bufferWidth = 176;
        this.bufferHeight = 160;
        this.cellIds = new int[this.rowCount][this.colCount];
        if (this.bufferImageA == null) {
            this.bufferImageA = Image.createImage(this.bufferWidth, this.bufferHeight);
        }
        if (this.bufferImageB == null) {
            this.bufferImageB = Image.createImage(this.bufferWidth, this.bufferHeight);
        }
        this.bufferGraphicsA = this.bufferImageA.getGraphics();
        this.bufferGraphicsB = this.bufferImageB.getGraphics();
        // Origin (-16, -8) is half a tile, so cell (0, 0) starts half a tile up and left of the
        // buffer corner.
        setOrigin(-16, -8);
        sprites = new AnimatedSprite[9];
    }

    /**
     * Returns the total tile count of unit groups 0 through group, read from element 4 of the
     * spriteCoords entry the level lists for each group. A unit value v belongs to the first group
     * g with v <= sumWidths(g) and uses tile v - 1 - sumWidths(g - 1): with groups of 4 and 6
     * tiles, unit 7 is tile 2 of group 1. Overwrites widthSum on each call.
     */
    int sumWidths(int group) {
        this.widthSum = 0;
        for (int index = 0; index <= group; index++) {
            int sum = this.widthSum;
            int[][] coords = MainCanvas.spriteCoords;
            byte[][][] layout = MainCanvas.levelLayout;
            this.widthSum = sum + coords[layout[MainCanvas.levelIndex][1][index]][4];
        }
        return this.widthSum;
    }

    // Walks one diagonal of the map; cells outside the map are marked -1.
    private void fillCellIndices(int startRow, int startCol, int line, int[][] cells) {
        // Offset k visits map row startRow + k and column startCol - k; with mapCols 16, startRow
        // 13 and startCol 7, offset 1 stores 14 * 16 + 6 = 230.
        for (int offset = 0; offset < this.colCount; offset++) {
            if (startRow + offset >= 0 && startCol - offset >= 0) {
                if (startRow + offset < MainCanvas.mapRows) {
                    if (startCol - offset < MainCanvas.mapCols) {
                        int[] lineCells = cells[line];
                        lineCells[offset] = ((startRow + offset) * MainCanvas.mapCols) + startCol - offset;
                        continue;
                    }
                }
            }
            cells[line][offset] = -1;
        }
    }

    public static byte getUnit(int cell) {
        if (inBounds(cell)) {
            return unitLayer[cell / MainCanvas.mapCols][cell % MainCanvas.mapCols];
        }
        return (byte) 0;
    }

    private static byte getEffect(int cell) {
        return !inBounds(cell) ? (byte) 0 : effectLayer[cell / MainCanvas.mapCols][cell % MainCanvas.mapCols];
    }

    public static byte getEvent(int cell) {
        return !inBounds(cell) ? (byte) 0 : eventLayer[cell / MainCanvas.mapCols][cell % MainCanvas.mapCols];
    }

    public void drawForeground(Graphics graphics) {
        // Clip mode 1 makes each unit and effect sprite narrow its clip further while these cells
        // are drawn; the reset to 0 keeps later buffer drawing unaffected.
        setClipMode(1);
        // Walks window rows playerViewRow to playerViewRow + 10, drawing column playerViewCol - 1
        // on each, column playerViewCol on all but the first and column playerViewCol - 2 on odd
        // steps, so playerViewCol must be at least 2.
        for (int i = 0; i < 11; i++) {
            if (i != 0) {
                drawCell(graphics, playerViewRow + i, playerViewCol);
            }
            drawCell(graphics, playerViewRow + i, playerViewCol - 1);
            if (i % 2 != 0) {
                drawCell(graphics, playerViewRow + i, playerViewCol - 2);
            }
        }
        setClipMode(0);
    }

    private void setClipMode(int mode) {
        // Slots 0 and 1, the ground sheets, keep their clip mode.
        for (int index = 2; index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].clipEnabled = mode;
            }
        }
    }

    public void resetBuffers() {
        this.scrollX = -6;
        this.scrollY = 0;
        this.bufferGraphicsA.setClip(0, 0, this.bufferImageA.getWidth(), this.bufferImageA.getHeight());
        this.bufferGraphicsB.setClip(0, 0, this.bufferImageB.getWidth(), this.bufferImageB.getHeight());
        this.bufferGraphicsA.setColor(0, 0, 0);
        this.bufferGraphicsA.fillRect(0, 0, this.bufferImageA.getWidth(), this.bufferImageA.getHeight());
        this.bufferGraphicsB.fillRect(0, 0, this.bufferImageB.getWidth(), this.bufferImageB.getHeight());
        // Only buffer A is repainted; B is only cleared until the first scrollView draws into it.
        redrawBuffer(this.bufferGraphicsA);
        this.activeBuffer = 0;
    }

    public void paint(Graphics graphics) {
        // needsRedraw is static, so any code can ask for a full rebuild on the next paint.
        if (needsRedraw) {
            resetBuffers();
            needsRedraw = false;
        }
        graphics.setClip(-10, -10, 200, 300);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        if (this.activeBuffer == 0) {
            // The -2, -4 shift pairs with spriteX and spriteY: a unit drawn into the buffer at
            // cellX + 16 reaches the screen at scrollX + cellX + 14, which is spriteX. Anchor 0 is
            // treated as TOP|LEFT.
            graphics.drawImage(this.bufferImageA, this.scrollX - 2, this.scrollY - 4, 0);
        } else {
            graphics.drawImage(this.bufferImageB, this.scrollX - 2, this.scrollY - 4, 0);
        }
        drawOverlay(graphics);
    }

    private void drawEffectSprite(Graphics graphics, int row, int col) {
        // The effect value picks the first of the three effect groups whose running total covers
        // it, as units do with sumWidths; on level 12 group 1 is drawn 3 px right and 6 px up.
        if (sprites[6] != null && getEffect(this.cellIds[row][col]) <= sumHeights(0)) {
            sprites[6].drawTile(graphics, cellX(row, col) + 16, cellY(row) + 8, getEffect(this.cellIds[row][col]) - 1);
        } else if (sprites[7] != null && getEffect(this.cellIds[row][col]) <= sumHeights(1)) {
            if (MainCanvas.levelIndex == 12) {
                sprites[7].drawTile(graphics, cellX(row, col) + 16 + 3, (cellY(row) + 8) - 6, (getEffect(this.cellIds[row][col]) - 1) - sumHeights(0));
            } else {
                sprites[7].drawTile(graphics, cellX(row, col) + 16, cellY(row) + 8, (getEffect(this.cellIds[row][col]) - 1) - sumHeights(0));
            }
        } else if (sprites[8] != null && getEffect(this.cellIds[row][col]) <= sumHeights(2)) {
            sprites[8].drawTile(graphics, cellX(row, col) + 16, cellY(row) + 8, (getEffect(this.cellIds[row][col]) - 1) - sumHeights(1));
        }
    }

    private void drawUnits(Graphics graphics, int row, int from, int to) {
        for (int col = from; col < to; col++) {
            // A unit value beyond every group total draws nothing.
            if (this.cellIds[row][col] != -1 && getUnit(this.cellIds[row][col]) > 0) {
                for (int group = 0; group < 4; group++) {
                    if (sprites[group + 2] != null && getUnit(this.cellIds[row][col]) <= sumWidths(group)) {
                        if (group == 0) {
                            sprites[group + 2].drawTile(graphics, cellX(row, col) + 16, cellY(row) + 8, getUnit(this.cellIds[row][col]) - 1);
                        } else {
                            sprites[group + 2].drawTile(graphics, cellX(row, col) + 16, cellY(row) + 8, (getUnit(this.cellIds[row][col]) - 1) - sumWidths(group - 1));
                        }
                        break;
                    }
                }
            }
            // Unlike drawCell, effects here are drawn whatever levelCounts holds, and even when
            // the cell has no unit.
            if (getEffect(this.cellIds[row][col]) > 0) {
                drawEffectSprite(graphics, row, col);
            }
        }
    }

    private void drawOverlay(Graphics graphics) {
        if (showOverlay) {
            // Draws only the effect group whose index equals levelCounts for the level, offset by
            // overlayPhase and placed 8 px left and 4 px up of the buffered spot, without adding
            // scrollX or scrollY; effect 2 of group 0 at phase 1 uses tile 2.
            for (int row = 0; row < this.cellIds.length; row++) {
                for (int col = 0; col < this.cellIds[row].length; col++) {
                    if (getEffect(this.cellIds[row][col]) > 0) {
                        if (sprites[6] != null && getEffect(this.cellIds[row][col]) <= sumHeights(0)) {
                            int[] counts = MainCanvas.levelCounts;
                            if (counts[MainCanvas.levelIndex] == 0) {
                                sprites[6].drawTile(graphics, ((cellX(row, col) + 16) - 8) - 0, ((cellY(row) + 8) - 4) - 0, (getEffect(this.cellIds[row][col]) - 1) + this.overlayPhase);
                            }
                        } else if (sprites[7] != null && getEffect(this.cellIds[row][col]) <= sumHeights(1)) {
                            int[] counts = MainCanvas.levelCounts;
                            if (counts[MainCanvas.levelIndex] == 1) {
                                if (MainCanvas.levelIndex == 12) {
                                    sprites[7].drawTile(graphics, (((cellX(row, col) + 16) - 8) - 0) + 3, (((cellY(row) + 8) - 4) - 0) - 6, ((getEffect(this.cellIds[row][col]) - 1) + this.overlayPhase) - sumHeights(0));
                                } else {
                                    sprites[7].drawTile(graphics, ((cellX(row, col) + 16) - 8) - 0, ((cellY(row) + 8) - 4) - 0, ((getEffect(this.cellIds[row][col]) - 1) + this.overlayPhase) - sumHeights(0));
                                }
                            }
                        } else if (sprites[8] != null && getEffect(this.cellIds[row][col]) <= sumHeights(2)) {
                            int[] counts = MainCanvas.levelCounts;
                            if (counts[MainCanvas.levelIndex] == 2) {
                                sprites[8].drawTile(graphics, ((cellX(row, col) + 16) - 8) - 0, ((cellY(row) + 8) - 4) - 0, ((getEffect(this.cellIds[row][col]) - 1) + this.overlayPhase) - sumHeights(1));
                            }
                        }
                    }
                }
            }
        }
        // The phase advances on every paint, even while the overlay is hidden.
        this.overlayPhase = (byte) (this.overlayPhase + 1);
        if (this.overlayPhase > 2) {
            this.overlayPhase = (byte) 0;
        }
    }

    private void drawCell(Graphics graphics, int row, int col) {
        int iSpriteX = spriteX(row, col);
        int iSpriteY = spriteY(row);
        // Positions come from spriteX and spriteY, which include the scroll, so this draws in
        // screen space. Level 6 leaves group 1 units undrawn and level 12 group 2; effects are
        // drawn only when the cell has a unit and only for groups other than the one drawOverlay
        // animates.
        if (this.cellIds[row][col] != -1 && getUnit(this.cellIds[row][col]) > 0) {
            for (int group = 0; group < 4; group++) {
                if (sprites[2 + group] != null && getUnit(this.cellIds[row][col]) <= sumWidths(group)) {
                    if (group == 0) {
                        sprites[2 + group].drawTile(graphics, iSpriteX, iSpriteY, getUnit(this.cellIds[row][col]) - 1);
                    } else if (group == 1) {
                        if (MainCanvas.levelIndex == 6) {
                            break;
                        } else {
                            sprites[2 + group].drawTile(graphics, iSpriteX, iSpriteY, (getUnit(this.cellIds[row][col]) - 1) - sumWidths(group - 1));
                        }
                    } else if (group == 2) {
                        if (MainCanvas.levelIndex == 12) {
                            break;
                        } else {
                            sprites[2 + group].drawTile(graphics, iSpriteX, iSpriteY, (getUnit(this.cellIds[row][col]) - 1) - sumWidths(group - 1));
                        }
                    } else {
                        sprites[2 + group].drawTile(graphics, iSpriteX, iSpriteY, (getUnit(this.cellIds[row][col]) - 1) - sumWidths(group - 1));
                    }
                    break;
                }
            }
            if (getEffect(this.cellIds[row][col]) > 0) {
                if (sprites[6] != null && getEffect(this.cellIds[row][col]) <= sumHeights(0)) {
                    int[] counts = MainCanvas.levelCounts;
                    if (counts[MainCanvas.levelIndex] != 0) {
                        sprites[6].drawTile(graphics, iSpriteX, iSpriteY, getEffect(this.cellIds[row][col]) - 1);
                    }
                } else if (sprites[7] != null && getEffect(this.cellIds[row][col]) <= sumHeights(1)) {
                    int[] counts = MainCanvas.levelCounts;
                    if (counts[MainCanvas.levelIndex] != 1) {
                        sprites[7].drawTile(graphics, iSpriteX, iSpriteY, (getEffect(this.cellIds[row][col]) - 1) - sumHeights(0));
                    }
                } else if (sprites[8] != null && getEffect(this.cellIds[row][col]) <= sumHeights(2)) {
                    int[] counts = MainCanvas.levelCounts;
                    if (counts[MainCanvas.levelIndex] != 2) {
                        sprites[8].drawTile(graphics, iSpriteX, iSpriteY, (getEffect(this.cellIds[row][col]) - 1) - sumHeights(1));
                    }
                }
            }
        }
    }

    private void redrawBuffer(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        graphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        // All ground goes down first, so no later row's ground can cover a unit or effect of an
        // earlier row.
        for (int row = 0; row < this.cellIds.length; row++) {
            drawTerrain(graphics, row, 0, this.cellIds[row].length);
        }
        for (int row = 0; row < this.cellIds.length; row++) {
            drawUnits(graphics, row, 0, this.cellIds[row].length);
        }
    }

    private void drawTerrain(Graphics graphics, int row, int from, int to) {
        // The last two window rows get no ground, though drawUnits still draws their units.
        if (row < this.cellIds.length - 2) {
            for (int col = from; col < to; col++) {
                if (this.cellIds[row][col] != -1 && getGround(this.cellIds[row][col]) > 0) {
                    if (sprites[1] != null) {
                        // Ground 1-3 is tiles 0-2 of sheet 0. Higher values use sheet 1, drawn 6
                        // px higher; for example, ground 6 is tile 1.
                        if (getGround(this.cellIds[row][col]) <= 3) {
                            sprites[0].drawTile(graphics, cellX(row, col), cellY(row), getGround(this.cellIds[row][col]) - 1);
                        } else {
                            sprites[1].drawTile(graphics, cellX(row, col), cellY(row) - 6, (getGround(this.cellIds[row][col]) - 1) - 4);
                        }
                    } else {
                        sprites[0].drawTile(graphics, cellX(row, col), cellY(row), getGround(this.cellIds[row][col]) - 1);
                    }
                    // Cells at the edge of the visible area get a side wall.
                    if ((row < this.rowCount - 1 && this.cellIds[row + 1][col] == -1) || ((col < this.colCount - 1 && this.cellIds[row][col + 1] == -1) || (col > 0 && this.cellIds[row][col - 1] == -1))) {
                        byte[][][] layout = MainCanvas.levelLayout;
                        // The level's wall style picks the side tile: style 0 tile 1, style 1
                        // ground + 3 (ground 2 gives tile 5), style 2 tile 5, styles 3 and 4 tile
                        // 3; any other style draws no wall.
                        switch (layout[MainCanvas.levelIndex][0][0]) {
                            case 0:
                                sprites[0].drawTile(graphics, cellX(row, col), cellY(row) + 8, 1);
                                break;
                            case 1:
                                sprites[0].drawTile(graphics, cellX(row, col), cellY(row) + 8, getGround(this.cellIds[row][col]) + 3);
                                break;
                            case 2:
                                sprites[0].drawTile(graphics, cellX(row, col), cellY(row) + 8, 5);
                                break;
                            case 3:
                            case 4:
                                sprites[0].drawTile(graphics, cellX(row, col), cellY(row) + 8, 3);
                                break;
                        }
                    }
                }
            }
        }
    }

    private void shiftView(Graphics graphics, int deltaRow, int deltaCol) {
        // The whole window is redrawn, not just the new edge, and the scroll then moves half a
        // tile, 16 px across and 8 px vertically, with signs set by the direction; any other pair
        // of deltas leaves the scroll unchanged.
        redrawBuffer(graphics);
        if (deltaRow == -1 && deltaCol == 0) {
            this.scrollX -= 16;
            this.scrollY -= 8;
            return;
        }
        if (deltaRow == 1 && deltaCol == 0) {
            this.scrollX += 16;
            this.scrollY += 8;
            return;
        }
        if (deltaCol == -1 && deltaRow == 0) {
            this.scrollX += 16;
            this.scrollY -= 8;
        } else if (deltaCol == 1 && deltaRow == 0) {
            this.scrollX -= 16;
            this.scrollY += 8;
        }
    }

    public void scrollView(int deltaRow, int deltaCol) {
        // Draws from cellIds as they stand, so the window must already hold the cells for the new
        // position; the hidden buffer is drawn and then made active.
        if (this.activeBuffer == 0) {
            shiftView(this.bufferGraphicsB, deltaRow, deltaCol);
        } else if (this.activeBuffer == 1) {
            shiftView(this.bufferGraphicsA, deltaRow, deltaCol);
        }
        this.activeBuffer = 1 - this.activeBuffer;
    }

    int sumHeights(int group) {
        this.heightSum = 0;
        for (int index = 0; index <= group; index++) {
            int sum = this.heightSum;
            int[][] coords = MainCanvas.characterCoords;
            byte[][][] layout = MainCanvas.levelLayout;
            this.heightSum = sum + coords[layout[MainCanvas.levelIndex][2][index]][4];
        }
        return this.heightSum;
    }

    private static boolean inBounds(int cell) {
        // Valid ids run from 0 to mapRows * mapCols - 1.
        return (cell < 0) | (cell >= MainCanvas.mapRows * MainCanvas.mapCols) ? false : true;
    }

    // Odd rows are shifted by half a tile to form the isometric grid.
    private int cellX(int row, int col) {
        // With origin (-16, -8), row 3, column 2 sits at x = -16 + 64 + 16 = 64, and cellY gives y
        // = -8 + 3 * 16 / 2 = 16.
        return row % 2 != 0 ? this.originX + (col * this.tileWidth) + (this.tileWidth / 2) : this.originX + (col * this.tileWidth);
    }

    private int cellY(int row) {
        return this.originY + ((row * this.tileHeight) / 2);
    }

    public static byte getGround(int cell) {
        if (inBounds(cell)) {
            return groundLayer[cell / MainCanvas.mapCols][cell % MainCanvas.mapCols];
        }
        return (byte) 0;
    }

    public void moveView(int dx, int dy) {
        this.scrollX += dx;
        this.scrollY += dy;
    }

    private void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public int spriteX(int row, int col) {
        // Matches the buffered unit position after paint's -2 shift, so cells drawn by
        // drawForeground line up with the buffer.
        return this.scrollX + cellX(row, col) + 16 + (-2);
    }

    public int spriteY(int row) {
        // Gives scrollY + cellY + 4, matching paint's -4 shift of a unit drawn at cellY + 8.
        return this.scrollY + cellY(row) + 8 + (-2) + (-2);
    }

    void clearSprites() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        // Asks the VM to reclaim the released sheet images.
        System.gc();
    }

    public void fillVisibleCells() {
        int startRow;
        // With tileRow 20, tileCol 10, playerViewCol 2 and playerViewRow 10, startRow is 13 and
        // startCol is 7. An odd playerViewCol rounds playerViewRow/2 up.
        if (playerViewCol % 2 == 0) {
            startRow = (MainCanvas.tileRow - playerViewCol) - (playerViewRow / 2);
        } else {
            startRow = (MainCanvas.tileRow - playerViewCol) - ((playerViewRow + 1) / 2);
        }
        int startCol = (MainCanvas.tileCol + playerViewCol) - (playerViewRow / 2);
        // Twelve passes fill window rows in pairs: row 2k starts at map row startRow + k and row
        // 2k + 1 one map row lower, both at column startCol + k.
        for (int line = 0; line < this.rowCount / 2; line++) {
            fillCellIndices(startRow + line, startCol + line, 2 * line, this.cellIds);
            fillCellIndices((startRow + line) + 1, startCol + line, (2 * line) + 1, this.cellIds);
        }
    }
}
