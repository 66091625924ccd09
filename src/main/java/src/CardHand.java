/*
 * Keeps one player's cards as per-suit, per-rank counts, draws them face up or face down, animates
 * the table cards flying into the hand, and holds the card-play logic for computer players.
 * Drawing, the cursor, selected and getSelectedCounts all walk the cards in one order (rank 17
 * down to 3, then suit 0 to 3), so a position in selected always names the card drawn at that
 * position. A computer move starts in choosePlay: findBestPlay splits the hand into the fewest
 * plays, classify packs each play's shape into an int, and isBeatenBy compares two packed shapes.
 * choosePlayAgainst, choosePlayFree and chooseFromCandidates then pick one plan entry, add kicker
 * cards to it, or return null to pass.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-hand state is the counts, the cursor, the selection and the slide animation; layout values,
 * card images and the flying-card position are static and shared by every hand.
 */
final class CardHand {
  /**
   * Drawn above the card under the cursor when drawHand is asked for a cursor line.
   */
  public static Image cursorImage;
  /**
   * Horizontal distance between neighbouring cards in drawCountedHand; drawHand uses one pixel
   * less.
   */
  public static int spacing;
  /**
   * baseX/baseY is the top-left corner of the middle table card; the other two sit cardStep to
   * either side.
   */
  public static int baseX;
  public static int baseY;
  public GameCanvas canvas;
  public byte[][] counts;  // counts[suit][countIndex[rank]]; ranks 3..17 = 3..A, 2, then the two jokers
  /**
   * Row is the suit and column is countIndex[rank] - 1, so column 0 is the ace, 1 the two, 2..12
   * ranks 3..13, and 13 and 14 the jokers in row 0. The image at row 3, column 14 is the one drawn
   * for face-down cards.
   */
  public static Image[][] cardImages = new Image[4][15];
  private Tile player;

  // Card-flight animation
  private static int homeX, homeY, dragX, dragY, targetX, targetY;
  /**
   * While animating, animPos moves 4 px per frame from the x of the old alignment to animTarget,
   * the x of animAlign; player.alignment changes only once the slide ends.
   */
  private boolean animating = false;
  private int animPos;
  private int animStep;
  private int animTarget;
  private int animAlign;
  /**
   * Index into the takeKitty card array of the card now in flight; cards after it are still drawn
   * in their table slots.
   */
  public static int flyingIndex;

  /**
   * Inverse of countIndex for columns 1..15: a card code c (0..51) has rank faceRank[c / 4 + 1],
   * e.g. code 0 gives faceRank[1] = 14, the ace.
   */
  public static final int[] faceRank = {
    -1, 14, 15, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 16, 17
  };
  /**
   * Maps rank to count column: 3..13 keep their value, 14 goes to 1, 15 to 2, 16 and 17 to 14 and
   * 15, and column 0 is never used. Ranks 0..2 map to -1, so passing them to any count method
   * throws.
   */
  public static final int[] countIndex = {
    -1, -1, -1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 1, 2, 14, 15
  };

  public CardHand(GameCanvas canvas, Tile player) {
    counts = new byte[4][16];
    // One flag per display position; the array is far larger than any hand, so every position
    // fits.
    selected = new boolean[54 * 54];
    this.canvas = canvas;
    this.player = player;
  }

  /**
   * rank must be 3..17; the count is a byte with no upper check.
   */
  public final void addCard(int suit, int rank) {
    counts[suit][countIndex[rank]]++;
  }

  public final void removeCard(int suit, int rank) {
    counts[suit][countIndex[rank]]--;
  }

  /**
   * Same as addCard but on any count array, such as one being built for a play.
   */
  public static void addCardTo(byte[][] target, int suit, int rank) {
    target[suit][countIndex[rank]]++;
  }

  public final int getCount(int suit, int rank) {
    return counts[suit][countIndex[rank]];
  }

  private static int countAt(byte[][] arr, int suit, int rank) {
    return arr[suit][countIndex[rank]];
  }

  /**
   * Sums the four suits of one rank; the play logic reads only these rank totals, because plans
   * and built plays keep all their cards in suit 0.
   */
  public static int countRank(byte[][] arr, int rank) {
    int c = countIndex[rank];
    return arr[0][c] + arr[1][c] + arr[2][c] + arr[3][c];
  }

  /**
   * Only columns reached through ranks 3..17 are summed, so column 0 never counts.
   */
  public final int getCardCount() {
    int total = 0;
    for (int rank = 3; rank <= 17; rank++) {
      int idx = countIndex[rank];
      total += counts[0][idx] + counts[1][idx] + counts[2][idx] + counts[3][idx];
    }
    return total;
  }

  public static int countCards(byte[][] arr) {
    int total = 0;
    for (int rank = 3; rank <= 17; rank++) {
      total += countRank(arr, rank);
    }
    return total;
  }

