/*
 * Calls the forum servers of the forum modules over HTTP and keeps per-module state. Every request
 * goes through call, which builds the URL from the module's url plus a path, sends the session
 * when a cookie is held, captures any new Set-Cookie, and turns an error status into an
 * IOException. The cookie and token are shared by all modules, so a session won on one forum is
 * sent to every forum. Results land in ForumAccountState objects that getForum creates on demand.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumAccountState;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.service.result.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the forum servers of the app data's forum modules, with one forum session for the whole
 * app, and keeps one state per forum module.
 */
public final class ForumManager {

    /**
     * volatile because the background worker writes these while the main thread reads them, as the
     * sign-in screen does.
     */
    public volatile String sessionCookie;
    public volatile String sessionToken;

    private final DataManager dataManager;
    /**
     * Only touched inside getForum, which is synchronized on this manager.
     */
    private final Map<Long, ForumAccountState> forums = new HashMap<>();

    public ForumManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * synchronized so two threads asking for the same new module get one shared state object.
     */
    public synchronized ForumAccountState getForum(long moduleId) {
        ForumAccountState forum = forums.get(moduleId);
        if (forum == null) {
            forum = new ForumAccountState(moduleId);
            forums.put(moduleId, forum);
        }
        return forum;
    }

    public boolean hasSession() {
        // Only the cookie counts: with a token but no cookie, call sends neither header.
        return sessionCookie != null;
    }

    public void setSession(String cookie, String token) {
        sessionCookie = cookie;
        sessionToken = token;
    }

    public void loadForumInfo(long moduleId) throws IOException, JSONException {
        JSONObject data = call(moduleId, "/config", null);
        ForumAccountState.Config config = new ForumAccountState.Config();
        // A switch the server leaves out is stored as "0", which ForumAccountState reads as off.
        config.signUpEnabled = data.optString("signUpEnabled", "0");
        config.guestPeopleEnabled = data.optString("guestPeopleEnabled", "0");
        config.guestSearchEnabled = data.optString("guestSearchEnabled", "0");
        config.messagesEnabled = data.optString("messagesEnabled", "0");
        config.conversationsEnabled = data.optString("conversationsEnabled", "0");
        config.peopleHidden = data.optString("peopleHidden", "0");
        getForum(moduleId).config = config;
    }

    /** The session's user, or none when no session is held. */
    public void loadUser(long moduleId) throws IOException, JSONException {
        ForumAccountState forum = getForum(moduleId);
        // Cleared first, so a missing session or a failed request leaves the forum signed out
        // rather than with an earlier user.
        forum.user = null;
        if (!hasSession()) {
            return;
        }
        JSONObject data = call(moduleId, "/user", null);
        ForumAccountState.User user = new ForumAccountState.User();
        // userId and userName are required and throw JSONException when absent; avatarUrl may be
        // null.
        user.userId = data.getLong("userId");
        user.userName = data.getString("userName");
        user.avatarUrl = data.optString("avatarUrl", null);
        forum.user = user;
    }

    /** Signs in and holds the new session; a failure gives the server's message. */
    public ServiceResult<Boolean> signIn(long moduleId, String userName, String password) {
        try {
            // Both values are URL-encoded, so a password such as "a&b" is sent as "a%26b" and
            // can't split the form; the cookie is taken inside call, the token from the body here.
            JSONObject data = call(moduleId, "/signin", "user=" + URLEncoder.encode(userName, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8"));
            sessionToken = data.getString("token");
            return new ServiceResult<>(true, true, null);
        } catch (Exception ex) {
            // For an error status the message is the server's "message" field, as thrown by call.
            return new ServiceResult<>(false, false, ex.getMessage());
        }
    }

    /** Signs the session out at the server. */
    public boolean clearSession(long moduleId) {
        try {
            // An empty form, unlike null, makes this a POST with no body.
            call(moduleId, "/signout", "");
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public void cacheStatistics(long moduleId) {
        // The result is dropped: a success stores the statistics in the forum's state, a failure
        // leaves the earlier statistics there.
        getStatistics(moduleId);
    }

    /** The server's counts, kept in the forum's state, or the failure's message. */
    public ServiceResult<ForumStatistics> getStatistics(long moduleId) {
        try {
            JSONObject data = call(moduleId, "/statistics", null);
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = count(data, "totalThreads");
            statistics.totalPosts = count(data, "totalPosts");
            statistics.totalMembers = count(data, "totalMembers");
            statistics.activeMembers = count(data, "activeMembers");
            statistics.totalOnline = count(data, "totalOnline");
            statistics.guestOnline = count(data, "guestOnline");
            getForum(moduleId).statistics = statistics;
            return new ServiceResult<>(true, statistics, null);
        } catch (Exception ex) {
            return new ServiceResult<>(false, null, ex.getMessage());
        }
    }

    private static Long count(JSONObject data, String name) {
        // has keeps absent counts null; optLong gives 0 for a present value that isn't a number,
        // such as "n/a" or a JSON null.
        return data.has(name) ? data.optLong(name) : null;
    }

    /**
     * One request to the module's server with the session, GET or, with a form, POST. A cookie
     * the server sets becomes the session cookie; an error status throws with the server's message.
     */
    private JSONObject call(long moduleId, String path, String form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(dataManager.getModule(moduleId).url + path)
                .openConnection();
        // 10 seconds each to connect and to read; a timeout surfaces as an IOException to the
        // caller.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The token is sent only together with a cookie, never alone.
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
            connection.setRequestProperty("X-Token", sessionToken);
        }
        if (form != null) {
            connection.setDoOutput(true);
            // Writing a body after setDoOutput(true) makes HttpURLConnection send a POST instead
            // of a GET.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // getResponseCode sends the request and reads the status; a network failure throws
        // IOException to the caller here.
        int status = connection.getResponseCode();
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // Only the first name=value pair is kept and the attributes dropped: "sid=abc; Path=/;
            // HttpOnly" becomes "sid=abc". Any response that sets a cookie replaces the session
            // cookie, on every module.
            sessionCookie = cookie.split(";")[0];
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Status 400 and up is read from the error stream, which can be null; try-with-resources
        // skips closing a null resource and the loop's null check leaves the body empty.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // Every response, error or not, is parsed as a JSON object; a body that isn't one throws
        // JSONException.
        JSONObject data = new JSONObject(body.toString("UTF-8"));
        if (status >= 400) {
            // Example: a 401 with {"message":"Wrong password"} throws IOException("Wrong
            // password"); without a message it reads "HTTP 401".
            throw new IOException(data.optString("message", "HTTP " + status));
        }
        return data;
    }
}
