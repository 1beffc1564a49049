package com.eltedex.anashidafasy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path passed to execute in the background and reports to the callback on
 * the UI thread whether it is gone.
 */
public final class DeleteFileTask extends AsyncTask {
	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return Boolean.valueOf(new File((String)params[0]).delete());
	}

	@Override
	protected final void onPostExecute(Object result) {
		callback.onDeleted(((Boolean)result).booleanValue());
	}
}
