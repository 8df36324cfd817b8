/*
 * Holds the numeric codes the game shares through inheritance, so a class that implements this
 * interface can use them without qualification. Most are plain ids compared by value, so two names
 * with one value cannot be told apart; the key, game action, anchor and font entries mirror values
 * of the MIDP Canvas, Graphics and Font APIs.
 */
import javax.microedition.lcdui.Font;

public interface GameConstants {
    /**
     * Anchors combine MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM
     * 32): 33 is BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    public static final int ANCHOR_BOTTOM_HCENTER = 33;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_BOTTOM = 32;
    public static final int ANCHOR_BOTTOM_RIGHT = 40;
    /**
     * Font.getFont runs once when the interface is initialised, so every implementing class shares
     * these two fonts.
     */
    public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int ANCHOR_HCENTER = 1;
    /**
     * HCENTER|VCENTER, centring an image or text on the anchor point.
     */
    public static final int ANCHOR_CENTER = 3;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_PLAYING = 2;
    public static final byte STATE_PAUSED = 3;
    public static final byte STATE_LEVEL_DONE = 4;
    public static final byte byteFive = 5;
    public static final byte SOUND_OFF = 0;
    public static final byte SOUND_ON = 1;
    public static final byte DIFFICULTY_EASY = 0;
    public static final byte DIFFICULTY_NORMAL = 1;
    public static final byte DIFFICULTY_HARD = 2;
    public static final byte MENU_NEW_GAME = 0;
    public static final byte MENU_CONTINUE = 2;
    public static final byte MENU_OPTIONS = 3;
    public static final byte MENU_HELP = 4;
    public static final byte MENU_ABOUT = 5;
    public static final byte MENU_SOUND = 6;
    public static final byte MENU_BACK = 7;
    public static final byte MENU_EXIT = 8;
    /**
     * Directions run clockwise from north, so adding 1 modulo 4 gives the next clockwise
     * direction.
     */
    public static final byte DIR_NORTH = 0;
    public static final byte DIR_EAST = 1;
    public static final byte DIR_SOUTH = 2;
    public static final byte DIR_WEST = 3;
    public static final byte CELL_FLOOR = 1;
    public static final byte CELL_WALL = 2;
    public static final byte CELL_DOOR = 4;
    /**
     * CELL_BOX and CELL_TARGET both equal 3, so a test against either matches both.
     */
    public static final byte CELL_BOX = 3;
    public static final byte CELL_TARGET = 3;
    public static final byte CELL_SWITCH = 5;
    public static final byte CELL_EXIT = 6;
    public static final byte CELL_ITEM = 7;
    public static final byte ANIM_IDLE = 6;
    public static final byte ANIM_WALK = 7;
    public static final byte ANIM_PUSH = 8;
    public static final byte ANIM_JUMP = 9;
    public static final byte ANIM_FALL = 10;
    public static final byte ANIM_WIN = 11;
    public static final byte PAGE_LOADING = 8;
    public static final byte PAGE_RESULT = 9;
    public static final byte PAGE_CREDITS = 10;
    public static final byte EVENT_START = 4;
    public static final byte EVENT_RESTART = 11;
    public static final byte EVENT_NEXT = 12;
    public static final byte EVENT_PAUSE = 5;
    public static final byte EVENT_RESUME = 6;
    public static final byte EVENT_QUIT = 13;
    public static final byte MSG_TITLE = 0;
    public static final byte MSG_PRESS_KEY = 1;
    public static final byte MSG_LOADING = 2;
    public static final byte MSG_LEVEL = 3;
    public static final byte MSG_SCORE = 4;
    public static final byte MSG_TIME = 5;
    public static final byte MSG_MOVES = 6;
    public static final byte MSG_PAUSED = 7;
    public static final byte MSG_GAME_OVER = 8;
    public static final byte MSG_COMPLETE = 9;
    public static final byte MSG_YES = 10;
    public static final byte MSG_NO = 11;
    public static final byte MSG_OK = 12;
    public static final byte MSG_BACK = 13;
    public static final byte MSG_EXIT = 14;
    public static final byte SOFT_MENU = 4;
    public static final byte SOFT_SELECT = 7;
    public static final byte SOFT_BACK = 8;
    public static final byte SOFT_PAUSE = 9;
    public static final byte SOFT_EXIT = 10;
    public static final byte SOFT_OK = 5;
    public static final byte SOFT_CANCEL = 6;
    public static final byte SOFT_RESTART = 15;
    public static final byte SOFT_SKIP = 16;
    public static final byte SOFT_CONTINUE = 11;
    /**
     * SOFT_SELECT above has the same value 7, so the two labels are the same id.
     */
    public static final byte SOFT_OPTIONS = 7;
    /**
     * MIDP reserves negative key codes for keys it does not standardise, so these values depend on
     * the handset.
     */
    public static final int KEY_CLEAR = -8;
    /**
     * Game actions as Canvas.getGameAction returns them: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
     */
    public static final int GAME_DOWN = 6;
    public static final int KEY_POUND = 35;
    public static final int GAME_LEFT = 2;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int GAME_FIRE = 8;
    /**
     * Codes 48 to 57 are the Unicode values of '0' to '9', as in Canvas.KEY_NUM0 to KEY_NUM9;
     * KEY_STAR and KEY_POUND likewise use '*' (42) and '#' (35).
     */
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
    public static final int GAME_RIGHT = 5;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_STAR = 42;
    public static final int GAME_UP = 1;
    /**
     * The screen size matches the 128x128 clip that AnimatedSprite restores and the area
     * MapRenderer clears.
     */
    public static final int SCREEN_WIDTH = 128;
    public static final int SCREEN_HEIGHT = 128;
    /**
     * These are Graphics anchor bits: LEFT=4, RIGHT=8. ANCHOR_VCENTER_LEFT is LEFT|VCENTER (4+2)
     * and ANCHOR_VCENTER_RIGHT is RIGHT|VCENTER (8+2).
     */
    public static final int LEFT = 4;
    public static final int ANCHOR_VCENTER_LEFT = 6;
    public static final int RIGHT = 8;
    public static final int ANCHOR_VCENTER_RIGHT = 10;
    public static final byte SFX_STEP = 2;
    public static final byte SFX_PUSH = 4;
    public static final byte SFX_FALL = 3;
    public static final byte SFX_MENU = 0;
    public static final byte SFX_WIN = 5;
    public static final byte SFX_SELECT = 1;
    public static final byte SFX_LOSE = 6;
    /**
     * TOP|HCENTER is 17, TOP|LEFT 20 and TOP|RIGHT 24; 20 is the anchor AnimatedSprite passes to
     * drawImage.
     */
    public static final int ANCHOR_TOP_CENTER = 17;
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_TOP = 16;
    public static final int ANCHOR_TOP_RIGHT = 24;
    public static final int ANCHOR_VCENTER = 2;
}
