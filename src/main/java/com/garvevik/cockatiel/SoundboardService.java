package com.garvevik.cockatiel;

/**
 * The player the soundboard screen binds, under its own action names. Its START action, sent with
 * the bind, asks for nothing more than the running service.
 */
public class SoundboardService extends AudioService {
	@Override
	public String getPlayAction() {
		return "com.garvevik.cockatiel.soundboard.action.PLAY";
	}

	@Override
	public String getPauseAction() {
		return "com.garvevik.cockatiel.soundboard.action.PAUSE";
	}

	@Override
	public String getStopAction() {
		return "com.garvevik.cockatiel.soundboard.action.STOP";
	}

	@Override
	public String getPrevAction() {
		return "com.garvevik.cockatiel.soundboard.action.PREV";
	}

	@Override
	public String getNextAction() {
		return "com.garvevik.cockatiel.soundboard.action.NEXT";
	}
}
