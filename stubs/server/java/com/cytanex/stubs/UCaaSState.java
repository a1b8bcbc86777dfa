package com.cytanex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the state kept by the UCaaS REST service that UCaaSHelper talks to: the company,
 * its users (credentials, profile, role, picture), their lines (personal, shared, SMS/text
 * enabled) with each line's settings and voicemail greetings. Held in memory, seeded from a
 * JSON file (stubs/ucaas-seed.json). Used by UCaaSServer.
 */
public class UCaaSState {

	public static final String PERSONAL = "personal";
	public static final String SHARED = "shared";
	public static final String TEXT = "text";

	public static class User {
		String userID, email, googleEmail, password, firstName, lastName, extension, mobile, role;
		byte[] picture;
	}

	public static class Line {
		String number, type;
		List<String> members = new ArrayList<String>();
		int badgeNbr;
		boolean containsNewEvent;
		/** The line's settings, with the field names of the app's PhoneNumberContextDetails. */
		JsonObject details;
		Map<String, byte[]> greetings = new LinkedHashMap<String, byte[]>();
	}

	String companyName;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Line> lines = new LinkedHashMap<String, Line>();

	public static UCaaSState load(File seed) throws IOException {
		JsonObject root;
		try (Reader in = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(in).getAsJsonObject();
		}
		UCaaSState state = new UCaaSState();
		state.companyName = str(root, "companyName");
		for (JsonElement e : root.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.userID = str(o, "UserID");
			u.email = str(o, "Email");
			u.googleEmail = str(o, "googleEmail");
			u.password = str(o, "password");
			u.firstName = str(o, "FirstName");
			u.lastName = str(o, "LastName");
			u.extension = str(o, "Extension");
			u.mobile = str(o, "Mobile");
			u.role = str(o, "Role");
			if (o.has("pictureColor")) {
				u.picture = solidPng(Color.decode(str(o, "pictureColor")));
			}
			state.users.put(u.userID, u);
		}
		for (JsonElement e : root.getAsJsonArray("lines")) {
			JsonObject o = e.getAsJsonObject();
			Line l = new Line();
			l.number = str(o, "Number");
			l.type = str(o, "type");
			for (JsonElement m : o.getAsJsonArray("members")) {
				l.members.add(m.getAsString());
			}
			l.badgeNbr = o.has("BadgeNbr") ? o.get("BadgeNbr").getAsInt() : 0;
			l.containsNewEvent = o.has("containsNewEvent") && o.get("containsNewEvent").getAsBoolean();
			l.details = o.getAsJsonObject("details");
			if (o.has("greetings")) {
				for (Map.Entry<String, JsonElement> g : o.getAsJsonObject("greetings").entrySet()) {
					JsonObject tone = g.getValue().getAsJsonObject();
					l.greetings.put(g.getKey(), toneWav(tone.get("seconds").getAsDouble(), tone.get("toneHz").getAsDouble()));
				}
			}
			state.lines.put(l.number, l);
		}
		return state;
	}

