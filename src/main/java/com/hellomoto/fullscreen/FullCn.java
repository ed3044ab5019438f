package com.hellomoto.fullscreen;

import com.nokia.mid.ui.FullCanvas;

/**
 * The game's full-screen canvas: hands each key press and release to the game.
 */
public abstract class FullCn extends FullCanvas {

    public abstract void KEYPRESSED(int keyCode);

    protected abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
