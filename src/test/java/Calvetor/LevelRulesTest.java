/*
 * Tests the tile and water rules of LevelCanvas by direct calls, without keys or timing. The game
 * is started once and resetGame stops its loops, so each test can call loadMap, spawnItem,
 * moveItemDown, moveItemSideways and removeItem itself. Each test then checks the tiles, the item
 * arrays and the occupied flags. Every test but the first reloads the small map before its steps,
 * so it starts from the map's own tiles.
 */
package Calvetor;

import static Calvetor.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.LevelCanvas;

/**
 * The map and water rules under jobs 7 and 8, on the game's canvas with its loops stopped as New
 * game stops them. rules.map is 5 x 3, palette 0x0A0 (the background), 0x111, 0x222:
 * <pre>
 * . . . . .
 * . . . . 1
 * 1 . . . 2
 * </pre>
 */
public class LevelRulesTest {

    /**
     * Palette entry 1 (0x111) with a full alpha nibble: the 4444 pixel that a 1 in the map
     * becomes.
     */
    static final short ROCK = (short) 0xF111;
    static LevelCanvas game;

    @BeforeClass
    public static void stopTheLoops() throws InterruptedException {
        Main main = start();
        main.resetGame();
        game = main.game;
    }

    /**
     * Linear scan of the first itemCount items; gives the index of the water at x, y, or -1 if
     * none is there.
     */
    static int item(int x, int y) {
        for (int i = 0; i < game.itemCount; i++) {
            if (game.itemX[i] == x && game.itemY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void loadMapReadsNibblesLowFirstAndGoalEdges() {
        assertTrue(game.loadMap("/rules.map"));
        assertEquals(5, game.mapWidth);
        assertEquals(3, game.mapHeight);
        // Tiles are stored row by row at y * 5 + x: 8 is row 1 column 3 (empty), 9 is row 1 column
        // 4 and 10 is row 2 column 0 (both 1), 14 is row 2 column 4 (2).
        assertEquals(LevelCanvas.emptyTile, game.tiles[8]);
        assertEquals(ROCK, game.tiles[9]);
        assertEquals(ROCK, game.tiles[10]);
        assertEquals((short) 0xF222, game.tiles[14]);
        assertArrayEquals(new short[]{1, 1, 3, 2}, game.goalArea);
        assertArrayEquals(new short[]{1, 0}, game.spawnPoints[0]);
        assertArrayEquals(new short[]{2, 0}, game.spawnPoints[1]);
        assertEquals((short) 0xF00F, LevelCanvas.waterTile);
        assertEquals(10, game.targetCount);
        assertEquals(5, game.requiredCount);
        assertArrayEquals(new byte[]{1, 2, 3}, game.ammoCounts);
        // A map that cannot be loaded gives false instead of throwing.
        assertFalse(game.loadMap("/level0.map"));
    }

    @Test
    public void spawnItemKeepsLowerWaterFirstAndOnlyFillsFreeSpace() {
        game.loadMap("/rules.map");
        assertTrue(game.spawnItem(1, 0));
        assertTrue(game.spawnItem(3, 1));
        // (4, 1) is rock and (3, 1) already holds water, so both are refused.
        assertFalse(game.spawnItem(4, 1));
        assertFalse(game.spawnItem(3, 1));
        // The water at y 1 sits before the one at y 0: lower water is kept earlier in the arrays.
        assertEquals(0, item(3, 1));
        assertEquals(1, item(1, 0));
        assertEquals(LevelCanvas.waterTile, game.tiles[8]);
        // an equal y goes first on an odd tick
        game.tickCount = 1;
        assertTrue(game.spawnItem(2, 1));
        assertEquals(0, item(2, 1));
        // (1, 0) moves from index 1 to 2 as the new item is put in front of it.
        assertEquals(2, item(1, 0));
    }

    @Test
    public void waterFallsThenSlidesAndTurnsAtTerrain() {
        game.loadMap("/rules.map");
        game.spawnItem(1, 0);
        // The arguments are the item index and the tile indexes from and to. One row down adds the
        // width 5, so 1 goes to 6 and 6 to 11; 11 to 16 fails because row 2 is the bottom row.
        assertTrue(game.moveItemDown(0, 1, 6));
        assertEquals(1, game.itemY[0]);
        assertTrue(game.occupied[6]);
        assertEquals(LevelCanvas.emptyTile, game.tiles[1]);
        assertEquals(LevelCanvas.waterTile, game.tiles[6]);
        assertTrue(game.moveItemDown(0, 6, 11));
        assertFalse(game.moveItemDown(0, 11, 16));
        // With false the item steps right: from tile 11 (x 1), two steps reach tile 13 (x 3).
        game.moveItemSideways(0, 11, false);
        game.moveItemSideways(0, 12, false);
        assertEquals(3, game.itemX[0]);
        // terrain on the right: it turns and steps left
        game.moveItemSideways(0, 13, false);
        assertEquals(2, game.itemX[0]);
        assertTrue(game.itemMovesLeft[0]);
        assertEquals(LevelCanvas.emptyTile, game.tiles[13]);
    }

    @Test
    public void waterBlockedOnBothSidesRestsInPlace() {
        game.loadMap("/rules.map");
        game.spawnItem(3, 2);
        game.spawnItem(2, 2);
        int a = item(3, 2);
        // Item a at tile 13 has rock at 14 on its right and the other water at 12 on its left. Its
        // occupied flag is set by hand, and the call must leave the item in place with the flag
        // cleared.
        game.occupied[13] = true;
        game.moveItemSideways(a, 13, false);
        assertEquals(3, game.itemX[a]);
        assertFalse(game.occupied[13]);
    }

    @Test
    public void removeItemCountsAndClearsOnlyWhenSaved() {
        game.loadMap("/rules.map");
        game.spawnItem(1, 1);
        game.spawnItem(2, 1);
        game.spawnItem(3, 1);
        // A saved removal counts the item and empties its tile; the items after it close up, so
        // (3, 1) ends at index 0.
        game.removeItem(item(1, 1), true);
        assertEquals(1, game.savedCount);
        assertEquals(2, game.itemCount);
        assertEquals(LevelCanvas.emptyTile, game.tiles[6]);
        assertEquals(-1, item(1, 1));
        // An unsaved removal drops the item but leaves its tile as water and savedCount at 1.
        game.removeItem(item(2, 1), false);
        assertEquals(1, game.savedCount);
        assertEquals(1, game.itemCount);
        assertEquals(LevelCanvas.waterTile, game.tiles[7]);
        assertEquals(0, item(3, 1));
    }
}
