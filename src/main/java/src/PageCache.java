/*
 * Keeps the turn history as a doubly linked list of CacheNode entries and tracks whose turn it is
 * through cursor, a Tile linked to the next player. add appends at the tail, and nextTurn moves
 * the cursor forward, logging a pass for each player who has no cards left.
 */
package src;

final class PageCache {

    private CacheNode head = null;
    public CacheNode tail = null;
    public Tile cursor = null;

    public PageCache() {
    }

    /**
     * Unlinks every node and drops its player reference before emptying the list.
     */
    public final void clear() {
        while (this.head != null) {
            CacheNode tmp = this.head;
            this.head = this.head.next;
            tmp.next = null;
            tmp.prev = null;
            tmp.player = null;
        }
        this.tail = null;
        this.head = null;
        System.gc();
    }

    public final void add(Tile player, byte[][] play) {
        CacheNode node = new CacheNode(player, play);
        if (this.head == null) {
            this.head = node;
        }
        if (this.tail != null) {
            this.tail.next = node;
        }
        node.prev = this.tail;
        this.tail = node;
    }

    /**
     * Scans the whole list and returns the newest node with a non-null play, or null when the list
     * is empty or holds only passes.
     */
    public final CacheNode findLastPlay() {
        CacheNode node = this.head;
        CacheNode ret = null;
        while (node != null) {
            if (node.play != null) {
                ret = node;
            }
            node = node.next;
        }
        return ret;
    }

    /**
     * The cursor must already be set. Players with empty hands are skipped and logged with a null
     * play until the loop reaches a player with cards or the one who made the last real play; with
     * no real play yet, nothing is skipped.
     */
    public final void nextTurn() {
        Tile next = this.cursor.next;
        CacheNode last = findLastPlay();
        while (next.isFinished() && last != null && last.player != next) {
            add(next, null);
            next = next.next;
        }
        this.cursor = next;
    }
}
