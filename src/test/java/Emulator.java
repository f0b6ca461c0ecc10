import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs ES once in the headless MicroEmulator of this JVM, and drives it as its keys do. */
public abstract class Emulator {

	static ES es;
	static Display display;

	@BeforeClass
	public static void launch() throws InterruptedException {
		// Both test classes extend this class, and JUnit runs this method once for each, so the
		// static es limits the launch to one per JVM.
		if (es != null) return;
		// The emulator runs on its own thread so that this thread can poll below for the MIDlet it
		// starts.
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ES"})).start();
		// This also waits for gameView, because press and show go through it.
		until("ES started", () -> MIDletBridge.getCurrentMIDlet() instanceof ES
				&& ((ES) MIDletBridge.getCurrentMIDlet()).gameView != null);
		es = (ES) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(es);
		until("the intro's front page", () -> es.introShown);
	}

	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// The wait gives up after 20 seconds and polls every 2 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("waited in vain for " + what);
			Thread.sleep(2);
		}
	}

	/** Runs on the emulator's event thread, between two frames of the game. */
	static void between(Runnable action) throws InterruptedException {
		// The array carries a Throwable out of the lambda so that it fails the test on this
		// thread, not on the event thread.
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			} finally {
				done.countDown();
			}
		});
		assertTrue("event thread", done.await(20, TimeUnit.SECONDS));
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	static void press(int key) throws InterruptedException {
		between(() -> es.gameView.keyPressed(key));
	}

	/** Puts the game in a state, and waits for its first frame. */
	static void show(int state) throws InterruptedException {
		between(() -> {
			es.state = state;
			// Setting -1 lets the wait below see a frame drawn in the new state, even when that
			// state was already current.
			es.gameView.lastState = -1;
		});
		until("state " + state, () -> es.gameView.lastState == state);
	}
}
