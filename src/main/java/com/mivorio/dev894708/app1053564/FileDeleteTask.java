package com.mivorio.dev894708.app1053564;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback){
		this.callback=callback;
	}

	@Override
	protected Boolean doInBackground(String... paths){
		boolean deleted=true;
		for (String path : paths){
			deleted&=new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted){
		if (callback!=null){
			callback.onDeleted(deleted);
		}
	}
}
