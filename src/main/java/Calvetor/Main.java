/*
 * Runs the game's front end: startApp loads the texts, builds a LevelCanvas, shows it and waits
 * for the logo phase to end, then startGame loads graphics, reads settings, opens the main menu
 * and starts the canvas on a max-priority thread. Menus and info boxes are kept as public fields
 * (menuItems, cursor, messageLines, animFrame and others) that the canvas reads when it paints,
 * while onMenuSelect acts on the chosen item. Settings and the reached level persist in the record
 * stores "nastaveni" and "save", each holding one record, written through openWriteStore and read
 * through openReadStore, each followed by closeStore.
 */
package Calvetor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.LevelCanvas;
import unnamed.TextLoader;

public class Main extends MIDlet implements CommandListener {
    // Herní stav
    public byte gameState;
    public LevelCanvas game;
    private static Random random = new Random();
    /**
     * Starts true and is replaced by loadSettings once the "nastaveni" store exists, or by the
     * settings form.
     */
    public boolean soundEnabled = true;

    // Loading screen
    public int loadingProgress;
    /**
     * Divisor in updateProgress, so it must be non-zero before any call with a non-zero step
     * count.
     */
    public int loadingSteps;

    public boolean textVisible; // Zobrazit dialogový statusbar
    public boolean started = false;

    // Nastavovací formulář
    public Display display;
    /**
     * True only while restartGame runs loadImages(2).
     */
    public boolean loading;
    /**
     * Rebuilt each time the settings form opens; commandAction compares it by identity.
     */
    public Command okCommand;
    /**
     * Holds a single choice at index 0, the sound switch.
     */
    public ChoiceGroup optionsGroup;

    // Ukládání úrovní
    public RecordStore recordStore = null;
    /**
     * These four streams are shared by the open and close helpers below, so only one store
     * operation may be in progress at a time.
     */
    public ByteArrayOutputStream outBuffer;
    public DataOutputStream dataOut;
    public ByteArrayInputStream inBuffer;
    public DataInputStream dataIn;

    public boolean menuActive;
    public boolean messageActive;
    /**
     * Keeps showMenu's canBack argument.
     */
    public boolean fromMenu;
    public String[] menuItems;
    public int cursor; // Pozice kurzoru
    /**
     * MENU_MAIN or MENU_GAME, as last passed to showMenu.
     */
    public int menuId;
    public int selection; // Označení vybrané položky
    /**
     * Widest item in the bold small font plus 5 pixels.
     */
    public int menuWidth;
    /**
     * Widest wrapped message line in the plain small font plus 5 pixels.
     */
    public int textWidth;
    public int textScroll;
    /**
     * Copy of the delay given to showMessage; a timed message is hidden only if this is still
     * above 0 when its wait ends.
     */
    public int messageDelay;
    /**
     * Runs 1 to 4 during the info box opening animation and is -1 once it is done.
     */
    public int animFrame;
    public String[] messageLines;

    /**
     * Returns at once when the canvas already exists, as when the platform resumes the MIDlet,
     * so the loading below never runs twice.
     */
    public void startApp() {
        if (started || game != null) return;
        // Loading
        TextLoader.loadTexts(this, 0);

        display = Display.getDisplay(this); // Nastavit zobrazovací komponent

        game = new LevelCanvas(this); // Zapnout hlavní herní komponent, kreslící plochu
        game.loadImages(0);
        LevelCanvas.screenWidth = -1;

        // Zapnout splash screen
        display.setCurrent(game); // Předat komponent displeji
        // Waits at most 100 × 50 ms = 5 s for the logo phase to end. updateProgress clears
        // logoPhase once progress passes 20. If it is still on after that, key code 0 is passed to
        // game.keyPressed.
        int timeout = 0;
        // Čekat nejvýše pět sekund, dokud běží úvodní logo
        while (game.logoPhase) {
            if (timeout >= 100) {
                break;
            }
            // An interrupt only cuts one wait short, because the counter still rises by one.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
            timeout++;
        }
        if (game.logoPhase) {
            game.keyPressed(0);
        }
    }

    /**
     * Reloads graphics with the loading flag up, then repeats the whole startGame sequence, so the
     * main menu returns and a new canvas thread is started.
     */
    public void restartGame() {
        // loading stays set while loadImages(2) runs.
        loading = true;
        game.loadImages(2);
        loading = false;
        startGame();
    }

    public void startGame() {
        // Graphics and settings are loaded before the menu is built and before the canvas thread
        // starts painting.
        game.loadImages(1);
        gameState = 1;
        loadSettings();
        game.transitionStep = 0; // Začít animaci prvním snímkem
        showMenu(MENU_MAIN, false); // Hlavní menu
        // Each call starts a new thread on the same canvas object.
        Thread thread = new Thread(game);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        game.playTransition();
    }

