package com.eltedex.anashidafasy;

/**
 * State of the audio player; broadcasts carry it by name.
 */
public enum PlaybackState {
	Stopped, Preparing, Playing, Paused
}
