/*
 * Walks level 1 tick by tick and checks the miner's movement modes, gold and the exit, digging and
 * refilling holes, thieves carrying and dropping gold, pause, quit and cleared levels. Places are
 * pixels with 12 per tile, and the miner walks 2 px a tick, so column c is x = 12c and row 11 is y
 * = 132. Most tests begin with level1, which takes the thieves out unless asked, and check places
 * through at.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Level 1 as the tests walk it: the miner starts at column 1 of row 11; tiles are 12 px. */
public class GameTest {
	/** A game of level 1 past its "Ready", with the thieves taken out unless a test wants them. */
	private static MinerCanvas level1(boolean thieves) throws Exception {
		MinerCanvas game = Host.game();
		Host.run(game, 1);
		assertEquals(MinerCanvas.GAME_RUNNING, game.gameState);
		if(!thieves) {
			// A count of zero leaves the thieves out, so nothing can catch the miner.
			game.spriteCount = 0;
		}
		return game;
	}

	private static void at(MinerCanvas game, int x, int y, int moveMode) {
		assertEquals(x + "," + y + " mode " + moveMode, game.playerPos[0] + "," + game.playerPos[1] + " mode " + game.moveMode);
	}

	private static void gold(MinerCanvas game, int score, int left) throws Exception {
		assertEquals(score, Host.get(game, "score"));
		assertEquals(left, Host.get(game, "goldLeft"));
	}

	/** The colour of the map image at the exit. */
	private static int exitColour(MinerCanvas game) throws Exception {
		short[] exit = (short[])Host.field(game, "exitPos");
		int[] rgb = new int[1];
		((Image)Host.field(game, "mapImage")).getRGB(rgb, 0, 1, exit[0] + 6, exit[1] + 6, 1, 1);
		// The pixel read is the exit tile's centre, 6 being half a tile; the mask drops alpha so
		// colours compare as plain RGB.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void theMinerWalksClimbsHangsDropsAndFalls() throws Exception {
		MinerCanvas game = level1(false);
		Host.hold(game, Canvas.LEFT, 6);
		at(game, 0, 132, 0);
		// From x 0, 54 ticks at 2 px reach x 108, column 9; 18 ticks up then climb 36 px, from 132
		// to 96.
		Host.hold(game, Canvas.RIGHT, 54);
		at(game, 108, 132, 0);
		Host.hold(game, Canvas.UP, 18);
		at(game, 108, 96, 1);
		Host.hold(game, Canvas.DOWN, 6);
		at(game, 108, 108, 1);
		Host.hold(game, Canvas.UP, 6);
		Host.hold(game, Canvas.LEFT, 36);
		at(game, 36, 96, 0);
		Host.hold(game, Canvas.UP, 18);
		Host.hold(game, Canvas.RIGHT, 12);
		// From y 60 in mode 3, one DOWN tick gives mode 2, and 17 more ticks bring him 36 px
		// lower, to y 96, standing in mode 0.
		at(game, 60, 60, 3);
		Host.hold(game, Canvas.RIGHT, 6);
		at(game, 72, 60, 3);
		Host.hold(game, Canvas.DOWN, 1);
		assertEquals(2, game.moveMode);
		Host.run(game, 17);
		at(game, 72, 96, 0);
	}

	@Test
	public void everyGoldCountsTheLastShowsTheExitAndReachingItClearsTheLevel() throws Exception {
		MinerCanvas game = level1(false);
		// From x 12, 24 ticks right reach x 60, column 5, and the first gold: 10 points each, 4 of
		// 5 left.
		Host.hold(game, Canvas.RIGHT, 24);
		gold(game, 10, 4);
		Host.hold(game, Canvas.RIGHT, 42);
		gold(game, 20, 3);
		Host.hold(game, Canvas.LEFT, 18);
		Host.hold(game, Canvas.UP, 18);
		Host.hold(game, Canvas.LEFT, 36);
		Host.hold(game, Canvas.UP, 18);
		Host.hold(game, Canvas.LEFT, 18);
		gold(game, 30, 2);
		Host.hold(game, Canvas.RIGHT, 60);
		Host.hold(game, Canvas.DOWN, 1);
		Host.run(game, 17);
		at(game, 120, 96, 0);
		gold(game, 40, 1);
		Host.hold(game, Canvas.LEFT, 42);
		Host.hold(game, Canvas.UP, 18);
		Host.hold(game, Canvas.RIGHT, 54);
		Host.hold(game, Canvas.UP, 18);
		at(game, 144, 24, 1);
		// The exit pixel stays black until the fifth gold turns it 0x00c800.
		assertEquals(0, exitColour(game));

		Host.hold(game, Canvas.LEFT, 36);
		gold(game, 50, 0);
		assertEquals(0x00c800, exitColour(game));
		// 35 ticks leave the miner one step short of the exit; the 36th reaches it.
		Host.hold(game, Canvas.LEFT, 35);
		assertEquals(MinerCanvas.GAME_RUNNING, game.gameState);
		Host.hold(game, Canvas.LEFT, 1);
		assertEquals(MinerCanvas.LEVEL_COMPLETE, game.gameState);
	}

