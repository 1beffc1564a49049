package com.eltedex.anashidafasy;

/**
 * When a playlist is refreshed from its source.
 */
public enum PlaylistRefreshMode {
	AUTOMATIC
}
