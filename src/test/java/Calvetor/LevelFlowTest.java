/*
 * Drives one running game from level 1 to the end and back to a new game, each test starting where
 * the one before it stopped, which is why the methods run in name order. The game is started once
 * and its Main and LevelCanvas are kept in static fields that every test reads. The tests enter
 * level 1, save water, end levels with a key sequence, check the save record, load it, and finally
 * reach the end text. A failing step leaves the game on another screen, so the tests after it fail
 * too.
 */
package Calvetor;

import static Calvetor.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.LevelCanvas;

/** Jobs 7, 8, 11, 12, 13 and 16, one after another as they are played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {

    static Main main;
    static LevelCanvas game;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        main = start();
        game = main.game;
    }

    @Test
    public void a_newGameReachesPlayOnLevelOne() throws InterruptedException {
        playLevelOne(main);
        assertEquals(1, game.levelNumber);
        // Level 1's loaded values; its 176 x 208 map is the one the player coordinates in these
        // tests refer to.
        assertEquals(500, game.targetCount);
        assertEquals(250, game.requiredCount);
        assertEquals(20, game.spawnDelay);
        assertArrayEquals(new short[]{5, 2, 10}, game.ammoLeft);
        assertEquals(176, game.mapWidth);
        assertEquals(208, game.mapHeight);
    }

    @Test
    public void b_waterSpawnsAndWaterInTheGoalIsSaved() throws InterruptedException {
        waitUntil("water", () -> game.itemCount > 0);
        // beside the cup's right wall, facing it: the shot blasts a hole at the cup's floor
        game.player.posX = 111;
        // Holding LEFT turns the player to face the wall, and FIRE then spends one use of tool 1,
        // taking its count from 5 to 4.
        game.player.posY = 44;
        hold(LEFT, 200);
        hold(FIRE, 200);
        waitUntil("saved water", () -> game.savedCount > 0);
        assertEquals(4, game.ammoLeft[0]);
    }

    @Test
    public void c_keySequenceEndsTheLevelAndSavesTheNext() throws Exception {
        // The 4, 2, 6, # sequence ends the level at once; gameState 3 is the walk-off, after which
        // the level 2 preview appears.
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_POUND);
        waitUntil("the walk-off", () -> main.gameState == 3);
        waitForPreview(main, 2);
        // Reaching level 2 writes the save: record 1 of the "save" store holds the level number in
        // its first byte.
        assertEquals(600, game.targetCount);
        RecordStore save = RecordStore.openRecordStore("save", false);
        assertEquals(2, save.getRecord(1)[0]);
        save.closeRecordStore();
    }

    @Test
    public void d_loadGameGoesOnAtTheSavedLevel() throws InterruptedException {
        quitToMainMenu();
        // The field is set back to 1, so reaching the level 2 preview shows that Load game took
        // the level from the record store.
        game.levelNumber = 1;
        select(main, 1);
        waitForPreview(main, 2);
        // 350 is level 2's required count, so the level's own data was loaded too.
        assertEquals(350, game.requiredCount);
    }

    @Test
    public void e_afterLevelNineTheFinalTextThenTheAboutBoxThenANewGame() throws InterruptedException {
        quitToMainMenu();
        // Saving level 9 and loading it skips straight to the last level.
        game.levelNumber = 9;
        main.saveGame();
        select(main, 1);
        waitForPreview(main, 9);
        press(FIRE);
        waitUntil("the level's text", () -> main.messageActive && main.animFrame == -1);
        press(FIRE);
        waitUntil("play", Phone::playing);
        // The same sequence on level 9 leads to levelNumber 10, whose splash index 3 comes before
        // the end text.
        press(Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_POUND);
        waitUntil("the last splash", () -> game.levelNumber == 10 && game.transitioning && game.splashIndex == 3
                && game.transitionStep == -1);
        press(FIRE);
        waitUntil("the final text", () -> main.messageActive && main.animFrame == -1);
        assertEquals("Konec hry", main.messageLines[0].trim());
        // The end text shows in the menu state, gameState 1; after it the about box and then the
        // main menu follow, where New game starts level 1 again.
        assertEquals(1, main.gameState);
        press(FIRE);
        waitUntil("the about box", () -> main.messageActive && main.messageLines != null
                && main.messageLines[0].startsWith("Flood"));
        press(FIRE);
        waitForMainMenu(main);
        select(main, 0);
        waitForSplashOfLevelOne(main);
    }

    /** From the preview page: into play, then Quit in the pause menu. */
    static void quitToMainMenu() throws InterruptedException {
        press(FIRE);
        waitUntil("the level's text", () -> main.messageActive && main.animFrame == -1);
        press(FIRE);
        waitUntil("play", Phone::playing);
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> main.menuActive && main.menuId == 1);
        // Item 3 of the pause menu is Quit; select walks the cursor down to it.
        select(main, 3);
        waitForMainMenu(main);
    }
}
