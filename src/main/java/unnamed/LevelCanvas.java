/*
 * Runs every screen of the game on one full-screen canvas: the logo, the intro menu over a map
 * with falling items, the level preview, play, and the walk-off scene after a win. loadMap reads a
 * level file into the pixel array tiles and resets the item arrays. runGameLoop or runIntroLoop,
 * started through run on their own thread, then move each item one pixel per tick and repaint,
 * while paint draws whatever screen game.gameState selects. Two state values work together:
 * game.gameState chooses what paint draws, and this class's gameState keeps a loop alive at 0 and,
 * once changed, picks what runGameLoop does after it ends. Key callbacks only set flags and fields
 * that the loop reads on its next tick.
 */
package unnamed;

import Calvetor.Main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the logo, the intro menu with its falling-item background, level previews, play and
 * the walk-off scene. Maps are pixel arrays drawn with DirectGraphics; each falling item is one
 * pixel of waterTile, tracked in itemX/itemY.
 */
public class LevelCanvas extends FullCanvas implements Runnable {

    /**
     * Holder of the screen-wide state this canvas reads and writes directly: gameState, loading,
     * started, textVisible and the menu and message fields.
     */
    private Main game;
    /**
     * True until the first key on the logo screen; after that, state 0 paints introImage instead
     * of logoImage.
     */
    public boolean logoPhase;
    public int offsetX;
    public int offsetY;
    public byte[] ammoCounts;
    /**
     * One short per map pixel in 4444 ARGB: emptyTile for free space, waterTile where an item is,
     * other values are map colors.
     */
    public short[] tiles;
    /**
     * Half-scale copy of the level map, built by advanceLevel and drawn only by drawTitle; once it
     * exists, tiles is null until the level is loaded again for play.
     */
    public short[] renderTiles;
    public short startX;
    public short startY;
    public static short waterTile;
    public static short borderTile;
    public static short emptyTile;
    /**
     * Total number of items a level releases. It is also the length of itemX, itemY and
     * itemMovesLeft, so both spawn loops check the count before every spawnItem call.
     */
    public int targetCount;
    public short spawnDelay;
    /**
     * Number of saved items needed to win; runGameLoop starts the walk-off scene as soon as
     * savedCount reaches it.
     */
    public int requiredCount;
    public short mapWidth;
    public short mapHeight;
    /**
     * Every pixel of the spawn rectangle as {x, y}, filled by loadMap with x in the outer loop and
     * y in the inner loop.
     */
    public short[][] spawnPoints;
    /**
     * Goal rectangle as {x1, y1, x2, y2}; the item loops test both corners inclusively.
     */
    public short[] goalArea;
    public short[] itemX;
    public short[] itemY;
    /**
     * One flag per map pixel. It is set where an item has just fallen in and cleared when the item
     * steps sideways or is stuck on both sides, so the loops can tell a freshly fallen item below
     * from one that is resting.
     */
    public boolean[] occupied;
    /**
     * Walking direction of each item, kept at the same index as itemX and itemY and swapped along
     * with them.
     */
    public boolean[] itemMovesLeft;
    /**
     * Number of live items. Entries 0 to itemCount-1 of the item arrays are the live ones, and
     * spawnItem and moveItemDown move each item toward the front when its y grows, so lower items
     * are handled first.
     */
    public short itemCount;
    public short savedCount;
    public int cameraX;
    public int cameraY;
    /**
     * Ticks since the map was loaded. Its parity alternates the spawn order and breaks ties
     * between items on the same row, so items do not all lean one way.
     */
    public short tickCount;
    /**
     * Counts up to spawnDelay and then stays there; items spawn only once it has reached
     * spawnDelay.
     */
    public short spawnTimer;
    public int levelNumber;
    public short[] spawnRect;
    public short[] goalRect;
    /**
     * Steps through 0, 40, …, 280 on the preview screen and drives the brightness pulse in
     * drawTitle.
     */
    public short titleFrame;
    public boolean inTitleScreen;
    public boolean titleDrawn;
    public short[] menuPositions;
    /**
     * -1 when no transition is running, otherwise the current step 1 to 9 of playTransition. paint
     * clips to a growing rectangle, and keyPressed ignores keys while it is not -1.
     */
    public int transitionStep;

    public short[] postBasePixels;
    public short[] postPixels;
    public short[] hookPixels;
    public int hookTicks;
    /**
     * Height of one menu row: the height of the small bold monospace font plus 2, measured on the
     * first paint.
     */
    public static byte lineHeight;
    /**
     * Largest number of menu or message rows whose panel (rows * lineHeight + 2) fits the screen
     * height.
     */
    public int visibleRows;
    /**
     * directGraphics and dgfx wrap the Graphics of the current paint. drawSprite needs both, and
     * drawGame and drawFrame set them before drawing.
     */
    public DirectGraphics directGraphics;
    public Graphics dgfx;
    public Sprite player;
    public Sprite companion;
    /**
     * The last four keys pressed during play, oldest first; handlePressedKey shifts it on every
     * key.
     */
    public int[] keyHistory;
    public Image introImage;
    public Image logoImage;
    public Image[] panacekFrames;
    public Image[][] arrowFrames;
    public Image[] hudFrames;
    public Image[] smallDigits;
    public Image[] bigDigits;

    /**
     * Ammo type 1 to 3. It indexes ammoLeft as selectedArrow-1 and picks which HUD counter
     * drawGame shows in big digits.
     */
    public byte selectedArrow;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Intro-menu redraw request; drawFrame draws the menu while it is set and then toggles it.
     */
    public boolean needsRedraw;
    /**
     * scoreDirty, blastDirty, postDirty and hookDirty each ask drawGame to repaint one HUD counter
     * on the next frame without a full redraw; drawGame clears each flag after drawing.
     */
    public boolean scoreDirty;
    public boolean blastDirty;
    public boolean postDirty;
    public boolean hookDirty;
    public Image ammoBox;
    public Image hudIcon;
    public short[] ammoLeft;
    public static final byte[][] circleOffsets = {{4, 2}, {2, 6}, {1, 8}, {1, 8}, {0, 10}, {0, 10},
        {1, 8}, {1, 8}, {2, 6}, {4, 2}};
    /**
     * Loop control, separate from game.gameState. 0 keeps the running loop going. When runGameLoop
     * ends, 1 restarts the game, 2 moves on to the next level, and 3 or 5 reload the current level
     * for play. runIntroLoop sets 4 when it ends.
     */
    public byte gameState;
    public short panacekWidth;
    public short panacekHeight;
    public short arrowWidth;
    public short arrowHeight;
    public short blastWidth;
    public short blastHeight;
    public short postWidth;
    public short postHeight;
    public short digitWidth;
    public short digitHeight;
    public short hookWidth;
    public short hookHeight;
    public short iconWidth;
    public short iconHeight;
    public Image[] splashImages;
    /**
     * Direction and fire flags set by handlePressedKey and cleared by handleReleasedKey; a
     * diagonal number key sets two of them at once.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean firePressed;
    /**
     * Set when key 0 fires and cleared when the FIRE action fires; releasing a key never clears
     * it.
     */
    public boolean fireDownward;
    /**
     * Makes drawGame repaint the whole screen and every HUD part. It stays set for every frame
     * while a transition runs.
     */
    public boolean fullRedraw;
    /**
     * True while run is inside a loop. A new run waits until it is false, so a thread started at
     * the end of runGameLoop waits until the run that started it returns.
     */
    public boolean threadRunning;
    /**
     * True while a splash image is shown between levels, or after the last level.
     */
    public boolean transitioning;
    public int splashIndex;

