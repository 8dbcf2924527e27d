/*
 * Wraps one Apache Commons Net FTP connection so that every I/O failure surfaces as a
 * TransferException carrying the server or exception message. Call connect first, then use the
 * single-command methods (size, listing, directory creation) or a streamed transfer, and call
 * disconnect last. A streamed transfer runs as startDownload, reading getInputStream, then
 * completeDownload, or as startUpload, writeData calls, then finishUpload. Only one stream can be
 * open at a time, and it must be finished before the connection takes another command.
 */
package org.dornenor.simphy.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Transfers files with the download server over FTP. The server is a setting:
 * system properties simphy.ftp.host, simphy.ftp.port, simphy.ftp.user and simphy.ftp.password.
 */
public class FtpClient
{
	private final FTPClient ftp = new FTPClient();
	private InputStream inputStream;
	private OutputStream outputStream;

	public void connect() throws TransferException
	{
		try
		{
			// Host, port, user and password are read from system properties on every call, so
			// changing a property affects the next connect.
			ftp.connect(System.getProperty("simphy.ftp.host", "ftp.example"), Integer.getInteger("simphy.ftp.port", 21));
			// The greeting reply is checked before logging in; a negative reply or a refused login
			// both end in the same exception.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
					|| !ftp.login(System.getProperty("simphy.ftp.user", "anonymous"), System.getProperty("simphy.ftp.password", "")))
			{
				throw new TransferException("Server refused the connection: " + ftp.getReplyString());
			}
			// Passive mode and binary type must be set after login and before any transfer; binary
			// mode keeps file bytes unchanged by line-ending translation.
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
		}
		catch (IOException e)
		{
			throw new TransferException("Can't connect to server: " + e.getMessage());
		}
	}

	public void disconnect() throws TransferException
	{
		try
		{
			// Does nothing when no connection is open, so calling it twice is harmless.
			if (ftp.isConnected())
			{
				ftp.logout();
				ftp.disconnect();
			}
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public long getFileSize(String path) throws TransferException
	{
		try
		{
			// Uses the MLST command; a null entry is turned into a "File not found" error.
			FTPFile file = ftp.mlistFile(path);
			if (file == null)
			{
				throw new TransferException("File not found: " + path);
			}
			return file.getSize();
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public ArrayList<FTPFile> listFiles(String dir) throws TransferException
	{
		try
		{
			return new ArrayList<FTPFile>(Arrays.asList(ftp.listFiles(dir)));
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public void startDownload(String path) throws TransferException
	{
		try
		{
			// Returns null when the server refuses the transfer; on success the data stream stays
			// open until completeDownload.
			inputStream = ftp.retrieveFileStream(path);
			if (inputStream == null)
			{
				throw new TransferException("Can't download " + path + ": " + ftp.getReplyString());
			}
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void completeDownload() throws TransferException
	{
		try
		{
			if (inputStream != null)
			{
				// The stream is closed before completePendingCommand waits for the server's final
				// transfer reply; clearing the field makes a repeated call a no-op.
				inputStream.close();
				inputStream = null;
				if (!ftp.completePendingCommand())
				{
					throw new TransferException("Download failed: " + ftp.getReplyString());
				}
			}
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public void makeDirectory(String dir) throws TransferException
	{
		try
		{
			// The boolean result is not checked, so a refusal by the server raises nothing; only
			// I/O errors throw.
			ftp.makeDirectory(dir);
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public void startUpload(File file, String dir, String name) throws TransferException
	{
		try
		{
			// The remote path is dir + "/" + name; the local file is used only for its name in the
			// error message.
			outputStream = ftp.storeFileStream(dir + "/" + name);
			if (outputStream == null)
			{
				throw new TransferException("Can't upload " + file.getName() + ": " + ftp.getReplyString());
			}
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public void writeData(byte[] buffer, int offset, int length) throws TransferException
	{
		try
		{
			// Requires a successful startUpload; otherwise outputStream is null.
			outputStream.write(buffer, offset, length);
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}

	public void finishUpload() throws TransferException
	{
		try
		{
			outputStream.close();
			outputStream = null;
			if (!ftp.completePendingCommand())
			{
				throw new TransferException("Upload failed: " + ftp.getReplyString());
			}
		}
		catch (IOException e)
		{
			throw new TransferException(e.getMessage());
		}
	}
}
