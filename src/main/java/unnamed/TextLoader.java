/*
 * Reads interface strings from the /text.txt resource, one per line, into static fields that Main
 * reads. Each loadTexts call opens a new stream, skips a fixed number of lines chosen by part and
 * reads only the lines it needs, so the file's line order is part of the contract. readString
 * reads raw bytes up to a CR LF pair and passes each byte through mapCzechChar to turn a few
 * single-byte letters into Unicode characters.
 */
package unnamed;

import Calvetor.Main;

import java.io.DataInputStream;
import java.io.IOException;

public class TextLoader {

    /**
     * Filled in index order right after the eighteen single labels.
     */
    public static String[] previewLabels = new String[6];
    public static String[] hintTexts = new String[9];
    /**
     * Shared by loadTexts and readString, and open only while loadTexts runs.
     */
    public static DataInputStream reader;
    public static String labelRestart;
    public static String labelLoading;
    public static String labelSettings;
    public static String labelNewGame;
    public static String labelLoadGame;
    public static String labelHelp;
    public static String labelAbout;
    public static String labelQuit;
    public static String labelResume;
    public static String labelSelect;
    public static String labelBack;
    public static String messageNoSave;
    public static String labelSound;
    public static String labelOk;
    public static String textLine25;
    public static String textLine26;
    public static String textLine27;
    public static String textLine28;
    public static String levelText;
    public static String helpText;

    public static void loadTexts(Main midlet, int part) {
        reader = new DataInputStream(midlet.getClass().getResourceAsStream("/text.txt"));
        switch (part) {
            case 0:
                // Lines 0 to 10 are skipped. The fields, preview labels and hints then take lines 11
                // to 43 in this order, so any reorder of text.txt must keep this layout.
                for (int i = 0; i < 11; i++) {
                    readString();
                }

                labelRestart = readString();
                labelLoading = readString();
                labelSettings = readString();
                labelNewGame = readString();
                labelLoadGame = readString();
                labelHelp = readString();
                labelAbout = readString();
                labelQuit = readString();
                labelResume = readString();
                labelSelect = readString();
                labelBack = readString();
                messageNoSave = readString();
                labelSound = readString();
                labelOk = readString();
                textLine25 = readString();
                textLine26 = readString();
                textLine27 = readString();
                textLine28 = readString();

                for (int i = 0; i < previewLabels.length; i++) {
                    previewLabels[i] = readString();
                }

                for (int i = 0; i < hintTexts.length; i++) {
                    hintTexts[i] = readString();
                }

                break;
            case 1:
                for (int i = 0; i < 10; i++) {
                    readString();
                }
                helpText = readString();
                break;
            case 2:
                for (int i = 0; i < midlet.game.levelNumber - 1; i++) {
                    readString();
                }
                levelText = readString();
                break;
        }
        try {
            reader.close();
        } catch (IOException e) {
        }
        System.gc();
    }
    /**
     * Returns "" at end of file; an IOException ends the line with what was read so far.
     */
    private static String readString() {
        StringBuffer sb = new StringBuffer("");
        try {
            int lastCharacter = -1;
            int character;
            // Each byte is appended one step late. This way the CR of a CR LF pair is never added,
            // and the LF ends the line. At the end of the file the held byte is added last.
            while ((character = reader.read()) != -1) {
                // A line feed not preceded by a carriage return does not end the line and is kept,
                // as is a lone carriage return. Example: bytes a, b, CR, LF give "ab".
                if (character == 10) {
                    if (lastCharacter == 13) {
                        break;
                    }
                }
                if (lastCharacter != -1) {
                    sb.append(mapCzechChar(lastCharacter));
                }
                lastCharacter = character;
            }
            if ((character == -1) && (lastCharacter != -1)) {
                sb.append(mapCzechChar(lastCharacter));
            }
        } catch (IOException e) {
        }
        // The notice goes to logMessage, which discards it.
        if (sb.toString().length() == 0) {
            Main.logMessage("Empty string loaded.");
        }
        return sb.toString();
    }

    /**
     * Six byte values map to fixed Unicode code points; any other byte is cast unchanged, so it
     * shows as the ISO-8859-1 character of the same number.
     */
    private static char mapCzechChar(int originalChar) {
        // Mapování vybraných znaků Windows-1250 na Unicode
        switch (originalChar) {
            case 248: // ř
                return 0x0159;
            case 236: // ě
                return 0x011B;
            case 249: // ů
                return 0x016F;
            case 232: // č
                return 0x010D;
            case 154: // š
                return 0x0161;
            case 158: // ž
                return 0x017E;
        }
        return (char) originalChar;
    }
}
