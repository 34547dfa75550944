package unnamed;

import com.lanlenia.games.goldminer.full.GoldminerMidlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, once for each test JVM, and drives it the way
 * the phone does: commands through commandAction, keys through keyPressed and keyReleased, and
 * the game's own GameTask run in step with the test once its timer is cancelled.
 */
final class Host {
	/**
	 * Kept for the whole JVM, so the in-memory record stores and high scores carry over between
	 * tests in the same JVM.
	 */
	static GoldminerMidlet midlet;

	static synchronized GoldminerMidlet start() throws Exception {
		if(midlet == null) {
			System.setProperty("java.awt.headless", "true");
			// Headless.main runs on its own thread so that start can go on polling.
			new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", GoldminerMidlet.class.getName()})).start();
			// Display.getDisplay is not synchronized: asked before the MIDlet's own call, it makes a
			// second, empty display.
			await(() -> MIDletBridge.getCurrentMIDlet() instanceof GoldminerMidlet
					&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null);
			await(() -> current() != null);
			midlet = (GoldminerMidlet)MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// 500 tries × 20 ms give the 10 s named in the failure.
		for(int i = 0; i < 500; i++) {
			if(condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("waited 10 s in vain, showing " + current());
	}

	/** The menu as showMenu gives it, once its commands are there. */
	static MainCanvas menu() throws Exception {
		start();
		final Displayable before = current();
		GoldminerMidlet.showMenu();
		// Seven commands mean the menu is complete, since the mode changes before the commands are
		// added.
		await(() -> current() != before && current() instanceof MainCanvas && commands(current()).size() == 7);
		return (MainCanvas)current();
	}

	/** Picks a menu command that starts a game, then stops the game's timer so the test runs its ticks. */
	static MinerCanvas game(MainCanvas menu, Command command) throws Exception {
		menu.commandAction(command, menu);
		await(() -> current() instanceof MinerCanvas && midlet.timer != null);
		// With the timer cancelled, only run drives midlet.gameTask, one tick per call.
		midlet.timer.cancel();
		return (MinerCanvas)current();
	}

	static MinerCanvas game() throws Exception {
		MainCanvas menu = menu();
		return game(menu, menu.startCommand);
	}

	/** Runs the game's GameTask; any wait between states (Ready, death, level cleared) is let pass at once. */
	static void run(MinerCanvas game, int ticks) {
		for(int i = 0; i < ticks; i++) {
			if(game.gameState != MinerCanvas.GAME_RUNNING) {
				// Moving the clock back 3000 ms passes every wait in GameTask, the longest being
				// 2500 ms.
				game.lastTickTime -= 3000;
			}
			midlet.gameTask.run();
		}
	}

	/** Holds the key of a game action for some ticks, then lets it go. */
	static void hold(MinerCanvas game, int action, int ticks) {
		game.keyPressed(game.getKeyCode(action));
		run(game, ticks);
		game.keyReleased(game.getKeyCode(action));
	}

	/** The commands on a screen, which MicroEmulator keeps package-private. */
	private static Vector<?> all(Displayable screen) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		// getCommands is package-private, so it is reached by reflection.
		m.setAccessible(true);
		return (Vector<?>)m.invoke(screen);
	}

	static List<String> commands(Displayable screen) throws Exception {
		List<String> labels = new ArrayList<String>();
		for(Object c : all(screen)) {
			labels.add(((Command)c).getLabel());
		}
		return labels;
	}

	static Command command(Displayable screen, String label) throws Exception {
		for(Object c : all(screen)) {
			if(((Command)c).getLabel().equals(label)) {
				return (Command)c;
			}
		}
		fail("no command " + label + " on " + screen);
		// Never reached, because fail throws.
		return null;
	}

	/** Puts a Graphics in front of the game's screen that keeps every string drawn on it. */
	static List<String> watch(MinerCanvas game) {
		final List<String> texts = new ArrayList<String>();
		final Graphics g = game.screenGraphics;
		// Only the methods overridden here are forwarded to g. Any other drawing call on the
		// game's screen is not.
		game.screenGraphics = new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
				g.drawString(text, x, y, anchor);
			}
			public void drawImage(Image image, int x, int y, int anchor) {
				g.drawImage(image, x, y, anchor);
			}
			public void setClip(int x, int y, int width, int height) {
				g.setClip(x, y, width, height);
			}
			public void setColor(int red, int green, int blue) {
				g.setColor(red, green, blue);
			}
			public void setFont(Font font) {
				g.setFont(font);
			}
			public void fillRect(int x, int y, int width, int height) {
				g.fillRect(x, y, width, height);
			}
			public void drawRect(int x, int y, int width, int height) {
				g.drawRect(x, y, width, height);
			}
		};
		return texts;
	}

	/** Runs ticks until the condition holds. */
	static void until(MinerCanvas game, Callable<Boolean> condition, int most) throws Exception {
		for(int i = 0; i < most && !condition.call(); i++) {
			run(game, 1);
		}
		// Checked again because the last tick may have made the condition true.
		if(!condition.call()) {
			fail("not reached in " + most + " ticks");
		}
	}

	/** Reads a field the game keeps private, such as the score. */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int get(Object o, String name) throws Exception {
		return ((Number)field(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
