package com.garvevik.cockatiel;

// PLACEHOLDER: finished under the playback issue.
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
