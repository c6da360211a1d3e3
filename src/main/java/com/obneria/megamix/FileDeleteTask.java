/*
 * Deletes files off the main thread and hands one combined result to its FileDeleteCallback in
 * onPostExecute.
 */
package com.obneria.megamix;

import android.os.AsyncTask;

import java.io.File;

// ファイルをバックグラウンドで削除し、結果をメインスレッドでコールバックに渡す
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every path; the result is true only if all
			// deletions succeed, and also true when no paths are given.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		this.callback.onResult(deleted);
	}
}
