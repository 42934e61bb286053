// Stand-in for the login center server, which is not rebuilt here: it speaks the login center's
// protocol (an AES/CBC body in base64 with Timestamp and Hash headers, both ways) on
// 127.0.0.1:80, keeps its own vid, session and platform-account state in memory, checks hub
// tokens with the hub's signing key, and serves the page on which a user picks the vid to keep.
// errno: 0 success, 10 no such session, 103 the platform login is not valid, 104 no such vid.
package com.daldavel.logincenter;

import com.daldavel.peppermint.Peppermint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginCenterServer implements HttpHandler
{
	public static final int PORT = 80;

	private static LoginCenterServer running = null;

	private final HttpServer server;
	public static final String SELECT_PATH = "/select";

	/** The vid each device last used. */
	private final Map<String, String> deviceVids = new HashMap<String, String>();
	/** The platform account ("platform:uid") bound to each vid that has one. */
	private final Map<String, String> vidAccounts = new HashMap<String, String>();
	/** The live session key of each vid that has one. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private int lastVid = 100000;

	private LoginCenterServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/api/", this);
		server.createContext(SELECT_PATH, new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				selectPage(exchange);
			}
		});
		server.start();
	}

	/**
	 * Starts the server with empty state, stopping one that runs.
	 */
	public static synchronized LoginCenterServer start() throws IOException
	{
		stop();
		running = new LoginCenterServer();
		return running;
	}

	public static synchronized void stop()
	{
		if (running != null)
			running.server.stop(0);
		running = null;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
			String plain = new String(crypt(Cipher.DECRYPT_MODE, timestamp,
					Base64.getMimeDecoder().decode(readAll(exchange.getRequestBody()))), StandardCharsets.UTF_8);
			if (!sha1(plain).equals(exchange.getRequestHeaders().getFirst("Hash")))
			{
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			String command = exchange.getRequestURI().getPath().substring("/api/".length());
			JSONObject reply;
			synchronized (this)
			{
				reply = answer(command, new JSONObject(plain), exchange.getRequestHeaders().getFirst("Host"));
			}
			if (reply == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String replyText = reply.toString();
			String replyTimestamp = String.valueOf(System.currentTimeMillis() / 1000);
			byte[] body = Base64.getMimeEncoder().encode(crypt(Cipher.ENCRYPT_MODE, replyTimestamp,
					replyText.getBytes(StandardCharsets.UTF_8)));
			exchange.getResponseHeaders().add("Timestamp", replyTimestamp);
			exchange.getResponseHeaders().add("Hash", sha1(replyText));
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * The reply to one command, or null for a command the login center does not have.
	 */
	private JSONObject answer(String command, JSONObject request, String host) throws Exception
	{
		JSONObject reply = new JSONObject().put("errno", 0).put("error", "");
		String did = request.optString("did");
		String vid = request.optString("vid");
		String sessionkey = request.optString("sessionkey");
		String account = request.optString("platform") + ":" + request.optString("uid");
		if ("preLogin".equals(command))
		{
			String deviceVid = deviceVids.get(did);
			String bound = deviceVid == null ? null : vidAccounts.get(deviceVid);
			String[] platformUid = bound == null ? new String[] { "", "" } : bound.split(":", 2);
			return reply.put("vid", deviceVid == null ? "" : deviceVid).put("platform", platformUid[0]).put("uid", platformUid[1]);
		}
		if ("guestLogin".equals(command))
		{
			if (vid.length() == 0)
				vid = String.valueOf(++lastVid);
			else if (!vid.equals(deviceVids.get(did)) || (sessionkey.length() != 0 && !sessionkey.equals(sessions.get(vid))))
				return fail(reply, 10, "session is not valid");
			deviceVids.put(did, vid);
			return reply.put("vid", vid).put("sessionkey", newSession(vid));
		}
		if ("login".equals(command) || "update".equals(command))
		{
			if (!validToken(request))
				return fail(reply, 103, "platform login is not valid");
			if (vid.length() != 0 && sessionkey.length() != 0 && !sessionkey.equals(sessions.get(vid)))
				return fail(reply, 10, "session is not valid");
			String boundVid = vidOf(account);
			String chosen = "update".equals(command) ? request.optString("update_vid") : boundVid;
			if ("login".equals(command) && boundVid != null && vid.length() != 0 && !boundVid.equals(vid) && vidAccounts.get(vid) == null)
			{
				// The account is bound to another vid than this device's guest: the user picks one.
				return reply.put("vid", boundVid).put("sessionkey", "")
						.put("url", "http://" + host + SELECT_PATH);
			}
			if (chosen == null)
				chosen = vid.length() != 0 ? vid : String.valueOf(++lastVid);
			else if (!chosen.equals(vid) && !chosen.equals(boundVid))
				return fail(reply, 104, "no such vid");
			if (boundVid != null)
				vidAccounts.remove(boundVid);
			vidAccounts.put(chosen, account);
			deviceVids.put(did, chosen);
			return reply.put("vid", chosen).put("sessionkey", newSession(chosen)).put("url", "");
		}
		if (!sessionkey.equals(sessions.get(vid)) || sessionkey.length() == 0)
			return fail(reply, 10, "session is not valid");
		if ("logout".equals(command))
		{
			sessions.remove(vid);
			return reply;
		}
		if ("getVid".equals(command))
		{
			JSONArray uids = request.getJSONArray("uid_list");
			JSONArray vids = new JSONArray();
			for (int i = 0; i < uids.length(); i++)
			{
				String found = vidOf(request.optString("platform") + ":" + uids.getString(i));
				vids.put(found == null ? "0" : found);
			}
			return reply.put("vid_list", vids);
		}
		if ("getUid".equals(command))
		{
			JSONArray vids = request.getJSONArray("vid_list");
			JSONArray uids = new JSONArray();
			for (int i = 0; i < vids.length(); i++)
			{
				String bound = vidAccounts.get(vids.getString(i));
				uids.put(bound == null || !bound.startsWith(request.optString("platform") + ":") ? "0" : bound.split(":", 2)[1]);
			}
			return reply.put("uid_list", uids);
		}
		return null;
	}

	private static JSONObject fail(JSONObject reply, int errno, String error) throws Exception
	{
		return reply.put("errno", errno).put("error", error);
	}

	private String newSession(String vid)
	{
		String key = UUID.randomUUID().toString();
		sessions.put(vid, key);
		return key;
	}

	private String vidOf(String account)
	{
		for (Map.Entry<String, String> entry : vidAccounts.entrySet())
			if (entry.getValue().equals(account))
				return entry.getKey();
		return null;
	}

	/** A hub token is a nonce signed with the hub's key for the uid. */
	private static boolean validToken(JSONObject request)
	{
		String token = request.optString("token");
		int dot = token.lastIndexOf('.');
		return "hub".equals(request.optString("platform")) && dot > 0
				&& token.equals(Peppermint.sign(request.optString("uid"), token.substring(0, dot)));
	}

	/**
	 * The page on which the user keeps the guest's vid or the account's: its post names both, and
	 * each link leads back to the app with the chosen vid.
	 */
	private void selectPage(HttpExchange exchange) throws IOException
	{
		try
		{
			JSONObject post = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			StringBuilder page = new StringBuilder("<html><body><h1>Which game data do you keep?</h1>");
			for (String key : new String[] { "guest_account", "official_account" })
			{
				String vid = post.getJSONObject(key).getString("vid");
				page.append("<p><a href=\"c2s://logincenter?vid=").append(vid).append("\">")
						.append(key.equals("guest_account") ? "This device's game" : "The account's game").append(" (").append(vid).append(")</a></p>");
			}
			byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		catch (Exception e)
		{
			exchange.sendResponseHeaders(400, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	private static byte[] crypt(int mode, String timestamp, byte[] input) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(sha1(timestamp).substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(new byte[16]));
		return cipher.doFinal(input);
	}

	private static String sha1(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