    /**
     * Stops the canvas loop and drops its level arrays; any use of them before the next level load
     * throws NullPointerException.
     */
    public void resetGame() {
        // Ukončit hlavní herní vlákno a uvolnit paměť
        game.gameState = 1;
        // Busy-waits in 1 ms steps until game.gameState turns 4; nothing in this method sets 4, so
        // it returns only after other code, such as the canvas thread, does so.
        while (game.gameState != 4) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
        menuActive = false;
        menuItems = null;
        messageActive = false;
        messageLines = null;
        game.occupied = null;
        game.menuPositions = null;
        game.itemMovesLeft = null;
        game.tiles = null;
        game.itemX = null;
        game.itemY = null;
        game.ammoCounts = null;
        game.spawnPoints = null;
        game.goalArea = null;
        // Runs after every reference is cleared, so the released level data can be reclaimed.
        System.gc(); // Spustit garbage collection
    }

    public void newGame() {
        // runGameThread then calls advanceLevel from this level number.
        game.levelNumber = 1; // Začít v první úrovni
        runGameThread();
    }

    public void runGameThread() {
        // A result of -1 sends the player back to the main menu through startGame; while the
        // canvas is transitioning no new thread is started here.
        if (game.advanceLevel() == -1) {
            // Návrat do menu
            startGame();
        } else if (!game.transitioning) {
            // Znovu spustit herní vlákno
            Thread thread = new Thread(game);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * Builds the item list for type, resets cursor and selection to 0 and sizes the box to the
     * widest label. Any type other than the two menu constants keeps the previous menuItems.
     * Example: widest label 42 px gives menuWidth 47.
     */
    public void showMenu(int type, boolean canBack) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        cursor = 0;
        this.menuId = type;
        selection = 0;
        fromMenu = canBack;
        switch (menuId) {
            case MENU_MAIN:
                menuItems = new String[]{
                    TextLoader.labelNewGame,
                    TextLoader.labelLoadGame,
                    TextLoader.labelHelp,
                    TextLoader.labelAbout,
                    TextLoader.labelSettings,
                    TextLoader.labelQuit};
                break;
            case MENU_GAME:
                menuItems = new String[]{
                    TextLoader.labelResume,
                    TextLoader.labelRestart,
                    TextLoader.labelHelp,
                    TextLoader.labelQuit};
                break;
        }
        menuWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            if (font.stringWidth(menuItems[i]) > menuWidth) {
                menuWidth = font.stringWidth(menuItems[i]);
            }
        }
        menuWidth += 5;
        menuActive = true;
        game.repaint();
    }

