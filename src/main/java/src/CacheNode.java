/*
 * Doubly linked list node that pairs a player with the card grid it played, where null means a
 * pass.
 */
package src;

final class CacheNode {

    public byte[][] play;
    public Tile player;
    public CacheNode next;
    public CacheNode prev;

    public CacheNode(Tile player, byte[][] play) {
        this.play = play;
        this.player = player;
        this.next = null;
        this.prev = null;
    }
}
