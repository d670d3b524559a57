/*
 * Tests map play through the Emulator helpers: each JUnit method only hands the name of a static
 * body to Emulator.run, which runs it inside the MIDlet's class loader. The emulator and its
 * GameCanvas start once and are shared by every test, so each body begins with Emulator.newGame to
 * get a fresh game on the first stage with the player in control. The bodies hold keys or call
 * movement directly, step frames by hand, then check the hero's tile anchor, world rectangle,
 * facing and animation, scripted tiles, and a roamer's chase that ends in a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    @Test
    public void keysWalkTheHeroAndTheCameraFollows() throws Throwable {
        // The body is found by name with getDeclaredMethod, so renaming walk breaks this test only
        // at run time.
        Emulator.run(MapTest.class, "walk");
    }

    static void walk() {
        Emulator.newGame();
        Hero hero = Emulator.game.player;
        int startCol = hero.anchor.x;
        // Screen offsets are taken before moving; the asserts after the walk require the camera to
        // keep the hero at the same offset.
        int offsetX = hero.baseRect.x - GameCanvas.view.x;
        int offsetY = hero.baseRect.y - GameCanvas.view.y;
        Emulator.game.keyPressed(Emulator.RIGHT);
        Emulator.frames(3);
        // After three of the eight frames the walk animation must already be at index 3.
        assertEquals(3, hero.animIndex);
        Emulator.frames(5);
        Emulator.game.keyReleased(Emulator.RIGHT);
        assertTrue(hero.anchor.x > startCol);
        assertEquals(offsetX, hero.baseRect.x - GameCanvas.view.x);
        assertEquals(offsetY, hero.baseRect.y - GameCanvas.view.y);

        // 2 goes up a row, 4 back a column
        int row = hero.anchor.y;
        Emulator.hold('2', 4);
        // Four held frames cross one tile, matching the four moveBy steps that steps() shows are
        // needed.
        assertEquals(row - 1, hero.anchor.y);
        // Facing 0 is up and 3 is left, the same order as the moves table in steps().
        assertEquals(0, hero.facing);
        int col = hero.anchor.x;
        Emulator.hold('4', 4);
        assertEquals(col - 1, hero.anchor.x);
        assertEquals(3, hero.facing);
    }

    @Test
    public void voidTilesAndMapEdgesStopTheHero() throws Throwable {
        Emulator.run(MapTest.class, "blocked");
    }

    static void blocked() {
        Emulator.newGame();
        Hero hero = Emulator.game.player;
        // (6, 6) is void in the village
        Emulator.placeHero(6, 5, 2);
        Emulator.hold(Emulator.DOWN, 20);
        // Twenty frames of DOWN from (6, 5) would cross several tiles, so an unchanged row shows
        // the void tile stopped the hero; the blocked pose is animIndex 4.
        assertEquals(5, hero.anchor.y);
        assertEquals(4, hero.animIndex);
        // row 0 is the edge
        Emulator.placeHero(3, 0, 0);
        Emulator.hold('2', 20);
        assertEquals(0, hero.anchor.y);
    }

    @Test
    public void fourStepsCrossOneTileInEachFacing() throws Throwable {
        Emulator.run(MapTest.class, "steps");
    }

    static void steps() {
        Emulator.newGame();
        Hero hero = Emulator.game.player;
        // Indexed by facing: 0 up a row, 1 right a column, 2 down a row, 3 left a column.
        int[][] moves = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int facing = 0; facing < 4; facing++) {
            Emulator.placeHero(3, 3, facing);
            for (int i = 0; i < 4; i++) {
                // The same step is passed for every facing, so the direction comes from the facing
                // set by placeHero; x moves twice as far as y, matching the 2:1 tile shape.
                hero.moveBy(hero.moveStep * 2, hero.moveStep);
            }
            int col = 3 + moves[facing][0];
            int row = 3 + moves[facing][1];
            assertEquals(col, hero.anchor.x);
            assertEquals(row, hero.anchor.y);
            // tile (c, r) has its centre at ((c - r) * 16, (c + r) * 8)
            assertEquals((col - row) * 16, hero.baseRect.x);
            assertEquals((col + row) * 8, hero.baseRect.y);
        }
    }

    @Test
    public void aScriptedTileRunsItsScript() throws Throwable {
        Emulator.run(MapTest.class, "scriptedTile");
    }

    static void scriptedTile() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        // A tile without a script gives -1.
        assertEquals(-1, game.attackAt(4, 4, true));
        // the spring at (5, 8) runs script 10, which restores energy
        Emulator.placeHero(5, 7, 2);
        // Energy is dropped to 1 so the refill to maxEnergy is visible.
        game.player.energy = 1;
        assertEquals(10, game.attackAt(5, 8, true));
        assertEquals(10, game.lastScript);
        // The refill is only checked after one frame, which is when the started script takes
        // effect.
        Emulator.frame();
        assertEquals(game.player.maxEnergy, game.player.energy);
        assertFalse(game.messages.isEmpty());
        Emulator.untilControl();
        // walking into it runs it too
        game.player.energy = 1;
        // From (5, 7) facing down, ten frames of DOWN carry the hero onto the spring at (5, 8).
        Emulator.hold(Emulator.DOWN, 10);
        assertEquals(game.player.maxEnergy, game.player.energy);
        assertFalse(game.messages.isEmpty());
    }

    @Test
    public void aRoamerInViewChasesTheHeroAndStartsABattle() throws Throwable {
        Emulator.run(MapTest.class, "roamer");
    }

    static void roamer() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        // Script 5 is the door into the forest, as ScriptTest.door checks.
        Emulator.runScript(5);
        Emulator.untilControl();
        assertEquals(2, game.areaKind);
        // the hit box is the frame's box placed once at the world position
        assertEquals(game.player.baseRect.x - 8, game.player.bounds.x);
        assertEquals(game.player.baseRect.y - 6, game.player.bounds.y);
        // The first object of the forest stage is taken to be the roamer.
        Hero roamer = (Hero) game.objects.elementAt(0);
        assertTrue(game.nodes.contains(roamer));
        assertTrue(roamer.drawable);
        // Only the horizontal distance is measured, so the chase must close it within ten frames.
        int distance = Math.abs(roamer.baseRect.x - game.player.baseRect.x);
        Emulator.frames(10);
        assertTrue(Math.abs(roamer.baseRect.x - game.player.baseRect.x) < distance);
        // Waits up to 300 frames for screen mode 0 to change; the battle screen is mode 3.
        for (int i = 0; i < 300 && game.screenMode == 0; i++) {
            Emulator.frame();
        }
        assertEquals(3, game.screenMode);
        Hero met = null;
        for (int i = 0; i < game.objects.size(); i++) {
            // Exactly one object may be disabled, the roamer that was met; a second one fails the
            // null check.
            if (!((Hero) game.objects.elementAt(i)).enabled) {
                assertEquals(null, met);
                met = (Hero) game.objects.elementAt(i);
            }
        }
        assertTrue(met.bounds.intersects(game.player.bounds));
        // The battle holds as many enemies as the roamer's targetCount, each of kind 0 or 2.
        assertEquals(met.targetCount, game.enemies.size());
        for (int i = 0; i < game.enemies.size(); i++) {
            int kind = ((Hero) game.enemies.elementAt(i)).index;
            assertTrue(kind == 0 || kind == 2);
        }
    }
}
