/*
 * Checks the title menu and its help, sound and about pages by key presses, in a JVM that is fresh
 * for this class, so there is no saved record. Tests run in name order, so a_ sees the menu
 * untouched. backToTitle presses SOFT_RIGHT after every test until the title menu shows with no
 * text page open, so a failed test doesn't strand the next one. goTo moves only DOWN and relies on
 * the wrap-around. infoText reads MainScreen's private infoTexts by reflection, and shownText
 * joins the canvas's wrapped lines so they can be compared with it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and its pages, driven by keys on a fresh game without a record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameHarness {

    @After
    public void backToTitle() throws Exception {
        // Both conditions matter: an open text page can sit on top of MainScreen state 0, and
        // three presses cover the deepest nesting, a help entry's text.
        for (int i = 0; i < 3 && (MainScreen.gameState != 0 || !canvas.textLines.isEmpty()); i++) {
            press(SOFT_RIGHT);
        }
    }

    @Test
    public void a_logosGiveWayToTheTitleMenu() {
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, MainScreen.gameState);
        assertFalse(MainScreen.inGameMode);
        assertEquals(0, MainScreen.selection);
    }

    @Test
    public void b_upDownWrapOverSixEntriesAndSkipContinueWithoutARecord() throws Exception {
        goTo(0);
        // With no record, entry 1 (Continue) is skipped in both directions, and 5 and 0 wrap into
        // each other.
        for (int want : new int[]{2, 3, 4, 5, 0}) {
            press(DOWN);
            assertEquals(want, MainScreen.selection);
        }
        for (int want : new int[]{5, 4, 3, 2, 0}) {
            press(UP);
            assertEquals(want, MainScreen.selection);
        }
        assertEquals(0, MainScreen.gameState);
    }

    @Test
    public void c_soundOffStopsTheMusicAndOnStartsItAgain() throws Exception {
        assertTrue("title music plays", GameCanvas.musicPlayer.isPlaying());
        goTo(2);
        press(FIRE);
        assertEquals(1, MainScreen.gameState);
        assertEquals("on is preselected", 0, MainScreen.selection);
        // DOWN chooses off; SOFT_RIGHT applies the choice and goes back to the title with the
        // cursor still on entry 2.
        press(DOWN);
        press(SOFT_RIGHT);
        assertFalse(MainScreen.soundOn);
        assertFalse(GameCanvas.musicPlayer.isPlaying());
        assertEquals(0, MainScreen.gameState);
        assertEquals(2, MainScreen.selection);

        press(FIRE);
        // Reopening the sound page preselects the current setting.
        assertEquals("off is preselected", 1, MainScreen.selection);
        press(UP);
        press(SOFT_RIGHT);
        assertTrue(MainScreen.soundOn);
        assertTrue(GameCanvas.musicPlayer.isPlaying());
        assertEquals(0, MainScreen.gameState);
        assertEquals(2, MainScreen.selection);
    }

    @Test
    public void d_helpPageShowsItsTextScrollsAndBacksOutToTheSameEntry() throws Exception {
        goTo(3);
        press(FIRE);
        assertEquals(3, MainScreen.gameState);
        assertEquals(0, MainScreen.selection);
        // The help page has four entries; a DOWN on the fourth wraps to the first.
        press(DOWN, 3);
        assertEquals("the fourth entry", 3, MainScreen.selection);
        press(DOWN);
        assertEquals(0, MainScreen.selection);
        press(DOWN, 2);
        assertEquals(2, MainScreen.selection);
        press(FIRE);
        // The shown text equals the info string with its "/n" markers removed, so the markers only
        // split lines.
        assertEquals(infoText(2).replace("/n", ""), shownText());

        // No info text is longer than a page on this device: lengthen the open page to scroll it.
        int page = canvas.linesPerPage;
        // Adding one page of lines means a single DOWN scrolls by exactly one page and a second
        // DOWN finds no further page.
        for (int i = 0; i < page; i++) {
            canvas.textLines.addElement("-");
        }
        press(DOWN);
        assertEquals(page, canvas.scrollOffset);
        press(DOWN);
        assertEquals("no page past the end", page, canvas.scrollOffset);
        press(UP);
        assertEquals(0, canvas.scrollOffset);

        // The first SOFT_RIGHT closes the text and clears textLines, leaving the help list on
        // entry 2; the second returns to the title with help (3) still selected.
        press(SOFT_RIGHT);
        assertEquals(3, MainScreen.gameState);
        assertEquals(2, MainScreen.selection);
        assertTrue(canvas.textLines.isEmpty());
        press(SOFT_RIGHT);
        assertEquals(0, MainScreen.gameState);
        assertEquals(3, MainScreen.selection);
    }

    @Test
    public void e_aboutPageShowsItsTextAndBacksOutToTheSameEntry() throws Exception {
        goTo(4);
        press(FIRE);
        assertEquals(infoText(3), shownText());
        press(DOWN);
        assertEquals("a text that fits one page does not scroll", 0, canvas.scrollOffset);
        press(SOFT_RIGHT);
        assertEquals(0, MainScreen.gameState);
        assertFalse(MainScreen.inGameMode);
        assertEquals(4, MainScreen.selection);
        assertTrue(canvas.textLines.isEmpty());
    }

    /** Moves the title cursor down to entry by keys. */
    static void goTo(int entry) throws Exception {
        // Six presses are one full cycle of the entries, so the assertion fails if entry can't be
        // reached.
        for (int i = 0; i < 6 && MainScreen.selection != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, MainScreen.selection);
    }

    static String infoText(int i) throws Exception {
        return ((String[]) field(MainScreen.class, GameCanvas.menu, "infoTexts"))[i];
    }

    static String shownText() {
        StringBuilder sb = new StringBuilder();
        for (Object line : canvas.textLines) {
            sb.append(line);
        }
        assertTrue("the page shows text", sb.length() > 0);
        return sb.toString();
    }
}
