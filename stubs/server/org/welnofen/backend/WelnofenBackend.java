/*
 * Stand-in for the Welnofen game server (the backend of a Propeller SDK game), used by the tests and the example
 * only; it is not compiled into the app. A small HTTP server on 127.0.0.1 (ephemeral port) that answers what
 * WelnofenAPI, WelnofenTransactionAPI and PropellerSDKAnalytics send, computed from the requests and from the
 * tournaments, dynamic data, challenge counts and virtual goods the caller puts in.
 *
 * URL layout (http://127.0.0.1:<port>/...): /sdk = online SDK (hub page), /api = Welnofen API, /tournament =
 * tournament API, /challenge = challenge API, /cdn = CDN API, /transaction = transaction API.
 */
package org.welnofen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WelnofenBackend {

	private static final String HUB_PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
			+ "<title>Propeller</title></head><body></body></html>";

	private final String mGameId;
	private final String mGameSecret;
	private HttpServer mServer;
	private int mAnalyticsDivisor = 1;
	private final Map<String, User> mUsersByDevice = new HashMap<>();
	private final Map<String, User> mUsersById = new HashMap<>();
	private final Map<String, List<Map<String, String>>> mScores = new HashMap<>();
	private final Map<String, Integer> mChallengeCounts = new HashMap<>();
	private final Map<String, JSONObject> mTournaments = new LinkedHashMap<>();
	private final Map<String, JSONObject> mDynamicData = new TreeMap<>();
	private final Map<String, Good> mGoods = new LinkedHashMap<>();
	private final Map<String, Session> mSessions = new HashMap<>();
	private final List<JSONObject> mAnalyticsEvents = new ArrayList<>();
	private final List<String> mRequests = new ArrayList<>();
	private final Map<String, Integer> mFailures = new LinkedHashMap<>();

	public WelnofenBackend(String gameId, String gameSecret) {
		mGameId = gameId;
		mGameSecret = gameSecret;
	}

	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public synchronized void stop() {
		mServer.stop(0);
	}

	/** Returns the absolute URL of a path on this server, e.g. url("/api"). */
	public synchronized String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/** Points the SDK at this server: calls the private PropellerSDK.useDebugServers(...) with this server's URLs. */
	public void useAsDebugServers() throws Exception {
		Method method = Class.forName("org.welnofen.lib.propeller.PropellerSDK").getDeclaredMethod("useDebugServers",
				String.class, String.class, String.class, String.class, String.class, String.class);
		method.setAccessible(true);
		method.invoke(null, url("/sdk"), url("/api"), url("/tournament"), url("/challenge"), url("/cdn"), url("/transaction"));
	}

	/** Adds (or replaces, by "id") a tournament served by tournaments/presence. */
	public synchronized void putTournament(String json) throws JSONException {
		JSONObject tournament = new JSONObject(json);
		mTournaments.put(tournament.optString("id", "#" + mTournaments.size()), tournament);
	}

	public synchronized void putDynamicData(String key, String dataType, Object dataValue) throws JSONException {
		mDynamicData.put(key, new JSONObject().put("dataType", dataType).put("dataValue", dataValue));
	}

	public synchronized void setChallengeCount(String tournamentId, int count) {
		mChallengeCounts.put(tournamentId, count);
	}

	/** Analytics divisor given to users at their next login ("0" turns their analytics off). */
	public synchronized void setAnalyticsDivisor(int divisor) {
		mAnalyticsDivisor = divisor;
	}

	/** Adds an undelivered virtual good for a user. */
	public synchronized void putVirtualGood(String userId, String goodId, String sku, int quantity) throws JSONException {
		mGoods.put(goodId, new Good(userId, new JSONObject().put("id", goodId).put("sku", sku).put("quantity", quantity)));
	}

	public synchronized boolean isDelivered(String goodId) {
		return mGoods.get(goodId).mDelivered;
	}

	/** Returns the stored user of a device (login fields plus "token"), or null. */
	public synchronized JSONObject user(String deviceId) throws JSONException {
		User user = mUsersByDevice.get(deviceId);
		return (user == null) ? null : user.toJSON().put("token", user.mToken);
	}

	/** Makes the user's current token stale; the client must renew it. */
	public synchronized void expireToken(String userId) {
		mUsersById.get(userId).mToken = UUID.randomUUID().toString();
	}

	public synchronized String pushToken(String userId) {
		return mUsersById.get(userId).mPushToken;
	}

	/** Returns the scores submitted for a match: the posted parameters without authentication, plus "userId". */
	public synchronized List<Map<String, String>> scores(String matchId) {
		return new ArrayList<>(mScores.getOrDefault(matchId, new ArrayList<>()));
	}

	/** Returns the analytics events received, in order. */
	public synchronized List<JSONObject> analyticsEvents() {
		return new ArrayList<>(mAnalyticsEvents);
	}

	/** Returns the requests received, as "METHOD /path". */
	public synchronized List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** Answers the next n requests whose path starts with the prefix (e.g. "/cdn") with HTTP 500. */
	public synchronized void failNext(String pathPrefix, int n) {
		mFailures.put(pathPrefix, n);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		String body;
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			synchronized (this) {
				mRequests.add(method + " " + path);
				if (shouldFail(path)) {
					status = 500;
					type = "text/plain";
					body = "Service failure";
				}
				else if (path.equals("/sdk") || path.startsWith("/sdk/")) {
					type = "text/html; charset=utf-8";
					body = HUB_PAGE;
				}
				else {
					JSONObject response = new JSONObject();
					try {
						Object result = route(method + " " + path.replaceAll("/+$", ""), params);
						if (result == null) {
							status = 404;
						}
						response.put("success", result != null).put("result", result);
					}
					catch (Failure failure) {
						response.put("success", false).put("errorcode", failure.getMessage());
					}
					body = response.toString();
				}
			}
		}
		catch (Exception e) {
			status = 500;
			type = "text/plain";
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean shouldFail(String path) {
		for (Map.Entry<String, Integer> failure : mFailures.entrySet()) {
			if (path.startsWith(failure.getKey()) && failure.getValue() > 0) {
				failure.setValue(failure.getValue() - 1);
				return true;
			}
		}
		return false;
	}

	private Object route(String request, Map<String, String> p) throws Exception {
		Matcher m;
		if ((m = match(request, "POST /api/games/([^/]+)/login")) != null) {
			return login(m.group(1), p);
		}
		else if (request.equals("POST /api/games")) {
			return renewToken(p);
		}
		else if ((m = match(request, "POST /api/games/([^/]+)/matches/([^/]+)/submit_score")) != null) {
			User user = auth(m.group(1), p);
			Map<String, String> score = new TreeMap<>(p);
			score.keySet().removeAll(List.of("authuser", "authtoken", "authgame"));
			score.put("userId", user.mId);
			mScores.computeIfAbsent(m.group(2), k -> new ArrayList<>()).add(score);
			return true;
		}
		else if ((m = match(request, "POST /api/games/([^/]+)/users/([^/]+)/devices")) != null) {
			User user = auth(m.group(1), p);
			if (!user.mId.equals(m.group(2))) {
				throw new Failure("INVALID_USER");
			}
			user.mPushToken = p.get("push_token");
			return true;
		}
		else if ((m = match(request, "POST /api/analytics/([^/]+)")) != null) {
			JSONArray events = new JSONArray(require(p, "events"));
			for (int i = 0; i < events.length(); i++) {
				mAnalyticsEvents.add(events.getJSONObject(i));
			}
			return new JSONObject().put("received", events.length());
		}
		else if ((m = match(request, "POST /challenge/games/([^/]+)/groups/count")) != null) {
			User user = auth(m.group(1), p);
			if (!user.mId.equals(p.get("pid"))) {
				throw new Failure("INVALID_USER");
			}
			JSONArray tournaments = new JSONArray(require(p, "glist"));
			JSONArray counts = new JSONArray();
			for (int i = 0; i < tournaments.length(); i++) {
				counts.put(new JSONObject().put("count", mChallengeCounts.getOrDefault(tournaments.getString(i), 0)));
			}
			return counts;
		}
		else if ((m = match(request, "GET /cdn/games/([^/]+)/tournaments/presence")) != null) {
			checkGame(m.group(1));
			return new JSONArray(mTournaments.values());
		}
		else if ((m = match(request, "GET /cdn/games/([^/]+)/dynamic_information")) != null) {
			checkGame(m.group(1));
			return dynamicData(p.get("checksum"));
		}
		else if ((m = match(request, "POST /transaction/games/([^/]+)/transactions/connect")) != null) {
			Session session = new Session(auth(m.group(1), p).mId);
			for (Good good : mGoods.values()) {
				if (good.mUserId.equals(session.mUserId) && !good.mDelivered) {
					session.mGoods.add(good);
				}
			}
			String transactionId = "tx" + (mSessions.size() + 1);
			mSessions.put(transactionId, session);
			return new JSONObject().put("transactionID", transactionId);
		}
		else if ((m = match(request, "POST /transaction/games/([^/]+)/transactions/([^/]+)/(query|process|disconnect)")) != null) {
			User user = auth(m.group(1), p);
			Session session = mSessions.get(m.group(2));
			if (session == null || !session.mOpen || !session.mUserId.equals(user.mId)) {
				throw new Failure("INVALID_TRANSACTION");
			}
			if (m.group(3).equals("query")) {
				JSONArray goods = new JSONArray();
				for (Good good : session.mGoods) {
					goods.put(good.mJSON);
				}
				return goods;
			}
			for (Good good : session.mGoods) {
				good.mDelivered |= m.group(3).equals("process");
			}
			session.mOpen = !m.group(3).equals("disconnect");
			return true;
		}
		return null;
	}

	private JSONObject login(String gameId, Map<String, String> p) throws Exception {
		checkGame(gameId);
		if (!mGameSecret.equals(p.get("secret"))) {
			throw new Failure("INVALID_SECRET");
		}
		String deviceId = require(p, "deviceID");
		JSONObject login = new JSONObject(require(p, "login"));
		JSONObject pushInfo = new JSONObject(p.getOrDefault("pushInfo", "{}"));
		User user = mUsersByDevice.get(deviceId);
		if (user == null) {
			user = new User("u" + (mUsersById.size() + 1));
			mUsersByDevice.put(deviceId, user);
			mUsersById.put(user.mId, user);
		}
		user.mType = login.optString("provider", "harvest");
		user.mAnalyticsDivisor = mAnalyticsDivisor;
		if (pushInfo.optString("pushToken").length() > 0) {
			user.mPushToken = pushInfo.getString("pushToken");
		}
		return new JSONObject().put("playerToken", user.newToken()).put("user", user.toJSON());
	}

	private JSONObject renewToken(Map<String, String> p) throws Exception {
		checkGame(p.get("gid"));
		if (!mGameSecret.equals(p.get("secret"))) {
			throw new Failure("INVALID_SECRET");
		}
		User user = mUsersById.get(p.get("pid"));
		if (user == null || !user.mTokens.contains(p.get("oldToken"))) {
			// never INVALID_TOKEN here: the client would renew again
			throw new Failure("INVALID_USER");
		}
		return new JSONObject().put("token", user.newToken());
	}

	private JSONObject dynamicData(String oldChecksum) throws Exception {
		StringBuilder content = new StringBuilder();
		JSONObject data = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : mDynamicData.entrySet()) {
			content.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
			data.put(entry.getKey(), entry.getValue());
		}
		StringBuilder checksum = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(content.toString().getBytes(StandardCharsets.UTF_8))) {
			checksum.append(String.format("%02x", b));
		}
		JSONObject result = new JSONObject().put("checksum", checksum.toString());
		return checksum.toString().equals(oldChecksum) ? result : result.put("data", data);
	}

	private User auth(String gameId, Map<String, String> p) throws Failure {
		checkGame(gameId);
		User user = mUsersById.get(p.get("authuser"));
		if (user == null || !mGameId.equals(p.get("authgame")) || !user.mToken.equals(p.get("authtoken"))) {
			throw new Failure("INVALID_TOKEN");
		}
		return user;
	}

	private void checkGame(String gameId) throws Failure {
		if (!mGameId.equals(gameId)) {
			throw new Failure("INVALID_GAME");
		}
	}

	private static String require(Map<String, String> p, String name) throws Failure {
		String value = p.get(name);
		if (value == null || value.isEmpty()) {
			throw new Failure("MISSING_" + name.toUpperCase());
		}
		return value;
	}

	private static Matcher match(String request, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(request);
		return matcher.matches() ? matcher : null;
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = (eq < 0) ? pair : pair.substring(0, eq);
				if (!key.isEmpty()) {
					params.put(URLDecoder.decode(key, "UTF-8"), (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	@SuppressWarnings("serial")
	private static final class Failure extends Exception {
		Failure(String errorCode) {
			super(errorCode);
		}
	}

	private static final class User {
		final String mId;
		final String mAnalyticsId = UUID.randomUUID().toString();
		final long mCreatedAt = System.currentTimeMillis();
		final Set<String> mTokens = new HashSet<>();
		String mToken;
		String mType;
		String mPushToken;
		int mAnalyticsDivisor;

		User(String id) {
			mId = id;
		}

		String newToken() {
			mToken = UUID.randomUUID().toString();
			mTokens.add(mToken);
			return mToken;
		}

		JSONObject toJSON() throws JSONException {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new JSONObject().put("id", mId).put("userType", mType).put("analyticsId", mAnalyticsId)
					.put("createdAt", format.format(new Date(mCreatedAt)))
					.put("daysSinceCreated", (System.currentTimeMillis() - mCreatedAt) / 86400000L)
					// the loopback address has no country
					.put("countryCode", "unknown")
					.put("testingGroup", Math.floorMod(mId.hashCode(), 2) == 0 ? "A" : "B")
					.put("analyticsDivisor", mAnalyticsDivisor);
		}
	}

	private static final class Good {
		final String mUserId;
		final JSONObject mJSON;
		boolean mDelivered;

		Good(String userId, JSONObject json) {
			mUserId = userId;
			mJSON = json;
		}
	}

	private static final class Session {
		final String mUserId;
		final List<Good> mGoods = new ArrayList<>();
		boolean mOpen = true;

		Session(String userId) {
			mUserId = userId;
		}
	}
}
