package com.eltedex.anashidafasy;

/**
 * Why the current track moves on: a user's request or the end of a track.
 */
public enum TrackAdvance {
	MANUAL, AUTOMATIC
}
