/*
 * Stand-in for the web server behind ServerClient, which can't be had here: an HTTP server on
 * this machine that answers its JSON actions. It lists and stores shared simulations for real
 * (slm_get_simulations, slm_add_simulation) and refuses every licence action (slm_check,
 * slm_create_trial, slm_activate, slm_deactivate). Point the program at it with
 * -Dsimphy.server.url=http://localhost:PORT (no slash at the end: the requests begin with one)
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SimulationServerStub
{
	private final HttpServer server;
	private final List<JsonObject> simulations = new ArrayList<>();

	public SimulationServerStub(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		JsonObject response = answer(query.getOrDefault("slm_action", ""), query);
		byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private synchronized JsonObject answer(String action, Map<String, String> query)
	{
		switch (action)
		{
			case "slm_add_simulation":
			{
				String url = query.get("simulation_url");
				if (url == null || url.isEmpty())
				{
					return error("simulation_url is missing");
				}
				// the client names the file by its place in the site's upload folder; what it
				// downloads is the FTP path under that folder, where FileUploadTask put it
				if (url.contains("/simulations/"))
				{
					url = url.substring(url.lastIndexOf("/simulations/") + "/simulations".length());
				}
				String file = url.substring(url.lastIndexOf('/') + 1);
				String title = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
				simulations.add(Json.object().add("title", title).add("screenshot", "#").add("descr", title)
						.add("size", "??").add("date", LocalDate.now().toString()).add("url", url)
						.add("author", query.getOrDefault("license_key", "")));
				return Json.object().add("result", "success").add("message", "Simulation added");
			}
			case "slm_get_simulations":
			{
				String author = query.getOrDefault("simulation_author", "");
				// DownloadDialog asks for "me" (the requester's own uploads)
				if (author.equalsIgnoreCase("me"))
				{
					author = query.getOrDefault("license_key", "");
				}
				int offset = Integer.parseInt(query.getOrDefault("simulation_offset", "0"));
				int count = Integer.parseInt(query.getOrDefault("simulation_count", "" + Integer.MAX_VALUE));
				JsonArray list = new JsonArray();
				int index = 0;
				for (JsonObject simulation : simulations)
				{
					if (author.isEmpty() || simulation.getString("author", "").equalsIgnoreCase(author))
					{
						if (index >= offset && list.size() < count)
						{
							list.add(simulation);
						}
						index++;
					}
				}
				return Json.object().add("result", "success").add("message", index + " simulations").add("simulations", list);
			}
			case "slm_check":
			case "slm_create_trial":
			case "slm_activate":
			case "slm_deactivate":
				return error("The licence server is not available");
			default:
				return error("Unknown action: " + action);
		}
	}

	private static JsonObject error(String message)
	{
		return Json.object().add("result", "error").add("message", message);
	}

	public static void main(String[] args) throws IOException
	{
		new SimulationServerStub(Integer.parseInt(args[0])).start();
	}
}
