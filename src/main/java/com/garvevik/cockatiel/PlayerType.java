/*
 * Player kinds stored in preferences; STREAM is the only constant.
 */
package com.garvevik.cockatiel;

public enum PlayerType {
	STREAM
}
