/*
 * Starts its own game and checks that the last main menu item, Konec, ends the MIDlet.
 */
package Calvetor;

import static Calvetor.Phone.*;

import org.junit.Test;

/** Job 5. */
public class QuitTest {

    @Test
    public void quitEndsTheMidlet() throws InterruptedException {
        Main main = start();
        select(main, 5);
        waitUntil("the MIDlet to end", () -> midlet() == null);
    }
}
