/*
 * Runs the game as a MIDlet and keeps its persistent stats in record 1 of the "lordladd" record
 * store. The constructor creates that record on first launch, and every later access reopens the
 * store, decodes the record as little-endian 32-bit ints and closes it again. Every store failure
 * is caught and ignored, which leaves defaults or unchanged values. loadState copies the decoded
 * ints into the canvas scores and the static GameCanvas counters, and addAndSave writes them back.
 * The lifecycle callbacks show the single GameCanvas, pause it or stop it.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Midlet extends MIDlet {
    
    private GameCanvas game;
    private Display display;
    private GameCanvas menu;
    private RecordStore store;
    
    public Midlet() {
        try{
            // The store is created if it is missing, so the first launch adds the default record,
            // which gets id 1, the id every later getRecord call reads.
            this.store = RecordStore.openRecordStore("lordladd",true);
            if(this.store.getNumRecords()==0){
                // The first 76 bytes hold 19 ints (78/4 = 19 with integer division), so bytes 76
                // and 77 sit outside every int and serve as two separate flag bytes, both
                // defaulting to 1.
                byte[] record = new byte[78];
                record[76]=1;
                record[77]=1;
                this.store.addRecord(record, 0, record.length);
            }
            this.store.closeRecordStore();
        }catch (Exception ex) {
        }
        this.game = new GameCanvas(this);
    }

    /**
     * Returns true only when byte 76 of record 1 equals 1; any failure to open or read gives
     * false.
     */
    public final boolean isFlag76Set() {
        boolean ret = false;
        try {
            this.store = RecordStore.openRecordStore("lordladd", false);
            byte[] record = this.store.getRecord(1);
            if (record[76] == 1) {
                ret = true;
            }
            this.store.closeRecordStore();
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Same as above for byte 77.
     */
    public final boolean isFlag77Set() {
        boolean ret = false;
        try {
            this.store = RecordStore.openRecordStore("lordladd", false);
            byte[] record = this.store.getRecord(1);
            if (record[77] == 1) {
                ret = true;
            }
            this.store.closeRecordStore();
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Read-modify-write of record 1. It adds add to the int at index, then overwrites ints 11 to
     * 18 with the current GameCanvas tool counts and counters and writes the whole record back. An
     * index outside 0..18 throws into the catch, so nothing is saved.
     */
    public final void addAndSave(int index, int add) {
        try {
            this.store = RecordStore.openRecordStore("lordladd", false);
            byte[] record = this.store.getRecord(1);
            int[] values = new int[record.length / 4];
            for (int i = 0; i < values.length; i++) {
                // Little-endian decoding: the bytes 05 01 00 00 give 5 | (1 << 8) = 261.
                values[i] = (record[(i << 2)] & 0xFF) | ((record[(i << 2) + 1] & 0xFF) << 8) | ((record[(i << 2) + 2] & 0xFF) << 16) | ((record[(i << 2) + 3] & 0xFF) << 24);
            }
            // The sum wraps on int overflow and is stored as it is.
            values[index] += add;
            values[11] = GameCanvas.toolCounts[0];
            values[12] = GameCanvas.toolCounts[1];
            values[13] = GameCanvas.toolCounts[2];
            values[14] = GameCanvas.toolCounts[3];
            values[15] = GameCanvas.toolCounts[4];
            values[16] = GameCanvas.roundCount;
            values[17] = GameCanvas.gameCount;
            values[18] = GameCanvas.resultCount;
            // save
            for (int i = 0; i < values.length; i++) {
                // Writes the low byte first to match the decoding; bytes 76 and 77 are not touched
                // because only 19 ints are written.
                record[(i << 2)] = (byte) values[i];
                record[(i << 2) + 1] = (byte) (values[i] >> 8);
                record[(i << 2) + 2] = (byte) (values[i] >> 16);
                record[(i << 2) + 3] = (byte) (values[i] >> 24);
            }
            this.store.setRecord(1, record, 0, record.length);
            this.store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads record 1 into the game: the leading ints become girlScores, in order, and ints 11 to
     * 18 restore the tool counts, round, game and result counters.
     */
    public final void loadState() {
        byte[] record = null;
        try {
            this.store = RecordStore.openRecordStore("lordladd", false);
            record = this.store.getRecord(1);
            int[] values = new int[record.length / 4];
            // decode little-endian ints
            for (int i = 0; i < values.length; i++) {
                values[i] = (record[(i << 2)] & 0xFF) | ((record[(i << 2) + 1] & 0xFF) << 8) | ((record[(i << 2) + 2] & 0xFF) << 16) | ((record[(i << 2) + 3] & 0xFF) << 24);
            }
            for(int i=0;i<this.game.girlScores.length;i++){
                this.game.girlScores[i] = values[i];
            }
            GameCanvas.toolCounts[0] = values[11];
            GameCanvas.toolCounts[1] = values[12];
            GameCanvas.toolCounts[2] = values[13];
            GameCanvas.toolCounts[3] = values[14];
            GameCanvas.toolCounts[4] = values[15];
            GameCanvas.roundCount = values[16];
            GameCanvas.gameCount = values[17];
            GameCanvas.resultCount = values[18];
            this.store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

   /**
    * The first call makes the canvas current. Later calls, such as a resume after pauseApp, set
    * its state to 11 before showing it again.
    */
   public void startApp() {
        this.display = Display.getDisplay(this);
        if (this.menu == null) {
            this.menu = this.game;
            this.display.setCurrent(this.menu);
            return;
        }
        this.menu.state = 11;
        this.display.setCurrent(this.menu);
    }
   
    public void pauseApp() {
        this.game.pauseGame();
    }

    public void destroyApp(boolean conditional) {
        this.game.stop();
    }
}
