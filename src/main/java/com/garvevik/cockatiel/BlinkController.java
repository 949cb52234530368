package com.garvevik.cockatiel;

/**
 * Holds the step that blinks the current-time view; nothing starts it yet.
 */
class BlinkController {
	final Runnable blink;

	BlinkController(Runnable blink) {
		this.blink = blink;
	}
}
