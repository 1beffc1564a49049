package com.eltedex.anashidafasy;

/**
 * A running track-info lookup that the activity can cancel; AsyncTask's own cancel fits it.
 */
public interface TrackInfoLoader {
	boolean cancel(boolean mayInterruptIfRunning);
}
