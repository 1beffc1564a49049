package com.eltedex.anashidafasy;

/**
 * Where the app's audio comes from, read from the podcast preferences.
 */
public enum SourceType {
	STREAM
}
