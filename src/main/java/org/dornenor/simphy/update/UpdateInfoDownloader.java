/*
 * Downloads release_mac.xml from the latest_release_simphy folder through FtpClient into a local
 * tmp folder on a SwingWorker thread, reporting progress to an optional ProgressListener.
 * doInBackground runs download, which streams the file in chunks. done then calls onSuccess,
 * unless the worker was cancelled, in which case it calls onError with the stored message.
 * Failures during download record their message and call abort, which cancels the worker so that
 * done takes the error path.
 */
package org.dornenor.simphy.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingWorker;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.download.FtpClient;
import org.dornenor.simphy.download.ProgressListener;
import org.dornenor.simphy.download.TransferException;

public class UpdateInfoDownloader extends SwingWorker {

	private static final int BUFFER_SIZE = 2048;
	private final String TEMP_DIR = "tmp";
	private final String RELEASE_FILE_NAME = "release_mac.xml";
	private final String RELEASE_DIR_NAME = "latest_release_simphy";

	private ProgressListener listener;
	/**
	 * Stays empty unless download fails, so a plain cancel reaches onError with an empty message.
	 */
	private String errorMessage = "";

	private FtpClient client = new FtpClient();

	/**
	 * Set a progress listener to handle feedback notifications.
	 *
	 * @param listener
	 *            the progress listener.
	 */
	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	private static void checkInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("Interrupted while downloading update info.");
		}
	}

	/**
	 * Downloads the release info file from the update server into the temp
	 * folder.
	 */
	protected Void download() throws Exception {
		FileOutputStream outputStream = null;
		try {
			if (listener != null) {
				listener.onProgress(0, "Connecting to Server..", null);
			}

			client.connect();
			checkInterrupted();
			if (listener != null) {
				listener.onProgress(0, "Getting Update Info ..", null);
			}
			if (SimphyFrame.debugMode) {
				System.out.println("Downloading " + RELEASE_FILE_NAME);
			}
			byte buffer[] = new byte[BUFFER_SIZE];
			int bytesRead = -1;

			// track total bytes read from input stream:
			long totalBytesRead = 0;

			// in percent:
			int percentCompleted = 0;

			File tempDir = new File(TEMP_DIR);
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}

			File releaseFile = new File(TEMP_DIR + File.separator + RELEASE_FILE_NAME);
			outputStream = new FileOutputStream(releaseFile);
			long fileSize = client.getFileSize(RELEASE_DIR_NAME + '/' + RELEASE_FILE_NAME);

			checkInterrupted();
			String filePath = RELEASE_DIR_NAME + '/' + RELEASE_FILE_NAME;
			client.startDownload(filePath);
			InputStream inputStream = client.getInputStream();

			// The loop also stops once the worker is cancelled. Progress is totalBytesRead * 100 /
			// fileSize, e.g. 1536 of 3072 bytes gives 50. Files under 1024 bytes are reported in
			// bytes, larger ones in whole KB.
			while ((bytesRead = inputStream.read(buffer)) != -1 && !isCancelled()) {
				outputStream.write(buffer, 0, bytesRead);
				totalBytesRead += bytesRead;
				percentCompleted = (int) (totalBytesRead * 100 / fileSize);
				if (Thread.currentThread().isInterrupted()) {
					outputStream.close();
					checkInterrupted();
				}
				if (listener != null) {

					if (fileSize < 1024) {
						listener.onProgress(percentCompleted, "Downloading " + RELEASE_FILE_NAME + "(" + totalBytesRead + "Byte / " + fileSize + "Byte", null);
					} else {
						listener.onProgress(percentCompleted, "Downloading " + RELEASE_FILE_NAME + "(" + (totalBytesRead / 1024) + "KB / " + (fileSize / 1024) + "KB", null);
					}
				}

				// The sleep also throws InterruptedException if the thread is interrupted, and the
				// catch below turns that into an abort.
				Thread.sleep(1);
			}

			outputStream.close();

			// A cancelled download returns without completeDownload; the finally block still
			// closes the file and disconnects.
			if (isCancelled()) {
				return null;
			}

			if (listener != null) {
				listener.onProgress(100, RELEASE_FILE_NAME, releaseFile);
			}

			client.completeDownload();
		} catch (TransferException ex) {
			ex.printStackTrace();
			errorMessage = ex.getMessage();
			abort();
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			ex.printStackTrace();
			abort();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			client.disconnect();
		}

		return null;
	}

	@Override
	protected void done() {
		if (!this.isCancelled()) {
			if (listener != null) {
				listener.onSuccess("Files have been downloaded successfully!", null);
			}
		} else {
			if (listener != null) {
				listener.onError(errorMessage);
			}
		}
	}

	/**
	 * Abort download process with an error. Any notifications related to this
	 * failure should be delivered to user.
	 *
	 */
	public void abort() {
		// When cancel fails and the worker was not cancelled, it has already completed, so the
		// error is sent to the listener here instead of through done.
		if (!cancel(false) && !isCancelled() && listener != null) {
			listener.onError(errorMessage);
		}
		try {
			client.disconnect();
		} catch (TransferException ex) {
			ex.printStackTrace();
		}
	}

	public String getReleaseFilePath() {
		return TEMP_DIR + File.separator + RELEASE_FILE_NAME;
	}

	@Override
	protected Object doInBackground() throws Exception {
		return download();
	}

}
