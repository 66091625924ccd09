/*
 * Checks that Midlet.addAndSave and loadState carry every saved value through the record store of
 * a fresh start.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The saved progress in the record store "lordladd". */
public class MidletTest {

    @Test
    public void addAndSaveThenLoadStateGivesBackEverySavedValue() throws Exception {
        GameCanvas canvas = MidletRunner.start();
        Midlet midlet = MidletRunner.midlet();
        canvas.girlScores[4] = 100;
        for (int tool = 0; tool < 5; tool++) {
            GameCanvas.toolCounts[tool] = 300 + tool;
        }
        // 70000 needs more than 16 bits and -9 is negative, so both exercise the full four-byte
        // int.
        GameCanvas.roundCount = 70000;
        GameCanvas.gameCount = 8;
        GameCanvas.resultCount = -9;
        // the saved score grows by each addition; the score in memory is the game's own to change
        midlet.addAndSave(4, 23);
        midlet.addAndSave(4, 100);
        assertEquals(100, canvas.girlScores[4]);
        // Memory is cleared before loading, so each checked value comes from the record. The score
        // reloads as 123 = 23 + 100, added to the stored slot, not to the 100 in memory.
        canvas.girlScores[4] = 0;
        for (int tool = 0; tool < 5; tool++) {
            GameCanvas.toolCounts[tool] = 0;
        }
        GameCanvas.roundCount = GameCanvas.gameCount = GameCanvas.resultCount = 0;
        midlet.loadState();
        assertEquals(123, canvas.girlScores[4]);
        for (int tool = 0; tool < 5; tool++) {
            assertEquals(300 + tool, GameCanvas.toolCounts[tool]);
        }
        assertEquals(70000, GameCanvas.roundCount);
        assertEquals(8, GameCanvas.gameCount);
        assertEquals(-9, GameCanvas.resultCount);
    }
}
