/*
 * Sends HTTP GET requests and parses the JSON reply. fetchJson appends its path to BASE_URL and
 * throws on any failure, while fetchJsonText takes a full URL and returns the reply as text, or
 * null on failure. Both read the body, skip everything before the first {"result, parse from there
 * and add the HTTP status as "responsecode".
 */
package org.dornenor.simphy.download;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.dornenor.simphy.SimphyFrame;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class ServerClient
{

	// HTTP GET request
	private static final String BASE_URL = System.getProperty("simphy.server.url", "https://server.example/");

	public static JsonObject fetchJson(String url) throws Exception
	{
		// accept the server host even when the certificate name does not match
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
		{

			@Override
			public boolean verify(String hostname, SSLSession session)
			{
				if (hostname.equals("server.example"))
				{
					return true;
				}
				return false;
			}
		});

		// Only spaces are encoded, e.g. "a b" becomes "a%20b"; other characters pass unchanged.
		String finalUrl = url.replace(" ", "%20");
		String fullUrl = BASE_URL + finalUrl;
		URL obj = new URL(fullUrl);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		// optional default is GET
		con.setRequestMethod("GET");
		// add request header
		con.setRequestProperty("Content-type", "application/json");
		// Sends the request; for a status of 400 or above getInputStream below throws, so the code
		// stored later is normally a success code.
		int responseCode = con.getResponseCode();

		if (SimphyFrame.debugMode)
		{
			System.out.println("\nSending 'GET' request to URL : " + fullUrl);
		}
		if (SimphyFrame.debugMode)
		{
			System.out.println("Response Code : " + responseCode);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();

		while ((inputLine = in.readLine()) != null)
		{
			response.append(inputLine);
		}
		in.close();

		if (SimphyFrame.debugMode)
		{
			System.out.println("response=" + response);
		}

		// readLine drops line breaks, so the body is one string here; if the marker is absent
		// indexOf gives -1 and substring throws.
		int index = response.indexOf("{\"result");

		String responseString = response.substring(index);
		JsonObject serverResponse = Json.parse(responseString).asObject();
		if (SimphyFrame.debugMode)
		{
			System.out.println("response String=" + responseString);
		}
		// UpdateInfoTask reads this status back with getInt("responsecode", -1).
		serverResponse.add("responsecode", responseCode);
		serverResponse.toString();
		return serverResponse;
	}

	// HTTP GET request
	public static String fetchJsonText(String url)
	{
		// Unlike fetchJson, no base URL, hostname verifier or Content-type header is applied, and
		// every exception becomes a null return.
		try
		{
			String finalUrl = url.replace(" ", "%20");
			URL obj = new URL(finalUrl);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("GET");
			int responseCode = con.getResponseCode();
			if (SimphyFrame.debugMode)
			{
				System.out.println("\nSending 'GET' request to URL : " + finalUrl);
			}
			if (SimphyFrame.debugMode)
			{
				System.out.println("Response Code : " + responseCode);
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();

			if (SimphyFrame.debugMode)
			{
				System.out.println("response=" + response);
			}

			int index = response.indexOf("{\"result");

			String responseString = response.substring(index);
			JsonObject serverResponse = Json.parse(responseString).asObject();
			if (SimphyFrame.debugMode)
			{
				System.out.println("response String=" + responseString);
			}
			serverResponse.add("responsecode", responseCode);
			return serverResponse.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