	@Test
	public void aClearedLevelTurnsTheTimeLeftIntoPointsAndTheNextBeginsWithLivesAndScoreKept() throws Exception {
		MinerCanvas game = level1(true);
		// From score 0, 37 units of time become 74 points, 2 per unit, counted down over ticks;
		// lives and score then carry into level 2, which starts with 200 time and 6 gold.
		game.lives = 1;
		game.timeLeft = 37;
		List<String> texts = Host.watch(game);
		game.finishLevel();
		assertEquals(MinerCanvas.LEVEL_COMPLETE, game.gameState);
		assertEquals(Arrays.asList(), Host.commands(game));

		Host.until(game, () -> game.gameState == MinerCanvas.SHOW_HIGH_SCORES, 100);
		assertEquals(74, Host.get(game, "score"));
		assertEquals(0, game.timeLeft);
		assertTrue(texts.contains("74"));
		assertTrue(texts.contains("" + Host.get(game, "highScore")));

		Host.run(game, 1);
		assertEquals(2, Host.get(game, "levelNumber"));
		assertEquals(MinerCanvas.READY, game.gameState);
		assertEquals(200, game.timeLeft);
		assertEquals(1, game.lives);
		assertEquals(74, Host.get(game, "score"));
		assertEquals(6, Host.get(game, "goldLeft"));
	}

	@Test
	public void fireDigsABrickThatFillsAgainAndKillsTheMinerInside() throws Exception {
		MinerCanvas game = level1(false);
		Host.hold(game, Canvas.FIRE, 2);
		// grid is indexed [column][row]; from column 1 the dig targets column 0 of row 12, a brick
		// of value 2 that stays.
		assertEquals("a hard brick is not dug", 2, game.grid[0][12]);
		Host.hold(game, Canvas.RIGHT, 18);
		Host.hold(game, Canvas.FIRE, 2);
		assertEquals("a brick under gold is not dug", 0, game.grid[5][12]);
		assertEquals(0, game.holes.size());

		// At x 60 the dig hits column 6, whose cell reads 8 after 5 ticks. 6 ticks right put the
		// miner over it and 7 more drop him to y 144; he survives 40 ticks there and dies as the
		// cell returns to 0.
		Host.hold(game, Canvas.RIGHT, 6);
		Host.hold(game, Canvas.FIRE, 2);
		Host.run(game, 5);
		assertEquals(8, game.grid[6][12]);
		at(game, 60, 132, 0);
		Host.hold(game, Canvas.RIGHT, 6);
		Host.run(game, 7);
		at(game, 72, 144, 0);
		Host.run(game, 40);
		assertEquals(MinerCanvas.GAME_RUNNING, game.gameState);
		assertEquals(8, game.grid[6][12]);
		Host.until(game, () -> game.gameState == MinerCanvas.PLAYER_DYING, 30);
		assertEquals(0, game.grid[6][12]);
	}

	/** The state of the hole begun by digging left from column 4, with a thief at x on row 11. */
	private static byte digBeside(int x) throws Exception {
		MinerCanvas game = level1(true);
		game.playerPos[0] = 48;
		game.sprites[0].drawPos[0] = (short)x;
		game.sprites[0].drawPos[1] = 132;
		game.moveMode = 4;
		Host.run(game, 1);
		return game.findObjectAt(3, 12).state;
	}

