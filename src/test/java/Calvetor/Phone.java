package Calvetor;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, as GAME.md starts it, and presses its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet, skips the logo with a key and waits for the main menu. */
    static Main start() throws InterruptedException {
        Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "Calvetor.Main"}));
        host.setDaemon(true);
        host.start();
        waitUntil("the game canvas", () -> midlet() != null && midlet().game != null && midlet().game.isShown());
        Main main = midlet();
        press(FIRE);
        waitForMainMenu(main);
        return main;
    }

    /** The main menu, with the intro loop running under it (startIntro fills menuPositions). */
    static void waitForMainMenu(Main main) throws InterruptedException {
        waitUntil("the main menu", () -> main.gameState == 1 && main.menuActive && main.menuId == 0
                && main.game.menuPositions != null && main.game.transitionStep == -1);
    }

    static Main midlet() {
        Object m = MIDletBridge.getCurrentMIDlet();
        return m instanceof Main ? (Main) m : null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            hold(key, 150);
        }
    }

    /** Holds a key for the given time, so that the game loop's 60 ms ticks see it. */
    static void hold(int key, int millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** Moves the cursor of the open menu to the item and selects it. */
    static void select(Main main, int item) throws InterruptedException {
        while (main.cursor != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: New game, through splash, preview and the level's text into play. */
    static void playLevelOne(Main main) throws InterruptedException {
        select(main, 0);
        waitForSplashOfLevelOne(main);
        press(FIRE);
        waitForPreview(main, 1);
        press(FIRE);
        waitUntil("the level's text", () -> main.messageActive && main.animFrame == -1);
        press(FIRE);
        waitUntil("play", Phone::playing);
    }

    /** The splash of level 1, ready for a key once its transition ends. */
    static void waitForSplashOfLevelOne(Main main) throws InterruptedException {
        waitUntil("the splash of level 1", () -> main.game.levelNumber == 1 && main.game.transitioning
                && main.game.splashIndex == 0 && main.game.transitionStep == -1);
    }

    /** The preview page of the level, ready for a key once its transition ends. */
    static void waitForPreview(Main main, int level) throws InterruptedException {
        waitUntil("the preview of level " + level, () -> main.game.levelNumber == level && main.game.inTitleScreen
                && main.game.transitionStep == -1 && !main.loading);
    }

    static boolean playing() {
        Main main = midlet();
        return main.gameState == 2 && !main.loading && !main.game.inTitleScreen && !main.textVisible
                && main.game.player != null && main.game.threadRunning && main.game.transitionStep == -1;
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
