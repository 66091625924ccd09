package src;

final class CacheNode {

    public byte[][] pages;
    public Tile slot;
    public CacheNode next;
    public CacheNode prev;

    public CacheNode(Tile tile, byte[][] pages) {
        this.pages = pages;
        this.slot = tile;
        this.next = null;
        this.prev = null;
    }
}
