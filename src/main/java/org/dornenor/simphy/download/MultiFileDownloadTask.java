/*
 * Downloads a list of named files from one remote folder into one local folder over a single FTP
 * connection, one after another. For each name downloadFiles checks the target stays inside
 * localDir, creates the local file, calls getFileSize and startDownload, copies the stream in
 * 2048-byte chunks, closes the file, reports 100 percent with the local File as data and calls
 * completeDownload before the next name. The first exception ends the whole batch: its message is
 * stored, abort() cancels the task, files already written stay in place, and done() then calls
 * onError.
 */
package org.dornenor.simphy.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingWorker;

import org.dornenor.simphy.SimphyFrame;

public class MultiFileDownloadTask extends SwingWorker<Void, Void>
{

	private static final int bufferSize = 2048;
	protected String[] fileNames;
	protected String localDir;
	private ProgressListener listener;
	private String errorMessage = "";
	private String remoteDir = "";
	private FtpClient ftpClient = new FtpClient();

	/**
	 * remotePath holds bare names; each is joined to remoteDir with "/" and to localDir with the
	 * platform separator.
	 */
	public MultiFileDownloadTask(String[] remotePath, String remoteDir, String localDir)
	{
		this.fileNames = remotePath;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
	}

	public String[] getFileNames()
	{
		return fileNames;
	}

	/**
	 * downloadFiles reads these fields on the worker thread, so set them before execute().
	 */
	public void setFileNames(String[] fileNames)
	{
		this.fileNames = fileNames;
	}

	public String getLocalDir()
	{
		return localDir;
	}

	public void setLocalDir(String localDir)
	{
		this.localDir = localDir;
	}

	public String getRemoteDir()
	{
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir)
	{
		this.remoteDir = remoteDir;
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

	@Override
	protected Void doInBackground() throws Exception
	{
		return downloadFiles();
	}

	private static void checkInsideFolder(String folder, String name) throws IOException
	{
		File base = new File(folder).getCanonicalFile();
		File resolved = new File(base, name).getCanonicalFile();
		if (resolved.equals(base) || !resolved.toPath().startsWith(base.toPath()))
		{
			throw new IOException("Invalid file name: " + name);
		}
	}

	private void checkInterrupted() throws InterruptedException
	{
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException("Interrupted while downloading info.");
		}
	}

	protected Void downloadFiles() throws Exception
	{
		// Declared outside the loop so the finally block can close the stream of a file that
		// failed midway; closing one already closed has no effect.
		FileOutputStream outputStream = null;
		try
		{
			if (listener != null)
			{
				listener.onProgress(0, "Connecting to Server..", null);
			}
			ftpClient.connect();
			checkInterrupted();
			if (listener != null)
			{
				listener.onProgress(0, "Getting Info ..", null);
			}
			for (String fileName : fileNames)
			{
				if (SimphyFrame.debugMode)
				{
					System.out.println("Downloading " + fileName);
				}
				byte[] buffer = new byte[bufferSize];
				int bytesRead = -1;
				long totalRead = 0;
				// Unlike FileDownloadTask, localDir is not created here, so a missing folder makes
				// FileOutputStream throw and ends the batch.
				checkInsideFolder(localDir, fileName);
				File targetFile = new File(localDir + File.separator + fileName);
				// The local file is created or truncated before the remote size is asked for, so a
				// failure there leaves an empty file behind.
				outputStream = new FileOutputStream(targetFile);
				long fileSize = ftpClient.getFileSize(remoteDir + "/" + fileName);
				ftpClient.startDownload(remoteDir + "/" + fileName);
				InputStream inputStream = ftpClient.getInputStream();
				if (Thread.currentThread().isInterrupted())
				{
					outputStream.close();
					checkInterrupted();
				}
				// Also stops once the task is cancelled, for example by abort() from another
				// thread; the steps after the loop still run for that file.
				while ((bytesRead = inputStream.read(buffer)) != -1 && !isCancelled())
				{
					outputStream.write(buffer, 0, bytesRead);
					totalRead += bytesRead;
					// No setProgress call here, so only the listener sees progress; 512 of 2048
					// bytes gives 25.
					int percentCompleted = (int) ((totalRead * 100) / fileSize);
					if (listener != null)
					{
						listener.onProgress(percentCompleted,
								"Downloading " + fileName + "(" + (totalRead / 1024) + "KB / " + (fileSize
										/ 1024) + "KB",
								null);
					}
				}
				outputStream.close();

				if (listener != null)
				{
					listener.onProgress(100, "Downloading Complete for " + fileName, targetFile);
				}
				ftpClient.completeDownload();
			}
			return null;
		}
		catch (TransferException e)
		{
			errorMessage = e.getMessage();
			e.printStackTrace();
			if (SimphyFrame.debugMode)
			{
				System.out.println("doInBackground>>FTPException: " + errorMessage);
			}
			abort();
			return null;
		}
		catch (Exception ex)
		{
			errorMessage = ex.getMessage();
			if (SimphyFrame.debugMode)
			{
				System.out.println("doInBackground>>Exception: " + errorMessage);
			}
			abort();
			return null;
		}
		finally
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
			ftpClient.disconnect();
		}
	}

	@Override
	protected void done()
	{
		if (!isCancelled())
		{
			if (listener != null)
			{
				listener.onSuccess("Files have been downloaded successfully!", null);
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

	/**
	 * cancel(false) sets the cancelled state without interrupting, so a running copy loop sees it
	 * through isCancelled() at its next chunk; errors from completeDownload or disconnect are only
	 * printed in debug mode.
	 */
	public void abort()
	{
		cancel(false);
		try
		{
			ftpClient.completeDownload();
			ftpClient.disconnect();
		}
		catch (Exception e)
		{
			if (SimphyFrame.debugMode)
			{
				System.out.println("cancelTask>>CancelTask: " + e.getMessage());
			}
		}
	}
}