	@Test
	public void aThiefPartlyOnTheBrickStopsTheDigButOneWhollyInTheColumnBesideDoesNot() throws Exception {
		// Column 3 spans x 36 to 47: a 12 px thief at x 30 covers 30 to 41 and overlaps it, while
		// at x 24 it covers 24 to 35, wholly in column 2.
		assertEquals(WaitState.STATE_APPEARING, digBeside(30));
		assertEquals(WaitState.STATE_FADING_OUT, digBeside(24));
	}

	@Test
	public void aThiefTakesGoldFallsIntoAHoleGivesItBackClimbsOutAndKills() throws Exception {
		MinerCanvas game = level1(true);
		BadGuy thief = game.sprites[0];
		// The thief starts at x 156, column 13, while the miner stops at x 24; by x 72 the thief
		// carries gold.
		thief.drawPos[0] = 156;
		thief.drawPos[1] = 132;
		Host.hold(game, Canvas.RIGHT, 6);
		Host.until(game, () -> thief.drawPos[0] <= 72, 100);
		assertTrue(thief.carrying);
		assertEquals(9, game.grid[12][11]);

		// Firing digs column 3; the thief falls to y 144 and its gold comes back at grid[3][11],
		// above the hole.
		Host.hold(game, Canvas.FIRE, 2);
		Host.until(game, () -> thief.state == BadGuy.APPEARING, 50);
		Host.run(game, 10);
		assertEquals(BadGuy.APPEARING, thief.state);
		assertEquals(144, thief.drawPos[1]);
		assertFalse(thief.carrying);
		assertEquals(5, game.grid[3][11]);

		// 12 ticks take the miner from 24 to 48 over the trapped thief, picking up that gold.
		Host.hold(game, Canvas.RIGHT, 12);
		at(game, 48, 132, 0);
		assertEquals(10, Host.get(game, "score"));
		assertEquals(MinerCanvas.GAME_RUNNING, game.gameState);

		Host.until(game, () -> thief.state == BadGuy.NORMAL, 60);
		assertEquals(132, thief.drawPos[1]);
		Host.until(game, () -> game.gameState == MinerCanvas.PLAYER_DYING, 20);
	}

	@Test
	public void pauseFreezesTheGameAndUnpauseGoesOn() throws Exception {
		MinerCanvas game = level1(true);
		List<String> texts = Host.watch(game);
		// Paused, 10 ticks of RIGHT leave the miner at x 12 and the thief still; unpaused, the
		// same ticks move him 20 px to 32.
		game.commandAction(Host.command(game, "Pause"), game);
		assertTrue(texts.contains("Paused"));
		assertEquals(Arrays.asList("Unpause", "Quit"), Host.commands(game));
		short thiefX = game.sprites[0].drawPos[0];
		Host.hold(game, Canvas.RIGHT, 10);
		at(game, 12, 132, 0);
		assertEquals(thiefX, game.sprites[0].drawPos[0]);

		game.commandAction(Host.command(game, "Unpause"), game);
		assertEquals(MinerCanvas.GAME_RUNNING, game.gameState);
		Host.hold(game, Canvas.RIGHT, 10);
		at(game, 32, 132, 0);
	}

	@Test
	public void quitDuringAGameReturnsToTheMenu() throws Exception {
		MinerCanvas game = level1(true);
		game.commandAction(Host.command(game, "Quit"), game);
		Host.await(() -> Host.current() instanceof MainCanvas);
		assertEquals(MainCanvas.MENU_MODE, ((MainCanvas)Host.current()).mode);
	}

	@Test
	public void clearingLevelSevenShowsTheEndingAndOffersTheScore() throws Exception {
		MinerCanvas game = level1(true);
		Host.set(game, "levelNumber", (short)7);
		List<String> texts = Host.watch(game);
		game.finishLevel();
		Host.until(game, () -> game.gameState == MinerCanvas.START_NEW_GAME, 200);
		assertTrue(texts.contains("Congratulations!"));
		assertEquals(Arrays.asList("Restart", "Quit"), Host.commands(game));

		Host.await(() -> Host.current() instanceof Form);
		Form form = (Form)Host.current();
		assertEquals("New High Score!", form.getTitle());
		assertTrue(((TextField)form.get(0)).getLabel().endsWith("Score " + Host.get(game, "score")));
	}
}
