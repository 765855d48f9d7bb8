// Stand-in for share_buddy's own server (the real one can't be had): a small replacement that keeps
// everything in memory. It answers the app's POST calls under /apiv5/, serves the stored images
// under /media/, and answers Google's reverse-geocoding path, all on 127.0.0.1.
package com.calritix.share_buddy.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * Replies are {Status, Message, Data, Timestamp, ServerPath, Count}; Data is JSON text inside a
 * string (dcApi.Data is a String). Payload keys are the Java field names of the app's models.
 * Timestamp is a change stamp (milliseconds, strictly increasing): "changed since T" means
 * stamped after T.
 */
public class StubServer {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Request statuses that end a request: reject, cancel, returned, delete. */
    private static final Set<Integer> CLOSED = Set.of(3, 4, 8, 12);
    private static final String[] STATUS_TEXT = {"", "asked for", "confirmed and proposed a meet-up for",
            "rejected the request for", "cancelled the request for", "issued", "collected", "is returning",
            "closed and rated the exchange of", "proposed a meet-up for", "accepted the meet-up for",
            "declined the meet-up for", "deleted the request for"};

    // Request key, model key, type (s text, i int, d double). A key that is absent or null keeps
    // what is stored.
    private static final String[] USER_FIELDS = {"first_name USER_FIRST_NAME s", "last_name USER_LAST_NAME s",
            "nickname USER_NICKNAME s", "phone_number USER_PHONE_NUMBER s", "email_id USER_EMAIL_ID s",
            "address USER_ADDRESS s", "landmark USER_LANDMARK s", "location USER_LOCATION s", "image USER_IMAGE s",
            "age USER_AGE i", "gender USER_GENDER i", "country USER_COUNTRY i",
            "latitude USER_LATITUDE d", "longitude USER_LONGITUDE d", "device_token DEVICE_TOKEN s"};
    private static final String[] BOOK_FIELDS = {"book_name BOOK_NAME s", "book_author BOOK_AUTHOR s",
            "book_edition BOOK_EDITION s", "book_isbn BOOK_ISBN s", "book_language_name BOOK_LANGUAGE_NAME s",
            "book_publisher BOOK_PUBLISHER s", "book_about BOOK_ABOUT s", "book_no_pages BOOK_NO_PAGES i",
            "book_language BOOK_LANGUAGE i", "book_subject BOOK_SUBJECT i", "book_cost_type BOOK_COST_TYPE i",
            "book_cost BOOK_COST i", "book_publish_year BOOK_PUBLISH_YEAR i", "is_adult IS_ADULT i",
            "status BOOK_STATUS i"};
    private static final String[] MEET_FIELDS = {"address ADDRESS s", "landmark LANDMARK s",
            "meeting_on MEETING_ON s", "message MESSAGE s", "latitude LATITUDE d", "longitude LONGITUDE d"};

    private final HttpServer http;
    private final JsonObject lists;
    private final long listsStamp;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, String> pendingOtp = new HashMap<>();
    private final Set<Integer> verifiedOtp = new HashSet<>();
    private final Map<String, String> mailedOtp = new HashMap<>();
    private final Map<Integer, JsonObject> books = new LinkedHashMap<>();
    private final Map<Integer, Long> bookStamp = new HashMap<>();
    private final List<JsonObject> rows = new ArrayList<>();
    private final Map<Integer, Long> rowStamp = new HashMap<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Random random = new Random();
    private long lastStamp;
    private int nextUser = 1, nextBook = 1, nextRow = 1, nextNotice = 1, nextRequest = 1, nextMedia = 1;
    private int newestVersion = 57;
    private String failNext;

