/*
 * Checks the game's start in the shared emulator: the GameCanvas must be the shown screen at the
 * emulated 240-pixel width, with its images, frame tables, story text and first script loaded, and
 * a new game must put the hero on stage 1 at level 4 with energy. A second test reads single
 * pixels to check that recoloured image variants draw with another palette than the plain image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void gameCanvasComesUpWithItsResourcesAndTheHero() throws Throwable {
        Emulator.run(StartTest.class, "comesUp");
    }

    static void comesUp() {
        GameCanvas game = GameCanvas.INSTANCE;
        assertSame(game, Display.getDisplay(GMIDlet.instance).getCurrent());
        assertEquals(240, game.getWidth());
        // Each of the counted images must be loaded, not just the count reached.
        assertTrue(GameResources._imageCount >= 35);
        for (int i = 0; i < GameResources._imageCount; i++) {
            assertNotNull("image " + i, GameResources._images[i]);
        }
        assertEquals(28, GameResources._idleFrames[0].indexCount);
        assertEquals(8, GameResources._attackFrames.length);
        assertTrue(GameResources._firstStory.length() > 0);
        assertTrue(GameResources.getAltString(22).length() > 0);
        assertNotNull(Config.scripts[0]);

        Emulator.newGame();
        assertEquals(1, game._stage);
        assertTrue(game.nodes.contains(game.player));
        // A new game starts at level 4, which SaveMenuTest raises to 5.
        assertEquals(4, Hero.level);
        assertTrue(game.player.energy > 0);
    }

    @Test
    public void recolouredImagesTakeTheSecondPalette() throws Throwable {
        Emulator.run(StartTest.class, "recoloured");
    }

    static void recoloured() {
        Image plain = GameResources._image28Variants[0];
        Image recoloured = GameResources._image28Variants[1];
        int bottom = plain.getHeight() - 1;
        // the body is drawn in palette 0, colour 0; palette 1 follows 14 colours later
        assertEquals(pixel(plain, 0, bottom), pixel(plain, 0, 0));
        assertEquals(pixel(plain, 14, bottom), pixel(recoloured, 0, 0));
        assertTrue(pixel(plain, 0, 0) != pixel(recoloured, 0, 0));
        // the six button variants each take their own palette
        assertEquals(pixel(GameResources._image32Variants[0], 30, 40), pixel(GameResources._image32Variants[5], 0, 0));
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so only the RGB colour is compared.
        return argb[0] & 0xffffff;
    }
}
