/*
 * Stand-in for the Nokia UI API's Sound, the phone's ringtone player (a device):
 * it keeps the tune it is given and whether it is playing, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;
	private boolean playing = false;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		// play only sets a flag and ignores loop, so no tone sounds, unlike the Nokia phone.
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
