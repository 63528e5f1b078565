package pl.jalvirel.kioskapp.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device-management backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the endpoints of network/ApiService.kt from the data files in
 * stubs/backend/data (backend.json: the activation password and the device settings;
 * stores.json: the stores; game/: the memory game's content and its cards zip; media.json and
 * media/: the scheduled videos, small files that stand for real ones; update/: the app update,
 * a small file that stands for an APK). Every answer is computed from the request and that data; devices,
 * tokens, store assignments, settings versions and heartbeats live in memory while it runs.
 *
 * <p>Run alone: {@code java ... pl.jalvirel.kioskapp.stubs.BackendStandIn [port] [data dir]}.
 */
public final class BackendStandIn {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Path dataDir;
    private final JsonObject config;
    private final JsonArray stores;
    private final Map<String, Device> devicesBySerial = new ConcurrentHashMap<>();
    private final Map<String, Device> devicesByRefreshToken = new ConcurrentHashMap<>();
    private final Map<String, Device> devicesByAccessToken = new ConcurrentHashMap<>();

    /** What the stand-in knows of one registered tablet. */
    public static final class Device {
        public final int tabletId;
        public final String serial;
        public JsonObject store;
        public long storeAssignedAt;
        public JsonObject settings;
        public final List<JsonObject> heartbeats = new ArrayList<>();
        public final List<JsonObject> updateReports = new ArrayList<>();
        /** The Range headers of this device's update downloads, null for a whole-file request. */
        public final List<String> updateRanges = new ArrayList<>();

        Device(int tabletId, String serial, JsonObject settings) {
            this.tabletId = tabletId;
            this.serial = serial;
            this.settings = settings;
        }
    }