    /**
     * Loads the current level again at full size for play after its preview: shows the loading
     * text, reads the map, clears input flags, centers the player on the start point, copies the
     * ammo and plays the opening transition. Returns -1 if the map can't be read, otherwise 0.
     * runGameLoop calls it when its loop ends with gameState 3 or 5.
     */
    public int nactiMapu() {
        // Must be set before loadMap, because loadMap replaces the palette entry equal to the
        // background color with emptyTile; levels use -4096 and the intro uses -3495.
        emptyTile = -4096;
        game.gameState = 2;
        inTitleScreen = false;
        game.loading = true;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException ie) {
        }
        gameState = 0;
        game.textVisible = false;
        game.started = false;

        fullRedraw = true;
        if (!loadMap("/level" + levelNumber + ".map")) {
            return -1;
        }
        upPressed = false;
        downPressed = false;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        // The sprite is built at the start point and then moved back by half its size, so the
        // start point becomes its center.
        player = new Sprite(startX, startY, (byte) 0, game);
        player.posX -= (player.width / 2);
        player.posY -= (player.height / 2);
        selectedArrow = 1;
        // A separate array, so every load starts from the level's counts read into ammoCounts.
        ammoLeft = new short[3];
        for (int i = 0; i < 3; i++) {
            ammoLeft[i] = ammoCounts[i];
        }
        offsetX = 0;
        offsetY = 0;
        keyHistory = new int[4];
        // Cleared so the next paint fetches both wrappers again from its own Graphics.
        directGraphics = null;
        dgfx = null;
        game.loading = false;
        playTransition();
        return 0;
    }

    /**
     * Prepares the next level's preview. For levels 1, 4 and 7 the first call only shows splash 0,
     * 1 or 2 and returns 0; the next call finds transitioning set, clears it and goes on to load.
     * For example, levelNumber 4: the first call shows splash 1, the second loads /level4.map.
     * Returns -1 if the map can't be read.
     */
    public int advanceLevel() {
        if (transitioning) {
            transitioning = false;
        } else if ((levelNumber == 1) | (levelNumber == 4) | (levelNumber == 7)) {
            game.gameState = 2;
            transitioning = true;
            switch (levelNumber) {
                case 1:
                    splashIndex = 0;
                    break;
                case 4:
                    splashIndex = 1;
                    break;
                case 7:
                    splashIndex = 2;
                    break;
            }
            playTransition();
            return (0);
        }
        emptyTile = -4096;
        game.gameState = 2;
        game.loading = true;
        // With loading set, paint shows the loading text; painting and the short sleep come
        // before the blocking load so that screen stays up during it.
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException ie) {
        }
        gameState = 0;
        game.started = false;
        if (!loadMap("/level" + levelNumber + ".map")) {
            return -1;
        }
        // Half-scale highlight rectangles (x, y, width, height) relative to the preview origin
        // (20, 40): spawnRect starts at the first spawn cell, its width from the spawn cell count;
        // goalRect spans the goal's x range. Both are 2 high and start one pixel further left.
        spawnRect = new short[]{(short) (spawnPoints[0][0] / 2 - 1), (short) (spawnPoints[0][1] / 2),
            (short) (spawnPoints.length / 2 + 2), 2};
        goalRect = new short[]{(short) (goalArea[0] / 2 - 1), (short) (goalArea[1] / 2),
            (short) ((goalArea[2] - goalArea[0]) / 2 + 2), 2};
        // Builds the half-scale preview from a quarter of the pixels by taking every second pixel
        // and jumping 176 more after each index that is a multiple of 88, 0 included. Trace: i=0
        // copies tiles[0] and moves on to 178; i=1 to 88 copy 178, 180, …, 352; then the index
        // jumps 176 again. With a map 176 wide, each preview row of 88 skips one source row.
        renderTiles = new short[tiles.length / 4];
        int ti = 0;
        for (int i = 0, n = renderTiles.length; i < n; i++) {
            renderTiles[i] = tiles[ti];
            ti += 2;
            if (i % 88 == 0) {
                ti += 176;
            }
        }
        tiles = null;
        System.gc();
        //tiles is null: make sure you use renderTiles from now on
        transitioning = false;
        // These three lines switch paint to drawTitle with a full background draw, and restart the
        // pulse at its darkest value.
        titleDrawn = true;
        inTitleScreen = true;
        titleFrame = 0;
        directGraphics = null;
        dgfx = null;
        game.loading = false;
        playTransition();
        game.textVisible = false;
        return 0;
    }

    /**
     * Loads the intro map with its own empty color and places it directly above the five-row main
     * menu panel. For example, screen height 208, lineHeight 14 and map height 40 give a menu 73
     * high and offsetY 95. Returns -1 if the map can't be read.
     */
    public int startIntro() {
        emptyTile = -3495;
        gameState = 0;
        game.textVisible = false;
        game.started = false;

        needsRedraw = true;
        if (!loadMap("/intro.map")) {
            return -1;
        }


        offsetX = 0;
        offsetY = (screenHeight - (lineHeight * 5 + 3) - mapHeight);
        menuPositions = new short[5];
        directGraphics = null;
        game.loading = false;
        return 0;
    }

    /**
     * Reads a map resource in this order: spawn rectangle, goal rectangle, item color, background
     * color, targetCount, spawnDelay, requiredCount, start point, three ammo counts, palette, size
     * and packed pixels. Any read error, a missing resource included, is logged and returns false.
     * On success it resets the camera, the per-pixel occupied flags and the item arrays sized by
     * targetCount.
     */
    public boolean loadMap(String fileName) {
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(fileName);
            DataInputStream input = new DataInputStream(is);

            // Spawn rectangle: x and y as shorts, then width and height as unsigned bytes (0 to
            // 255).
            short sx = input.readShort();
            short sy = input.readShort();
            short w = unsignedByte(input.readByte());
            short h = unsignedByte(input.readByte());

            spawnPoints = new short[(w * h)][2];
            int tile1 = 0;
            short n1 = (short) (w + sx);
            short n2 = (short) (h + sy);
            // Fills spawnPoints so that index (x-sx)*h + (y-sy) holds {x, y}. For example, w=2 and
            // h=2 give (sx,sy), (sx,sy+1), (sx+1,sy), (sx+1,sy+1).
            for (short i = sx; i < n1; i++) {
                for (short j = sy; j < n2; j++) {
                    spawnPoints[tile1][0] = i;
                    spawnPoints[tile1][1] = j;
                    tile1++;
                }
            }

            goalArea = new short[4];
            goalArea[0] = input.readShort();
            goalArea[1] = input.readShort();
            goalArea[2] = unsignedByte(input.readByte());
            goalArea[3] = unsignedByte(input.readByte());
            // Stores x+width and y+height as the far corner. Because the item loops test with <=,
            // the goal covers width+1 columns: x 10 with width 5 gives x2 15, which is columns 10
            // to 15.
            goalArea[2] += goalArea[0];
            goalArea[3] += goalArea[1];
            // Adding 61440 (0xF000) fills the top nibble, the alpha nibble of 4444 ARGB, whenever
            // the stored value leaves it zero; the background and palette colors are read the same
            // way, so equality tests between them still hold.
            waterTile = (short) (input.readShort() + 61440);
            borderTile = (short) (waterTile - 17);
            short background = (short) (input.readShort() + 61440);
            targetCount = input.readShort();
            spawnDelay = input.readShort();

            requiredCount = input.readShort();
            startX = input.readShort();
            startY = input.readShort();
            ammoCounts = new byte[3];
            for (int i = 0; i < 3; i++) {
                ammoCounts[i] = input.readByte();
            }

            // The palette entry equal to the background color becomes emptyTile, so free space in
            // tiles is always emptyTile whatever the file's background is.
            byte paletteCount = input.readByte();
            short[] palette = new short[paletteCount];
            for (int i = 0; i < paletteCount; i++) {
                palette[i] = (short) (input.readShort() + 61440);
                if (palette[i] == background) {
                    palette[i] = emptyTile;
                }
            }

            mapWidth = unsignedByte(input.readByte());
            mapHeight = unsignedByte(input.readByte());

            int l = mapWidth * mapHeight;

            tiles = new short[l];
            int a = 0;
            // each byte holds two 4-bit palette indices
            for (int i = 0; i < l; i++) {
                // The low nibble goes to the even pixel and the high nibble to the next one: byte
                // 0x21 gives palette[1] and then palette[2]. A palette shorter than an index in
                // the data throws, and the load then fails.
                if (i % 2 == 0) {
                    a = unsignedByte(input.readByte());
                    tiles[i] = palette[a & 15];
                } else {
                    tiles[i] = palette[(a & 240) >> 4];
                }
            }

        } catch (Exception ex1) {
            Main.logMessage("Error in loading map.");
            return false;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        // The arrays below are allocated only after a successful read, since their sizes come from
        // the file.
        System.gc();
        cameraX = 0;
        cameraY = 0;
        occupied = new boolean[mapWidth * mapHeight];
        itemX = new short[targetCount];
        itemY = new short[targetCount];
        itemMovesLeft = new boolean[targetCount];
        itemCount = 0;
        tickCount = 0;
        spawnTimer = 0;
        savedCount = 0;
        return true;
    }

    public short unsignedByte(byte b) {
        return (short) (b & 255);
    }

    /**
     * Returns true if any pixel of the rectangle is neither emptyTile nor waterTile, so items
     * never block it. Precondition: the rectangle must lie inside the map. Nothing checks the
     * edges, so an x+width past mapWidth reads pixels at the start of the next row.
     */
    public boolean isAreaBlocked(int x, int y, int width, int height) {
        int rowStart = y * mapWidth + x;
        for (int a = 0; a < height; a++) {

            for (int i = 0; i < width; i++) {

                if ((tiles[(rowStart + i)] != emptyTile) && (!isWater(tiles[(rowStart + i)]))) {

                    return true;
                }
            }
            rowStart += mapWidth;
        }
        return false;
    }

    /**
     * Both arguments are ignored; every item pixel gets the same waterTile.
     */
    public short getWaterTile(int index, int tileIndex) {
        return waterTile;
    }

    public boolean isWater(short tile) {
        return tile == waterTile;
    }

    /**
     * Puts an item on an empty pixel, marks the pixel occupied and returns true; it returns false
     * and changes nothing if the pixel is not empty. The caller must ensure that itemCount <
     * targetCount, since the arrays hold exactly targetCount entries.
     */
    public boolean spawnItem(int x, int y) {
        int index = y * mapWidth + x;
        if (tiles[index] == emptyTile) {
            tiles[index] = getWaterTile(itemCount, index);
            itemX[itemCount] = (short) x;
            itemY[itemCount] = (short) y;
            occupied[(y * mapWidth + x)] = true;
            itemCount += 1;
            int i = itemCount - 1;
            // Insertion step: the new last entry moves toward the front past items with smaller y,
            // and past items on the same row when i + tickCount is even. For example, items at y 5
            // and 3 and a new item at y 4: it passes the 3 and stops behind the 5.
            while ((i > 0)
                    && ((itemY[i] > itemY[(i - 1)]) | ((itemY[i] == itemY[(i - 1)]) & ((i + tickCount) % 2 == 0)))) {
                swapItems(i, i - 1);
                i--;
            }

            return true;
        }
        return false;
    }

    /**
     * Removes item index by moving the last live item into its place. A positive removal counts
     * the item as saved and clears its pixel. A negative one, used when the pixel no longer holds
     * waterTile, counts nothing and leaves the pixel alone. The caller's loop goes on with
     * index+1, so the moved item is next handled on the following tick.
     */
    public void removeItem(int index, boolean positive) {
        scoreDirty = true;
        int itemPos = itemY[index] * mapWidth + itemX[index];
        if (positive) {
            savedCount = ((short) (savedCount + 1));
            tiles[itemPos] = emptyTile;
        }
        itemCount = ((short) (itemCount - 1));
        if ((itemCount > 0) && (index != itemCount)) {
            itemX[index] = itemX[itemCount];
            itemY[index] = itemY[itemCount];
            occupied[itemPos] = occupied[(itemY[itemCount] * mapWidth + itemX[itemCount])];
            itemMovesLeft[index] = itemMovesLeft[itemCount];
        }
    }

    /**
     * Swaps the position and direction of two entries. occupied is indexed by pixel, not by entry,
     * so it stays as it is.
     */
    public void swapItems(int index, int itemIndex) {
        short temp = itemX[index];
        itemX[index] = itemX[itemIndex];
        itemX[itemIndex] = temp;
        temp = itemY[index];
        itemY[index] = itemY[itemIndex];
        itemY[itemIndex] = temp;
        boolean dir = itemMovesLeft[index];
        itemMovesLeft[index] = itemMovesLeft[itemIndex];
        itemMovesLeft[itemIndex] = dir;
    }

    /**
     * Level loop: a 60 ms tick that moves the items, spawns new ones, updates the sprites and
     * repaints, or animates the preview pulse or the walk-off instead. It runs until this class's
     * gameState leaves 0, then frees the level and uses that gameState to pick what follows.
     */
    public void runGameLoop() {
        try {
            Thread.sleep(60);
        } catch (Exception exception) {
        }
        do {
            long waitPeriod = 0;
            long time = 0;
            // The inner loop ticks again at once, without sleeping, while the last tick took 60 ms
            // or more, so a slow device catches up rather than slowing down.
            do {
                // hideNotify sets started when the canvas is hidden. Once the canvas is shown
                // again, the loop opens the game menu, and setting textVisible pauses the
                // simulation behind it.
                if (this.game.started) {
                    while (!isShown()) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception ex) {
                        }
                    }
                    this.game.started = false;
                    this.game.textVisible = true;
                    this.game.showMenu(Main.MENU_GAME, true);
                }
                waitPeriod = System.currentTimeMillis();

                if (!this.game.textVisible) {
                    int tileIndex;
                    if (inTitleScreen) {
                        titleFrame += 40;
                        if (titleFrame > 300) {
                            titleFrame = 0;
                        }
                    } else if (this.game.gameState == 3) {
                        // Walk-off scene: swayOffset rocks between -1 and 1, frame alternates 0
                        // and 1, and the player moves 3 pixels per tick until it is one width past
                        // the right edge. Setting gameState 2 there ends the loop and leads to the
                        // next level.
                        if (player.swayUp) {
                            player.swayOffset += 1;
                            if (player.swayOffset >= 1) {
                                player.swayUp = false;
                            }
                        } else {
                            player.swayOffset -= 1;
                            if (player.swayOffset == -1) {
                                player.swayUp = true;
                            }
                        }
                        player.frame += 1;
                        if (player.frame == 2) {
                            player.frame = 0;
                        }
                        player.posX += 3;
                        if (player.posX > screenWidth + player.width) {
                            gameState = 2;
                        }
                    } else {
                        // Bottom items are handled first. An item whose pixel no longer holds
                        // waterTile is dropped without counting; one inside the goal rectangle,
                        // edges included, is saved.
                        for (int a = 0, itemPos; a < itemCount; a++) {
                            itemPos = itemY[a] * mapWidth + itemX[a];

                            if (!isWater(tiles[itemPos])) {
                                removeItem(a, false);
                            } else {
                                if ((itemX[a] >= goalArea[0]) && (itemX[a] <= goalArea[2])
                                        && (itemY[a] >= goalArea[1]) && (itemY[a] <= goalArea[3])) {
                                    removeItem(a, true);
                                } else {
                                    tileIndex = itemPos + mapWidth;
                                    if (!moveItemDown(a, itemPos, tileIndex)) {
                                        // Only reached after a failed fall. The item walks
                                        // sideways unless it rests on an item that just fell
                                        // (occupied waterTile below); then it waits a tick.
                                        if ((tileIndex >= tiles.length)
                                                || ((!occupied[tileIndex]) | (!isWater(tiles[tileIndex])))) {
                                            if (!occupied[itemPos]) {
                                                moveItemSideways(a, itemPos, false);
                                            } else {

                                                itemMovesLeft[a] = (a + tickCount) % 2 == 0;

                                                moveItemSideways(a, itemPos, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Spawning starts once spawnTimer has reached spawnDelay and stops when
                        // live plus saved items reach targetCount; removed items that were not
                        // saved do not count, so they are replaced.
                        if ((itemCount + savedCount < targetCount) && (spawnTimer >= spawnDelay)) {
                            tileIndex = spawnPoints.length;
                            // Odd ticks fill the spawn cells front to back and even ticks back to
                            // front, so neither end of the spawn area is always served first.
                            if (tickCount % 2 == 1) {
                                for (int a = 0; (a < tileIndex) && (itemCount + savedCount < targetCount); a++) {
                                    spawnItem(spawnPoints[a][0], spawnPoints[a][1]);
                                }
                            } else {
                                for (int a = tileIndex - 1; (a >= 0) && (itemCount + savedCount < targetCount); a--) {
                                    spawnItem(spawnPoints[a][0], spawnPoints[a][1]);
                                }
                            }
                        }
                        player.update();
                        if (companion != null) {
                            companion.update();
                        }
                        tickCount = ((short) (tickCount + 1));
                        if (spawnTimer < spawnDelay) {
                            spawnTimer = ((short) (spawnTimer + 1));
                        }
                        // On a win the player is placed two widths left of the viewport,
                        // vertically centered, with the camera reset, and game.gameState 3
                        // switches the loop and paint to the walk-off scene.
                        if (savedCount >= requiredCount) {
                            this.game.gameState = 3;
                            player.posX = ((short) (-player.width * 2 - offsetX));
                            player.posY = ((short) (screenHeight / 2 - player.height / 2 - offsetY));
                            cameraY = (cameraX = 0);
                            player.flipped = false;
                            playTransition();
                        }
                    }
                    // Only a running loop paints and measures how long the tick took; otherwise
                    // time stays 0 and the inner loop exits.
                    if (gameState == 0) {
                        repaint();
                        serviceRepaints();
                        time = System.currentTimeMillis() - waitPeriod;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }
                }
            } while ((time >= 60) && (!this.game.textVisible) && (gameState == 0));
            // Sleeps for the rest of the 60 ms period, and at least 1 ms. For example, a 25 ms
            // tick sleeps 35 ms.
            long sleepTime = 60 - time;
            if (sleepTime <= 0) {
                sleepTime = 1;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
            }
        } while (gameState == 0);

        releaseLevelData();
        switch (gameState) {
            case 1:
                this.game.startGame();
                break;
            case 3:
            case 5:
                releaseLevelData();
                // Level reload for play. On success a new thread runs runGameLoop again for the
                // same level. It first waits in run until this run returns.
                if (nactiMapu() == -1) {
                    this.game.startGame();
                } else {
                    Thread thread = new Thread(this);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                }
                break;
            case 2:
                releaseLevelData();
                // Past level 9, the end splash (index 3) is shown; otherwise the progress is saved
                // and game.runGameThread takes over.
                levelNumber += 1;
                if (levelNumber > 9) {
                    this.game.gameState = 2;
                    transitioning = true;
                    splashIndex = 3;
                    playTransition();
                } else {
                    this.game.saveGame();
                    this.game.runGameThread();
                }
        }
    }

    /**
     * Moves the item one pixel down if the pixel below is inside the map and empty, marks it
     * occupied and returns true; otherwise it returns false. It then searches backward for the
     * first entry the item should now come before and swaps the two. For example, entries at y 10,
     * 9, 9 when entry 2 falls to 10: with an even index+tickCount it swaps with entry 0, otherwise
     * with entry 1.
     */
    public boolean moveItemDown(int index, int tileIndex, int tileIndexBelow) {
        if ((tileIndexBelow < tiles.length) && (tiles[tileIndexBelow] == emptyTile)) {
            itemY[index] += 1;
            occupied[tileIndexBelow] = true;
            tiles[tileIndex] = emptyTile;
            tiles[tileIndexBelow] = getWaterTile(index, tileIndex);
            int a = index - 1;
            boolean dir = (index + tickCount) % 2 == 0;
            while ((a >= 0) && ((itemY[index] > itemY[a]) | (dir & (itemY[index] == itemY[a])))) {
                a--;
            }
            a++;
            if (index != a) {
                swapItems(index, a);
            }
            return true;
        }
        return false;
    }

    /**
     * Steps the item one pixel in its direction and then tries to drop it. If the edge or a
     * non-empty pixel is in the way, it reverses the direction; on the first try (headOn false) it
     * tries the other side once. If both sides are blocked, the direction stays reversed, the
     * pixel's occupied flag is cleared and the item stays put.
     */
    public void moveItemSideways(int index, int itemIndex, boolean headOn) {

        if (itemMovesLeft[index]) {
            if ((itemX[index] == 0) | (tiles[(itemIndex - 1)] != emptyTile)) {

                itemMovesLeft[index] = false;
                if (!headOn) {
                    moveItemSideways(index, itemIndex, true);
                } else {
                    occupied[itemIndex] = false;
                }
            } else {
                // Moves the water pixel left and clears the occupied flag at the new pixel, so an
                // item that walked there is not taken for one that just fell.
                itemX[index] -= 1;
                tiles[itemIndex] = emptyTile;
                itemIndex--;
                tiles[itemIndex] = getWaterTile(index, itemIndex);
                int tileIndex = itemIndex + mapWidth;
                occupied[itemIndex] = false;
                moveItemDown(index, itemIndex, tileIndex);
            }
        } else if ((itemX[index] == mapWidth - 1) || (tiles[(itemIndex + 1)] != emptyTile)) {
            itemMovesLeft[index] = true;

            if (!headOn) {
                moveItemSideways(index, itemIndex, true);
            } else {
                occupied[itemIndex] = false;
            }

        } else {
            itemX[index] += 1;
            tiles[itemIndex] = emptyTile;
            itemIndex++;
            tiles[itemIndex] = getWaterTile(index, itemIndex);
            int tileIndex = itemIndex + mapWidth;
            occupied[itemIndex] = false;
            moveItemDown(index, itemIndex, tileIndex);
        }
    }

    /**
     * Intro loop: the same item physics on the intro map with an 80 ms tick, ending with gameState
     * 4 when the loop stops.
     */
    public void runIntroLoop() {
        startIntro();
        try {
            Thread.sleep(60);
        } catch (Exception exception) {
        }
        do {
            long waitPeriod = 0;
            long time = 0;
            do {
                if (game.started) {
                    while (!isShown()) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception ex) {
                        }
                    }
                    game.started = false;
                }
                waitPeriod = System.currentTimeMillis();
                if (!game.textVisible) {
                    for (int a = 0, itemPos; a < itemCount; a++) {
                        if ((itemX[a] >= goalArea[0]) && (itemX[a] <= goalArea[2])
                                && (itemY[a] >= goalArea[1]) && (itemY[a] <= goalArea[3])) {
                            // Items that reach the goal just disappear: the decrement cancels the
                            // count added by removeItem, so savedCount stays 0.
                            removeItem(a, true);
                            savedCount = ((short) (savedCount - 1));
                        } else {
                            itemPos = itemY[a] * mapWidth + itemX[a];
                            int tileIndex = itemPos + mapWidth;
                            if (!moveItemDown(a, itemPos, tileIndex)) {
                                if ((tileIndex >= tiles.length)
                                        || ((!occupied[tileIndex]) | (!isWater(tiles[tileIndex])))) {
                                    if (!occupied[itemPos]) {
                                        moveItemSideways(a, itemPos, false);
                                    } else {
                                        itemMovesLeft[a] = (a + tickCount) % 2 == 0;
                                        moveItemSideways(a, itemPos, false);
                                    }
                                }
                            }
                        }
                    }
                    // Checked again before each cell; each listed cell gets an item only if its
                    // pixel is empty.
                    if ((itemCount < targetCount) && (spawnTimer >= spawnDelay)) {
                        // Fixed spawn pixels of the intro map. Spawning here only checks live
                        // items, so the intro releases items again without end as they drain away.
                        short[][] pts = {{4, 23}, {15, 23}, {19, 23}, {35, 21}, {44, 24}, {54, 21}, {85, 23}, {102, 26}, {108, 22}, {117, 25}, {125, 24},
                            {144, 25}, {148, 25}, {174, 25}};
                        for (int a = 0, pointsCount = pts.length; (a < pointsCount) && (itemCount < targetCount); a++) {
                            spawnItem(pts[a][0], pts[a][1]);
                        }
                    }
                    tickCount = ((short) (tickCount + 1));
                    if (spawnTimer < spawnDelay) {
                        spawnTimer = ((short) (spawnTimer + 1));
                    }
                    if (gameState == 0) {
                        repaint();
                        // serviceRepaints is called, waiting for the paint, only while a
                        // transition runs; otherwise the repaint is just queued.
                        if (transitionStep != -1) {
                            serviceRepaints();
                        }
                        time = System.currentTimeMillis() - waitPeriod;
                    }

                }
            } while ((time >= 80) && (!game.textVisible) && (gameState == 0));
            long sleepTime = 80 - time;
            if (sleepTime <= 0) {
                sleepTime = 1;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
            }
        } while (gameState == 0);

        gameState = 4;
    }

    /**
     * Thread entry point: it waits for any earlier run to finish, then runs the intro loop when
     * game.gameState is 1 or the level loop when it is 2. Any other state returns at once.
     */
    public void run() {
        while (threadRunning) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
            }
        }
        threadRunning = true;

        switch (game.gameState) {
            case 1:
                runIntroLoop();
                break;
            case 2:
                runGameLoop();
                break;
        }
        threadRunning = false;
    }

    /**
     * Drops every per-level array and the sprites so their memory can be freed before the next map
     * is read; later drawing needs a fresh load.
     */
    public void releaseLevelData() {
        tiles = null;
        goalRect = null;
        spawnRect = null;
        itemX = null;
        itemY = null;
        spawnPoints = null;
        occupied = null;
        itemMovesLeft = null;
        player = null;
        companion = null;
        ammoCounts = null;
        goalArea = null;
        renderTiles = null;
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * transitionStep starts at -1, so input and paint begin with no transition running.
     */
    public LevelCanvas(Main game) {
        this.game = game;
        transitionStep = -1;
        logoPhase = true;
        threadRunning = false;
        transitioning = false;
    }

    /**
     * Filled panel with an outline; drawRect covers w+1 by h+1 pixels, so the outline ends one
     * pixel right of and below the fill.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x235e97);
        g.fillRect(x, y, w, h);
        g.setColor(0xf2a43);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws the current menu. The main menu sits in a full-width panel five rows high at the
     * bottom. Other menus are centered, with a select label bottom-left and, when game.fromMenu is
     * set, a back label bottom-right. Rows are drawn from game.selection, at most five on the
     * intro screen and visibleRows elsewhere; the cursor row is yellow and, outside the main menu,
     * gets a darker bar.
     */
    public void drawMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        fullRedraw = true;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        int menuWidth = game.menuWidth;
        int count;
        if (game.gameState != 1) {
            count = Math.min(visibleRows, game.menuItems.length);
        } else {
            count = Math.min(5, game.menuItems.length);
        }
        int panelHeight = count * lineHeight + 2;

        int top = screenHeight / 2 - panelHeight / 2;

        // The main menu's panel height is fixed at five rows plus 3 and does not depend on count.
        if (game.menuId == Main.MENU_MAIN) {
            int h = lineHeight * 5 + 3;
            drawPanel(g, 0, screenHeight - h, screenWidth - 1, h - 1);

            top = screenHeight - h;
        } else {
            drawPanel(g, screenWidth / 2 - menuWidth / 2, screenHeight / 2 - panelHeight / 2, menuWidth, panelHeight);
            int w = f.stringWidth(TextLoader.labelSelect) + 4;
            int h = f.getHeight() + 4;
            int x = 0;
            int y = screenHeight - h - 1;
            drawPanel(g, x, y, w, h);
            g.setColor(0xdede00);
            g.drawString(TextLoader.labelSelect, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
            if (game.fromMenu) {
                w = f.stringWidth(TextLoader.labelBack) + 4;
                h = f.getHeight() + 4;
                x = screenWidth - w - 1;
                y = screenHeight - h - 1;
                drawPanel(g, x, y, w, h);
                g.setColor(0xdede00);
                g.drawString(TextLoader.labelBack, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    
        for (int a = game.selection; a < game.selection + count; a++) {
            if (a == game.cursor) {
                if (game.menuId != Main.MENU_MAIN) {
                    g.setColor(0x133658);
                    g.fillRect(screenWidth / 2 - menuWidth / 2 + 1, top + 1 + (a - game.selection) * lineHeight, menuWidth - 1, lineHeight + 1);
                }
                g.setColor(0xdede00);
            } else {
                g.setColor(0x60a5e5);
            }

            g.drawString(game.menuItems[a], screenWidth / 2 + 1, top + 3 + (a - game.selection) * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }


    }

    /**
     * Draws the message panel centered, at most visibleRows rows from game.textScroll. While
     * game.animFrame is not -1 the panel opens in fifths of its height and no text is drawn.
     */
    public void drawMessage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        fullRedraw = true;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int textWidth = game.textWidth;
        int rows = visibleRows;
        if (visibleRows > game.messageLines.length) {
            rows = game.messageLines.length;
        }

        int panelHeight = rows * lineHeight + 2;
        if (game.animFrame != -1) {
            panelHeight = panelHeight * game.animFrame / 5;
        }

        drawPanel(g, screenWidth / 2 - textWidth / 2, (screenHeight / 2 - panelHeight / 2), textWidth, panelHeight);

        if (game.animFrame == -1) {
            g.setColor(0x60a5e5);
            for (int a = game.textScroll; a < game.textScroll + rows; a++) {

                g.drawString(game.messageLines[a], (screenWidth / 2 - textWidth / 2 + 3), screenHeight / 2 - panelHeight / 2 + 3 + (a - game.textScroll) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the level preview: the half-scale map at (20, 40), the labels and values on the right,
     * and the level hint at the bottom. The spawn and goal rectangles are repainted on every call,
     * in a grey that pulses with titleFrame.
     */
    public void drawTitle(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (titleDrawn) {
            titleDrawn = true;
            g.setColor(0x235e97);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            directGraphics.drawPixels(renderTiles, false, 0, 88, 20, 40, 88, 104, 0, 4444);

            g.setColor(0xdede00);
            g.drawString(TextLoader.previewLabels[0], 125, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(TextLoader.previewLabels[1], 125, 69, Graphics.TOP | Graphics.LEFT);
            g.drawString(TextLoader.previewLabels[2], 125, 98, Graphics.TOP | Graphics.LEFT);
            g.drawString(TextLoader.previewLabels[3], 125, 127, Graphics.TOP | Graphics.LEFT);
            g.drawString(TextLoader.previewLabels[4], 125, 156, Graphics.TOP | Graphics.LEFT);
            g.drawString(TextLoader.previewLabels[5], 22, 156, Graphics.TOP | Graphics.LEFT);

            g.setColor(0x60a5e5);
            g.drawString(targetCount + "", 155, 52, Graphics.TOP | Graphics.RIGHT);
            g.drawString(requiredCount + "", 155, 81, Graphics.TOP | Graphics.RIGHT);
            g.drawString(ammoCounts[0] + "", 155, 110, Graphics.TOP | Graphics.RIGHT);
            g.drawString(ammoCounts[1] + "", 155, 139, Graphics.TOP | Graphics.RIGHT);
            g.drawString(ammoCounts[2] + "", 155, 168, Graphics.TOP | Graphics.RIGHT);
            g.drawString(TextLoader.hintTexts[levelNumber - 1], 22, 168, Graphics.TOP | Graphics.LEFT);

        }
        // Triangle wave over titleFrame: frames 0, 40, …, 280 give grey levels 105, 145, 185, 225,
        // 245, 205, 165, 125.
        int i = titleFrame;
        if (i > 150) {
            i = 300 - i;
        }
        i += 105;
        g.setColor(i, i, i);
        g.fillRect(20 + spawnRect[0], 40 + spawnRect[1], spawnRect[2], spawnRect[3]);
        g.fillRect(20 + goalRect[0], 40 + goalRect[1], goalRect[2], goalRect[3]);


    }

    /**
     * Draws the play screen: the viewport shows the map from the camera, and the HUD below is
     * redrawn in parts according to the dirty flags. The camera centers on the player and is
     * clamped to the map, so a map no wider than the viewport gives cameraX 0.
     */
    public void drawGame(Graphics g) {
        int sw = screenWidth;
        // The bottom 47 pixels of the screen are kept for the HUD.
        int sh = screenHeight - 47;
        int px = player.posX + player.width / 2;
        int py = player.posY + player.height / 2;
        cameraX = px - sw / 2;
        cameraY = py - sh / 2;
        // The upper bound is applied first and the lower bound last, so a negative result from a
        // small map still ends at 0.
        if (cameraX > mapWidth - sw) {
            cameraX = mapWidth - sw;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY > mapHeight - sh) {
            cameraY = mapHeight - sh;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }

        directGraphics = DirectUtils.getDirectGraphics(g);
        dgfx = g;
        int tmpStringY = offsetY + sh + 12;
        int tmpStringY2 = offsetY + sh + 29;
        int offx = screenWidth / 2 - hudFrames[0].getWidth() / 2;
        if ((fullRedraw)) {
            if (transitionStep == -1) {
                g.setClip(offsetX, offsetY, sw, sh);
                directGraphics = DirectUtils.getDirectGraphics(g);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.setColor(0x5a8cbf);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(0);
            g.drawRect(offsetX - 1, offsetY - 1, sw + 1, sh + 1);

            drawSprite(hudFrames[0], offx, offsetY + sh + 3, 0, 0, 0);

            drawNumber(requiredCount, offx + 97, tmpStringY, Graphics.RIGHT, true);

            drawNumber(targetCount, offx + 154, tmpStringY, Graphics.RIGHT, true);

        }
        if ((fullRedraw | scoreDirty)) {
            drawNumber(savedCount, offx + 44, tmpStringY, Graphics.RIGHT, true);
            scoreDirty = false;
        }

        if ((fullRedraw | blastDirty)) {
            drawSprite(ammoBox, offx + 14, tmpStringY2, 0, 0, 0);
            drawNumber(ammoLeft[0], offx + 44, tmpStringY2 + 2, Graphics.RIGHT, selectedArrow == 1);
            blastDirty = false;
        }

        if ((fullRedraw | postDirty)) {
            drawSprite(ammoBox, offx + 67, tmpStringY2, 0, 0, 0);
            drawNumber(ammoLeft[1], offx + 97, tmpStringY2 + 2, Graphics.RIGHT, selectedArrow == 2);
            postDirty = false;
        }

        if ((fullRedraw | hookDirty)) {
            drawSprite(ammoBox, offx + 124, tmpStringY2, 0, 0, 0);
            drawNumber(ammoLeft[2], offx + 154, tmpStringY2 + 2, Graphics.RIGHT, selectedArrow == 3);
            hookDirty = false;
        }

        // During a transition fullRedraw is kept, so every growing frame repaints the HUD as well.
        if (fullRedraw) {
            if (transitionStep == -1) {
                fullRedraw = false;
            }
        }
        if (transitionStep == -1) {
            g.setClip(offsetX, offsetY, sw, sh);
        }

        // Copies a viewport-sized window of tiles starting at the camera pixel, with mapWidth as
        // the row stride; the map must be at least as large as the viewport.
        directGraphics.drawPixels(tiles, false, cameraY * mapWidth + cameraX, mapWidth, offsetX, offsetY, sw, sh, 0, 4444);

        player.draw(g);

        if (companion != null) {
            companion.draw(g);
        }
    }

    /**
     * Draws a non-negative number from digit images, rightmost digit first. The anchor moves x to
     * the left edge: RIGHT subtracts the full width and HCENTER half of it. For example, 123
     * anchored RIGHT at x 100 with 6-pixel digits puts its digits at 82, 88 and 94.
     */
    public void drawNumber(int num, int x, int y, int anchor, boolean big) {
        int digits = 0;
        if (num == 0) {
            digits = 1;
        } else {
            int n = num;
            while (n != 0) {
                n /= 10;
                digits++;
            }
        }
        switch (anchor) {
            case Graphics.HCENTER:
                x -= (digits * digitWidth) / 2;
                break;
            case Graphics.RIGHT:
                x -= digits * digitWidth;
                break;
        }
        if (big) {
            for (int a = digits - 1; a >= 0; a--) {
                drawSprite(bigDigits[num % 10], x + a * digitWidth, y, digitWidth, digitHeight, 0);
                num /= 10;
            }
        } else {
            for (int a = digits - 1; a >= 0; a--) {
                drawSprite(smallDigits[num % 10], x + a * digitWidth, y, digitWidth, digitHeight, 0);
                num /= 10;
            }
        }
    }

    /**
     * Intro-screen frame: a black band above the menu, the intro map at the offset, then the menu
     * when needsRedraw is set or a transition runs.
     */
    public void drawFrame(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        dgfx = g;
        if (transitionStep > -1) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (tiles != null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight - (5 * lineHeight + 3));
            directGraphics.drawPixels(tiles, false, 0, mapWidth, offsetX, offsetY, mapWidth, mapHeight, 0, 4444);
        }
        if ((needsRedraw) | (transitionStep > -1)) {
            drawMenu(g);
            // Toggled rather than cleared: a draw caused only by a transition sets it, so the menu
            // is drawn again after the transition.
            needsRedraw = !needsRedraw;
        }

    }

    /**
     * Transform 0 goes through the plain Graphics and any other value through DirectGraphics; w
     * and h are not used.
     */
    public void drawSprite(Image img, int sx, int sy, int w, int h, int transform) {
        if (transform == 0) {
            dgfx.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT, transform);
        }

    }

    /**
     * Blocks the calling thread for about 0.9 s while the screen opens in nine 100 ms steps; each
     * step is painted before the sleep. At step 8 the clip covers the whole screen, and the final
     * repaint with -1 draws normally.
     */
    public void playTransition() {
        for (int a = 1; a <= 9; a++) {
            transitionStep = a;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        transitionStep = -1;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the screen chosen by game.gameState: 0 logo or intro picture with an optional progress
     * bar, 1 intro frame, 2 loading text, splash, preview or play, 3 the walk-off scene. The menu,
     * message and transition outline go on top. Any exception while drawing is swallowed, so that
     * frame simply stays incomplete.
     */
    public void paint(Graphics g) {
        int w, h;
        try {
            // First-paint measurement. For example, a screen 208 high and lineHeight 14 stop at
            // a=15, which needs 212; that is too tall, so visibleRows is 14 (14*14+2 = 198).
            if (screenWidth == -1) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                lineHeight = (byte) (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 2);
                byte a = 0;
                int n = 0;
                while (n < screenHeight) {
                    a = (byte) (a + 1);
                    n = a * lineHeight + 2;
                }
                visibleRows = a;
                if (n > screenHeight) {
                    visibleRows--;
                }
            }
            // Clips to a centered rectangle of transitionStep eighths of the screen: step 4 shows
            // the middle half in each direction.
            if (transitionStep != -1) {
                w = screenWidth / 8;
                h = screenHeight / 8;
                g.setClip(screenWidth / 2 - (transitionStep * w) / 2, screenHeight / 2 - (transitionStep * h) / 2, transitionStep * w, transitionStep * h);
            }

            switch (game.gameState) {
                case 0:
                    if (logoPhase) {
                        if (screenWidth == -1) {
                            return;
                        }
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        //drawIntro
                        if (introImage != null) {
                            g.setColor(0, 0, 0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    if (game.loading) {
                        //drawLoading
                        g.setColor(0, 0, 0); //black
                        int mh = 3;
                        int lw = 80;
                        g.drawRect(screenWidth / 2 - lw / 2 - 2, screenHeight - mh - 4 - 2, lw + 4, 6);
                        g.fillRect(screenWidth / 2 - lw / 2, screenHeight - mh - 4, lw, 4);
                        g.setColor(0x60a5e5);
                        g.drawRect(screenWidth / 2 - lw / 2 - 1, screenHeight - mh - 4 - 1, lw + 2, 4);
                        // The bar is 80 pixels wide; any progress of 80 or more is stored as 81.
                        if (game.loadingProgress >= 80) {
                            game.loadingProgress = 81;
                        }
                        g.fillRect(screenWidth / 2 - lw / 2, screenHeight - mh - 4, game.loadingProgress, 3);


                    }
                    break;
                case 1:
                    drawFrame(g);
                    break;
                case 2:
                    if (game.loading) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                        g.setColor(0x60a5e5);
                        g.drawString(TextLoader.labelLoading, screenWidth / 2, screenHeight / 2 - 6, Graphics.TOP | Graphics.HCENTER);

                    } else if (transitioning) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(splashImages[splashIndex], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (inTitleScreen) {
                        drawTitle(g);
                    } else {
                        drawGame(g);
                    }
                    break;
                case 3:
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    player.draw(g);

                    break;
            }
            // On the intro screen drawFrame draws the menu itself, so it is skipped here.
            if (game.menuActive && game.gameState != 1) {
                drawMenu(g);
            }
            if (game.messageActive) {
                drawMessage(g);
            }

            if (transitionStep != -1) {
                w = screenWidth / 8;
                h = screenHeight / 8;
                g.setColor(0x235e97);
                g.drawRect(screenWidth / 2 - (transitionStep * w) / 2 + 1, screenHeight / 2 - (transitionStep * h) / 2 + 1, transitionStep * w - 2,
                        transitionStep * h - 2);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Keys while a message is shown: UP and DOWN scroll within the lines, and FIRE or a soft key
     * (-6 or -7) closes it. Closing on the preview screen sets gameState 3, so the level loop ends
     * and the level is loaded again for play. In the intro it re-enables the intro loop and its
     * menu, and a message shown with delay -2 selects main menu item 3.
     */
    public void handleMenuKey(int keyCode) {
        int action = getGameAction(keyCode);
        switch (action) {
            case Canvas.UP:
                if (game.textScroll > 0) {
                    game.textScroll -= 1;
                }
                break;
            case Canvas.DOWN:
                if (game.textScroll < game.messageLines.length - visibleRows) {
                    game.textScroll += 1;
                }
                break;
            default:
                if ((keyCode == -6) | (keyCode == -7) | (getGameAction(keyCode) == Canvas.FIRE)) {

                    game.messageActive = false;
                    game.messageLines = null;
                    if (!inTitleScreen) {
                        game.menuActive = true;
                    }
                    System.gc();
                    if (game.gameState == 1) {
                        game.textVisible = false;
                        needsRedraw = true;
                    }
                    if (inTitleScreen) {
                        gameState = 3;
                        game.loading = true;
                    }
                    if (game.messageDelay == -2) {
                        game.onMenuSelect(Main.MENU_MAIN, 3);
                    }

                }
                break;
        }
        repaint();
    }

    /**
     * Keys in a list menu. UP and DOWN move the cursor with wrap-around and keep it inside a
     * window of five rows on the intro screen or visibleRows elsewhere. For example, 8 items and 6
     * visible rows: UP from 0 gives cursor 7 and selection 2. FIRE or -6 selects the item, and -7
     * goes back only when game.fromMenu is set.
     */
    public void handleListKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                game.cursor -= 1;
                if (game.cursor < 0) {
                    game.cursor = game.menuItems.length - 1;
                    if (game.gameState == 1) {
                        game.selection = game.menuItems.length - 5;
                    } else {
                        game.selection = game.menuItems.length - visibleRows;
                    }
                    if (game.selection < 0) {
                        game.selection = 0;
                    }
                }
                if (game.cursor - game.selection < 0) {
                    game.selection = game.cursor;
                }
                // On the intro screen the intro loop repaints every tick, so only the redraw flag
                // is set.
                if (game.gameState != 1) {
                    repaint();
                } else {
                    needsRedraw = true;
                }
                break;
            case Canvas.DOWN:
                game.cursor += 1;
                if (game.cursor > game.menuItems.length - 1) {
                    game.cursor = 0;
                    game.selection = 0;
                }
                if (game.gameState == 1) {
                    if (game.cursor - game.selection >= 5) {
                        game.selection = game.cursor - 5 + 1;
                    }
                } else {
                    if (game.cursor - game.selection >= visibleRows) {
                        game.selection = game.cursor - visibleRows + 1;
                    }
                }
                if (game.gameState != 1) {
                    repaint();
                } else {
                    needsRedraw = true;
                }
                break;
            default:
                if ((keyCode == -6) | (getGameAction(keyCode) == Canvas.FIRE)) {
                    game.onMenuSelect(game.menuId, game.cursor);
                } else if (keyCode == -7) {
                    if (game.fromMenu) {
                        game.selectFirstItem(game.menuId);
                    }
                }
                break;
        }

    }

    /**
     * Play keys. The right soft key or code 22 opens the game menu. Other keys are first added to
     * keyHistory, then turned into movement and fire flags for the sprite code to read.
     */
    public void handlePressedKey(int keyCode) {
        boolean handled = false;
        if ((keyCode == -7) | (keyCode == 22)) {
            game.textVisible = true;
            game.showMenu(Main.MENU_GAME, true);
            return;
        }

        for (int a = 1; a < keyHistory.length; a++) {
            keyHistory[a - 1] = keyHistory[a];
        }
        keyHistory[keyHistory.length - 1] = keyCode;

        // cheat sequence 4-2-6-#
        if ((keyHistory[0] == KEY_NUM4) && (keyHistory[1] == KEY_NUM2) && (keyHistory[2] == KEY_NUM6) && (keyHistory[3] == KEY_POUND)) {
            // Adds 9999 saved items, so the win check in runGameLoop passes on the next tick.
            savedCount += 9999;
        }

        int action = getGameAction(keyCode);
        switch (action) {
            case Canvas.FIRE:
                firePressed = true;
                fireDownward = false;
                handled = true;
                break;
            case Canvas.UP:
                upPressed = true;
                handled = true;
                break;
            case Canvas.RIGHT:
                rightPressed = true;
                handled = true;
                break;
            case Canvas.DOWN:
                downPressed = true;
                handled = true;
                break;
            case Canvas.LEFT:
                leftPressed = true;
                handled = true;
                break;
        }

        // Only keys with no game action reach here: 1, 3, 7, 9 give diagonals, 0 fires with
        // fireDownward set.
        if (!handled) {
            switch (keyCode) {
                case KEY_NUM9:
                    downPressed = true;
                    rightPressed = true;
                    break;
                case KEY_NUM3:
                    upPressed = true;
                    rightPressed = true;
                    break;
                case KEY_NUM0:
                    firePressed = true;
                    fireDownward = true;
                    break;
                case KEY_NUM7:
                    downPressed = true;
                    leftPressed = true;
                    break;
                case KEY_NUM1:
                    upPressed = true;
                    leftPressed = true;
                    break;
                // # and * cycle the ammo type down or up with wrap-around between 1 and 3, drop
                // the companion and force a full redraw so the HUD highlight moves.
                case KEY_POUND:
                    fullRedraw = true;
                    companion = null;
                    selectedArrow -= 1;
                    if (selectedArrow < 1) {
                        selectedArrow = 3;
                    }
                    break;
                case KEY_STAR:
                    fullRedraw = true;
                    companion = null;
                    selectedArrow += 1;
                    if (selectedArrow > 3) {
                        selectedArrow = 1;
                    }

                    break;
            }
        }
    }

    public void handleReleasedKey(int keyCode) {
        int action = getGameAction(keyCode);
        // Stays true when no game action matched, which sends the key to the number-key switch
        // below.
        boolean pressed = true;
        switch (action) {
            case Canvas.FIRE:
                firePressed = false;
                pressed = false;
                break;
            case Canvas.UP:
                upPressed = false;
                pressed = false;
                break;
            case Canvas.RIGHT:
                rightPressed = false;
                pressed = false;
                break;
            case Canvas.DOWN:
                downPressed = false;
                pressed = false;
                break;
            case Canvas.LEFT:
                leftPressed = false;
                pressed = false;
                break;
        }

        // Only keys without a game action reach here; releasing 0 leaves fireDownward set.
        if (pressed) {
            switch (keyCode) {
                case KEY_NUM9:
                    downPressed = false;
                    rightPressed = false;
                    break;
                case KEY_NUM3:
                    upPressed = false;
                    rightPressed = false;
                    break;
                case KEY_NUM0:
                    firePressed = false;
                    break;
                case KEY_NUM7:
                    downPressed = false;
                    leftPressed = false;
                    break;
                case KEY_NUM1:
                    upPressed = false;
                    leftPressed = false;
                    break;
            }
        }
    }

    /**
     * Ignored while loading; a message takes keys first, then a running transition
     * swallows them, menu keys too, and only then does a menu take the rest.
     */
    public void keyPressed(int keyCode) {
        if (game.loading) {
            return;
        }
        if (game.messageActive) {
            handleMenuKey(keyCode);
        } else if (transitionStep != -1) {
        } else if (game.menuActive) {
            handleListKey(keyCode);
        } else {
            // Any key on the logo screen drops the logo image, plays a transition and restarts the
            // game.
            switch (game.gameState) {
                case 0:
                    logoImage = null;
                    System.gc();
                    logoPhase = false;
                    playTransition();
                    this.game.restartGame();
                    break;
                case 2:
                    // After level 9 the game returns to the start and shows the final text with
                    // delay -2, answered in handleMenuKey by onMenuSelect(MENU_MAIN, 3).
                    if (transitioning) {
                        // On the preview screen a key loads and shows the level text; closing it
                        // leads through handleMenuKey to play.
                        if (levelNumber > 9) {
                            transitioning = false;
                            this.game.startGame();
                            TextLoader.loadTexts(game, 2);
                            this.game.showMessage(TextLoader.levelText, -2);
                            //AFTER END
                            TextLoader.levelText = null;
                            System.gc();
                        } else {
                            this.game.runGameThread();
                        }
                    } else if (inTitleScreen) {
                        //AFTER INTRO
                        TextLoader.loadTexts(game, 2);
                        game.showMessage(TextLoader.levelText, -1);
                        TextLoader.levelText = null;
                        System.gc();
                    } else {
                        handlePressedKey(keyCode);
                    }
                    break;
            }


        }
    }

    /**
     * Key releases only matter during play, and are ignored while loading or while a menu or
     * message is shown.
     */
    protected void keyReleased(int keyCode) {
        if ((game.loading) | (game.menuActive) | (game.messageActive)) {
            return;
        }
        switch (game.gameState) {
            case 2:

                handleReleasedKey(keyCode);

                break;
        }

    }

    /**
     * 0 loads logo and intro picture, 2 the game graphics with progress, 3 replaces splashImages
     * with one end image. ImageLoader.imageWidth/imageHeight describe the last image loaded, so
     * sizes must be read right after their load: blastWidth takes frame 12 of strely.img, hookWidth
     * image 17.
     */
    public void loadImages(int imgIndex) {
        ImageLoader.init(getClass());

        if (imgIndex == 0) {
            try {
                logoImage = Image.createImage("/logo.png");
                introImage = Image.createImage("/uvod.png");
            } catch (IOException ex) {
            }
        }
        if (imgIndex == 1) {
        } else if (imgIndex == 2) {
            introImage = null;
            System.gc();

            // Sets the progress bar to 20 steps; each loaded image frame below adds one.
            game.loadingSteps = 20;
            game.updateProgress(0);

            panacekFrames = new Image[2];
            arrowFrames = new Image[13][];
            for (int a = 0; a < panacekFrames.length; a++) {
                panacekFrames[a] = ImageLoader.loadSizedImage("/panacek.img", a);
                game.updateProgress(1);
            }
            panacekWidth = ImageLoader.imageWidth;
            panacekHeight = ImageLoader.imageHeight;
            arrowFrames[0] = new Image[13];
            arrowFrames[1] = new Image[3];
            for (int a = 0; a < arrowFrames[0].length; a++) {
                arrowFrames[0][a] = ImageLoader.loadSizedImage("/strely.img", a);
                if (a == 0) {
                    arrowWidth = ImageLoader.imageWidth;
                    arrowHeight = ImageLoader.imageHeight;
                }
                game.updateProgress(1);
            }
            blastWidth = ImageLoader.imageWidth;
            blastHeight = ImageLoader.imageHeight;
            for (int a = 0; a < arrowFrames[1].length; a++) {
                arrowFrames[1][a] = ImageLoader.loadSizedImage("/strely.img", 13 + a);
                if (a == 0) {
                    postWidth = 4;
                    postHeight = ImageLoader.imageHeight;
                }
                game.updateProgress(1);
            }
            // The hook frame, the third post frame and the post base are also kept as pixel
            // arrays.
            hookPixels = ImageLoader.toPixelArray(ImageLoader.loadSizedImage("/strely.img", 17));
            hookWidth = ImageLoader.imageWidth;
            hookHeight = ImageLoader.imageHeight;
            postPixels = ImageLoader.toPixelArray(arrowFrames[1][2]);
            postBasePixels = ImageLoader.toPixelArray(ImageLoader.loadSizedImage("/strely.img", 16));

            digitWidth = 6;
            digitHeight = 8;
            smallDigits = ImageLoader.loadFrames(3, "/hud.img", digitWidth, digitHeight, 10);
            bigDigits = ImageLoader.loadFrames(4, "/hud.img", digitWidth, digitHeight, 10);

            ammoBox = ImageLoader.loadSizedImage("/hud.img", 1);
            hudFrames = new Image[1];
            hudFrames[0] = ImageLoader.loadSizedImage("/hud.img", 0);
            hudIcon = ImageLoader.loadSizedImage("/hud.img", 2);
            iconWidth = ImageLoader.imageWidth;
            iconHeight = ImageLoader.imageHeight;
            game.updateProgress(1);

            splashImages = new Image[4];
            try {
                for (int a = 0; a < splashImages.length; a++) {
                    splashImages[a] = Image.createImage("/splash" + (a + 1) + ".png");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (imgIndex == 3) {
            splashImages = new Image[1];
            try {
                splashImages[0] = Image.createImage("/konec.png");
            } catch (IOException ex) {
            }
        }
        ImageLoader.release();
    }

    /**
     * Being hidden outside a text screen sets game.started; once the canvas is shown again, the
     * running loop either pauses into the game menu (level loop) or just clears the flag (intro
     * loop).
     */
    protected void hideNotify() {
        if (!game.textVisible) {
            game.started = true;
        }
    }
}
