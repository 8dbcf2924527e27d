/*
 * Runs the upload, listing and download tasks end to end against the FTP and HTTP servers that
 * LocalServers starts on the loopback address, each task going through a Calls recorder that waits
 * for its callbacks. The first test uploads a simulation and its screenshot, registers the
 * simulation with an add request, lists it back through UpdateInfoTask and downloads it into a
 * temporary folder, so each step relies on the server state the step before it left. The other two
 * tests check that a missing file and a refused action each end in one error and no success.
 */
package org.dornenor.simphy.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dornenor.simphy.Version;
import org.dornenor.simphy.download.LocalServers.Calls;
import org.dornenor.simphy.utilities.SystemUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Sharing and browsing simulations with the requests SaveSimulationDialog and DownloadDialog send,
 * against the stand-in servers.
 */
class SharedSimulationsTest
{
	@TempDir
	Path local;

	@BeforeAll
	static void servers()
	{
		// Calling any static method first runs LocalServers' static initializer, which starts both
		// servers and sets the address properties before any task reads them.
		LocalServers.start();
	}

	private static String request(String action)
	{
		// Every request carries the same user name and machine serial, so the stub sees the add
		// request and the list request that follows it with the same identifying parameters.
		return "/?secret_key=YOUR_SECRET_KEY&slm_action=" + action + "&license_key=" + Version.userName
				+ "&registered_domain=" + SystemUtilities.machineSerialNumber();
	}

	@Test
	void sharedSimulationIsListedAndDownloads() throws Exception
	{
		File simulation = Files.writeString(local.resolve("Pendulum.ssim"), "<simulation/>").toFile();
		File screenshot = Files.writeString(local.resolve("shot.png"), "png").toFile();

		FileUploadTask upload = new FileUploadTask(simulation, simulation.getName());
		upload.setRemoteFolder("Pendulum");
		assertEquals(1, new Calls().run(upload).successCount);
		// The screenshot's remote name packs the title and further fields together with %$, and it
		// goes to a fixed screenshots folder rather than the simulation's own folder.
		FileUploadTask shot = new FileUploadTask(screenshot, "Pendulum%$Ann%$13.png");
		shot.setRemoteFolder("/user_uploaded/screenshots");
		// The task's error message is the assertion message, so a failed upload shows its own
		// reason.
		assertEquals(1, new Calls().run(shot).successCount, shot.getErrorMessage());

		// The simulation URL is percent-encoded, '%2f' being '/', and ends in the license key,
		// then the folder and file name the upload above used.
		JsonObject added = ServerClient.fetchJson(request("slm_add_simulation")
				+ "&simulation_url=%2fhome%2fexampleuser%2fpublic_html%2fsimulations.example%2fwp-content%2fuploads%2fsimulations%2f"
				+ Version.licenseKey + "%2fPendulum%2fPendulum.ssim");
		assertEquals("success", added.getString("result", null));

		Calls listed = new Calls().run(new UpdateInfoTask(request("slm_get_simulations") + "&simulation_author=me"));
		assertEquals(1, listed.successCount);
		JsonArray simulations = ((JsonObject) listed.data).get("simulations").asArray();
		assertEquals(1, simulations.size());
		JsonObject entry = simulations.get(0).asObject();
		assertEquals("Pendulum", entry.getString("title", null));

		// Stripping the uploads prefix leaves the path relative to the FTP root that
		// FileDownloadTask is given.
		String remotePath = entry.getString("url", null).replace("/wp-content/uploads/simulations/", "");
		Path downloads = Files.createDirectory(local.resolve("downloads"));
		assertEquals(1, new Calls().run(new FileDownloadTask(remotePath, downloads.toString())).successCount);
		assertEquals("<simulation/>", Files.readString(downloads.resolve("Pendulum.ssim")));
	}

	@Test
	void failedUploadIsNotReportedAsDone() throws Exception
	{
		// The file was never written into the temporary folder, so the upload must fail.
		Calls calls = new Calls().run(new FileUploadTask(local.resolve("unsaved.ssim").toFile(), "unsaved.ssim"));
		assertEquals(0, calls.successCount);
		assertEquals(1, calls.errorCount);
	}

	@Test
	void refusedRequestIsReportedOnceAsAnError() throws Exception
	{
		// Calls waits after the first callback and flushes the event queue twice, so a second,
		// late callback would still be counted here.
		Calls calls = new Calls().run(new UpdateInfoTask(request("slm_unknown")));
		assertEquals(0, calls.successCount);
		assertEquals(1, calls.errorCount);
		assertTrue(calls.errors.toString().contains("Unknown action"), calls.errors.toString());
	}
}
