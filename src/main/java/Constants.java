/*
 * Holds the numbers shared across the game: the 240 by 320 screen size, Graphics anchor
 * combinations, key and game-action codes, two system fonts and seven byte states. AnimSprite and
 * MapData reach them by implementing the interface.
 */
import javax.microedition.lcdui.Font;

/**
 * Shared anchor, key, font and screen constants.
 */
public interface Constants {
    /**
     * Anchors are sums of the MIDP Graphics bits HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16 and
     * BOTTOM 32; for example, 33 is BOTTOM plus HCENTER.
     */
    public static final int ANCHOR_BOTTOM_HCENTER = 33;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_BOTTOM = 32;
    public static final int ANCHOR_BOTTOM_RIGHT = 40;
    /**
     * Both fonts are fetched once, when the interface is initialised, and every user shares them.
     */
    public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int ANCHOR_HCENTER = 1;
    public static final int ANCHOR_CENTER = 3;
    /**
     * Negative codes lie outside the standard Canvas key set. The number keys below equal their
     * characters, 48 for '0' through 57 for '9', with 42 for '*' and 35 for '#'.
     */
    public static final int KEY_CLEAR = -8;
    /**
     * Action codes match the Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
     */
    public static final int ACTION_DOWN = 6;
    public static final int KEY_POUND = 35;
    public static final int ACTION_LEFT = 2;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int ACTION_FIRE = 8;
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int ACTION_RIGHT = 5;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_STAR = 42;
    public static final int ACTION_UP = 1;
    public static final int SCREEN_HEIGHT = 320;
    public static final int SCREEN_WIDTH = 240;
    /**
     * These have the same values as Graphics.LEFT and Graphics.RIGHT.
     */
    public static final int LEFT = 4;
    public static final int ANCHOR_VCENTER_LEFT = 6;
    public static final int RIGHT = 8;
    public static final int ANCHOR_VCENTER_RIGHT = 10;
    public static final byte STATE_TWO = 2;
    public static final byte STATE_FOUR = 4;
    public static final byte STATE_THREE = 3;
    public static final byte STATE_ZERO = 0;
    public static final byte STATE_FIVE = 5;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_SIX = 6;
    public static final int ANCHOR_TOP_HCENTER = 17;
    /**
     * AnimSprite passes this value (TOP plus LEFT) to drawImage, so a sheet's position is its
     * top-left corner.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_TOP = 16;
    public static final int ANCHOR_TOP_RIGHT = 24;
    public static final int ANCHOR_VCENTER = 2;
}
