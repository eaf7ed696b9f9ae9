// Stand-in for the Mobile Class backend, whose servers cannot be had: a small working server on
// 127.0.0.1 port 443 (https) for the hosts in stubs/hosts. It keeps its own accounts, codes,
// passwords, subscriptions, devices and students in target/backend/accounts.json, "sends" each SMS
// by appending it to target/backend/outbox.txt, and serves the content in stubs/data. Every reply
// is one JSON line (gzip SQL for content). Subscriptions answer unpaid: a new account's
// subscription is already expired, and nothing here makes it paid.
package com.pritatra.mc.backend;

import com.pritatra.mc.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final Path DIR = Paths.get(System.getProperty("backend.dir", "target/backend"));
    public static final Path ACCOUNTS = DIR.resolve("accounts.json");
    public static final Path OUTBOX = DIR.resolve("outbox.txt");
    private static final Path DATA = Paths.get(System.getProperty("backend.data", "stubs/data"));
    private static final String CONTENT_URL = "https://reference.example/api/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Files.createDirectories(DIR);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", Backend::handle);
        https.start();
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/")) {
                reply = syncdb(request);
                if (reply == null) {
                    status = 404;
                    reply = new byte[0];
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                }
            } else {
                reply = (route(path, request) + "\n").getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = (e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static synchronized String route(String path, JSONObject request) throws Exception {
        JSONObject accounts = loadAccounts();
        String reply;
        switch (path) {
            case "/api/signup/":
                reply = signup(accounts, request).toString();
                break;
            case "/api/activate/":
                reply = activate(accounts, request).toString();
                break;
            case "/api/activate/resend/":
                reply = resendCode(accounts, request).toString();
                break;
            case "/api/authenticate/":
                reply = authenticate(accounts, request).toString();
                break;
            case "/api/recover/":
                reply = recoverPassword(accounts, request).toString();
                break;
            case "/api/android/settings/":
                reply = settings(accounts, request).toString();
                break;
            case "/api/app/":
                reply = app(accounts, request);
                break;
            default:
                reply = failure("Unknown request").toString();
        }
        Files.writeString(ACCOUNTS, accounts.toString(1));
        return reply;
    }

    private static JSONObject signup(JSONObject accounts, JSONObject request) throws Exception {
        String phone = request.getString("phone_number");
        JSONObject account = accounts.optJSONObject(phone);
        if (account != null && account.getBoolean("active")) {
            return failure("The number " + phone + " is already registered. Please login");
        }
        account = new JSONObject();
        account.put("names", request.getString("names"));
        account.put("active", false);
        account.put("code", digits(5));
        // Unpaid: the subscription ended the day before the account was made.
        long now = System.currentTimeMillis();
        account.put("subscription_date", timestamp(now - 31L * 86400000));
        account.put("subscription_expiry_date", timestamp(now - 86400000));
        account.put("students", new JSONArray());
        account.put("next_student_id", 1);
        accounts.put(phone, account);
        sendSms(phone, "Your activation code is " + account.getString("code"));
        return success(phone, account);
    }

    private static JSONObject activate(JSONObject accounts, JSONObject request) throws Exception {
        String phone = request.getString("phone_number");
        JSONObject account = accounts.optJSONObject(phone);
        if (account == null) {
            return failure("No account for " + phone + ". Please sign up");
        }
        if (account.getBoolean("active") || !account.getString("code").equals(request.getString("code"))) {
            return failure("Invalid activation code");
        }
        account.put("active", true);
        account.remove("code");
        newPassword(phone, account);
        return success(phone, account);
    }

    private static JSONObject resendCode(JSONObject accounts, JSONObject request) throws Exception {
        String phone = request.getString("phone_number");
        JSONObject account = accounts.optJSONObject(phone);
        if (account == null || account.getBoolean("active")) {
            return failure("No account pending activation for " + phone);
        }
        account.put("code", digits(5));
        sendSms(phone, "Your activation code is " + account.getString("code"));
        return success(phone, account);
    }

    private static JSONObject authenticate(JSONObject accounts, JSONObject request) throws Exception {
        String phone = request.getString("_id");
        JSONObject account = accounts.optJSONObject(phone);
        if (account == null || !account.getBoolean("active")) {
            return failure("No active account for " + phone);
        }
        if (!request.getString("password").equals(account.optString("password"))) {
            return failure("Wrong phone number or password");
        }
        JSONObject reply = success(phone, account);
        reply.put("profile", profile(phone, account));
        reply.put("content", content());
        return reply;
    }

    private static JSONObject recoverPassword(JSONObject accounts, JSONObject request) throws Exception {
        String phone = request.getString("phone_number");
        JSONObject account = accounts.optJSONObject(phone);
        if (account == null || !account.getBoolean("active")) {
            return failure("No active account for " + phone);
        }
        newPassword(phone, account);
        return success(phone, account);
    }

    private static JSONObject settings(JSONObject accounts, JSONObject request) throws Exception {
        if (!credentialsValid(request)) {
            return failure("Access denied");
        }
        String phone = request.getString("msisdn");
        JSONObject account = accounts.optJSONObject(phone);
        if (account == null) {
            return failure("No account for " + phone);
        }
        JSONObject reply = new JSONObject().put("error", false);
        JSONArray sections = request.getJSONArray("settings");
        for (int i = 0; i < sections.length(); i++) {
            switch (sections.getString(i)) {
                case "dashboard":
                    reply.put("dashboard", new JSONArray(Files.readString(DATA.resolve("dashboard.json"))));
                    break;
                case "profile":
                    reply.put("profile", profile(phone, account));
                    break;
                case "content":
                    reply.put("content", content());
                    break;
            }
        }
        return reply;
    }

    private static String app(JSONObject accounts, JSONObject request) throws Exception {
        String api = request.getString("api");
        if (api.equals("getupgrade")) {
            return new JSONArray(lines(DATA.resolve("upgrade.sql"))).toString();
        }
        boolean credentialed = api.equals("getprofile") || api.equals("syncdevice");
        if (credentialed && !credentialsValid(request)) {
            return failure("Access denied").toString();
        }
        String phone = request.optString("msisdn");
        JSONObject account = accounts.optJSONObject(phone);
        if (account == null) {
            return errorPage("Mobile Class", "No account for " + phone).toString();
        }
        switch (api) {
            case "getprofile":
                return profile(phone, account).toString();
            case "syncdevice":
                account.put("device", request);
                return new JSONObject().put("error", false).toString();
            case "myaccount":
                JSONArray details = new JSONArray()
                        .put(new JSONArray().put("Phone Number").put(phone))
                        .put(new JSONArray().put("Names").put(account.getString("names")))
                        .put(new JSONArray().put("Subscription Expiry").put(account.getString("subscription_expiry_date")));
                return page("My Account", "Account Details").put("list_item_type", "list")
                        .put("list", new JSONArray().put(details)).toString();
            case "contactus":
                return page("Contact Us", "Contact Us").put("list_item_type", "text").put("list_icon", "ic_contact_24dp")
                        .put("list", new JSONArray().put("Call: 0800 100 200").put("Email: support@mobileclass.example")).toString();
            case "checkexpiry":
                boolean expired = System.currentTimeMillis() >= parse(account.getString("subscription_expiry_date"));
                return page("Subscription", "Subscription Status").put("hook", "update_subscription_dates")
                        .put("subscription_date", account.getString("subscription_date"))
                        .put("subscription_expiry_date", account.getString("subscription_expiry_date"))
                        .put("text", (expired ? "Your subscription expired on " : "Your subscription is valid up to ")
                                + account.getString("subscription_expiry_date")).toString();
            case "unsubscribe":
                account.put("unsubscribed", true);
                return page("Unsubscribe", "Unsubscribed")
                        .put("text", "You have been unsubscribed from Mobile Class").toString();
            case "syncstudents":
                return syncStudents(account, request).toString();
            default:
                return errorPage("Mobile Class", "This service is not available").toString();
        }
    }

    /**
     * Saves the students the app sends (new ones get a system id, deleted ones are removed) and
     * hands back the ones stored online that the app does not have.
     */
    private static JSONObject syncStudents(JSONObject account, JSONObject request) throws Exception {
        JSONArray stored = account.getJSONArray("students");
        JSONArray sent = request.optJSONArray("students");
        JSONArray created = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject student = sent.getJSONObject(i);
            int systemId = student.optInt("system_id");
            int index = indexOf(stored, "id", systemId);
            if (student.optBoolean("delete")) {
                if (index >= 0) {
                    stored.remove(index);
                }
                continue;
            }
            JSONObject record = index >= 0 ? stored.getJSONObject(index) : new JSONObject();
            if (index < 0) {
                systemId = account.getInt("next_student_id");
                account.put("next_student_id", systemId + 1);
                record.put("id", systemId);
                stored.put(record);
                created.put(new JSONObject().put("app_id", student.getInt("app_id")).put("system_id", systemId)
                        .put("names", student.getString("names")));
            }
            record.put("app_id", student.getInt("app_id"));
            record.put("names", student.getString("names"));
            record.put("class_code", student.getString("class_code"));
            record.put("school", student.getString("school"));
        }
        JSONArray ids = request.optJSONArray("ids");
        JSONArray online = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject record = stored.getJSONObject(i);
            boolean known = false;
            for (int j = 0; ids != null && j < ids.length(); j++) {
                known |= ids.getInt(j) == record.optInt("app_id");
            }
            if (!known) {
                online.put(record);
            }
        }
        JSONObject listStudents = new JSONObject().put("action", "execapi").put("api", "liststudents");
        return page("Students", "Students Saved").put("popup", true).put("hook", "sync_students")
                .put("created", created).put("new", online).put("onok", listStudents).put("oncancel", listStudents)
                .put("text", "Your student changes were saved to your online account");
    }

    /** The gzip SQL of a content code, one statement a line, or null for an unknown code. */
    private static byte[] syncdb(JSONObject request) throws Exception {
        Path sql = DATA.resolve(request.optString("database") + ".sql");
        if (!credentialsValid(request) || !request.optString("database").matches("[A-Z]+") || !Files.exists(sql)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(Files.readAllBytes(sql));
        }
        return bytes.toByteArray();
    }

    private static JSONArray content() throws Exception {
        JSONArray content = new JSONArray(Files.readString(DATA.resolve("content.json")));
        for (int i = 0; i < content.length(); i++) {
            content.getJSONObject(i).put("url", CONTENT_URL);
        }
        return content;
    }

    private static JSONObject profile(String phone, JSONObject account) throws Exception {
        return new JSONObject().put("msisdn", phone)
                .put("subscription_date", account.getString("subscription_date"))
                .put("subscription_expiry_date", account.getString("subscription_expiry_date"));
    }

    private static void newPassword(String phone, JSONObject account) throws Exception {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            password.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        account.put("password", password.toString());
        sendSms(phone, "Your Password is " + password);
    }

    private static boolean credentialsValid(JSONObject request) {
        return Settings.API_USERNAME.equals(request.optString("username"))
                && Settings.API_PASSWORD.equals(request.optString("password"));
    }

    private static JSONObject success(String phone, JSONObject account) throws Exception {
        return new JSONObject().put("error", false).put("phone_number", phone).put("names", account.getString("names"));
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("error", true).put("message", message);
    }

    private static JSONObject page(String title, String subtitle) throws Exception {
        return new JSONObject().put("prompt", false).put("title", title).put("subtitle", subtitle);
    }

    private static JSONObject errorPage(String title, String text) throws Exception {
        return page(title, "Request Failed").put("error", true).put("text", text);
    }

    private static int indexOf(JSONArray array, String key, int value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optInt(key) == value) {
                return i;
            }
        }
        return -1;
    }

    private static void sendSms(String phone, String message) throws IOException {
        Files.writeString(OUTBOX, phone + "\t" + message + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JSONObject loadAccounts() throws Exception {
        return Files.exists(ACCOUNTS) ? new JSONObject(Files.readString(ACCOUNTS)) : new JSONObject();
    }

    private static List<String> lines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    private static String timestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static long parse(String timestamp) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp).getTime();
    }
}