    private BackendStandIn(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        config = JsonParser.parseString(read(dataDir.resolve("backend.json"))).getAsJsonObject();
        stores = JsonParser.parseString(read(dataDir.resolve("stores.json"))).getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static BackendStandIn start(Path dataDir, int port) throws IOException {
        BackendStandIn backend = new BackendStandIn(dataDir, port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data");
        BackendStandIn backend = start(data, port);
        System.out.println("Backend stand-in at " + backend.url());
    }

    /** The base address, ending in "/", as ApiManager's setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public Device device(String serial) {
        return devicesBySerial.get(serial);
    }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        } catch (RuntimeException e) {
            send(exchange, 500, error("Błąd serwera: " + e));
        }
    }

    private void route(HttpExchange exchange, String route) throws IOException {
        if (route.equals("POST /api/devices/register")) {
            register(exchange);
            return;
        }
        if (route.equals("POST /api/devices/refresh-token")) {
            refreshToken(exchange);
            return;
        }
        if (route.startsWith("GET /files/")) {
            sendFile(exchange, route.substring("GET /files/".length()));
            return;
        }
        if (route.startsWith("HEAD ") || route.equals("GET /")) {
            send(exchange, 200, ok("Backend stand-in", null));
            return;
        }
        Device device = authenticate(exchange);
        if (device == null) {
            send(exchange, 401, error("Brak autoryzacji"));
            return;
        }
        synchronized (device) {
            switch (route) {
                case "GET /api/devices/stores/search":
                    searchStores(exchange);
                    break;
                case "PUT /api/devices/assign-store":
                    assignStore(exchange, device);
                    break;
                case "GET /api/devices/store-info":
                    storeInfo(exchange, device);
                    break;
                case "PUT /api/devices/settings":
                    updateSettings(exchange, device);
                    break;
                case "POST /api/devices/heartbeat":
                    heartbeat(exchange, device);
                    break;
                case "POST /api/devices/check-update":
                    checkUpdate(exchange, body(exchange));
                    break;
                case "POST /api/devices/update-status":
                    JsonObject report = body(exchange);
                    device.updateReports.add(report);
                    JsonObject status = new JsonObject();
                    status.addProperty("install_id", device.updateReports.size());
                    status.add("status", report.get("status"));
                    send(exchange, 200, ok("Status zapisany", status));
                    break;
                case "GET /api/devices/tasks":
                    send(exchange, 200, ok("Zadania", answer(device, new JsonObject())));
                    break;
                default:
                    if (route.startsWith("GET /api/devices/download-update/")) {
                        downloadUpdate(exchange, device, route.substring("GET /api/devices/download-update/".length()));
                        break;
                    }
                    if (route.startsWith("GET /api/devices/game-trivia/")) {
                        gameTrivia(exchange, route.substring("GET /api/devices/game-trivia/".length()));
                        break;
                    }
                    send(exchange, 404, error("Nie znaleziono: " + route));
            }
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String serial = string(body, "serial_number");
        String password = string(body, "activation_password");
        if (serial == null || serial.isEmpty() || password == null || password.isEmpty()) {
            send(exchange, 400, error("Brakujące dane rejestracji"));
            return;
        }
        if (!password.equals(config.get("activation_password").getAsString())) {
            send(exchange, 401, error("Nieprawidłowe hasło aktywacyjne"));
            return;
        }
        Device device = devicesBySerial.computeIfAbsent(serial, s ->
                new Device(devicesBySerial.size() + 1, s, config.getAsJsonObject("settings").deepCopy()));
        String refreshToken = UUID.randomUUID().toString();
        devicesByRefreshToken.put(refreshToken, device);
        JsonObject data = new JsonObject();
        data.addProperty("refresh_token", refreshToken);
        send(exchange, 200, ok("Urządzenie zarejestrowane", data));
    }

    private void refreshToken(HttpExchange exchange) throws IOException {
        Device device = devicesByRefreshToken.get(String.valueOf(string(body(exchange), "refresh_token")));
        if (device == null) {
            send(exchange, 401, error("Nieprawidłowy refresh token"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        devicesByAccessToken.put(accessToken, device);
        JsonObject data = new JsonObject();
        data.addProperty("access_token", accessToken);
        send(exchange, 200, ok("Token odświeżony", data));
    }

    private Device authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return devicesByAccessToken.get(header.substring("Bearer ".length()));
    }

    private void searchStores(HttpExchange exchange) throws IOException {
        String query = query(exchange, "q");
        if (query == null || query.trim().length() < 2) {
            send(exchange, 400, error("Za krótkie zapytanie"));
            return;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement element : stores) {
            JsonObject store = element.getAsJsonObject();
            for (String field : new String[] {"name", "city", "store_number"}) {
                if (store.get(field).getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                    found.add(store);
                    break;
                }
            }
        }
        send(exchange, 200, ok("Znaleziono " + found.size(), found));
    }

    private void assignStore(HttpExchange exchange, Device device) throws IOException {
        JsonElement id = body(exchange).get("location_id");
        JsonObject store = null;
        for (JsonElement element : stores) {
            if (id != null && element.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                store = element.getAsJsonObject();
            }
        }
        if (store == null) {
            send(exchange, 404, error("Nie znaleziono aktywnej lokalizacji o podanym ID"));
            return;
        }
        device.store = store;
        device.storeAssignedAt = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("tablet_id", device.tabletId);
        data.addProperty("location_id", store.get("id").getAsInt());
        data.add("store_name", store.get("name"));
        data.add("store_address", store.get("address"));
        data.add("store_number", store.get("store_number"));
        send(exchange, 200, ok("Sklep przypisany", data));
    }

    private void storeInfo(HttpExchange exchange, Device device) throws IOException {
        if (device.store == null) {
            send(exchange, 404, error("Tablet nie jest przypisany do żadnego sklepu"));
            return;
        }
        JsonObject data = device.store.deepCopy();
        data.addProperty("last_updated", device.storeAssignedAt);
        send(exchange, 200, ok("Informacje o sklepie", data));
    }

    /** Saves an update that carries the current version, as the next version; 409 otherwise. */
    private void updateSettings(HttpExchange exchange, Device device) throws IOException {
        JsonObject body = body(exchange);
        JsonElement clientVersion = body.get("client_settings_version");
        long version = device.settings.get("version").getAsLong();
        JsonObject data = new JsonObject();
        if (clientVersion == null || clientVersion.isJsonNull() || clientVersion.getAsLong() != version) {
            data.add("settings", device.settings);
            send(exchange, 409, new Envelope(false, "Konflikt wersji ustawień", data));
            return;
        }
        JsonObject settings = device.settings.deepCopy();
        for (String field : new String[] {"brightness_schedule_start", "brightness_schedule_end", "sound_enabled", "volume_level"}) {
            if (body.has(field) && !body.get(field).isJsonNull()) {
                settings.add(field, body.get(field));
            }
        }
        settings.addProperty("version", version + 1);
        device.settings = settings;
        data.add("settings", settings);
        send(exchange, 200, ok("Ustawienia zapisane", data));
    }

    /** Records the report; the settings go back when the device's version differs. */
    private void heartbeat(HttpExchange exchange, Device device) throws IOException {
        JsonObject report = body(exchange);
        device.heartbeats.add(report);
        send(exchange, 200, ok("Heartbeat przyjęty", answer(device, report)));
    }

    /** What the heartbeat and the tasks call answer, for what the device reports (nothing, for tasks). */
    private JsonObject answer(Device device, JsonObject report) throws IOException {
        JsonObject data = new JsonObject();
        data.add("tasks", new JsonArray());
        JsonElement deviceVersion = report.get("current_settings_version");
        if (deviceVersion == null || deviceVersion.isJsonNull()
                || deviceVersion.getAsLong() != device.settings.get("version").getAsLong()) {
            data.add("settings", device.settings);
        }
        data.add("game_info", gameInfo(string(report, "current_game_version")));
        data.add("media_info", mediaInfo(report.getAsJsonArray("downloaded_media_ids")));
        JsonElement build = report.get("current_build_number");
        JsonObject update = update();
        if (build != null && !build.isJsonNull() && update.get("build_number").getAsInt() > build.getAsInt()) {
            JsonObject info = new JsonObject();
            info.addProperty("update_available", true);
            info.add("update_id", update.get("id"));
            info.add("version", update.get("version"));
            info.add("build_number", update.get("build_number"));
            info.addProperty("is_mandatory", false);
            data.add("update_info", info);
        }
        return data;
    }

    private JsonObject update() throws IOException {
        return JsonParser.parseString(read(dataDir.resolve("update/update.json"))).getAsJsonObject();
    }

    /** The update of update/update.json when its build is higher than the device's. */
    private void checkUpdate(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject update = update();
        JsonObject data = new JsonObject();
        JsonElement build = body.get("current_build_number");
        boolean available = build != null && update.get("build_number").getAsInt() > build.getAsInt();
        data.addProperty("update_available", available);
        if (available) {
            Path apk = dataDir.resolve(update.get("file").getAsString());
            JsonObject details = new JsonObject();
            details.add("id", update.get("id"));
            details.add("version", update.get("version"));
            details.add("build_number", update.get("build_number"));
            details.add("package_name", update.get("package_name"));
            details.addProperty("file_size", Files.size(apk));
            details.addProperty("checksum_sha256", sha256(apk));
            details.add("release_notes", update.get("release_notes"));
            details.addProperty("download_url", url() + "api/devices/download-update/" + update.get("id").getAsInt());
            data.add("update", details);
        }
        send(exchange, 200, ok(available ? "Dostępna aktualizacja" : "Brak aktualizacji", data));
    }

    /** The update's file, from the offset of a "bytes=N-" Range header with 206. */
    private void downloadUpdate(HttpExchange exchange, Device device, String id) throws IOException {
        JsonObject update = update();
        if (!String.valueOf(update.get("id").getAsInt()).equals(id)) {
            send(exchange, 404, error("Nie ma aktualizacji " + id));
            return;
        }
        byte[] bytes = Files.readAllBytes(dataDir.resolve(update.get("file").getAsString()));
        String range = exchange.getRequestHeaders().getFirst("Range");
        device.updateRanges.add(range);
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring("bytes=".length()).split("-")[0]);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(range != null ? 206 : 200, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
        exchange.close();
    }

    /**
     * media.json's items: the latest one already active, the later ones upcoming, each with the
     * SHA-256 and size of its file and a download address here; removed ids, and any id the
     * device holds that the list no longer names, are to be removed.
     */
    private JsonObject mediaInfo(JsonArray downloaded) throws IOException {
        JsonObject media = JsonParser.parseString(read(dataDir.resolve("media.json"))).getAsJsonObject();
        long now = System.currentTimeMillis();
        JsonObject active = null;
        JsonArray upcoming = new JsonArray();
        List<Integer> listed = new ArrayList<>();
        for (JsonElement element : media.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            Path file = dataDir.resolve(item.get("file").getAsString());
            JsonObject entry = new JsonObject();
            entry.add("id", item.get("id"));
            entry.add("title", item.get("title"));
            entry.addProperty("checksum", sha256(file));
            entry.addProperty("file_size", Files.size(file));
            entry.addProperty("active_from", now + item.get("active_from_minutes").getAsLong() * 60_000L);
            entry.addProperty("download_url", url() + "files/" + item.get("file").getAsString());
            listed.add(item.get("id").getAsInt());
            if (entry.get("active_from").getAsLong() > now) {
                upcoming.add(entry);
            } else if (active == null || entry.get("active_from").getAsLong() > active.get("active_from").getAsLong()) {
                active = entry;
            }
        }
        JsonArray remove = media.getAsJsonArray("removed_ids").deepCopy();
        boolean syncRequired = false;
        List<Integer> held = new ArrayList<>();
        if (downloaded != null) {
            for (JsonElement id : downloaded) {
                held.add(id.getAsInt());
                if (!listed.contains(id.getAsInt()) && !remove.contains(id)) {
                    remove.add(id);
                }
            }
        }
        for (Integer id : listed) {
            syncRequired |= !held.contains(id);
        }
        JsonObject info = new JsonObject();
        info.add("active_media", active);
        info.add("upcoming_media", upcoming);
        info.add("media_to_remove", remove);
        info.addProperty("sync_required", syncRequired || remove.size() > 0);
        return info;
    }

    private JsonObject game() throws IOException {
        return JsonParser.parseString(read(dataDir.resolve("game/game.json"))).getAsJsonObject();
    }

    /** The game content of game/game.json; an update when the device's version differs. */
    private JsonObject gameInfo(String deviceVersion) throws IOException {
        JsonObject game = game();
        String version = game.get("version").getAsString();
        long lastUpdated = game.get("lastUpdated").getAsLong();
        JsonObject info = new JsonObject();
        info.addProperty("update_available", !version.equals(deviceVersion));
        info.addProperty("version", version);
        Path zip = dataDir.resolve("game/cards.zip");
        info.add("cards", resource(url() + "files/game/cards.zip", sha256(zip), Files.size(zip), lastUpdated));
        byte[] trivia = GSON.toJson(game).getBytes(StandardCharsets.UTF_8);
        info.add("trivia", resource(url() + "api/devices/game-trivia/" + version, sha256(trivia), trivia.length, lastUpdated));
        return info;
    }

    private static JsonObject resource(String url, String checksum, long size, long lastUpdated) {
        JsonObject resource = new JsonObject();
        resource.addProperty("url", url);
        resource.addProperty("checksum", checksum);
        resource.addProperty("size", size);
        resource.addProperty("lastUpdated", lastUpdated);
        return resource;
    }

    private void gameTrivia(HttpExchange exchange, String version) throws IOException {
        JsonObject game = game();
        if (!game.get("version").getAsString().equals(version)) {
            send(exchange, 404, error("Nie ma wersji gry " + version));
            return;
        }
        byte[] bytes = GSON.toJson(game).getBytes(StandardCharsets.UTF_8);
        game.addProperty("checksum", sha256(bytes));
        send(exchange, 200, ok("Zawartość gry", game));
    }

    /** A file under the data folder, such as the cards zip. */
    private void sendFile(HttpExchange exchange, String relative) throws IOException {
        Path file = dataDir.resolve(relative).normalize();
        if (!file.startsWith(dataDir.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, error("Nie znaleziono pliku " + relative));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    public static String sha256(Path file) throws IOException {
        return sha256(Files.readAllBytes(file));
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Envelope {
        final boolean success;
        final String message;
        final JsonElement data;

        Envelope(boolean success, String message, JsonElement data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }

    private static Envelope ok(String message, JsonElement data) {
        return new Envelope(true, message, data);
    }

    private static Envelope error(String message) {
        return new Envelope(false, message, null);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement element = text.isEmpty() ? null : JsonParser.parseString(text);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, Envelope envelope) throws IOException {
        byte[] bytes = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
