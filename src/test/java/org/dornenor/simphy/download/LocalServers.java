package org.dornenor.simphy.download;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.SwingWorker;

import stubs.FtpServerStub;
import stubs.SimulationServerStub;

/**
 * Starts the stand-in FTP and HTTP servers once per test run on free ports of 127.0.0.1 and
 * points the program's settings at them (ServerClient reads its address once).
 */
public final class LocalServers
{
	public static final File ftpRoot;

	static
	{
		try
		{
			ftpRoot = Files.createTempDirectory("simphy-ftp").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Stream<Path> paths = Files.walk(ftpRoot.toPath()))
				{
					paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
				catch (IOException e)
				{
				}
			}));
			int ftpPort;
			try (ServerSocket probe = new ServerSocket(0))
			{
				ftpPort = probe.getLocalPort();
			}
			new FtpServerStub(ftpRoot, ftpPort).start();
			SimulationServerStub http = new SimulationServerStub(0);
			http.start();
			System.setProperty("simphy.ftp.host", "127.0.0.1");
			System.setProperty("simphy.ftp.port", String.valueOf(ftpPort));
			System.setProperty("simphy.server.url", "http://127.0.0.1:" + http.getPort());
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private LocalServers()
	{
	}

	/** Starts the servers if this run has not yet done so. */
	public static void start()
	{
	}

	public static File serve(String path, String text) throws IOException
	{
		File file = new File(ftpRoot, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Records the callbacks a task makes; they arrive on the event thread. */
	public static class Calls implements ProgressListener
	{
		public final StringBuilder errors = new StringBuilder();
		public volatile int errorCount, successCount;
		public volatile Object data;
		private final CountDownLatch finished = new CountDownLatch(1);

		@Override
		public void onProgress(int percent, String message, Object data)
		{
		}

		@Override
		public synchronized void onError(String message)
		{
			errorCount++;
			errors.append(message);
			finished.countDown();
		}

		@Override
		public synchronized void onSuccess(String message, Object data)
		{
			successCount++;
			this.data = data;
			finished.countDown();
		}

		/** Runs the task and waits for its outcome, and for any late second callback. */
		public Calls run(SwingWorker<?, ?> task) throws Exception
		{
			task.getClass().getMethod("setListener", ProgressListener.class).invoke(task, this);
			task.execute();
			if (!finished.await(30, TimeUnit.SECONDS))
			{
				throw new AssertionError("task did not finish");
			}
			javax.swing.SwingUtilities.invokeAndWait(() -> {
			});
			Thread.sleep(200);
			javax.swing.SwingUtilities.invokeAndWait(() -> {
			});
			return this;
		}
	}
}
