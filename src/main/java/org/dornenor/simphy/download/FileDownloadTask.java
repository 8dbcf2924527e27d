/*
 * Downloads one remote file over FTP into a local folder on a SwingWorker thread, sending status
 * text and percentages to an optional ProgressListener. doInBackground runs downloadFile, which
 * calls connect, getFileSize and startDownload on the FtpClient, checks the target stays inside
 * localDir, copies the input stream to disk in 2048-byte chunks and calls disconnect in its
 * finally block. Any failure stores its message and cancels the worker, so done() picks onError
 * over onSuccess by isCancelled().
 */
package org.dornenor.simphy.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingWorker;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.utilities.FileUtilities;

public class FileDownloadTask extends SwingWorker<Void, Void>
{

	private static final int bufferSize = 2048;

	protected String remotePath;
	protected String localDir;
	private ProgressListener listener;
	private String errorMessage = "";
	FtpClient ftpClient = new FtpClient();

	public FileDownloadTask(String remotePath, String localFileName)
	{
		this.remotePath = remotePath;
		// The second argument is kept as the target folder; the file name always comes from the
		// last segment of remotePath.
		this.localDir = localFileName;
	}

	/**
	 * Set the progress listener
	 *
	 * @param listener
	 */
	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}

	public String getLocalFilePath()
	{
		String fileName = FileUtilities.fileNameWithExtension(remotePath);
		return localDir + File.separator + fileName;
	}

	public String getTargetFilePath()
	{
		// Same rule as downloadFile: for remotePath "/sims/a.sim" this yields localDir, the
		// separator and "a.sim"; with no '/' lastIndexOf gives -1 and the whole path is used.
		String fileName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
		return localDir + File.separator + fileName;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		return downloadFile();
	}

	/**
	 * Canonical forms resolve ".." and links, so "../x" lands outside base and is rejected, as is
	 * an empty name that resolves to base itself; Path.startsWith compares whole elements, so a
	 * sibling like "/data2" is not inside "/data".
	 */
	private static void checkInsideFolder(String folder, String name) throws IOException
	{
		File base = new File(folder).getCanonicalFile();
		File resolved = new File(base, name).getCanonicalFile();
		if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath()))
		{
			throw new IOException("Invalid file name: " + name);
		}
	}

	/**
	 * Downloads the remote file into the local folder, reporting progress to
	 * the listener.
	 */
	protected Void downloadFile() throws Exception
	{
		try
		{
			if (listener != null)
			{
				listener.onProgress(0, "Conecting to Server..", null);
			}
			ftpClient.connect();

			if (listener != null)
			{
				listener.onProgress(0, "Getting Info ..", null);
			}

			byte[] buffer = new byte[bufferSize];
			int bytesRead = -1;
			long totalRead = 0;

			// retrieves file size
			long fileSize = ftpClient.getFileSize(remotePath);

			// get only the file name from entire file path
			String fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);

			checkInsideFolder(localDir, fileName);
			File targetFile = new File(localDir + File.separator + fileName);
			if (listener != null)
			{
				listener.onProgress(0, "Downloading File (size=" + (fileSize / 1024) + "KB)",
						null);
			}
			ftpClient.startDownload(remotePath);

			// returns an input stream for reading data
			InputStream inputStream = ftpClient.getInputStream();

			// create the folder if it does not exist
			File outDir = new File(localDir);
			// mkdir makes only the last level, and it runs after checkInsideFolder, which can
			// canonicalize a folder that does not exist yet.
			if (!outDir.exists())
			{
				outDir.mkdir();
			}

			// start reading and writing data to local disk

			FileOutputStream outputStream = new FileOutputStream(targetFile);
			try
			{
				while ((bytesRead = inputStream.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, bytesRead);
					totalRead += bytesRead;
					// totalRead * 100 is computed as a long, so large files do not overflow int;
					// 3072 of 4096 bytes gives 75. A fileSize of 0 with data read throws
					// ArithmeticException, which ends in onError.
					int percentCompleted = (int) ((totalRead * 100) / fileSize);
					setProgress(percentCompleted);
					if (listener != null)
					{
						listener.onProgress(percentCompleted,
								"Downloading (" + (totalRead / 1024) + "KB / " + (fileSize / 1024) + "KB",
								null);
					}
				}
			}
			finally
			{
				outputStream.close();
			}
			ftpClient.completeDownload();

		}
		catch (TransferException e)
		{
			errorMessage = e.getMessage();
			if (SimphyFrame.debugMode)
			{
				e.printStackTrace();
			}
			abortWithError();
		}
		catch (Exception ex)
		{
			errorMessage = ex.getMessage();
			if (SimphyFrame.debugMode)
			{
				ex.printStackTrace();
			}
			abortWithError();
		}
		finally
		{
			ftpClient.disconnect();
		}
		return null;
	}

	/**
	 * cancel(true) marks the task cancelled and interrupts its thread; a failing disconnect is
	 * only printed in debug mode.
	 */
	public void abortWithError()
	{
		cancel(true);
		try
		{
			ftpClient.disconnect();
		}
		catch (Exception e)
		{
			if (SimphyFrame.debugMode)
			{
				System.out.println("Error disconnecting from server" + e.getMessage());
			}
		}
	}

	@Override
	protected void done()
	{
		if (!isCancelled())
		{
			if (listener != null)
			{
				listener.onSuccess("File has been downloaded successfully!", null);
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onError(errorMessage);
			}
		}
	}
}
