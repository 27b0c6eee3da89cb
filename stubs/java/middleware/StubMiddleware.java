package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * STAND-IN for the TV middleware, which this machine does not have. It is not the real server: a
 * small HTTP server on a loopback port that answers the app's calls (AppVariables.get*Url()) with
 * the fields MiddlewareResponseParser reads, computing every answer from its data file
 * (stubs/resources/middleware/middleware.json): portal settings per client id, child clients,
 * accounts (login checks the password, registration creates an account), categories, channels with
 * the program airing now, a daily schedule per channel turned into programs for any date (those
 * that have ended are recorded on a channel with an archive), archive URLs, program categories
 * and the statistics push. Every call after login must carry a valid authkey, else it gets HTTP
 * 401. Times are in UTC.
 */
public class StubMiddleware {
    private static final long DAY = 24 * 60 * 60;

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int registered = 0;
    private volatile boolean available = true;

    public StubMiddleware(int port) throws IOException {
        data = load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        StubMiddleware middleware = new StubMiddleware(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        middleware.start();
        System.out.println("Stand-in middleware on http://127.0.0.1:" + middleware.getPort());
    }

    private static JSONObject load() throws IOException {
        try (InputStream in = StubMiddleware.class.getResourceAsStream("/middleware/middleware.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** An unavailable middleware answers every call with HTTP 503, as in an outage. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** The calls received so far, each as its path and query ("/tvmiddleware/api/login/?abonement=..."). */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + (query == null ? "" : query));
        Map<String, String> params = parse(query);
        byte[] body;
        String type = "application/json";
        int code = 200;
        try {
            synchronized (this) {
                if (!available) {
                    body = new byte[0];
                    code = 503;
                } else if (path.startsWith("/icons/")) {
                    body = png(path.hashCode());
                    type = "image/png";
                } else {
                    Object answer = answer(path, params, exchange.getRemoteAddress().getAddress().getHostAddress());
                    if (answer instanceof Integer) {
                        code = (Integer) answer;
                        body = new byte[0];
                    } else {
                        body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A JSON answer, or an HTTP status code for a call that is refused. */
    private Object answer(String path, Map<String, String> params, String remote) throws JSONException, ParseException {
        if (!data.getString("api_key").equals(params.get("api_key"))) {
            return 403;
        }
        String clientId = params.get("client_id");
        switch (path) {
            case "/tvmiddleware/api/portal/settings/list/":
                return portalSettings(clientId);
            case "/tvmiddleware/api/portal/client/list/":
                return new JSONObject().put("error", 0).put("clients", client(clientId).optJSONArray("child_clients"));
            case "/tvmiddleware/api/login/":
                return login(params, remote);
            case "/tvmiddleware/api/account/register/":
                return register(params);
            default:
                break;
        }
        JSONObject account = sessions.get(params.get("authkey"));
        if (account == null) {
            return 401;
        }
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/tvmiddleware/api/logout/":
                sessions.remove(params.get("authkey"));
                return new JSONObject().put("error", 0);
            case "/tvmiddleware/api/account/status/":
                JSONObject status = new JSONObject().put("error", 0).put("status", account.getInt("status")).put("utc_time", now);
                if (account.has("message")) {
                    status.put("message", account.remove("message"));
                }
                return status;
            case "/tvmiddleware/api/settings/save/":
                account.put("parent_code", params.get("parent_code"));
                return new JSONObject().put("error", 0);
            case "/tvmiddleware/api/categories/list/":
                return new JSONObject().put("error", 0).put("categories", categories());
            case "/tvmiddleware/api/channels/list/":
                return new JSONObject().put("error", 0).put("channels", channels(now, null));
            case "/tvmiddleware/api/programs/list/":
                return programs(Integer.parseInt(params.get("channel_id")), params.get("date"), now);
            case "/tvmiddleware/api/program/url/":
                return new JSONObject().put("error", 0).put("uri", archiveUrl(params.get("cid"), params.get("pid")));
            case "/tvmiddleware/api/program/category/list/":
                return new JSONObject().put("error", 0).put("categories", data.getJSONArray("program_categories"));
            case "/tvmiddleware/api/program/category/channel/list/":
                return new JSONObject().put("error", 0)
                        .put("programs", channels(now, programCategoryName(params.get("category_id"))));
            case "/reports/api/stat/push/":
                return new JSONObject().put("error", 0).put("channel_id", params.get("channel_id"));
            default:
                return 404;
        }
    }

    private JSONObject client(String clientId) throws JSONException {
        JSONObject client = data.getJSONObject("clients").optJSONObject(clientId == null ? "" : clientId);
        return client != null ? client : new JSONObject().put("error", 2);
    }

    private JSONObject portalSettings(String clientId) throws JSONException {
        JSONObject client = client(clientId);
        if (client.has("error")) {
            return new JSONObject().put("error", client.getInt("error"));
        }
        JSONObject portal = new JSONObject(client.getJSONObject("portal").toString()).put("error", 0);
        for (String key : new String[]{"client_logo_url", "client_logo_login_url"}) {
            if (portal.has(key)) {
                portal.put(key, base() + portal.getString(key));
            }
        }
        return portal;
    }

    private JSONObject login(Map<String, String> params, String remote) throws JSONException {
        JSONObject account = findAccount(params.get("client_id"), "abonement", params.get("abonement"));
        if (account == null || !account.getString("password").equals(params.get("password"))) {
            return new JSONObject().put("error", 1);
        }
        String authkey = UUID.randomUUID().toString();
        sessions.put(authkey, account);
        return new JSONObject().put("error", 0).put("authkey", authkey)
                .put("abonement", account.getString("abonement"))
                .put("account_id", account.getInt("account_id"))
                .put("utc_time", System.currentTimeMillis() / 1000)
                .put("ip_address", remote)
                .put("firstname", account.getString("firstname"))
                .put("lastname", account.getString("lastname"))
                .put("activation_days_left", account.getInt("activation_days_left"))
                .put("parent_code", account.getString("parent_code"));
    }

    /**
     * With a phone number the account is made for it and its password goes out by SMS; without
     * one the device gets an account whose login and password come back at once.
     */
    private JSONObject register(Map<String, String> params) throws JSONException {
        String phone = params.get("phone");
        String clientId = params.get("client_id");
        if (phone != null && !phone.matches("\\+?[0-9]{10,13}")) {
            return new JSONObject().put("error", 3);
        }
        if (phone != null && findAccount(clientId, "phone", phone) != null) {
            return new JSONObject().put("error", 2);
        }
        registered++;
        JSONObject account = new JSONObject()
                .put("abonement", phone != null ? phone.replace("+", "") : "auto" + registered)
                .put("password", String.format("%04d", (registered * 7919) % 10000))
                .put("client_id", clientId).put("account_id", 1000 + registered)
                .put("firstname", "").put("lastname", "").put("activation_days_left", 7)
                .put("parent_code", "0000").put("status", 0).put("device_uid", params.get("device_uid"));
        if (phone != null) {
            account.put("phone", phone);
        }
        data.getJSONArray("accounts").put(account);
        JSONObject answer = new JSONObject().put("error", 0);
        if (!"1".equals(params.get("send_sms"))) {
            answer.put("abonement", account.getString("abonement")).put("password", account.getString("password"));
        }
        return answer;
    }

    private JSONObject findAccount(String clientId, String key, String value) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("client_id").equals(clientId) && value != null && value.equals(account.optString(key))) {
                return account;
            }
        }
        return null;
    }

    private JSONArray categories() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray categories = data.getJSONArray("categories");
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
            int count = 0;
            for (int c = 0; c < channels.length(); c++) {
                JSONObject channel = channels.getJSONObject(c);
                if (channel.getInt("category_id") == category.getInt("id") && channel.optInt("is_hidden") == 0) {
                    count++;
                }
            }
            result.put(category.put("channels_count", count));
        }
        return result;
    }

    /** The channels with the program airing now; with a program category, only those airing one of it. */
    private JSONArray channels(long now, String programCategory) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONObject current = null;
            for (JSONObject program : schedule(channel, now - now % DAY)) {
                if (program.getLong("begin_time") <= now && now < program.getLong("end_time")) {
                    current = program;
                }
            }
            if (programCategory != null && (current == null || !programCategory.equals(current.getString("category")))) {
                continue;
            }
            int id = channel.getInt("id");
            JSONObject row = new JSONObject().put("id", id).put("category_id", channel.getInt("category_id"))
                    .put("name", channel.getString("name")).put("icon", base() + "/icons/" + id + ".png")
                    .put("url", base() + "/live/" + id + ".m3u8")
                    .put("is_parent_control", channel.optInt("is_parent_control"))
                    .put("is_hidden", channel.optInt("is_hidden")).put("has_record", channel.optInt("has_record"));
            String preview = base() + "/icons/preview" + id + ".png";
            if (current == null) {
                // With nothing airing the program fields are sent empty.
                current = new JSONObject().put("name", "").put("description", "").put("category", "")
                        .put("begin_time", 0).put("end_time", 0);
                preview = "";
            }
            row.put("program_name", current.getString("name"))
                    .put("program_description", current.getString("description"))
                    .put("program_category", current.getString("category"))
                    .put("program_begin_time", current.getLong("begin_time"))
                    .put("program_end_time", current.getLong("end_time"))
                    .put("program_preview_url", preview);
            result.put(row);
        }
        return result;
    }

