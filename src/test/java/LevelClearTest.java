/*
 * Sends the player to the exit at column 39 before anything is collected and expects a refusal
 * with stateTimer still 0. It then takes the quest item, opens the marble's dialog and closes it
 * with 5. The exit now clears the level and stage 1 loads with a save written and the quest count
 * restarted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The exit clears the level once every quest item and marble is collected. */
public class LevelClearTest {

    @Test
    public void exitNeedsEverythingThenTheNextStage() {
        Phone.start();
        Phone.startGame();
        Phone.freezeEnemies();
        Phone.place(GameScreen2.player, 39, 5);
        Phone.waitFor("the exit's refusal", () -> "COLLECT ALL QUEST ITEMS!".equals(GameScreen2.message));
        // stateTimer staying 0 shows the refusal started nothing.
        assertEquals(0, GameScreen2.stateTimer);

        Phone.place(GameScreen2.player, 22, 2);
        Phone.waitFor("the quest item", () -> GameScreen2.questDone == 1);
        Phone.place(GameScreen2.player, 14, 5);
        Phone.waitFor("the marble's dialog", () -> GameScreen2.trackOffset != 0);
        Phone.press(Phone.KEY5);
        Phone.waitFor("the dialog closed", () -> GameScreen2.trackOffset == 0);
        Phone.place(GameScreen2.player, 39, 5);
        Phone.waitFor("the level clear", () -> "LEVEL CLEAR!".equals(GameScreen2.message));
        // The loading screen is recognised by the text it renders.
        Phone.waitFor("the next stage's loading screen", () -> "STAGE 1".equals(TextRenderer.textBuffer.toString()));
        Phone.waitPlay();
        assertEquals(1, GameScreen2.stage);
        // -4 in byte 0 is the save marker that RulesTest.saveRecord also checks; byte 2 holds the
        // stage.
        assertEquals("saved", -4, GameScreen.stateBytes[0]);
        assertEquals("saved stage", 1, GameScreen.stateBytes[2]);
        assertEquals("a fresh count", 0, GameScreen2.questDone);
    }
}
