/*
 * Runs a three-seat card game (dealing, bidding, play and scoring) together with its logo, title,
 * menus, gallery, shop and help screens, all on one full-screen canvas. A single integer, state,
 * selects the screen. A worker thread in run repaints on every pass and performs the slow steps
 * for some states: loading, dealing, computer bids and computer plays. paint draws the current
 * state into an off-screen image and copies it to the display, and keyPressed moves between
 * states. Seats, the current trick, tool counts and per-girl scores are shared by all three paths,
 * and images are loaded lazily, set to null before leaving a screen and reloaded when null by
 * whatever code enters one that draws them. Animations and long steps set state 10 while they draw
 * straight into the buffer, so paint only copies it.
 */
package src;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Eleven display names. The same index (selectedGirl, pickedGirl, opponentGirl, 0 to 10) reads
	 * girlIntros, girlScores, girlPhotos and girlFaces, and a seat's frameIndex is this index plus
	 * one.
	 */
	private static String[] girlNames = {
			"\u827e\u8309\u8389", "\u5bab\u6b23\u9753", "\u4f55\u5609\u4f9d", "\u6881\u5c0f\u5c0f",
			"\u7f57\u542b\u8315", "\u5f90\u8bfa\u7487", "\u83ca\u7b11", "\u80e1\u73c2\u73c2", "\u590f\u5b50",
			"\u60e0\u82b3", "\u8d3e\u96bd\u96bd"
	};
	/**
	 * Introductions shown on the selection screen, eight characters per row. The scroll limit
	 * there is derived from each text's length, so changing a text also changes how far it can
	 * scroll.
	 */
	private static String girlIntro1 = "\u4ecb\u7ecd\uff1a\u6d12\u8131\uff0c\u5f00\u6717\u800c\u4fca\u4fcf\u7684\u201c\u7f8e\u7537\u5b50\u201d\uff0c\u8ba4\u5b9a\u4f60\u8ddf\u4ed6\u4e00\u6837\u662f\u540c\u5fd7\uff0c\u201c\u6211\u4ee5\u524d\u4e5f\u8ba4\u4e3a\u6211\u4e0d\u662f\uff0c\u5176\u5b9e\u662f\u4e0d\u6562\u9762\u5bf9\uff0c\u6ca1\u6709\u52c7\u6c14\u3002\u201d\u4ed6\u7684\u51fa\u73b0\uff0c\u5728\u6211\u770b\u6765\u5b8c\u5168\u662f\u6363\u4e71\u3002\u6216\u8005\uff0c\u6211\u5e94\u8be5\u68c0\u8ba8\uff0c\u5fc3\u91cc\u90a3\u4e48\u5927\u5730\uff0c\u4e3a\u5565\u5bb9\u4e0d\u4e0b\u4e00\u7537\u7684\u3002";
	private static String girlIntro2 = "\u4ecb\u7ecd\uff1a\u98ce\u9669\u6295\u8d44\u516c\u53f8\u7684\u5973\u79d8\u4e66\uff0c\u8eab\u6750\u60f9\u706b\uff0c\u76f8\u8c8c\u4e00\u6d41\uff0c\u773c\u5149\u6781\u9ad8\uff0c\u559c\u6b22\u6709\u7206\u53d1\u529b\u7684\u7537\u4eba\uff0c\u56e0\u6211\u7684\u4e00\u591c\u66b4\u5bcc\u800c\u770b\u4e2d\u4e86\u6211\uff0c\u662f\u4e2a\u5341\u8db3\u7684\u201c\u62dc\u91d1\u5973\u90ce\u201d\u3002\u8ddf\u8fd9\u6837\u7684\u5973\u4eba\u5728\u4e00\u8d77\uff0c\u5b9e\u5728\u592a\u6709\u6311\u6218\u6027\u3002";
	private static String girlIntro3 = "\u4ecb\u7ecd\uff1a\u5893\u5730\u63a8\u9500\u5458\uff0c\u4e00\u53e3\u56db\u5ddd\u53e3\u97f3\uff0c\u6210\u719f\u7cbe\u5e72\uff0c\u806a\u6167\u8fc7\u4eba\uff0c\u7ea6\u6211\u51fa\u6765\u539f\u6765\u662f\u4e3a\u4e86\u63a8\u9500\u5893\u5730\u2026\u2026\u53e3\u624d\u6781\u597d\uff0c\u4e00\u53e5\u201c\u5373\u4f7f\u6211\u6ca1\u6709\u770b\u4e0a\u4f60\uff0c\u4f60\u4e5f\u4e00\u5b9a\u80fd\u591f\u627e\u5230\u4e2a\u597d\u8001\u5a46\u201d\uff0c\u8ba9\u6211\u5bf9\u5979\u8fd9\u79cd\u6b3a\u9a97\u6027\u7684\u884c\u4e3a\u90fd\u65e0\u4ece\u751f\u6c14\u3002";
	private static String girlIntro4 = "\u4ecb\u7ecd\uff1a\u7a7a\u59d0\uff0c\u79c0\u8272\u53ef\u9910\u3001\u4eba\u6f6e\u4e2d\u60ca\u9e3f\u4e00\u77a5\u3001\u5ac1\u5230\u7687\u5ba4\u53bb\u4e5f\u4e0d\u8f93\u7ed9\u6234\u5b89\u5a1c\u7684\u201c\u4ed9\u5973\u7ea7\u201d\u4eba\u7269\uff0c\u4eba\u79f0\u201c\u4ec7\u4eba\u773c\u91cc\u90fd\u662f\u897f\u65bd\u201d\u3002\u75f4\u60c5\u3001\u5355\u7eaf\u7684\u5979\u5df2\u5fc3\u6709\u6240\u5c5e\uff0c\u56e0\u60f3\u8981\u53d8\u5f97\u201c\u73b0\u5b9e\u201d\u800c\u51fa\u6765\u5f81\u5a5a\u3002\u4e00\u65e6\u5979\u628a\u5fc3\u7ed9\u6211\uff0c\u6211\u7684\u8eab\u4f53\u5c31\u7b97\u662f\u5224\u4e86\u65e0\u671f\u5f92\u5211\u4e86\u3002";
	private static String girlIntro5 = "\u4ecb\u7ecd\uff1a\u5c11\u6570\u6c11\u65cf\u5973\u5b50\uff0c\u6f02\u4eae\u7aef\u5e84\uff0c\u5bf9\u6211\u4e5f\u6ca1\u522b\u7684\u8981\u6c42\uff0c\u53ea\u9700\u201c\u5012\u63d2\u95e8\u201d\uff0c\u5bb6\u95e8\u4e5f\u4e0d\u8fdc\uff0c\u542c\u5979\u8bf4\u662f\u201c\u5148\u5750\u98de\u673a\u5230\u6606\u660e\uff0c\u518d\u5750\u4e00\u5929\u7684\u957f\u9014\u8f66\u5230\u8499\u81ea\uff0c\u518d\u5750\u6c7d\u8f66\u5230\u5c4f\u8fb9\uff0c\u518d\u5750\u4e00\u5929\u7684\u62d6\u62c9\u673a\uff0c\u4e00\u5929\u7684\u725b\u8f66\u5c31\u5230\u4e86\u3002\u201d\u5bb6\u6709\u82e5\u5e72\u4e2a\u4fdd\u9556\u4e00\u6837\u7684\u54e5\u54e5\uff0c\u7a0d\u6709\u4e0d\u614e\u53ef\u80fd\u6211\u7684\u817f\u5c31\u6ca1\u4e86\u3002";
	private static String girlIntro6 = "\u4ecb\u7ecd\uff1a\u53f0\u6e7e\u5bcc\u5bb6\u5973\uff0c\u6e05\u79c0\u800c\u9ad8\u8d35\uff0c\u65f6\u5c1a\u53c8\u4e0d\u5931\u5178\u96c5\uff0c\u58f0\u97f3\u751c\u7f8e\uff0c\u6027\u60c5\u6e29\u548c\uff0c\u53ef\u8c13\u5973\u4eba\u4e2d\u7684\u6781\u54c1\u3002\u53ea\u56e0\u672a\u5a5a\u5148\u5b55\uff0c\u60f3\u7ed9\u809a\u5b50\u91cc\u7684\u5b69\u5b50\u627e\u4e2a\u201c\u73b0\u6210\u7238\u7238\u201d\u624d\u51fa\u6765\u76f8\u4eb2\uff0c\u56e0\u4e3a\u6211\u5bf9\u5b64\u513f\u6709\u7231\u5fc3\u800c\u5bf9\u6211\u76f8\u5f53\u6ee1\u610f\uff0c\u53ea\u662f\u6211\u89c9\u5f97\u8fd9\u5a36\u8001\u5a46\u751f\u5b69\u5b50\u7684\u4e8b\u60c5\uff0c\u6700\u597d\u8fd8\u662f\u81ea\u529b\u66f4\u751f\u5427\uff0c\u4e0d\u8981\u63a5\u53d7\u5916\u63f4\uff01";
	private static String girlIntro7 = "\u4ecb\u7ecd\uff1a\u4e08\u592b\u521a\u521a\u53bb\u4e16\u5373\u51fa\u6765\u5f81\u5a5a\u7684\u6f02\u4eae\u5973\u4eba\uff0c\u4f20\u8bf4\u76f4\u5230\u5979\u4e08\u592b\u6b7b\u7684\u90a3\u4e00\u5929\uff0c\u5979\u624d\u77e5\u9053\u4ed6\u4e08\u592b\u4f4f\u54ea\u2026\u2026\u539f\u56e0\u662f\u5979\u6027\u51b7\u6de1\uff0c\u7528\u5979\u7684\u8bdd\u201c\u90a3\u79cd\u4e8b\u60c5\u5c31\u90a3\u4e48\u6709\u610f\u601d\u4e48\uff1f\u201d\uff0c\u5bf9\u6211\u7684\u8981\u6c42\u662f\u90a3\u79cd\u4e8b\u60c5\u201c\u522b\u592a\u9891\u7e41\u201c\u5c31\u884c\uff0c\u5979\u7684\u7406\u60f3\u662f\u201c\u4e00\u5e74\u4e00\u6b21\u201d\uff0c\u5e0c\u671b\u627e\u4e00\u4e2a\u201c\u8f6f\u67ff\u5b50\u201d\u3002";
	private static String girlIntro8 = "\u4ecb\u7ecd\uff1a\u8863\u7740\u65f6\u5c1a\uff0c\u8bed\u8a00\u8f9b\u8fa3\u7684\u6027\u611f\u7f8e\u5973\uff0c\u559c\u6b22\u7092\u80a1\uff0c\u56e0\u4e3a\u9047\u5230\u80a1\u7968\u201c\u718a\u201d\u5e02\uff0c\u5229\u7528\u95f2\u6687\u51fa\u6765\u76f8\u4eb2\u3002\u5979\u4e60\u60ef\u7528\u80a1\u7968\u884c\u60c5\u6765\u5b9a\u4f4d\u6bcf\u4e2a\u7537\u4eba\uff0c\u201c\u6709\u7684\u7537\u4eba\u662f\u6f5c\u529b\u80a1\uff0c\u6709\u7684\u53ef\u4ee5\u4f5c\u4e3a\u957f\u671f\u6301\u6709\uff0c\u6216\u8005\u7092\u77ed\u7ebf\u73a9\u73a9\u7684\u3002\u201d\u201c\u4e00\u770b\u5c31\u662f\u957f\u76f8\u8dcc\u7834\u53d1\u884c\u4ef7\u7684\u5783\u573e\u80a1\u201d\u662f\u5979\u5bf9\u6211\u7684\u8bc4\u4ef7\u3002";
	private static String girlIntro9 = "\u4ecb\u7ecd\uff1a\u8863\u7740\u534e\u4e3d\u3001\u6c14\u7130\u56a3\u5f20\u7684\u8d35\u592b\u4eba\uff0c\u56e0\u4e08\u592b\u80cc\u7740\u5979\u627e\u5916\u9047\uff0c\u5fc3\u4e2d\u6124\u6124\u4e0d\u5e73\uff0c\u60f3\u627e\u4e00\u4e2a\u4ec0\u4e48\u90fd\u4e0d\u5982\u81ea\u5df1\u8001\u516c\u7684\u7537\u4eba\u4f5c\u4e3a\u5916\u9047\u6c14\u6c14\u81ea\u5df1\u8001\u516c\u3002\u522b\u7684\u4e0d\u8bf4\uff0c\u5149\u542c\u6211\u8fd9\u540d\u5b57\uff0c\u4e5f\u77e5\u9053\u6211\u4e0d\u662f\u4e00\u4e2a\u4e00\u65e0\u662f\u5904\u7684\u7537\u4eba\uff0c\u5f53\u522b\u4eba\u7684\u7eff\u5e3d\u5b50\u8fd9\u9879\u5de5\u4f5c\u6211\u8fd8\u662f\u80dc\u4efb\u4e0d\u4e86\u3002";
	private static String girlIntro10 = "\u4ecb\u7ecd\uff1a\u76f8\u8c8c\u6e05\u79c0\uff0c\u8863\u7740\u6734\u5b9e\uff0c\u770b\u7740\u5c31\u662f\u4e00\u4e2a\u8d24\u60e0\u7684\u5973\u4eba\uff0c\u5c31\u662f\u6709\u4e2a\u5c0f\u5c0f\u7684\u6bdb\u75c5\u2014\u2014\u8bb0\u5fc6\u529b\u5d29\u6e83\uff0c\u65e0\u8bba\u5927\u5c0f\u4e8b\uff0c\u5168\u51ed\u4e00\u4e2a\u7b14\u8bb0\u672c\u624b\u5199\uff0c\u8bf4\u8bdd\u5168\u7531\u522b\u4eba\u4ee3\u52b3\u2026\u2026\u5176\u5b9e\u6211\u8fd8\u7b97\u8363\u5e78\u7684\u4e86\uff0c\u81f3\u5c11\u5979\u8ddf\u6211\u8bf4\u8fc7\u4e00\u53e5\u8bdd\uff1a\u201c\u4f60\u662f\u8c01\u554a\uff1f\u201d";
	private static String girlIntro11 = "\u4ecb\u7ecd\uff1a\u5341\u5e74\u524d\u4e5f\u662f\u7ea2\u6781\u4e00\u65f6\u7684\u7f8e\u5973\u660e\u661f\uff0c\u73b0\u5728\u4e0e\u4e09\u4e2a\u59d0\u59b9\u5f00\u8d77\u4e86\u4e00\u5bb6\u9152\u697c\uff0c\u540d\u66f0\u201c\u56db\u59d0\u59b9\u5c45\u9152\u5c4b\u201d\uff0c\u5f85\u4eba\u4eb2\u5207\u3001\u968f\u548c\uff0c\u9664\u4e86\u5e74\u9f84\u5927\u4e86\u70b9\uff0c\u4e00\u5207\u6761\u4ef6\u90fd\u4e0d\u9519\uff0c\u80fd\u6b4c\u5584\u821e\uff0c\u80fd\u8bf4\u4f1a\u9053\uff0c\u53ea\u662f\u8fd9\u56db\u59d0\u59b9\u52a0\u8d77\u6765\u90fd\u4e09\u767e\u5c81\u4e86\uff0c\u60f3\u60f3\u8fd8\u771f\u662f\u6709\u70b9\u5931\u671b\u554a\uff01";
	/**
	 * Kept in the same order and with the same count as girlNames, since both are read with
	 * selectedGirl.
	 */
	private static String[] girlIntros = new String[] {
			girlIntro1, girlIntro2, girlIntro3, girlIntro4, girlIntro5, girlIntro6, girlIntro7, girlIntro8,
			girlIntro9, girlIntro10, girlIntro11
	};

	/**
	 * One tip per game-menu row, read with gameMenuIndex (0 to 3). drawGameMenu scrolls the chosen
	 * tip in the right-hand column.
	 */
	private static String[] tips = {
			"\u6e38\u620f\u4e2d\u6709\u591a\u79cd\u51fa\u8001\u5343\u7684\u9053\u5177\uff0c\u5018\u82e5\u8fd0\u7528\u81ea\u5982\uff0c\u53ef\u4f7f\u73a9\u5bb6\u8f7b\u6613\u5730\u5c06\u8bf8\u4f4d\u7f8e\u5973\u73a9\u8f6c\u4e8e\u80a1\u638c\u4e4b\u95f4\uff0c\u800d\u5f97\u4e0d\u4ea6\u4e50\u4e4e\uff0c\u4ece\u800c\u83b7\u5f97\u83ab\u5927\u7684\u523a\u6fc0\u611f\u548c\u6210\u5c31\u611f\u3002",
			"\u5728\u8fd9\u6d6a\u6f2b\u7684\u76f8\u4eb2\u65c5\u9014\u4e2d\uff0c\u4f60\u5fc5\u987b\u5c55\u793a\u6700\u5389\u5bb3\u7684\u8d4c\u724c\u6280\u80fd\uff0c\u8ba9\u4f17\u7f8e\u5973\u5bf9\u4f60\u522e\u76ee\u76f8\u770b\uff0c\u5f97\u5230\u6700\u7ec8\u7684\u80dc\u5229\u624d\u80fd\u83b7\u5f97\u8bf8\u4f4d\u7f8e\u5973\u7684\u503e\u5fc3\uff0c\u8ba9\u5979\u4eec\u4ece\u201c\u52a8\u673a\u4e0d\u7eaf\u201d\u800c\u53d8\u4e3a\u201c\u6b7b\u5fc3\u584c\u5730\u201d\uff0c\u5fc3\u7518\u60c5\u613f\u5c06\u81ea\u5df1\u7684\u7389\u7167\u653e\u5165\u4f60\u7684\u753b\u518c\u91cc\u3002",
			"\u67e5\u8be2\u4f60\u5305\u88f9\u91cc\u5df2\u7ecf\u62e5\u6709\u7684\u51fa\u5343\u9053\u5177\u6570\u91cf\uff0c\u968f\u65f6\u6269\u5145\u81ea\u5df1\u7684\u5b9e\u529b\u624d\u80fd\u4e07\u65e0\u4e00\u5931\uff0c\u6c38\u8fdc\u7acb\u4e8e\u4e0d\u8d25\u4e4b\u5730\u3002",
			"\u8d4c\u724c\u91cc\u6700\u723d\u7684\u4e8b\u60c5\u83ab\u8fc7\u4e8e\u51fa\u8001\u5343\uff0c\u5728\u6e38\u620f\u91cc\u73a9\u5bb6\u968f\u65f6\u53ef\u4ee5\u8d2d\u4e70\u5404\u5f0f\u5404\u6837\u7684\u51fa\u5343\u9053\u5177\uff0c\u8fdb\u884c\u63a5\u4e8c\u8fde\u4e09\u7684\u51fa\u5343\u884c\u4e3a\uff0c\u5bf9\u8bf8\u4f4d\u7f8e\u5973\u72c2\u8f70\u6ee5\u70b8\uff0c\u723d\u5230\u4e0d\u80fd\u518d\u723d\u3002"
	};

	/**
	 * Offer texts for state 112, read with actionType: indexes 0 to 4 describe the five tools in
	 * itemNames order, and 5 and 6 two further offers; the static block below fills exactly these
	 * seven.
	 */
	private static String[] itemDescriptions;

	/**
	 * One player shared by all instances. stopMusic closes it and sets it to null, and playMusic
	 * creates a new one only when the requested track differs from currentMusic.
	 */
	private static Player music = null;
	/**
	 * Track number loaded into music, or -1 when none is loaded. Resetting to -1 in stopMusic
	 * forces the next playMusic call to build a fresh player.
	 */
	private int currentMusic;

	private Midlet host;

	/**
	 * Three seats created on the first load: index 0 is the left seat, 1 the human seat, 2 the
	 * right seat. Loading links them into a ring through next; prev is set for each round by
	 * startPlaying and cleared by resetGame.
	 */
	public Tile[] players;
	/**
	 * Seat that won the bidding, set in startPlaying. Its stake counts double in settleRound and
	 * on the result screen, and drawGame puts the landlord icon beside it.
	 */
	private Tile landlord;
	/**
	 * Seat holding the highest bid so far; null until someone bids. Bidding ends when the turn
	 * comes back round to this seat.
	 */
	private Tile bidder;
	/**
	 * Highest bid so far, from 0 to 3. A bid of 3 ends bidding at once, and the final value
	 * becomes baseScore.
	 */
	private int bidLevel;
	/**
	 * Seat whose turn it is to bid; the human seat bids first after each deal.
	 */
	private Tile currentBidder;
	/**
	 * Stake of the round. It starts as bidLevel in startPlaying, is doubled by doubleBase, and is
	 * multiplied by ten once per zeroCount in settleRound.
	 */
	private int baseScore;
	/**
	 * Three card codes from 0 to 53 left undealt. Codes 52 and 53 are drawn from dedicated images
	 * and are dealt as ranks 16 and 17.
	 */
	private int[] kitty;
	private CardHand[] hands; // seats: 0 = left, 1 = human, 2 = right
	/**
	 * Screen state read by paint, run, keyPressed and drawGame. 0 logo, 18 loading, 11 title, 16
	 * music question, 107 credits, 12 main menu, 13 girl selection, 15 photo gallery, 17 help, 14
	 * welcome text, 101 game menu, 102 deal menu, 6 short wait before dealing, 7 dealing, 103 tool
	 * prompt, 4 bidding, 8 and 9 kitty reveal, 2 play, 3 pause menu, 110 opponents' hands, 105
	 * result, 5 photo after a result, 106 quit question, 112 item offer, 109 purchase result, 1012
	 * tool list, 1013 shop, 10 animation in progress.
	 */
	public int state;
	/**
	 * Current trick. cursor is the seat to act, and tail with its prev holds the last plays, which
	 * drawGame shows in the seats' bubbles.
	 */
	private PageCache table;

	/**
	 * Every screen draws into this image through bufferGraphics, and paint copies it to the
	 * display in one call.
	 */
	private Image canvasBuffer;
	/**
	 * Snapshot of the table taken before each animated card, so each animation frame only copies
	 * it back and draws the moving card on top.
	 */
	private Image backgroundBuffer;
	public Graphics bufferGraphics;
	private Graphics backgroundGraphics;
	/**
	 * Set by stop; run returns at the start of its next pass.
	 */
	private boolean stopped;
	/**
	 * Fixed at 240 by 320 in the constructor, whatever the real canvas size, and used for all
	 * layout.
	 */
	public static int screenHeight;
	public static int screenWidth;
	private Image value;
	private Image flower;
	private Image[] bombImages;
	public Image[] charImages;
	private int gameMenuIndex;
	private int toolMenuIndex;
	private int dealMenuIndex;
	private int toolStep;
	private int selectedGirl;
	private int previousGirl;
	private int pauseMenuIndex;
	private int helpPage;
	private boolean helpFromGame;
	private int pulse;
	private int pulseDir;
	private int pulseTick;
	/**
	 * Frames counted in state 6. After ten of them, paint centres the card origin and hands over
	 * to the deal in state 7.
	 */
	private int fadeFrames;
	private int logoY;
	private int mainMenuChoice;
	private boolean loaded;
	/**
	 * When true, the next deal in state 7 first gives the human seat a block of four consecutive
	 * card codes chosen at random. It is true by default and is set by the deal menu.
	 */
	private boolean goodDeal;
	/**
	 * Number of multiply-tool uses this round. settleRound multiplies baseScore by ten for each
	 * use, and drawGame appends one "0" per use after the multiplier.
	 */
	private int zeroCount;
	/**
	 * When true, the next deal gives the human seat the ranks stored in swapRanks. It is checked
	 * before goodDeal and so takes precedence over it.
	 */
	private boolean swapDeal;
	/**
	 * Static flag set by the bomb-tool key. It is cleared by animatePlay, by showPass for the left
	 * seat, by leaving the result screen and by backing out of a bomb offer. While it is set and
	 * the human seat is to act, drawGame blinks a prompt.
	 */
	public static boolean choosingFour;
	private int selectedCount;
	private int scrollOffset;
	/**
	 * Index values 1 to 10 into CardHand.faceRank, chosen by the swap tool. selectedCount counts
	 * the entries written, and selectedTotal counts the non-zero ones that the deal reads.
	 */
	private int[] swapRanks;
	private int selectedTotal;
	/**
	 * Start index of the block of four deck codes handed to the human seat in a good deal; it is
	 * always a multiple of 4 from 0 to 40.
	 */
	private int randomSlot;
	/**
	 * Cards given so far to the seat served by the phased deals; each seat stops at 17.
	 */
	private int dealtCount;
	/**
	 * Seat served by the phased deals: 1 (human), then 0 (left), then 2 (right), after which it
	 * returns to 1. Because 1 is also the initial value, a phased deal starts with the human seat.
	 */
	private int dealPhase;
	/**
	 * Step within the human seat's phased deal: 0 hands over the fixed block of cards, and 1 fills
	 * up with random cards.
	 */
	private int dealSubPhase;

	private Image titleImage;
	private Image coverImage;
	private Image[] girlPhotos;
	private Image[] girlFaces;
	private Image toolsImage;
	private Image arrowImage;
	private Image scrollMarkImage;
	private Image curtainImage;
	private Image tableImage;
	private Image deskImage;
	/**
	 * Girl index shown at the left seat, chosen on the selection screen.
	 */
	private int pickedGirl;
	/**
	 * Girl index shown at the right seat. It is chosen at random and never equals pickedGirl.
	 */
	private int opponentGirl;
	/**
	 * Per-girl points. Exactly 0 means not activated, and the selection screen refuses such a
	 * girl. A score of 500 or more shows the whole photo, and values in between reveal part of it.
	 */
	public int[] girlScores;
	/**
	 * Static counts of the five tools, indexed as itemNames; six slots are allocated.
	 */
	public static int[] toolCounts;
	private Random random;
	private Image landlordIcon;
	private Image help1Image;
	private Image help2Image;
	private int textScale;
	/**
	 * Credits scroll position, raised by two on each credits frame. Once it is non-zero, the music
	 * question skips the credits.
	 */
	private int textOffset;
	/**
	 * Scroll position of the game-menu tip; it is reset to 0 on each key press in the game menu.
	 */
	private int tipScroll;
	private String creditsText;
	/**
	 * Upper limit on the ranks the swap tool picks. It starts at 2 and grows by one per use, and
	 * the picking loop also stops at 4.
	 */
	private int maxSelectCount;
	/**
	 * Set when the shop is opened from the game menu, so that the shop's back key returns there.
	 */
	private boolean shopFromGameMenu;
	/**
	 * When false, playMusic does nothing; the music question sets it.
	 */
	private boolean musicEnabled;
	/**
	 * Help page half shown: false for the upper part, true for the lower part.
	 */
	private boolean helpFlip;
	/**
	 * Incremented on every paint. As a byte it wraps to negative values, so the blink tests take
	 * Math.abs of the remainder.
	 */
	private byte frameCounter;
	public static int roundCount;
	/**
	 * Rounds finished; raised when the result screen is left.
	 */
	public static int gameCount;
	public static int resultCount;
	private InputStream midiStream;
	private String[] mainMenuItems;
	private String[] gameMenuItems;
	private String[] itemNames;
	private String[] dealItems;
	private Image logoImage;
	private int logoFrames;
	private static boolean kittyShown;
	/**
	 * Item or offer shown in states 112 and 109: 0 to 4 are the tools in itemNames order, 5 is
	 * activating the selected girl, and 6 is an offer whose back key returns to the game menu. 7
	 * is stored once the shop's back key has restored the table.
	 */
	private static int actionType;
	/**
	 * Where an offer was raised from, using the same numbers as actionType. The shop's back key
	 * reads it to choose which screen to restore.
	 */
	private static int actionKind;
	private Font font;

	static {
		String[] keyHelp = {
				"\u9009\u724c      \u6570\u5b57\u952e2/8",
				"\u51fa\u724c      \u4e2d\u952e",
				"\u83dc\u5355      \u5de6\u8f6f\u952e",
				"\u9738\u738b\u70b8\u5f39  \u6570\u5b57\u952e1",
				"\u706b\u773c\u91d1\u775b  \u6570\u5b57\u952e3"
		};

		itemDescriptions = new String[] {
				"\u5c064\u5f20\u724c\u53d8\u6210\u70b8\u5f39\uff0c\u53ef\u4ee5\u538b\u5012\u771f\u70b8\u5f39\uff0c\u80fd\u88ab\u771f\u70b8\u5f39\u538b\u5012\u3002",
				"\u73a9\u5bb6\u53ef\u4ee5\u770b\u5230\u53e6\u5916\u4e24\u4e2a\u5bf9\u624b\u5168\u90e8\u724c\uff0c\u4f7f\u7528\u540e\u51cf\u5c111\u4e2a\u9053\u5177\u6570\u91cf\u3002",
				"\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u662f\u5426\u4f7f\u7528\u8be5\u9053\u5177\uff0c\u4f7f\u7528\u540e\u73a9\u5bb6\u7684\u724c\u6bd4\u4f7f\u7528\u524d\u66f4\u597d\u3002",
				"\u8be5\u9053\u5177\u53ef\u4ee5\u4f7f\u7528\u4e24\u6b21\uff0c\u4f7f\u7528\u540e\uff0c\u5e95\u5206\u7ffb\u5341\u500d\uff0c\u8be5\u6548\u679c\u6301\u7eed\u4e00\u5c40\u3002",
				"\u4f7f\u7528\u8be5\u9053\u5177\u5c31\u53ef\u4ee5\u6293\u5230\u4e00\u624b\u597d\u724c\uff0c\u6bcf\u5c40\u53ef\u4f7f\u7528\u4e00\u6b21\u3002",
				"\u6fc0\u6d3b\u8be5\u7f8e\u5973\uff0c\u800c\u4e14\u5f53\u4f60\u7684\u79ef\u5206\u8fbe\u5230500\uff0c\u5c31\u53ef\u4ee5\u8d62\u5f97\u5979\u7684\u7389\u7167\u54e6\uff01",
				"\u6b22\u8fce\u8fdb\u5165\u771f\u4eba\u6597\u5730\u4e3b\u7684\u4e16\u754c\uff0c\u8bf7\u5de6\u952e\u70b9\u51fb\u4e09\u6b21\uff01"
		};

		choosingFour = false;
		toolCounts = new int[6];
	}

	public GameCanvas(Midlet midlet) {
		Font.getFont(0, 1, 16);
		this.currentMusic = -1;
		this.bombImages = new Image[6];
		this.charImages = new Image[11];
		this.gameMenuIndex = 0;
		this.toolMenuIndex = 0;
		this.dealMenuIndex = 0;
		this.toolStep = 0;
		// The pause menu starts on its middle row. The shop's back key resets this index to 1, and
		// state 112 reads the value 1 as one of the signs to return to the shop.
		this.pauseMenuIndex = 1;
		this.pulseDir = -1;
		this.logoY = 50;
		this.goodDeal = true;
		this.zeroCount = 0;
		this.swapDeal = false;
		this.dealPhase = 1;
		this.girlPhotos = new Image[11];
		this.girlFaces = new Image[11];
		this.girlScores = new int[11];
		this.maxSelectCount = 2;
		this.mainMenuItems = new String[] { "开始游戏", "写真收藏", "音乐设置", "游戏帮助", "退出游戏" };
		this.gameMenuItems = new String[] { "开始游戏", "写真收藏", "我的道具", "购买道具" };
		this.itemNames = new String[] { "霸王炸弹", "火眼金睛", "偷梁换柱", "推波助澜", "极品发牌" };
		this.dealItems = new String[] { "极品发牌", "随机发牌" };
		this.font = Font.getFont(0, 0, 8);
		this.readTextResource("/res/x.mid");
		this.setFullScreenMode(true);
		this.host = midlet;
		this.state = 0;
		// All layout below is built for this fixed size, and the off-screen images take it too.
		screenWidth = 240;
		screenHeight = 320;

		// Any failure here is caught and leaves the buffers null; every screen draws through them.
		try {
			this.canvasBuffer = Image.createImage(screenWidth, screenHeight);
			this.backgroundBuffer = Image.createImage(screenWidth, screenHeight);
			this.backgroundGraphics = this.backgroundBuffer.getGraphics();
			this.bufferGraphics = this.canvasBuffer.getGraphics();
		} catch (Exception ex) {
		}

		this.textScale = 1;
		this.swapRanks = new int[20];
		this.random = new Random();
		midlet.isFlag76Set();
		midlet.isFlag77Set();
		// The worker thread starts only after every field is set, because its first pass repaints
		// at once.
		new Thread(this).start();
	}

	/**
	 * Doubles the stake with a left shift; 3 becomes 6.
	 */
	public final void doubleBase() {
		this.baseScore <<= 1;
	}

	/**
	 * Called when the canvas leaves the screen; only an ongoing play (state 2) is moved to the
	 * pause menu.
	 */
	protected final void hideNotify() {
		this.pauseGame();
	}

	public final void pauseGame() {
		if (this.state == 2) {
			this.state = 3;
		}

	}

	/**
	 * Redraws the buffer only for states other than 10, 7, 9 and 18. In those four states the
	 * worker thread or an animation draws straight into the buffer, so paint just copies it. Any
	 * exception, such as one from a missing image, is caught and the frame is shown as far as it
	 * got.
	 */
	protected final void paint(Graphics screenGraphics) {
		System.out.println("nstate  = " + this.state);

		try {
			this.frameCounter++;
			if (this.state != 10 && this.state != 7 && this.state != 9 && this.state != 18) {
				Graphics canvasGraphics = this.bufferGraphics;
				switch (this.state) {
					// The logo is loaded and the state moves straight to 18, so the next pass of
					// run starts loading.
					case 0:
						if (this.logoImage == null) {
							this.logoImage = loadImage("/logo.png");
						}

						loadImage("/logo1.png");
						++this.logoFrames;
						canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
						this.state = 18;
						this.logoY += 5;
						break;
					// During play, the seat to act draws itself on top of the table; its tick
					// wraps from 3000 back to 0.
					case 2:
						this.drawGame(this.bufferGraphics);
						if (!CardHand.anyFinished(this.players)) {
							Tile pl = this.table.cursor;
							pl.draw(canvasGraphics, null);
							canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
							pl.tick++;
							if (pl.tick == 3000) {
								pl.tick = 0;
							}
						}
						break;
					// Pause menu: three 32-pixel rows above the bottom bar. The highlight sits (3
					// - pauseMenuIndex) rows up. Index 0 gives 96 pixels, putting the row top at
					// screenHeight - 128; index 2 gives 32, putting the row top at screenHeight -
					// 64.
					case 3:
						this.drawGame(this.bufferGraphics);
						canvasGraphics.setColor(13366939);
						canvasGraphics.fillRect(0, screenHeight - 32 - 96, 52, 96);
						canvasGraphics.setColor(0);
						canvasGraphics.drawRect(0, screenHeight - 32 - 96, 52, 96);
						canvasGraphics.setColor(16172963);
						canvasGraphics.fillRect(0, screenHeight - 32 - (3 - this.pauseMenuIndex << 5), 52, 32);
						canvasGraphics.setColor(16711680);
						canvasGraphics.drawRect(0, screenHeight - 32 - (3 - this.pauseMenuIndex << 5), 52, 32);
						canvasGraphics.setColor(0);
						canvasGraphics.drawString("道具", 4, screenHeight - 32 - 96, 0);
						canvasGraphics.drawString("帮助", 4, screenHeight - 32 - 64, 0);
						canvasGraphics.drawString("退出", 4, screenHeight - 32 - 32, 0);
						switch (this.pauseMenuIndex) {
							case 0:
								drawShadowText(canvasGraphics, "道具", 4, screenHeight - 32 - 96, 16776960, 0, true, this.font);
								break;
							case 1:
								drawShadowText(canvasGraphics, "帮助", 4, screenHeight - 32 - 64, 16776960, 0, true, this.font);
								break;
							case 2:
								drawShadowText(canvasGraphics, "退出", 4, screenHeight - 32 - 32, 16776960, 0, true, this.font);
								break;
							default:
								break;
						}
						break;
					case 4:
						this.drawGame(this.bufferGraphics);
						this.drawBidInfo(this.bufferGraphics);
						break;
					// After a result, the photo drawn from y 32 is covered from y = (screenHeight
					// - 32) * score / 500 downward. On a 320-pixel screen, 250 points leave the
					// rows above y 144 showing. Zero or less shows no photo, and 500 or more shows
					// the whole photo.
					case 5:
						if (this.girlScores[this.selectedGirl] <= 0) {
							canvasGraphics.setColor(5994311);
							canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
							canvasGraphics.setColor(11387750);
							canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						} else if (this.girlScores[this.selectedGirl] >= 500) {
							canvasGraphics.drawImage(this.girlPhotos[this.selectedGirl], 0, 32, 0);
							canvasGraphics.setColor(7111755);
							canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						} else {
							canvasGraphics.drawImage(this.girlPhotos[this.selectedGirl], 0, 32, 0);
							canvasGraphics.setColor(5994311);
							canvasGraphics.fillRect(0, (screenHeight - 32) * this.girlScores[this.selectedGirl] / 500, screenWidth, screenHeight);
							canvasGraphics.setColor(7111755);
							canvasGraphics.fillRect(0, (screenHeight - 32) * this.girlScores[this.selectedGirl] / 500, screenWidth, 32);
							canvasGraphics.setColor(11387750);
							canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						}

						canvasGraphics.setColor(7111755);
						canvasGraphics.fillRect(0, 0, screenWidth, 32);
						drawShadowText(canvasGraphics, "继续", 1, screenHeight - 32, 16776960, 0, true, this.font);
						canvasGraphics.setColor(0);
						drawShadowText(canvasGraphics, girlNames[this.selectedGirl],
								screenWidth - this.font.stringWidth(girlNames[this.selectedGirl]) >> 1, 0, 0, 16776960, true, this.font);
						break;
					// After ten frames, the card origin is centred for the fly-in and run takes
					// over in state 7.
					case 6:
						this.drawGame(this.bufferGraphics);
						if (this.fadeFrames < 10) {
							++this.fadeFrames;
						} else {
							CardHand.baseX = (screenWidth - 30) / 2;
							CardHand.baseY = (screenHeight - 38) / 2;
							this.state = 7;
						}
						break;
					case 8:
						this.drawGame(this.bufferGraphics);
						this.drawTable(this.bufferGraphics, true);
						break;
					case 9:
						this.drawGame(this.bufferGraphics);
						break;
					case 11: {
						// the title is shown again when the MIDlet resumes
						if (this.titleImage == null) {
							this.titleImage = loadImage("/title.png");
						}

						if (this.coverImage == null) {
							this.coverImage = loadImage("/cover0.png");
						}

						canvasGraphics.drawImage(this.titleImage, 0, 0, 0);
						canvasGraphics.drawImage(this.coverImage, 0, screenHeight - this.coverImage.getHeight(), 0);
						String prompt = "按任意键继续";
						int promptX = (screenWidth - canvasGraphics.getFont().stringWidth(prompt)) / 2;
						// The prompt is drawn on two frames out of every four, so it blinks.
						if (Math.abs(this.frameCounter % 4) > 1) {
							drawShadowText(canvasGraphics, prompt, promptX + 1, screenHeight * 7 / 8, 0, 16776960, true, this.font);
						}

						if (this.pulse == 0) {
							this.pulseDir = 1;
						} else if (this.pulse == 30) {
							this.pulseDir = -1;
						}

						canvasGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
						if (this.pulse == 0) {
							++this.pulseTick;
						} else {
							this.pulseTick = 0;
						}

						if (this.pulseTick == 0 || this.pulseTick == 10) {
							this.pulse += this.pulseDir;
						}

						if (this.pulseTick == 10) {
							this.pulseTick = 0;
						}
						break;
					}
					case 12:
						this.drawMainMenu(this.bufferGraphics);
						break;
					// Selection screen: the current face under a curtain overlay, arrows taken
					// from a two-frame sheet on either side, and a rounded box holding her
					// introduction.
					case 13:
						canvasGraphics.setColor(15073226);
						canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
						canvasGraphics.drawImage(this.girlFaces[this.selectedGirl], screenWidth - this.girlFaces[this.selectedGirl].getWidth() >> 1, screenHeight / 7 - 3, 0);
						canvasGraphics.drawImage(this.curtainImage, screenWidth - this.girlFaces[this.selectedGirl].getWidth() >> 1, screenHeight / 7 - 3, 0);
						canvasGraphics.setColor(0);
						drawShadowText(canvasGraphics, girlNames[this.selectedGirl],
								screenWidth - this.font.stringWidth(girlNames[this.selectedGirl]) >> 1, 0, 0, 16776960, true, this.font);
						drawSprite(canvasGraphics, this.arrowImage, 2, 1, 1, (screenWidth - this.girlFaces[this.selectedGirl].getWidth() >> 1) - this.arrowImage.getWidth() / 2 >> 1,
								screenHeight / 7 + (this.curtainImage.getHeight() - this.arrowImage.getHeight() >> 1));
						drawSprite(canvasGraphics, this.arrowImage, 2, 1, 0,
								screenWidth * 3 + this.girlFaces[this.selectedGirl].getWidth() - this.arrowImage.getWidth() >> 2,
								screenHeight / 7 + (this.curtainImage.getHeight() - this.arrowImage.getHeight() >> 1));
						canvasGraphics.setColor(11387750);
						canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						drawShadowText(canvasGraphics, "选择", 1, screenHeight - 32, 16776960, 0, true, this.font);
						drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
						canvasGraphics.setColor(247, 255, 127);
						canvasGraphics.fillRoundRect(14, screenHeight / 7 + this.curtainImage.getHeight(), screenWidth - 28,
								screenHeight * 6 / 7 - this.curtainImage.getHeight() - 32 - 3, 30, 30);
						canvasGraphics.setColor(164, 180, 138);
						canvasGraphics.drawRoundRect(12, screenHeight / 7 + this.curtainImage.getHeight() - 2, screenWidth - 24,
								screenHeight * 6 / 7 - this.curtainImage.getHeight() - 32 + 1, 30, 30);
						canvasGraphics.drawRoundRect(13, screenHeight / 7 + this.curtainImage.getHeight() - 1, screenWidth - 26,
								screenHeight * 6 / 7 - this.curtainImage.getHeight() - 32 - 1, 30, 30);
						canvasGraphics.drawRoundRect(14, screenHeight / 7 + this.curtainImage.getHeight(), screenWidth - 28,
								screenHeight * 6 / 7 - this.curtainImage.getHeight() - 32 - 3, 30, 30);
						// Both scroll marks bob by up to four pixels as frameCounter runs through
						// its remainders by 5.
						drawSprite(canvasGraphics, this.scrollMarkImage, 1, 2, 0, screenWidth - this.scrollMarkImage.getWidth() >> 1,
								screenHeight / 7 + this.curtainImage.getHeight() - 1 - Math.abs(this.frameCounter % 5));
						drawSprite(canvasGraphics, this.scrollMarkImage, 1, 2, 1, screenWidth - this.scrollMarkImage.getWidth() >> 1,
								screenHeight - 32 - this.scrollMarkImage.getHeight() / 2 + Math.abs(this.frameCounter % 5));
						// A score of exactly 0 shows a notice instead of the text. Otherwise the
						// introduction is clipped to a window eight characters wide and 101 pixels
						// tall, and shifted up 32 pixels per step of scrollOffset.
						if (this.girlScores[this.selectedGirl] == 0) {
							canvasGraphics.setColor(255, 0, 0);
							canvasGraphics.drawString("美女剧情尚未激活",
									screenWidth - this.font.stringWidth("美女剧情尚未激活") >> 1,
									screenHeight / 7 + this.curtainImage.getHeight() + (screenHeight * 6 / 7 - this.curtainImage.getHeight() - 32 - 32 >> 1), 0);
						} else {
							canvasGraphics.setClip((screenWidth - (this.font.stringWidth("美") << 3) >> 1) - 1,
									screenHeight / 7 + this.curtainImage.getHeight() + 6, (this.font.stringWidth("美") << 3) + 1, 101);
							canvasGraphics.setColor(255, 0, 0);
							drawWrappedText(canvasGraphics, girlIntros[this.selectedGirl], screenWidth - (this.font.stringWidth("美") << 3) >> 1,
									screenHeight / 7 + this.curtainImage.getHeight() + 7 - (this.scrollOffset << 5), 8, 32);
							canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
						}
						break;
					case 14: {
						int textX = (screenWidth - 160) / 2;
						int textY = (screenHeight - 20) / 2;
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
						canvasGraphics.setColor(-1);
						canvasGraphics.drawString("欢迎你使用本游戏！", textX, textY, 20);
						break;
					}
					// Gallery: same rule as state 5, but the uncovered area spans the space
					// between both bars. On a 320-pixel screen, 250 points start the cover at 256
					// * 250 / 500 + 32 = 160, with an 8-pixel band drawn there.
					case 15:
						if (this.girlScores[this.selectedGirl] <= 0) {
							canvasGraphics.setColor(5994311);
							canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
							canvasGraphics.setColor(11387750);
							canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						} else if (this.girlScores[this.selectedGirl] >= 500) {
							canvasGraphics.drawImage(this.girlPhotos[this.selectedGirl], 0, 32, 0);
							canvasGraphics.setColor(7111755);
							canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						} else {
							canvasGraphics.drawImage(this.girlPhotos[this.selectedGirl], 0, 32, 0);
							canvasGraphics.setColor(5994311);
							canvasGraphics.fillRect(0, (screenHeight - 64) * this.girlScores[this.selectedGirl] / 500 + 32, screenWidth, screenHeight);
							canvasGraphics.setColor(7111755);
							canvasGraphics.fillRect(0, (screenHeight - 64) * this.girlScores[this.selectedGirl] / 500 + 32, screenWidth, 8);
							canvasGraphics.setColor(11387750);
							canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						}

						canvasGraphics.setColor(7111755);
						canvasGraphics.fillRect(0, 0, screenWidth, 32);
						drawShadowText(canvasGraphics, "《《", Math.abs(this.frameCounter % 5), 0, 10936285, 5766961, true, this.font);
						drawShadowText(canvasGraphics, "》》", screenWidth - this.font.stringWidth("》》") - Math.abs(this.frameCounter % 5), 0, 10936285, 5766961, true, this.font);
						drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
						canvasGraphics.setColor(0);
						drawShadowText(canvasGraphics, girlNames[this.selectedGirl],
								screenWidth - this.font.stringWidth(girlNames[this.selectedGirl]) >> 1, 0, 0, 16776960, true, this.font);
						break;
					case 16:
						drawBackground(canvasGraphics, true);
						drawShadowText(canvasGraphics, "是否开启音乐", screenWidth - this.font.stringWidth("是否开启音乐") >> 1, screenHeight >> 1, 0, 16776960, true, this.font);
						drawShadowText(canvasGraphics, "是", 1, screenHeight - 32, 16776960, 0, true, this.font);
						drawShadowText(canvasGraphics, "否", screenWidth - this.font.charWidth('关') - 1, screenHeight - 32, 16776960, 0, true, this.font);
						break;
					// Help: helpPage picks the image and helpFlip the part of it shown through a
					// window 161 pixels tall starting at y 78. The scroll mark points toward the
					// part not shown.
					case 17:
						canvasGraphics.setColor(15073226);
						canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
						canvasGraphics.setColor(11387750);
						canvasGraphics.fillRect(0, 0, screenWidth, 32);
						switch (this.helpPage) {
							case 0:
								drawShadowText(canvasGraphics, "》》", screenWidth - this.font.stringWidth("》》") - Math.abs(this.frameCounter % 5), 0, 10936285, 5766961, true, this.font);
								drawShadowText(canvasGraphics, "游戏按键说明", screenWidth - this.font.stringWidth("键") * 6 >> 1, 42, 0, 5766961, true, this.font);
								if (this.helpFlip) {
									canvasGraphics.setColor(11387750);
									canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
									drawSprite(canvasGraphics, this.scrollMarkImage, 1, 2, 0, screenWidth - this.scrollMarkImage.getWidth() >> 1, 3 + Math.abs(this.frameCounter % 5));
									canvasGraphics.setClip(0, 78, screenWidth, 161);
									// When flipped, the image's bottom edge is placed at y 253, so
									// its lower part falls into the window.
									canvasGraphics.drawImage(this.help1Image, screenWidth - this.help1Image.getWidth() >> 1, 253 - this.help1Image.getHeight(), 0);
								} else {
									canvasGraphics.setColor(11387750);
									canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
									drawSprite(canvasGraphics, this.scrollMarkImage, 1, 2, 1, screenWidth - this.scrollMarkImage.getWidth() >> 1, screenHeight - 13 - Math.abs(this.frameCounter % 5));
									canvasGraphics.setClip(0, 78, screenWidth, 161);
									canvasGraphics.drawImage(this.help1Image, screenWidth - this.help1Image.getWidth() >> 1, 64, 0);
								}

								canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
								break;
							case 1:
								drawShadowText(canvasGraphics, "《《", Math.abs(this.frameCounter % 5), 0, 10936285, 5766961, true, this.font);
								drawShadowText(canvasGraphics, "道具使用说明", screenWidth - this.font.stringWidth("键") * 6 >> 1, 42, 0, 5766961, true, this.font);
								if (this.helpFlip) {
									canvasGraphics.setColor(11387750);
									canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
									drawSprite(canvasGraphics, this.scrollMarkImage, 1, 2, 0, screenWidth - this.scrollMarkImage.getWidth() >> 1, 3 + Math.abs(this.frameCounter % 5));
									canvasGraphics.setClip(0, 78, screenWidth, 161);
									canvasGraphics.drawImage(this.help2Image, screenWidth - this.help2Image.getWidth() >> 1, 239 - this.help2Image.getHeight(), 0);
								} else {
									canvasGraphics.setColor(11387750);
									canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
									drawSprite(canvasGraphics, this.scrollMarkImage, 1, 2, 1, screenWidth - this.scrollMarkImage.getWidth() >> 1, screenHeight - 13 - Math.abs(this.frameCounter % 5));
									canvasGraphics.setClip(0, 78, screenWidth, 161);
									canvasGraphics.drawImage(this.help2Image, screenWidth - this.help2Image.getWidth() >> 1, 74, 0);
								}

								canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
								break;
							default:
								break;
						}
						drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
						break;
					case 101:
						this.drawGameMenu(this.bufferGraphics);
						break;
					case 102:
						this.drawGame(this.bufferGraphics);
						this.drawDealMenu(this.bufferGraphics);
						break;
					// Tool prompt before bidding: toolStep 0 offers the swap tool, and steps 1 and
					// 2 offer the multiply tool with two and one uses left.
					case 103:
						this.drawGame(this.bufferGraphics);
						switch (this.toolStep) {
							case 0:
								drawShadowText(canvasGraphics, "偷梁换柱", screenWidth - 104 >> 1, (screenHeight << 1) / 3 - 18, 16776960, 0, true, this.font);
								break;
							case 1:
								drawShadowText(canvasGraphics, "剩余使用次数：2", screenWidth - this.font.stringWidth("剩余使用次数：2") >> 1, (screenHeight << 1) / 3 - 40 - 32, 16711680, -1, true, this.font);
								drawShadowText(canvasGraphics, "推波助澜", screenWidth - 104 >> 1, (screenHeight << 1) / 3 - 18, 16776960, 0, true, this.font);
								break;
							case 2:
								drawShadowText(canvasGraphics, "剩余使用次数：1", screenWidth - this.font.stringWidth("剩余使用次数：2") >> 1, (screenHeight << 1) / 3 - 40 - 32, 16711680, -1, true, this.font);
								drawShadowText(canvasGraphics, "推波助澜", screenWidth - 104 >> 1, (screenHeight << 1) / 3 - 18, 16776960, 0, true, this.font);
								break;
							default:
								break;
						}
						break;
					// The score shown is baseScore, doubled when the human seat was landlord. It
					// is negated unless the human seat or its partner (held in prev) has emptied a
					// hand. With baseScore 3 and a losing human landlord, it shows -6.
					case 105: {
						this.drawGame(this.bufferGraphics);
						int score = this.landlord == this.players[1] ? this.baseScore << 1 : this.baseScore;
						Tile partner = this.players[1].prev;
						canvasGraphics.setColor(7781776);
						canvasGraphics.fillRect(0, screenHeight - 128, screenWidth, 96);
						drawShadowText(canvasGraphics, "总积分", screenWidth - 96 >> 1, screenHeight - 96, 16776960, 0, true, this.font);
						drawShadowText(canvasGraphics, Integer.toString(this.girlScores[this.selectedGirl]), (screenWidth - 72 >> 1) + 48 + 12, screenHeight - 96, 0, 655334, true, this.font);
						drawShadowText(canvasGraphics, "积分", screenWidth - 96 >> 1, screenHeight - 64, 16776960, 0, true, this.font);
						if (!this.players[1].isFinished() && (partner == null || !partner.isFinished())) {
							score = -score;
						}

						drawShadowText(canvasGraphics, Integer.toString(score), (screenWidth - 72 >> 1) + 48 + 12, screenHeight - 64, 0, 655334, true, this.font);
						// A human landlord wins only with an empty own hand. As a non-landlord,
						// the human seat also wins when the left seat, its partner here, has
						// emptied its hand.
						if (this.landlord == this.players[1]) {
							if (this.players[1].board.getCardCount() == 0) {
								drawShadowText(canvasGraphics, "胜利", screenWidth - (this.font.charWidth('胜') << 1) >> 1, screenHeight - 128, 16711680, -1, true, this.font);
							} else {
								drawShadowText(canvasGraphics, "失败", screenWidth - (this.font.charWidth('胜') << 1) >> 1, screenHeight - 128, 255, -1, true, this.font);
							}
						} else if (this.players[1].board.getCardCount() == 0 || this.players[1].prev.board.getCardCount() == 0) {
							drawShadowText(canvasGraphics, "胜利", screenWidth - (this.font.charWidth('胜') << 1) >> 1, screenHeight - 128, 16711680, -1, true, this.font);
						} else {
							drawShadowText(canvasGraphics, "失败", screenWidth - (this.font.charWidth('胜') << 1) >> 1, screenHeight - 128, 255, -1, true, this.font);
						}
						break;
					}
					case 106:
						this.drawGame(this.bufferGraphics);
						canvasGraphics.setColor(7781776);
						canvasGraphics.fillRect(0, screenHeight - 32 - 54, screenWidth, 54);
						drawShadowText(canvasGraphics, "是否退出游戏？", screenWidth - this.font.stringWidth("是否退出游戏?") >> 1, screenHeight - 32 - 39 + 2, 0, 16776960, true, this.font);
						break;
					// textOffset grows by two per frame, so the credits rise from the bottom edge
					// two pixels per frame.
					case 107: {
						canvasGraphics.setFont(this.font);
						canvasGraphics.setColor(15073226);
						canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
						this.textOffset += 2;
						canvasGraphics.setColor(255, 0, 0);
						// the credits text sits between the first "#" and the next one
						String source = this.creditsText;
						String endMark = "#";
						String startMark = "#";
						String section;
						int start = source.indexOf(startMark);
						if (start == -1) {
							section = "";
						} else {
							int from = start + startMark.length();
							// The search for the closing mark starts one character past the start
							// of the text, and a missing closing mark takes the rest of the
							// string. With "a#xyz#b", the opening mark is at 1, the text starts at
							// 2 and the closing mark is found at 5, giving "xyz".
							int end = source.indexOf(endMark, from + 1);
							if (end == -1) {
								end = source.length();
							}

							section = source.substring(from, end);
						}

						// Nine characters per row, centred using the width of nine wide
						// characters.
						drawWrappedText(canvasGraphics, section, screenWidth - 9 * this.font.charWidth('用') >> 1, screenHeight - this.textScale * this.textOffset, 9, 32);
						canvasGraphics.setColor(11387750);
						canvasGraphics.fillRect(0, 0, screenWidth, 32);
						canvasGraphics.setColor(11387750);
						canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
						drawShadowText(canvasGraphics, "继续", 1, screenHeight - 32, 16776960, 0, true, this.font);
						break;
					}
					// Purchase result: for a tool it shows the item and its new count; for any
					// other actionType it shows only a message.
					case 109:
						drawBackground(canvasGraphics, true);
						if (actionType < 5) {
							drawShadowText(canvasGraphics, "", screenWidth - this.font.stringWidth("") >> 1, screenHeight - this.font.stringWidth("买") * 3 >> 1, 16776960, 0, true, this.font);
							drawShadowText(canvasGraphics, "当前" + this.itemNames[actionType], screenWidth - this.font.stringWidth("当前" + this.itemNames[actionType]) >> 1,
									(screenHeight - this.font.stringWidth("买") * 3 >> 1) + 32, 16776960, 0, true, this.font);
							drawShadowText(canvasGraphics, "数量:" + toolCounts[actionType], screenWidth - this.font.stringWidth("数量数量数量") >> 1,
									(screenHeight - this.font.stringWidth("买") * 3 >> 1) + 64, 16776960, 0, true, this.font);
						} else {
							drawShadowText(canvasGraphics, "马上进入游戏！", screenWidth - this.font.stringWidth("") >> 1,
									screenHeight - this.font.stringWidth("买") * 3 >> 1, 16776960, 0, true, this.font);
						}

						drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
						break;
					// With a see tool left, both other hands are drawn with extra width in the
					// upper panel. The key handler has moved the right seat to the left side, and
					// its hand is drawn 20 pixels lower still.
					case 110:
						this.drawGame(this.bufferGraphics);
						if (toolCounts[1] > 0) {
							canvasGraphics.setColor(7781776);
							canvasGraphics.fillRect(0, 32, screenWidth, 131);
							drawShadowText(canvasGraphics, girlNames[this.pickedGirl], screenWidth - this.font.stringWidth(girlNames[this.pickedGirl]) >> 1, 35, 0, 16776960, true, this.font);
							drawShadowText(canvasGraphics, girlNames[this.opponentGirl], screenWidth - this.font.stringWidth(girlNames[this.opponentGirl]) >> 1, 139, 0, 16776960, true, this.font);
							Tile tile = this.players[0];
							tile.board.drawHand(canvasGraphics, tile.isComputer(), tile.isComputer(), tile.x, tile.y, tile.maxWidth + 200, tile.maxHeight, false);
							tile = this.players[2];
							tile.board.drawHand(canvasGraphics, tile.isComputer(), tile.isComputer(), tile.x, tile.y + 20, tile.maxWidth + 200, tile.maxHeight + 20, false);
						} else {
							this.repaint();
						}
						break;
					// Offer: the description for actionType, with the yes and no labels over the
					// soft keys.
					case 112:
						drawBackground(canvasGraphics, false);
						canvasGraphics.setColor(16711680);
						drawWrappedText(canvasGraphics, itemDescriptions[actionType], screenWidth - this.font.charWidth('疯') * 9 >> 1, 0, 9, 32);
						drawShadowText(canvasGraphics, "是", 1, screenHeight - 32, 16776960, 0, true, this.font);
						drawShadowText(canvasGraphics, "否", screenWidth - this.font.charWidth('回') - 1, screenHeight - 32, 16776960, 0, true, this.font);
						break;
					case 1012:
						this.drawToolList(this.bufferGraphics);
						break;
					case 1013:
						this.drawShop(this.bufferGraphics);
						break;
					default:
						break;
				}
			}

			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is copied with its corner
			// at the origin.
			screenGraphics.drawImage(this.canvasBuffer, 0, 0, 20);
		} catch (Exception ex) {
		}

	}

	/**
	 * Each pass repaints synchronously, sleeps 20 ms, performs the step for the current state,
	 * then sleeps 100 ms, so computer turns and bids advance at most once per pass. The loop
	 * returns only after stop.
	 */
	public final void run() {
		while (true) {
			if (this.stopped) {
				return;
			}

			this.repaint();
			this.serviceRepaints();

			try {
				Thread.sleep(20L);
			} catch (Exception ex) {
			}

			// When both other seats have passed since the last play, the trick is cleared. If the
			// seat holding the lead has already finished, the lead moves to its prev link.
			if (this.state == 2) {
				if (CardHand.othersPassed(this.table)) {
					this.table.clear();

					if (this.table.cursor.isFinished()) {
						this.table.cursor = this.table.cursor.prev;
					}
				}

				Tile current = this.table.cursor;
				// A computer seat plays its chosen cards only when they beat the table, and passes
				// otherwise. settleRound may end the round by setting state 105, and then the turn
				// is not advanced. For the human seat only idleTicks grows here; keyPressed makes
				// its moves.
				if (current.isComputer()) {
					byte[][] play = CardHand.choosePlay(this.table, current);
					if (play != null && CardHand.canBeat(this.table, play)) {
						current.takeTurn(this.table, play);
					} else {
						current.pass(this.table);
					}

					this.settleRound();
					current.idleTicks = 0;
					if (this.state != 105) {
						this.table.nextTurn();
					}
				} else {
					++current.idleTicks;
				}
			} else if (this.state == 4) {
				// startPlaying is tried first; a true result means bidding had already ended, and
				// play begins on the next pass.
				if (this.currentBidder.isComputer()) {
					if (this.startPlaying()) {
						continue;
					}

					byte[][] counts = this.currentBidder.board.snapshot();

					// judge the hand as if the kitty were already in it
					for (int i = 0; i < this.kitty.length; ++i) {
						// A kitty code c counts as suit c % 4 and rank faceRank[c / 4 + 1]; code
						// 10 becomes suit 2 with faceRank[3].
						CardHand.addCardTo(counts, this.kitty[i] % 4, CardHand.faceRank[this.kitty[i] / 4 + 1]);
					}

					// The number of cards of ranks 15, 16 and 17 decides the bid. Four or more
					// bids 3. Three bids 2 if the current bid is below 2. Otherwise, a
					// bestPlayCost result below 9 raises the bid by one if it is below 2. For
					// example, two cards of rank 15, one of 16 and one of 17 make four and bid 3.
					if (CardHand.countRank(counts, 16) + CardHand.countRank(counts, 17) + CardHand.countRank(counts, 15) >= 4) {
						this.bidLevel = 3;
						this.bidder = this.currentBidder;
					} else if (CardHand.countRank(counts, 16) + CardHand.countRank(counts, 17) + CardHand.countRank(counts, 15) >= 3 && this.bidLevel < 2) {
						this.bidLevel = 2;
						this.bidder = this.currentBidder;
					} else {
						if (CardHand.bestPlayCost(counts, new byte[15][4][16], 0) < 9 && this.bidLevel < 2) {
							++this.bidLevel;
							this.bidder = this.currentBidder;
						}
					}

					// The turn moves on, and startPlaying checks again whether the round of bids
					// is complete.
					this.currentBidder = this.currentBidder.next;
					this.startPlaying();
					System.gc();
				}
			} else if (this.state == 18) {
				// Saved data is read first; then any old round is cleared.
				this.host.loadState();
				// A first girl with 0 points becomes -1. The selection screen treats that as
				// activated because it only refuses exactly 0, and settleRound raises negative
				// scores to 0 before adding.
				if (this.girlScores[0] == 0) {
					this.girlScores[0]--;
				}

				this.gcKeepState();
				this.resetGame();
				this.repaint();
				System.gc();
				// The bar drawn by drawLoading is progress / divisor pixels wide. On the first
				// load the first such call has progress 1000, giving 1000 / 166 = 6 pixels.
				int progress = 0;
				int divisor;
				if (this.players == null) {
					divisor = 166;
				} else {
					divisor = 163;
				}

				this.drawLoading(0);
				int nextState;
				// Seats are created only on the first load, which then continues to the title
				// screen; later loads reuse them and continue to the main menu.
				if (this.players == null) {
					this.players = new Tile[3];
					this.hands = new CardHand[3];
					this.table = new PageCache();
					this.players[0] = new Tile("", 1, this, -1);
					// hands[i] refers to the same board as players[i], so the deal can fill a seat
					// by its index.
					this.hands[0] = this.players[0].board;
					progress += 200;
					this.drawLoading(1);
					this.players[1] = new Tile("", 0, this, 0);
					this.hands[1] = this.players[1].board;
					progress += 200;
					this.drawLoading(2);
					this.players[2] = new Tile("", 1, this, 1);
					this.hands[2] = this.players[2].board;
					progress += 200;
					this.drawLoading(3);
					nextState = 11;
				} else {
					nextState = 12;
				}

				int bubbleTop = screenHeight - 152 - 35;

				// next forms the ring 0, 1, 2, 0 along which turns and bids pass.
				for (int i = 0; i < this.players.length; ++i) {
					this.players[i].next = this.players[(i + 1) % this.players.length];
				}

				// Seat areas and play bubbles; the human seat spans the bottom, above the soft-key
				// bar.
				this.players[0].setBounds(10, 40, 34, 80);
				this.players[0].setBubbleBounds(38, bubbleTop + 2 + 38 + 8 - 25, screenWidth - 72 - 4, 46);
				this.players[1].setBounds(1, screenHeight - 38 - 32 - 5, screenWidth + 11, 42);
				this.players[1].setBubbleBounds(1, bubbleTop + 3 + 92 - 25, (screenWidth >> 1) + 33, 46);
				this.players[2].setBounds(screenWidth - 30 - 5, 20, 34, 80);
				this.players[2].setBubbleBounds(38, bubbleTop + 2 + 38 + 8 - 25, screenWidth - 72 - 4, 46);
				progress += 200;
				this.value = loadImage("/value.png");
				progress += 200;
				this.drawLoading(progress / divisor);
				this.flower = loadImage("/flower.png");
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);

				for (int i = 0; i < 3; ++i) {
					progress += 200;
					this.drawLoading(progress / divisor);
				}

				progress += 200;
				this.drawLoading(progress / divisor);

				for (int i = 0; i < 3; ++i) {
					progress += 200;
					this.drawLoading(progress / divisor);
				}

				for (int i = 0; i < 6; ++i) {
					progress += 200;
					this.drawLoading(progress / divisor);
				}

				for (int i = 0; i < 3; ++i) {
					progress += 200;
					this.drawLoading(progress / divisor);
				}

				// compose each card face from the suit sheet and the value sheet
				for (int suit = 0; suit <= 3; ++suit) {
					for (int rank = 0; rank <= 12; ++rank) {
						// Only missing faces are composed, so a later reload keeps the faces
						// already built. Each face is 30 by 38 pixels, with the suit mark taken as
						// frame suit of a four-frame strip and the value taken from a 13 by 2
						// sheet. Suits 1 and 3 use frame rank - 2, or rank + 11 for ranks 0 and 1;
						// suits 0 and 2 use rank + 11, or rank + 24 for ranks 0 and 1. So suit 1
						// rank 0 uses frame 11, and suit 0 rank 5 uses frame 16.
						if (CardHand.cardImages[suit][rank] == null) {
							CardHand.cardImages[suit][rank] = Image.createImage(30, 38);
							Graphics cardGraphics = CardHand.cardImages[suit][rank].getGraphics();
							switch (suit) {
								case 0:
									drawSprite(cardGraphics, this.flower, 4, 1, 0, 0, 0);
									break;
								case 1:
									drawSprite(cardGraphics, this.flower, 4, 1, 1, 0, 0);
									break;
								case 2:
									drawSprite(cardGraphics, this.flower, 4, 1, 2, 0, 0);
									break;
								case 3:
									drawSprite(cardGraphics, this.flower, 4, 1, 3, 0, 0);
									break;
								default:
									break;
							}

							if (suit != 0 && suit != 2) {
								if (rank >= 2) {
									drawSprite(cardGraphics, this.value, 13, 2, rank - 2, 2, 2);
								} else {
									drawSprite(cardGraphics, this.value, 13, 2, rank + 11, 2, 2);
								}
							} else if (rank < 2) {
								drawSprite(cardGraphics, this.value, 13, 2, rank + 24, 2, 2);
							} else {
								drawSprite(cardGraphics, this.value, 13, 2, rank + 11, 2, 2);
							}

							progress += 200;
							this.drawLoading(progress / divisor);
						}
					}
				}

				// Three faces come from files instead of being composed: columns 13 and 14 of suit
				// 0 and column 14 of suit 3.
				CardHand.cardImages[0][13] = loadImage("/013.png");
				progress += 200;
				this.drawLoading(progress / divisor);
				CardHand.cardImages[0][14] = loadImage("/014.png");
				progress += 200;
				this.drawLoading(progress / divisor);
				CardHand.cardImages[3][14] = loadImage("/314.png");
				progress += 200;
				this.drawLoading(progress / divisor);

				for (int i = 0; i < 6; ++i) {
					progress += 200;
					this.drawLoading(progress / divisor);
					progress += 200;
					this.drawLoading(progress / divisor);
					progress += 200;
					this.drawLoading(progress / divisor);
				}

				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);

				for (int i = 0; i < 8; ++i) {
					progress += 200;
					this.drawLoading(progress / divisor);
				}

				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				progress += 200;
				this.drawLoading(progress / divisor);
				// The next state is set last, so no other state runs before the seats and card
				// faces exist.
				this.state = nextState;
				this.loaded = true;
			} else if (this.state == 7) {
				// Codes 0 to 53 in order. Each pick takes deck[pick] and moves the last undealt
				// code into its slot, which keeps exactly the undealt codes in deck[0 .. remaining
				// - 1].
				int[] deck = new int[54];

				for (int i = 0; i < deck.length; ++i) {
					deck[i] = i % 54;
				}

				CardHand.spacing = 2;
				int remaining = deck.length;
				int seat = 0;

				// 51 cards are dealt, 17 per seat, and the three left in deck[0..2] become the
				// kitty.
				while (remaining > 3) {
					if (this.swapDeal) {
						// swap tool: the human seat receives whole ranks picked beforehand
						switch (this.dealPhase) {
							case 0: {
								// nextInt may be negative, so its remainder is shifted into 0 ..
								// remaining - 1; -7 % 10 is -7, which is corrected to 3.
								int pick = this.random.nextInt() % remaining;
								if (pick < 0) {
									pick += remaining;
								}

								// Code 53 becomes rank 17 and code 52 rank 16, both in suit 0. Any
								// other code c becomes suit c % 4 and rank faceRank[c / 4 + 1].
								if (deck[pick] == 53) {
									this.hands[0].addCard(0, 17);
									this.dealtCount++;
								} else if (deck[pick] == 52) {
									this.hands[0].addCard(0, 16);
									this.dealtCount++;
								} else {
									this.hands[0].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
									this.dealtCount++;
								}

								remaining--;
								deck[pick] = deck[remaining];
								// After 17 cards the left seat is done, and the right seat is
								// served next.
								if (this.dealtCount >= 17) {
									this.dealtCount = 0;
									this.dealPhase = 2;
								}
								continue;
							}
							case 1:
								switch (this.dealSubPhase) {
									case 0:
										// Each chosen index r gives the block starting at (r - 1)
										// * 4; index 3 reads the codes in slots 8 to 11. Each
										// removal refills its slot from the end of the live part,
										// as random picks do.
										for (int i = 0; i < this.selectedTotal; ++i) {
											int base = this.swapRanks[i] - 1 << 2;
											this.hands[1].addCard(deck[base] % 4, CardHand.faceRank[deck[base] / 4 + 1]);
											remaining--;
											deck[base] = deck[remaining];
											this.hands[1].addCard(deck[base + 1] % 4, CardHand.faceRank[deck[base + 1] / 4 + 1]);
											remaining--;
											deck[base + 1] = deck[remaining];
											this.hands[1].addCard(deck[base + 2] % 4, CardHand.faceRank[deck[base + 2] / 4 + 1]);
											remaining--;
											deck[base + 2] = deck[remaining];
											this.hands[1].addCard(deck[base + 3] % 4, CardHand.faceRank[deck[base + 3] / 4 + 1]);
											remaining--;
											deck[base + 3] = deck[remaining];
										}

										// The counter grows by four per chosen index, so the
										// random fill stops when the seat has 17 cards in total.
										this.dealtCount += 4 * this.selectedTotal;
										this.dealSubPhase = 1;
										continue;
									case 1: {
										int pick = this.random.nextInt() % remaining;
										if (pick < 0) {
											pick += remaining;
										}

										if (deck[pick] == 53) {
											this.hands[1].addCard(0, 17);
											this.dealtCount++;
										} else if (deck[pick] == 52) {
											this.hands[1].addCard(0, 16);
											this.dealtCount++;
										} else {
											this.hands[1].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
											this.dealtCount++;
										}

										remaining--;
										deck[pick] = deck[remaining];
										// Once the human seat has 17 cards, the swap choice is
										// cleared so that a later swap starts empty, and the left
										// seat is served next.
										if (this.dealtCount >= 17) {
											this.selectedCount = 0;
											this.selectedTotal = 0;
											this.dealtCount = 0;
											this.dealPhase = 0;
											this.dealSubPhase = 0;
										}
										continue;
									}
									default:
										continue;
								}
							case 2: {
								int pick = this.random.nextInt() % remaining;
								if (pick < 0) {
									pick += remaining;
								}

								if (deck[pick] == 53) {
									this.hands[2].addCard(0, 17);
									this.dealtCount++;
								} else if (deck[pick] == 52) {
									this.hands[2].addCard(0, 16);
									this.dealtCount++;
								} else {
									this.hands[2].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
									this.dealtCount++;
								}

								remaining--;
								deck[pick] = deck[remaining];
								if (this.dealtCount >= 17) {
									this.dealPhase = 1;
									this.dealtCount = 0;
								}
								continue;
							}
							default:
								continue;
						}
					}

					if (this.goodDeal) {
						// good-hand deal: the human seat starts with four cards of one random rank
						switch (this.dealPhase) {
							case 0: {
								int pick = this.random.nextInt() % remaining;
								if (pick < 0) {
									pick += remaining;
								}

								if (deck[pick] == 53) {
									this.hands[0].addCard(0, 17);
									this.dealtCount++;
								} else if (deck[pick] == 52) {
									this.hands[0].addCard(0, 16);
									this.dealtCount++;
								} else {
									this.hands[0].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
									this.dealtCount++;
								}

								remaining--;
								deck[pick] = deck[remaining];
								if (this.dealtCount >= 17) {
									this.dealtCount = 0;
									this.dealPhase = 2;
								}
								continue;
							}
							case 1:
								switch (this.dealSubPhase) {
									case 0:
										try {
											// The unsigned shift keeps the value non-negative, %
											// 11 gives 0 to 10, and << 2 gives slot 0, 4, ... 40.
											// While the deck is still in its starting order, as it
											// is when the human seat is served first, those four
											// codes share c / 4 and so share one rank; a roll of 3
											// gives slots 12 to 15.
											this.randomSlot = (this.random.nextInt() >>> 1) % 11 << 2;
											this.hands[1].addCard(deck[this.randomSlot] % 4, CardHand.faceRank[deck[this.randomSlot] / 4 + 1]);
											int slot = this.randomSlot;
											remaining--;
											deck[slot] = deck[remaining];
											this.hands[1].addCard(deck[this.randomSlot + 1] % 4, CardHand.faceRank[deck[this.randomSlot + 1] / 4 + 1]);
											slot = this.randomSlot + 1;
											remaining--;
											deck[slot] = deck[remaining];
											this.hands[1].addCard(deck[this.randomSlot + 2] % 4, CardHand.faceRank[deck[this.randomSlot + 2] / 4 + 1]);
											slot = this.randomSlot + 2;
											remaining--;
											deck[slot] = deck[remaining];
											this.hands[1].addCard(deck[this.randomSlot + 3] % 4, CardHand.faceRank[deck[this.randomSlot + 3] / 4 + 1]);
											slot = this.randomSlot + 3;
											remaining--;
											deck[slot] = deck[remaining];
										} catch (Exception ex) {
										}

										this.dealtCount += 4;
										this.dealSubPhase = 1;
										continue;
									case 1: {
										int pick = this.random.nextInt() % remaining;
										if (pick < 0) {
											pick += remaining;
										}

										if (deck[pick] == 53) {
											this.hands[1].addCard(0, 17);
											this.dealtCount++;
										} else if (deck[pick] == 52) {
											this.hands[1].addCard(0, 16);
											this.dealtCount++;
										} else {
											this.hands[1].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
											this.dealtCount++;
										}

										remaining--;
										deck[pick] = deck[remaining];
										if (this.dealtCount >= 17) {
											this.dealtCount = 0;
											this.dealPhase = 0;
											this.dealSubPhase = 0;
										}
										continue;
									}
									default:
										continue;
								}
							case 2: {
								int pick = this.random.nextInt() % remaining;
								if (pick < 0) {
									pick += remaining;
								}

								if (deck[pick] == 53) {
									this.hands[2].addCard(0, 17);
									this.dealtCount++;
								} else if (deck[pick] == 52) {
									this.hands[2].addCard(0, 16);
									this.dealtCount++;
								} else {
									this.hands[2].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
									this.dealtCount++;
								}

								remaining--;
								deck[pick] = deck[remaining];
								if (this.dealtCount >= 17) {
									this.dealPhase = 1;
									this.dealtCount = 0;
								}
								continue;
							}
							default:
								continue;
						}
					}

					// Plain deal: one random card at a time to seats 0, 1 and 2 in turn.
					int pick = this.random.nextInt() % remaining;
					if (pick < 0) {
						pick += remaining;
					}

					if (deck[pick] == 53) {
						this.hands[seat].addCard(0, 17);
					} else if (deck[pick] == 52) {
						this.hands[seat].addCard(0, 16);
					} else {
						this.hands[seat].addCard(deck[pick] % 4, CardHand.faceRank[deck[pick] / 4 + 1]);
					}

					--remaining;
					deck[pick] = deck[remaining];
					++seat;
					seat %= this.hands.length;
				}

				// 45 fly-in steps are drawn over a snapshot of the table; then the hands spread
				// out as spacing grows from 2 to 9.
				CardHand.cardStep = 0;
				this.drawGame(this.backgroundGraphics);

				while (CardHand.cardStep < 45) {
					++CardHand.cardStep;
					this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
					this.drawTable(this.bufferGraphics, false);
					this.repaint();
					this.serviceRepaints();
				}

				System.gc();

				while (CardHand.spacing < 9) {
					++CardHand.spacing;
					this.drawGame(this.bufferGraphics);
					this.drawTable(this.bufferGraphics, false);
					this.repaint();
					this.serviceRepaints();
				}

				// The three codes left undealt in deck[0..2].
				this.kitty = new int[3];
				this.kitty[0] = deck[0];
				this.kitty[1] = deck[1];
				this.kitty[2] = deck[2];
				this.currentBidder = this.players[1];
				if (this.tableImage == null) {
					this.tableImage = loadImage("/pai.png");
				}

				// The tool prompt comes before bidding.
				this.state = 103;
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Ends the worker loop; the pass already running still completes.
	 */
	public final void stop() {
		this.stopped = true;
	}

	/**
	 * Runs a collection with state 10, so a paint arriving in the meantime only copies the buffer;
	 * then restores the state.
	 */
	private void gcKeepState() {
		int saved = this.state;
		this.state = 10;
		System.gc();
		this.state = saved;
	}

	/**
	 * Clears a round: the trick, bid, stake, partner links, hands, labels and kitty. Used before
	 * each deal and during loading; the seats themselves are kept.
	 */
	private void resetGame() {
		if (this.table != null) {
			this.table.cursor = null;
			this.table.clear();
		}

		this.bidLevel = 0;
		this.baseScore = 0;
		this.fadeFrames = 0;
		this.bidder = this.currentBidder = null;
		if (this.players != null) {
			for (int i = 0; i < this.players.length; ++i) {
				this.players[i].prev = null;
				this.players[i].board.reset();
				this.hands[i].cursor = 0;
				this.players[i].label = "";
				this.players[i].alignment = 0;
			}
		}

		this.kitty = null;
		CardHand.cardStep = 0;
		CardHand.flyingIndex = 0;
		System.gc();
	}

	/**
	 * Prepares a new round and opens the deal menu. frameIndex is the girl index plus one because
	 * 0 is given to the human seat, and charImages is read with frameIndex - 1.
	 */
	private void startDeal() {
		this.resetGame();
		this.gcKeepState();
		this.players[1].label = "尚劲";
		this.players[1].frameIndex = 0;
		this.players[0].label = girlNames[this.pickedGirl];
		this.players[0].frameIndex = this.pickedGirl + 1;

		for (int i = 0; i < 3; ++i) {
			this.hands[i].cursor = 0;
		}

		this.players[2].label = girlNames[this.opponentGirl];
		this.players[2].frameIndex = this.opponentGirl + 1;
		this.state = 102;
	}

	/**
	 * Five 32-pixel buttons 36 pixels apart, starting a third of the way down. The chosen button
	 * is repainted highlighted, and its label is redrawn with a shadow.
	 */
	private void drawMainMenu(Graphics canvasGraphics) {
		this.bufferGraphics.drawImage(this.titleImage, 0, 0, 0);

		for (int i = 0; i < 5; ++i) {
			canvasGraphics.setColor(13366939);
			canvasGraphics.fillRect(screenWidth - 128 >> 1, screenHeight / 3 + i * 36, 128, 32);
			canvasGraphics.setColor(0);
			canvasGraphics.drawRect(screenWidth - 128 >> 1, screenHeight / 3 + i * 36, 128, 32);
		}

		canvasGraphics.setColor(16172963);
		canvasGraphics.fillRect(screenWidth - 128 >> 1, screenHeight / 3 + 36 * this.mainMenuChoice, 128, 32);
		canvasGraphics.setColor(16711680);
		canvasGraphics.drawRect(screenWidth - 128 >> 1, screenHeight / 3 + 36 * this.mainMenuChoice, 128, 32);

		for (int i = 0; i < 5; ++i) {
			canvasGraphics.setColor(0);
			canvasGraphics.drawString(this.mainMenuItems[i], screenWidth - (this.font.charWidth('菜') << 2) >> 1, screenHeight / 3 + i * 36, 0);
		}

		drawShadowText(canvasGraphics, this.mainMenuItems[this.mainMenuChoice],
				screenWidth - (this.font.charWidth('菜') << 2) >> 1, screenHeight / 3 + 36 * this.mainMenuChoice,
				16776960, 0, true, this.font);
	}

	/**
	 * Face up, the kitty is drawn through the human seat's board; otherwise CardHand draws the
	 * card backs.
	 */
	private void drawTable(Graphics g, boolean faceUp) {
		if (faceUp) {
			this.players[1].board.drawKitty(g, this.kitty);
			return;
		}

		CardHand.drawKittyBacks(g);
	}

	/**
	 * Draws the table used by every in-game screen and by the animations. In order: background,
	 * the side seats' card stacks, kitty, human hand, last two plays, stake line, tool counts,
	 * portraits, landlord icon, and finally the soft-key labels for the state.
	 */
	public final void drawGame(Graphics canvasGraphics) {
		try {
			canvasGraphics.setColor(15073226);
			canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
			canvasGraphics.drawImage(this.deskImage, 0, screenHeight - this.deskImage.getHeight() - 32, 0);
			canvasGraphics.setColor(11387750);
			canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);
			// The stacks are hidden while dealing. Each stack slides with its card count n: x
			// offset 38 * (21 - n) / 19 and y 153 - 76 * (21 - n) / 19, so 17 cards give 8 and
			// 137. With 0 cards the clip height is 0 and the stack is not shown.
			if (this.state != 7 && this.state != 102 && this.state != 6) {
				canvasGraphics.setClip(0, 153, this.tableImage.getWidth() >> 1, this.players[0].board.getCardCount() == 0 ? 0 : this.tableImage.getHeight());
				canvasGraphics.drawImage(this.tableImage, 38 * (20 - this.players[0].board.getCardCount() + 1) / 19, 153 - 76 * (20 - this.players[0].board.getCardCount() + 1) / 19, 0);
				canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
				canvasGraphics.setClip(screenWidth - this.tableImage.getWidth() / 2, 153, this.tableImage.getWidth() >> 1, this.players[2].board.getCardCount() == 0 ? 0 : this.tableImage.getHeight());
				canvasGraphics.drawImage(this.tableImage, screenWidth - this.tableImage.getWidth() - 38 * (20 - this.players[2].board.getCardCount() + 1) / 19, 153 - 76 * (20 - this.players[2].board.getCardCount() + 1) / 19, 0);
				canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
				int k = 0;

				// Before a deal, kitty is null; the exception is caught so the rest of the table
				// still draws.
				try {
					for (; k < this.kitty.length; ++k) {
						if (this.kitty[k] == 52) {
							canvasGraphics.drawImage(CardHand.cardImages[0][13], (screenWidth - 92 >> 1) + k * 31, screenHeight / 7 + (this.charImages[this.selectedGirl].getHeight() - 38 >> 1), 0);
						} else if (this.kitty[k] == 53) {
							canvasGraphics.drawImage(CardHand.cardImages[0][14], (screenWidth - 92 >> 1) + k * 31, screenHeight / 7 + (this.charImages[this.selectedGirl].getHeight() - 38 >> 1), 0);
						} else {
							// Codes 52 and 53 have their own images; any other code c uses suit c
							// % 4 and column c / 4.
							canvasGraphics.drawImage(CardHand.cardImages[this.kitty[k] % 4][this.kitty[k] / 4], (screenWidth - 92 >> 1) + k * 31, screenHeight / 7 + (this.charImages[this.selectedGirl].getHeight() - 38 >> 1), 0);
						}
					}
				} catch (Exception ex) {
				}

				Tile seat = this.players[1];
				seat.board.drawHand(canvasGraphics, !seat.isComputer(), !seat.isComputer(), seat.x, seat.y, seat.maxWidth + 200, seat.maxHeight, true);
			}

			// The older play (tail.prev) is drawn first, so the newest lies on top.
			if (this.state != 3) {
				PageCache cache = this.table;
				CacheNode[] nodes = new CacheNode[2];
				nodes[0] = cache.tail;
				if (cache.tail != null) {
					nodes[1] = cache.tail.prev;
				}

				for (int n = 1; n >= 0; --n) {
					if (nodes[n] != null && nodes[n].play != null) {
						Tile player = nodes[n].player;
						byte[][] play = nodes[n].play;
						player.board.drawCountedHand(canvasGraphics, play, player.bubbleX, player.bubbleY, player.bubbleW, player.bubbleH, player == player.game.players[0]);
					}
				}
			}

			drawShadowText(canvasGraphics, "底分:", 1, 1, 0, 16776960, true, this.font);
			drawShadowText(canvasGraphics, Integer.toString(this.bidLevel), this.font.stringWidth("底分："), 0, 4210752, 6881122, true, this.font);
			drawShadowText(canvasGraphics, "倍数:", 96, 0, 0, 16776960, true, this.font);
			// The multiplier is baseScore / bidLevel: a bid of 2 with baseScore 8 shows 4. With no
			// bid yet it shows 0, so no division by zero happens.
			if (this.bidLevel == 0) {
				drawOutlinedText(canvasGraphics, "0", screenWidth - 32, 0, 4210752, 6881122, true, 24, this.font);
			} else {
				drawOutlinedText(canvasGraphics, Integer.toString(this.baseScore / this.bidLevel), screenWidth - 32, 0, 4210752, 6881122, true, 24, this.font);
			}

			// One or two zeros are appended for the multiply-tool uses, matching the factor of ten
			// that settleRound applies only at the end.
			if (this.state != 105) {
				switch (this.zeroCount) {
					case 1:
						drawShadowText(canvasGraphics, "0", screenWidth - 32, 0, 4210752, 6881122, true, this.font);
						break;
					case 2:
						drawShadowText(canvasGraphics, "00", screenWidth - 32, 0, 4210752, 6881122, true, this.font);
						break;
					default:
						break;
				}
			}

			drawSprite(canvasGraphics, this.toolsImage, 6, 1, 0, 0, 36);
			drawShadowText(canvasGraphics, "×", this.toolsImage.getWidth() / 6 + 3, 32, 0, 655334, true, this.font);
			drawShadowText(canvasGraphics, Integer.toString(toolCounts[0]), this.toolsImage.getWidth() / 6 + 32, 32, 0, 655334, true, this.font);
			drawSprite(canvasGraphics, this.toolsImage, 6, 1, 1, screenWidth >> 1, 36);
			drawShadowText(canvasGraphics, "×", this.toolsImage.getWidth() / 6 + 3 + (screenWidth >> 1), 32, 0, 655334, true, this.font);
			drawShadowText(canvasGraphics, Integer.toString(toolCounts[1]), this.toolsImage.getWidth() / 6 + 32 + (screenWidth >> 1), 32, 0, 655334, true, this.font);
			if (this.players[0].board.getCardCount() != 0) {
				drawShadowText(canvasGraphics, Integer.toString(this.players[0].board.getCardCount()), 0, 153, 0, 655334, true, this.font);
			}

			// Portraits are read with frameIndex - 1, as set in startDeal.
			canvasGraphics.drawImage(this.charImages[this.players[0].frameIndex - 1], 0, 64, 0);
			canvasGraphics.setColor(10004372);
			canvasGraphics.drawRoundRect(0, 64, this.charImages[this.selectedGirl].getWidth(), this.charImages[this.selectedGirl].getWidth(), this.charImages[this.selectedGirl].getWidth(), this.charImages[this.selectedGirl].getWidth());
			if (this.players[2].board.getCardCount() != 0) {
				drawShadowText(canvasGraphics, Integer.toString(this.players[2].board.getCardCount()), screenWidth - 32, 153, 0, 655334, true, this.font);
			}

			canvasGraphics.drawImage(this.charImages[this.players[2].frameIndex - 1],
					screenWidth - this.charImages[this.selectedGirl].getWidth(), 64, 0);
			canvasGraphics.drawRoundRect(screenWidth - this.charImages[this.selectedGirl].getWidth(), 64, this.charImages[this.selectedGirl].getWidth(), this.charImages[this.selectedGirl].getWidth(), this.charImages[this.selectedGirl].getWidth(), this.charImages[this.selectedGirl].getWidth());
			if (this.landlordIcon == null) {
				this.landlordIcon = loadImage("/dz_icon.png");
			}

			// The landlord icon appears only once bidding is over.
			if (this.state != 7 && this.state != 102 && this.state != 6 && this.state != 4 && this.state != 103) {
				if (this.landlord == this.players[0]) {
					canvasGraphics.drawImage(this.landlordIcon, 0, 64 + this.charImages[this.selectedGirl].getWidth() - this.landlordIcon.getHeight(), 0);
				}

				if (this.landlord == this.players[1]) {
					canvasGraphics.drawImage(this.landlordIcon, screenWidth - this.landlordIcon.getWidth() >> 1, screenHeight - 32 + (32 - this.landlordIcon.getHeight() >> 1), 0);
				}

				if (this.landlord == this.players[2]) {
					canvasGraphics.drawImage(this.landlordIcon, screenWidth - this.landlordIcon.getWidth(), 64 + this.charImages[this.selectedGirl].getWidth() - this.landlordIcon.getHeight(), 0);
				}

				canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
			}

			switch (this.state) {
				case 3:
					drawShadowText(canvasGraphics, "游戏暂停中……", screenWidth - this.font.stringWidth("游戏暂停中……") >> 1, (screenHeight << 1) / 3 - 55, 0, 16776960, true, this.font);
					drawShadowText(canvasGraphics, "选择", 1, screenHeight - 32, 16776960, 0, true, this.font);
					drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
				case 4:
					drawShadowText(canvasGraphics, "不出", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
				case 6:
				case 7:
				case 102:
					drawShadowText(canvasGraphics, "选择", 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
				default:
					canvasGraphics.setColor(255, 0, 0);
					if (choosingFour && this.table.cursor == this.players[1] && Math.abs(this.frameCounter % 2) > 0) {
						drawShadowText(canvasGraphics, "请选四张牌", screenWidth - this.font.stringWidth("请选四张牌") >> 1, (screenHeight << 1) / 3 - this.font.charWidth('斗') - 18, 16711680, -1, true, this.font);
					}

					drawShadowText(canvasGraphics, "菜单", 1, screenHeight - 32, 16776960, 0, true, this.font);
					drawShadowText(canvasGraphics, "不出", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
				// This case falls through into 106 to add the yes and no labels.
				case 103:
					canvasGraphics.setColor(255, 0, 0);
					drawShadowText(canvasGraphics, "是否使用道具？", screenWidth - this.font.stringWidth("是否使用道具？") >> 1, (screenHeight << 1) / 3 - 40, 0, 16776960, true, this.font);
				case 106:
					drawShadowText(canvasGraphics, "是", 1, screenHeight - 32, 16776960, 0, true, this.font);
					drawShadowText(canvasGraphics, "否", screenWidth - this.font.charWidth('回') - 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
				case 105:
					drawShadowText(canvasGraphics, "继续", 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
				case 110:
					drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
					break;
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Shows the best bid beside the seat that made it. Then it shows one of three things: the
	 * landlord announcement (after a bid of 3, or once the turn is back at the bidder), the name
	 * of the seat to bid, or the human seat's key prompt.
	 */
	private void drawBidInfo(Graphics canvasGraphics) {
		try {
			canvasGraphics.setColor(0, 0, 0);
			if (this.bidder != null) {
				int x;
				int y;
				if (this.bidder == this.players[0]) {
					x = 32;
					y = (screenHeight / 7 << 1) + 10;
				} else if (this.bidder == this.players[1]) {
					x = screenWidth - 43 >> 1;
					y = 228;
				} else {
					x = 138;
					y = (screenHeight / 7 << 1) + 10;
				}

				drawShadowText(canvasGraphics, this.bidLevel + "分", x, y, 6819162, 15971877, true, this.font);
			}

			if (this.bidLevel == 3 || this.bidder == this.currentBidder) {
				canvasGraphics.setColor(0);
				// This runs on every frame while shown. playMusic keeps the existing player when
				// the track is unchanged and only starts it again.
				this.playMusic(2);
				String text = this.bidder.label + "做地主";
				canvasGraphics.drawString(text, screenWidth / 2 - canvasGraphics.getFont().stringWidth(text) / 2, screenHeight / 2 - canvasGraphics.getFont().getHeight() / 2, 20);
			} else if (this.currentBidder != this.players[1]) {
				canvasGraphics.setColor(0);
				String text = this.currentBidder.label + "  叫分";
				canvasGraphics.drawString(text, screenWidth / 2 - canvasGraphics.getFont().stringWidth(text) / 2, screenHeight / 2 - canvasGraphics.getFont().getHeight() / 2, 20);
			} else {
				drawShadowText(canvasGraphics, "1/2/3键出分，", screenWidth - this.font.stringWidth("1/2/3键叫分，") >> 1, (screenHeight << 1) / 3 - this.font.charWidth('者') - 9 - 18, 0, 16776960, true, this.font);
				drawShadowText(canvasGraphics, "右软键不出分", screenWidth - this.font.stringWidth("右软键不出分") >> 1, (screenHeight << 1) / 3 + 2 - 9 - 18, 0, 16776960, true, this.font);
				canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Resource names are relative to /res. A failure returns null, which callers store as it is.
	 */
	private static Image loadImage(String name) {
		Image image = null;

		try {
			image = Image.createImage("/res" + name);
		} catch (Exception ex) {
		}

		return image;
	}

	private static void drawBackground(Graphics g, boolean withTopBar) {
		g.setColor(15073226);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (withTopBar) {
			g.setColor(11387750);
			g.fillRect(0, 0, screenWidth, 32);
		}

		g.setColor(11387750);
		g.fillRect(0, screenHeight - 32, screenWidth, 32);
	}

	/**
	 * Once any seat has emptied its hand, this computes the stake, records points through the host
	 * and the selected girl's score, shows the result and plays the win or loss tune. The winner
	 * is the first finished seat in seat order.
	 */
	private void settleRound() {
		if (CardHand.anyFinished(this.players)) {
			Tile winner = null;

			for (int i = 0; i < this.players.length; ++i) {
				if (this.players[i].isFinished()) {
					winner = this.players[i];
					break;
				}
			}

			// Each multiply-tool use scales the stake by ten: 3 with zeroCount 2 becomes 300.
			for (int i = 0; i < this.zeroCount; ++i) {
				this.baseScore *= 10;
			}

			// nobody else played a card: the score is doubled
			if (winner.next.board.getCardCount() == 17 && winner.next.next.board.getCardCount() == 17) {
				this.doubleBase();
			}

			// humanGain is the stake, doubled for a landlord winner. nextGain and afterNextGain
			// give the seat after the winner, and the one after that, +stake when it is the
			// winner's partner, -2 × stake when it is the landlord, and -stake otherwise.
			int humanGain = winner == this.landlord ? 2 * this.baseScore : this.baseScore;
			int nextGain = winner.next == winner.prev ? this.baseScore : (winner.next == this.landlord ? -2 * this.baseScore : -this.baseScore);
			int afterNextGain = winner.next.next == winner.prev ? this.baseScore : (winner.next.next == this.landlord ? -2 * this.baseScore : -this.baseScore);
			// Each branch sends one of these values to the host under the left seat's girl index
			// (frameIndex - 1).
			if (winner == this.players[0]) {
				this.host.addAndSave(this.players[0].frameIndex - 1, nextGain);
			}

			if (winner == this.players[1]) {
				this.host.addAndSave(this.players[0].frameIndex - 1, humanGain);
			}

			if (winner == this.players[2]) {
				this.host.addAndSave(this.players[0].frameIndex - 1, afterNextGain);
			}

			// Negative scores are raised to 0 before adding. One loss from 0 therefore leaves a
			// negative value, which the gallery shows like 0.
			if (this.girlScores[this.selectedGirl] < 0) {
				this.girlScores[this.selectedGirl] = 0;
			}

			// The selected girl's score moves by the stake, doubled when the human seat was
			// landlord. It goes up when the human seat or its partner won and down otherwise. With
			// stake 3, a winning human landlord gets +6, and a non-landlord human seat whose
			// partner won gets +3.
			this.girlScores[this.selectedGirl] += (this.landlord == this.players[1] ? (2 * this.baseScore) : this.baseScore) * (winner == this.players[1] || winner == this.players[1].prev ? 1 : -1);
			this.state = 105;
			if (winner == this.players[1]) {
				this.playMusic(3);
			} else {
				this.playMusic(1);
			}
		}

	}

	/**
	 * Repaints synchronously count times; used to hold a screen for a few frames.
	 */
	private void waitFrames(int count) {
		for (int i = 0; i < count; ++i) {
			this.repaint();
			this.serviceRepaints();
		}

	}

	/**
	 * Returns false while bidding continues. Bidding ends when the bid is 3 or the turn has come
	 * back to the best bidder.
	 */
	private boolean startPlaying() {
		this.waitFrames(10);
		if (this.bidder != this.currentBidder) {
			if (this.bidLevel != 3) {
				return false;
			}
		}

		this.landlord = this.bidder;
		this.baseScore = this.bidLevel;
		this.table.cursor = this.landlord;
		// Partner links: the two seats after the landlord point at each other through prev, and
		// the landlord's prev is null. With seat 2 as landlord, seats 0 and 1 point at each other.
		this.landlord.next.prev = this.landlord.next.next;
		this.landlord.next.next.prev = this.landlord.next;
		this.landlord.prev = null;
		// State 8 shows the kitty face up for ten frames, then state 9 follows. After the landlord
		// takes the kitty, play starts in state 2 with the landlord to act.
		this.state = 8;
		this.waitFrames(10);
		this.state = 9;
		this.landlord.board.takeKitty(this.kitty);
		kittyShown = false;
		if (Tile.spriteSheet == null) {
			Tile.spriteSheet = loadImage("/sandbox.png");
		}

		this.state = 2;
		return true;
	}

	/**
	 * Each state handles its own keys and returns. Digit keys use their MIDP codes (49 is '1', 53
	 * is '5'). Codes -21 and -22 are mapped onto -6 and -7 so one set of cases serves both.
	 */
	protected final void keyPressed(int key) {
		if (key == -21) {
			key = -6;
		}

		if (key == -22) {
			key = -7;
		}

		switch (this.state) {
			case 0:
				this.state = 18;
				return;
			case 2: {
				Tile human = this.players[1];
				switch (key) {
					// Passing is allowed only on the human seat's turn, and only when the trick
					// has a play to answer.
					case -7:
						if (human == this.table.cursor && this.table.findLastPlay() != null) {
							this.playMusic(4);
							human.pass(this.table);
							this.table.nextTurn();
						}
						return;
					case -6:
						this.drawGame(this.bufferGraphics);
						this.repaint();
						this.serviceRepaints();
						this.state = 3;
						return;
					case -5:
					case 53: {
						// The selected cards are played only on the human seat's turn, when at
						// least one card is selected and the cards may follow the table.
						byte[][] selection = human.board.getSelectedCounts();
						if (human == this.table.cursor && CardHand.countCards(selection) != 0 && CardHand.canPlayAgainst(this.table, selection)) {
							human.takeTurn(this.table, selection);
							this.settleRound();
							human.idleTicks = 0;
							this.table.nextTurn();
						}
						return;
					}
					case -4:
					case 54:
						human.idleTicks = 0;
						human.board.moveCursorNext();
						return;
					case -3:
					case 52:
						human.idleTicks = 0;
						human.board.moveCursorPrev();
						return;
					case -2:
					case -1:
					case 50:
					case 56:
						this.playMusic(5);
						human.board.toggleSelected();
						return;
					// Key 1 is the bomb tool. With none left, table images are dropped and the
					// offer opens. Otherwise one is spent only if the human seat is to act, and
					// choosingFour is set in either case.
					case 49:
						if (!choosingFour) {
							if (toolCounts[0] <= 0) {
								// The images dropped here are reloaded when the shop's back key
								// restores the table.
								this.toolsImage = null;
								this.tableImage = null;
								this.deskImage = null;
								this.charImages[this.players[0].frameIndex - 1] = null;
								this.charImages[this.players[2].frameIndex - 1] = null;
								Tile.spriteSheet = null;
								actionType = 0;
								actionKind = 0;
								this.state = 112;
								return;
							}

							if (this.table.cursor == this.players[1]) {
								toolCounts[0]--;
							}

							choosingFour = true;
						}
						return;
					// Key 3: with no tools left, the offer opens. Otherwise a tool is spent if the
					// human seat is to act, the right seat is moved to the left side, and state
					// 110 shows both hands; its back key puts the right seat back.
					case 51:
						if (toolCounts[1] <= 0) {
							this.toolsImage = null;
							this.tableImage = null;
							this.deskImage = null;
							this.charImages[this.players[0].frameIndex - 1] = null;
							this.charImages[this.players[2].frameIndex - 1] = null;
							Tile.spriteSheet = null;
							actionType = 1;
							actionKind = 1;
							this.state = 112;
							return;
						}

						if (this.table.cursor == this.players[1]) {
							toolCounts[1]--;
						}

						this.players[2].setBounds(10, 55, 34, 80);
						this.state = 110;
						return;
					default:
						return;
				}
			}
			// Pause menu: -7 returns to play, select opens the shop, help or the quit question,
			// and the up and down keys wrap over three rows.
			case 3:
				switch (key) {
					case -7:
						if (this.toolsImage == null) {
							this.toolsImage = loadImage("/tool1.png");
						}

						this.state = 2;
						return;
					case -5:
					case 53:
						switch (this.pauseMenuIndex) {
							case 0:
								this.tableImage = null;
								this.deskImage = null;
								this.charImages[this.players[0].frameIndex - 1] = null;
								this.charImages[this.players[2].frameIndex - 1] = null;
								Tile.spriteSheet = null;
								this.state = 1013;
								break;
							case 1:
								this.tableImage = null;
								this.toolsImage = null;
								this.deskImage = null;
								this.charImages[this.players[0].frameIndex - 1] = null;
								this.charImages[this.players[2].frameIndex - 1] = null;
								Tile.spriteSheet = null;
								if (this.scrollMarkImage == null) {
									this.scrollMarkImage = loadImage("/m.png");
								}

								if (this.help1Image == null) {
									this.help1Image = loadImage("/help1.png");
								}

								if (this.help2Image == null) {
									this.help2Image = loadImage("/help2.png");
								}

								this.helpFromGame = true;
								this.state = 17;
								break;
							case 2:
								this.state = 106;
								break;
							default:
								break;
						}
						return;
					case -2:
					case 56:
						this.pauseMenuIndex++;
						this.pauseMenuIndex %= 3;
						return;
					case -1:
					case 50:
						this.pauseMenuIndex--;
						if (this.pauseMenuIndex < 0) {
							this.pauseMenuIndex += 3;
						}
						return;
					default:
						return;
				}
			case 4: {
				Tile human = this.players[1];
				// Human bid: -7 passes, and keys 1 to 3 bid that amount. A bid counts only when it
				// is higher than the current one; a lower or equal bid changes nothing, and the
				// human seat keeps the turn.
				if (this.currentBidder == human) {
					int bid = 0;
					switch (key) {
						case -7:
							this.playMusic(4);
							this.currentBidder = this.currentBidder.next;
							break;
						case 49:
							bid = 1;
							break;
						case 50:
							bid = 2;
							break;
						case 51:
							bid = 3;
							break;
						default:
							break;
					}

					if (bid > this.bidLevel) {
						this.bidLevel = bid;
						this.bidder = human;
						this.currentBidder = this.currentBidder.next;
					}
				}
				return;
			}
			case 5:
				// After a result, key -6 with 500 or more points moves to the next girl's
				// selection screen. With any other score it starts a new round with the same
				// girls.
				if (key == -6) {
					if (this.girlScores[this.selectedGirl] >= 500) {
						this.playMusic(6);
						this.selectedGirl = ++this.selectedGirl > 10 ? 0 : this.selectedGirl;
						this.girlScores[this.selectedGirl]--;
						this.scrollOffset = 0;
						this.girlPhotos[this.selectedGirl] = null;
						if (this.arrowImage == null) {
							this.arrowImage = loadImage("/arrow1.png");
						}

						if (this.scrollMarkImage == null) {
							this.scrollMarkImage = loadImage("/m.png");
						}

						if (this.girlFaces[this.selectedGirl] == null) {
							this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
						}

						if (this.curtainImage == null) {
							this.curtainImage = loadImage("/curtain.png");
						}

						this.state = 13;
					} else {
						this.playMusic(2);
						this.girlPhotos[this.selectedGirl] = null;
						if (this.toolsImage == null) {
							this.toolsImage = loadImage("/tool1.png");
						}

						System.gc();
						if (this.deskImage == null) {
							this.deskImage = loadImage("/desk0.png");
						}

						System.gc();
						this.startDeal();
						System.gc();
						if (this.charImages[this.players[0].frameIndex - 1] == null) {
							this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
						}

						if (this.charImages[this.players[2].frameIndex - 1] == null) {
							this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
						}
					}
				}
				return;
			case 11:
				this.playMusic(0);
				this.coverImage = null;
				this.titleImage = null;
				this.state = 16;
				return;
			// Main menu: the up and down keys wrap over five rows. The up case adds 5 after a
			// negative remainder (-1 % 5 is -1, giving 4).
			case 12:
				switch (key) {
					case -6:
					case -5:
					case 53:
						switch (this.mainMenuChoice) {
							case 0:
								this.titleImage = null;
								if (this.arrowImage == null) {
									this.arrowImage = loadImage("/arrow1.png");
								}

								if (this.scrollMarkImage == null) {
									this.scrollMarkImage = loadImage("/m.png");
								}

								if (this.girlFaces[this.selectedGirl] == null) {
									this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
								}

								if (this.curtainImage == null) {
									this.curtainImage = loadImage("/curtain.png");
								}

								this.playMusic(6);
								this.state = 13;
								break;
							case 1:
								this.titleImage = null;
								if (this.girlPhotos[this.selectedGirl] == null) {
									this.girlPhotos[this.selectedGirl] = loadImage("/mm" + (1 + this.selectedGirl) + ".png");
								}

								this.state = 15;
								break;
							case 2:
								this.titleImage = null;
								this.host.isFlag76Set();
								this.host.isFlag77Set();
								this.state = 16;
								break;
							case 3:
								this.titleImage = null;
								if (this.scrollMarkImage == null) {
									this.scrollMarkImage = loadImage("/m.png");
								}

								if (this.help1Image == null) {
									this.help1Image = loadImage("/help1.png");
								}

								if (this.help2Image == null) {
									this.help2Image = loadImage("/help2.png");
								}

								this.helpFromGame = false;
								this.state = 17;
								break;
							case 4:
								this.host.destroyApp(false);
								this.host.notifyDestroyed();
								return;
							default:
								return;
						}
						return;
					case -2:
					case 56:
						this.mainMenuChoice++;
						this.mainMenuChoice %= 5;
						return;
					case -1:
					case 50:
						this.mainMenuChoice--;
						this.mainMenuChoice %= 5;
						if (this.mainMenuChoice < 0) {
							this.mainMenuChoice += 5;
						}
						return;
					default:
						return;
				}
			// Selection: -7 returns to the main menu. Select starts a game with the shown girl if
			// her score is not 0; otherwise it opens the activation offer.
			case 13:
				switch (key) {
					case -7:
						this.curtainImage = null;
						this.girlFaces[this.selectedGirl] = null;
						this.arrowImage = null;
						this.scrollMarkImage = null;
						this.scrollOffset = 0;
						if (this.titleImage == null) {
							this.titleImage = loadImage("/title.png");
						}

						this.playMusic(0);
						this.state = 12;
						break;
					case -6:
					case -5:
					case 53:
						if (this.girlScores[this.selectedGirl] != 0) {
							this.curtainImage = null;
							this.girlFaces[this.selectedGirl] = null;
							this.arrowImage = null;
							this.scrollMarkImage = null;
							this.scrollOffset = 0;
							this.pickedGirl = this.selectedGirl;
							// The opponent always differs from the picked girl. For girl 10 the
							// roll is 0 to 9. Otherwise it is 0 to 10, and a roll equal to the
							// pick moves up by one: pick 4 with roll 4 gives 5, and pick 9 with
							// roll 9 gives 10.
							if (this.pickedGirl == 10) {
								this.opponentGirl = (this.random.nextInt() >>> 1) % 10;
							} else {
								this.opponentGirl = (this.random.nextInt() >>> 1) % 11;
								if (this.opponentGirl == this.pickedGirl) {
									this.opponentGirl++;
								}
							}

							this.state = 101;
						} else {
							this.curtainImage = null;
							this.girlFaces[this.selectedGirl] = null;
							this.arrowImage = null;
							this.scrollMarkImage = null;
							this.scrollOffset = 0;
							actionType = 5;
							actionKind = 5;
							this.state = 112;
						}
						break;
					case -4:
					case 54:
						// Moving between girls frees the previous face, so only one face image
						// stays loaded; the index wraps from 10 to 0 and from 0 to 10.
						this.scrollOffset = 0;
						this.selectedGirl = ++this.selectedGirl > 10 ? 0 : this.selectedGirl;
						if (this.selectedGirl == 0) {
							this.girlFaces[10] = null;
						} else {
							this.girlFaces[this.selectedGirl - 1] = null;
						}

						if (this.girlFaces[this.selectedGirl] == null) {
							this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
						}
						break;
					case -3:
					case 52:
						this.scrollOffset = 0;
						this.selectedGirl = --this.selectedGirl < 0 ? 10 : this.selectedGirl;
						if (this.selectedGirl == 10) {
							this.girlFaces[0] = null;
						} else {
							this.girlFaces[this.selectedGirl + 1] = null;
						}

						if (this.girlFaces[this.selectedGirl] == null) {
							this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
						}
						break;
					case -2:
					case 56:
						// scrollOffset stops at length / 8 - 2 steps; a 90-character introduction
						// allows 9.
						this.scrollOffset = ++this.scrollOffset >= girlIntros[this.selectedGirl].length() / 8 - 2 ? girlIntros[this.selectedGirl].length() / 8 - 2 : this.scrollOffset;
						break;
					case -1:
					case 50:
						this.scrollOffset = --this.scrollOffset < 0 ? 0 : this.scrollOffset;
						break;
					default:
						break;
				}
				return;
			case 14:
				if (key == -7) {
					this.state = 12;
				}
				return;
			// Gallery: -7 returns to the game menu and restores the girl shown before when entered
			// from there (gameMenuIndex 1); otherwise it returns to the main menu with the first
			// girl selected. Moving frees the previous photo and loads the next one only for a
			// positive score.
			case 15:
				switch (key) {
					case -7:
						if (this.gameMenuIndex == 1) {
							this.girlPhotos[this.selectedGirl] = null;
							this.gameMenuIndex = 0;
							this.selectedGirl = this.previousGirl;
							this.state = 101;
							return;
						}

						this.selectedGirl = 0;
						this.girlPhotos[this.selectedGirl] = null;
						if (this.titleImage == null) {
							this.titleImage = loadImage("/title.png");
						}

						this.state = 12;
						break;
					case -4:
					case 54:
						this.selectedGirl = ++this.selectedGirl > 10 ? 0 : this.selectedGirl;
						if (this.selectedGirl == 0) {
							this.girlPhotos[10] = null;
						} else {
							this.girlPhotos[this.selectedGirl - 1] = null;
						}

						if (this.girlScores[this.selectedGirl] <= 0) {
							this.girlPhotos[this.selectedGirl] = null;
						} else if (this.girlPhotos[this.selectedGirl] == null) {
							this.girlPhotos[this.selectedGirl] = loadImage("/mm" + (1 + this.selectedGirl) + ".png");
						}
						break;
					case -3:
					case 52:
						this.selectedGirl = --this.selectedGirl < 0 ? 10 : this.selectedGirl;
						if (this.selectedGirl == 10) {
							this.girlPhotos[0] = null;
						} else {
							this.girlPhotos[this.selectedGirl + 1] = null;
						}

						if (this.girlScores[this.selectedGirl] <= 0) {
							this.girlPhotos[this.selectedGirl] = null;
						} else if (this.girlPhotos[this.selectedGirl] == null) {
							this.girlPhotos[this.selectedGirl] = loadImage("/mm" + (1 + this.selectedGirl) + ".png");
						}
						break;
					default:
						break;
				}
				return;
			// Music question: both answers go on to the credits the first time (textOffset still
			// 0) and to the main menu afterwards.
			case 16:
				switch (key) {
					case -7:
						this.musicEnabled = false;
						this.stopMusic();
						if (this.textOffset == 0) {
							this.creditsText = this.readTextResource("/res/cg.txt");
							this.state = 107;
						} else {
							if (this.titleImage == null) {
								this.titleImage = loadImage("/title.png");
							}

							this.state = 12;
						}
						break;
					case -6:
					case -5:
					case 53:
						this.musicEnabled = true;
						this.playMusic(0);
						if (this.textOffset == 0) {
							this.creditsText = this.readTextResource("/res/cg.txt");
							this.state = 107;
						} else {
							if (this.titleImage == null) {
								this.titleImage = loadImage("/title.png");
							}

							this.state = 12;
						}
						break;
					default:
						break;
				}
				return;
			// Help: -7 reloads what the entry point draws, meaning the table when help came from
			// the pause menu and the title otherwise. Left and right pick the page, and up and
			// down pick the half.
			case 17:
				switch (key) {
					case -7:
						if (this.helpFromGame) {
							this.help1Image = null;
							this.help2Image = null;
							this.scrollMarkImage = null;
							if (Tile.spriteSheet == null) {
								Tile.spriteSheet = loadImage("/sandbox.png");
							}

							if (this.toolsImage == null) {
								this.toolsImage = loadImage("/tool1.png");
							}

							if (this.tableImage == null) {
								this.tableImage = loadImage("/pai.png");
							}

							if (this.deskImage == null) {
								this.deskImage = loadImage("/desk0.png");
							}

							if (this.charImages[this.players[0].frameIndex - 1] == null) {
								this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
							}

							if (this.charImages[this.players[2].frameIndex - 1] == null) {
								this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
							}

							this.state = 3;
						} else {
							this.help1Image = null;
							this.help2Image = null;
							this.scrollMarkImage = null;
							if (this.titleImage == null) {
								this.titleImage = loadImage("/title.png");
							}

							this.state = 12;
						}
						break;
					case -4:
					case 54:
						this.helpPage = 1;
						this.helpFlip = false;
						break;
					case -3:
					case 52:
						this.helpPage = 0;
						this.helpFlip = false;
						break;
					case -2:
					case 56:
						this.helpFlip = true;
						break;
					case -1:
					case 50:
						this.helpFlip = false;
						break;
					default:
						break;
				}
				return;
			case 101:
				// Any key restarts the tip scroll.
				this.tipScroll = 0;
				switch (key) {
					case -7:
						if (this.arrowImage == null) {
							this.arrowImage = loadImage("/arrow1.png");
						}

						if (this.scrollMarkImage == null) {
							this.scrollMarkImage = loadImage("/m.png");
						}

						if (this.girlFaces[this.selectedGirl] == null) {
							this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
						}

						if (this.curtainImage == null) {
							this.curtainImage = loadImage("/curtain.png");
						}

						this.gameMenuIndex = 0;
						this.state = 13;
						break;
					case -6:
					case -5:
					case 53:
						switch (this.gameMenuIndex) {
							case 0:
								this.playMusic(2);
								if (this.toolsImage == null) {
									this.toolsImage = loadImage("/tool1.png");
								}

								if (this.deskImage == null) {
									this.deskImage = loadImage("/desk0.png");
								}

								this.startDeal();
								System.gc();
								if (this.charImages[this.players[0].frameIndex - 1] == null) {
									this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
								}

								if (this.charImages[this.players[2].frameIndex - 1] == null) {
									this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
								}
								break;
							case 1:
								if (this.arrowImage == null) {
									this.arrowImage = loadImage("/arrow1.png");
								}

								if (this.girlPhotos[this.selectedGirl] == null) {
									this.girlPhotos[this.selectedGirl] = loadImage("/mm" + (1 + this.selectedGirl) + ".png");
								}

								this.previousGirl = this.selectedGirl;
								this.state = 15;
								break;
							case 2:
								if (this.toolsImage == null) {
									this.toolsImage = loadImage("/tool1.png");
								}

								this.state = 1012;
								break;
							case 3:
								if (this.toolsImage == null) {
									this.toolsImage = loadImage("/tool1.png");
								}

								this.shopFromGameMenu = true;
								this.state = 1013;
								break;
							default:
								break;
						}
						break;
					case -2:
					case 56:
						this.gameMenuIndex = ++this.gameMenuIndex > 3 ? 0 : this.gameMenuIndex;
						break;
					case -1:
					case 50:
						this.gameMenuIndex = --this.gameMenuIndex < 0 ? 3 : this.gameMenuIndex;
						break;
					default:
						break;
				}
				return;
			case 102:
				switch (key) {
					case -6:
					case -5:
					case 53:
						// Deal menu: the first choice spends one tool 4 and sets goodDeal, or
						// opens its offer when none is left; the second choice clears goodDeal.
						// Both choices continue through state 6.
						switch (this.dealMenuIndex) {
							case 0:
								if (toolCounts[4] > 0) {
									if (CardHand.cursorImage == null) {
										CardHand.cursorImage = loadImage("/mouse.png");
									}

									this.playMusic(7);
									toolCounts[4]--;
									this.goodDeal = true;
									this.state = 6;
									break;
								}

								this.deskImage = null;
								this.charImages[this.players[0].frameIndex - 1] = null;
								this.charImages[this.players[2].frameIndex - 1] = null;
								actionType = 4;
								actionKind = 4;
								this.state = 112;
								break;
							case 1:
								if (CardHand.cursorImage == null) {
									CardHand.cursorImage = loadImage("/mouse.png");
								}

								this.playMusic(7);
								this.goodDeal = false;
								this.state = 6;
								return;
							default:
								return;
						}
						return;
					case -2:
					case 56:
						this.playMusic(5);
						this.dealMenuIndex = ++this.dealMenuIndex > 1 ? 0 : this.dealMenuIndex;
						return;
					case -1:
					case 50:
						this.playMusic(5);
						this.dealMenuIndex = --this.dealMenuIndex < 0 ? 1 : this.dealMenuIndex;
						return;
					default:
						return;
				}
			case 103:
				this.handleAction(key);
				return;
			// Any key on the result screen frees the table images, loads the photo for a positive
			// score, clears choosingFour and zeroCount, saves, and shows state 5.
			case 105:
				this.stopMusic();
				gameCount++;
				this.deskImage = null;
				this.charImages[this.players[0].frameIndex - 1] = null;
				this.charImages[this.players[2].frameIndex - 1] = null;
				this.tableImage = null;
				Tile.spriteSheet = null;
				CardHand.cursorImage = null;
				this.landlordIcon = null;
				if (this.girlScores[this.selectedGirl] <= 0) {
					this.girlPhotos[this.selectedGirl] = null;
				} else if (this.girlScores[this.selectedGirl] >= 500) {
					if (this.girlPhotos[this.selectedGirl] == null) {
						this.girlPhotos[this.selectedGirl] = loadImage("/mm" + (1 + this.selectedGirl) + ".png");
					}
				} else if (this.girlPhotos[this.selectedGirl] == null) {
					this.girlPhotos[this.selectedGirl] = loadImage("/mm" + (1 + this.selectedGirl) + ".png");
				}

				choosingFour = false;
				this.zeroCount = 0;
				this.host.addAndSave(0, 0);
				this.state = 5;
				System.gc();
				return;
			// Quit question: -7 resumes play, and -6 frees the table images and returns to the
			// main menu.
			case 106:
				switch (key) {
					case -7:
						this.state = 2;
						break;
					case -6:
						Tile.spriteSheet = null;
						this.tableImage = null;
						this.deskImage = null;
						this.charImages[this.players[0].frameIndex - 1] = null;
						this.charImages[this.players[2].frameIndex - 1] = null;
						CardHand.cursorImage = null;
						this.toolsImage = null;
						this.landlordIcon = null;
						if (this.titleImage == null) {
							this.titleImage = loadImage("/title.png");
						}

						this.gcKeepState();
						this.zeroCount = 0;
						this.playMusic(0);
						this.state = 12;
						break;
					default:
						break;
				}
				return;
			case 107:
				switch (key) {
					case -6:
					case -5:
					case 53:
						this.creditsText = null;
						if (this.titleImage == null) {
							this.titleImage = loadImage("/title.png");
						}

						this.state = 12;
						break;
					default:
						break;
				}
				return;
			case 109:
				// Back from a purchase: tools return to the shop and activation returns to the
				// selection screen. Other offers either open the next girl's selection (with 500
				// or more points) or start a new round.
				if (key == -7) {
					if (actionType < 5) {
						if (this.toolsImage == null) {
							this.toolsImage = loadImage("/tool1.png");
						}

						this.state = 1013;
					} else if (actionType == 5) {
						if (this.arrowImage == null) {
							this.arrowImage = loadImage("/arrow1.png");
						}

						if (this.scrollMarkImage == null) {
							this.scrollMarkImage = loadImage("/m.png");
						}

						if (this.girlFaces[this.selectedGirl] == null) {
							this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
						}

						if (this.curtainImage == null) {
							this.curtainImage = loadImage("/curtain.png");
						}

						this.state = 13;
					} else if (this.girlScores[this.selectedGirl] >= 500) {
						this.playMusic(6);
						this.selectedGirl = ++this.selectedGirl > 10 ? 0 : this.selectedGirl;
						this.girlScores[this.selectedGirl]--;
						this.scrollOffset = 0;
						this.girlPhotos[this.selectedGirl] = null;
						if (this.arrowImage == null) {
							this.arrowImage = loadImage("/arrow1.png");
						}

						if (this.scrollMarkImage == null) {
							this.scrollMarkImage = loadImage("/m.png");
						}

						if (this.girlFaces[this.selectedGirl] == null) {
							this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
						}

						if (this.curtainImage == null) {
							this.curtainImage = loadImage("/curtain.png");
						}

						this.state = 13;
					} else {
						this.playMusic(2);
						this.girlPhotos[this.selectedGirl] = null;
						if (this.toolsImage == null) {
							this.toolsImage = loadImage("/tool1.png");
						}

						if (this.deskImage == null) {
							this.deskImage = loadImage("/desk0.png");
						}

						System.gc();
						this.startDeal();
						System.gc();
						if (this.charImages[this.players[0].frameIndex - 1] == null) {
							this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
						}

						if (this.charImages[this.players[2].frameIndex - 1] == null) {
							this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
						}
					}
				}
				return;
			case 110:
				if (key == -7) {
					this.players[2].setBounds(screenWidth - 30 - 5, 20, 34, 80);
					this.state = 2;
				}
				return;
			case 112:
				// Keys other than the select keys act only on -7. It returns to the game menu for
				// offer 6, to the shop when the offer came from the shop or from a tool, and to
				// the selection screen for activation.
				if (key != -6 && key != -5 && key != 53) {
					if (key == -7) {
						if (actionType == 6) {
							this.state = 101;
							return;
						}

						if (this.pauseMenuIndex == 1 || this.shopFromGameMenu || actionKind < 5) {
							if (actionKind == 0) {
								choosingFour = false;
							}

							if (this.toolsImage == null) {
								this.toolsImage = loadImage("/tool1.png");
							}

							this.state = 1013;
						}

						if (actionType == 5) {
							if (this.arrowImage == null) {
								this.arrowImage = loadImage("/arrow1.png");
							}

							if (this.scrollMarkImage == null) {
								this.scrollMarkImage = loadImage("/m.png");
							}

							if (this.girlFaces[this.selectedGirl] == null) {
								this.girlFaces[this.selectedGirl] = loadImage("/" + (1 + this.selectedGirl) + ".png");
							}

							if (this.curtainImage == null) {
								this.curtainImage = loadImage("/curtain.png");
							}

							this.state = 13;
						}
					}
					return;
				}

				// The host saves before and after the purchase. Bombs come in twos, see tools in
				// threes, and the other tools singly.
				this.host.addAndSave(0, 0);
				switch (actionType) {
					case 0:
						toolCounts[0] += 2;
						this.state = 109;
						break;
					case 1:
						toolCounts[1] += 3;
						this.state = 109;
						break;
					case 2:
						toolCounts[2]++;
						this.state = 109;
						break;
					case 3:
						toolCounts[3]++;
						this.state = 109;
						break;
					case 4:
						toolCounts[4]++;
						this.state = 109;
						break;
					case 5:
						// Lowering 0 to -1 makes the score non-zero, which the selection screen
						// treats as activated.
						this.girlScores[this.selectedGirl]--;
						this.host.addAndSave(this.selectedGirl, this.girlScores[this.selectedGirl]);
						this.state = 109;
						break;
					case 6:
						this.host.addAndSave(0, 0);
						this.state = 109;
						break;
					default:
						break;
				}
				return;
			case 1012:
				if (key == -7) {
					this.toolsImage = null;
					this.state = 101;
				}
				return;
			// Back restores the screen the shop came from, checked in this order: the pause menu
			// (pauseMenuIndex 0), the game menu, a tool key during play (actionKind 0 or 1), the
			// tool prompt (2 or 3), and the deal menu (4).
			case 1013:
				switch (key) {
					case -7:
						this.host.addAndSave(0, 0);
						if (this.pauseMenuIndex == 0) {
							if (this.toolsImage == null) {
								this.toolsImage = loadImage("/tool1.png");
							}

							if (this.tableImage == null) {
								this.tableImage = loadImage("/pai.png");
							}

							if (this.deskImage == null) {
								this.deskImage = loadImage("/desk0.png");
							}

							if (this.charImages[this.players[0].frameIndex - 1] == null) {
								this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
							}

							if (this.charImages[this.players[2].frameIndex - 1] == null) {
								this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
							}

							if (Tile.spriteSheet == null) {
								Tile.spriteSheet = loadImage("/sandbox.png");
							}

							this.pauseMenuIndex = 1;
							this.state = 2;
						} else if (this.shopFromGameMenu) {
							this.toolsImage = null;
							this.shopFromGameMenu = false;
							this.state = 101;
						} else if (actionKind == 0 || actionKind == 1) {
							if (this.toolsImage == null) {
								this.toolsImage = loadImage("/tool1.png");
							}

							if (this.tableImage == null) {
								this.tableImage = loadImage("/pai.png");
							}

							if (this.deskImage == null) {
								this.deskImage = loadImage("/desk0.png");
							}

							if (this.charImages[this.players[0].frameIndex - 1] == null) {
								this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
							}

							if (this.charImages[this.players[2].frameIndex - 1] == null) {
								this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
							}

							if (Tile.spriteSheet == null) {
								Tile.spriteSheet = loadImage("/sandbox.png");
							}

							actionType = 7;
							this.state = 2;
						} else if (actionKind == 2 || actionKind == 3) {
							if (this.deskImage == null) {
								this.deskImage = loadImage("/desk0.png");
							}

							if (this.charImages[this.players[0].frameIndex - 1] == null) {
								this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
							}

							if (this.charImages[this.players[2].frameIndex - 1] == null) {
								this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
							}

							actionType = 7;
							this.state = 103;
						} else if (actionKind == 4) {
							if (this.deskImage == null) {
								this.deskImage = loadImage("/desk0.png");
							}

							if (this.charImages[this.players[0].frameIndex - 1] == null) {
								this.charImages[this.players[0].frameIndex - 1] = loadImage("/char" + this.players[0].frameIndex + ".png");
							}

							if (this.charImages[this.players[2].frameIndex - 1] == null) {
								this.charImages[this.players[2].frameIndex - 1] = loadImage("/char" + this.players[2].frameIndex + ".png");
							}

							actionType = 7;
							this.state = 102;
						}
						break;
					case -6:
					case -5:
					case 53:
						// Select opens the offer for the highlighted item; toolMenuIndex and
						// actionType share the same numbering.
						this.toolsImage = null;
						switch (this.toolMenuIndex) {
							case 0:
								actionType = 0;
								this.state = 112;
								break;
							case 1:
								actionType = 1;
								this.state = 112;
								break;
							case 2:
								actionType = 2;
								this.state = 112;
								break;
							case 3:
								actionType = 3;
								this.state = 112;
								break;
							case 4:
								actionType = 4;
								this.state = 112;
								break;
							default:
								break;
						}
						break;
					case -2:
					case 56:
						this.toolMenuIndex = ++this.toolMenuIndex > 4 ? 0 : this.toolMenuIndex;
						break;
					case -1:
					case 50:
						this.toolMenuIndex = --this.toolMenuIndex < 0 ? 4 : this.toolMenuIndex;
						break;
					default:
						break;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * A null command acts as key -6, and any other command as key -7.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == null) {
			this.keyPressed(-6);
			return;
		}

		this.keyPressed(-7);
	}

	/**
	 * Flies each played card from the seat into its bubble, highest rank first and suits 0 to 3
	 * within a rank, removing the card from the hand before it moves. State 10 stops paint from
	 * redrawing while frames are drawn directly; the old state is restored at the end, and
	 * choosingFour is cleared.
	 */
	public final void animatePlay(Tile player, byte[][] cards) {
		int savedState = this.state;
		this.state = 10;
		byte[] animCols = new byte[player.board.selected.length];
		byte[] animSuits = new byte[player.board.selected.length];
		byte cardIdx = 0;
		int startY = player.y + this.charImages[player.frameIndex - 1].getHeight();
		int startX = player.x + 3;
		int destY = player.bubbleY + (player.bubbleH - 38) / 2;
		int destX;
		if (player == this.players[0]) {
			destX = player.bubbleX;
		} else {
			// The left seat's pile starts at the bubble's left edge, while other piles end at its
			// right edge. With bubbleX 38, bubbleW 164, three cards and spacing 9, the first card
			// goes at 38 + 164 - 18 - 30 = 154, where 30 is the card width.
			destX = player.bubbleX + player.bubbleW - (CardHand.countCards(cards) - 1) * CardHand.spacing - 30;
		}

		int pileX = destX;

		for (int rank = 17; rank >= 3; --rank) {
			for (int suit = 0; suit < 4; ++suit) {
				int col = CardHand.countIndex[rank];
				if (cards[suit][col] > 0) {
					player.board.removeCard(suit, rank);
					// drawCard takes the column one below countIndex.
					--col;
					int cardX = startX;
					int cardY = startY;

					// cards already played stay on the background
					this.drawGame(this.backgroundGraphics);
					for (int k = 0; k < cardIdx; ++k) {
						CardHand.drawCard(this.backgroundGraphics, pileX + k * CardHand.spacing, destY, animSuits[k], animCols[k]);
					}

					// move the card along the line from the hand to its place in the pile
					if (Math.abs(startX - destX) > Math.abs(startY - destY)) {
						while (cardX != destX) {
							int step = startX - destX < 0 ? 5 : -5;
							this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
							CardHand.drawCard(this.bufferGraphics, cardX, (startY * cardX - startY * destX - cardX * destY + startX * destY) / (startX - destX), suit, col);
							this.repaint();
							this.serviceRepaints();
							// Overshoot is snapped: once the moved coordinate reaches or passes
							// the target in the step's direction, it is set to the target. Moving
							// from 10 toward 12 with step 5 gives 15, which is snapped to 12.
							if (((cardX += step) - destX) * step >= 0) {
								cardX = destX;
							}
						}

						this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
						CardHand.drawCard(this.bufferGraphics, cardX, (startY * cardX - startY * destX - cardX * destY + startX * destY) / (startX - destX), suit, col);
						this.repaint();
						this.serviceRepaints();
					} else {
						while (cardY != destY) {
							int step = startY - destY < 0 ? 5 : -5;
							this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
							CardHand.drawCard(this.bufferGraphics, (startX * cardY - startX * destY - cardY * destX + startY * destX) / (startY - destY), cardY, suit, col);
							this.repaint();
							this.serviceRepaints();
							if (((cardY += step) - destY) * step >= 0) {
								cardY = destY;
							}
						}

						this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
						CardHand.drawCard(this.bufferGraphics, (startX * cardY - startX * destY - cardY * destX + startY * destX) / (startY - destY), cardY, suit, col);
						this.repaint();
						this.serviceRepaints();
					}

					this.playMusic(4);
					animSuits[cardIdx] = (byte) suit;
					animCols[cardIdx] = (byte) col;
					++cardIdx;
					// Each landed card joins the pile that is drawn into the next snapshot.
					destX += CardHand.spacing;
				}
			}
		}

		choosingFour = false;
		this.state = savedState;
	}

	/**
	 * Walks the hand in display order. index numbers each card, and selected[index] marks the ones
	 * to remove. After a removal, the flags that follow shift left and index steps back, so the
	 * flags keep matching the shorter hand.
	 */
	public final void animateRemove(Tile player, boolean[] selected, int cardCount) {
		int savedState = this.state;
		this.state = 10;
		byte[] animCols = new byte[selected.length];
		byte[] animSuits = new byte[selected.length];
		byte cardIdx = 0;
		int index = -1;
		int startY = player.y;
		int destX;
		int pileX = destX = player.bubbleX + player.bubbleW - (cardCount - 1) * CardHand.spacing - 30;
		int destY = player.bubbleY + (player.bubbleH - 38) / 2;

		for (int rank = 17; rank >= 3; --rank) {
			for (int suit = 0; suit < 4; ++suit) {
				for (int n = 0; n < player.board.getCount(suit, rank); ++n) {
					++index;
					if (selected[index]) {
						selected[index] = false;
						// The start x is the card's current place in the hand: the row origin plus
						// index card spacings.
						int startX = player.xForAlign(player.cursorAlignment()) + index * CardHand.spacing;
						int col = CardHand.countIndex[rank];
						--col;
						player.board.removeCard(suit, rank);

						for (int k = index; k < selected.length - 1; ++k) {
							selected[k] = selected[k + 1];
						}

						--index;
						this.drawGame(this.backgroundGraphics);
						for (int k = 0; k < cardIdx; ++k) {
							CardHand.drawCard(this.backgroundGraphics, pileX + k * CardHand.spacing, destY, animSuits[k], animCols[k]);
						}

						int cardX = startX;
						int cardY = startY;
						if (Math.abs(startX - destX) > Math.abs(startY - destY)) {
							while (cardX != destX) {
								int step = startX - destX < 0 ? 5 : -5;
								this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
								CardHand.drawCard(this.bufferGraphics, cardX, (startY * cardX - startY * destX - cardX * destY + startX * destY) / (startX - destX), suit, col);
								this.repaint();
								this.serviceRepaints();
								if (((cardX += step) - destX) * step >= 0) {
									cardX = destX;
								}
							}

							this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
							CardHand.drawCard(this.bufferGraphics, cardX, (startY * cardX - startY * destX - cardX * destY + startX * destY) / (startX - destX), suit, col);
							this.repaint();
							this.serviceRepaints();
						} else {
							while (cardY != destY) {
								int step = startY - destY < 0 ? 5 : -5;
								this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
								CardHand.drawCard(this.bufferGraphics, (startX * cardY - startX * destY - cardY * destX + startY * destX) / (startY - destY), cardY, suit, col);
								this.repaint();
								this.serviceRepaints();
								if (((cardY += step) - destY) * step >= 0) {
									cardY = destY;
								}
							}

							this.bufferGraphics.drawImage(this.backgroundBuffer, 0, 0, 20);
							CardHand.drawCard(this.bufferGraphics, (startX * cardY - startX * destY - cardY * destX + startY * destX) / (startY - destY), cardY, suit, col);
							this.repaint();
							this.serviceRepaints();
						}

						this.playMusic(4);
						destX += CardHand.spacing;
						animCols[cardIdx] = (byte) col;
						animSuits[cardIdx] = (byte) suit;
						++cardIdx;
					}
				}
			}
		}

		this.state = savedState;
	}

	/**
	 * The first load shows the title, the cover and a bar at y 300 whose fill is percent pixels
	 * wide inside a 100-pixel frame. Later loads show only a waiting text. Each call repaints at
	 * once.
	 */
	private void drawLoading(int percent) {
		if (this.loaded) {
			this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			this.bufferGraphics.setColor(255, 255, 255);
			this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			this.bufferGraphics.drawString("请稍侯...", (screenWidth - this.bufferGraphics.getFont().stringWidth("请稍侯...")) / 2, (screenHeight - this.bufferGraphics.getFont().getHeight()) / 2, 20);
		} else {
			if (this.titleImage == null) {
				this.titleImage = loadImage("/title.png");
			}

			if (this.coverImage == null) {
				this.coverImage = loadImage("/cover0.png");
			}

			this.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			this.bufferGraphics.setColor(255, 255, 255);
			this.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			this.bufferGraphics.drawImage(this.titleImage, 0, 0, 0);
			this.bufferGraphics.setColor(0, 0, 0);
			this.bufferGraphics.drawImage(this.coverImage, 0, screenHeight - this.coverImage.getHeight(), 0);
			this.bufferGraphics.setColor(6405758);
			this.bufferGraphics.drawRect((screenWidth - 102) / 2, 300, 100 + 1, 6 + 1);
			this.bufferGraphics.setColor(16776960);
			this.bufferGraphics.fillRect((screenWidth - 102) / 2 + 1, 300 + 1, percent, 6);
		}

		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Shows the pass bubble over the table for five frames unless the round has ended. A pass by
	 * the left seat also clears choosingFour.
	 */
	public final void showPass(Tile player) {
		if (this.state != 105) {
			int savedState = this.state;
			this.state = 10;

			for (int i = 0; i < 5; ++i) {
				this.drawGame(this.bufferGraphics);
				player.draw(this.bufferGraphics, "过牌");
				this.repaint();
				this.serviceRepaints();
			}

			if (player == this.players[0]) {
				choosingFour = false;
			}

			this.state = savedState;
		}
	}

	/**
	 * Shows three bomb frames over the table, loading each image just before drawing it and
	 * freeing all three afterwards.
	 */
	public final void showBombs() {
		int savedState = this.state;
		this.state = 10;
		this.playMusic(2);

		for (int i = 0; i < 3; ++i) {
			this.bombImages[i] = loadImage("/bomb" + i + ".png");
			this.drawGame(this.bufferGraphics);
			this.bufferGraphics.drawImage(this.bombImages[i], screenWidth / 2 - this.bombImages[i].getWidth() / 2, screenHeight / 2 - this.bombImages[i].getHeight() / 3, 20);
			this.repaint();
			this.serviceRepaints();
		}

		for (int i = 0; i < 3; ++i) {
			this.bombImages[i] = null;
		}

		this.state = savedState;
	}

	/**
	 * Handles the two-step tool prompt before bidding. -7 skips: from step 0 to the multiply
	 * offer, and from later steps into bidding. Select applies the tool for the current step, or
	 * opens its offer when none is left.
	 */
	private void handleAction(int key) {
		switch (key) {
			case -7:
				this.playMusic(4);
				this.toolStep++;
				if (this.toolStep > 1) {
					this.swapDeal = false;
					this.toolStep = 0;
					this.state = 4;
				}
				break;
			case -6:
			case -5:
			case 53:
				switch (this.toolStep) {
					case 0:
						if (toolCounts[2] <= 0) {
							this.deskImage = null;
							this.charImages[this.players[0].frameIndex - 1] = null;
							this.charImages[this.players[2].frameIndex - 1] = null;
							actionType = 2;
							actionKind = 2;
							this.state = 112;
							return;
						}

						this.playMusic(2);
						toolCounts[2]--;
						// Redeal with the swap: goodDeal is cleared and swapDeal is set.
						this.goodDeal = false;
						this.swapDeal = true;

						// pick ranks the human already holds at least twice
						for (int rank = 1; rank <= 10; ++rank) {
							// Picking stops at maxSelectCount or at 4 entries, whichever is
							// reached first.
							if (CardHand.countRank(this.players[1].board.counts, CardHand.faceRank[rank]) > 1) {
								this.swapRanks[this.selectedCount] = rank;
								this.selectedCount++;
								if (this.selectedCount >= this.maxSelectCount || this.selectedCount >= 4) {
									break;
								}
							}
						}

						for (int i = 0; i < this.selectedCount; ++i) {
							if (this.swapRanks[i] != 0) {
								++this.selectedTotal;
							}
						}

						this.maxSelectCount++;
						// startDeal empties the hands and sets state 102. State 7 then replaces
						// it, so the deal menu is skipped and run deals at once.
						this.startDeal();
						this.state = 7;
						return;
					case 1:
						// The multiply tool may be used twice: step 1 spends one and moves to step
						// 2, and step 2 spends another and starts bidding.
						if (toolCounts[3] > 0) {
							this.playMusic(2);
							toolCounts[3]--;
							this.zeroCount++;
							this.swapDeal = false;
							this.toolStep++;
							return;
						}

						this.deskImage = null;
						this.charImages[this.players[0].frameIndex - 1] = null;
						this.charImages[this.players[2].frameIndex - 1] = null;
						actionType = 3;
						actionKind = 3;
						this.state = 112;
						return;
					case 2:
						if (toolCounts[3] > 0) {
							this.playMusic(2);
							toolCounts[3]--;
							this.zeroCount++;
							this.swapDeal = false;
							this.toolStep = 0;
							this.state = 4;
							return;
						}

						this.deskImage = null;
						this.charImages[this.players[0].frameIndex - 1] = null;
						this.charImages[this.players[2].frameIndex - 1] = null;
						actionType = 3;
						actionKind = 3;
						this.state = 112;
						break;
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the four-row menu on the left and the current tip in the right-hand column, five
	 * characters per row from x 108.
	 */
	private void drawGameMenu(Graphics canvasGraphics) {
		// scroll the tip text upwards and start over once it has run through
		this.tipScroll = (this.tipScroll += 2) > tips[this.gameMenuIndex].length() / 2 * this.font.charWidth('高') ? 0 : this.tipScroll;
		canvasGraphics.setColor(15073226);
		canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
		canvasGraphics.setColor(255, 0, 0);
		drawWrappedText(canvasGraphics, tips[this.gameMenuIndex], 108, screenHeight - 32 - this.textScale * this.tipScroll, 5, 32);
		canvasGraphics.setColor(204, 204, 102);
		canvasGraphics.fillRect(104, 0, 4, screenHeight);
		canvasGraphics.setColor(11387750);
		canvasGraphics.fillRect(0, 0, screenWidth, 32);
		canvasGraphics.setColor(11387750);
		canvasGraphics.fillRect(0, screenHeight - 32, screenWidth, 32);

		for (int i = 0; i <= 3; ++i) {
			canvasGraphics.setColor(13366939);
			canvasGraphics.fillRect(0, screenHeight / 6 + i * 36, 104, 32);
			canvasGraphics.setColor(0);
			canvasGraphics.drawRect(0, screenHeight / 6 + i * 36, 103, 32);
		}

		canvasGraphics.setColor(16172963);
		canvasGraphics.fillRect(0, screenHeight / 6 + 36 * this.gameMenuIndex, 104, 32);
		canvasGraphics.setColor(16711680);
		canvasGraphics.drawRect(0, screenHeight / 6 + 36 * this.gameMenuIndex, 103, 32);

		for (int i = 0; i < 4; ++i) {
			canvasGraphics.setColor(0);
			canvasGraphics.drawString(this.gameMenuItems[i], 1, screenHeight / 6 + i * 36, 0);
		}

		drawShadowText(canvasGraphics, this.gameMenuItems[this.gameMenuIndex], 1, screenHeight / 6 + 36 * this.gameMenuIndex, 16776960, 0, true, this.font);
		drawShadowText(canvasGraphics, "选择", 1, screenHeight - 32, 16776960, 0, true, this.font);
		drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
	}

	/**
	 * Draws five rows 36 pixels apart inside a 208-pixel panel, each with a tool icon, name and
	 * count.
	 */
	private void drawToolList(Graphics canvasGraphics) {
		drawBackground(canvasGraphics, true);
		canvasGraphics.setColor(7781776);
		canvasGraphics.fillRect(screenWidth - (3 + this.toolsImage.getWidth() / 6 + 1 + 100 + 1 + 25 + 1 + 48 + 3) >> 1, screenHeight - 208 >> 1, 3 + this.toolsImage.getWidth() / 6 + 1 + 100 + 1 + 25 + 1 + 48 + 3, 208);

		for (int i = 0; i < 5; ++i) {
			drawSprite(canvasGraphics, this.toolsImage, 6, 1, i, screenWidth / 12 + 4, (screenHeight - 208 >> 1) + 16 + i * 36);
			drawShadowText(canvasGraphics, this.itemNames[i], screenWidth / 6 + 2 + this.toolsImage.getWidth() / 6 + 1 - 16, (screenHeight - 208 >> 1) + 16 + i * 36, 16776960, 0, true, this.font);
			drawShadowText(canvasGraphics, "×", screenWidth / 6 + this.toolsImage.getWidth() / 6 + (this.font.charWidth('具') << 2) + 5 - 16, (screenHeight - 208 >> 1) + 16 + i * 36, 0, 655334, true, this.font);
			drawShadowText(canvasGraphics, Integer.toString(toolCounts[i]), screenWidth * 11 / 12 - this.font.stringWidth("000") - 14, (screenHeight - 208 >> 1) + 16 + i * 36, 0, 655334, true, this.font);
		}

		drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
	}

	/**
	 * Draws five buttons 36 pixels apart, centred in a 176-pixel block, with the highlight on
	 * toolMenuIndex and a hint that blinks.
	 */
	private void drawShop(Graphics canvasGraphics) {
		drawBackground(canvasGraphics, true);

		for (int i = 0; i < 5; ++i) {
			canvasGraphics.setColor(13366939);
			canvasGraphics.fillRect(screenWidth - 128 >> 1, (screenHeight - 176 >> 1) + i * 36, 128, 32);
			canvasGraphics.setColor(0);
			canvasGraphics.drawRect(screenWidth - 128 >> 1, (screenHeight - 176 >> 1) + i * 36, 128, 32);
		}

		canvasGraphics.setColor(16172963);
		canvasGraphics.fillRect(screenWidth - 128 >> 1, (screenHeight - 176 >> 1) + 36 * this.toolMenuIndex, 128, 32);
		canvasGraphics.setColor(16711680);
		canvasGraphics.drawRect(screenWidth - 128 >> 1, (screenHeight - 176 >> 1) + 36 * this.toolMenuIndex, 128, 32);

		for (int i = 0; i < 5; ++i) {
			drawSprite(canvasGraphics, this.toolsImage, 6, 1, i, (screenWidth - 128 >> 1) + 2, (screenHeight - 176 >> 1) + i * 36 + 6);
			canvasGraphics.setColor(0);
			canvasGraphics.drawString(this.itemNames[i], (screenWidth + 128 >> 1) - (this.font.charWidth('道') << 2) - 2, (screenHeight - 176 >> 1) + i * 36, 0);
		}

		drawShadowText(canvasGraphics, this.itemNames[this.toolMenuIndex], (screenWidth + 128 >> 1) - (this.font.charWidth('道') << 2) - 2, (screenHeight - 176 >> 1) + 36 * this.toolMenuIndex, 16776960, 0, true, this.font);
		if (Math.abs(this.frameCounter % 4) > 1) {
			drawShadowText(canvasGraphics, "点击观看道具说明", screenWidth - (this.font.charWidth('具') << 3) >> 1, 1, 16711680, -1, true, this.font);
		}

		drawShadowText(canvasGraphics, "选择", 1, screenHeight - 32, 16776960, 0, true, this.font);
		drawShadowText(canvasGraphics, "返回", screenWidth - (this.font.charWidth('回') << 1) - 1, screenHeight - 32, 16776960, 0, true, this.font);
	}

	/**
	 * Draws two rows 32 pixels apart above the bottom bar, with the highlight on dealMenuIndex.
	 */
	private void drawDealMenu(Graphics canvasGraphics) {
		canvasGraphics.setColor(7781776);
		canvasGraphics.fillRect(0, screenHeight - 96, screenWidth, 64);
		canvasGraphics.setColor(0);

		for (int i = 0; i < 2; ++i) {
			canvasGraphics.drawString(this.dealItems[i], screenWidth - 104 >> 1, screenHeight - 96 + (i << 5), 0);
		}

		drawShadowText(canvasGraphics, this.dealItems[this.dealMenuIndex], screenWidth - 104 >> 1, screenHeight - 96 + (this.dealMenuIndex << 5), 16776960, 0, true, this.font);
		drawShadowText(canvasGraphics, "选择", 1, screenHeight - 32, 16776960, 0, true, this.font);
	}

	/**
	 * Draws frame index of an image split into cols × rows equal frames, at column index % cols
	 * and row index / cols. The clip is set to one frame and the image is shifted so that frame
	 * lands at (x, y); on a 120-pixel sheet with 6 columns, index 2 starts at 40 and is 20 wide.
	 * The clip is reset to the full screen afterwards, which drops any clip the caller had set.
	 */
	private static void drawSprite(Graphics canvasGraphics, Image img, int cols, int rows, int index, int x, int y) {
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		int frameWidth = imgWidth / cols;
		int frameHeight = imgHeight / rows;
		int srcX = imgWidth * (index % cols) / cols;
		int srcY = imgHeight * (index / cols) / rows;
		canvasGraphics.setClip(x, y, frameWidth, frameHeight);
		canvasGraphics.drawImage(img, x - srcX, y - srcY, 20);
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Does nothing while music is off. A new track replaces the player, and the same track reuses
	 * it. Tracks 0 and 6 loop without end, and the others play once. A negative track only
	 * restarts the current player, and errors are caught.
	 */
	private void playMusic(int track) {
		if (this.musicEnabled) {
			try {
				if (track >= 0) {
					if (this.currentMusic != track) {
						this.stopMusic();
						this.midiStream = this.getClass().getResourceAsStream("/res/" + track + ".mid");
						music = Manager.createPlayer(this.midiStream, "audio/midi");
						this.currentMusic = track;
					}

					// the title and gallery tunes loop, the rest play once
					if (track == 0 || track == 6) {
						music.setLoopCount(-1);
					} else {
						music.setLoopCount(1);
					}
				}

				music.start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Closes and releases the shared player and its stream and marks no track as loaded; does
	 * nothing when no player exists.
	 */
	private void stopMusic() {
		try {
			if (music == null) {
				return;
			}

			this.currentMusic = -1;
			music.stop();
			music.close();
			music = null;
			this.midiStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads a resource byte by byte and decodes it as UTF-8. Returns null when the resource is
	 * missing or reading fails.
	 */
	private String readTextResource(String path) {
		String text = null;
		InputStream in = this.getClass().getResourceAsStream(path);
		if (in != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {
				int read;
				while ((read = in.read()) != -1) {
					out.write(read);
				}

				byte[] bytes = out.toByteArray();
				text = new String(bytes, "UTF-8");
				in.close();
				out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return text;
	}

	/**
	 * Draws eight copies in shadowColor, offset by one pixel around the point, then the text in
	 * textColor on top. MIDP treats anchor 0 as TOP | LEFT.
	 */
	private static void drawShadowText(Graphics canvasGraphics, String text, int x, int y, int shadowColor, int textColor, boolean unused, Font font) {
		canvasGraphics.setFont(font);
		canvasGraphics.setColor(shadowColor);
		canvasGraphics.drawString(text, x - 1, y - 1, 0);
		canvasGraphics.drawString(text, x, y - 1, 0);
		canvasGraphics.drawString(text, x + 1, y - 1, 0);
		canvasGraphics.drawString(text, x - 1, y + 1, 0);
		canvasGraphics.drawString(text, x, y + 1, 0);
		canvasGraphics.drawString(text, x + 1, y + 1, 0);
		canvasGraphics.drawString(text, x - 1, y, 0);
		canvasGraphics.drawString(text, x + 1, y, 0);
		canvasGraphics.setColor(textColor);
		canvasGraphics.drawString(text, x, y, 0);
	}

	// draws at the top edge with anchor TOP|RIGHT; y is not used
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, boolean dummy1, int dummy2, Font font) {
		// x is the right edge of the text; with x = screenWidth - 32 = 208, the text ends at 208.
		int anchor = Graphics.TOP | Graphics.RIGHT;
		g.setFont(font);
		g.setColor(outlineColor);
		g.drawString(text, x - 1, -1, anchor);
		g.drawString(text, x, -1, anchor);
		g.drawString(text, x + 1, -1, anchor);
		g.drawString(text, x - 1, +1, anchor);
		g.drawString(text, x, +1, anchor);
		g.drawString(text, x + 1, +1, anchor);
		g.drawString(text, x - 1, 0, anchor);
		g.drawString(text, x + 1, 0, anchor);
		g.setColor(textColor);
		g.drawString(text, x, 0, anchor);
	}

	/**
	 * Cuts text into chunks of lineLength characters drawn in rows 32 pixels apart. The row count
	 * rounds up and the last row takes the remainder: 20 characters at 8 per row give rows of 8, 8
	 * and 4.
	 */
	private static void drawWrappedText(Graphics canvasGraphics, String text, int x, int y, int lineLength, int lineHeight) {
		for (byte line = 0; line < (text.length() % lineLength == 0 ? text.length() / lineLength : text.length() / lineLength + 1); ++line) {
			int len = line < text.length() / lineLength ? lineLength : text.length() % lineLength;
			canvasGraphics.drawSubstring(text, line * lineLength, len, x, y + line * 32, 0);
		}
	}
}
