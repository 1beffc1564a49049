package com.eltedex.anashidafasy;

/**
 * Order in which the tracks of a playlist are played.
 */
public enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
