/*
 * Checks the main menu and what it opens, all on one game started for the whole class, plus the
 * text, wrapping and image loaders the menu uses. The tests run in no fixed order, so each test
 * that opens a screen closes it again and waits for the menu, leaving the next test there. select
 * walks the cursor down, wrapping, to the wanted item and presses FIRE. The loader tests call
 * static methods directly and need no keys.
 */
package Calvetor;

import static Calvetor.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ImageLoader;
import unnamed.LevelCanvas;
import unnamed.TextLoader;

/** Jobs 1 to 4, 6 and 17: the start, the main menu and what it opens; the rules under them. */
public class MainMenuTest {

    static Main main;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        main = start();
    }

    @Test
    public void startReachesTheMainMenuOverFallingWater() throws InterruptedException {
        // After start the logo is gone and the main menu (menuId 0) is open with its six items,
        // with water falling behind it from the intro loop.
        assertFalse(main.game.logoPhase);
        assertEquals(0, main.menuId);
        assertArrayEquals(new String[]{"Nová hra", "Nahrát hru", "Nápověda", "O hře", "Nastavení", "Konec"},
                main.menuItems);
        waitUntil("the intro water", () -> main.game.itemCount > 0);
    }

    @Test
    public void upAndDownMoveAndWrap() throws InterruptedException {
        // DOWN wraps past the last item, so this loop ends at the first item wherever the cursor
        // was.
        while (main.cursor != 0) {
            press(DOWN);
        }
        // UP from the first item wraps to the last, and DOWN from there back to the first.
        press(UP);
        waitUntil("the last item", () -> main.cursor == main.menuItems.length - 1);
        press(DOWN);
        waitUntil("the first item", () -> main.cursor == 0);
        press(DOWN);
        waitUntil("the second item", () -> main.cursor == 1);
    }

    @Test
    public void helpOpensScrollsAndCloses() throws InterruptedException {
        select(main, 2);
        waitUntil("the help text", () -> main.messageActive && main.animFrame == -1);
        assertTrue(main.messageLines[0].startsWith("Voda padá"));
        // While the help text is open, DOWN and UP scroll it one line each; FIRE closes it and the
        // menu returns with the text hidden.
        press(DOWN);
        waitUntil("a scroll down", () -> main.textScroll == 1);
        press(UP);
        waitUntil("a scroll up", () -> main.textScroll == 0);
        press(FIRE);
        waitUntil("the menu again", () -> !main.messageActive && main.menuActive && !main.textVisible);
    }

    @Test
    public void aboutOpensTheAboutBox() throws InterruptedException {
        select(main, 3);
        waitUntil("the about box", () -> main.messageActive && main.animFrame == -1);
        assertEquals("Flood 1.0", main.messageLines[0].trim());
        // The left soft key also closes the about box.
        press(SOFT_LEFT);
        waitUntil("the menu again", () -> !main.messageActive && main.menuActive);
    }

    @Test
    public void loadGameWithNoSaveShowsTheMessage() throws InterruptedException {
        select(main, 1);
        waitUntil("the message", () -> main.messageActive && main.animFrame == -1);
        assertEquals("Uložená hra neexistuje.", main.messageLines[0].trim());
        // The missing-save message is shown from the menu state, gameState 1; the right soft key
        // closes it.
        assertEquals(1, main.gameState);
        press(SOFT_RIGHT);
        waitUntil("the menu again", () -> !main.messageActive && main.menuActive);
    }

    @Test
    public void settingsKeepTheSoundChoiceInTheRecordStore() throws InterruptedException {
        select(main, 4);
        waitUntil("the settings form", () -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        assertEquals("Nastavení", form.getTitle());
        assertSame(main.optionsGroup, form.get(0));
        assertTrue(main.optionsGroup.isSelected(0));
        // Unchecking the first option and sending the OK command stores the choice and returns to
        // the canvas, and the form is emptied as it closes.
        main.optionsGroup.setSelectedIndex(0, false);
        display().commandAction(main.okCommand, form);
        waitUntil("the main menu", () -> display().getCurrent() == main.game && main.menuActive);
        assertEquals(0, form.size());
        // soundEnabled is set true by hand, so only loadSettings reading the record store can make
        // it false again.
        main.soundEnabled = true;
        main.loadSettings();
        assertFalse(main.soundEnabled);
    }

    @Test
    public void textLinesEndAtCrLfAndKeepWindows1250Letters() {
        // The labels come from a Windows-1250 text file, so its accented letters must survive
        // decoding and each line must end before its CR LF.
        assertEquals("Nápověda", TextLoader.labelHelp);
        assertEquals("Uložená hra neexistuje.", TextLoader.messageNoSave);
        assertEquals("Nahrávám...", TextLoader.labelLoading);
        assertEquals("", TextLoader.textLine25);
        // the last line of the file
        assertEquals("Rychle postav sloupek.", TextLoader.hintTexts[8]);
        // loadTexts with 1 fills helpText, which is cleared again afterwards.
        TextLoader.loadTexts(main, 1);
        assertTrue(TextLoader.helpText.startsWith("Voda padá z nádrže a teče dolů."));
        TextLoader.helpText = null;
    }

    @Test
    public void wrapTextBreaksAtTildesAndAtTheScreenWidth() {
        // Each tilde ends a line and stays on it as a space, so "a~~b" gives "a ", " " and "b".
        assertArrayEquals(new String[]{"a ", " ", "b"}, main.wrapText("a~~b"));
        String text = "Voda padá z nádrže a teče dolů, a až bude v cíli dost vody, kolo skončí.";
        String[] lines = main.wrapText(text);
        assertTrue(lines.length > 1);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Joined again, the lines must give back the text exactly, so no character is lost or
        // added at a break; each line must also fit the screen width less 6 pixels in the small
        // system font.
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= LevelCanvas.screenWidth - 6);
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void loadImagePicksTheKthPicture() {
        // init gives the loader a class to read resources through, and release is called when
        // done. Index k picks the k-th picture of /hud.img, whose four sizes are listed in order.
        ImageLoader.init(LevelCanvas.class);
        int[][] sizes = {{176, 44}, {32, 12}, {8, 6}, {60, 8}};
        for (int k = 0; k < sizes.length; k++) {
            Image image = ImageLoader.loadImage("/hud.img", k, null);
            assertEquals(sizes[k][0], image.getWidth());
            assertEquals(sizes[k][1], image.getHeight());
        }
        ImageLoader.release();
    }
}
