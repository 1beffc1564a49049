/*
 * One icon request: the array index to load and the callback to notify.
 */
package com.eltedex.anashidafasy;

final class LoadRequest {
	public int resId;
	public DrawableCallback listener;
	
	final DrawableLoader owner;
	LoadRequest(DrawableLoader dl) { owner = dl; }
}
