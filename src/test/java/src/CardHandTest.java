/*
 * Checks CardHand's rules for legal plays, bombs and beating, the computer's choice of play and
 * split of a hand, and the human hand's cursor and selection. Hands are ranks dealt onto a bare
 * Tile by MidletRunner.deal and passed on as that hand's counts grid. A table is a PageCache whose
 * latest added play is the one to beat. GameCanvas.choosingFour is static and shared by every
 * test, so it is cleared after each one.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The play rules, the computer players and the human's hand of CardHand. */
public class CardHandTest {

    /** A hand of these ranks (3..13, 14 = A, 15 = 2, 16 and 17 the jokers), suits taken in turn. */
    static Tile seat(int... ranks) {
        Tile seat = new Tile("", 1, null, 0);
        // Each card takes the lowest suit still lacking its rank, so 5, 5, 5, 5 fills four suits.
        MidletRunner.deal(seat, ranks);
        return seat;
    }

    static byte[][] cards(int... ranks) {
        // Returns the live counts grid of a throwaway seat, the form the rule methods take.
        return seat(ranks).board.counts;
    }

    /** A table whose last play is these cards. */
    static PageCache table(int... ranks) {
        PageCache table = new PageCache();
        table.add(seat(), cards(ranks));
        return table;
    }

    /**
     * whileChoosingFour sets the static flag. Left on, it would make isBombPlay accept any four
     * cards in later tests.
     */
    @After
    public void noToolInUse() {
        GameCanvas.choosingFour = false;
    }

    @Test
    public void eachCombinationIsRecognisedAndOthersRefused() {
        // Each row is a legal lead on an empty table: single, pair, triple, triple with a single
        // or a pair, a seven-card run, three pairs in a row, two triples in a row alone or with
        // two singles or two pairs, four with two singles or two pairs, four of a kind, and both
        // jokers.
        int[][] plays = {
                { 3 }, { 3, 3 }, { 3, 3, 3 }, { 3, 3, 3, 9 }, { 3, 3, 3, 9, 9 }, { 3, 4, 5, 6, 7, 8, 9 },
                { 3, 3, 4, 4, 5, 5 }, { 3, 3, 3, 4, 4, 4 }, { 3, 3, 3, 4, 4, 4, 7, 9 },
                { 3, 3, 3, 4, 4, 4, 7, 7, 9, 9 }, { 5, 5, 5, 5, 7, 9 }, { 5, 5, 5, 5, 7, 7, 9, 9 },
                { 5, 5, 5, 5 }, { 16, 17 } };
        for (int i = 0; i < plays.length; i++) {
            assertTrue("play " + i, CardHand.canPlayAgainst(new PageCache(), cards(plays[i])));
        }
        // Refused are two unmatched singles, only two pairs in a row, a four-card run, a triple
        // with four singles, and a run J, Q, K, A, 2 that reaches rank 15.
        int[][] refused = { { 3, 4 }, { 3, 3, 4, 4 }, { 3, 4, 5, 6 }, { 3, 3, 3, 4, 5, 8, 9 }, { 11, 12, 13, 14, 15 } };
        for (int i = 0; i < refused.length; i++) {
            assertFalse("refused " + i, CardHand.canPlayAgainst(new PageCache(), cards(refused[i])));
        }
        // Bombs are four of one rank or both jokers, 16 and 17; three of a rank plus another card
        // is not one.
        assertTrue(CardHand.isBombPlay(cards(5, 5, 5, 5)));
        assertTrue(CardHand.isBombPlay(cards(16, 17)));
        assertFalse(CardHand.isBombPlay(cards(5, 5, 5, 7)));
    }

    @Test
    public void aHigherPlayOfTheSameKindAndLengthBeats() {
        // A play must match the kind and length on the table; then the higher rank wins and an
        // equal rank does not. A triple with a single is ranked by its triple, so 6 6 6 3 beats 3
        // 3 3 4 despite the lower extra card.
        assertTrue(CardHand.canBeat(table(3, 3), cards(4, 4)));
        assertFalse(CardHand.canBeat(table(4, 4), cards(3, 3)));
        assertFalse(CardHand.canBeat(table(4, 4), cards(4, 4)));
        assertTrue(CardHand.canBeat(table(3, 4, 5, 6, 7), cards(4, 5, 6, 7, 8)));
        assertFalse(CardHand.canBeat(table(3, 4, 5, 6, 7), cards(4, 5, 6, 7, 8, 9)));
        assertFalse(CardHand.canBeat(table(9), cards(10, 10)));
        assertTrue(CardHand.canBeat(table(3, 3, 3, 4), cards(6, 6, 6, 3)));
        assertFalse(CardHand.canBeat(table(3, 3, 3, 4), cards(6, 6, 6, 3, 3)));
        assertTrue(CardHand.canBeat(new PageCache(), cards(3)));
    }