	/** The seed user with these Basic credentials, or null. */
	public synchronized User userByCredentials(String email, String password) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email) && u.password != null && u.password.equals(password)) {
				return u;
			}
		}
		return null;
	}

	/** The seed user with this Google or UCaaS e-mail address (Google sign-in carries no password), or null. */
	public synchronized User userByEmail(String email) {
		for (User u : users.values()) {
			if (email.equalsIgnoreCase(u.googleEmail) || email.equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	/** The line with this number if the user is one of its members and, when type is given, of that type. */
	public synchronized Line lineOf(User user, String number, String type) {
		Line l = number == null ? null : lines.get(number);
		if (l == null || !l.members.contains(user.userID) || (type != null && !type.equals(l.type))) {
			return null;
		}
		return l;
	}

	/** GET /AppUserInfoAndContexts: the user and the lines the user belongs to, by type. */
	public synchronized JsonObject drawer(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("UserID", u.userID);
		o.addProperty("FirstName", u.firstName);
		o.addProperty("LastName", u.lastName);
		o.addProperty("Extension", u.extension);
		o.addProperty("Email", u.email);
		o.addProperty("Mobile", u.mobile);
		o.addProperty("Role", u.role);
		o.addProperty("companyName", companyName);
		JsonArray personal = new JsonArray(), shared = new JsonArray(), text = new JsonArray();
		for (Line l : lines.values()) {
			if (!l.members.contains(u.userID)) {
				continue;
			}
			JsonObject c = new JsonObject();
			c.addProperty("Name", str(l.details, "Name"));
			c.addProperty("Number", l.number);
			c.addProperty("IconName", str(l.details, "IconName"));
			c.addProperty("isMember", true);
			c.addProperty("BadgeNbr", l.badgeNbr);
			c.addProperty("containsNewEvent", l.containsNewEvent);
			c.addProperty("dndEndTimeEpochMSecs", dnd(l));
			(PERSONAL.equals(l.type) ? personal : SHARED.equals(l.type) ? shared : text).add(c);
		}
		o.add("personalnumbers", personal);
		o.add("sharedconumbers", shared);
		o.add("externalTextEnabledsharedconumbers", text);
		return o;
	}

	/** GET /AppCompanyContactList: every user of the company. */
	public synchronized JsonArray directory() {
		JsonArray a = new JsonArray();
		for (User u : users.values()) {
			JsonObject c = new JsonObject();
			c.addProperty("UserID", u.userID);
			c.addProperty("Extension", u.extension);
			c.addProperty("FirstName", u.firstName);
			c.addProperty("LastName", u.lastName);
			c.addProperty("Email", u.email);
			c.addProperty("Role", u.role);
			c.addProperty("CompanyName", companyName);
			c.addProperty("Mobile", u.mobile);
			a.add(c);
		}
		return a;
	}

	/** GET /personalnumber, /sharedconumber: the line's settings as last written. */
	public synchronized JsonObject details(Line l) {
		l.details.addProperty("dndEndTimeEpochMSecs", dnd(l));
		return l.details.deepCopy();
	}

	/** POST /personalnumber, /sharedconumber: each field sent replaces the stored one (null fields are not sent). */
	public synchronized void updateDetails(Line l, JsonObject sent) {
		for (Map.Entry<String, JsonElement> f : sent.entrySet()) {
			l.details.add(f.getKey(), f.getValue());
		}
	}

	/** POST /userProfile. */
	public synchronized void updateProfile(User u, JsonObject sent) {
		if (sent.has("FirstName")) {
			u.firstName = str(sent, "FirstName");
		}
		if (sent.has("LastName")) {
			u.lastName = str(sent, "LastName");
		}
	}

	public synchronized void setCompanyName(String name) {
		companyName = name;
	}

	public synchronized User userByID(String userID) {
		return userID == null ? null : users.get(userID);
	}

	public synchronized byte[] picture(User u) {
		return u.picture;
	}

	public synchronized void setPicture(User u, byte[] picture) {
		u.picture = picture;
	}

	public synchronized byte[] greeting(Line l, String key) {
		return l.greetings.get(key);
	}

	public synchronized void setGreeting(Line l, String key, byte[] wav) {
		l.greetings.put(key, wav);
	}

	/** "-1" = no DND, "0" = until further notice, else the end in epoch ms; a DND whose end has passed is over. */
	private static String dnd(Line l) {
		String v = str(l.details, "dndEndTimeEpochMSecs");
		if (v == null) {
			return "-1";
		}
		try {
			long end = Long.parseLong(v);
			if (end > 0 && end < System.currentTimeMillis()) {
				return "-1";
			}
		} catch (NumberFormatException e) {
			// kept as sent
		}
		return v;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** A sine tone as a 16 kHz, 16-bit, mono PCM WAV file, the format the app records greetings in. */
	static byte[] toneWav(double seconds, double hz) {
		int rate = 16000;
		int samples = (int) (seconds * rate);
		int dataLen = samples * 2;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
		}
		return b.array();
	}

	/** A 128x128 PNG of one colour: a user's profile picture from the seed. */
	static byte[] solidPng(Color color) throws IOException {
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
