package com.mivorio.dev663676.app659629;

import android.os.AsyncTask;

import java.io.File;

/*
 * FileDeleter: deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			result &= file.delete() || !file.exists();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleted(result);
		}
	}
}
