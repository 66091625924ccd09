package src;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static src.CardHandTest.cards;
import static src.CardHandTest.seat;
import static src.CardHandTest.seats;

import org.junit.Test;

/** The turn order kept by the table's list of plays. */
public class PageCacheTest {

    @Test
    public void nextTurnSkipsASeatThatHasFinished() {
        Tile[] seats = seats(seat(3, 4), seat(), seat(5));
        PageCache table = new PageCache();
        table.cursor = seats[0];
        table.add(seats[0], cards(3));
        table.nextTurn();
        assertSame(seats[2], table.cursor);
        assertSame(seats[1], table.tail.player);
        assertNull(table.tail.play);
        assertSame(seats[0], table.findLastPlay().player);
    }

    @Test
    public void thePlayerLeadsAgainOnceBothOthersHavePassed() {
        Tile[] seats = seats(seat(3, 4), seat(5), seat(6));
        PageCache table = new PageCache();
        table.cursor = seats[0];
        table.add(seats[0], cards(3));
        table.nextTurn();
        assertFalse(CardHand.othersPassed(table));
        table.add(seats[1], null);
        table.nextTurn();
        assertFalse(CardHand.othersPassed(table));
        table.add(seats[2], null);
        table.nextTurn();
        assertSame(seats[0], table.cursor);
        assertTrue(CardHand.othersPassed(table));
    }
}
