/*
 * Offers three scores through the name form, each offer waiting until the table is shown again,
 * then rereads the stored table to check its order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HighScoreTest {
	/** The game offers a score to the table; the player types a name and presses OK. */
	private static void offer(int score, String name) throws Exception {
		HighScoreCanvas table = Host.midlet.highScores;
		table.insertScore(score, Host.menu());
		Host.await(() -> Host.current() instanceof Form);
		Form form = (Form)Host.current();
		assertEquals("New High Score!", form.getTitle());
		table.nameField.setString(name);
		table.commandAction(Host.command(form, "OK"), form);
		Host.await(() -> Host.current() == table);
	}

	@Test
	public void theStoredTableIsReadBackInOrderWithLowerEntriesShiftedDown() throws Exception {
		Host.start();
		offer(50, "Bob");
		offer(80, "");
		offer(60, "Cy");

		HighScoreCanvas reread = new HighScoreCanvas(Host.midlet);
		// An empty name is read back as a single space, and places never filled keep NEW with 0;
		// 80 went in above 50, and 60 between them.
		assertEquals(Arrays.asList(" ", "Cy", "Bob", "NEW", "NEW"), Arrays.asList(reread.names));
		assertTrue(Arrays.equals(new int[] {80, 60, 50, 0, 0}, reread.scores));
	}
}
