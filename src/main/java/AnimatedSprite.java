/*
 * Draws single cells from a sprite sheet cut into a grid of equal cells, and keeps several
 * animations, each a list of cell numbers with a number of ticks per cell. A caller registers
 * animations with setFrames or addFrame, picks one with setCurrentFrame, places it with
 * setPosition and draws it with paint; drawFrame and drawTile draw any animation or cell at a
 * given point instead. Each animation keeps its own tick counter, which advanceFrame moves forward
 * only while MainCanvas reports moving or loading, so at other times an animation holds its cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite implements GameConstants {
    MainCanvas game;
    private int[] frameIndices;
    public int clipEnabled = 0;
    private int cellHeight;
    private int posX;
    private int currentFrame;
    private int offsetY;
    private int cellWidth;
    private int frameCount = 0;
    private Image image;
    private byte[][] frames;
    private byte[] frameStep;
    private int offsetX;
    private int posY;
    private int columns;

    public AnimatedSprite(int cellWidth, int cellHeight) {
        this.currentFrame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // addFrame has room for ten animations; an eleventh call throws
        // ArrayIndexOutOfBoundsException.
        this.frames = new byte[10][];
        this.frameIndices = new int[10];
        this.frameStep = new byte[10];
    }

    public AnimatedSprite(Image image, int cellWidth, int cellHeight) {
        this(cellWidth, cellHeight);
        setImage(image);
    }

    public void setCurrentFrame(int frame) {
        this.currentFrame = frame;
        advanceFrame(this.currentFrame);
    }

    public void setImage(Image image) {
        if (this.image != null) {
            this.image = null;
        }
        this.image = image;
        // Integer division: a 70-pixel image with 16-pixel cells gives 4 columns, and the leftover
        // 6 pixels are never addressed.
        this.columns = this.image.getWidth() / this.cellWidth;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setFrames(byte[][] frames, byte[] steps) {
        this.frameStep = steps;
        this.frames = frames;
        this.frameIndices = new int[frames.length];
        this.frameCount = frames.length;
    }

    public void addFrame(byte[] cells, byte step) {
        this.frameStep[this.frameCount] = step;
        this.frames[this.frameCount] = cells;
        this.frameIndices[this.frameCount] = 0;
        this.frameCount++;
    }

    public void setPosition(int x, int y) {
        // The offset is applied here, not at paint time, so setOffset must come before setPosition
        // to take effect.
        this.posX = x - this.offsetX;
        this.posY = y - this.offsetY;
    }

    public void paint(Graphics graphics) {
        int index = this.frameIndices[this.currentFrame];
        int step = this.frameStep[this.currentFrame];
        // With step 2 and cells {4, 5, 6} the counter runs 0 to 5, and counter 3 picks cells[1],
        // which is 5; a step of 0 would divide by zero.
        int cell = this.frames[this.currentFrame][index / step];
        drawCell(graphics, this.posX, this.posY, cell % this.columns, cell / this.columns);
    }

    public void drawCell(Graphics graphics, int x, int y, int column, int row) {
        graphics.setClip(x, y, this.cellWidth, this.cellHeight);
        if (this.clipEnabled == 1) {
            graphics.clipRect(48, 47, 17, 32);
        }
        // The whole sheet is drawn shifted so the chosen cell lands at (x, y) while the clip hides
        // the rest; anchor 20 is TOP|LEFT. The clip is then reset to the 128x128 screen.
        graphics.drawImage(this.image, x - (this.cellWidth * column), y - (this.cellHeight * row), 20);
        graphics.setClip(0, 0, 128, 128);
    }

    public void drawFrame(Graphics graphics, int x, int y, int animation) {
        int index = this.frameIndices[animation];
        int step = this.frameStep[animation];
        byte[] cells = this.frames[animation];
        drawTile(graphics, x, y, cells[index / step]);
    }

    public void drawTile(Graphics graphics, int x, int y, int cell) {
        drawCell(graphics, x - this.offsetX, y - this.offsetY, cell % this.columns, cell / this.columns);
    }

    public void resetFrame(int animation) {
        this.frameIndices[animation] = 0;
    }

    // Animations only advance while the game is moving or loading.
    public void advanceFrame(int animation) {
        if (MainCanvas.moving) {
            this.frameIndices[animation] = (this.frameIndices[animation] + 1) % (this.frames[animation].length * this.frameStep[animation]);
            return;
        }
        if (MainCanvas.loadingGame) {
            this.frameIndices[animation] = (this.frameIndices[animation] + 1) % (this.frames[animation].length * this.frameStep[animation]);
        }
    }

    public void setFrameIndex(int index) {
        this.frameIndices[this.currentFrame] = index;
    }
}
