/*
 * Follows the first start: the splash shows no commands, turns into the menu with its seven
 * commands in order, and Start Game opens level 1 at Ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenMenuThenStartGameShowsLevelOne() throws Exception {
		Host.start();
		MainCanvas splash = (MainCanvas)Host.current();
		assertEquals(MainCanvas.SPLASH_MODE, splash.mode);
		assertTrue(Host.commands(splash).isEmpty());

		// The mode turns to the menu before the commands are added, Quit last.
		Host.await(() -> splash.mode == MainCanvas.MENU_MODE && Host.commands(splash).contains("Quit"));
		assertEquals(Arrays.asList("Start Game", "High Scores", "Record Demo", "Demo Playback", "Help", "About", "Quit"),
				Host.commands(splash));

		// The splash canvas itself becomes the menu, so Start Game is sent to it; level 1 begins
		// with one thief, five gold, and Pause and Quit.
		splash.commandAction(splash.startCommand, splash);
		Host.await(() -> Host.current() instanceof MinerCanvas);
		MinerCanvas game = (MinerCanvas)Host.current();
		assertEquals(1, Host.get(game, "levelNumber"));
		assertEquals(MinerCanvas.READY, game.gameState);
		assertEquals(1, game.spriteCount);
		assertEquals(5, Host.get(game, "goldLeft"));
		assertEquals(Arrays.asList("Pause", "Quit"), Host.commands(game));
	}
}
