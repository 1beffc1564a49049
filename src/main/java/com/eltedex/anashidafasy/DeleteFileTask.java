package com.eltedex.anashidafasy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path passed to execute in the background and reports to the callback on
 * the UI thread whether it is gone.
 */
public final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... params) {
		return new File(params[0]).delete();
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}
}
