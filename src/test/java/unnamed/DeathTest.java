/*
 * Checks what losing a life does: a thief moved onto the miner starts the dying sequence, each
 * death takes one life, and the game then goes on, ends, or asks for a high-score name. The
 * helpers caught and die advance the game through Host.run, which lets the waits of non-running
 * states pass at once, so each state change lands on a known tick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class DeathTest {
	/** A thief steps onto the miner. */
	private static void caught(MinerCanvas game) {
		// Matching both coordinates of thief 0 to the miner's is enough for the next tick to start
		// PLAYER_DYING, as the first test asserts.
		game.sprites[0].drawPos[0] = game.playerPos[0];
		game.sprites[0].drawPos[1] = game.playerPos[1];
		Host.run(game, 1);
	}

	/** Dies, plays the dying frames and, while lives are left, goes on with the level. */
	private static void die(MinerCanvas game) {
		caught(game);
		Host.run(game, 2);
		// The two ticks above give the second dying frame and then PLAYER_DIED. Only while a life
		// remains do two more ticks go through READY back to GAME_RUNNING, so after the last death
		// the game stays at its end state.
		if(game.lives >= 0) {
			Host.run(game, 2);
		}
	}

	@Test
	public void deathPlaysDyingFramesCostsOneLifeAndTheLevelGoesOn() throws Exception {
		MinerCanvas game = Host.game();
		Host.run(game, 1);
		List<String> texts = Host.watch(game);

		caught(game);
		assertEquals(MinerCanvas.PLAYER_DYING, game.gameState);
		assertEquals(7, game.playerFrame);
		Host.run(game, 1);
		assertEquals(8, game.playerFrame);
		// The life is taken only on reaching PLAYER_DIED: 2 while dying, 1 after.
		assertEquals(2, game.lives);

		Host.run(game, 1);
		assertEquals(MinerCanvas.PLAYER_DIED, game.gameState);
		assertEquals(1, game.lives);
		assertTrue(texts.contains("1 Life Left"));

		Host.run(game, 1);
		assertEquals(MinerCanvas.READY, game.gameState);
		assertEquals(Arrays.asList("Pause", "Quit"), Host.commands(game));
		Host.run(game, 1);
		assertEquals(MinerCanvas.GAME_RUNNING, game.gameState);
	}

	@Test
	public void theThirdDeathWithNoScoreEndsTheGameAndRestartBeginsAgain() throws Exception {
		MinerCanvas game = Host.game();
		Host.run(game, 1);
		List<String> texts = Host.watch(game);
		die(game);
		die(game);
		assertEquals(0, game.lives);
		assertFalse(texts.contains("Game Over"));

		die(game);
		assertTrue(texts.contains("Game Over"));
		assertEquals(MinerCanvas.START_NEW_GAME, game.gameState);
		assertEquals(Arrays.asList("Restart", "Quit"), Host.commands(game));

		game.commandAction(game.restartCommand, game);
		assertEquals(1, Host.get(game, "levelNumber"));
		assertEquals(2, game.lives);
		assertEquals(0, Host.get(game, "score"));
		assertEquals(MinerCanvas.READY, game.gameState);
	}

	@Test
	public void theLastDeathWithAScoreAsksForANameAndStoresIt() throws Exception {
		MinerCanvas game = Host.game();
		Host.run(game, 1);
		// 24 ticks right take the miner onto the first gold, so the score of 10 sends the last
		// death to the high-score form instead of Game Over.
		Host.hold(game, Canvas.RIGHT, 24);
		assertEquals(10, Host.get(game, "score"));
		die(game);
		die(game);
		die(game);
		assertEquals(Arrays.asList(), Host.commands(game));

		Host.run(game, 1);
		Host.await(() -> Host.current() instanceof Form);
		Form form = (Form)Host.current();
		assertEquals("New High Score!", form.getTitle());
		HighScoreCanvas table = Host.midlet.highScores;
		table.nameField.setString("Ann");
		table.commandAction(Host.command(form, "OK"), form);
		assertEquals(Arrays.asList("Restart", "Quit"), Host.commands(game));

		HighScoreCanvas reread = new HighScoreCanvas(Host.midlet);
		assertEquals("Ann", reread.names[0]);
		assertEquals(10, reread.scores[0]);
	}
}
