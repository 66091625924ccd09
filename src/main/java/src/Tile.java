/*
 * Represents one player: a name, a kind where 1 means computer, a CardHand, screen bounds and a
 * speech-bubble box, linked to the other players through prev and next. takeTurn drives the
 * GameCanvas animations, doubles the base for a bomb and then logs the play in the PageCache,
 * while pass logs a null play. The layout methods place the hand from its card count, CardHand
 * spacing and the available width or height. draw renders either a PASS label or an animated
 * sprite frame at a fixed spot for each seat.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Tile {

    private int kind;
    public Tile prev = null;
    public Tile next = null;
    public String label;
    public int tick;
    public int idleTicks;
    public int maxWidth;
    public int maxHeight;
    public int x;
    public int y;
    public int bubbleW;
    public int bubbleX;
    public int bubbleY;
    public GameCanvas game;
    public int alignment;
    public byte marker;

    public CardHand board;
    public int frameIndex;
    public static Image spriteSheet;
    public int bubbleH;

    /**
     * The fourth argument is ignored, and the hand is built before game is stored on this tile.
     */
    public Tile(String name, int type, GameCanvas game,int dummy) {
        this.label = name;
        this.kind = type;
        this.board = new CardHand(game, this);
        this.game = game;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.maxWidth = width;
        this.maxHeight = height;
    }

    /**
     * The height is always 46, whatever the fourth argument is.
     */
    public final void setBubbleBounds(int x, int y, int width, int dummy) {
        this.bubbleX = x;
        this.bubbleY = y;
        this.bubbleW = width;
        this.bubbleH = 46;
    }

    public final void pass(PageCache cache) {
        cache.add(this, null);
        this.game.showPass(this);
    }

    public final boolean isComputer() {
        if (this.kind == 1) {
            return true;
        }
        return false;
    }

    /**
     * A player counts as finished once its hand holds no cards.
     */
    public final boolean isFinished() {
        if (this.board.getCardCount() == 0) {
            return true;
        }
        return false;
    }

    public final void takeTurn(PageCache cache, byte[][] play) {
        if (isComputer()) {
            // The bubble width comes from the card count n as 30*(3+2n)/5; for n = 2 that is 42.
            // players[0] therefore starts at (screenWidth-42)/2, and players[2] gets the width
            // (screenWidth+42)/2 starting from x = 1.
            this.game.players[0].setBubbleBounds((GameCanvas.screenWidth - (30 * (3 + (CardHand.countCards(play) << 1))) / 5) >> 1, (GameCanvas.screenHeight >> 1) - 15, GameCanvas.screenWidth, 46);
            this.game.players[2].setBubbleBounds(1, (GameCanvas.screenHeight >> 1) - 15, (GameCanvas.screenWidth + (30 * (3 + (CardHand.countCards(play) << 1))) / 5) >> 1, 46);
            // redistribute each rank's count over the suits this hand holds
            for (int rank = 17; rank >= 3; rank--) {
                int column = CardHand.countIndex[rank];
                int counter = CardHand.countRank(play, rank);
                play[0][column] = 0;
                play[1][column] = 0;
                play[2][column] = 0;
                play[3][column] = 0;
                for (int suit = 0; suit < 4; suit++) {
                    if (counter > 0 && this.board.getCount(suit, rank) > 0) {
                        counter--;
                        play[suit][column]++;
                    }
                }
            }
            this.game.animatePlay(this, play);
        } else {
            this.game.players[1].setBubbleBounds(1, (GameCanvas.screenHeight >> 1) - 15, (GameCanvas.screenWidth + (30 * (3 + (CardHand.countCards(play) << 1))) / 5) >> 1, 46);
            // The human player's selected cards are animated out, along with the number of cards
            // played.
            this.game.animateRemove(this, this.board.selected, CardHand.countCards(play));
        }
        if (CardHand.isBombPlay(play)) {
            this.game.doubleBase();
            this.game.showBombs();
        }
        // The selection is cleared only after animateRemove has been given board.selected, and the
        // play is logged last.
        this.board.clearSelection();
        this.board.clampCursor();
        cache.add(this, play);
    }

    /**
     * Returns -1, 0 or 1 for which part of an overflowing hand to show. The width is 30 plus
     * spacing for each card after the first. The result is 0 when that width fits maxWidth or the
     * cursor is at least 8 from both ends, -1 near the start and 1 near the end.
     */
    public final int cursorAlignment() {
        int w = 30 + ((this.board.getCardCount() - 1) * CardHand.spacing);
        if (w <= this.maxWidth) {
            return 0;
        }
        if (this.board.cursor >= 8) {
            if (this.board.cursor <= this.board.getCardCount() - 8) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * -1 puts the left edge at x, 0 centres the hand within maxWidth, and 1 shifts it left by the
     * overflow so that its right edge lands at x+maxWidth. Unknown values fall back to x.
     */
    public final int xForAlign(int align) {
        int width = 30 + ((this.board.getCardCount() - 1) * CardHand.spacing);
        switch (align) {
            case -1:
                return this.x;
            case 0:
                return ((this.maxWidth - width) / 2) + this.x;
            case 1:
                return this.x - (width - this.maxWidth);
            default:
                return this.x;
        }
    }

    /**
     * Packs two values: the low 16 bits hold the y just below the character image, and the high
     * bits hold mode 2 or 3. Mode 2 applies in state 7 or when the stack height, 30 plus 3 per
     * extra card, exceeds the space below the image; 20 cards need 87 pixels. frameIndex must be
     * at least 1.
     */
    public final int stackPosition() {
        int mode = 3;
        if (this.game.state == 7) {
            mode = 2;
        } else if (30 + ((this.board.getCardCount() - 1) * 3) > this.maxHeight - this.game.charImages[this.frameIndex - 1].getHeight()) {
            mode = 2;
        }
        return (short) (this.y + this.game.charImages[this.frameIndex - 1].getHeight()) | (mode << 16);
    }

    public final void draw(Graphics g, String msg) {
        g.setColor(-1);
        int x = 0;
        int y = 0;
        // The seat is found by comparing against players[0] and players[1]; any other tile uses
        // the third position.
        if (this == this.game.players[0]) {
            x = 52;
            y = ((GameCanvas.screenHeight / 7) << 1) + 10;
        } else if (this == this.game.players[1]) {
            x = (GameCanvas.screenWidth - 54) - 9;
            y = 215;
        } else {
            x = 148;
            y = ((GameCanvas.screenHeight / 7) << 1) + 10;
        }
        g.setColor(16711680);
        // A non-null msg draws only "PASS", whatever its text; anchor 20 is TOP|LEFT.
        if (msg != null) {
            g.drawString("PASS", x, y, 20);
            return;
        }
        // Clips to one 20x20 cell and shifts the sheet left by 20 for each frame, cycling four
        // frames every 10 ticks; tick 25 gives frame 2, an offset of 40.
        g.setClip(21 + x, y + 5, 20, 20);
        g.drawImage(spriteSheet, (21 + x) - (20 * ((this.tick / 10) % 4)), y + 5, 20);
    }
}