  /**
   * Draws any count array as a row of 30x38 cards; when not left-aligned the last card ends at the
   * clip's right edge. Example: 3 cards, spacing 12, clip x 0 width 200 gives startX = 200 - 24 -
   * 30 = 146, so the last card starts at 170 and ends at 200.
   */
  public final void drawCountedHand(Graphics g, byte[][] handCounts, int clipX, int clipY,
                                    int clipW, int clipH, boolean leftAligned) {
    int startX;
    if (leftAligned) {
      startX = clipX;
    } else {
      startX = clipX + clipW - (countCards(handCounts) - 1) * spacing - 30;
    }
    // Centres the 38-pixel card height inside the clip rectangle.
    int y = clipY + (clipH - 38) / 2;
    for (int rank = 17; rank >= 3; rank--) {
      int idx = countIndex[rank];
      for (int suit = 0; suit <= 3; suit++) {
        for (int i = 0; i < countAt(handCounts, suit, rank); i++) {
          // Only cards overlapping the clip are drawn, with the clip narrowed to the visible part;
          // e.g. clipX 10 and startX 0 give a clip from x 10, 20 wide.
          if (startX < clipX + clipW && startX + 30 > clipX) {
            int clipLeft = (startX < clipX) ? clipX : startX;
            int clipW2 = (startX < clipX)
              ? startX + 30 - clipX
              : ((startX + 30 < clipX + clipW) ? 30 : clipX + clipW - startX);
            g.setClip(clipLeft, y, clipW2, 38);
            drawCard(g, startX, y, suit, idx - 1);
            // The clip is widened back to the whole screen so later drawing is not cut off.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
          startX += spacing;
        }
      }
    }
  }

  /**
   * Face-down hands are drawn as a vertical stack of backs; face-up hands are drawn in display
   * order with selected cards raised and the cursor marked.
   */
  public final void drawHand(Graphics g, boolean faceUp, boolean showCursor,
                         int clipX, int clipY, int clipW, int clipH, boolean showCursorLine) {
    if (getCardCount() == 0) return;

    if (!faceUp) {
      int count = getCardCount();
      int x = clipX + (clipW - 30) / 2;
      // stackPosition packs the per-card step in the upper 16 bits and the first y in the lower
      // 16; e.g. 0x00030050 puts the first back at y 80 and each next one 3 pixels lower.
      int y = player.stackPosition();
      int step = y >> 16;
      y &= 0xFFFF;
      for (int i = 0; i < count; i++) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the card's top-left corner.
        g.drawImage(cardImages[3][14], x, y, 20);
        y += step;
      }
      return;
    }

    if (animating) {
      // Example: a slide from 20 to 30 goes 24, 28, then 32 is clamped to 30; the next frame sees
      // the target reached and only then sets player.alignment.
      if (animPos == animTarget) {
        animating = false;
        player.alignment = animAlign;
      } else {
        animPos += animStep;
        if ((animPos - animTarget) * animStep >= 0) {
          animPos = animTarget; // clamp at target
        }
      }
    } else {
      // When the alignment wanted for the cursor differs from the current one, a slide toward its
      // x starts instead of a jump.
      animAlign = player.cursorAlignment();
      if (animAlign != player.alignment) {
        animTarget = player.xForAlign(animAlign);
        animPos = player.xForAlign(player.alignment);
        animStep = (animTarget < animPos) ? -4 : 4;
        animating = true;
      } else {
        animPos = player.xForAlign(player.alignment);
      }
    }

    // index counts display positions in the same order as getSelectedCounts, so selected[index]
    // and cursor refer to the same cards in both.
    int index = 0;
    int step = animPos;
    int topY = clipY + (clipH - 38) / 2;
    int cursorX = 0;

    for (int rank = 17; rank >= 3; rank--) {
      int idx = countIndex[rank];
      for (int suit = 0; suit <= 3; suit++) {
        for (int i = 0; i < getCount(suit, rank); i++) {
          if (step < clipX + clipW && step + 30 > clipX) {
            // Selected cards are drawn 3 pixels higher.
            int y = selected[index] ? topY - 3 : topY;
            drawCard(g, step, y, suit, idx - 1);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
          }
          if (showCursor && index == cursor) {
            cursorX = step;
          }
          // Face-up cards overlap by one pixel more than in drawCountedHand.
          step += (spacing - 1);
          index++;
        }
      }
    }

    // cursorX stays 0 when no card matched the cursor; the cursor image sits 4 pixels above the
    // card top and one pixel left of its edge.
    if (cursorX < clipX + clipW && cursorX + 15 > clipX) {
      if (showCursorLine) {
        int cursorY = topY - cursorImage.getHeight() - 4;
        g.drawImage(cursorImage, cursorX - 1, cursorY, 20);
      }
      g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
  }

  public static void drawCard(Graphics g, int x, int y, int suit, int imageIndex) {
    g.drawImage(cardImages[suit][imageIndex], x, y, 20);
  }

  // Moves each card from the table row into this hand, adding it on arrival
  public final void takeKitty(int[] cards) {
    // homeX/homeY is where every card lands and is fixed before the loop: a computer's lands on
    // its stack, offset by twice the cards already held, a human's near the middle of the player's
    // area.
    int cardCount = getCardCount();
    if (player.isComputer()) {
      homeX = player.x + (player.maxWidth - 30) / 2;
      homeY = (player.stackPosition() & 0xFFFF) + (cardCount << 1);
    } else {
      homeX = player.x + player.maxWidth / 2;
      homeY = player.y + (player.maxHeight - 38) / 2;
    }

    Graphics g = null;
    Image screen = null;
    try {
      screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      g = screen.getGraphics();
    } catch (Exception e) {}

    for (int i = 0; i < cards.length; i++) {
      // The game is redrawn into the off-screen image before each card, so cards added on earlier
      // passes already show in the hand.
      canvas.drawGame(g);
      // Each flight starts at the card's table slot and ends at home.
      targetX = baseX + (i - 1) * 45;
      targetY = baseY;
      dragX = targetX;
      dragY = targetY;
      flyingIndex = i;
      // Motion steps 6 pixels per frame along the axis with the larger distance and derives the
      // other coordinate from the line through slot and home; that axis's difference is nonzero
      // whenever its loop runs, so the divisor is never zero.
      if (Math.abs(homeX - targetX) > Math.abs(homeY - targetY)) {
        while (homeX != dragX) {
          int step = (dragX < homeX) ? 6 : -6;
          dragX += step;
          // Once the step reaches or passes home, both coordinates snap to home, which ends the
          // loop.
          if ((dragX - homeX) * step >= 0) {
            dragX = homeX;
            dragY = homeY;
          } else {
            // Linear interpolation between slot and home. Example: slot (100,50), home (10,80),
            // dragX 94 gives (4700 - 500 - 7520 + 8000) / 90 = 52, i.e. 50 + 30 * 6 / 90.
            int newY = (targetY * dragX - targetY * homeX - dragX * homeY + targetX * homeY) / (targetX - homeX);
            dragY = newY;
          }
          // Each frame copies the snapshot into the canvas buffer, draws the flying and waiting
          // cards on top, and serviceRepaints shows it before the short sleep.
          canvas.bufferGraphics.drawImage(screen, 0, 0, 20);
          drawFlyingKitty(canvas.bufferGraphics, cards);
          canvas.repaint();
          canvas.serviceRepaints();
          try { Thread.sleep(1L); } catch (Exception e) {}
        }
      } else {
        while (homeY != dragY) {
          int step = (dragY < homeY) ? 6 : -6;
          dragY += step;
          if ((dragY - homeY) * step >= 0) {
            dragY = homeY;
            dragX = homeX;
          } else {
            int newX = (targetX * dragY - targetX * homeY - dragY * homeX + targetY * homeX) / (targetY - homeY);
            dragX = newX;
          }
          canvas.bufferGraphics.drawImage(screen, 0, 0, 20);
          drawFlyingKitty(canvas.bufferGraphics, cards);
          canvas.repaint();
          canvas.serviceRepaints();
          try { Thread.sleep(1L); } catch (Exception e) {}
        }
      }
      // The card joins the hand only after it lands. Codes 52 and 53 are the jokers (ranks 16 and
      // 17, suit 0); any other code c is suit c % 4 and rank faceRank[c / 4 + 1], e.g. 13 gives
      // suit 1, rank 4.
      if (cards[i] == 53) {
        addCard(0, 17);
      } else if (cards[i] == 52) {
        addCard(0, 16);
      } else {
        addCard(cards[i] % 4, faceRank[cards[i] / 4 + 1]);
      }
    }
  }

  private void drawFlyingKitty(Graphics g, int[] cards) {
    int suit, index;
    // index is countIndex of the card's rank, so index - 1 is its image column: for ordinary codes
    // c / 4 + 1, for jokers 14 or 15.
    if (cards[flyingIndex] == 53) {
      suit = 0; index = countIndex[17];
    } else if (cards[flyingIndex] == 52) {
      suit = 0; index = countIndex[16];
    } else {
      suit = cards[flyingIndex] % 4;
      index = cards[flyingIndex] / 4 + 1;
    }
    drawCard(g, dragX, dragY, suit, index - 1);

    // Cards after the flying one wait in their slots; earlier ones are already in the hand shown
    // by the snapshot.
    for (int i = flyingIndex + 1; i < cards.length; i++) {
      if (cards[i] == 53) {
        suit = 0; index = countIndex[17];
      } else if (cards[i] == 52) {
        suit = 0; index = countIndex[16];
      } else {
        suit = cards[i] % 4;
        index = cards[i] / 4 + 1;
      }
      drawCard(g, baseX + (i - 1) * cardStep, baseY, suit, index - 1);
    }
  }

  // Draws the first three cards side by side around baseX
  public final void drawKitty(Graphics g, int[] cards) {
    for (int i = -1; i <= 1; i++) {
      int suit, index;
      // Card codes convert as in drawFlyingKitty; slot i is centred on baseX, so entries 0, 1, 2
      // land at baseX - cardStep, baseX and baseX + cardStep.
      if (cards[i + 1] == 53) {
        suit = 0; index = countIndex[17];
      } else if (cards[i + 1] == 52) {
        suit = 0; index = countIndex[16];
      } else {
        suit = cards[i + 1] % 4;
        index = cards[i + 1] / 4 + 1;
      }
      drawCard(g, baseX + i * cardStep, baseY, suit, index - 1);
    }
  }

  /**
   * Shows three backs in the same slots drawKitty uses.
   */
  public static void drawKittyBacks(Graphics g) {
    g.drawImage(cardImages[3][14], baseX, baseY, 20);
    g.drawImage(cardImages[3][14], baseX + cardStep, baseY, 20);
    g.drawImage(cardImages[3][14], baseX - cardStep, baseY, 20);
  }

  /**
   * Horizontal distance between table slots in drawKitty, drawKittyBacks and drawFlyingKitty.
   */
  public static int cardStep;
  /**
   * Display position of the current card, in drawHand's order.
   */
  public int cursor;
  public boolean[] selected;

  public final void clampCursor() {
    // Example: 5 cards and cursor 7 give 4; an empty hand gives 0.
    int count = getCardCount();
    if (cursor >= count) {
      if (count == 0) cursor = 0;
      else cursor = count - 1;
    }
  }

  /** Move cursor to next card. */
  public final void moveCursorNext() {
    cursor++;
    // Moving past the last card wraps to 0: with 5 cards, 4 becomes 5 % 5 = 0.
    cursor %= getCardCount();
    if (cursor < 0) {
      cursor += getCardCount();
    }
  }

  /** Move cursor to previous card. */
  public final void moveCursorPrev() {
    cursor--;
    // Java's % keeps the dividend's sign, so from 0 with 5 cards, -1 % 5 = -1 and adding 5 gives
    // 4, the last card.
    cursor %= getCardCount();
    if (cursor < 0) {
      cursor += getCardCount();
    }
  }

  /** Toggle selection for current card. */
  public final void toggleSelected() {
    selected[cursor] = !selected[cursor];
  }

  public final void clearSelection() {
    for (int i = 0; i < selected.length; i++) {
      selected[i] = false;
    }
  }

  /**
   * Converts position flags back to counts by walking the hand in drawHand's order; e.g. with one
   * king and two 5s, flag 0 is the king and flags 1 and 2 are the 5s.
   */
  public final byte[][] getSelectedCounts() {
    byte[][] result = new byte[4][16];
    int index = 0;
    for (int rank = 17; rank >= 3; rank--) {
      int idx = countIndex[rank];
      for (int suit = 0; suit <= 3; suit++) {
        for (int i = 0; i < getCount(suit, rank); i++) {
          if (selected[index]) {
            result[suit][idx]++;
          }
          index++;
        }
      }
    }
    return result;
  }

  /**
   * Independent copy, so later changes to the hand do not touch it.
   */
  public final byte[][] snapshot() {
    return copyCounts(counts);
  }

  public final void reset() {
    clearSelection();
    for (int suit = 0; suit < counts.length; suit++) {
      for (int r = 0; r < counts[suit].length; r++) {
        counts[suit][r] = 0;
      }
    }
  }

  /**
   * Recursively splits a hand into the fewest plays and returns that count; bestPlays[depth]
   * receives the play chosen at each depth. Each play contains the current lowest card, so entries
   * come out ordered by lowest rank. Groups of one to three cards, runs built from them, and fours
   * are tried.
   */
  private static int findBestPlay(byte[][] handCounts, byte[][][] bestPlays, int startRank) {
    if (countCards(handCounts) == 0) return 0;
    // A depth of 12 returns 100, so a branch that deep loses every comparison.
    if (startRank == 12) return 100;

    int lowestRank = 0;
    int lowestCount = 0;
    for (int rank = 3; rank <= 17; rank++) {
      lowestCount = countRank(handCounts, rank);
      if (lowestCount > 0) {
        lowestRank = rank;
        break;
      }
    }

    // Only the two jokers left
    if (lowestRank == 16 && lowestCount == 1 && countRank(handCounts, 17) == 1) {
      clearCounts(bestPlays[startRank]);
      setCount(bestPlays[startRank], 16, 1);
      setCount(bestPlays[startRank], 17, 1);
      return 1;
    }

    // Trial removals work on this copy; restoreCard puts cards back into suit 0, so only rank
    // totals stay meaningful here.
    byte[][] copy = copyCounts(handCounts);
    int bestCost = Integer.MAX_VALUE;
    int bestCount = 0;
    int bestPenalty = 0;
    int bestRun = 0;

    // Group sizes are tried from largest down, so a four (bomb) is considered first.
    for (int count = lowestCount; count >= 1; count--) {
      removeCards(copy, lowestRank, count);
      if (count < 4) {
        int nextCost = findBestPlay(copy, bestPlays, startRank + 1);
        restoreCard(copy, lowestRank, count);
        // Strict comparison keeps the earlier, larger group on ties.
        if (nextCost < bestCost - bestPenalty) {
          bestCount = count;
          bestRun = 1;
          bestCost = nextCost;
          bestPenalty = 0;
        }

        // Runs need at least 5 ranks of singles, 3 of pairs or 2 of triples; the upper end stops
        // at 14, so 2s and jokers never join a run.
        int minRun = 0;
        switch (count) {
          case 1: minRun = 5; break;
          case 2: minRun = 3; break;
          case 3: minRun = 2; break;
        }

        for (int upper = lowestRank + minRun - 1; upper <= 14; upper++) {
          boolean ok = true;
          for (int rank = lowestRank; rank <= upper; rank++) {
            // The check reads the original hand and stops at the first short rank, since every
            // longer run would include it.
            if (countRank(handCounts, rank) < count) {
              ok = false;
              break;
            }
          }
          if (!ok) break;

          for (int rank = lowestRank; rank <= upper; rank++) {
            removeCards(copy, rank, count);
          }
          nextCost = findBestPlay(copy, bestPlays, startRank + 1);
          for (int rank = lowestRank; rank <= upper; rank++) {
            restoreCard(copy, rank, count);
          }
          if (nextCost < bestCost - bestPenalty) {
            bestCost = nextCost;
            bestPenalty = 0;
            bestCount = count;
            bestRun = upper - lowestRank + 1;
          }
        }
      } else {
        int nextCost = findBestPlay(copy, bestPlays, startRank + 1);
        restoreCard(copy, lowestRank, count);
        // A bomb counts one play cheaper and sets a penalty of 1 for later options. Example: the
        // bomb leaves 3 plays, so bestCost is 3; a later option leaving 2 fails 2 < 3 - 1, so
        // another option must leave at most 1 play to replace it.
        if (nextCost - 1 < bestCost - bestPenalty) {
          bestCost = nextCost;
          bestPenalty = 1;
          bestCount = count;
          bestRun = 1;
        }
      }
    }

    // Trial recursion overwrote deeper slots, so the chosen play is written with all cards in suit
    // 0 and the rest of the hand is solved again.
    clearCounts(bestPlays[startRank]);
    for (int rank = lowestRank; rank < lowestRank + bestRun; rank++) {
      setCount(bestPlays[startRank], rank, bestCount);
      removeCards(copy, rank, bestCount);
    }
    findBestPlay(copy, bestPlays, startRank + 1); // refill the later plays for the split chosen

    // Plays below this depth plus this one.
    return bestCost + 1;
  }

  /**
   * startRank is not read; the split always starts at depth 0. Totals of 15 or more, which include
   * the 100 cutoff, are reported as 9.
   */
  public static int bestPlayCost(byte[][] handCounts, byte[][][] bestPlays, int startRank) {
    int cost = findBestPlay(handCounts, bestPlays, 0);
    return (cost < 15) ? cost : 9;
  }

  /**
   * Each removal takes one card from the lowest suit holding that rank; if the rank runs out,
   * further removals change nothing.
   */
  private static void removeCards(byte[][] arr, int rank, int times) {
    for (int i = 0; i < times; i++) {
      for (int suit = 0; suit <= 3; suit++) {
        if (countAt(arr, suit, rank) > 0) {
          arr[suit][countIndex[rank]]--;
          break;
        }
      }
    }
  }

  /**
   * Puts all returned cards into suit 0, regardless of where removeCards took them.
   */
  private static void restoreCard(byte[][] arr, int rank, int count) {
    arr[0][countIndex[rank]] += count;
  }

  private static void clearCounts(byte[][] arr) {
    for (int i = 0; i < arr.length; i++) {
      for (int j = 0; j < arr[i].length; j++) {
        arr[i][j] = 0;
      }
    }
  }

  private static void setCount(byte[][] arr, int rank, int count) {
    // Writes into suit 0 only, so built plays carry rank totals without suits.
    arr[0][countIndex[rank]] = (byte) count;
  }

  private static byte[][] copyCounts(byte[][] src) {
    byte[][] dst = new byte[4][16];
    for (int i = 0; i < dst.length; i++) {
      for (int j = 0; j < dst[i].length; j++) {
        dst[i][j] = src[i][j];
      }
    }
    return dst;
  }

  private static void addCounts(byte[][] target, byte[][] add) {
    for (int i = 0; i < target.length; i++) {
      for (int j = 0; j < target[i].length; j++) {
        target[i][j] += add[i][j];
      }
    }
  }

  /**
   * Returns the computer's counts to play, or null to pass; the whole hand is played when it forms
   * a valid play that beats the last one.
   */
  public static byte[][] choosePlay(PageCache cache, Tile tile) {
    byte[][] hand = copyCounts(tile.board.counts);
    byte[][] lastPlay = null;
    int lastRank = 0;
    if (cache.findLastPlay() != null) {
      lastPlay = cache.findLastPlay().play;
      lastRank = classify(lastPlay) >> 8 & 0xFF;
    }

    Tile prev = tile.prev;
    Tile next = tile.next;
    // Skips finished players to find the next one still holding cards.
    while (next.isFinished()) {
      next = next.next;
    }

    if (canPlayAgainst(cache, copyCounts(tile.board.counts))) {
      return copyCounts(tile.board.counts);
    }

    // When the next active player is also the previous one, only one other player is still in the
    // game.
    if (next == prev) {
      if (canPlayAgainst(cache, copyCounts(prev.board.counts))
        && cache.findLastPlay() != null
        && cache.findLastPlay().player == prev
        && isRecognized(copyCounts(prev.board.counts))) {
        return null;
      }
      return choosePlayAgainst(lastPlay, hand, cache, tile);
    }

    // isBeatenBy returns true for a null last play, so leading with more than one other player
    // active always goes to choosePlayFree.
    if (isBeatenBy(lastPlay, copyCounts(next.board.counts))) {
      return choosePlayFree(lastPlay, hand, tile);
    } else if (cache.findLastPlay() != null
      && cache.findLastPlay().player == next
      && isRecognized(copyCounts(next.board.counts))) {
      return choosePlayFree(lastPlay, hand, tile);
    }

    return choosePlayAgainst(lastPlay, hand, cache, tile);
  }

  private static byte[][] choosePlayAgainst(byte[][] lastPlay, byte[][] hand, PageCache cache, Tile tile) {
    // Fifteen plan slots cover every depth the split can reach before the cutoff.
    byte[][][] bestMoves = new byte[15][4][16];
    int moveCount = CardHand.bestPlayCost(hand, bestMoves, 0);

    Tile next = tile.next;
    Tile prev = tile.prev;

    if (lastPlay == null) {
      // Leading: the first non-bomb plan entry is played, lowest ranks first.
      for (int i = 0; i < moveCount; i++) {
        int type = classify(bestMoves[i]);
        int repeat = type >> 24;
        int base = type & 0xFF;

        if (!isBomb(type)) {
          // Base 4 is a triple or a run of triples, and repeat is the number of triples; that many
          // single plays are attached, else that many pairs. addCounts changes bestMoves[i]
          // itself.
          if (base == 4) {
            int singles = 0;
            for (int j = 0; j < moveCount; j++) {
              int t = classify(bestMoves[j]);
              if ((t >> 24) == 1 && (t & 0xFF) == 1) singles++;
            }
            if (singles >= repeat) {
              int added = 0;
              for (int j = 0; j < moveCount && added < repeat; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 1) {
                  addCounts(bestMoves[i], bestMoves[j]);
                  added++;
                }
              }
              return bestMoves[i];
            }

            int pairs = 0;
            for (int j = 0; j < moveCount; j++) {
              int t = classify(bestMoves[j]);
              if ((t >> 24) == 1 && (t & 0xFF) == 2) pairs++;
            }
            if (pairs >= repeat) {
              int added = 0;
              for (int j = 0; j < moveCount && added < repeat; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 2) {
                  addCounts(bestMoves[i], bestMoves[j]);
                  added++;
                }
              }
              return bestMoves[i];
            }
          }
          return bestMoves[i];
        }
      }
      // Only bombs in the plan: the first one is led.
      return bestMoves[0];
    }

