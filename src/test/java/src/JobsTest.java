/*
 * Drives the real MIDlet through MidletRunner, one test per listed job. Each test starts fresh or
 * from the main menu, bidding or play, sends key codes straight to GameCanvas.keyPressed, and
 * waits on canvas.state or a screen colour before sending more keys. Results are read from the
 * static GameCanvas tool counts and flags, the seats' hands, girlScores, and the record store
 * through saved. Where an outcome hangs on the cards, MidletRunner.deal replaces the hands once
 * bidding or play is reached, so the computer seats face fixed cards.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static src.MidletRunner.deal;
import static src.MidletRunner.pixel;
import static src.MidletRunner.press;
import static src.MidletRunner.saved;
import static src.MidletRunner.waitFor;
import static src.MidletRunner.waitForColour;
import static src.MidletRunner.waitForHumanTurn;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, each driving the real MIDlet in MicroEmulator by its keys. */
public class JobsTest {

    // colours of the placeholder art and of the game's own fills
    private static final int TITLE = 0xF0A040;
    private static final int PHOTO = 0xF4C2C2;
    /**
     * These are written in decimal; pixel and waitForColour compare only the low 24 bits, so any
     * form of the value matches.
     */
    private static final int NO_PHOTO = 5994311;
    private static final int CREDITS_TEXT = 0xFF0000;
    private static final int WIN_SHADOW = 16711680;
    private static final int LOSE_SHADOW = 255;

    @Test
    public void job1StartLoadsAndShowsTheTitle() throws Exception {
        GameCanvas canvas = MidletRunner.start();
        // Three seats exist as soon as the MIDlet has started.
        assertEquals(3, canvas.players.length);
        waitForColour(TITLE, 100, 100);
    }

    @Test
    public void job2MusicChoiceFromTheTitleAndTheMainMenu() throws Exception {
        GameCanvas canvas = MidletRunner.start();
        press(canvas, 49);
        // The music choice is reached twice. First it is reached straight after the title, where
        // the next step passes the credits (107) on the way to the main menu (12). Then it is
        // reached again from the main menu by its own keys.
        waitFor(canvas, 16);
        press(canvas, -6);
        waitFor(canvas, 107);
        // Smoothed text counts as found when each channel lies within 0x30 of CREDITS_TEXT
        // anywhere in rows 40 to 280.
        waitForColour(CREDITS_TEXT, 40, 280);
        press(canvas, -5);
        waitFor(canvas, 12);
        press(canvas, -2, -2, -5);
        waitFor(canvas, 16);
        press(canvas, -7);
        waitFor(canvas, 12);
    }

    @Test
    public void job3CreditsScrollAfterTheFirstMusicChoice() throws Exception {
        GameCanvas canvas = MidletRunner.start();
        press(canvas, 49, -7);
        waitFor(canvas, 107);
        waitForColour(CREDITS_TEXT, 40, 280);
        press(canvas, -5);
        waitFor(canvas, 12);
    }

