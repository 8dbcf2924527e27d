/*
 * Stand-in for the download server, which can't be had here: an FTP server on this machine
 * (Apache FtpServer) that serves a local folder to FtpClient. The update feed goes in
 * release_post_3.0/release.xml, update files in release_post_3.0/files, and uploads land
 * under the folder too. Point the program at it with -Dsimphy.ftp.host=localhost
 * -Dsimphy.ftp.port=PORT (anonymous login, writable).
 */
package stubs;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServerStub
{
	private final FtpServer server;

	public FtpServerStub(File root, int port) throws FtpException
	{
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(root.getAbsolutePath());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
	}

	public void start() throws FtpException
	{
		server.start();
	}

	public void stop()
	{
		server.stop();
	}

	public static void main(String[] args) throws Exception
	{
		new FtpServerStub(new File(args[0]), Integer.parseInt(args[1])).start();
	}
}
