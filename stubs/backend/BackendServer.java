/*
 * Serves HTTP on the loopback address under one base path, where handle reads each request and
 * calls route while holding the instance's lock, so requests and the public set-up methods never
 * change the maps at the same time; any exception becomes a 500 reply with a failure body. Route
 * answers sign-up, source creation, the HTML pages and the training video without credentials,
 * then resolves the Basic header through caller to a source and its account before it dispatches
 * any other call. Each write to a content record goes through bump, which raises the revision
 * number and takes a write time from tick. Those write times are what listContent filters by
 * dateAfter and dateBefore, and sorts and pages by.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stands in for the vendor's REST backend that the app reaches through ConnectionUtil.getWebServiceBaseUrl
 * (setting "WebServiceBaseUrl"). It keeps, in memory, the accounts made through the app's sign-up, their sources
 * (log-in devices), owners, content records with revisions and access lists, attachments and vehicle assignments,
 * and answers every request the app makes in the forms the app parses. Billing answers unpaid: a subscription
 * exists only when a test grants one through {@link #grantSubscription}. A new account is pending (log-in answers
 * status 1003) until support verifies it ({@link #verify}) or the driver self-registers (autoRegisterPendingDriver).
 * Run: java backend.BackendServer [port] (0 or none = a free port); it prints its base URL.
 */
public class BackendServer {

    private static final String BASE = "/service/";
    private static final String[] HEADER_KEYS = {"_id", "_rev", "contentClass", "owner", "source", "created", "modified",
            "latitude", "longitude", "locationName", "links", "MWEditAccess", "MWViewAccess", "deleted"};

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();       // by lower-case email
    private final Map<String, User> sources = new HashMap<>();     // source UUID -> account
    private final Map<String, Record> records = new HashMap<>();   // _id -> record
    private final Map<String, String[]> firmware = new HashMap<>(); // part number -> {version, hex text}
    private final List<String> resetRequests = new ArrayList<>();
    private byte[] trainingVideo;
    private long clock;

    static class User {
        String email, password, firstName, lastName, telephone, carrierRegId;
        String owner = UUID.randomUUID().toString();
        JsonArray subscriptions = new JsonArray();
        List<String[]> admins = new ArrayList<>(); // {admin email, company name}
        boolean pending = true; // a new account, until verified or self-registered
    }

    static class Record {
        JsonObject body;
        int revNo;
        String rev;
        long written;
        Map<String, Attachment> attachments = new LinkedHashMap<>();
    }

    static class Attachment {
        byte[] data;
        String type;
        int revpos;
    }

    static class Reply {
        int code;
        String type;
        byte[] data;