    private StubServer() throws IOException {
        try (Reader r = new InputStreamReader(Objects.requireNonNull(
                StubServer.class.getResourceAsStream("/stub_server_lists.json")), StandardCharsets.UTF_8)) {
            lists = JsonParser.parseReader(r).getAsJsonObject();
        }
        listsStamp = tick();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());   // one slow client holds up no other
    }

    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() { http.stop(0); }

    public String geocodeBase() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public String apiBase() { return geocodeBase() + "apiv5/"; }

    private String mediaBase() { return geocodeBase() + "media/"; }

    public void useAsAppServer() {
        System.setProperty("share_buddy.api_base", apiBase());
        System.setProperty("share_buddy.geocode_base", geocodeBase());
    }

    /** The last code user/send_otp "mailed" to that address, or null. */
    public synchronized String otpFor(String email) {
        return email == null ? null : mailedOtp.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** What fetch/update answers. */
    public synchronized void setNewestVersion(int code) { newestVersion = code; }

    /** The next call of that name (e.g. "fetch/get_books") gets HTTP 503, as from a server down for a moment. */
    public synchronized void failNext(String call) { failNext = call; }

    // ---- read-only views for tests (copies) ----

    public synchronized JsonObject user(int id) { return users.containsKey(id) ? userOut(users.get(id)) : null; }

    public synchronized JsonObject book(int id) { return books.containsKey(id) ? books.get(id).deepCopy() : null; }

    /** Every REQUEST row of that request number, oldest first. */
    public synchronized List<JsonObject> requestRows(String requestNumber) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rowsOf(requestNumber)) out.add(r.deepCopy());
        return out;
    }

    /** The notifications received by that user, newest first. */
    public synchronized List<JsonObject> notifications(int userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : noticesOf(userId)) out.add(n.deepCopy());
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/media/")) {
                byte[] file;
                synchronized (this) { file = media.get(path.substring("/media/".length())); }
                if (file == null) ex.sendResponseHeaders(404, -1);
                else send(ex, 200, "image/jpeg", file);
            } else if (path.equals("/maps/api/geocode/json")) {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(geocode(ex.getRequestURI().getRawQuery()))
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apiv5/")) {
                synchronized (this) {
                    if (path.equals("/apiv5/" + failNext)) {
                        failNext = null;
                        ex.sendResponseHeaders(503, -1);
                        return;
                    }
                }
                JsonObject reply;
                int code = 200;
                synchronized (this) {
                    try {
                        reply = call(path.substring("/apiv5/".length()), body(in));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        reply = reply("Error", "Server error: " + e, "");
                    }
                    if (reply == null) {
                        code = 404;
                        reply = reply("Error", "No such call: " + path, "");
                    }
                    reply.addProperty("Timestamp", String.valueOf(lastStamp));
                    reply.addProperty("ServerPath", mediaBase());
                    if (!reply.has("Count")) reply.addProperty("Count", 0);
                }
                send(ex, code, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static JsonObject body(byte[] in) {
        String text = new String(in, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private JsonObject call(String name, JsonObject b) {
        switch (name) {
            case "user/update": return userUpdate(b);
            case "user/sign_in": return signIn(b);
            case "user/location": return userLocation(b);
            case "user/change_pass": return changePass(b);
            case "user/send_otp": return sendOtp(b);
            case "user/verify_otp": return verifyOtp(b);
            case "user/reset_pass": return resetPass(b);
            case "saveBase64": return saveBase64(b);
            case "book/update": return bookUpdate(b);
            case "book/get_book": return getBook(b);
            case "book/fetch": return bookFetch(b);
            case "book/update_status": return bookStatus(b);
            case "request/update": return requestUpdate(b);
            case "request/get_request_data": return requestView(b, true);
            case "request/get_book_data": return requestView(b, false);
            case "request/get_notification": return getNotification(b);
            case "request/send_message": return sendMessage(b);
            case "fetch": return fetch(b);
            case "fetch/get_language": return ok("Languages", lists.get("language"));
            case "fetch/get_subject": return ok("Subjects", lists.get("subject"));
            case "fetch/get_cost": return ok("Lending types", lists.get("cost"));
            case "fetch/get_question": return ok("Questions", lists.get("question"));
            case "fetch/get_books": return fetchBooks(b);
            case "fetch/get_request_data": return fetchRequests(b);
            case "fetch/update": return ok("Newest version", String.valueOf(newestVersion));
            default: return null;
        }
    }

    // ---- accounts ----

    private JsonObject userUpdate(JsonObject b) {
        int id = i(b, "user_id");
        String email = s(b, "email_id");
        JsonObject u = users.get(id);
        if (id != 0 && u == null) return fail("No such account");
        JsonObject same = blank(email) ? null : byEmail(email);
        if (same != null && same != u) return fail("An account with that e-mail already exists");
        if (u == null) {
            String pass = s(b, "pass_wd");
            if (blank(email) || blank(pass)) return fail("An e-mail address and a password are needed");
            id = nextUser++;
            u = new JsonObject();
            u.addProperty("USER_ID", id);
            u.addProperty("IS_EXIST", 1);
            u.addProperty("STATUS", 1);
            u.addProperty("CREATED_DATE", now());
            users.put(id, u);
            passwords.put(id, pass);
        }
        copy(b, u, USER_FIELDS);
        u.addProperty("UPDATED_DATE", now());
        return ok(i(b, "user_id") == 0 ? "Account created" : "Profile saved", userOut(u));
    }

    private JsonObject signIn(JsonObject b) {
        String name = s(b, "user_name");
        JsonObject u = blank(name) ? null : i(b, "is_mail") == 1 ? byEmail(name) : byPhone(name);
        if (u == null) return fail("No account for " + name);
        if (!Objects.equals(passwords.get(i(u, "USER_ID")), s(b, "user_pass"))) return fail("Wrong password");
        copy(b, u, new String[]{"device_token DEVICE_TOKEN s"});    // where pushes for the user go
        return ok("Signed in", userOut(u));
    }

    private JsonObject userLocation(JsonObject b) {
        JsonObject u = users.get(i(b, "user_id"));
        if (u == null) return fail("No such account");
        copy(b, u, USER_FIELDS);
        u.addProperty("UPDATED_DATE", now());
        return ok("Location saved", userOut(u));
    }

    private JsonObject changePass(JsonObject b) {
        int id = i(b, "user_id");
        if (!users.containsKey(id)) return fail("No such account");
        if (!Objects.equals(passwords.get(id), s(b, "old_pass_wd"))) return fail("The old password is wrong");
        if (blank(s(b, "pass_wd"))) return fail("The new password is empty");
        passwords.put(id, s(b, "pass_wd"));
        return ok("Password changed", "");
    }

    private JsonObject sendOtp(JsonObject b) {
        String email = s(b, "mail_id");
        JsonObject u = blank(email) ? null : byEmail(email);
        if (u == null) return fail("No account with the e-mail " + email);
        int id = i(u, "USER_ID");
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingOtp.put(id, code);
        verifiedOtp.remove(id);
        mailedOtp.put(s(u, "USER_EMAIL_ID").trim().toLowerCase(Locale.ROOT), code);
        System.out.println("[StubServer] mail to " + s(u, "USER_EMAIL_ID") + ": your share_buddy code is " + code);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", String.valueOf(id));
        data.addProperty("mail_id", s(u, "USER_EMAIL_ID"));
        return ok("A code was sent to " + s(u, "USER_EMAIL_ID"), data);
    }

    private JsonObject verifyOtp(JsonObject b) {
        int id = i(b, "user_id");
        String code = pendingOtp.get(id);
        if (code == null || !code.equals(s(b, "otp"))) return fail("Wrong code");
        pendingOtp.remove(id);
        verifiedOtp.add(id);
        return ok("Code verified", "");
    }

    private JsonObject resetPass(JsonObject b) {
        int id = i(b, "user_id");
        if (!verifiedOtp.contains(id)) return fail("Verify the code first");
        if (blank(s(b, "pass_wd"))) return fail("The new password is empty");
        passwords.put(id, s(b, "pass_wd"));
        verifiedOtp.remove(id);
        return ok("Password reset", "");
    }

    // ---- media ----

    private JsonObject saveBase64(JsonObject b) {
        String text = s(b, "base64_str");
        byte[] bytes;
        try {
            bytes = blank(text) ? new byte[0] : Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return fail("The image is not valid base64");
        }
        if (bytes.length == 0) return fail("No image was sent");
        String kind = Objects.toString(s(b, "MediaFor"), "media").toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        String name = (kind.isEmpty() ? "media" : kind) + "_" + nextMedia++ + ".jpg";
        media.put(name, bytes);
        return ok("Image saved", name);
    }

    // ---- books ----

    private JsonObject bookUpdate(JsonObject b) {
        int uid = i(b, "user_id"), id = i(b, "Book_id");
        if (!users.containsKey(uid)) return fail("Sign in first");
        JsonObject bk = books.get(id);
        if (id == 0) {
            if (blank(s(b, "book_name"))) return fail("The book needs a name");
            id = nextBook++;
            bk = new JsonObject();
            bk.addProperty("BOOK_ID", id);
            bk.addProperty("USER_ID", uid);
            bk.addProperty("BOOK_STATUS", 0);
            bk.addProperty("CREATED_DATE", now());
            bk.add("Files", new JsonArray());
            bk.add("review", new JsonArray());
            books.put(id, bk);
        } else if (bk == null || i(bk, "BOOK_STATUS") == 4) {
            return fail("No such book");
        } else if (i(bk, "USER_ID") != uid) {
            return fail("That book belongs to someone else");
        }
        copy(b, bk, BOOK_FIELDS);
        if (b.has("attach_files") && b.get("attach_files").isJsonArray()) {
            JsonArray files = new JsonArray();
            for (JsonElement f : b.getAsJsonArray("attach_files")) if (!f.isJsonNull()) files.add(f.getAsString());
            bk.add("Files", files);
        }
        bk.addProperty("UPDATED_DATE", now());
        bookStamp.put(id, tick());
        return ok(i(b, "Book_id") == 0 ? "Book added" : "Book saved", bk.deepCopy());
    }

    private JsonObject getBook(JsonObject b) {
        JsonObject bk = books.get(i(b, "book_id"));
        if (bk == null || i(bk, "BOOK_STATUS") == 4) return fail("No such book");
        return ok("Book " + i(bk, "BOOK_ID"), bookView(bk, i(b, "user_id")));
    }

    /** Published books, newest first, by search text and by the owner's distance (km) from the given point. */
    private JsonObject bookFetch(JsonObject b) {
        int asker = i(b, "user_id"), offset = Math.max(0, i(b, "offset")), limit = i(b, "limit");
        String hint = Objects.toString(s(b, "searchHint"), "").trim().toLowerCase(Locale.ROOT);
        double lat = d(b, "latitude"), lng = d(b, "longitude"), distance = d(b, "distance");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject bk : books.values()) {
            if (i(bk, "BOOK_STATUS") != 1) continue;
            if (!hint.isEmpty() && !(has(bk, "BOOK_NAME", hint) || has(bk, "BOOK_AUTHOR", hint)
                    || has(bk, "BOOK_LANGUAGE_NAME", hint))) continue;
            if (distance > 0 && (lat != 0 || lng != 0)) {
                JsonObject o = users.get(i(bk, "USER_ID"));
                double la = d(o, "USER_LATITUDE"), lo = d(o, "USER_LONGITUDE");
                if ((la == 0 && lo == 0) || km(lat, lng, la, lo) > distance) continue;
            }
            hits.add(0, bk);
        }
        JsonArray page = new JsonArray();
        int end = Math.min(hits.size(), offset + (limit > 0 ? limit : 50));
        for (int k = offset; k < end; k++) page.add(bookView(hits.get(k), asker));
        return counted(hits.size() + " books found", page, hits.size());
    }

    private JsonObject bookStatus(JsonObject b) {
        int uid = i(b, "user_id"), code = i(b, "status_code");
        JsonObject bk = books.get(i(b, "book_id"));
        if (bk == null || i(bk, "BOOK_STATUS") == 4) return fail("No such book");
        if (i(bk, "USER_ID") != uid) return fail("That book belongs to someone else");
        if (code != 1 && code != 2 && code != 4) return fail("Unknown book status " + code);
        bk.addProperty("BOOK_STATUS", code);
        bk.addProperty("UPDATED_DATE", now());
        bookStamp.put(i(bk, "BOOK_ID"), tick());
        return ok(code == 1 ? "Book unblocked" : code == 2 ? "Book blocked" : "Book deleted", bk.deepCopy());
    }

    /** The book as mBook and dcBook read it: owner fields, list names, and the asker's open request. */
    private JsonObject bookView(JsonObject bk, int asker) {
        JsonObject v = bk.deepCopy();
        JsonObject owner = users.get(i(bk, "USER_ID"));
        v.add("MEDIA", bk.get("Files").deepCopy());
        v.addProperty("TIMESTAMP", s(bk, "CREATED_DATE"));
        v.addProperty("LANGUAGE_NAME", listName("language", "LANGUAGE_ID", i(bk, "BOOK_LANGUAGE"), "LANGUAGE_NAME"));
        v.addProperty("SUBJECT_TITLE", listName("subject", "SUBJECT_ID", i(bk, "BOOK_SUBJECT"), "SUBJECT_TITLE"));
        v.addProperty("COST_NAME", listName("cost", "COST_ID", i(bk, "BOOK_COST_TYPE"), "COST_NAME"));
        for (String k : new String[]{"USER_NICKNAME", "USER_ADDRESS", "USER_LANDMARK", "USER_LOCATION"}) {
            v.addProperty(k, s(owner, k));
        }
        v.addProperty("USER_LATITUDE", String.valueOf(d(owner, "USER_LATITUDE")));
        v.addProperty("USER_LONGITUDE", String.valueOf(d(owner, "USER_LONGITUDE")));
        JsonObject open = openRequest(i(bk, "BOOK_ID"), asker);
        v.addProperty("REQUEST_NUMBER", s(open, "REQUEST_NUMBER"));
        v.addProperty("REQUEST_STATUS", i(open, "STATUS"));
        return v;
    }

    // ---- requests ----

    private JsonObject requestUpdate(JsonObject b) {
        int uid = i(b, "updated_user"), st = i(b, "status");
        String num = s(b, "request_number");
        JsonObject me = users.get(uid), last = null, bk;
        if (me == null) return fail("Sign in first");
        if (st < 1 || st > 12) return fail("Unknown request status " + st);
        if (blank(num)) {
            bk = books.get(i(b, "book_id"));
            if (bk == null || i(bk, "BOOK_STATUS") != 1) return fail("That book can't be requested");
            if (st != 1) return fail("A new request must ask for the book");
            if (i(bk, "USER_ID") == uid) return fail("That is your own book");
            if (openRequest(i(bk, "BOOK_ID"), uid) != null) return fail("You have already asked for that book");
            num = String.format("SB%06d", nextRequest++);
        } else {
            List<JsonObject> steps = rowsOf(num);
            if (steps.isEmpty()) return fail("No such request");
            last = steps.get(steps.size() - 1);
            if (uid != i(last, "REQUESTED_USER_ID") && uid != i(last, "BOOK_USER_ID")) {
                return fail("That request is not yours");
            }
            bk = books.get(i(last, "BOOK_ID"));
        }
        int owner = i(bk, "USER_ID"), requester = last == null ? uid : i(last, "REQUESTED_USER_ID");
        JsonObject row = new JsonObject();
        row.addProperty("REQUEST_ID", nextRow++);
        row.addProperty("REQUEST_NUMBER", num);
        row.addProperty("BOOK_ID", i(bk, "BOOK_ID"));
        row.addProperty("BOOK_USER_ID", owner);
        row.addProperty("REQUESTED_USER_ID", requester);
        row.addProperty("UPDATED_USER_ID", uid);
        row.addProperty("REQUESTED_USER_STATUS", uid == requester ? st : i(last, "REQUESTED_USER_STATUS"));
        row.addProperty("BOOK_USER_STATUS", uid == owner ? st : i(last, "BOOK_USER_STATUS"));
        row.addProperty("STATUS", st);
        for (String f : MEET_FIELDS) {     // the meet-up stays with the request until changed
            String key = f.split(" ")[1];
            if (last != null && last.has(key)) row.add(key, last.get(key));
        }
        copy(b, row, MEET_FIELDS);
        if (st == 8) {
            for (String k : new String[]{"Questions", "Ratings"}) {
                row.add(k, b.has(k) && b.get(k).isJsonArray() ? b.get(k) : new JsonArray());
            }
            row.addProperty("REVIEW_TEXT", s(b, "review_text"));
            row.addProperty("FEEDBACK_TYPE", i(b, "feedback_type"));
            if (!blank(s(b, "review_text"))) {
                JsonObject review = new JsonObject();
                review.addProperty("USER_NICKNAME", s(me, "USER_NICKNAME"));
                review.addProperty("REVIEW_TEXT", s(b, "review_text"));
                bk.getAsJsonArray("review").add(review);
                bookStamp.put(i(bk, "BOOK_ID"), tick());
            }
        }
        row.addProperty("UPDATED_ON", now());
        rows.add(row);
        rowStamp.put(i(row, "REQUEST_ID"), tick());
        int other = uid == requester ? owner : requester;
        String text = name(me) + " " + STATUS_TEXT[st] + " \"" + s(bk, "BOOK_NAME") + "\""
                + (blank(s(b, "message")) ? "" : ": " + s(b, "message"));
        notice(other, uid, 1, "Book request", text, num);
        return ok("Request " + num + " updated", fetchPack(row, other));
    }

    /** dcBook of one request: owner's view (requester in USER_DATA) or borrower's view (owner in USER_DATA). */
    private JsonObject requestView(JsonObject b, boolean ownerView) {
        List<JsonObject> steps = rowsOf(s(b, "request_number"));
        if (steps.isEmpty()) return fail("No such request");
        JsonObject last = steps.get(steps.size() - 1);
        JsonObject v = bookView(books.get(i(last, "BOOK_ID")), 0);
        int other = i(last, ownerView ? "REQUESTED_USER_ID" : "BOOK_USER_ID");
        v.addProperty("REQUEST_NUMBER", s(last, "REQUEST_NUMBER"));
        v.addProperty("REQUEST_STATUS", i(last, "STATUS"));
        for (String k : new String[]{"ADDRESS", "LANDMARK", "MEETING_ON", "MESSAGE"}) v.addProperty(k, s(last, k));
        v.addProperty("LATITUDE", d(last, "LATITUDE"));
        v.addProperty("LONGITUDE", d(last, "LONGITUDE"));
        v.addProperty("TIMESTAMP", s(last, "UPDATED_ON"));
        v.add("USER_DATA", userOut(users.get(other)));
        // The other party's record: books listed, requests made, books collected, books returned.
        Set<String> asked = new HashSet<>(), collected = new HashSet<>(), returned = new HashSet<>();
        for (JsonObject r : rows) {
            if (i(r, "REQUESTED_USER_ID") != other) continue;
            asked.add(s(r, "REQUEST_NUMBER"));
            if (i(r, "REQUESTED_USER_STATUS") == 6) collected.add(s(r, "REQUEST_NUMBER"));
            if (i(r, "REQUESTED_USER_STATUS") == 8) returned.add(s(r, "REQUEST_NUMBER"));
        }
        int uploaded = 0;
        for (JsonObject bk : books.values()) if (i(bk, "USER_ID") == other && i(bk, "BOOK_STATUS") != 4) uploaded++;
        v.addProperty("COUNT_UPLOAD", uploaded);
        v.addProperty("COUNT_REQUEST", asked.size());
        v.addProperty("COUNT_RECEIVED", collected.size());
        v.addProperty("COUNT_RETURN", returned.size());
        v.addProperty("AVG_RATING", avgRating(other));
        return ok("Request " + s(last, "REQUEST_NUMBER"), v);
    }

    /** Mean of every star given to the user at status 8 (the party rated is the one who did not update), rounded. */
    private int avgRating(int user) {
        double sum = 0;
        int n = 0;
        for (JsonObject r : rows) {
            if (i(r, "STATUS") != 8 || !r.has("Ratings")) continue;
            boolean byRequester = i(r, "UPDATED_USER_ID") == i(r, "REQUESTED_USER_ID");
            if (i(r, byRequester ? "BOOK_USER_ID" : "REQUESTED_USER_ID") != user) continue;
            for (JsonElement e : r.getAsJsonArray("Ratings")) {
                if (e.isJsonPrimitive()) { sum += e.getAsDouble(); n++; }
            }
        }
        return n == 0 ? 0 : (int) Math.round(sum / n);
    }

    private JsonObject getNotification(JsonObject b) {
        List<JsonObject> mine = noticesOf(i(b, "user_id"));
        int offset = Math.max(0, i(b, "offset")), limit = i(b, "limit") > 0 ? i(b, "limit") : 15;
        JsonArray page = new JsonArray();
        for (int k = offset; k < Math.min(mine.size(), offset + limit); k++) page.add(mine.get(k));
        return counted(mine.size() + " notifications", page, mine.size());
    }

    private JsonObject sendMessage(JsonObject b) {
        int to = i(b, "to_user_id"), from = i(b, "from_user_id"), parentId = i(b, "NotificationId");
        if (!users.containsKey(to) || !users.containsKey(from)) return fail("No such user");
        if (blank(s(b, "message"))) return fail("The message is empty");
        String num = s(b, "RequestNumber");
        JsonObject n = notice(to, from, 2, "Message from " + name(users.get(from)), s(b, "message"),
                blank(num) ? null : num);
        for (JsonObject parent : notices) {
            if (i(parent, "NOTIFICATION_ID") != parentId || parent == n) continue;
            n.addProperty("PARENT_ID", parentId);
            n.addProperty("PARENT_MESSAGE", s(parent, "MESSAGE"));
            parent.addProperty("IS_REPLAY", 1);
        }
        return ok("Message sent", n.deepCopy());
    }

    /** A dcNotify for the receiver; TYPE 1 = request change, 2 = message. */
    private JsonObject notice(int to, int from, int type, String title, String text, String num) {
        JsonObject n = new JsonObject();
        n.addProperty("NOTIFICATION_ID", nextNotice++);
        n.addProperty("TYPE", type);
        n.addProperty("RECEIVED_BY", to);
        n.addProperty("SEND_BY", from);
        n.addProperty("TITLE", title);
        n.addProperty("MESSAGE", text);
        n.addProperty("PARENT_ID", 0);
        n.addProperty("IS_REPLAY", 0);
        n.addProperty("CREATED_ON", now());
        List<JsonObject> steps = rowsOf(num);
        if (!steps.isEmpty()) {
            JsonObject last = steps.get(steps.size() - 1), bk = books.get(i(last, "BOOK_ID"));
            n.addProperty("REQUEST_NUMBER", num);
            n.addProperty("REQUEST_ID", i(last, "REQUEST_ID"));
            n.addProperty("REQUEST_STATUS", i(last, "STATUS"));
            n.addProperty("BOOK_ID", i(bk, "BOOK_ID"));
            n.addProperty("BOOK_NAME", s(bk, "BOOK_NAME"));
            JsonArray files = bk.getAsJsonArray("Files");
            if (files.size() > 0) n.addProperty("MEDIA_NAME", files.get(0).getAsString());
        }
        notices.add(n);
        return n;
    }

    // ---- sync ----

    private JsonObject fetch(JsonObject b) {
        long since = since(b);
        int user = i(b, "user");
        JsonObject c = new JsonObject();
        for (String k : new String[]{"language", "cost", "subject", "question"}) {
            c.addProperty(k, listsStamp > since ? lists.getAsJsonArray(k).size() : 0);
        }
        c.addProperty("book", booksSince(user, since).size());
        c.addProperty("request", rowsSince(user, since).size());
        return ok("Changes since " + since, c);
    }

    private JsonObject fetchBooks(JsonObject b) {
        JsonArray out = new JsonArray();
        for (JsonObject bk : booksSince(i(b, "user"), since(b))) out.add(bk.deepCopy());
        return counted(out.size() + " books changed", out, out.size());
    }

    private JsonObject fetchRequests(JsonObject b) {
        int user = i(b, "user");
        JsonArray out = new JsonArray();
        for (JsonObject row : rowsSince(user, since(b))) {
            int requester = i(row, "REQUESTED_USER_ID");
            out.add(fetchPack(row, requester == user ? i(row, "BOOK_USER_ID") : requester));
        }
        return counted(out.size() + " request steps changed", out, out.size());
    }

    /** dcRequest.Fetch: {REQUEST, BOOk, USER} with USER the other party. */
    private JsonObject fetchPack(JsonObject row, int other) {
        JsonObject p = new JsonObject();
        p.add("REQUEST", row.deepCopy());
        p.add("BOOk", books.get(i(row, "BOOK_ID")).deepCopy());
        p.add("USER", userOut(users.get(other)));
        return p;
    }

    private List<JsonObject> booksSince(int user, long since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject bk : books.values()) {
            if (i(bk, "USER_ID") == user && bookStamp.get(i(bk, "BOOK_ID")) > since) out.add(bk);
        }
        return out;
    }

    private List<JsonObject> rowsSince(int user, long since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows) {
            boolean mine = i(r, "REQUESTED_USER_ID") == user || i(r, "BOOK_USER_ID") == user;
            if (mine && rowStamp.get(i(r, "REQUEST_ID")) > since) out.add(r);
        }
        return out;
    }

    private static long since(JsonObject b) {
        try {
            return Long.parseLong(Objects.toString(s(b, "Timestamp"), "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- geocoding ----

    private static JsonObject geocode(String query) {
        String latlng = null;
        // Only latlng is read. Google's endpoint also needs a key, answering REQUEST_DENIED
        // without one, and honours options such as language and result_type, all of which this
        // stub ignores.
        for (String p : Objects.toString(query, "").split("&")) {
            if (p.startsWith("latlng=")) latlng = URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8);
        }
        JsonObject g = new JsonObject();
        JsonArray results = new JsonArray();
        try {
            String[] ll = latlng.split(",");
            JsonObject r = new JsonObject();
            // The one result holds only formatted_address, built from the two coordinates rounded
            // to two places: latlng=12.3456,67.8912 gives "Lat 12.35, Lng 67.89". Google gives the
            // place's street address there, along with address_components, geometry and place_id.
            r.addProperty("formatted_address", String.format(Locale.ROOT, "Lat %.2f, Lng %.2f",
                    Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())));
            results.add(r);
            g.addProperty("status", "OK");
        } catch (RuntimeException e) {
            g.addProperty("status", "INVALID_REQUEST");
            g.addProperty("error_message", "Invalid latlng: " + latlng);
        }
        g.add("results", results);
        return g;
    }

    // ---- helpers ----

    private List<JsonObject> rowsOf(String num) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows) if (num != null && num.equals(s(r, "REQUEST_NUMBER"))) out.add(r);
        return out;
    }

    private List<JsonObject> noticesOf(int user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : notices) if (i(n, "RECEIVED_BY") == user) out.add(0, n);
        return out;
    }

    /** The newest row of the asker's request on that book while neither side has ended it, else null. */
    private JsonObject openRequest(int bookId, int asker) {
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject r : rows) {
            if (i(r, "BOOK_ID") == bookId && i(r, "REQUESTED_USER_ID") == asker) {
                latest.put(s(r, "REQUEST_NUMBER"), r);
            }
        }
        for (JsonObject r : latest.values()) {
            if (!CLOSED.contains(i(r, "REQUESTED_USER_STATUS")) && !CLOSED.contains(i(r, "BOOK_USER_STATUS"))) return r;
        }
        return null;
    }

    private JsonObject userOut(JsonObject u) {
        JsonObject v = u.deepCopy();
        v.addProperty("PATH", mediaBase());
        return v;
    }

    private static String name(JsonObject u) {
        String nick = s(u, "USER_NICKNAME");
        return !blank(nick) ? nick : Objects.toString(s(u, "USER_FIRST_NAME"), "Someone");
    }

    private JsonObject byEmail(String email) {
        for (JsonObject u : users.values()) {
            if (email.trim().equalsIgnoreCase(Objects.toString(s(u, "USER_EMAIL_ID"), "").trim())) return u;
        }
        return null;
    }

    private JsonObject byPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        for (JsonObject u : users.values()) {
            String own = Objects.toString(s(u, "USER_PHONE_NUMBER"), "").replaceAll("\\D", "");
            if (!digits.isEmpty() && digits.equals(own)) return u;
        }
        return null;
    }

    private String listName(String list, String idKey, int id, String nameKey) {
        for (JsonElement e : lists.getAsJsonArray(list)) {
            if (i(e.getAsJsonObject(), idKey) == id) return s(e.getAsJsonObject(), nameKey);
        }
        return null;
    }

    private static boolean has(JsonObject o, String key, String lowerText) {
        return Objects.toString(s(o, key), "").toLowerCase(Locale.ROOT).contains(lowerText);
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static void copy(JsonObject from, JsonObject to, String[] fields) {
        for (String f : fields) {
            String[] p = f.split(" ");
            if (!from.has(p[0]) || from.get(p[0]).isJsonNull()) continue;
            if (p[2].equals("s")) to.addProperty(p[1], s(from, p[0]));
            else if (p[2].equals("i")) to.addProperty(p[1], i(from, p[0]));
            else to.addProperty(p[1], d(from, p[0]));
        }
    }

    /** Text of a value (numbers included), or null when absent or null. */
    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number sent as a number or as text; 0 when absent, null or not a number. */
    private static double d(JsonObject o, String key) {
        try {
            return Double.parseDouble(Objects.toString(s(o, key), "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int i(JsonObject o, String key) { return (int) d(o, key); }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty() || text.trim().equals("null");
    }

    private long tick() { return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1); }

    private static String now() { return LocalDateTime.now().format(DATE); }

    private static JsonObject reply(String status, String message, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("Status", status);
        r.addProperty("Message", message);
        r.addProperty("Data", data instanceof JsonElement ? GSON.toJson((JsonElement) data) : String.valueOf(data));
        return r;
    }

    private static JsonObject ok(String message, Object data) { return reply("Success", message, data); }

    private static JsonObject fail(String message) { return reply("Failed", message, ""); }

    private static JsonObject counted(String message, JsonArray data, int count) {
        JsonObject r = ok(message, data);
        r.addProperty("Count", count);
        return r;
    }
}
