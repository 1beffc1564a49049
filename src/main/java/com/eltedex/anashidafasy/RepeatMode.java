package com.eltedex.anashidafasy;

/**
 * What happens when a track ends.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
