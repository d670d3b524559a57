/*
 * Tests saving and the pause menu in the shared emulator started by Emulator.run; each body begins
 * with Emulator.newGame, which also deletes the save record store. The save test changes level,
 * items, a flag, the stage and the hero's place, writes the game through
 * GameResources.saveOrLoadGame, builds a new GameCanvas and checks that all of it comes back. The
 * menu tests open the menu with '*', move with '8' and '2', select with '5', describe with '#',
 * and leave with the right soft key, checking the weapon and item slot states and the scroll
 * offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveMenuTest {
    @Test
    public void aSavedGameComesBackWhenTheGameStartsAgain() throws Throwable {
        Emulator.run(SaveMenuTest.class, "saveAndLoad");
    }

    static void saveAndLoad() throws InterruptedException {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        Hero hero = game.player;
        // One point over xpNeeded makes levelUp raise the level from the new game's 4 to the 5
        // asserted after loading.
        Hero.xp = Hero.xpNeeded + 1;
        hero.levelUp();
        hero.addItemCount(3, 2);
        hero.selectSlot(1, 2);
        game.setFlag(7, 1);
        Emulator.untilControl();
        // The door script moves the game to stage 2, so the save has to record the forest rather
        // than the village.
        Emulator.runScript(5);
        Emulator.placeHero(6, 6, 2);
        hero.energy = 10;
        GameResources.saveOrLoadGame(true);

        // takeOver reads GameCanvas.INSTANCE and stops that canvas's frame thread, so game and
        // hero are read again from the new canvas.
        new GameCanvas();
        Emulator.takeOver();
        game = Emulator.game;
        hero = game.player;
        Emulator.frame();
        assertEquals(2, game._stage);
        assertEquals(2, game.areaKind);
        assertEquals(6, hero.anchor.x);
        assertEquals(6, hero.anchor.y);
        assertEquals(2, hero.facing);
        assertEquals(5, Hero.level);
        assertEquals(10, hero.energy);
        assertEquals(2, Hero.itemCounts[3]);
        assertEquals(2, Hero.itemSlot);
        assertEquals(3, Hero.itemStates[2]);
        assertTrue(game.hasFlag(7));
        // The forest stage comes back with three objects.
        assertEquals(3, game.objects.size());
        assertTrue(game.nodes.contains(hero));
        // After loading, the camera is centred horizontally on the hero.
        assertEquals(hero.baseRect.x - GameCanvas.view.width / 2, GameCanvas.view.x);
        Emulator.untilControl();

        // the loaded hero's battle timer fills as in a new game
        Hero roamer = (Hero) game.objects.elementAt(0);
        // setTargets and encounter start a battle at once instead of waiting for the chase.
        roamer.setTargets(0, -1);
        game.encounter(roamer);
        Hero enemy = (Hero) game.enemies.elementAt(0);
        // Waits up to 100 frames for the hero's timer to reach 200 before '2' attacks; the first
        // enemy's energy must then be below maxEnergies[0].
        for (int i = 0; i < 100 && hero.timer < 200; i++) {
            Emulator.frame();
        }
        Emulator.press('2');
        assertTrue(enemy.energy < Hero.maxEnergies[0]);
    }

    @Test
    public void theMenuSelectsAWeaponAndDescribesIt() throws Throwable {
        Emulator.run(SaveMenuTest.class, "menu");
    }

    static void menu() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        // A new game starts with weapon slot 0.
        assertEquals(0, Hero.weaponSlot);
        Emulator.press('*');
        assertEquals(2, game.screenMode);
        Emulator.press('8');
        assertEquals(1, Hero.cursor);
        Emulator.press('5');
        // 3 marks the selected slot and 1 an unselected one, so selecting weapon 1 demotes weapon
        // 0.
        assertEquals(1, Hero.weaponSlot);
        assertEquals(3, Hero.slotStates[1]);
        assertEquals(1, Hero.slotStates[0]);
        Emulator.press('#');
        assertFalse(game.messages.isEmpty());
        // The left soft key closes the description but leaves the menu open in mode 2.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(game.messages.isEmpty());
        assertEquals(2, game.screenMode);

        // past the end of the short list the cursor stays on its last entry, item 2
        for (int i = 0; i < Hero.entryCount + 3; i++) {
            Emulator.press('8');
        }
        assertEquals(Hero.entryCount - 1, Hero.cursor);
        Emulator.press('5');
        assertEquals(2, Hero.itemSlot);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.screenMode);
        assertEquals(1, Hero.weaponSlot);

        // removing an unselected item keeps one selection; once a lower slot is gone, selecting
        // another item or weapon still demotes the selected one
        Hero hero = game.player;
        hero.clearSlot(1, 1, 1);
        assertEquals(1, Hero.itemStates[0]);
        hero.selectSlot(1, 0);
        assertEquals(1, Hero.itemStates[2]);
        hero.clearSlot(0, 0, 1);
        hero.setSlot(0, 2, 1);
        hero.selectSlot(0, 2);
        hero.selectSlot(0, 1);
        assertEquals(1, Hero.slotStates[2]);
    }

    @Test
    public void theMenuScrollsPastItsLastVisibleRow() throws Throwable {
        Emulator.run(SaveMenuTest.class, "scroll");
    }

    static void scroll() {
        Emulator.newGame();
        for (int i = 0; i < 7; i++) {
            // Seven entries of kind 2 make the list longer than the rows it shows.
            Emulator.game.player.setSlot(2, i, 1);
        }
        Emulator.untilControl();
        Emulator.press('*');
        for (int i = 0; i < Hero.entryCount + 2; i++) {
            Emulator.press('8');
        }
        assertEquals(Hero.entryCount - 1, Hero.cursor);
        // At the last entry the list has scrolled so that it fills the last visible row: the
        // offset is entryCount - visibleRows.
        assertEquals(Hero.entryCount - Hero.visibleRows, Hero.scrollOffset);
        Emulator.press('2');
        // '2' moves the cursor up one entry.
        assertEquals(Hero.entryCount - 2, Hero.cursor);
        // Leaves the menu; nothing is asserted after it.
        Emulator.press(Emulator.RIGHT_SOFT);
    }
}
