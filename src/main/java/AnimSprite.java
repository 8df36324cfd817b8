import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws frames from one sprite sheet. Each sequence keeps a tick counter, and the frame shown is
 * the counter divided by that sequence's rate.
 */
public class AnimSprite
implements Constants {
    private Image image;
    public int clipMode = 0;
    private int offsetX;
    private int offsetY;
    private byte[] frameRates;
    private byte[][] frames;
    private int[] frameIndices;
    private int frameCount = 0;
    private int currentSeq;
    private int posX;
    private int posY;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    GameCanvas gameCanvas;

    public AnimSprite(int frameW, int frameH) {
        this.currentSeq = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.frameWidth = frameW;
        this.frameHeight = frameH;
        this.frames = new byte[10][];
        this.frameIndices = new int[10];
        this.frameRates = new byte[10];
    }

    public AnimSprite(Image img, int frameW, int frameH) {
        this(frameW, frameH);
        this.setImage(img);
    }

    public void setSequence(int n) {
        this.currentSeq = n;
        this.advanceSequence(this.currentSeq);
    }

    public void setImage(Image img) {
        if (this.image != null) {
            this.image = null;
        }
        this.image = img;
        // Frames are numbered row by row. A 96-pixel sheet of 32-pixel frames has 3 columns, so
        // frame 5 is column 2, row 1.
        this.columns = this.image.getWidth() / this.frameWidth;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setFrames(byte[][] sequences, byte[] rates) {
        this.frameRates = rates;
        this.frames = sequences;
        this.frameIndices = new int[sequences.length];
        this.frameCount = sequences.length;
    }

    /**
     * With the constructor's arrays, at most 10 sequences can be added.
     */
    public void addFrame(byte[] sequence, byte rate) {
        this.frameRates[this.frameCount] = rate;
        this.frames[this.frameCount] = sequence;
        this.frameIndices[this.frameCount] = 0;
        ++this.frameCount;
    }

    public void setPosition(int x, int y) {
        // Stored as the top-left corner, so paint does not subtract the offset again.
        this.posX = x - this.offsetX;
        this.posY = y - this.offsetY;
    }

    public void paint(Graphics g) {
        byte val = this.frames[this.currentSeq][this.frameIndices[this.currentSeq] / this.frameRates[this.currentSeq]];
        this.renderFrame(g, this.posX, this.posY, val % this.columns, val / this.columns);
    }

    public void renderFrame(Graphics g, int x, int y, int col, int row) {
        // Clips to one frame and draws the shifted sheet so only that frame shows. Anchor 20 is
        // TOP|LEFT.
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        if (this.clipMode == 1) {
            g.clipRect(112, 76, 23, 43);
        }
        g.drawImage(this.image, x - col * this.frameWidth, y - row * this.frameHeight, 20);
        // Restores the full 240x320 screen clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    public void drawSequence(Graphics g, int x, int y, int seq) {
        byte val = this.frames[seq][this.frameIndices[seq] / this.frameRates[seq]];
        this.drawFrame(g, x, y, val);
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        this.renderFrame(g, x - this.offsetX, y - this.offsetY, frame % this.columns, frame / this.columns);
    }

    public void resetSequence(int seq) {
        this.frameIndices[seq] = 0;
    }

    public void advanceSequence(int seq) {
        // the frame counter only runs while one of the canvas flags is set
        if (GameCanvas.isMoving || GameCanvas.mapFrozen) {
            // With 4 frames at rate 3, the counter runs 0 to 11 and each frame shows for 3 ticks.
            this.frameIndices[seq] = (this.frameIndices[seq] + 1) % (this.frames[seq].length * this.frameRates[seq]);
        }
    }

    public void setFrame(int n) {
        // Takes a raw tick count, so frame f needs f times the rate.
        this.frameIndices[this.currentSeq] = n;
    }
}