    @Test
    public void job4MainMenuWrapsBothWays() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        // Two steps each way from the first item lead to different screens, 17 and 13, each
        // returning to the main menu.
        press(canvas, -1, -1, -5);
        waitFor(canvas, 17);
        press(canvas, -7);
        waitFor(canvas, 12);
        press(canvas, -2, -2, -5);
        waitFor(canvas, 13);
    }

    @Test
    public void job5GirlSelectionActivatesAndSavesAGirl() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        press(canvas, -5);
        waitFor(canvas, 13);
        press(canvas, -3, -5);
        waitFor(canvas, 112);
        press(canvas, -6);
        waitFor(canvas, 109);
        // Activating a girl gives her a non-zero score in memory and writes the same value to slot
        // 10 of the saved record at once.
        assertTrue(canvas.girlScores[10] != 0);
        assertEquals(canvas.girlScores[10], saved(10));
        press(canvas, -7);
        waitFor(canvas, 13);
        press(canvas, -5);
        waitFor(canvas, 101);
        press(canvas, -7);
        waitFor(canvas, 13);
        press(canvas, -7);
        waitFor(canvas, 12);
    }

    @Test
    public void job6AlbumShowsEachPhotoInProportionToTheScore() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        // The next two photos get scores of 250 and 500. The first photo shows none in rows 40 and
        // 100, the 250 one shows by row 100 but not row 200, and the 500 one shows down to row
        // 280.
        canvas.girlScores[1] = 250;
        canvas.girlScores[2] = 500;
        press(canvas, -2, -5);
        waitFor(canvas, 15);
        waitForColour(NO_PHOTO, 100, 100);
        assertEquals(NO_PHOTO, pixel(120, 40));
        press(canvas, -4);
        waitForColour(PHOTO, 100, 100);
        assertEquals(NO_PHOTO, pixel(120, 200));
        press(canvas, -4);
        waitForColour(PHOTO, 280, 280);
        press(canvas, -7);
        waitFor(canvas, 12);
    }

    @Test
    public void job7HelpFromTheInGameMenuReturnsToIt() throws Exception {
        GameCanvas canvas = MidletRunner.toPlay();
        press(canvas, -6);
        // State 3 is the in-game menu. Help opens as 17, and the keys end back at 3 and then at
        // play, 2.
        waitFor(canvas, 3);
        press(canvas, -5);
        waitFor(canvas, 17);
        press(canvas, -4, -2, -1, -3, -7);
        waitFor(canvas, 3);
        press(canvas, -7);
        waitFor(canvas, 2);
    }

    @Test
    public void job8ExitDestroysTheMidletAndStopsItsCanvas() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        // canvasThreads counts threads with GameCanvas.run on their stack, and exactly one runs
        // while the MIDlet does.
        assertEquals(1, MidletRunner.canvasThreads());
        press(canvas, -1, -5);
        // Exit replaces the current MIDlet at once, but the canvas thread may take a moment to
        // end, so it is polled for up to ten seconds.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        long deadline = System.currentTimeMillis() + 10000;
        while (MidletRunner.canvasThreads() > 0) {
            assertTrue("the canvas thread still runs", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void job9GameMenuOpensEachItemAndComesBack() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        press(canvas, -5, -5);
        // Each item of menu 101 opens its own state and returns to 101, except the last, which
        // moves on to 102.
        waitFor(canvas, 101);
        press(canvas, -2, -5);
        waitFor(canvas, 15);
        press(canvas, -7);
        waitFor(canvas, 101);
        press(canvas, -2, -2, -5);
        waitFor(canvas, 1012);
        press(canvas, -7);
        waitFor(canvas, 101);
        press(canvas, -2, -5);
        waitFor(canvas, 1013);
        press(canvas, -7);
        waitFor(canvas, 101);
        press(canvas, -2, -5);
        waitFor(canvas, 102);
    }

    @Test
    public void job10BuyingToolsAddsAndSavesThem() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        press(canvas, -5, -5);
        waitFor(canvas, 101);
        press(canvas, -1, -5);
        waitFor(canvas, 1013);
        // These are the units one purchase adds for tools 0 to 4, bought once each from a fresh
        // store.
        int[] added = { 2, 3, 1, 1, 1 };
        for (int tool = 0; tool < 5; tool++) {
            press(canvas, -5);
            waitFor(canvas, 112);
            press(canvas, -6);
            waitFor(canvas, 109);
            // Each purchase passes through 112 and 109 before returning to the list at 1013, where
            // the next key moves to the following tool.
            assertEquals(added[tool], GameCanvas.toolCounts[tool]);
            press(canvas, -7);
            waitFor(canvas, 1013);
            press(canvas, -2);
        }
        press(canvas, -7);
        waitFor(canvas, 101);
        for (int tool = 0; tool < 5; tool++) {
            // The tools occupy record slots 11 to 15, four bytes each.
            assertEquals(added[tool], saved(11 + tool));
        }
    }

    @Test
    public void job11GoodDealSpendsTheToolAndGivesFourOfAKind() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        press(canvas, -5, -5, -5);
        waitFor(canvas, 102);
        press(canvas, -5);
        waitFor(canvas, 112);
        press(canvas, -6);
        waitFor(canvas, 109);
        press(canvas, -7);
        waitFor(canvas, 1013);
        press(canvas, -7);
        waitFor(canvas, 102);
        press(canvas, -5);
        waitFor(canvas, 103);
        // Starting the deal spends the one tool bought.
        assertEquals(0, GameCanvas.toolCounts[4]);
        boolean fourOfAKind = false;
        for (int rank = 3; rank <= 15; rank++) {
            // The human, seat 1, must hold some rank four times; jokers, ranks 16 and 17, are left
            // out of the search.
            fourOfAKind |= CardHand.countRank(canvas.players[1].board.counts, rank) == 4;
        }
        assertTrue(fourOfAKind);
        for (int seat = 0; seat < 3; seat++) {
            // With 17 cards a seat, three of the 54 are held back until the bidding ends.
            assertEquals(17, canvas.players[seat].board.getCardCount());
        }
    }

    @Test
    public void job12PreBidToolsSwapTheDealAndMultiplyTheScore() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        GameCanvas.toolCounts[2] = 2;
        GameCanvas.toolCounts[3] = 2;
        press(canvas, -5, -5, -5);
        waitFor(canvas, 102);
        press(canvas, -2, -5);
        waitFor(canvas, 103);
        // the swap deals the human whole ranks of the first two of A, 2, 3..10 it holds pairs of
        deal(canvas.players[1], 5, 5, 7, 7, 9, 15, 15);
        int[] pairs = new int[2];
        int found = 0;
        for (int face = 1; face <= 10 && found < 2; face++) {
            if (CardHand.countRank(canvas.players[1].board.counts, CardHand.faceRank[face]) > 1) {
                pairs[found++] = CardHand.faceRank[face];
            }
        }
        press(canvas, -5);
        waitFor(canvas, 103);
        // Each swap spends one of the two swap tools.
        assertEquals(1, GameCanvas.toolCounts[2]);
        for (int i = 0; i < found; i++) {
            assertEquals(4, CardHand.countRank(canvas.players[1].board.counts, pairs[i]));
        }
        assertEquals(17, canvas.players[1].board.getCardCount());
        // a second swap that finds no pairs deals at random, not the ranks of the first
        deal(canvas.players[1], 3, 4, 5, 6, 7, 8, 9, 10);
        press(canvas, -5);
        waitFor(canvas, 103);
        assertEquals(0, GameCanvas.toolCounts[2]);
        // Holding both ranks in full would make this sum 8.
        assertTrue(CardHand.countRank(canvas.players[1].board.counts, pairs[0]) + CardHand.countRank(canvas.players[1].board.counts, pairs[1]) < 8);
        press(canvas, -7, -5, -5);
        waitFor(canvas, 4);
        // The second pre-bid tool is spent on the way into bidding, 4.
        assertEquals(0, GameCanvas.toolCounts[3]);
        // As in toPlay, 51 bids 3, so the human becomes landlord and play, 2, begins.
        press(canvas, 51);
        waitFor(canvas, 2);
        // The human's single king is its last card, so playing it ends the round at 105.
        deal(canvas.players[1], 13);
        deal(canvas.players[0], 10, 10, 12);
        deal(canvas.players[2], 8, 8, 11);
        press(canvas, -1, -5);
        waitFor(canvas, 105);
        // bid 3, ten times twice, the landlord's double
        assertEquals(2 * 3 * 100, saved(0));
        press(canvas, -5);
        waitFor(canvas, 5);
        press(canvas, -6);
        waitFor(canvas, 13);
    }

    @Test
    public void job13BiddingMakesTheHighestBidderLandlordWithTheKitty() throws Exception {
        GameCanvas canvas = MidletRunner.toBidding();
        press(canvas, 49);
        long deadline = System.currentTimeMillis() + 60000;
        // Bidding may take several turns of the computer seats, so the human's key is pressed
        // repeatedly until the state leaves 4, within a minute.
        while (canvas.state == 4) {
            assertTrue("the bidding did not end", System.currentTimeMillis() < deadline);
            press(canvas, -7);
            Thread.sleep(50);
        }
        waitFor(canvas, 2);
        int landlords = 0;
        int cards = 0;
        for (int seat = 0; seat < 3; seat++) {
            cards += canvas.players[seat].board.getCardCount();
            if (canvas.players[seat].board.getCardCount() == 20) {
                landlords++;
            }
        }
        // The landlord alone holds 20 cards, its 17 plus the three held back, and all 54 cards
        // remain in hands.
        assertEquals(1, landlords);
        assertEquals(54, cards);
    }

    @Test
    public void job14PlayFollowsTheRulesAndTheTurns() throws Exception {
        GameCanvas canvas = MidletRunner.toPlay();
        Tile human = canvas.players[1];
        // These fixed hands leave neither computer seat able to beat the human's five-card
        // straight.
        deal(human, 3, 4, 5, 6, 7, 9, 13);
        deal(canvas.players[0], 10, 10, 12, 12);
        deal(canvas.players[2], 8, 8, 14);
        // the hand runs from the highest card: K 9 7 6 5 4 3; K with 9 is no combination
        press(canvas, -1, -4, -1, -5);
        assertEquals(7, human.board.getCardCount());
        press(canvas, -1, -3, -1, -4, -4, -1, -4, -1, -4, -1, -4, -1, -4, -1, -5);
        assertEquals(2, human.board.getCardCount());
        // neither can beat the straight: both pass, the table clears and the human leads the 9
        waitForHumanTurn(canvas);
        assertEquals(4, canvas.players[0].board.getCardCount());
        assertEquals(3, canvas.players[2].board.getCardCount());
        // After the straight, the hand is K 9, and index 1 is the 9.
        human.board.cursor = 1;
        press(canvas, -1, -5);
        assertEquals(1, human.board.getCardCount());
        // the right seat takes it with the ace, its partner lets it be, the human passes
        waitForHumanTurn(canvas);
        assertEquals(2, canvas.players[2].board.getCardCount());
        assertEquals(4, canvas.players[0].board.getCardCount());
        press(canvas, -7);
        waitFor(canvas, 105);
        // Once the human passes, the right seat plays out its last cards and the round ends.
        assertEquals(0, canvas.players[2].board.getCardCount());
    }

    @Test
    public void job15InPlayToolsShowTheHandsAndMakeABomb() throws Exception {
        GameCanvas canvas = MidletRunner.toPlay();
        GameCanvas.toolCounts[0] = 1;
        GameCanvas.toolCounts[1] = 2;
        Tile human = canvas.players[1];
        deal(human, 3, 5, 7, 9, 13);
        deal(canvas.players[0], 10, 10, 12, 12, 13);
        deal(canvas.players[2], 8, 8, 11, 11, 12);
        press(canvas, 51);
        waitFor(canvas, 110);
        // In play, 51 opens state 110 and spends one of the two tools of slot 1.
        assertEquals(1, GameCanvas.toolCounts[1]);
        press(canvas, -7);
        waitFor(canvas, 2);
        press(canvas, 49);
        // Key 49 spends tool 0 and sets choosingFour at once, before any wait.
        assertTrue(GameCanvas.choosingFour);
        assertEquals(0, GameCanvas.toolCounts[0]);
        press(canvas, -4, -1, -4, -1, -4, -1, -4, -1, -5);
        // 3, 5, 7 and 9 go down together as a bomb, leaving the king.
        assertEquals(1, human.board.getCardCount());
        waitForHumanTurn(canvas);
        press(canvas, -1, -5);
        waitFor(canvas, 105);
        // the bomb doubled the bid of 3, the landlord wins double
        assertEquals(2 * 6, saved(0));
        press(canvas, -5);
        waitFor(canvas, 5);
        // Leaving the round result clears the static flag again.
        assertFalse(GameCanvas.choosingFour);
    }

    @Test
    public void job15NoToolLeftAsksToBuyOne() throws Exception {
        GameCanvas canvas = MidletRunner.toPlay();
        // A fresh start holds no tools, so the tool key leads to 112 and then to the list at 1013
        // instead of using one.
        press(canvas, 51);
        waitFor(canvas, 112);
        press(canvas, -7);
        waitFor(canvas, 1013);
        press(canvas, -7);
        waitFor(canvas, 2);
    }

    @Test
    public void job16InGameMenuOffersToolsAndQuitting() throws Exception {
        GameCanvas canvas = MidletRunner.toPlay();
        press(canvas, -6);
        waitFor(canvas, 3);
        press(canvas, -7);
        waitFor(canvas, 2);
        // Each item of the in-game menu, 3, is opened in turn. The last two lead to 106, where the
        // second key ends at the main menu, 12.
        press(canvas, -6, -1, -5);
        waitFor(canvas, 1013);
        press(canvas, -7);
        waitFor(canvas, 2);
        press(canvas, -6, -2, -5);
        waitFor(canvas, 106);
        press(canvas, -7);
        waitFor(canvas, 2);
        press(canvas, -6, -5);
        waitFor(canvas, 106);
        press(canvas, -6);
        waitFor(canvas, 12);
    }

    @Test
    public void job17RoundResultTellsTheFarmerWinOrLoseAndSaves() throws Exception {
        GameCanvas canvas = MidletRunner.toBidding();
        // the right seat holds both jokers and two 2s, so it bids 3 when the human passes
        deal(canvas.players[2], 15, 15, 16, 17, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14);
        // The human passes, and play, 2, begins with the right seat as landlord.
        press(canvas, -7);
        waitFor(canvas, 2);
        // the human passes whenever it may; the other two play the round out
        long deadline = System.currentTimeMillis() + 120000;
        while (canvas.state != 105) {
            assertTrue("the round did not end", System.currentTimeMillis() < deadline);
            press(canvas, -7);
            Thread.sleep(20);
        }
        // Seat 2 is the landlord; an empty hand means it won and the farmers, the human among
        // them, lost.
        boolean landlordWon = canvas.players[2].board.getCardCount() == 0;
        // Rows 192 to 212 show the shadow colour of the result.
        waitForColour(landlordWon ? LOSE_SHADOW : WIN_SHADOW, 192, 212);
        // the farmers' loss takes the points from the girl, their win adds them; the shown total is the saved one
        assertTrue(landlordWon ? saved(0) < 0 : saved(0) > 0);
        // The shown total and saved slot 0 must agree.
        assertEquals(saved(0), canvas.girlScores[0]);
        press(canvas, -5);
        waitFor(canvas, 5);
        press(canvas, -6);
        waitFor(canvas, 102);
    }

    @Test
    public void job18ProgressIsSavedAndLoadedAtTheNextStart() throws Exception {
        GameCanvas canvas = MidletRunner.toMainMenu();
        // Activates a girl, buys tool 1 (which job10 shows adds 3), then exits with the keys job8
        // uses.
        press(canvas, -5, -4, -5);
        waitFor(canvas, 112);
        press(canvas, -6);
        waitFor(canvas, 109);
        press(canvas, -7);
        waitFor(canvas, 13);
        press(canvas, -5, -1, -5);
        waitFor(canvas, 1013);
        press(canvas, -2, -5, -6);
        waitFor(canvas, 109);
        press(canvas, -7, -7);
        waitFor(canvas, 101);
        press(canvas, -7, -7, -1, -5);
        // restart keeps the record store, so these values can return only by loading it.
        canvas = MidletRunner.restart();
        assertTrue(canvas.girlScores[1] != 0);
        assertEquals(3, GameCanvas.toolCounts[1]);
        press(canvas, 49, -7, -5, -5, -4, -5);
        waitFor(canvas, 101);
    }

    @Test
    public void job19PauseShowsTheInGameMenuAndResumeTheTitle() throws Exception {
        GameCanvas canvas = MidletRunner.toPlay();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MidletRunner.midlet());
        // pauseApp moves the canvas to the in-game menu before returning, so the state is checked
        // with no wait.
        phone.pauseApp();
        assertEquals(3, canvas.state);
        phone.startApp();
        // Resuming goes back to the title, 11, not to play.
        waitFor(canvas, 11);
        waitForColour(TITLE, 100, 100);
    }
}
