/*
 * Draws frames cut from one sheet image, laid out in cells of frameWidth by frameHeight and
 * numbered left to right, then down. A sequence is a list of frame numbers with a rate. Its tick
 * counts up to the sequence length times the rate, and the frame shown is the tick divided by the
 * rate. Every draw goes through renderFrame, which clips to one cell and shifts the whole sheet so
 * that cell lands on the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite
implements Constants {
    private Image image;
    /**
     * A value of 1 makes renderFrame also intersect the clip with a fixed screen rectangle; any
     * other value uses only the frame clip.
     */
    public int clipMode = 0;
    private int offsetX;
    private int offsetY;
    private byte[] frameRates;
    private byte[][] frames;
    private int[] frameTicks;
    private int sequenceCount = 0;
    private int currentSeq;
    private int posX;
    private int posY;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    GameCanvas gameCanvas;

    /**
     * There are ten sequence slots, and addSequence fills them in order, so at most ten sequences
     * fit until setFrames replaces the arrays.
     */
    public AnimSprite(int frameW, int frameH) {
        this.currentSeq = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.frameWidth = frameW;
        this.frameHeight = frameH;
        this.frames = new byte[10][];
        this.frameTicks = new int[10];
        this.frameRates = new byte[10];
    }

    public AnimSprite(Image img, int frameW, int frameH) {
        this(frameW, frameH);
        this.setImage(img);
    }

    public void setSequence(int n) {
        this.currentSeq = n;
        // Selecting a sequence also steps its tick once, if the canvas flags allow it.
        this.advanceSequence(this.currentSeq);
    }

    public void setImage(Image img) {
        if (this.image != null) {
            this.image = null;
        }
        this.image = img;
        // For example, a 96-pixel-wide sheet of 16-pixel frames gives 6 columns, so frame 8 is
        // column 2 of row 1.
        this.columns = this.image.getWidth() / this.frameWidth;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setFrames(byte[][] sequences, byte[] rates) {
        this.frameRates = rates;
        this.frames = sequences;
        this.frameTicks = new int[sequences.length];
        this.sequenceCount = sequences.length;
    }

    public void addSequence(byte[] sequence, byte rate) {
        this.frameRates[this.sequenceCount] = rate;
        this.frames[this.sequenceCount] = sequence;
        this.frameTicks[this.sequenceCount] = 0;
        ++this.sequenceCount;
    }

    public void setPosition(int x, int y) {
        // The offset is removed here, so paint uses posX and posY as they are, while drawFrame
        // removes the offset on each call.
        this.posX = x - this.offsetX;
        this.posY = y - this.offsetY;
    }

    public void paint(Graphics g) {
        byte frame = this.frames[this.currentSeq][this.frameTicks[this.currentSeq] / this.frameRates[this.currentSeq]];
        this.renderFrame(g, this.posX, this.posY, frame % this.columns, frame / this.columns);
    }

    public void renderFrame(Graphics g, int x, int y, int col, int row) {
        // Clips to one frame and draws the shifted sheet so only that frame shows.
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        if (this.clipMode == 1) {
            g.clipRect(112, 76, 23, 43);
        }
        g.drawImage(this.image, x - col * this.frameWidth, y - row * this.frameHeight, ANCHOR_TOP_LEFT);
        // Restores the full-screen clip so that later drawing on g is not held to this frame's
        // cell.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void drawSequence(Graphics g, int x, int y, int seq) {
        byte frame = this.frames[seq][this.frameTicks[seq] / this.frameRates[seq]];
        this.drawFrame(g, x, y, frame);
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        this.renderFrame(g, x - this.offsetX, y - this.offsetY, frame % this.columns, frame / this.columns);
    }

    public void resetSequence(int seq) {
        this.frameTicks[seq] = 0;
    }

    public void advanceSequence(int seq) {
        // the frame counter only runs while one of the canvas flags is set
        if (GameCanvas.isMoving || GameCanvas.mapFrozen) {
            // For example, with 4 frames at rate 3 the ticks run 0 to 11 and then wrap, so each
            // frame lasts 3 ticks.
            this.frameTicks[seq] = (this.frameTicks[seq] + 1) % (this.frames[seq].length * this.frameRates[seq]);
        }
    }

    public void setFrameTick(int n) {
        this.frameTicks[this.currentSeq] = n;
    }
}
