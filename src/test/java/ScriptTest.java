/*
 * Tests the script interpreter in the shared emulator, each body starting from Emulator.newGame: a
 * message that pauses its script until the left soft key closes it, an answer that changes once a
 * flag is set, a script that calls another and returns with the call stack empty, a wait of about
 * twelve frames, and paging through the story. Progress is read from game.runState, which the
 * asserts expect to be 2 while a script waits and 0 once it has ended, and from
 * GameResources.screenInfo[0], which Emulator.untilControl treats as 1 when the player has
 * control.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void aMessagePausesTheScriptUntilItIsClosedAndAFlagChangesTheAnswer() throws Throwable {
        Emulator.run(ScriptTest.class, "elder");
    }

    static void elder() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        // the elder stands at (7, 2)
        Emulator.placeHero(7, 3, 0);
        // From below the elder, facing up, the nudge brings the hero close enough for '5' to talk.
        game.player.moveBy(4, 2);
        Emulator.press('5');
        assertEquals(2, game.runState);
        // While the message is open the player has no control.
        assertEquals(0, GameResources.screenInfo[0]);
        String first = GameResources._messageText.toString();
        int col = game.player.anchor.x;
        // Ten frames of RIGHT must not move the hero while the script is paused.
        Emulator.hold(Emulator.RIGHT, 10);
        assertEquals(col, game.player.anchor.x);
        assertEquals(0, Hero.skillSlots[1]);

        Emulator.press(Emulator.LEFT_SOFT);
        // The script's effects after the message, skill 3 and flag 1, only take place once the
        // message is closed.
        assertEquals(3, Hero.skillSlots[1]);
        assertTrue(game.hasFlag(1));
        Emulator.untilControl();
        assertEquals(0, game.runState);
        Emulator.hold(Emulator.RIGHT, 10);
        assertTrue(game.player.anchor.x > col);

        Emulator.placeHero(7, 3, 0);
        game.player.moveBy(4, 2);
        // The second talk uses SELECT; with flag 1 now set the text has to differ, and the skill
        // stays at 3.
        Emulator.press(Emulator.SELECT);
        assertFalse(first.equals(GameResources._messageText.toString()));
        Emulator.untilControl();
        assertEquals(3, Hero.skillSlots[1]);
    }

    @Test
    public void aScriptCallsAnotherAndReturns() throws Throwable {
        Emulator.run(ScriptTest.class, "door");
    }

    static void door() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        // the door script calls the forest's builder, then places the hero
        Emulator.runScript(5);
        assertEquals(2, game._stage);
        assertEquals(1, game.player.anchor.x);
        assertEquals(5, game.player.anchor.y);
        // The call into the forest's builder has returned, so the call stack is empty again.
        assertEquals(0, Config.stackDepth);
        assertEquals(0, game.runState);
        assertEquals(game.player.baseRect.x - GameCanvas.view.width / 2, GameCanvas.view.x);
        // and back through the forest's door at (0, 5)
        game.keyPressed(Emulator.LEFT);
        // Holding LEFT from (1, 5), at most twelve frames are allowed to reach the door at (0, 5)
        // and leave stage 2.
        for (int i = 0; i < 12 && game._stage == 2; i++) {
            Emulator.frame();
        }
        game.keyReleased(Emulator.LEFT);
        Emulator.frame();
        assertEquals(1, game._stage);
        // Back in the village the hero stands on column 8.
        assertEquals(8, game.player.anchor.x);
    }

    @Test
    public void aTimerResumesAPausedScript() throws Throwable {
        Emulator.run(ScriptTest.class, "timer");
    }

    static void timer() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        Emulator.deleteSave();
        // This restart skips untilControl so the story and the new-game script run with frames
        // counted here.
        game.newGame();
        Emulator.frame();
        while (game.state == Constants.STATE_STORY) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        // the new-game script waits 12 frames before its first message
        while (game.runState != 2) {
            Emulator.frame();
        }
        int waited = 0;
        while (game.messages.isEmpty() && waited < 50) {
            Emulator.frame();
            waited++;
        }
        // Eleven to thirteen frames allow one frame of slack on either side of the script's
        // twelve.
        assertTrue("waited " + waited, waited >= 11 && waited <= 13);
    }

    @Test
    public void theStoryPagesToItsEnd() throws Throwable {
        Emulator.run(ScriptTest.class, "story");
    }

    static void story() {
        Emulator.newGame();
        GameCanvas game = Emulator.game;
        game.setStoryMode(1);
        // The story shows with the player out of control.
        game.changeState(6);
        Emulator.frame();
        assertEquals(0, GameResources.screenInfo[0]);
        Emulator.press(Emulator.SELECT);
        // SELECT sets _textSlots[2][7] to 1 and UP sets it back to 0.
        assertEquals(1, GameResources._textSlots[2][7]);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameResources._textSlots[2][7]);
        assertEquals(0, GameResources._textSlots[2][1]);
        int pages = 1;
        // Pages are counted from 1; at most twenty presses of '5' are allowed to page the story
        // back to play, and at least three pages are required.
        while (game.state == Constants.STATE_STORY && pages < 20) {
            Emulator.press('5');
            pages++;
        }
        assertEquals(Constants.STATE_PLAY, game.state);
        assertTrue(pages >= 3);
        Emulator.frame();
        // One frame after the story ends the player has control.
        assertEquals(1, GameResources.screenInfo[0]);
    }
}
