/*
 * Sends Quit from the main menu and waits until the emulator's current MIDlet is no longer the one
 * Host started.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void quitOnTheMenuEndsTheMidlet() throws Exception {
		MainCanvas menu = Host.menu();
		menu.commandAction(menu.quitCommand, menu);
		Host.await(() -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
		assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
