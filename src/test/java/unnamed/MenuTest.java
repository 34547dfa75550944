/*
 * Exercises the menu commands other than Start Game and Quit: the high-score table, the help and
 * about forms, demo playback with no demo, and recording a demo then replaying it. form waits for
 * the screen with a given title and back returns from it to the menu. The last test works on a
 * DemoRecorder directly to check a recording longer than its buffer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	private static Form form(String title) throws Exception {
		Host.await(() -> Host.current() instanceof Form && title.equals(((Form)Host.current()).getTitle()));
		return (Form)Host.current();
	}

	private static void back(MainCanvas menu, Form form) throws Exception {
		menu.commandAction(Host.command(form, "Back"), form);
		Host.await(() -> Host.current() == menu);
	}

	@Test
	public void highScoresShowTheTableOfFiveAndBackReturns() throws Exception {
		MainCanvas menu = Host.menu();
		menu.commandAction(menu.highScoresCommand, menu);
		Host.await(() -> Host.current() instanceof HighScoreCanvas);
		HighScoreCanvas table = (HighScoreCanvas)Host.current();
		assertEquals(Arrays.asList("NEW", "NEW", "NEW", "NEW", "NEW"), Arrays.asList(table.names));
		assertTrue(Arrays.equals(new int[5], table.scores));

		table.commandAction(Host.command(table, "back"), table);
		Host.await(() -> Host.current() == menu);
	}

	@Test
	public void helpAndAboutShowTheirFormsAndBackReturnsToTheMenu() throws Exception {
		MainCanvas menu = Host.menu();
		menu.commandAction(menu.helpCommand, menu);
		Form help = form("Help");
		assertTrue(((StringItem)help.get(0)).getText().startsWith("Help the gold miner collect all the gold"));
		back(menu, help);

		menu.commandAction(menu.aboutCommand, menu);
		Form about = form("About");
		assertEquals("Goldminer\n", ((StringItem)about.get(0)).getText());
		back(menu, about);
	}

	@Test
	public void demoPlaybackWithNoDemoSaysSo() throws Exception {
		try {
			// Removing the store makes playback find no demo; the exception, as when no store
			// exists, is ignored.
			RecordStore.deleteRecordStore("Goldminer Demo");
		} catch(Exception none) {
		}
		MainCanvas menu = Host.menu();
		menu.commandAction(menu.demoPlaybackCommand, menu);
		Form none = form("");
		assertEquals("No demo recorded in the database.", ((StringItem)none.get(0)).getText());
		back(menu, none);
	}

	@Test
	public void recordDemoStoresTheKeysAndPlaybackReplaysTheSameGame() throws Exception {
		MainCanvas menu = Host.menu();
		MinerCanvas game = Host.game(menu, menu.recordDemoCommand);
		// The recorder's start time is what record 1 of the store must begin with.
		long seed = Host.midlet.demo.startTime;
		Host.run(game, 1);
		List<String> recorded = new ArrayList<String>();
		StringBuilder ticked = new StringBuilder();
		int[] script = {Canvas.RIGHT, 50, Canvas.UP, 18, Canvas.LEFT, 24, Canvas.FIRE, 2};
		for(int i = 0; i < script.length; i += 2) {
			for(int t = 0; t < script[i + 1]; t++) {
				game.keyPressed(game.getKeyCode(script[i]));
				// Only ticks that run the game are counted, matching the one byte per running tick
				// that record 2 holds; both sides are written as the decimal digits of the action
				// codes.
				if(game.gameState == MinerCanvas.GAME_RUNNING) {
					ticked.append(script[i]);
				}
				Host.run(game, 1);
				// The positions after every tick are the script the replay must follow step by
				// step.
				recorded.add(where(game));
			}
			game.keyReleased(game.getKeyCode(script[i]));
		}
		game.commandAction(Host.command(game, "Quit"), game);
		Host.await(() -> Host.current() instanceof MainCanvas);

		RecordStore rs = RecordStore.openRecordStore("Goldminer Demo", false);
		assertEquals(seed, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readLong());
		StringBuilder keys = new StringBuilder();
		for(byte key : rs.getRecord(2)) {
			keys.append(key);
		}
		rs.closeRecordStore();
		assertEquals(ticked.toString(), keys.toString());

		menu = (MainCanvas)Host.current();
		MinerCanvas replay = Host.game(menu, menu.demoPlaybackCommand);
		Host.run(replay, 1);
		List<String> texts = Host.watch(replay);
		// A key pressed by hand during playback must not change the replay, since each tick is
		// still compared with the recording.
		replay.keyPressed(replay.getKeyCode(Canvas.DOWN));
		for(String step : recorded) {
			Host.run(replay, 1);
			assertEquals(step, where(replay));
		}
		// End of Demo shows only on the tick after the last recorded one.
		assertFalse(texts.contains("End of Demo"));
		Host.run(replay, 1);
		assertTrue(texts.contains("End of Demo"));
		assertEquals(Arrays.asList("Quit"), Host.commands(replay));
	}

	@Test
	public void aDemoLongerThanItsBufferKeepsWhatWasRecorded() throws Exception {
		Host.start();
		DemoRecorder demo = new DemoRecorder();
		demo.startRecording();
		// The loop writes maxDemoBytes plus one bytes, one past the buffer; the loaded demo keeps
		// exactly maxDemoBytes.
		for(int i = 0; i <= demo.maxDemoBytes; i++) {
			demo.playOrRecordByte((byte)Canvas.LEFT);
		}
		demo.stopRecording();
		assertTrue(demo.loadDemo());
		assertEquals(demo.maxDemoBytes, demo.demoData.length);
	}

	/** The miner and the thieves, where they stand after a tick. */
	private static String where(MinerCanvas game) {
		// Joined into one string so a replay step is compared with a single equality.
		String s = game.playerPos[0] + "," + game.playerPos[1];
		for(int i = 0; i < game.spriteCount; i++) {
			s += " " + game.sprites[i].drawPos[0] + "," + game.sprites[i].drawPos[1];
		}
		return s;
	}
}