        Reply(int code, String type, String text) {
            this(code, type, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }
    }

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(BASE, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    /** Gives the account a subscription (billing): only a test's own call does this. */
    public synchronized void grantSubscription(String email, String name, String source, Date end) {
        JsonObject s = new JsonObject();
        s.addProperty("name", name);
        s.addProperty("source", source);
        s.addProperty("start", iso(System.currentTimeMillis()));
        s.addProperty("end", iso(end.getTime()));
        s.addProperty("trial", false);
        users.get(email.toLowerCase(Locale.US)).subscriptions.add(s);
    }

    /** Verifies the account, as the vendor's support does for a pending one: only a test's own call does this. */
    public synchronized void verify(String email) {
        users.get(email.toLowerCase(Locale.US)).pending = false;
    }

    /** Makes adminEmail's account an administrator (fleet) of driverEmail's account. */
    public synchronized void addAdmin(String driverEmail, String adminEmail, String companyName) {
        users.get(driverEmail.toLowerCase(Locale.US)).admins.add(new String[]{adminEmail.toLowerCase(Locale.US), companyName});
    }

    /** Publishes plug-in firmware (Intel HEX text) for a part number, answered by hexFile. */
    public synchronized void addFirmware(String partNumber, String version, String hex) {
        firmware.put(partNumber, new String[]{version, hex});
    }

    /** Publishes the quick-start training video (MP4 bytes). */
    public synchronized void setTrainingVideo(byte[] mp4) {
        trainingVideo = mp4;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex.getRequestMethod(), path, q, body, ex.getRequestHeaders());
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, fail("Server error: " + e));
        }
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.data == null || r.data.length == 0) {
            ex.sendResponseHeaders(r.code, -1);
        } else {
            ex.sendResponseHeaders(r.code, r.data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.data);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] raw, Headers headers) {
        String text = new String(raw, StandardCharsets.UTF_8);
        String call = method + " " + path;
        switch (call) {
            case "POST authentication/userAccount": return createAccount(obj(text));
            case "POST authentication/source": return createSource(obj(text));
            case "GET ResetPassword": return resetPasswordPage(null);
            case "POST ResetPassword": return resetPasswordPage(query(text).get("email"));
            case "GET Subscriptions": return subscriptionsPage(q.get("uuid"));
        }
        if (method.equals("GET") && path.startsWith("quickStartTrainingVideo/")) {
            return trainingVideo == null ? text(404, "No training video") : new Reply(200, "video/mp4", trainingVideo);
        }
        String source = caller(headers.getFirst("Authorization"));
        if (source == null) return text(401, "Unauthorized");
        User u = sources.get(source);
        String[] parts = path.split("/", -1);
        switch (call) {
            case "GET login": {
                JsonObject o = new JsonObject();
                o.addProperty("status", u.pending ? 1003 : 1000);
                o.addProperty("email", u.email);
                return json(200, o);
            }
            case "GET owner": return text(200, u.owner);
            case "POST autoRegisterPendingDriver": u.pending = false; // self-registration ends the pending state, and grants nothing
            case "GET subscriptionDetails": return json(200, u.subscriptions);
            case "POST previousMainReset": {
                // No main reset is worked out here: the app then keeps its own load window.
                JsonObject o = new JsonObject();
                o.addProperty("success", "false");
                o.addProperty("previousMainReset", "");
                return json(200, o);
            }
            case "GET content": return listContent(u, source, q);
            case "GET adminList": return adminList(u);
            case "GET vehiclesAdminPortalLookUp": return adminVehicles(u);
            case "PUT vehiclesAdminPortal":
            case "PUT vehicles":
            case "PUT vehiclesForBB": return assignVehicle(u, obj(text), path);
            case "POST vehiclesAdminPortal": return unassignVehicle(u, obj(text));
            case "POST vehiclesForBB": return releaseBlackBoxVehicles(u, obj(text));
            case "POST vehicles": return transferVehicle(u, obj(text));
            case "POST manageTrip": return manageTrip(u, JsonParser.parseString(text).getAsJsonArray());
            case "GET adminOwnedTelemetrySync": return adminTelemetry(u);
            case "POST adminOwnedTelemetrySync": return assignTelemetry(u, JsonParser.parseString(text).getAsJsonArray());
            case "GET hexFile": return hexFile(q);
        }
        if (parts[0].equals("content") && parts.length == 2) {
            if (method.equals("GET")) return getRecord(u, parts[1]);
            if (method.equals("POST")) return saveRecord(u, source, parts[1], obj(text));
        }
        if (parts[0].equals("content") && parts.length == 3) {
            if (method.equals("GET")) return download(u, parts[1], parts[2]);
            if (method.equals("POST")) return upload(u, parts[1], parts[2], q, raw, headers.getFirst("Content-Type"));
        }
        return text(404, "Not found: " + call);
    }

    // ---- accounts ----

    private Reply createAccount(JsonObject b) {
        String email = str(b, "emailAddress").isEmpty() ? str(b, "userName") : str(b, "emailAddress");
        if (email.isEmpty() || str(b, "password").isEmpty()) return json(400, fail("Email address and password are required."));
        if (users.containsKey(email.toLowerCase(Locale.US))) return json(409, fail("Email address already exists."));
        User u = new User();
        u.email = email;
        u.password = str(b, "password");
        u.firstName = str(b, "firstName");
        u.lastName = str(b, "lastName");
        u.telephone = str(b, "telephone");
        u.carrierRegId = str(b, "carrierRegId");
        users.put(email.toLowerCase(Locale.US), u);
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        return json(200, o);
    }

    private Reply createSource(JsonObject b) {
        User u = users.get(str(b, "userName").toLowerCase(Locale.US));
        if (u == null || !u.password.equals(str(b, "password"))) return text(401, "Invalid email address or password");
        String source = UUID.randomUUID().toString();
        sources.put(source, u);
        return text(200, source);
    }

    /** Resolves "Basic source:password" (any case, standard or URL-safe base64) to the source, or null. */
    private String caller(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "basic ", 0, 6)) return null;
        try {
            String b64 = auth.substring(6).trim().replace('-', '+').replace('_', '/');
            while (b64.length() % 4 != 0) b64 += "=";
            String pair = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            User u = colon < 0 ? null : sources.get(pair.substring(0, colon));
            return u != null && u.password.equals(pair.substring(colon + 1)) ? pair.substring(0, colon) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Reply adminList(User u) {
        JsonArray arr = new JsonArray();
        for (int i = 0; i < u.admins.size(); i++) {
            User a = users.get(u.admins.get(i)[0]);
            if (a == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("owner", a.owner);
            o.addProperty("company_name", u.admins.get(i)[1]);
            o.addProperty("email", a.email);
            JsonObject eld = new JsonObject();
            eld.addProperty("Personal Conveyance", "1");
            eld.addProperty("Yard Moves", "1");
            o.add("eldOptions", eld);
            if (i == u.admins.size() - 1) o.addProperty("recent", true);
            arr.add(o);
        }
        return json(200, arr);
    }

    private List<String> adminOwners(User u) {
        List<String> list = new ArrayList<>();
        for (String[] a : u.admins) if (users.containsKey(a[0])) list.add(users.get(a[0]).owner);
        return list;
    }

    // ---- content ----

    private boolean canEdit(User u, Record r) {
        return u.owner.equals(str(r.body, "owner")) || access(r.body, "MWEditAccess").contains(u.owner);
    }

    private boolean canSee(User u, Record r) {
        return canEdit(u, r) || access(r.body, "MWViewAccess").contains(u.owner);
    }

    private Reply listContent(User u, String source, Map<String, String> q) {
        String cls = q.get("contentClass");
        Long after = time(q.get("dateAfter")), before = time(q.get("dateBefore"));
        boolean shared = "true".equals(q.get("includeSharedContent")), anySource = "true".equals(q.get("ignoreSource"));
        boolean initial = "true".equals(q.get("initialLoad"));
        List<Record> hits = new ArrayList<>();
        for (Record r : records.values()) {
            if (cls != null && !cls.equals(str(r.body, "contentClass"))) continue;
            if (!(u.owner.equals(str(r.body, "owner")) || (shared && canSee(u, r)))) continue;
            if (!anySource && !source.equals(str(r.body, "source"))) continue;
            if ((after != null && r.written <= after) || (before != null && r.written >= before)) continue;
            if (initial && isDeleted(r)) continue;
            hits.add(r);
        }
        hits.sort(Comparator.comparingLong((Record r) -> r.written).thenComparing(r -> str(r.body, "_id")));
        int skip = q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        JsonArray arr = new JsonArray();
        for (int i = skip; i < hits.size() && arr.size() < limit; i++) arr.add(wire(hits.get(i)));
        // The device look-up (AsyncHandlerService) takes an empty body as "no record yet".
        if (arr.size() == 0 && "Device".equals(cls)) return new Reply(200, "application/json", "");
        return json(200, arr);
    }

    private Reply getRecord(User u, String id) {
        Record r = records.get(id);
        if (r == null) return json(404, fail("Not found"));
        if (!canSee(u, r)) return json(403, fail("Forbidden"));
        return json(200, wire(r));
    }

    private Reply saveRecord(User u, String source, String id, JsonObject b) {
        Record r = records.get(id);
        if (r != null) {
            if (!canEdit(u, r)) return json(403, fail("You may not edit this record."));
            if (!r.rev.equals(str(b, "_rev"))) return json(409, fail("Document update conflict."));
        } else {
            r = new Record();
        }
        JsonObject stored = new JsonObject();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            // Header keys and attribute objects only: download drops records with other keys.
            if (isHeader(e.getKey()) || (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("position"))) {
                stored.add(e.getKey(), e.getValue());
            }
        }
        stored.addProperty("_id", id);
        if (str(stored, "owner").isEmpty()) stored.addProperty("owner", u.owner);
        if (str(stored, "source").isEmpty()) stored.addProperty("source", source);
        if (str(stored, "modified").isEmpty()) stored.addProperty("modified", iso(System.currentTimeMillis()));
        if (!stored.has("created")) stored.addProperty("created", str(stored, "modified"));
        if (stored.has("MWEditAccess")) stored.add("MWEditAccess", toArray(access(stored, "MWEditAccess")));
        if (stored.has("MWViewAccess")) stored.add("MWViewAccess", toArray(access(stored, "MWViewAccess")));
        else if (r.body != null && r.body.has("MWViewAccess")) stored.add("MWViewAccess", r.body.get("MWViewAccess"));
        if (r.body != null) stored.add("owner", r.body.get("owner")); // an update never changes the owner
        stored.remove("_rev");
        r.body = stored;
        bump(r);
        records.put(id, r);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("_id", id);
        o.addProperty("_rev", r.rev);
        o.addProperty("modified", str(stored, "modified"));
        return json(200, o);
    }

    private Reply upload(User u, String id, String name, Map<String, String> q, byte[] raw, String contentType) {
        Record r = records.get(id);
        if (r == null) return text(404, "Not found");
        if (!canEdit(u, r)) return text(403, "Forbidden");
        if (q.containsKey("rev") && !q.get("rev").isEmpty() && !q.get("rev").equals(r.rev)) return text(409, "Conflict");
        byte[] data = multipartPart(raw, contentType, "upload");
        if (data == null) return text(400, "Part 'upload' missing");
        Attachment a = new Attachment();
        a.data = data;
        a.type = q.getOrDefault("contentType", "application/octet-stream");
        a.revpos = r.revNo;
        r.attachments.put(name, a);
        // The document keeps its revision (the app goes on with the one it has), but is offered again for download.
        r.written = tick();
        return text(200, r.rev);
    }

    private Reply download(User u, String id, String name) {
        Record r = records.get(id);
        if (r == null) return text(404, "Not found");
        if (!canSee(u, r)) return text(403, "Forbidden");
        Attachment a = r.attachments.get(name);
        if (a == null) a = r.attachments.get(name.replace('+', ' '));
        return a == null ? text(404, "No attachment " + name) : new Reply(200, a.type, a.data);
    }

    private JsonObject wire(Record r) {
        JsonObject o = r.body.deepCopy();
        o.addProperty("_rev", r.rev);
        if (!r.attachments.isEmpty()) {
            JsonObject atts = new JsonObject();
            for (Map.Entry<String, Attachment> e : r.attachments.entrySet()) {
                JsonObject a = new JsonObject();
                a.addProperty("content_type", e.getValue().type);
                a.addProperty("length", e.getValue().data.length);
                a.addProperty("stub", true);
                a.addProperty("revpos", e.getValue().revpos);
                atts.add(e.getKey(), a);
            }
            o.add("_attachments", atts);
        }
        return o;
    }

    private void bump(Record r) {
        r.revNo++;
        r.rev = r.revNo + "-" + UUID.randomUUID().toString().replace("-", "");
        r.written = tick();
    }

    /** Server write time, strictly increasing so that dateAfter windows and paging stay in order. */
    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    // ---- vehicles, trips, telemetry ----

    private Reply adminVehicles(User u) {
        List<String> admins = adminOwners(u);
        JsonArray arr = new JsonArray();
        for (Record r : records.values()) {
            if ("Vehicle".equals(str(r.body, "contentClass")) && !isDeleted(r) && admins.contains(str(r.body, "owner"))) arr.add(wire(r));
        }
        return json(200, arr);
    }

    /** A vehicle of the caller's admins (or one the caller has) matched by VIN, else by equipment name and plate. */
    private Record findVehicle(User u, String vin, String equipment, String license) {
        List<String> owners = adminOwners(u);
        owners.add(u.owner);
        Record byName = null;
        for (Record r : records.values()) {
            if (!"Vehicle".equals(str(r.body, "contentClass")) || isDeleted(r)) continue;
            if (!owners.contains(str(r.body, "owner")) && !canEdit(u, r)) continue;
            if (!vin.isEmpty() && vin.equalsIgnoreCase(value(r.body, "VIN"))) return r;
            if (!equipment.isEmpty() && equipment.equalsIgnoreCase(value(r.body, "Name"))
                    && license.equalsIgnoreCase(value(r.body, "License Plates"))) byName = r;
        }
        return byName;
    }

    private Reply assignVehicle(User u, JsonObject b, String path) {
        Record r = findVehicle(u, str(b, "vin"), str(b, "equipment"), str(b, "license"));
        if (r == null) return json(404, fail("Vehicle not found."));
        setAccess(r, u.owner, true);
        if (path.equals("vehiclesForBB")) {
            JsonObject attr = r.body.has("Black Box Serial") ? r.body.getAsJsonObject("Black Box Serial") : attribute(r.body, "Black Box Serial");
            attr.addProperty("value", str(b, "SerialNumber"));
            r.body.add("Black Box Serial", attr);
        }
        bump(r);
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        o.addProperty("vehicleUuid", str(r.body, "_id"));
        return json(200, o);
    }

    private Reply unassignVehicle(User u, JsonObject b) {
        Record r = records.get(str(b, "vehicleUuid"));
        if (r == null) return json(404, fail("Vehicle not found."));
        setAccess(r, u.owner, false);
        bump(r);
        return json(200, ok());
    }

    /** The ELD plug-in left: the caller gives up the shared power units except the one named. */
    private Reply releaseBlackBoxVehicles(User u, JsonObject b) {
        for (Record r : records.values()) {
            if ("Vehicle".equals(str(r.body, "contentClass")) && !u.owner.equals(str(r.body, "owner"))
                    && !str(r.body, "_id").equals(str(b, "VehicleUUID")) && access(r.body, "MWEditAccess").contains(u.owner)
                    && !"Trailer".equalsIgnoreCase(value(r.body, "Type"))) {
                setAccess(r, u.owner, false);
                bump(r);
            }
        }
        return json(200, ok());
    }

    /** Ownership change of a provider (CyntrX/Vecima) vehicle to the caller. */
    private Reply transferVehicle(User u, JsonObject b) {
        Record r = findVehicle(u, str(b, "vin"), str(b, "equipment"), str(b, "license"));
        if (r == null) return json(404, fail("Vehicle not found."));
        if (b.has("changeOwnership") && b.get("changeOwnership").getAsBoolean()) r.body.addProperty("owner", u.owner);
        bump(r);
        return json(200, ok());
    }

    private Reply manageTrip(User u, JsonArray items) {
        for (JsonElement e : items) {
            Record r = records.get(str(e.getAsJsonObject(), "content_id"));
            // Only vehicles of the caller's admins (or already shared); equipment made offline comes with its own upload.
            if (r == null || !"Vehicle".equals(str(r.body, "contentClass")) || !(canEdit(u, r) || adminOwners(u).contains(str(r.body, "owner")))) continue;
            setAccess(r, u.owner, "1".equals(str(e.getAsJsonObject(), "assignment")));
            bump(r);
        }
        return json(200, ok());
    }

    private Reply adminTelemetry(User u) {
        List<String> admins = adminOwners(u);
        JsonArray arr = new JsonArray();
        for (Record r : records.values()) {
            if ("Telemetry".equals(str(r.body, "contentClass")) && !isDeleted(r) && admins.contains(str(r.body, "owner"))) arr.add(wire(r));
        }
        JsonObject o = new JsonObject();
        o.add("telemetryRecords", arr);
        return json(200, o);
    }

    /** Takes admin-owned telemetry over (Remove=false) or hands it back to ownerUUID (Remove=true). */
    private Reply assignTelemetry(User u, JsonArray items) {
        List<String> admins = adminOwners(u);
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            Record r = records.get(str(item, "Id"));
            if (r == null) continue;
            boolean remove = "true".equalsIgnoreCase(str(item, "Remove"));
            if (!remove && admins.contains(str(r.body, "owner"))) r.body.addProperty("owner", u.owner);
            else if (remove && u.owner.equals(str(r.body, "owner")) && admins.contains(str(item, "ownerUUID"))) r.body.addProperty("owner", str(item, "ownerUUID"));
            else continue;
            bump(r);
        }
        return adminTelemetry(u);
    }

    private Reply hexFile(Map<String, String> q) {
        String[] fw = firmware.get(q.getOrDefault("partNumber", ""));
        if (fw == null) return text(404, "No firmware for this part");
        // An empty file means the plug-in is up to date.
        return text(200, fw[0].equals(q.get("firmwareVersion")) ? "" : fw[1]);
    }

    private void setAccess(Record r, String owner, boolean add) {
        List<String> list = access(r.body, "MWEditAccess");
        list.remove(owner);
        if (add) list.add(owner);
        r.body.add("MWEditAccess", toArray(list));
    }

    // ---- pages ----

    private Reply resetPasswordPage(String email) {
        String msg = "";
        if (email != null) {
            boolean known = users.containsKey(email.trim().toLowerCase(Locale.US));
            if (known) resetRequests.add(email.trim());
            msg = known ? "<p>Password reset instructions were sent to " + esc(email) + ".</p>" : "<p>No account for " + esc(email) + ".</p>";
        }
        return new Reply(200, "text/html; charset=utf-8", "<html><body><h1>Reset password</h1>" + msg
                + "<form method='post' action='ResetPassword'>Email: <input name='email'/> <input type='submit' value='Reset'/></form></body></html>");
    }

    private Reply subscriptionsPage(String driverUuid) {
        Record driver = driverUuid == null ? null : records.get(driverUuid);
        User u = null;
        for (User x : users.values()) if (x.owner.equals(driverUuid) || driver != null && x.owner.equals(str(driver.body, "owner"))) u = x;
        StringBuilder sb = new StringBuilder("<html><body><h1>Subscriptions</h1>");
        if (u == null) {
            sb.append("<p>Unknown driver.</p>");
        } else {
            sb.append("<p>Account ").append(esc(u.email)).append("</p><ul>");
            for (JsonElement s : u.subscriptions) {
                sb.append("<li>").append(esc(str(s.getAsJsonObject(), "name"))).append(" (").append(esc(str(s.getAsJsonObject(), "source")))
                        .append(") until ").append(esc(str(s.getAsJsonObject(), "end"))).append("</li>");
            }
            sb.append("</ul>").append(u.subscriptions.size() == 0 ? "<p>No subscription. Purchases are not available here.</p>" : "");
        }
        return new Reply(200, "text/html; charset=utf-8", sb.append("</body></html>").toString());
    }

    // ---- helpers ----

    private static boolean isHeader(String key) {
        for (String k : HEADER_KEYS) if (k.equals(key)) return true;
        return false;
    }

    private static boolean isDeleted(Record r) {
        JsonElement d = r.body.get("deleted");
        return d != null && d.isJsonPrimitive() && d.getAsBoolean();
    }

    private static JsonObject attribute(JsonObject record, String name) {
        int max = 0;
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("position")) {
                max = Math.max(max, e.getValue().getAsJsonObject().get("position").getAsInt());
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("attributeName", name);
        a.addProperty("name", name);
        a.addProperty("type", "STRING");
        a.addProperty("extendedTypeName", "Text");
        a.addProperty("position", max + 1);
        a.add("defaultValue", JsonNull.INSTANCE);
        return a;
    }

    /** The value of an attribute as text, "" when absent. */
    private static String value(JsonObject record, String name) {
        JsonElement a = record.get(name);
        if (a == null || !a.isJsonObject()) return "";
        JsonElement v = a.getAsJsonObject().get("value");
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** An access list sent as an array, as JSON text of an array, or as comma-separated text. */
    private static List<String> access(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return list;
        if (e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            if (s.startsWith("[")) e = JsonParser.parseString(s);
            else for (String p : s.split(",")) if (!p.trim().isEmpty()) list.add(p.trim());
        }
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) list.add(x.getAsString());
        return list;
    }

    private static JsonArray toArray(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : new LinkedHashSet<>(list)) a.add(s);
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject obj(String text) {
        return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", "true");
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", "false");
        o.addProperty("message", message);
        return o;
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString());
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Parses the app's ISO times ("...Z"); null (no filter) when empty or unreadable. */
    private static Long time(String s) {
        try {
            return s == null || s.isEmpty() ? null : Instant.parse(s).toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The content of the multipart/form-data part with the given name, or null. */
    static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // after the boundary line's CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                if (head.contains("name=\"" + name + "\"")) {
                    byte[] out = new byte[next - 2 - (headEnd + 4)];
                    System.arraycopy(body, headEnd + 4, out, 0, out.length);
                    return out;
                }
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println(s.getBaseUrl());
    }
}
