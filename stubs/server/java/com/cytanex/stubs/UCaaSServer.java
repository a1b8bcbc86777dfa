package com.cytanex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the UCaaS REST service (https, Basic auth) that the app's
 * ucaas/UCaaSHelper calls: the user's context and lines, the company directory, line settings,
 * profile and company name, profile pictures and voicemail greetings. Every reply is computed
 * from the request and the in-memory state (UCaaSState, seeded from stubs/ucaas-seed.json).
 */
public class UCaaSServer implements HttpHandler {

	private final UCaaSState state;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	UCaaSServer(UCaaSState state) {
		this.state = state;
	}

	public static HttpsServer start(SSLContext ssl, InetSocketAddress address, File seed) throws IOException {
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new UCaaSServer(UCaaSState.load(seed)));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			UCaaSState.User user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"UCaaS\"");
				send(ex, 401, null, null);
				return;
			}
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			boolean get = "GET".equals(method);
			boolean post = "POST".equals(method);

			if (get && path.equals("/AppUserInfoAndContexts")) {
				sendJson(ex, state.drawer(user));
			} else if (get && path.equals("/AppCompanyContactList")) {
				sendJson(ex, state.directory());
			} else if ((get || post) && (path.equals("/personalnumber") || path.equals("/sharedconumber"))) {
				// personalnumber: the user's own lines; sharedconumber: shared and SMS/text lines
				UCaaSState.Line line = state.lineOf(user, query.get("number"), null);
				if (line != null && path.equals("/personalnumber") != UCaaSState.PERSONAL.equals(line.type)) {
					line = null;
				}
				if (line == null) {
					send(ex, 404, null, null);
				} else if (get) {
					sendJson(ex, state.details(line));
				} else {
					state.updateDetails(line, JsonParser.parseString(body(ex)).getAsJsonObject());
					sendJson(ex, state.details(line));
				}
			} else if (post && path.equals("/userProfile")) {
				state.updateProfile(user, JsonParser.parseString(body(ex)).getAsJsonObject());
				send(ex, 200, null, null);
			} else if (post && path.equals("/companyProfile")) {
				// only an account owner or an admin may rename the company
				if ("member".equals(user.role)) {
					send(ex, 403, null, null);
				} else {
					JsonElement name = JsonParser.parseString(body(ex)).getAsJsonObject().get("Name");
					if (name == null || name.isJsonNull()) {
						send(ex, 400, null, null);
					} else {
						state.setCompanyName(name.getAsString());
						send(ex, 200, null, null);
					}
				}
			} else if (get && path.equals("/userProfilePic")) {
				UCaaSState.User owner = state.userByID(query.get("userID"));
				byte[] picture = owner == null ? null : state.picture(owner);
				if (picture == null) {
					send(ex, 404, null, null);
				} else {
					send(ex, 200, imageType(picture), picture);
				}
			} else if (post && path.equals("/userProfilePic")) {
				byte[] picture = readAll(ex.getRequestBody());
				if (picture.length == 0) {
					send(ex, 400, null, null);
				} else {
					state.setPicture(user, picture);
					send(ex, 200, null, null);
				}
			} else if ((get || post) && path.equals("/audio")) {
				UCaaSState.Line line = state.lineOf(user, query.get("number"), null);
				String item = query.get("item");
				if (line == null) {
					send(ex, 404, null, null);
				} else if (get) {
					byte[] wav = state.greeting(line, item);
					if (wav == null) {
						send(ex, 404, null, null);
					} else {
						send(ex, 200, "audio/wav", wav);
					}
				} else {
					byte[] wav = readAll(ex.getRequestBody());
					boolean isWav = wav.length >= 44 && new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
							&& new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
					if (!isWav || !("AvailableHours_voicemail".equals(item) || "OutOfAvailableHours_voicemail".equals(item))) {
						send(ex, 400, null, null);
					} else {
						state.setGreeting(line, item, wav);
						send(ex, 200, null, null);
					}
				}
			} else {
				send(ex, 404, null, null);
			}
		} catch (RuntimeException e) {
			// a body that is not the JSON expected
			send(ex, 400, null, null);
		} finally {
			ex.close();
		}
	}

	/**
	 * "Basic base64(user:password)" with the user's e-mail and password, or "Basic base64(:idToken)"
	 * after a Google sign-in, where the token's e-mail claim names the user.
	 */
	private UCaaSState.User authenticate(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String name = credentials.substring(0, colon);
		String secret = credentials.substring(colon + 1);
		if (!name.isEmpty()) {
			return state.userByCredentials(name, secret);
		}
		String[] jwt = secret.split("\\.");
		if (jwt.length != 3) {
			return null;
		}
		try {
			JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
			return claims.has("email") ? state.userByEmail(claims.get("email").getAsString()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return "image/gif";
		}
		return "application/octet-stream";
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void sendJson(HttpExchange ex, JsonElement json) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
