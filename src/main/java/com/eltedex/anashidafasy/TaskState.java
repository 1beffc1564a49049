package com.eltedex.anashidafasy;

/**
 * State of a playlist file or builder task.
 */
public enum TaskState {
	PENDING, RUNNING, DONE, CANCELLED, ERROR
}
