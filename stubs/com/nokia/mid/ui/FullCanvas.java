/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas
 * that switches itself to full-screen mode, so that the soft keys reach keyPressed
 * as raw key codes (-7 is the right soft key).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
