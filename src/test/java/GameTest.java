/*
 * Drives the game through the key handler of its game view and checks the resulting fields of ES,
 * the view and the car, with one test per feature of the game. Every test but the launch test
 * starts from openMenu, choose or race, so none depends on where the previous test left the game.
 * Each key press and each direct change to the game's fields runs on the event thread through
 * between, and until polls for the frame that the game view reports in lastState. The MIDlet that
 * Emulator launches is shared by the whole JVM, so the test that closes it must sort last by name.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of the game, driven through its keys. stageWon... runs last: its end screen closes the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Emulator {

	/**
	 * Raw codes as keyPressed receives them: negative codes for the arrows and the right soft key,
	 * and the character codes of '2', '5' and '8' for the digit keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RIGHT_SOFT_KEY = -7, KEY_2 = 50, KEY_5 = 53, KEY_8 = 56;

	/** Opens the menu afresh, on its first entry. */
	static void openMenu() throws InterruptedException {
		// Cleared on the event thread before the menu's frame, so that the menu opens on its first
		// entry, which choose counts from.
		between(() -> es.resuming = false);
		show(ES.STATE_MENU);
	}

	/** Opens the menu afresh and picks an entry with the right soft key. */
	static void choose(int entry) throws InterruptedException {
		openMenu();
		// An entry's number is its count of DOWN presses from the first entry: choose(2) presses
		// DOWN twice and picks the instructions.
		for (int i = 0; i < entry; i++) press(DOWN);
		press(RIGHT_SOFT_KEY);
	}

	/** Starts a race from the menu with no traffic, and waits out its countdown; gives the time it started with. */
	static int race() throws InterruptedException {
		choose(0);
		// Waits for a drawn play frame with setup finished, so that the car and the clock read
		// next belong to the new race.
		until("the race", () -> es.gameView.lastState == ES.STATE_PLAY && !es.needsSetup);
		int[] time = new int[1];
		between(() -> {
			// Setting carCount to 0 removes the traffic, so no collision with a car changes the
			// speeds that the tests check.
			es.car.carCount = 0;
			time[0] = es.timeLeft;
		});
		// car.lastSpeed stays -1 until the countdown is over; the time was taken before that, so
		// it is the time the race started with.
		until("the countdown", () -> es.car.lastSpeed != -1);
		return time[0];
	}

	@Test
	public void launchLoadsTheArtAndTunesFillsTheBarAndAKeyOpensTheMenu() throws Exception {
		assertTrue(es.introShown);
		assertEquals(-1, es.sprites.findFreeSlot()); // the 26 images and the bar's
		for (String tune : new String[] {"intro", "start", "win", "lose"}) assertTrue(tune, es.music.cache.containsKey(tune));
		Image screen = Image.createImage(120, 125);
		es.drawStagePage(screen.getGraphics(), 13); // half the images loaded: half the bar
		int[] column = new int[68];
		// Reads one column of 68 pixels at x = 40, from y = 26 down; with 13 of 26 images loaded,
		// the bar fills 68 × 13 / 26 = 34 pixels, so indices 0 to 33 are orange and index 34 is
		// still white, with alpha masked off.
		screen.getRGB(column, 0, 1, 40, 26, 1, 68);
		assertEquals(0xd07020, column[33] & 0xffffff);
		assertEquals(0xffffff, column[34] & 0xffffff);
		// Shows the front page again, so that KEY_5 lands on the intro rather than on the stage
		// page drawn above.
		show(ES.STATE_INTRO);
		press(KEY_5);
		assertEquals(ES.STATE_MENU, es.state);
	}

	@Test
	public void menuSelectionWrapsRoundItsSixEntries() throws Exception {
		openMenu();
		// From the first entry, UP wraps to the last entry, 5, and DOWN from 5 wraps back to 0.
		press(UP);
		assertEquals(5, es.menuSelection);
		press(DOWN);
		assertEquals(0, es.menuSelection);
		press(DOWN);
		assertEquals(1, es.menuSelection);
	}

	@Test
	public void newGameRaceRunsOnTheArrowKeysAndTheClock() throws Exception {
		between(() -> es.level = 2);
		int time = race();
		assertEquals(0, es.stage);
		// At level 2 the first stage starts with 5 × (3 − 2) + 38 = 43 on the clock.
		assertEquals(5 * (3 - 2) + 38, time);
		press(UP);
		until("speed", () -> es.car.speed > 100);
		until("distance", () -> es.car.getDistanceLeft() < 2150);
		press(DOWN);
		until("a stop", () -> es.car.speed == 0);
		// Four lefts end at 0 and eight rights end at 105, the positions that RulesTest drives
		// over the left and right road edges.
		for (int i = 0; i < 4; i++) press(LEFT);
		assertEquals(0, es.car.playerX);
		for (int i = 0; i < 8; i++) press(RIGHT);
		assertEquals(105, es.car.playerX);
		until("the clock", () -> es.timeLeft < time);
	}

	@Test
	public void pausedRaceContinuesAndContinueGameReadsTheSavedStage() throws Exception {
		race();
		press(UP);
		until("distance", () -> es.car.getDistanceLeft() < 2150);
		// The right soft key pauses the race into the menu, with entry 1, the one that continues,
		// already selected.
		press(RIGHT_SOFT_KEY);
		until("the menu", () -> es.gameView.lastState == ES.STATE_MENU);
		assertEquals(1, es.menuSelection);
		int time = es.timeLeft;
		int distanceLeft = es.car.getDistanceLeft();
		press(RIGHT_SOFT_KEY);
		until("the race again", () -> es.gameView.lastState == ES.STATE_PLAY);
		// Time and distance only went down, so the race resumed where it stopped rather than
		// starting over.
		assertTrue(es.timeLeft <= time);
		assertTrue(es.car.getDistanceLeft() <= distanceLeft);

		between(() -> {
			es.stage = 4;
			es.level = 3;
			es.needsSetup = true;
			es.state = ES.STATE_READY; // its setup saves the stage and level
		});
		until("the saved stage", () -> !es.needsSetup);
		between(() -> {
			// Zeroing stage and level in memory makes Continue prove that it restores 4 and 3 from
			// what the setup saved.
			es.stage = 0;
			es.level = 0;
		});
		choose(1);
		until("the continued race", () -> es.gameView.lastState == ES.STATE_PLAY && !es.needsSetup);
		assertEquals(4, es.stage);
		assertEquals(3, es.level);
	}

	@Test
	public void stageWonLeadsToTheNextStageAndAfterStage20ToTheEndScreen() throws Exception {
		race();
		between(() -> {
			// A single event-thread call keeps updating the car at speed 450 until it reaches a
			// finish segment (type 10), with no frame drawn in between.
			Graphics g = Image.createImage(120, 150).getGraphics();
			while (es.car.currentSegmentType() != 10) {
				es.car.speed = 450;
				es.car.update(g, es.sprites);
			}
		});
		until("the win screen", () -> es.gameView.lastState == ES.STATE_WIN);
		until("NEXT", () -> es.gameView.lastState == ES.STATE_NEXT);
		int time = es.timeLeft;
		press(KEY_5);
		until("the next stage", () -> es.gameView.lastState == ES.STATE_PLAY && !es.needsSetup);
		assertEquals(1, es.stage);
		// Stage 1 keeps the time left from stage 0 and adds 38 to it.
		assertEquals(time + 38, es.timeLeft);

		between(() -> {
			// Stages count from 0, so stage 19 is the twentieth, and KEY_5 on NEXT sets the end
			// state at once; it is checked before any frame.
			es.stage = 19;
			es.state = ES.STATE_NEXT;
		});
		press(KEY_5);
		assertEquals(ES.STATE_END, es.state);
		until("the end screen", () -> es.gameView.lastState == ES.STATE_END);
		press(KEY_5);
		until("the front page", () -> es.gameView.lastState == ES.STATE_INTRO && es.introShown);
		press(KEY_5);
		assertEquals(ES.STATE_MENU, es.state);

		// Shows END again, so that its right soft key closes the game.
		show(ES.STATE_END);
		press(RIGHT_SOFT_KEY);
		until("the game closed", () -> MIDletBridge.getCurrentMIDlet() != es);
	}

	@Test
	public void lostWhenTimeRunsOutAndAKeyReturnsToTheMenu() throws Exception {
		race();
		// Runs out the clock on the event thread; the next frame finds it at 0 and loses.
		between(() -> es.timeLeft = 0);
		until("the lose screen", () -> es.gameView.lastState == ES.STATE_LOSE);
		press(KEY_5);
		assertEquals(ES.STATE_MENU, es.state);
	}

	@Test
	public void instructionsScrollWithinTheirLines() throws Exception {
		choose(2);
		until("the instructions", () -> es.gameView.lastState == ES.STATE_HELP);
		// UP on the first line leaves the scroll at 0.
		press(UP);
		assertEquals(0, es.helpScroll);
		// One DOWN per line reaches past the bottom; the scroll stops at length − 9, so with 30
		// lines it ends at 21 and one UP brings it to 20.
		for (int i = 0; i < es.instructionLines.length; i++) press(DOWN);
		assertEquals(es.instructionLines.length - 9, es.helpScroll);
		press(UP);
		assertEquals(es.instructionLines.length - 10, es.helpScroll);
		press(RIGHT_SOFT_KEY);
		assertEquals(ES.STATE_MENU, es.state);
	}

	@Test
	public void creditsReturnOnTheRightSoftKeyOnly() throws Exception {
		choose(3);
		assertEquals(ES.STATE_CREDITS, es.state);
		// KEY_5 leaves the credits shown.
		press(KEY_5);
		assertEquals(ES.STATE_CREDITS, es.state);
		press(RIGHT_SOFT_KEY);
		assertEquals(ES.STATE_MENU, es.state);
	}

	@Test
	public void levelCyclesEasyNormalHardHell() throws Exception {
		between(() -> es.level = 0);
		// Picking entry 4 moves the level on once, from Easy to Normal; the selection stays on
		// entry 4, so each right soft key moves it on again, and Hell wraps to Easy.
		choose(4);
		assertEquals("Normal", es.levelNames[es.level]);
		press(RIGHT_SOFT_KEY);
		assertEquals("Hard", es.levelNames[es.level]);
		press(RIGHT_SOFT_KEY);
		assertEquals("Hell", es.levelNames[es.level]);
		press(RIGHT_SOFT_KEY);
		assertEquals("Easy", es.levelNames[es.level]);
	}

	@Test
	public void soundTogglesIsSavedAndPlaysTheLoadedTune() throws Exception {
		between(() -> es.soundOn = 1);
		choose(5);
		assertEquals(0, es.soundOn);
		between(() -> {
			es.soundOn = 1;
			// loadSettings gives back 0 only if the toggle to 0 was saved; musicData is cleared so
			// the next assert shows that turning sound on plays the intro tune anew.
			es.loadSettings();
			es.musicData = null;
		});
		assertEquals(0, es.soundOn);
		press(RIGHT_SOFT_KEY);
		assertEquals(1, es.soundOn);
		assertArrayEquals((byte[]) es.music.cache.get("intro"), es.musicData);
	}

	@Test
	public void keys2And8AccelerateAndBrakeUntilLetGo() throws Exception {
		race();
		press(KEY_2);
		until("speed", () -> es.car.speed >= 200);
		letGoAndHold(KEY_2);
		press(KEY_8);
		until("braking", () -> es.car.speed < 200);
		letGoAndHold(KEY_8);
	}

	/** Lets a key go in a race, and shows that the speed then holds for a frame. */
	static void letGoAndHold(int key) throws InterruptedException {
		int[] held = new int[2];
		between(() -> {
			// Speed and distance are read in the same event-thread call as the release, so no
			// frame runs between the release and the reading.
			es.gameView.keyReleased(key);
			held[0] = es.car.speed;
			held[1] = es.car.getDistanceLeft();
		});
		// A drop of more than 1 in distance shows that at least one frame ran with the key up,
		// during which the speed must not change.
		until("a frame", () -> es.car.getDistanceLeft() < held[1] - 1);
		assertEquals(held[0], es.car.speed);
	}
}
