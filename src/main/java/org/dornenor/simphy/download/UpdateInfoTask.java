/*
 * Fetches a server reply on a SwingWorker thread through ServerClient.fetchJson and passes it to
 * the listener's onSuccess. The reply counts as success only with responsecode 200 and a "result"
 * equal to "success" in any case; otherwise fail() cancels the task and clears the reply, so
 * done() calls onError with the saved message.
 */
package org.dornenor.simphy.download;

import javax.swing.SwingWorker;

import com.eclipsesource.json.JsonObject;

public class UpdateInfoTask extends SwingWorker<Void, Void>
{

	private ProgressListener listener;
	private String errorMessage = "";
	// Request path relative to the server
	private String url;

	// Server response
	private JsonObject response;

	public UpdateInfoTask(String url)
	{
		this.url = url;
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
		return fetchInfo();
	}

	private static void checkInterrupted() throws InterruptedException
	{
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException("Interrupted while downloading update info.");
		}
	}

	protected Void fetchInfo() throws Exception
	{
		if (listener != null)
		{
			listener.onProgress(0, "Connecting to Server..", null);
		}
		// Checked once before the request; an interrupt here throws out of doInBackground instead
		// of going through fail().
		checkInterrupted();
		try
		{
			response = ServerClient.fetchJson(url);
			if (response.getInt("responsecode", -1) == 200)
			{
				if ("success".equalsIgnoreCase(response.getString("result", null)))
				{
					errorMessage = null;
				}
				else
				{
					errorMessage = response.getString("message", "Can't communicate with server");
					fail();
				}
			}
			else
			{
				// The fallback is used only if "result" is missing: a 302 reply without it gives
				// "Can't communicate with server[Server response=302".
				errorMessage = response.getString("result",
						"Can't communicate with server[Server response=" + response.getInt("responsecode", -1));
				fail();
			}
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			e.printStackTrace();
			fail();
		}
		return null;
	}

	@Override
	protected void done()
	{
		if (!isCancelled())
		{
			if (listener != null)
			{
				listener.onSuccess("Information fetched successfully!", response);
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
	 * cancel(false) does not interrupt the thread, and clearing response means a failed reply is
	 * not kept.
	 */
	public void fail()
	{
		cancel(false);
		response = null;
	}
}
