/*
 * Stand-in for the forum server, a small working replacement: serves over HTTP on this machine the
 * forum config, sign-in (a session cookie and a token), the session's user and his avatar, sign-out
 * and statistics counted from its data file (members, threads, posts) and its open sessions.
 * Run: java stubs/forum/ForumServer.java [port] [data file]
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public final class ForumServer {

    private final Map<String, String> config = new LinkedHashMap<>();
    private final List<String[]> members = new ArrayList<>();
    private final List<String[]> threads = new ArrayList<>();
    private final List<String[]> posts = new ArrayList<>();
    /** Session cookie value to {member, token}. */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, args.length > 1 ? args[1] : "stubs/forum/forum-data.txt");
        System.out.println("Forum server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves the data file on 127.0.0.1:port (0 takes a free port). */
    public static HttpServer start(int port, String dataFile) throws IOException {
        ForumServer forum = new ForumServer();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            switch (line.startsWith("#") ? "" : f[0]) {
                case "config": forum.config.put(f[1], f[2]); break;
                case "member": forum.members.add(f); break;
                case "thread": forum.threads.add(f); break;
                case "post": forum.posts.add(f); break;
                default: break;
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", forum::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/config")) {
                send(ex, 200, json(config));
            } else if (path.equals("/signin") && ex.getRequestMethod().equals("POST")) {
                signIn(ex);
            } else if (path.equals("/user")) {
                String[] member = member(ex);
                if (member == null) {
                    send(ex, 401, message("Not signed in."));
                } else {
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("userId", Long.parseLong(member[1]));
                    user.put("userName", member[2]);
                    user.put("avatarUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/avatar/" + member[1]);
                    send(ex, 200, json(user));
                }
            } else if (path.startsWith("/avatar/")) {
                avatar(ex, path.substring("/avatar/".length()));
            } else if (path.equals("/signout") && ex.getRequestMethod().equals("POST")) {
                boolean known = member(ex) != null;
                if (known) sessions.remove(cookie(ex));
                send(ex, known ? 200 : 401, known ? "{}" : message("Not signed in."));
            } else if (path.equals("/statistics")) {
                send(ex, 200, json(statistics()));
            } else {
                send(ex, 404, message("Not found."));
            }
        } catch (RuntimeException e) {
            send(ex, 500, message(String.valueOf(e)));
        }
    }

    private void signIn(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        for (String[] member : members) {
            if (member[2].equalsIgnoreCase(form.getOrDefault("user", ""))
                    && member[3].equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                sessions.put(session, new Object[]{member, token});
                ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
                send(ex, 200, json(Map.of("token", token)));
                return;
            }
        }
        send(ex, 401, message("Wrong user name or password."));
    }

    /** The member of the request's session, when its cookie and token match one. */
    private String[] member(HttpExchange ex) {
        Object[] session = sessions.get(cookie(ex));
        return session != null && session[1].equals(ex.getRequestHeaders().getFirst("X-Token"))
                ? (String[]) session[0] : null;
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("session=")) return part.trim().substring("session=".length());
            }
        }
        return "";
    }

    private Map<String, Object> statistics() {
        Set<String> authors = new HashSet<>();
        for (String[] post : posts) authors.add(post[2].toLowerCase());
        long active = members.stream().filter(m -> authors.contains(m[2].toLowerCase())).count();
        Set<Object> online = new HashSet<>();
        for (Object[] session : sessions.values()) online.add(session[0]);
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("totalThreads", threads.size());
        counts.put("totalPosts", posts.size());
        counts.put("totalMembers", members.size());
        counts.put("activeMembers", active);
        counts.put("totalOnline", online.size());
        return counts;
    }

    /** A member's avatar: a disc in a colour of his own. */
    private void avatar(HttpExchange ex, String id) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor(Math.abs(id.hashCode() * 0.37f) % 1, 0.6f, 0.8f));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
        ex.close();
    }

    private static String message(String text) {
        return json(Map.of("message", text));
    }

    private static String json(Map<String, ?> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(e.getKey()).append("\":");
            if (e.getValue() instanceof Number) {
                out.append(e.getValue());
            } else {
                out.append('"').append(e.getValue().toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return out.append('}').toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
