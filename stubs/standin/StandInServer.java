/*
 * Stand-in for the app's backend: the v2 API, the identity service, chat REST and the chat
 * websocket, on 127.0.0.1. State lives in memory, loaded from seed.json beside this file; every
 * answer is computed from that state and the request. Dates in the seed are days from today's
 * midnight (UTC). Pictures and files under /assets/ are the placeholders in assets/ beside this
 * file, or photos posted to the feed, kept in memory.
 * Run: java standin.StandInServer [seed.json] (HTTP 8089, websocket 8090).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    private static final Gson GSON = new Gson();
    private static final long DAY = 86400000L;
    private static final File ASSETS = new File("stubs/standin/assets");
    private static final Set<String> DATE_KEYS = new HashSet<>(Arrays.asList("startDate", "endDate", "created", "availability"));

    private final JsonObject state;
    /** token -> {"email", "eventId" (null for a global token)} */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final List<JsonObject> metrics = new ArrayList<>();
    private final List<JsonObject> outbox = new ArrayList<>();
    private final List<JsonObject> scans = new ArrayList<>();
    private final Map<String, Set<String>> bookmarks = new HashMap<>();
    private final Map<String, List<JsonObject>> blocked = new HashMap<>();
    private final Map<String, Set<String>> inApp = new HashMap<>();
    /** path under /assets/ -> bytes of a photo posted to the feed */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;
    private HttpServer http;
    private Push sockets;

    private StandInServer(InputStream seed) {
        state = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        toDates(state, false, System.currentTimeMillis() / DAY * DAY);
        for (JsonElement event : state.getAsJsonArray("events")) {
            for (JsonElement room : event.getAsJsonObject().getAsJsonArray("rooms")) {
                JsonArray messages = new JsonArray();
                for (JsonElement m : room.getAsJsonObject().getAsJsonArray("messages")) {
                    messages.add(message(room.getAsJsonObject(), messages.size() + 1, m.getAsJsonObject().get("userId").getAsInt(),
                            str(m.getAsJsonObject(), "type"), m.getAsJsonObject().get("body"), m.getAsJsonObject().get("created").getAsLong()));
                }
                room.getAsJsonObject().add("messages", messages);
            }
        }
    }

    public static StandInServer start(int httpPort, int wsPort, InputStream seed) {
        StandInServer server = new StandInServer(seed);
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            server.http.createContext("/", server::serve);
            server.http.start();
            server.sockets = server.new Push(wsPort);
            server.sockets.start();
            if (!server.sockets.started.await(10, TimeUnit.SECONDS) || server.sockets.failure != null) {
                throw new IOException("websocket port " + wsPort + " not bound", server.sockets.failure);
            }
        } catch (IOException e) {
            server.stop();
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (sockets != null) {
                sockets.stop(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        start(8089, 8090, new FileInputStream(args.length > 0 ? args[0] : "stubs/standin/seed.json"));
        System.out.println("Stand-in server on http://127.0.0.1:8089 and ws://127.0.0.1:8090/chat/ws");
    }

    public synchronized List<JsonObject> metrics() {
        return new ArrayList<>(metrics);
    }

    public synchronized List<JsonObject> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<JsonObject> scans() {
        return new ArrayList<>(scans);
    }

    public synchronized Set<String> bookmarks(String email) {
        return new HashSet<>(bookmarks.getOrDefault(email, new HashSet<String>()));
    }

    public synchronized List<JsonObject> messages(String roomId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement event : events()) {
            JsonObject room = find(event.getAsJsonObject().getAsJsonArray("rooms"), "id", roomId);
            if (room != null) {
                room.getAsJsonArray("messages").forEach(m -> list.add(m.getAsJsonObject()));
            }
        }
        return list;
    }

    public synchronized List<JsonObject> blocked(String userId) {
        return new ArrayList<>(blocked.getOrDefault(userId, new ArrayList<JsonObject>()));
    }

    /** Posts a text message as another member's client would, pushing it to the room's sockets. */
    public synchronized void send(String roomId, int userId, String body) {
        for (JsonElement event : events()) {
            JsonObject room = find(event.getAsJsonObject().getAsJsonArray("rooms"), "id", roomId);
            if (room != null) {
                JsonArray messages = room.getAsJsonArray("messages");
                JsonObject message = message(room, messages.size() + 1, userId, null, new JsonPrimitive(body), System.currentTimeMillis());
                messages.add(message);
                push(room, message);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/assets/")) {
            byte[] file;
            synchronized (this) {
                file = uploads.get(path.substring(8));
            }
            File onDisk = new File(ASSETS, path.substring(8));
            if (file == null && onDisk.isFile()) {
                file = Files.readAllBytes(onDisk.toPath());
            }
            String type = URLConnection.guessContentTypeFromName(path);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
            if (file != null) {
                exchange.getResponseBody().write(file);
            }
            exchange.close();
            return;
        }
        int status = 200;
        String out;
        try {
            Object result;
            synchronized (this) {
                result = route(new Call(exchange));
            }
            out = result == null ? null : GSON.toJson(result);
        } catch (Fail f) {
            status = f.status;
            out = "{\"errorCode\":" + f.code + ",\"message\":" + new JsonPrimitive(f.getMessage()) + "}";
        } catch (RuntimeException e) {
            status = 500;
            out = "{\"errorCode\":0,\"message\":" + new JsonPrimitive(String.valueOf(e)) + "}";
        }
        byte[] bytes = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(out == null ? 204 : status, out == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(Call c) {
        // Sign-in and events
        if (c.is("POST", "/api/v2/authenticate")) {
            JsonObject account = signIn(c.field("email"), c.field("password"), false);
            JsonArray list = new JsonArray();
            list.add(globalUser(account));
            return list;
        }
        if (c.is("POST", "/identity/authenticate")) {
            return globalUser(signIn(c.field("email"), c.field("password"), true));
        }
        if (c.is("POST", "/identity/password/reset") || c.is("POST", "/api/v2/password/reset")) {
            JsonObject account = find(accounts(), "email", c.field("email"));
            if (account == null) {
                throw new Fail(404, 1106, "Unknown account");
            }
            mail(str(account, "email"), "Reset your password", "Follow the link to choose a new password.");
            if (c.path[0].equals("api")) {
                return true;
            }
            JsonObject sent = new JsonObject();
            sent.addProperty("email", str(account, "email"));
            sent.addProperty("status", "SENT");
            return sent;
        }
        if (c.is("GET", "/api/v2/applications")) {
            JsonObject account = account(c);
            JsonArray list = new JsonArray();
            for (JsonElement event : events()) {
                if (contains(event.getAsJsonObject().getAsJsonArray("accounts"), str(account, "email"))) {
                    list.add(admin(event.getAsJsonObject()));
                }
            }
            return list;
        }
        if (c.is("POST", "/api/v2/applications/*/link")) {
            JsonObject account = account(c);
            JsonObject event = allowedEvent(account, c.arg(0));
            String token = newToken(str(account, "email"), str(event, "id"));
            inApp.computeIfAbsent(str(event, "id"), k -> new HashSet<>()).add(str(account, "userId"));
            JsonObject user = user(str(account, "userId"));
            user.addProperty("passwordToken", token);
            JsonArray list = new JsonArray();
            list.add(user);
            return list;
        }
        if (c.is("GET", "/api/v2/users/me/settings")) {
            JsonObject settings = new JsonObject();
            settings.addProperty("userId", str(account(c), "userId"));
            return settings;
        }
        if (c.is("GET", "/api/v2/applications/*/config")) {
            JsonObject event = allowedEvent(account(c), c.arg(0));
            JsonObject config = new JsonObject();
            config.addProperty("version", 1);
            config.add("event", admin(event));
            config.add("settings", event.get("settings"));
            JsonArray assets = new JsonArray();
            assets.add(event.get("icon"));
            config.add("assets", assets);
            return config;
        }
        if (c.is("GET", "/api/v2/applications/*/dump")) {
            JsonObject event = linkedEvent(c, c.arg(0));
            JsonObject data = new JsonObject();
            data.add("Room", rooms(event, userId(c)));
            data.add("Product", event.get("products"));
            data.add("UserExhibitorMapping", event.get("mappings"));
            data.add("Item", event.get("items"));
            data.add("Showup", event.get("showups"));
            Set<String> marked = bookmarks.getOrDefault(str(account(c), "email"), new HashSet<String>());
            JsonArray bookmarked = new JsonArray();
            for (JsonElement e : event.getAsJsonArray("items")) {
                String itemId = str(e.getAsJsonObject().getAsJsonObject("item"), "id");
                if (marked.contains(itemId)) {
                    bookmarked.add(itemId);
                }
            }
            data.add("Bookmark", bookmarked);
            JsonObject dump = new JsonObject();
            dump.addProperty("updated", System.currentTimeMillis());
            dump.add("data", data);
            return dump;
        }
        if (c.is("GET", "/api/v2/applications/*/users")) {
            JsonArray list = new JsonArray();
            for (JsonElement id : linkedEvent(c, c.arg(0)).getAsJsonArray("users")) {
                JsonObject user = find(users(), "userId", id.getAsString());
                if (!flag(user, "deleted", false)) {
                    list.add(user(id.getAsString()));
                }
            }
            return list;
        }
        if (c.is("GET", "/api/v2/applications/*/users/in-app")) {
            return inApp.getOrDefault(str(linkedEvent(c, c.arg(0)), "id"), new HashSet<String>());
        }
        // Features
        if (c.is("GET", "/api/v2/users/*")) {
            account(c);
            return user(c.arg(0));
        }
        if (c.is("GET", "/api/v2/sessions/*/scans")) {
            JsonObject event = linkedEvent(c, null);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject scan : scans) {
                if (c.arg(0).equals(str(scan, "sessionId")) && str(event, "id").equals(str(scan, "eventId"))
                        && userId(c).equals(str(scan, "scannedBy"))) {
                    list.add(scan);
                }
            }
            return list;
        }
        if (c.is("POST", "/api/v2/sessions/*/scans")) {
            JsonObject event = linkedEvent(c, null);
            String identifier = c.field("identifier");
            JsonObject known = find(users(), "userId", identifier);
            scans.removeIf(s -> String.valueOf(c.field("syncId")).equals(str(s, "syncId")));
            JsonObject scan = new JsonObject();
            scan.addProperty("syncId", c.field("syncId"));
            scan.addProperty("sessionId", c.arg(0));
            scan.addProperty("eventId", str(event, "id"));
            scan.addProperty("scannedUserId", contains(event.getAsJsonArray("users"), identifier)
                    && !flag(known, "deleted", false) ? identifier : null);
            scan.addProperty("scannedData", c.field("scannedData"));
            scan.add("createdAt", c.json().get("createdAt"));
            scan.addProperty("updatedAt", System.currentTimeMillis());
            scan.addProperty("scannedBy", userId(c));
            scans.add(scan);
            return scan;
        }
        if (c.is("GET", "/api/v2/applications/*/photofeed")) {
            JsonArray photos = allowedEvent(account(c), c.arg(0)).getAsJsonArray("photos");
            List<JsonObject> sorted = new ArrayList<>();
            photos.forEach(p -> sorted.add(p.getAsJsonObject()));
            sorted.sort((a, b) -> Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong()));
            int size = Integer.parseInt(c.query.getOrDefault("size", "10"));
            int from = Math.max(0, (Integer.parseInt(c.query.getOrDefault("page", "1")) - 1) * size);
            return sorted.subList(Math.min(from, sorted.size()), Math.min(from + size, sorted.size()));
        }
        if (c.is("POST", "/api/v2/applications/*/photofeed")) {
            JsonObject event = allowedEvent(account(c), c.arg(0));
            JsonObject photo = new JsonObject();
            photo.addProperty("activityId", "p" + nextId++);
            photo.addProperty("userId", str(account(c), "userId"));
            photo.addProperty("text", c.field("text"));
            photo.addProperty("created", System.currentTimeMillis());
            photo.addProperty("numberOfComments", 0);
            photo.addProperty("numberOfLikes", 0);
            String image = c.field("image");
            if (image != null && image.startsWith("data:")) {
                // data:<type>;base64,<bytes>: kept here, and the feed hands out its URL
                String name = "photos/" + str(photo, "activityId") + "." + image.substring(image.indexOf('/') + 1, image.indexOf(';'));
                uploads.put(name, Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1)));
                image = "http://127.0.0.1:" + http.getAddress().getPort() + "/assets/" + name;
            }
            photo.addProperty("image", image);
            event.getAsJsonArray("photos").add(photo);
            return photo;
        }
        if (c.is("GET", "/api/v2/users/*/availability")) {
            JsonObject event = linkedEvent(c, null);
            user(c.arg(0));
            JsonObject answer = new JsonObject();
            JsonElement slots = event.getAsJsonObject("availability").get(c.arg(0));
            answer.add("value", slots != null ? slots : new JsonArray());
            return answer;
        }
        if (c.is("POST", "/api/v2/users/*/notes/email")) {
            JsonObject account = account(c);
            if (!c.arg(0).equals(str(account, "userId"))) {
                throw new Fail(403, 0, "Notes go only to their owner");
            }
            mail(str(account, "email"), "Your session notes", String.valueOf(c.field("body")));
            JsonObject queued = new JsonObject();
            queued.addProperty("queued", true);
            return queued;
        }
        if (c.is("PUT", "/api/v2/users/me/bookmarks/*") || c.is("DELETE", "/api/v2/users/me/bookmarks/*")) {
            Set<String> items = bookmarks.computeIfAbsent(str(account(c), "email"), k -> new HashSet<>());
            if (c.method.equals("PUT")) {
                items.add(c.arg(0));
            } else {
                items.remove(c.arg(0));
            }
            return null;
        }
        if (c.is("POST", "/api/v2/metrics")) {
            if (c.body.isJsonArray()) {
                c.body.getAsJsonArray().forEach(m -> metrics.add(m.getAsJsonObject()));
            } else {
                metrics.add(c.json());
            }
            return null;
        }
        if (c.is("GET", "/api/v2/items/*/activities")) {
            JsonArray list = new JsonArray();
            for (JsonElement activity : linkedEvent(c, null).getAsJsonArray("activities")) {
                if (c.arg(0).equals(str(activity.getAsJsonObject(), "itemId"))) {
                    JsonObject row = activity.getAsJsonObject().deepCopy();
                    row.remove("comments");
                    list.add(row);
                }
            }
            return list;
        }
        if (c.is("GET", "/api/v2/activities/*/comments")) {
            JsonObject activity = find(linkedEvent(c, null).getAsJsonArray("activities"), "activityId", c.arg(0));
            if (activity == null) {
                throw new Fail(404, 0, "Unknown activity");
            }
            return activity.get("comments");
        }
        // Chat
        if (c.is("GET", "/chat/rooms")) {
            return rooms(linkedEvent(c, null), userId(c));
        }
        if (c.is("GET", "/chat/rooms/*/messages")) {
            JsonObject room = room(c, c.arg(0));
            if (room.get("type").getAsString().equals("GROUP") && !isMember(room, userId(c))) {
                throw new Fail(403, 0, "Not a member");
            }
            int from = Integer.parseInt(c.query.getOrDefault("from", "1"));
            JsonArray list = new JsonArray();
            for (JsonElement m : room.getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("index").getAsInt() >= from) {
                    list.add(m);
                }
            }
            return list;
        }
        if (c.is("GET", "/chat/users/*/blocked")) {
            return blocked.getOrDefault(own(c), new ArrayList<JsonObject>());
        }
        if (c.is("POST", "/chat/users/*/blocked")) {
            String me = own(c);
            String other = user(c.field("userId")).get("userId").getAsString();
            List<JsonObject> list = blocked.computeIfAbsent(me, k -> new ArrayList<>());
            list.removeIf(b -> other.equals(str(b, "userId")));
            JsonObject block = new JsonObject();
            block.addProperty("userId", other);
            block.addProperty("blockTime", System.currentTimeMillis());
            list.add(block);
            return block;
        }
        if (c.is("POST", "/chat/rooms/*/join")) {
            JsonObject room = room(c, c.arg(0));
            if (!isMember(room, userId(c))) {
                room.getAsJsonArray("members").add(Integer.parseInt(userId(c)));
            }
            push(room, null);
            JsonObject joined = new JsonObject();
            joined.addProperty("roomId", Integer.parseInt(c.arg(0)));
            joined.addProperty("isMember", true);
            joined.addProperty("memberCount", room.getAsJsonArray("members").size());
            return joined;
        }
        if (c.is("POST", "/chat/rooms/*/messages")) {
            JsonObject room = room(c, c.arg(0));
            if (!isMember(room, userId(c))) {
                throw new Fail(403, 0, "Not a member");
            }
            JsonArray messages = room.getAsJsonArray("messages");
            JsonObject data = c.json().getAsJsonObject("data");
            JsonObject message = message(room, messages.size() + 1, Integer.parseInt(userId(c)), c.field("type"),
                    data != null ? data.get("body") : JsonNull.INSTANCE, System.currentTimeMillis());
            messages.add(message);
            push(room, message);
            return message;
        }
        if (c.is("POST", "/chat/rooms")) {
            JsonObject event = linkedEvent(c, null);
            Set<String> members = new HashSet<>();
            c.json().getAsJsonArray("members").forEach(m -> members.add(m.getAsString()));
            if (!members.contains(userId(c))) {
                throw new Fail(400, 0, "The caller must be a member");
            }
            for (JsonElement e : event.getAsJsonArray("rooms")) {
                Set<String> others = new HashSet<>();
                e.getAsJsonObject().getAsJsonArray("members").forEach(m -> others.add(m.getAsString()));
                if ("GROUP".equals(str(e.getAsJsonObject(), "type")) && others.equals(members)) {
                    return roomJson(e.getAsJsonObject(), userId(c));
                }
            }
            JsonObject room = newRoom(event, "GROUP", null);
            members.forEach(m -> room.getAsJsonArray("members").add(Integer.parseInt(m)));
            push(room, null);
            return roomJson(room, userId(c));
        }
        if (c.is("POST", "/chat/sessions/*/room")) {
            JsonObject event = linkedEvent(c, null);
            JsonObject item = null;
            for (JsonElement e : event.getAsJsonArray("items")) {
                JsonObject candidate = e.getAsJsonObject().getAsJsonObject("item");
                if (c.arg(0).equals(str(candidate, "id")) && "SESSION".equals(str(candidate, "type"))) {
                    item = candidate;
                }
            }
            if (item == null) {
                throw new Fail(404, 0, "Unknown session");
            }
            JsonObject room = find(event.getAsJsonArray("rooms"), "itemId", c.arg(0));
            if (room == null) {
                room = newRoom(event, "SESSION", str(item, "name"));
                room.addProperty("itemId", c.arg(0));
            }
            if (!isMember(room, userId(c))) {
                room.getAsJsonArray("members").add(Integer.parseInt(userId(c)));
            }
            push(room, null);
            return roomJson(room, userId(c));
        }
        throw new Fail(404, 0, "No such endpoint: " + c.method + " " + String.join("/", c.path));
    }

    private JsonObject signIn(String email, String password, boolean identity) {
        JsonObject account = find(accounts(), "email", email);
        boolean access = account != null && (identity || !allowedEvents(account).isEmpty());
        if (password == null) {
            if (!access) {
                throw new Fail(403, 1405, "No access");
            }
            if (str(account, "password") != null) {
                throw new Fail(401, 1404, "Password needed");
            }
            if (!flag(account, "passwordSet", true)) {
                mail(email, "Set your password", "Follow the link to set a password.");
                throw new Fail(401, 1202, "Password not set");
            }
            return account;
        }
        if (identity) {
            if (flag(account, "expired", false)) {
                throw new Fail(403, 2501, "Expired");
            }
            if (flag(account, "locked", false)) {
                throw new Fail(403, 2502, "Locked");
            }
            if (account == null || !password.equals(str(account, "password"))) {
                throw new Fail(401, 2500, "Invalid email or password");
            }
            return account;
        }
        if (!access) {
            throw new Fail(403, 1405, "No access");
        }
        if (!password.equals(str(account, "password"))) {
            throw new Fail(401, 1401, "Wrong password");
        }
        return account;
    }

    private JsonObject globalUser(JsonObject account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", str(account, "userId"));
        user.addProperty("userName", str(account, "email"));
        user.addProperty("emailAddress", str(account, "email"));
        user.addProperty("token", newToken(str(account, "email"), null));
        return user;
    }

    private String newToken(String email, String eventId) {
        String token = UUID.randomUUID().toString();
        JsonObject session = new JsonObject();
        session.addProperty("email", email);
        session.addProperty("eventId", eventId);
        sessions.put(token, session);
        return token;
    }

    private JsonObject account(Call c) {
        JsonObject session = sessions.get(c.token);
        if (session == null) {
            throw new Fail(401, 1401, "Sign in first");
        }
        return find(accounts(), "email", str(session, "email"));
    }

    private String userId(Call c) {
        return str(account(c), "userId");
    }

    /** The caller's user id, which must be the one in the path. */
    private String own(Call c) {
        if (!c.arg(0).equals(userId(c))) {
            throw new Fail(403, 0, "Not your account");
        }
        return c.arg(0);
    }

    private List<JsonObject> allowedEvents(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement event : events()) {
            if (contains(event.getAsJsonObject().getAsJsonArray("accounts"), str(account, "email"))) {
                list.add(event.getAsJsonObject());
            }
        }
        return list;
    }

    private JsonObject allowedEvent(JsonObject account, String eventId) {
        JsonObject event = find(events(), "id", eventId);
        if (event == null) {
            throw new Fail(404, 0, "Unknown event");
        }
        if (!allowedEvents(account).contains(event)) {
            throw new Fail(403, 1405, "No access");
        }
        return event;
    }

    /** The event of the caller's password token; it must be eventId when one is given. */
    private JsonObject linkedEvent(Call c, String eventId) {
        account(c);
        String linked = str(sessions.get(c.token), "eventId");
        if (linked == null || eventId != null && !eventId.equals(linked)) {
            throw new Fail(403, 1405, "Not linked to this event");
        }
        return find(events(), "id", linked);
    }

    private JsonObject user(String userId) {
        JsonObject user = find(users(), "userId", userId);
        if (user == null || flag(user, "deleted", false)) {
            throw new Fail(404, 1106, "Unknown user");
        }
        user = user.deepCopy();
        user.remove("deleted");
        return user;
    }

    private static JsonObject admin(JsonObject event) {
        JsonObject admin = new JsonObject();
        for (String key : new String[]{"id", "name", "description", "icon", "startDate", "endDate", "timeZone"}) {
            admin.add(key, event.get(key));
        }
        return admin;
    }

    private JsonObject room(Call c, String roomId) {
        JsonObject room = find(linkedEvent(c, null).getAsJsonArray("rooms"), "id", roomId);
        if (room == null) {
            throw new Fail(404, 0, "Unknown room");
        }
        return room;
    }

    private JsonObject newRoom(JsonObject event, String type, String title) {
        JsonObject room = new JsonObject();
        room.addProperty("id", String.valueOf(nextId++));
        room.addProperty("type", type);
        room.addProperty("title", title);
        room.addProperty("created", System.currentTimeMillis());
        room.add("members", new JsonArray());
        room.add("messages", new JsonArray());
        event.getAsJsonArray("rooms").add(room);
        return room;
    }

    /** TOPIC rooms and the caller's GROUP and SESSION rooms, in Room's JSON form. */
    private JsonArray rooms(JsonObject event, String userId) {
        JsonArray list = new JsonArray();
        for (JsonElement room : event.getAsJsonArray("rooms")) {
            if ("TOPIC".equals(str(room.getAsJsonObject(), "type")) || isMember(room.getAsJsonObject(), userId)) {
                list.add(roomJson(room.getAsJsonObject(), userId));
            }
        }
        return list;
    }

    private static JsonObject roomJson(JsonObject room, String userId) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "type", "title", "created", "image", "description", "sortOrder"}) {
            if (room.has(key)) {
                json.add(key, room.get(key));
            }
        }
        JsonArray members = room.getAsJsonArray("members");
        JsonArray sample = new JsonArray();
        for (int i = 0; i < Math.min(4, members.size()); i++) {
            sample.add(members.get(i));
        }
        json.add("members", members.deepCopy());
        json.addProperty("count", room.getAsJsonArray("messages").size());
        json.addProperty("memberCount", members.size());
        json.add("sampleMembers", sample);
        json.addProperty("isMember", isMember(room, userId));
        json.addProperty("disabled", false);
        return json;
    }

    private static JsonObject message(JsonObject room, int index, int userId, String type, JsonElement body, long created) {
        JsonObject message = new JsonObject();
        message.addProperty("index", index);
        message.addProperty("room_id", Integer.parseInt(str(room, "id")));
        message.addProperty("userId", userId);
        message.addProperty("type", type != null ? type : "TEXT");
        JsonObject data = new JsonObject();
        data.add("body", body);
        message.add("data", data);
        message.addProperty("created", created);
        return message;
    }

    private static boolean isMember(JsonObject room, String userId) {
        return contains(room.getAsJsonArray("members"), userId);
    }

    /** Sends a message, or else the room, to the room's members connected on the websocket. */
    private void push(JsonObject room, JsonObject message) {
        for (WebSocket socket : sockets.getConnections()) {
            JsonObject session = sessions.get(socket.<String>getAttachment());
            String userId = session == null ? null : str(find(accounts(), "email", str(session, "email")), "userId");
            if (userId != null && isMember(room, userId)) {
                JsonObject event = new JsonObject();
                event.addProperty("event", message != null ? "message" : "room");
                event.add(message != null ? "message" : "room", message != null ? message : roomJson(room, userId));
                try {
                    socket.send(event.toString());
                } catch (RuntimeException e) {
                    // the socket closed meanwhile; REST polling still delivers
                }
            }
        }
    }

    private void mail(String to, String subject, String body) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("body", body);
        outbox.add(mail);
    }

    private JsonArray accounts() {
        return state.getAsJsonArray("accounts");
    }

    private JsonArray users() {
        return state.getAsJsonArray("users");
    }

    private JsonArray events() {
        return state.getAsJsonArray("events");
    }

    /** Turns day offsets under date keys into epoch milliseconds from base. */
    private static JsonElement toDates(JsonElement e, boolean date, long base) {
        if (e.isJsonObject()) {
            for (String key : new ArrayList<>(e.getAsJsonObject().keySet())) {
                e.getAsJsonObject().add(key, toDates(e.getAsJsonObject().get(key), date || DATE_KEYS.contains(key), base));
            }
        } else if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                e.getAsJsonArray().set(i, toDates(e.getAsJsonArray().get(i), date, base));
            }
        } else if (date && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return new JsonPrimitive(base + Math.round(e.getAsDouble() * DAY));
        }
        return e;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean flag(JsonObject o, String key, boolean absent) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? absent : e.getAsBoolean();
    }

    private static boolean contains(JsonArray list, String value) {
        for (JsonElement e : list) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: method, path segments, query, JSON body and X-Token. */
    private static class Call {
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final JsonElement body;
        final String token;
        private final List<String> args = new ArrayList<>();

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(1).split("/");
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            token = exchange.getRequestHeaders().getFirst("X-Token");
        }

        boolean is(String method, String pattern) {
            String[] parts = pattern.substring(1).split("/");
            if (!method.equals(this.method) || parts.length != path.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    found.add(path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return false;
                }
            }
            args.clear();
            args.addAll(found);
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        JsonObject json() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        String field(String key) {
            return str(json(), key);
        }
    }

    /** The chat websocket: a client connects to /chat/ws?token=...; only server pushes are sent. */
    private class Push extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Push(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int at = resource.indexOf("token=");
            socket.setAttachment(at < 0 ? null : resource.substring(at + 6).split("&")[0]);
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            if (socket == null) {
                failure = e;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
