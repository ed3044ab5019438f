/*
 * Plays level 1 in one game started for the whole class. Each test takes over the player position,
 * the selected tool and the screen that the test before it left, so the methods run in name order.
 * Movement and the three tools are driven by held keys and checked on the tiles. Later tests hide
 * and show the canvas, pause the MIDlet and step Sprite objects by hand while the pause menu holds
 * the game loop. The last test uses the pause menu to resume, restart and quit.
 */
package Calvetor;

import static Calvetor.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import unnamed.LevelCanvas;
import unnamed.Sprite;

/** Jobs 9, 10, 14 and 15 on level 1, one after another as they are played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static Main main;
    static LevelCanvas game;

    @BeforeClass
    public static void startLevelOne() throws InterruptedException {
        main = start();
        game = main.game;
        playLevelOne(main);
    }

    /**
     * Tiles are stored row by row, mapWidth per row (176 on level 1).
     */
    static short tile(int x, int y) {
        return game.tiles[y * game.mapWidth + x];
    }

    /**
     * Sets the position directly, skipping the movement rules.
     */
    static void placePlayer(int x, int y) {
        game.player.posX = (short) x;
        game.player.posY = (short) y;
    }

    @Test
    public void a_arrowsAndDiagonalsMoveThePlayerAndTerrainStopsIt() throws InterruptedException {
        int x = game.player.posX, y = game.player.posY;
        // Held for 300 ms, several of the loop's 60 ms ticks, so the move is seen.
        hold(RIGHT, 300);
        waitUntil("a move right", () -> game.player.posX > x && game.player.posY == y);
        int x1 = game.player.posX;
        // Key 1 moves up and left at once.
        hold(Canvas.KEY_NUM1, 300);
        waitUntil("a move up and left", () -> game.player.posX < x1 && game.player.posY < y);
        // beside the cup's right wall (x 107 to 110)
        placePlayer(111, 44);
        hold(LEFT, 300);
        // The wall keeps x at 111, but the player still turns to face it, which the next test's
        // shot needs.
        assertEquals(111, game.player.posX);
        assertTrue(game.player.flipped);
    }

    @Test
    public void b_toolOneBlastsAHoleInTheWall() throws InterruptedException {
        // The player was left facing the cup's wall, so FIRE with tool 1 blasts it; the tool is
        // done when companion is null again and its count has gone from 5 to 4.
        short rock = tile(108, 55);
        hold(FIRE, 200);
        waitUntil("the blast", () -> game.companion == null && game.ammoLeft[0] == 4);
        // Both wall pixels, (108, 55) and (110, 52), no longer hold the rock value read before the
        // shot.
        assertNotEquals(rock, tile(108, 55));
        assertNotEquals(rock, tile(110, 52));
    }

    @Test
    public void c_toolTwoBuildsAPost() throws InterruptedException {
        // * steps the selected tool from 1 to 2.
        press(Canvas.KEY_STAR);
        waitUntil("tool 2", () -> game.selectedArrow == 2);
        placePlayer(60, 4);
        // Key 0 also uses the tool; the post is done once the companion is gone and tool 2's count
        // has gone from 2 to 1.
        hold(Canvas.KEY_NUM0, 200);
        waitUntil("the post", () -> game.companion == null && game.ammoLeft[1] == 1);
        // Column 63 from y 44 to 58 must be solid: neither empty nor water.
        for (int y = 44; y < 59; y++) {
            short post = tile(63, y);
            assertTrue(post != LevelCanvas.emptyTile && post != LevelCanvas.waterTile);
        }
    }

    @Test
    public void d_toolThreeIsLaidThenBridgesToThePlayer() throws InterruptedException {
        press(Canvas.KEY_STAR);
        waitUntil("tool 3", () -> game.selectedArrow == 3);
        placePlayer(130, 100);
        // The first use only lays tool 3 as a companion of kind 3; its count stays at 10.
        hold(FIRE, 120);
        waitUntil("the laid tool", () -> game.companion != null && game.companion.kind == 3);
        assertEquals(10, game.ammoLeft[2]);
        // Firing again from (160, 130) ends the companion and spends some uses, and the tile at
        // (131, 106) then holds the first hook pixel.
        placePlayer(160, 130);
        hold(FIRE, 120);
        waitUntil("the bridge", () -> game.companion == null);
        assertTrue(game.ammoLeft[2] < 10);
        assertEquals(game.hookPixels[0], tile(131, 106));
    }

    @Test
    public void e_hiddenAndShownAgainOpensThePauseMenu() throws Exception {
        // Showing another screen and then the canvas again must open the pause menu (menuId 1)
        // with its text visible.
        main.display.setCurrent(new Form(""));
        waitUntil("another screen", () -> !game.isShown());
        main.display.setCurrent(game);
        waitUntil("the pause menu", () -> main.menuActive && main.menuId == 1 && main.textVisible);
        // Gives the canvas time to paint before the screen image is read.
        Thread.sleep(300);
        // the left soft-key caption's panel, over the HUD
        int[] pixel = new int[1];
        // Reads the pixel at x 1, three rows above the bottom; the mask drops the alpha byte
        // before it is compared with the panel colour.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, 1, LevelCanvas.screenHeight - 3, 1, 1);
        assertEquals(0x235e97, pixel[0] & 0xffffff);
        // paused and resumed by the platform, as when the window is minimised and restored
        MIDletBridge.getMIDletAccess().pauseApp();
        // After pauseApp and startApp the same canvas must still be the game and still be the
        // current screen.
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(game, main.game);
        assertSame(game, main.display.getCurrent());
    }

    @Test
    public void f_overlapsCountsTouchingEdgesAndItsMargin() {
        // Read as x, y, width and height of two boxes and then a margin: boxes 0..10 and 10..15
        // share the edge x 10 and count as touching, while at x 11 the one-pixel gap counts only
        // with margin 1.
        assertTrue(Sprite.overlaps(0, 0, 10, 10, 10, 10, 5, 5, 0));
        assertFalse(Sprite.overlaps(0, 0, 10, 10, 11, 0, 5, 5, 0));
        assertTrue(Sprite.overlaps(0, 0, 10, 10, 11, 0, 5, 5, 1));
        assertFalse(Sprite.overlaps(0, 0, 10, 10, 0, 11, 5, 5, 0));
        // A box starting at x 16 lies wholly right of 0..10, even when it is passed first.
        assertFalse(Sprite.overlaps(16, 0, 5, 5, 0, 0, 10, 10, 0));
    }

    /** While the pause menu is open the game loop stands, so the sprites are stepped here. */
    @Test
    public void g_blastStaysInsideTheMapAtItsEdges() {
        int w = game.mapWidth, h = game.mapHeight;
        // The value at x 0 of the bottom row is taken as the rock to compare with.
        short rock = tile(0, h - 1);
        // at the right edge: a row running past it would go on in the next row's first pixels
        new Sprite(w - 5, h - 5, (byte) 1, main).update();
        assertEquals(rock, tile(0, h - 1));
        assertEquals(rock, tile(1, h - 1));
        assertNotEquals(rock, tile(w - 3, h - 1));
        // at the left edge: a row running past it would go on in the row above's last pixels
        game.tiles[(h - 1) * w - 1] = rock;
        game.tiles[(h - 1) * w - 2] = rock;
        new Sprite(0, h - 5, (byte) 1, main).update();
        assertEquals(rock, tile(w - 1, h - 2));
        assertEquals(rock, tile(w - 2, h - 2));
        assertNotEquals(rock, tile(2, h - 1));
    }

    @Test
    public void h_toolTwoIsTakenBackWhenThePlayerStandsAboveIt() {
        // The player stands above a kind 2 post at (82, 46) and tool 2 has no uses left. Stepping
        // the post until the game drops it as companion must give one use back and restore every
        // tile to the copy taken here.
        placePlayer(80, 40);
        short[] before = (short[]) game.tiles.clone();
        Sprite post = new Sprite(82, 46, (byte) 2, main);
        game.companion = post;
        game.ammoLeft[1] = 0;
        while (game.companion == post) {
            post.update();
        }
        assertEquals(1, game.ammoLeft[1]);
        assertArrayEquals(before, game.tiles);
    }

    @Test
    public void i_pauseMenuResumesRestartsAndQuits() throws InterruptedException {
        // The pause menu from the earlier test is still open; the right soft key closes it.
        press(SOFT_RIGHT);
        waitUntil("the game again", () -> !main.menuActive && !main.textVisible);
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> main.menuActive && main.menuId == 1);
        // Item 0 resumes the game.
        select(main, 0);
        waitUntil("the game again", () -> !main.menuActive && !main.textVisible);
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> main.menuActive && main.menuId == 1);
        // Item 1 restarts the level: the tool counts go back to 5, 2 and 10 and the player to x
        // 136.
        select(main, 1);
        waitUntil("the level again", () -> game.ammoLeft[0] == 5 && game.player.posX == 136 && playing());
        assertArrayEquals(new short[]{5, 2, 10}, game.ammoLeft);
        press(SOFT_RIGHT);
        waitUntil("the pause menu", () -> main.menuActive && main.menuId == 1);
        // Item 3 quits to the main menu.
        select(main, 3);
        // FIRE while the main menu opens is swallowed; once it has opened, New game starts level 1
        waitUntil("the main menu opening", () -> main.menuId == 0 && game.transitionStep != -1);
        press(FIRE);
        waitForMainMenu(main);
        select(main, 0);
        waitForSplashOfLevelOne(main);
    }
}
