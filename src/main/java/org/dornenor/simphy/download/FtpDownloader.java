/*
 * A SwingWorker that connects an FtpClient, lists one remote folder, and copies each plain-named
 * entry into localDir in 2 KB chunks, reporting per-file percentages to an optional
 * ProgressListener. The work runs in doInBackground through downloadFiles. A failure stores its
 * message and calls abort, which cancels the worker so that done reports onError instead of
 * onSuccess. The client is disconnected in downloadFiles' finally block, and also in abort.
 */
package org.dornenor.simphy.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.SwingWorker;

import org.apache.commons.net.ftp.FTPFile;
import org.dornenor.simphy.SimphyFrame;

public class FtpDownloader extends SwingWorker {

	protected String remoteDir;
	protected String localDir;
	private ProgressListener listener;
	private String errorMessage = "";
	private FtpClient client = new FtpClient();

	private static final int BUFFER_SIZE = 2048;
	
	/**
	 * A value of zero or less means no limit; a positive value stops after that many files are
	 * copied.
	 */
	private int maxFiles=-1;

	public FtpDownloader(String remoteDir, String localDir) {
		this.remoteDir = remoteDir;
		this.localDir = localDir;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Rejects null, empty, "." and "..", and any name containing a slash, a backslash or the
	 * platform separator, so every file lands directly in localDir.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Turns the interrupt flag that cancel(true) sets into an InterruptedException, which the
	 * general catch in downloadFiles handles. isInterrupted leaves the flag set.
	 */
	private static void checkInterrupted()
			throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {

			throw new InterruptedException(
					"Interrupted while downloading info.");
		}
	}

	protected Void downloadFiles() throws Exception {
		try {
			if (listener != null)
				listener.onProgress(0, "Connecting to Server..", null);
			client.connect();
			if (listener != null)
				listener.onProgress(0, "Getting Info ..", null);
			checkInterrupted();

			ArrayList<FTPFile> fileEntries = client.listFiles(remoteDir);

			if (SimphyFrame.debugMode)
				System.out.println("Total files=" + fileEntries.size());
			
			int downloadCount=0;
			for (FTPFile entry : fileEntries) {
				checkInterrupted();
				long fileSize = entry.getSize();

				String fileName = entry.getName();
				if (!isPlainFileName(fileName)) {
					if (SimphyFrame.debugMode)
						System.out.println("Skipping " + fileName);
					continue;
				}
				if (SimphyFrame.debugMode)
					System.out.println("Downloading " + fileName);

				// download a file
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = -1;

				
				long totalBytesRead = 0;
				int percentCompleted = 0;

				File localFile = new File(localDir + File.separator + fileName);
				FileOutputStream outputStream = new FileOutputStream(localFile);
				try {

				client.startDownload(remoteDir + "/" + fileName);
				checkInterrupted();
				InputStream inputStream = client.getInputStream();

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					// A cancelled worker stops copying this file at the next chunk.
					if(isCancelled())break;
					outputStream.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;

					// For example, 1024 bytes read of a 4096-byte file gives 102400/4096 = 25
					// percent.
					percentCompleted = (int) ((totalBytesRead * 100) / fileSize);
					if (listener != null)
						listener.onProgress(percentCompleted,
								"Downloading " + fileName + "("
										+ (totalBytesRead / 1024)
										+ "KB / "
										+ (fileSize / 1024) + "KB",null);

					if (Thread.currentThread().isInterrupted()) {
						outputStream.close();
						checkInterrupted();
					}

				}

				} finally {
					outputStream.close();
				}
				// The completion report carries the FTPFile entry as its data.
				if (listener != null)
					listener.onProgress(100,
							"Downloading Complete for " + fileName, entry);

				// Each transfer is completed before the next file starts.
				client.completeDownload();
				downloadCount++;
				// downloadCount counts only files that pass the name check.
				if(maxFiles>0 && downloadCount>=maxFiles)break;
			}
		} catch (TransferException te) {
			errorMessage = te.getMessage();
			abort();
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			ex.printStackTrace();
			abort();
		} finally {
			client.disconnect();
		}

		return null;
	}

	/**
	 * Called from inside the running worker, cancel(true) makes isCancelled true, so the onError
	 * call just below is skipped and done delivers the error instead.
	 */
	public void abort() {
		// do cleanup here
		cancel(true);
		if (listener != null && !isCancelled())
			listener.onError(errorMessage);
		try {
			client.disconnect();
		} catch (TransferException te) {
			te.printStackTrace();
		}
	}

	@Override
	protected void done() {
		// Runs on the event thread after doInBackground ends, reporting success unless the worker
		// was cancelled.
		if (!isCancelled()) {
			if (listener != null)
				listener.onSuccess("Files have been downloaded successfully!",
						null);
		} else {

			if (listener != null)
				listener.onError(errorMessage);

		}
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	@Override
	protected Object doInBackground() throws Exception {
		// Always returns null; results reach the listener only through its callbacks.
		return downloadFiles();
	}
}