    int lastType = classify(lastPlay);
    int lastRepeat = lastType >> 24;
    int lastBase = lastType & 0xFF;
    int lastRank = lastType >> 8 & 0xFF;

    // Against the previous player's play this hand passes on a bomb, on rank 14 or higher, or on
    // rank 13 or higher with two or more units.
    if (cache.findLastPlay().player == prev) {
      if (lastBase == 16) return null; // bomb
      if (lastRank >= 14) return null; // too high
      if (lastRank >= 13 && lastRepeat >= 2) return null;
    }

    for (int i = 0; i < moveCount; i++) {
      int type = classify(bestMoves[i]);
      int repeat = type >> 24;
      int base = type & 0xFF;
      int rank = type >> 8 & 0xFF;

      // Bases are compared without kicker flags because plan triples are bare; kickers of the last
      // play's kind are added to match it.
      if (repeat == lastRepeat && lastBase == base && lastRank < rank) {
        if (lastBase == 4) {
          switch (lastType & 0xFF0000) {
            case 0x10000: {
              int singles = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 1) singles++;
              }
              if (singles >= lastRepeat) {
                int added = 0;
                for (int j = 0; j < moveCount && added < lastRepeat; j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 1) {
                    addCounts(bestMoves[i], bestMoves[j]);
                    added++;
                  }
                }
                return bestMoves[i];
              }
              break;
            }
            case 0x100000: {
              int pairs = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 2) pairs++;
              }
              if (pairs >= lastRepeat) {
                int added = 0;
                for (int j = 0; j < moveCount && added < lastRepeat; j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 2) {
                    addCounts(bestMoves[i], bestMoves[j]);
                    added++;
                  }
                }
                return bestMoves[i];
              }
              break;
            }
            default:
              return bestMoves[i];
          }
        } else if (lastBase == 8) {
          switch (lastType & 0xFF0000) {
            case 0x10000: {
              int singles = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 1) singles++;
              }
              // Base 8 is a four with attachments, so twice lastRepeat singles or pairs are
              // needed.
              if (singles >= lastRepeat << 1) {
                int added = 0;
                for (int j = 0; j < moveCount && added < (lastRepeat << 1); j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 1) {
                    addCounts(bestMoves[i], bestMoves[j]);
                    added++;
                  }
                }
                return bestMoves[i];
              }
              break;
            }
            case 0x100000: {
              int pairs = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 2) pairs++;
              }
              if (pairs >= lastRepeat << 1) {
                int added = 0;
                for (int j = 0; j < moveCount && added < (lastRepeat << 1); j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 2) {
                    addCounts(bestMoves[i], bestMoves[j]);
                    added++;
                  }
                }
                return bestMoves[i];
              }
              break;
            }
            default:
              return bestMoves[i];
          }
        } else {
          return bestMoves[i];
        }
      }
    }

    // Passes when the last play came from the previous player or the plan still has more than
    // three plays; otherwise bombs and other beating plays are considered.
    if (cache.findLastPlay().player == prev || moveCount > 3) {
      return null;
    }

    return chooseFromCandidates(lastPlay, bestMoves, hand, next.board.counts, moveCount);
  }

  /**
   * Same choice as choosePlayAgainst, but a play is only returned when the next active player's
   * whole hand, taken as one play, cannot beat it.
   */
  private static byte[][] choosePlayFree(byte[][] lastPlay, byte[][] hand, Tile tile) {
    Tile next = tile.next;
    byte[][][] bestMoves = new byte[15][4][16];
    int moveCount = CardHand.bestPlayCost(hand, bestMoves, 0);

    if (lastPlay == null) {
      for (int i = 0; i < moveCount; i++) {
        int type = classify(bestMoves[i]);
        int base = type & 0xFF;
        int repeat = type >> 24;

        if (!isBomb(type)) {
          if (base == 4) {
            int singles = 0;
            for (int j = 0; j < moveCount; j++) {
              int t = classify(bestMoves[j]);
              if ((t >> 24) == 1 && (t & 0xFF) == 1) singles++;
            }
            if (singles >= repeat) {
              int added = 0;
              // Kickers go onto a copy, so bestMoves[i] stays bare for the singles and pairs
              // counted for later entries.
              byte[][] combined = copyCounts(bestMoves[i]);
              for (int j = 0; j < moveCount && added < repeat; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 1) {
                  addCounts(combined, bestMoves[j]);
                  added++;
                }
              }
              if (!isBeatenBy(combined, next.board.counts)) {
                return combined;
              }
            }

            int pairs = 0;
            for (int j = 0; j < moveCount; j++) {
              int t = classify(bestMoves[j]);
              if ((t >> 24) == 1 && (t & 0xFF) == 2) pairs++;
            }
            if (pairs >= repeat) {
              int added = 0;
              byte[][] combined = copyCounts(bestMoves[i]);
              for (int j = 0; j < moveCount && added < repeat; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 2) {
                  addCounts(combined, bestMoves[j]);
                  added++;
                }
              }
              if (!isBeatenBy(combined, next.board.counts)) {
                return combined;
              }
            }
          } else if (!isBeatenBy(bestMoves[i], next.board.counts)) {
            return bestMoves[i];
          }
        }
      }

      // Fallback lead: one card of the lowest non-bomb single-unit plan entry, e.g. a pair of 5s
      // leads a single 5.
      for (int i = 0; i < moveCount; i++) {
        int type = classify(bestMoves[i]);
        if ((type & 0xFF) != 16 && (type >> 24) == 1) {
          byte[][] single = new byte[4][16];
          setCount(single, type >> 8 & 0xFF, 1);
          return single;
        }
      }

      // Next, one card of the lowest rank of any non-bomb entry; a run contributes its lowest
      // card.
      for (int i = 0; i < moveCount; i++) {
        int type = classify(bestMoves[i]);
        int base = type & 0xFF;
        if (base != 16) {
          byte[][] single = new byte[4][16];
          setCount(single, type >> 8 & 0xFF, 1);
          return single;
        }
      }

      return bestMoves[0];
    }

    int lastType = classify(lastPlay);
    int lastRepeat = lastType >> 24;
    int lastBase = lastType & 0xFF;
    int lastRank = lastType >> 8 & 0xFF;

    for (int i = 0; i < moveCount; i++) {
      int type = classify(bestMoves[i]);
      int repeat = type >> 24;
      int base = type & 0xFF;
      int rank = type >> 8 & 0xFF;

      if (repeat == lastRepeat && lastBase == base && lastRank < rank) {
        if (lastBase == 4) {
          switch (lastType & 0xFF0000) {
            case 0x10000: {
              int singles = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 1) singles++;
              }
              if (singles >= lastRepeat) {
                int added = 0;
                byte[][] combined = copyCounts(bestMoves[i]);
                for (int j = 0; j < moveCount && added < lastRepeat; j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 1) {
                    addCounts(combined, bestMoves[j]);
                    added++;
                  }
                }
                if (!isBeatenBy(combined, next.board.counts)) {
                  return combined;
                }
              }
              break;
            }
            case 0x100000: {
              int pairs = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 2) pairs++;
              }
              if (pairs >= lastRepeat) {
                int added = 0;
                byte[][] combined = copyCounts(bestMoves[i]);
                for (int j = 0; j < moveCount && added < lastRepeat; j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 2) {
                    addCounts(combined, bestMoves[j]);
                    added++;
                  }
                }
                if (!isBeatenBy(combined, next.board.counts)) {
                  return combined;
                }
              }
              break;
            }
            default:
              if (!isBeatenBy(bestMoves[i], next.board.counts)) {
                return bestMoves[i];
              }
              break;
          }
        } else if (lastBase == 8) {
          switch (lastType & 0xFF0000) {
            case 0x10000: {
              int singles = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 1) singles++;
              }
              if (singles >= lastRepeat << 1) {
                int added = 0;
                byte[][] combined = copyCounts(bestMoves[i]);
                for (int j = 0; j < moveCount && added < (lastRepeat << 1); j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 1) {
                    addCounts(combined, bestMoves[j]);
                    added++;
                  }
                }
                if (!isBeatenBy(combined, next.board.counts)) {
                  return combined;
                }
              }
              break;
            }
            case 0x100000: {
              int pairs = 0;
              for (int j = 0; j < moveCount; j++) {
                int t = classify(bestMoves[j]);
                if ((t >> 24) == 1 && (t & 0xFF) == 2) pairs++;
              }
              if (pairs >= lastRepeat << 1) {
                int added = 0;
                byte[][] combined = copyCounts(bestMoves[i]);
                for (int j = 0; j < moveCount && added < (lastRepeat << 1); j++) {
                  int t = classify(bestMoves[j]);
                  if ((t >> 24) == 1 && (t & 0xFF) == 2) {
                    addCounts(combined, bestMoves[j]);
                    added++;
                  }
                }
                if (!isBeatenBy(combined, next.board.counts)) {
                  return combined;
                }
              }
              break;
            }
            default:
              if (!isBeatenBy(bestMoves[i], next.board.counts)) {
                return bestMoves[i];
              }
              break;
          }
        } else if (!isBeatenBy(bestMoves[i], next.board.counts)) {
          return bestMoves[i];
        }
      }
    }

    return chooseFromCandidates(lastPlay, bestMoves, hand, next.board.counts, moveCount);
  }

  /**
   * First a plan entry that beats the last play and cannot be beaten by nextHand as a whole, then
   * bombs from the lowest rank up, then the joker pair; null means pass.
   */
  private static byte[][] chooseFromCandidates(byte[][] lastPlay, byte[][][] bestMoves, byte[][] hand, byte[][] nextHand, int moveCount) {
    for (int i = 0; i < moveCount; i++) {
      byte[][] move = bestMoves[i];
      if (!isBeatenBy(lastPlay, move)) continue;
      if (!isBeatenBy(move, nextHand)) {
        return move;
      }
    }

    // A rank total of 4 becomes a four-card bomb; at rank 16 the joker pair is built when both
    // jokers are held.
    for (int rank = 3; rank <= 17; rank++) {
      int count = countRank(hand, rank);
      if (count >= 4) {
        byte[][] bomb = new byte[4][16];
        setCount(bomb, rank, count);
        if (!isBeatenBy(lastPlay, bomb)) continue;
        if (!isBeatenBy(bomb, nextHand)) {
          return bomb;
        }
      } else if (rank == 16 && countRank(hand, 17) > 0 && countRank(hand, 16) > 0) {
        byte[][] jokerBomb = new byte[4][16];
        setCount(jokerBomb, 16, 1);
        setCount(jokerBomb, 17, 1);
        if (!isBeatenBy(lastPlay, jokerBomb)) continue;
        if (!isBeatenBy(jokerBomb, nextHand)) {
          return jokerBomb;
        }
      }
    }

    return null;
  }

  private static boolean isBomb(int type) {
    // Bit 0x10 is set only in the bomb base, used by fours and the joker pair.
    return (type & 0x10) != 0;
  }

  public static boolean isBombPlay(byte[][] counts) {
    return isBomb(classify(counts));
  }

  // Packs a play as: unit count << 24 | kicker kind (bits 16-23) | lowest rank << 8 | base type
  // (0x10 marks a bomb); 0 when the cards form no valid play.
  private static int classify(byte[][] arr) {
    System.out.println("类型");

    // The joker pair is a bomb with repeat 4 and rank 0xFF, so it outranks every four-card bomb,
    // whose rank is at most 17.
    if (countCards(arr) == 2 && countRank(arr, 16) == 1 && countRank(arr, 17) == 1) {
      return 0x10 | (4 << 24) | (0xFF << 8);
    }
    int total = countCards(arr);
    if (total == 0) return 0;

    if (total == 4) {
      for (int rank = 3; rank <= 17; rank++) {
        // While GameCanvas.choosingFour is set, the first pass returns, so any four cards classify
        // as a bomb of rank 3.
        if (GameCanvas.choosingFour) {
          return 0x4000010 | (rank << 8);
        } else if (countRank(arr, rank) == 4) {
          return 0x4000010 | (rank << 8);
        }
      }
    }

    // A four plus any two cards; the other two are not checked, so a four with a pair also matches
    // here.
    if (total == 6) {
      for (int rank = 3; rank <= 17; rank++) {
        if (countRank(arr, rank) == 4) {
          return 8 | (1 << 24) | 0x10000 | (rank << 8);
        }
      }
    }

    // Four of a kind plus two pairs: every other rank present must hold exactly 2.
    if (total == 8) {
      boolean hasBomb = false;
      int bombRank = 0;
      boolean allPairs = true;
      for (int rank = 3; rank <= 17; rank++) {
        int count = countRank(arr, rank);
        if (count == 4) {
          hasBomb = true;
          bombRank = rank;
        } else if (count > 0 && count != 2) {
          allPairs = false;
        }
      }
      if (hasBomb && allPairs) {
        return 8 | 0x100000 | (1 << 24) | (bombRank << 8);
      }
    }

    // Triples each with one extra card, repeat = total / 4; e.g. 5,5,5,6,6,6,9,J gives repeat 2
    // and lowest rank 5.
    if (total % 4 == 0) {
      int repeat = total / 4;
      if (repeat == 1) {
        for (int rank = 17; rank >= 3; rank--) {
          if (countRank(arr, rank) == 3) {
            return (4 | (repeat << 24)) | 0x10000 | (rank << 8);
          }
        }
      } else {
        // The run's top rank goes from 14 down to repeat + 2, so the run never starts below 3.
        for (int rank = 14; rank >= repeat + 3 - 1; rank--) {
          boolean ok = true;
          for (int i = 0; i < repeat; i++) {
            if (countRank(arr, rank - i) < 3) {
              ok = false;
              break;
            }
          }
          if (ok) {
            return (4 | (repeat << 24)) | 0x10000 | ((rank - repeat + 1) << 8);
          }
        }
      }
    }

    // Triples each with a pair; every rank outside the triples must hold an even count, e.g. three
    // kings and two 4s give repeat 1, rank 13.
    if (total % 5 == 0) {
      int repeat = total / 5;
      if (repeat == 1) {
        int triple = 0;
        for (int rank = 17; rank >= 3; rank--) {
          if (countRank(arr, rank) == 3) {
            triple = rank;
            break;
          }
        }
        if (triple > 0) {
          for (int rank = 17; rank >= 3; rank--) {
            int count = countRank(arr, rank);
            if (rank == triple) continue;
            // Any odd count outside the triple cancels the match.
            if (count % 2 != 0) {
              triple = 0;
              break;
            }
          }
          if (triple > 0) {
            return (4 | (repeat << 24)) | 0x100000 | ((triple - repeat + 1) << 8);
          }
        }
      } else {
        for (int rank = 14; rank >= repeat + 3 - 1; rank--) {
          boolean ok = true;
          for (int i = 0; i < repeat; i++) {
            if (countRank(arr, rank - i) < 3) {
              ok = false;
              break;
            }
          }
          for (int r = 17; r >= 3; r--) {
            int count = countRank(arr, r);
            if (r <= rank && r >= rank - repeat + 1) {
              count -= 3;
            }
            if (count % 2 != 0) {
              ok = false;
              break;
            }
          }
          if (ok) {
            return (4 | (repeat << 24)) | 0x100000 | ((rank - repeat + 1) << 8);
          }
        }
      }
    }

    if (total % 3 == 0) {
      int repeat = total / 3;
      if (repeat == 1) {
        for (int rank = 3; rank <= 17; rank++) {
          if (countRank(arr, rank) == 3) {
            return (4 | (repeat << 24)) | (rank << 8);
          }
        }
      } else {
        // low and high are the first and last ranks in 3..14 holding exactly 3; all between must
        // hold 3 and their span must equal repeat.
        int low = 3;
        while (low <= 14 && countRank(arr, low) != 3) low++;
        int high = 14;
        while (high >= 3 && countRank(arr, high) != 3) high--;
        boolean ok = true;
        for (int r = low; r <= high; r++) {
          if (countRank(arr, r) != 3) {
            ok = false;
            break;
          }
        }
        if (ok && high - low == repeat - 1) {
          return (4 | (repeat << 24)) | (low << 8);
        }
      }
    }

    if (total % 2 == 0) {
      int repeat = total / 2;
      // A single pair or three or more consecutive pairs; two pairs fall through and end as 0.
      if (repeat == 1) {
        for (int rank = 3; rank <= 17; rank++) {
          if (countRank(arr, rank) == 2) {
            return (2 | (repeat << 24)) | (rank << 8);
          }
        }
      } else if (repeat >= 3) {
        int low = 3;
        while (low <= 14 && countRank(arr, low) != 2) low++;
        int high = 14;
        while (high >= 3 && countRank(arr, high) != 2) high--;
        boolean ok = true;
        for (int r = low; r <= high; r++) {
          if (countRank(arr, r) != 2) {
            ok = false;
            break;
          }
        }
        if (ok && high - low == repeat - 1) {
          return 2 | (repeat << 24) | (low << 8);
        }
      }
    }

    // A single card, or a straight of at least 5 ranks in 3..14 with one card each.
    int repeat = total;
    if (repeat == 1) {
      for (int rank = 3; rank <= 17; rank++) {
        if (countRank(arr, rank) == 1) {
          return 1 | (repeat << 24) | (rank << 8);
        }
      }
      return 0;
    } else if (repeat >= 5) {
      int low = 3;
      while (low <= 14 && countRank(arr, low) != 1) low++;
      int high = 14;
      while (high >= 3 && countRank(arr, high) != 1) high--;
      boolean ok = true;
      for (int r = low; r <= high; r++) {
        if (countRank(arr, r) != 1) {
          ok = false;
          break;
        }
      }
      if (ok && high - low == repeat - 1) {
        return 1 | (repeat << 24) | (low << 8);
      }
      return 0;
    }

    // Two to four cards with no match above are not a valid play.
    return 0;
  }

  private static boolean isRecognized(byte[][] counts) {
    return classify(counts) != 0;
  }

  /**
   * With no recorded play the hand is leading, so anything valid goes.
   */
  public static boolean canBeat(PageCache cache, byte[][] counts) {
    CacheNode node = cache.findLastPlay();
    if (node == null) return true;
    return isBeatenBy(node.play, counts);
  }

  /**
   * True when candidate beats last: same base, unit count and kicker kind with a higher rank, or a
   * bomb over a non-bomb. Fields are masked in place, so ranks compare as shifted values; e.g. the
   * joker pair's 0xFF00 beats a four of 3s at 0x0300.
   */
  private static boolean isBeatenBy(byte[][] last, byte[][] candidate) {
    if (last == null) return true;

    int lastType = classify(last);
    int candidateType = classify(candidate);
    int lastRepeat = lastType & 0xFF000000;
    int candidateRepeat = candidateType & 0xFF000000;
    int candidateBase = candidateType & 0xFF;
    int lastBase = lastType & 0xFF;
    int lastFlags = lastType & 0xFF0000;
    int candidateFlags = candidateType & 0xFF0000;
    int lastRank = lastType & 0xFF00;
    int candidateRank = candidateType & 0xFF00;

    System.out.println("format1 = " + lastBase);
    System.out.println("length1 = " + lastRepeat);
    System.out.println("swing1 = " + lastFlags);
    System.out.println("value1=" + lastRank);

    if (lastBase == candidateBase && lastRepeat == candidateRepeat && lastFlags == candidateFlags) {
      if (GameCanvas.choosingFour) return true; // always accept while set
      return lastRank < candidateRank;
    }

    // Shapes differing in base, count or kicker kind never beat each other unless the candidate is
    // a bomb and the last play is not.
    if (!isBomb(lastType) && isBomb(candidateType)) {
      return true;
    }
    return false;
  }

  /**
   * A valid play that beats the last recorded play, or any valid play when none is recorded.
   */
  public static boolean canPlayAgainst(PageCache cache, byte[][] counts) {
    return isRecognized(counts) && canBeat(cache, counts);
  }

  /**
   * True when the last recorded play is the cursor player's own while the tail entry belongs to
   * another player; false when nothing has been played.
   */
  public static boolean othersPassed(PageCache cache) {
    if (cache.findLastPlay() == null) return false;
    return cache.findLastPlay().player == cache.cursor
      && cache.tail.player != cache.cursor;
  }

  /**
   * True as soon as one player reports finished.
   */
  public static boolean anyFinished(Tile[] tiles) {
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i].isFinished()) {
        return true;
      }
    }
    return false;
  }
}