    /**
     * Shows an info box and blocks the caller: four frames of 100 ms each, then the given delay. A
     * delay above 0 hides the box afterwards, so 2000 blocks for about 2.4 s; 0 or less leaves it
     * shown until other code clears it. Null text is ignored.
     */
    public void showMessage(String text, int delay) {
        if (text == null) {
            return;
        }
        textVisible = true;
        messageDelay = delay;
        messageLines = wrapText(text); // Rozdělit text na řádky
        messageActive = true;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textScroll = 0; // Vynulovat posun textu
        textWidth = 0;
        for (int i = 0; i < messageLines.length; i++) {
            if (font.stringWidth(messageLines[i]) > textWidth) {
                textWidth = font.stringWidth(messageLines[i]);
            }
        }
        textWidth += 5;
        for (int frame = 1; frame < 5; frame++) {
            animFrame = frame; // Čtyři postupné snímky zobrazení info boxu
            game.repaint();
            // serviceRepaints forces each frame to be painted before the sleep, so all four frames
            // are seen.
            game.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        animFrame = -1; // Zrušit animaci info boxu
        game.repaint();
        game.serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        if (delay > 0) {
            // Odpočítat daný interval pro zobrazení zprávy
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            // Other code may set messageDelay to 0 or less during the wait, which keeps the box
            // open.
            if (messageDelay > 0) {
                messageActive = false;
                messageLines = null;
                System.gc();
                // Hiding a timed message returns control to the menu.
                menuActive = true;
                if (gameState == 1) {
                    textVisible = false;
                    game.needsRedraw = true;
                } else {
                    game.repaint();
                }
            } else {
                // Leaves the counter at 0 rather than a negative value.
                messageDelay = 0;
            }
        }
        System.gc();
    }

    /**
     * Acts on item index of the menu menuId; indexes follow the order of the arrays built in
     * showMenu.
     */
    public void onMenuSelect(int menuId, int index) {
        switch (menuId) {
            case MENU_MAIN: {
                switch (index) {
                    case 0: // Nová hra
                        // The old canvas loop must stop and free its arrays before the first level
                        // is set up.
                        resetGame();
                        newGame();
                        break;
                    case 1: // Načíst hru
                        try {
                            // Opening without create throws RecordStoreNotFoundException when no
                            // save exists; the store is closed again at once.
                            RecordStore.openRecordStore("save", false).closeRecordStore(); // Ověřit, že save existuje
                            // Loading comes first because resetGame leaves levelNumber alone, so
                            // runGameThread continues from the saved level.
                            loadGame(); // Načíst předchozí dosaženou pozici ve hře
                            resetGame();
                            runGameThread();
                        } catch (RecordStoreNotFoundException ex) {
                            // Save neexistuje
                            showMessage(TextLoader.messageNoSave, -1);
                        } catch (RecordStoreException ex) { }
                        break;
                    case 2: // Help
                        // The help line is loaded only on demand and dropped once shown, since
                        // messageLines already holds its wrapped copy.
                        TextLoader.loadTexts(this, 1);
                        showMessage(TextLoader.helpText, 0);
                        TextLoader.helpText = null;
                        break;
                    case 3: // Info
                        // Each '~' ends a line in wrapText, and a doubled '~' gives a line holding
                        // one space, which shows as blank.
                        showMessage("Flood 1.0~"
                                + "~Sample Studio s.r.o.~"
                                + "www.studio.example~"
                                + "games@studio.example"
                                + "~~Development:~"
                                + "~Game Programming:~"
                                + "Alex <Coder> Sample~"
                                + "coder.studio.example"
                                + "~~Graphics:~"
                                + "Sam <Pixel> Sample"
                                + "~~Testing:~"
                                + "Kim <Tester> Sample", 0);
                        break;
                    case 4: // Nastavení
                        // The form replaces the canvas until commandAction handles OK.
                        Form form = new Form(TextLoader.labelSettings);
                        // A MULTIPLE group with one entry acts as a checkbox.
                        optionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{TextLoader.labelSound}, null);
                        optionsGroup.setSelectedIndex(0, soundEnabled);
                        form.append(optionsGroup);
                        okCommand = new Command(TextLoader.labelOk, Command.OK, 1);
                        form.addCommand(okCommand);
                        form.setCommandListener(this);
                        display.setCurrent(form);
                        break;
                    case 5: // Ukončení
                        destroyApp(true);
                        break;
                }
                break;
            }
            case MENU_GAME: {
                switch (index) {
                    case 0: // Pokračovat
                        textVisible = false;
                        menuActive = false;
                        break;
                    case 1: { // Restart
                        textVisible = false;
                        menuActive = false;
                        // Leaves the restart itself to the canvas, which sees state 5.
                        game.gameState = 5;
                        break;
                    }
                    case 2: // Help
                        TextLoader.loadTexts(this, 1);
                        showMessage(TextLoader.helpText, 0);
                        TextLoader.helpText = null;
                        break;
                    case 3: // Konec
                        // State 1 is the value resetGame also uses to stop the canvas loop.
                        game.gameState = 1;
                        menuActive = false;
                        break;
                }
                break;
            }
        }
    }

    /**
     * Only MENU_GAME acts, choosing Resume at index 0; MENU_MAIN is ignored.
     */
    public void selectFirstItem(int menuId) {
        // Vybrat první položku aktuálního menu
        switch (menuId) {
            case MENU_GAME:
                onMenuSelect(menuId, 0);
                break;
        }
    }

