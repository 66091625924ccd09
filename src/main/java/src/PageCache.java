package src;

final class PageCache {

    private CacheNode head = null;
    public CacheNode tail = null;
    public Tile cursor = null;

    public PageCache() {
    }

    public final void clear() {
        while (this.head != null) {
            CacheNode tmp = this.head;
            this.head = this.head.next;
            tmp.next = null;
            tmp.prev = null;
            tmp.slot = null;
        }
        this.tail = null;
        this.head = null;
        System.gc();
    }

    public final void add(Tile slot, byte[][] pages) {
        CacheNode node = new CacheNode(slot, pages);
        if (this.head == null) {
            this.head = node;
        }
        if (this.tail != null) {
            this.tail.next = node;
        }
        node.prev = this.tail;
        this.tail = node;
    }

    public final CacheNode findLastCached() {
        CacheNode node = this.head;
        CacheNode ret = null;
        while (node != null) {
            if (node.pages != null) {
                ret = node;
            }
            node = node.next;
        }
        return ret;
    }

    public final void evictStale() {
        Tile next = this.cursor.next;
        CacheNode last = findLastCached();
        while (next.isFinished() && last != null && last.slot != next) {
            add(next, null);
            next = next.next;
        }
        this.cursor = next;
    }
}
