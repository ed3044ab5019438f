/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Pixels are in format 4444, one short per pixel with the nibbles 0xARGB; they are
 * converted to and from MIDP 2.0's 0xAARRGGBB ints (Graphics.drawRGB, Image.getRGB).
 * Manipulation 8192 mirrors an image left to right (Graphics.drawRegion).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (manipulation == 8192) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // each nibble n becomes the byte n * 0x11
                rgb[row * width + col] = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000
                        | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }

    /** g must draw on a mutable image: its pixels are read. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        int[] rgb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                // the high nibble of each byte
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12) | (((c >> 20) & 15) << 8)
                        | (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
            }
        }
    }
}