    /**
     * Handles only the settings form's OK; other commands are ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Zpracování potvrzení nastavovacího formuláře
        if (command == okCommand) {
            // Aktualizovat parametry
            soundEnabled = optionsGroup.isSelected(0);
            saveSettings();
            ((Form) displayable).delete(0);
            // Vrátit zpět herní komponent
            if (gameState == 1) {
                game.needsRedraw = true;
            }
            game.fullRedraw = true;
            display.setCurrent(game); // Vrátit aktuální displej
        }
    }

    /**
     * A step count of 0 resets the bar; otherwise it adds 80 / loadingSteps * steps with integer
     * division first. Example: loadingSteps 8 gives 10 per step, so the third step reaches 30 and
     * ends the logo phase, which also releases the wait loop in startApp.
     */
    public void updateProgress(int steps) {
        // Aktualizace loading baru
        if (steps == 0) {
            loadingProgress = 0;
        } else {
            loadingProgress += 80 / loadingSteps * steps;
        }
        if (game.logoPhase && loadingProgress > 20) {
            game.logoPhase = false;
        }
        game.repaint();
        game.serviceRepaints();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes one boolean as the store's only record; on any error the trace is printed and the
     * setting is not kept.
     */
    public void saveSettings() {
        // Uloží základní nastavení aplikace
        try {
            openWriteStore("nastaveni");
            dataOut.writeBoolean(soundEnabled);
            closeStore(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing store keeps the current value, true by default.
     */
    public void loadSettings() {
        // Načte základní nastavení aplikace
        try {
            openReadStore("nastaveni");
            soundEnabled = dataIn.readBoolean();
            closeStore(false);
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveGame() {
        // Uloží do RecordStore pozici ve hře
        try {
            openWriteStore("save");
            // Stored as a byte, so levels above 127 come back negative from readByte; 130 is read
            // as -126.
            dataOut.writeByte((byte) game.levelNumber);
            closeStore(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any error, including a missing store, is ignored and levelNumber stays as it was.
     */
    public void loadGame() {
        // Načte z RecordStore pozici ve hře
        try {
            openReadStore("save");
            game.levelNumber = dataIn.readByte();
            closeStore(false);
        } catch (Exception ex) { }
    }

    /**
     * Reads record 1, the only record the write path creates, and throws
     * RecordStoreNotFoundException when the store is missing.
     */
    public void openReadStore(String name) throws Exception {
        // Otevřít RecordStore pro čtení
        recordStore = RecordStore.openRecordStore(name, false);
        inBuffer = new ByteArrayInputStream(recordStore.getRecord(1));
        dataIn = new DataInputStream(inBuffer);
    }

    public void openWriteStore(String name) throws RecordStoreException {
        // Otevřít RecordStore pro přepisování
        try {
            // Deleting first means the new store's single record gets id 1, the id openReadStore
            // reads.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex1) {
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            outBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(outBuffer);
        } catch (RecordStoreNotFoundException ex) { }
    }

    /**
     * The writing flag must match the open call that came before: true after openWriteStore, false
     * after openReadStore.
     */
    public void closeStore(boolean writing) throws Exception {
        // Uzavřít RecordStore
        if (writing) {
            dataOut.flush();
            byte[] record = outBuffer.toByteArray();
            recordStore.addRecord(record, 0, record.length);
            outBuffer.close();
        } else {
            inBuffer.close();
        }
        try {
            recordStore.closeRecordStore();
            recordStore.closeRecordStore();
            recordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException e1) {
        } catch (RecordStoreException e1) {
        }
    }

    /**
     * Discards its argument, so calls such as the one in TextLoader.readString have no effect.
     */
    public static void logMessage(String message) {
    }

    /**
     * Gathers characters into a word; at each space or '~' the word joins the line if line + word
     * + two spaces fits in screenWidth - 6, otherwise the line is emitted and the word starts the
     * next one. A '~' also ends the line, so a text ending in '~' gets an empty last line.
     * Example: screenWidth 100 gives a 94 px limit.
     */
    public String[] wrapText(String text) {
        // Rozdělí text na řádky podle šířky displeje, '~' vynutí nový řádek
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector vector = new Vector();
        String line = new String();
        String word = new String();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ' && chars[i] != '~') {
                // A word too wide for any line is emitted as its own line, and the current
                // character begins the next piece.
                if (font.stringWidth(word + "  ") > LevelCanvas.screenWidth - 6) {
                    // Slovo je delší než řádek
                    if (line.length() > 0) {
                        // The pending line is sent first so the order of the text is kept.
                        vector.addElement(line);
                    }
                    vector.addElement(word);
                    line = new String();
                    word = "" + chars[i];
                } else {
                    word += chars[i];
                }
            } else {
                if (font.stringWidth(line + word + "  ") <= LevelCanvas.screenWidth - 6) {
                    line += word + ' ';
                    word = new String();
                } else {
                    vector.addElement(line);
                    line = word + ' ';
                    word = new String();
                }
                if (chars[i] == '~') {
                    vector.addElement(line);
                    line = new String();
                }
            }
        }
        // The strict comparison here differs from the <= used between words; a remainder that does
        // not fit becomes two lines.
        if (font.stringWidth(line + word + "  ") < LevelCanvas.screenWidth - 6) {
            vector.addElement(line + word);
        } else {
            vector.addElement(line);
            vector.addElement(word);
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    protected void pauseApp() {
    }

    /**
     * Clears the display and ends the MIDlet whatever unconditional holds.
     */
    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Menu types shared by showMenu, onMenuSelect and selectFirstItem.
     */
    public static final int MENU_MAIN = 0;
    public static final int MENU_GAME = 1;
}