    @Test
    public void bombsBeatOtherPlaysAndTheRocketBeatsBombs() {
        // A bomb beats a plain pair, bombs compare by rank, and the joker pair beats even four 2s.
        assertTrue(CardHand.canBeat(table(14, 14), cards(3, 3, 3, 3)));
        assertFalse(CardHand.canBeat(table(3, 3, 3, 3), cards(15, 15)));
        assertTrue(CardHand.canBeat(table(3, 3, 3, 3), cards(4, 4, 4, 4)));
        assertFalse(CardHand.canBeat(table(4, 4, 4, 4), cards(3, 3, 3, 3)));
        assertTrue(CardHand.canBeat(table(15, 15, 15, 15), cards(16, 17)));
        assertFalse(CardHand.canBeat(table(16, 17), cards(15, 15, 15, 15)));
    }

    @Test
    public void whileChoosingFourAnyFourCardsAreABombThatBeatsABomb() {
        assertFalse(CardHand.isBombPlay(cards(3, 5, 7, 9)));
        // The flag makes four unmatched cards a bomb, which canPlayAgainst then lets follow a bomb
        // of kings.
        GameCanvas.choosingFour = true;
        assertTrue(CardHand.isBombPlay(cards(3, 5, 7, 9)));
        assertTrue(CardHand.canPlayAgainst(table(13, 13, 13, 13), cards(3, 5, 7, 9)));
    }

    /** Three seats in turn order, the first the landlord, the other two partners, as the game links them. */
    static Tile[] seats(Tile landlord, Tile second, Tile third) {
        // next runs in a ring. prev is set only between the two partners, each pointing at the
        // other, and the landlord's prev is left as it was.
        landlord.next = second;
        second.next = third;
        third.next = landlord;
        second.prev = third;
        third.prev = second;
        return new Tile[] { landlord, second, third };
    }

    static void assertTakenFrom(byte[][] hand, byte[][] play) {
        // Compares ranks 3 to 17, not suits: the play may hold no more of any rank than the hand
        // does.
        for (int rank = 3; rank <= 17; rank++) {
            assertTrue("rank " + rank, CardHand.countRank(play, rank) <= CardHand.countRank(hand, rank));
        }
    }

    @Test
    public void leadingTheComputerPlaysAValidCombinationFromItsHand() {
        Tile[] seats = seats(seat(3, 3, 5, 8, 9, 10, 11, 12, 14, 15), seat(4, 4, 6, 6, 13), seat(7, 7, 7, 16));
        for (int i = 0; i < seats.length; i++) {
            byte[][] play = CardHand.choosePlay(new PageCache(), seats[i]);
            assertNotNull(play);
            assertTrue(CardHand.canPlayAgainst(new PageCache(), play));
            assertTakenFrom(seats[i].board.counts, play);
        }
    }

    @Test
    public void followingTheComputerBeatsTheTableOrPasses() {
        Tile[] seats = seats(seat(3, 4, 13), seat(5, 9, 9, 12), seat(8, 8, 14));
        PageCache table = new PageCache();
        // The landlord has led a single 6, and the table's cursor is set to the second seat before
        // it chooses. A null result from choosePlay is a pass.
        table.add(seats[0], cards(6));
        table.cursor = seats[1];
        byte[][] play = CardHand.choosePlay(table, seats[1]);
        assertNotNull(play);
        assertTrue(CardHand.canPlayAgainst(table, play));
        assertTakenFrom(seats[1].board.counts, play);
        // against the landlord's 2 the next farmer has nothing
        table.add(seats[0], cards(15));
        assertNull(CardHand.choosePlay(table, seats[2]));
        // the farmer lets its partner's ace stand
        table.add(seats[2], cards(14));
        assertNull(CardHand.choosePlay(table, seats[1]));
    }

    @Test
    public void bestPlayCostSplitsTheHandIntoItsFewestPlays() {
        // Makes room for 15 plays of the counts shape. bestPlayCost fills them from the given
        // index and returns how many it used: here 3 to 7, 9 9 and A make three plays, in that
        // order.
        byte[][][] plays = new byte[15][4][16];
        assertEquals(3, CardHand.bestPlayCost(cards(3, 4, 5, 6, 7, 9, 9, 14), plays, 0));
        int[][] expected = { { 3, 4, 5, 6, 7 }, { 9, 9 }, { 14 } };
        for (int i = 0; i < expected.length; i++) {
            // Equal card totals, with no rank above the expected play's count, mean the same ranks
            // whatever the suits.
            assertEquals(CardHand.countCards(cards(expected[i])), CardHand.countCards(plays[i]));
            assertTakenFrom(cards(expected[i]), plays[i]);
        }
        assertEquals(1, CardHand.bestPlayCost(cards(16, 17), plays, 0));
    }

    @Test
    public void theHumanCursorWrapsAndPicksCards() {
        CardHand hand = seat(3, 7, 13).board;
        // Stepping back from index 0 wraps to the last card, 2, and stepping forward from 2 wraps
        // to 0.
        hand.moveCursorPrev();
        assertEquals(2, hand.cursor);
        hand.moveCursorNext();
        assertEquals(0, hand.cursor);
        // the hand runs from its highest card: K 7 3
        hand.moveCursorNext();
        // The cursor is now at index 1, the 7; a second toggle clears it.
        hand.toggleSelected();
        byte[][] picked = hand.getSelectedCounts();
        assertEquals(1, CardHand.countCards(picked));
        assertEquals(1, CardHand.countRank(picked, 7));
        hand.toggleSelected();
        assertEquals(0, CardHand.countCards(hand.getSelectedCounts()));
    }
}
