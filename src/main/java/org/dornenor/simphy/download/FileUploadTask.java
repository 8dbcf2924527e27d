/*
 * Uploads one local file over FTP on a SwingWorker thread, first creating a folder named by
 * Version.licenseKey and then each level of remoteFolder beneath it. uploadFile calls connect, the
 * makeDirectory calls and startUpload, feeds 2048-byte chunks to writeData and ends with
 * finishUpload, while its finally block closes the file and disconnects. A TransferException or
 * IOException saves its message and cancels the worker, so done() calls onError; getErrorMessage
 * exposes the same text.
 */
package org.dornenor.simphy.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.SwingWorker;

import org.dornenor.simphy.Version;

public class FileUploadTask extends SwingWorker<Void, Void>
{

	private static final int bufferSize = 2048;
	private String remoteFolder = "/new simulation";

	public static final String UPLOAD_ROOT = "/home/user/public_html/site/wp-content/uploads/simulations";

	private File file;
	private String fileName;
	private ProgressListener listener;
	private String errorMessage = "";

	public FileUploadTask(File file, String remoteName)
	{
		this.file = file;
		this.fileName = remoteName;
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

	public void setRemoteFolder(String folder)
	{
		this.remoteFolder = folder;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		return uploadFile();
	}

	/**
	 * isInterrupted leaves the flag set, and cancel(true) from another thread raises it. The
	 * exception is not caught in uploadFile, so it leaves through the finally block.
	 */
	private static void checkInterrupted() throws InterruptedException
	{
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException("Interrupted while downloading info.");
		}
	}

	protected Void uploadFile() throws Exception
	{

		FtpClient ftpClient = new FtpClient();
		FileInputStream in = null;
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
			checkInterrupted();

			String folder = "/" + Version.licenseKey;
			ftpClient.makeDirectory(folder);

			//make each folder of the remote folder's path

			for (String part : remoteFolder.split("/"))
			{
				// folder grows with each part: for key k and the default "/new simulation", the
				// leading empty part gives "/k/" and then "/k//new simulation".
				ftpClient.makeDirectory(folder += "/" + part);
			}

			in = new FileInputStream(file);
			ftpClient.startUpload(file, "/" + Version.licenseKey + "/" + remoteFolder, fileName);
			checkInterrupted();

			byte[] buffer = new byte[bufferSize];
			int bytesRead = -1;
			long totalRead = 0;

			long fileSize = file.length();

			// An empty file returns -1 at once, so the loop and its division by fileSize are
			// skipped.
			while ((bytesRead = in.read(buffer)) != -1)
			{
				ftpClient.writeData(buffer, 0, bytesRead);
				totalRead += bytesRead;
				int percentCompleted = (int) ((totalRead * 100) / fileSize);
				setProgress(percentCompleted);
				if (Thread.currentThread().isInterrupted())
				{
					in.close();
					checkInterrupted();
				}
				if (listener != null)
				{
					listener.onProgress(percentCompleted,
							"Uploading (" + (totalRead / 1024) + "KB / " + (fileSize / 1024) + "KB",
							null);
				}
			}
			in.close();

			ftpClient.finishUpload();
			return null;
		}
		catch (TransferException | IOException e)
		{
			errorMessage = e.getMessage();
			// Marks the task cancelled so done() reports errorMessage, which is null if the
			// exception had no message.
			cancel(true);
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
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
				listener.onSuccess("File has been uploaded successfully!", null);
			}
			// Cleared after success, so getErrorMessage then returns an empty string.
			errorMessage = "";
		}
		else
		{
			if (listener != null)
			{
				listener.onError(errorMessage);
			}
		}
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
