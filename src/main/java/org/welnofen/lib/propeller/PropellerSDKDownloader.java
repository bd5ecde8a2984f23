package org.welnofen.lib.propeller;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.welnofen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * Downloads files off the main thread, then hands the items to the listener on the main thread.
 *
 */
final class PropellerSDKDownloader extends
		AsyncTask<PropellerSDKDownloader.PropellerSDKDownloaderItem, Void, PropellerSDKDownloader.PropellerSDKDownloaderItem[]> {

	/**
	 * Told when all the items of a download are done
	 */
	interface PropellerSDKDownloaderListener {
		void onCompleted(PropellerSDKDownloaderItem... items);
	}

	/**
	 * A file to download: its URL, its destination and whether it downloaded completely
	 */
	static final class PropellerSDKDownloaderItem {

		private String mUrl;
		private File mDestinationFile;
		private boolean mCompleted;

		PropellerSDKDownloaderItem(String url, File destinationFile) {
			mUrl = url;
			mDestinationFile = destinationFile;
		}

		File destinationFile() {
			return mDestinationFile;
		}

		boolean completed() {
			return mCompleted;
		}
	}

	private boolean mOverwrite;
	private PropellerSDKDownloaderListener mListener;

	/**
	 * @param overwrite
	 *            Whether an existing destination file is downloaded again, rather than taken as complete
	 * @param listener
	 *            The listener, may be null
	 */
	PropellerSDKDownloader(boolean overwrite, PropellerSDKDownloaderListener listener) {
		mOverwrite = overwrite;
		mListener = listener;
	}

	@Override
	protected PropellerSDKDownloaderItem[] doInBackground(PropellerSDKDownloaderItem... items) {
		for (PropellerSDKDownloaderItem item : items) {
			// Without overwrite, an existing file counts as complete. This holds because an
			// unfinished download is deleted.
			if (!mOverwrite && item.mDestinationFile.isFile()) {
				item.mCompleted = true;
			}
			else {
				item.mCompleted = download(item.mUrl, item.mDestinationFile);
			}
		}
		// The same array is returned, with the completed flags set in place.
		return items;
	}

	@Override
	protected void onPostExecute(PropellerSDKDownloaderItem[] items) {
		// Runs on the main thread, and a null listener is skipped.
		if (mListener != null) {
			mListener.onCompleted(items);
		}
	}

	private static boolean download(String url, File destinationFile) {
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			File directory = destinationFile.getParentFile();
			// A bare file name has no parent and needs no directory. A directory that cannot be
			// made fails the item.
			if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
				PropellerSDKUtil.log(LogLevel.WARN, "Unable to create the download directory " + directory);
				return false;
			}
			connection = (HttpURLConnection)new URL(url).openConnection();
			// 45000 ms, that is 45 s, applies to both connecting and each read.
			connection.setConnectTimeout(45000);
			connection.setReadTimeout(45000);
			int status = connection.getResponseCode();
			// Only 200 is accepted. On failure here nothing has been written, so an existing file
			// stays.
			if (status != HttpURLConnection.HTTP_OK) {
				PropellerSDKUtil.log(LogLevel.WARN, "Download of " + url + " failed with HTTP status " + status);
				return false;
			}
			input = connection.getInputStream();
			// This truncates an existing file, so from here on a failure deletes it instead of
			// keeping the old one.
			output = new FileOutputStream(destinationFile);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			// Output is cleared only after a successful close, so a non-null output in finally
			// means the copy or the close failed. A close failure here also ends in the catch and
			// returns false.
			output.close();
			output = null;
			return true;
		}
		catch (IOException ioException) {
			PropellerSDKUtil.log(LogLevel.WARN, ioException, "Problem downloading " + url);
			return false;
		}
		finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			}
			catch (IOException ioException) {
				PropellerSDKUtil.log(LogLevel.WARN, ioException, "Problem closing the download of " + url);
			}
			if (output != null) {
				// A download that did not finish is not kept, so no later run takes it as complete
				destinationFile.delete();
			}
			// The connection is released on every path, success or failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