    private JSONObject programs(int channelId, String date, long now) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long dayStart = format.parse(date).getTime() / 1000;
        JSONArray programs = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (channel.getInt("id") == channelId) {
                for (JSONObject program : schedule(channel, dayStart)) {
                    boolean recorded = channel.optInt("has_record") == 1 && program.getLong("end_time") <= now;
                    program.put("has_record", recorded ? 1 : 0).put("rating", channel.optInt("rating"))
                            .put("url", recorded ? archiveUrl(String.valueOf(channelId), program.getString("id")) : "");
                    program.remove("category");
                    programs.put(program);
                }
            }
        }
        return new JSONObject().put("error", 0).put("programs", programs);
    }

    /** The channel's daily schedule on the day that starts at dayStart (UTC seconds). */
    private static List<JSONObject> schedule(JSONObject channel, long dayStart) throws JSONException {
        List<JSONObject> programs = new ArrayList<>();
        JSONArray slots = channel.getJSONArray("schedule");
        for (int s = 0; s < slots.length(); s++) {
            long begin = dayStart + minutes(slots.getJSONArray(s).getString(0)) * 60;
            long end = s + 1 < slots.length() ? dayStart + minutes(slots.getJSONArray(s + 1).getString(0)) * 60 : dayStart + DAY;
            String name = slots.getJSONArray(s).getString(1);
            programs.add(new JSONObject().put("id", (dayStart / DAY) * 100 + s).put("name", name)
                    .put("description", name + " on " + channel.getString("name"))
                    .put("category", channel.getString("program_category"))
                    .put("begin_time", begin).put("end_time", end));
        }
        return programs;
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The name of a program category; null for the app's "all" category (-1), which lists every channel. */
    private String programCategoryName(String categoryId) throws JSONException {
        JSONArray categories = data.getJSONArray("program_categories");
        for (int i = 0; i < categories.length(); i++) {
            if (String.valueOf(categories.getJSONObject(i).getInt("id")).equals(categoryId)) {
                return categories.getJSONObject(i).getString("name");
            }
        }
        return "-1".equals(categoryId) ? null : "";
    }

    private String archiveUrl(String channelId, String programId) {
        return base() + "/archive/" + channelId + "/" + programId + ".m3u8";
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    /** A 16 x 16 image of one colour, picked from the seed. */
    private static byte[] png(int seed) throws IOException {
        int size = 16;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (content.length >> 24), (byte) (content.length >> 16), (byte) (content.length >> 8), (byte) content.length});
        out.write(name);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        long value = crc.getValue();
        out.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
