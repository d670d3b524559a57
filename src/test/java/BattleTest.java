/*
 * JUnit tests that drive the game through Emulator: each test hands a static method to
 * Emulator.run, which executes it with the game set up. battle() starts a new game, runs the stage
 * script and forces the first roamer's encounter against a chosen kind. The tests then step frames
 * or press keys and check the outcome of a win, a monster's attack, drinking a potion, and a loss
 * with and without a saved game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /** A new game in the forest, in a battle against one monster of kind. */
    static Hero battle(int kind) {
        Emulator.newGame();
        Emulator.runScript(5);
        Hero roamer = (Hero) Emulator.game.objects.elementAt(0);
        // -1 as the second kind gives a battle against a single enemy.
        roamer.setTargets(kind, -1);
        Emulator.game.encounter(roamer);
        assertFalse(roamer.enabled);
        return (Hero) Emulator.game.enemies.elementAt(0);
    }

    @Test
    public void theHeroWinsWithPlainAttacksAndTheRewardLevelsHimUp() throws Throwable {
        Emulator.run(BattleTest.class, "win");
    }

    static void win() {
        GameCanvas game = Emulator.game;
        Hero enemy = battle(0);
        Hero hero = game.player;
        assertEquals(3, game.screenMode);
        assertEquals(Constants.PHASE_FIGHT, Hero.phase);
        assertEquals(27, hero.animIndex);
        assertEquals(Hero.maxEnergies[0], enemy.energy);
        int money = game._money;
        // xp is set at the threshold, so the reward script run after the win should level the hero
        // up.
        Hero.xp = Hero.xpNeeded;

        // A full timer lets the '2' press attack at once; the assertions below check that the
        // attack empties it.
        hero.timer = 200;
        Emulator.press('2');
        int hit = Hero.maxEnergies[0] - enemy.energy;
        assertTrue("hit " + hit, hit >= Hero.power && hit < Hero.power + Hero.spread);
        assertEquals(0, hero.timer);
        assertEquals(8, hero.animIndex);

        // The loop is capped at 2000 frames, so a battle that never ends fails the test instead of
        // hanging. The hero attacks again only when his timer is full and he is idle.
        for (int i = 0; i < 2000 && game.screenMode == 3; i++) {
            if (hero.timer == 200 && hero.isIdle()) {
                Emulator.press('2');
            } else {
                Emulator.frame();
            }
        }
        assertEquals(0, game.screenMode);
        assertEquals(0, game.enemies.size());
        assertEquals(Hero.xpRewards[0], GameCanvas.wonXp);
        assertEquals(1, GameCanvas.wonCount);
        assertEquals(money + GameCanvas.wonGold, game._money);
        // One more frame runs the reward script, which levels the hero to 5 and queues a message.
        Emulator.frame();
        assertEquals(5, Hero.level);
        assertFalse(game.messages.isEmpty());
        Emulator.untilControl();
    }

    @Test
    public void aMonsterOnAFullTimerHitsTheHero() throws Throwable {
        Emulator.run(BattleTest.class, "monsterAttack");
    }

    static void monsterAttack() {
        Hero enemy = battle(1);
        Hero hero = Emulator.game.player;
        int energy = hero.energy;
        // A full enemy timer makes it attack on the next frame.
        enemy.timer = 100;
        Emulator.frame();
        assertEquals(0, enemy.timer);
        assertEquals(3, hero.hitTag);
        // base 16 less defence 8 less a roll of spread 4, a quarter more on a strong hit
        int lost = energy - hero.energy;
        assertTrue("lost " + lost, lost >= 5 && lost <= 10);
    }

    @Test
    public void zeroDrinksTheSelectedPotionOnlyWhileOneIsHeld() throws Throwable {
        Emulator.run(BattleTest.class, "potion");
    }

    static void potion() {
        battle(0);
        Hero hero = Emulator.game.player;
        // No potion is held at the start, so nothing is drunk.
        assertFalse(Emulator.game.useSkill(Hero.skillSlot));
        hero.setSlot(2, 1, 1);
        Emulator.untilControl();
        hero.energy = 3;
        Hero.skillTimerC = 200;
        // With skillTimerC full, '0' drinks slot 1: 3 energy plus 6 gives 9, and the timer is
        // spent.
        Emulator.press('0');
        assertEquals(9, hero.energy);
        assertEquals(0, Hero.skillTimerC);
        assertEquals(0, Hero.skillSlots[1]);
        assertEquals(-1, Hero.skillSlot);
        assertFalse(Emulator.game.useSkill(Hero.skillSlot));
        assertEquals(9, hero.energy);
    }

    @Test
    public void atNoEnergyTheGameIsOverAndTheSavedGameComesBack() throws Throwable {
        Emulator.run(BattleTest.class, "defeat");
    }

    static void defeat() {
        GameCanvas game = Emulator.game;
        battle(0);
        // The game is saved mid-battle; the restored stage should be 2 with the hero at full
        // energy.
        GameResources.saveOrLoadGame(true);
        game.player.energy = 0;
        Emulator.frame();
        assertEquals(Constants.PHASE_LOST, Hero.phase);
        assertEquals(0, GameResources.screenInfo[0]);
        // Dismissing the game-over message triggers restartGame.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, game.screenMode);
        assertEquals(2, game._stage);
        assertEquals(game.player.maxEnergy, game.player.energy);
        assertEquals(Constants.STATE_PLAY, game.state);

        // with no save, a new game starts
        Emulator.deleteSave();
        Hero roamer = (Hero) game.objects.elementAt(1);
        roamer.setTargets(0, -1);
        game.encounter(roamer);
        game.player.energy = 0;
        Emulator.frame();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.frame();
        // Without a save, script 0 of the new game opens a story page.
        assertEquals(Constants.STATE_STORY, game.state);
    }
}
