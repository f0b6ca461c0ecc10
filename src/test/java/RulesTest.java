/*
 * Tests RoadScene, ImageCache and MusicLoader by calling them directly from the test thread, on
 * the ES that Emulator launched, whose sprites and musicData they use. Private arrays of a road
 * are read by reflection through cells, and printed captures System.out so that the reports of
 * missing files can be matched.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: the road, the collisions, the image and tune loaders. */
public class RulesTest extends Emulator {

	static int[] cells(RoadScene road, String name) throws Exception {
		Field field = RoadScene.class.getDeclaredField(name);
		field.setAccessible(true);
		// Returns the field's array itself, not a copy, so writing into it, as with carKinds,
		// changes the road.
		return (int[]) field.get(road);
	}

	static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			// Restored in finally, so an action that throws still gives System.out back to the
			// later tests.
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void generatedRoadKeepsItsEdgesInOrderAndEndsInFinishSegments() throws Exception {
		RoadScene road = new RoadScene(es);
		for (int level = 0; level < 40; level++) {
			road.generateRoad(level);
			int[] left = cells(road, "leftEdges");
			int[] right = cells(road, "rightEdges");
			for (int i = 0; i < 500; i++) {
				// Every segment of every level from 0 to 39 keeps its left edge below its right
				// edge, within 0 to 6.
				assertTrue("segment " + i + " at level " + level, 0 <= left[i] && left[i] < right[i] && right[i] <= 6);
			}
			// Segments 496 to 499 are the finish type 10, which GameTest's win drive stops on.
			for (int i = 496; i < 500; i++) assertEquals(10, cells(road, "segmentTypes")[i]);
		}
	}

	@Test
	public void hittingARoadEdgeOrACarLowersTheSpeedNeverBelowZero() throws Exception {
		RoadScene road = new RoadScene(es);
		Graphics g = Image.createImage(120, 150).getGraphics();
		road.generateRoad(0);
		road.speed = 30;
		road.playerX = 0; // over the left edge
		road.drawRoad(g, es.sprites);
		// From 30, one frame over the left edge leaves 10; over the right edge, from 10, the speed
		// stops at 0 rather than going to −10.
		assertEquals(10, road.speed);
		road.playerX = 105; // over the right edge
		road.drawRoad(g, es.sprites);
		assertEquals(0, road.speed);

		road.carCount = 1;
		cells(road, "carKinds")[0] = 2; // against the left edge, right in front
		road.playerX = 15;
		road.playerY = 80;
		road.speed = 100;
		road.drawCars(g, es.sprites);
		// One car of kind 2 just in front of the player, at x = 15 and y = 80, brings the speed
		// from 100 down to 50.
		assertEquals(50, road.speed);
	}

	@Test
	public void imageCacheLoadsANameOnceReusesAFreedSlotAndReportsAMissingFile() throws Exception {
		ImageCache cache = es.sprites;
		int slot = cache.indexOfName("car1");
		cache.unloadImage("car1");
		assertEquals(-1, cache.indexOfName("car1"));
		assertEquals(slot, cache.findFreeSlot());
		cache.loadImage("car2");
		// car2 is already loaded, so loading it again does not take the slot that car1 freed.
		assertEquals(slot, cache.findFreeSlot());
		assertTrue(printed(() -> cache.loadImage("nosuch")).contains("Error reading file nosuch"));
		// The missing file takes no slot.
		assertEquals(-1, cache.indexOfName("nosuch"));
		cache.loadImage("car1");
		// Loading car1 again fills the freed slot it left.
		assertEquals(slot, cache.indexOfName("car1"));
	}

	@Test
	public void musicLoaderLoadsOncePlaysIntoTheGameAndReportsAMissingFile() {
		MusicLoader loader = new MusicLoader(es);
		loader.load("win");
		byte[] tune = (byte[]) loader.cache.get("win");
		loader.load("win");
		// The second load keeps the cached array itself rather than reading the tune again.
		assertSame(tune, loader.cache.get("win"));
		loader.play("win");
		assertArrayEquals(tune, es.musicData);
		loader.unload("win");
		assertFalse(loader.cache.containsKey("win"));
		assertTrue(printed(() -> loader.load("nosuch")).contains("Error reaing file= nosuch"));
		assertFalse(loader.cache.containsKey("nosuch"));
		assertTrue(printed(() -> loader.play("nosuch")).contains("Error reading file= nosuch"));
	}
}
