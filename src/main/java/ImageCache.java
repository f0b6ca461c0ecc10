/*
 * Keeps up to 27 PNG images from the /images/ resources in two parallel static arrays, shared by
 * every instance, where an empty name marks a free slot. loadImage fills one slot per name,
 * drawCachedImage finds it by name, and unloadImage frees it; drawImageFile reads and draws a file
 * without caching it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache {
	
	public static final int IMAGE_COUNT = 27;
	private static Image[] images = new Image[IMAGE_COUNT];
	private static String[] names = new String[IMAGE_COUNT];
	
	public ImageCache() {
		// Lookups call compareTo on every entry, so each name must hold a string, not null.
		for (int i = 0; i < IMAGE_COUNT; i++) names[i] = "";
	}
	
	public void loadImage(String name) {
		int index = indexOfName(name);
		if (index >= 0) return; // already cached
		
		index = findFreeSlot();
		String source = "/images/" + name + ".png";
		try {
			images[index] = Image.createImage(source);
			// The name is stored only after the image loads, so a failed read leaves the slot
			// free.
			names[index] = name;
		} catch (Exception e) {
			System.out.println("Ooops .. Error reading file " + name);
		}
	}
	
	public static void drawImageFile(String name, Graphics g, int x, int y) {
		String source = "/images/" + name + ".png";
		try {
			Image image = Image.createImage(source);
			g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
		} catch (Exception e) {}
	}

	public void drawCachedImage(String name, Graphics g, int x, int y) {
		int index = indexOfName(name);
		if (index >= 0) {
			g.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			System.out.println("Ooops .. Error reading file " + name);
		}
	}
	
	public int indexOfName(String name) {
		for (int i = 0; i < IMAGE_COUNT; i++) {
			if (name.compareTo(names[i]) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	public int findFreeSlot() {
		for (int i = 0; i < IMAGE_COUNT; i++) {
			if (names[i].compareTo("") == 0) {
				return i;
			}
		}
		return -1;
	}
	
	public void unloadImage(String name) {
		int index = indexOfName(name);
		if (index == -1) return;
		names[index] = "";
		images[index] = null;
	}

}
