import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once, headless in MicroEmulator at 240x320, and runs each test body through
 * MicroEmulator's own class loader: only there do the game's classes find their resources. The
 * game's frame thread is stopped and the tests step the frames themselves.
 */
public class Emulator {
    /**
     * Canvas key codes; number keys are passed as their characters, such as '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader loader;
    static GameCanvas game;

    /** Runs the static method body() of testClass inside the MIDlet's class loader. */
    static synchronized void run(Class testClass, String body) throws Throwable {
        // Only the first call starts MicroEmulator; later tests reuse the same running game and
        // loader.
        if (loader == null) {
            Headless.main(new String[]{"--quiet", "--resizableDevice", "240", "320", "GMIDlet"});
            long end = System.currentTimeMillis() + 60000;
            // Testing loader first keeps instance() from running before a loader is known; gives
            // up after 60 s.
            while (loader == null || instance() == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("GameCanvas did not come up");
                }
                Thread.sleep(100);
                if (MIDletBridge.getCurrentMIDlet() != null) {
                    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                }
            }
            // Run through the MIDlet's loader so that loader's copy of Emulator.game is set, the
            // copy the test bodies read.
            invoke("Emulator", "takeOver");
        }
        invoke(testClass.getName(), body);
    }

    static void invoke(String className, String name) throws Throwable {
        Method method = loader.loadClass(className).getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            method.invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped so JUnit reports the body's own assertion failure.
            throw e.getCause();
        }
    }

    static Object instance() throws Exception {
        java.lang.reflect.Field field = loader.loadClass("GameCanvas").getDeclaredField("INSTANCE");
        field.setAccessible(true);
        return field.get(null);
    }

    // ---- the rest runs inside the MIDlet's class loader

    static void takeOver() throws InterruptedException {
        game = GameCanvas.INSTANCE;
        // Stops the game's frame loop; the wait lets a frame in progress finish first.
        game.running = false;
        Thread.sleep(300);
    }

    /** One frame as the game's own loop runs it. */
    static void frame() {
        game.update();
        game.repaint();
        game.serviceRepaints();
        // Cleared after each frame, so a press counts in one frame only.
        game.pressedKeys = 0;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
    }

    static void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }

    /** Presses "continue" until the player has control again. */
    static void untilControl() {
        // At most 300 presses; screenInfo[0] is 1 once the player has control.
        for (int i = 0; i < 300 && GameResources.screenInfo[0] != 1; i++) {
            press(LEFT_SOFT);
        }
        if (GameResources.screenInfo[0] != 1) {
            throw new AssertionError("the player never got control back");
        }
    }

    static void deleteSave() {
        try {
            // Deleting a store that does not exist throws too; that is ignored so a run with no
            // save goes on.
            RecordStore.deleteRecordStore("Shenfasoft");
        } catch (Exception e) {
        }
    }

    /** A new game with no save, played up to the first stage with the player in control. */
    static void newGame() {
        // Tests share one game, so whatever an earlier test left running is reset first.
        Config.reset();
        Config.stackDepth = 0;
        game.clearQueue();
        game.state = Constants.STATE_PLAY;
        game.screenMode = 0;
        Hero.phase = Constants.PHASE_NONE;
        game.enemies.removeAllElements();
        deleteSave();
        game.newGame();
        untilControl();
    }

    /** Runs a script the way a scripted tile does, until it ends. */
    static void runScript(int script) {
        Config.startScript(script, true);
        for (int i = 0; i < 50 && game.runState == 1; i++) {
            frame();
        }
    }

    static void placeHero(int col, int row, int facing) {
        game.player.placeAt(col, row);
        game.player.setFacing(facing);
        game.dirty = true;
        frame();
    }
}
