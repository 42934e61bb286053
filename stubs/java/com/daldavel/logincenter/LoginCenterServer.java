// Stand-in for the login center server, which is not rebuilt here: it speaks the login center's
// protocol (an AES/CBC body in base64 with Timestamp and Hash headers, both ways) on
// 127.0.0.1:80 and keeps its own vid, session and uid state in memory.
package com.daldavel.logincenter;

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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LoginCenterServer implements HttpHandler
{
	public static final int PORT = 80;

	private static LoginCenterServer running = null;

	private final HttpServer server;
	/** vid of each device that has one. */
	private final Map<String, String> deviceVids = new HashMap<String, String>();
	/** platform account ("platform:uid") bound to each vid that has one. */
	private final Map<String, String> vidAccounts = new HashMap<String, String>();

	private LoginCenterServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/api/", this);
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
				reply = answer(command, new JSONObject(plain));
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
	private JSONObject answer(String command, JSONObject request) throws Exception
	{
		JSONObject reply = new JSONObject().put("errno", 0).put("error", "");
		String did = request.optString("did");
		if ("preLogin".equals(command))
		{
			String vid = deviceVids.get(did);
			String account = vid == null ? null : vidAccounts.get(vid);
			String[] platformUid = account == null ? new String[] { "", "" } : account.split(":", 2);
			return reply.put("vid", vid == null ? "" : vid).put("platform", platformUid[0]).put("uid", platformUid[1]);
		}
		return null;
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
