package com.calritix.share_buddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.server.StubServer;
import com.calritix.share_buddy.service.FetchData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared ground for the app's tests: the server stand-in on 127.0.0.1 and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) server = StubServer.start();
        server.useAsAppServer();
        // Api keeps one Volley queue for the process; each test has a fresh application.
        Field queue = Api.class.getDeclaredField("requestQueues");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (Volley and Glide deliver there). */
    protected static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** POSTs JSON to the server stand-in as another device would, e.g. call("user/update", "email_id", "a@b.c"). */
    protected static JsonObject call(String path, Object... keysAndValues) throws Exception {
        JsonObject body = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.add((String) keysAndValues[i], new com.google.gson.Gson().toJsonTree(keysAndValues[i + 1]));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiBase() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Makes an account on the server stand-in and returns the user as the app stores it (its "Data"). */
    protected static String newUser(String nickname, String email, String password) throws Exception {
        JsonObject reply = call("user/update", "user_id", 0, "first_name", nickname, "nickname", nickname,
                "email_id", email, "pass_wd", password, "phone_number", "9" + Math.abs(email.hashCode() % 1_000_000_000L));
        return reply.get("Data").getAsString();
    }

    /** Signs this device in as the app does after user/sign_in (prefs USER and SIGN); returns the user's JSON. */
    protected static String signIn(String userJson) {
        Utility.Companion.saveConstant(app(), "USER", userJson);
        Utility.Companion.saveConstant(app(), "SIGN", "Success");
        return userJson;
    }

    /** Lays the view out at phone size and returns the texts it shows, one a line (RecyclerView rows included). */
    protected static String shown(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2400);
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Does what a pull-to-refresh gesture ends in: calls the listener the screen gave the SwipeRefreshLayout. */
    protected static void swipe(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Idles until the app has started that screen and returns the Intent it used (skipping other starts). */
    protected static Intent awaitStarted(Class<?> screen) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the app's background sync (FetchData) until the condition holds. */
    protected static void syncUntil(BooleanSupplier until) {
        FetchData service = Robolectric.buildService(FetchData.class).create().get();
        try {
            idleUntil(until);
        } finally {
            service.onDestroy();
        }
    }

    /** Runs the sync until it has saved the four reference lists (language, subject, lending type, question). */
    protected static void syncReferenceLists() {
        syncUntil(() -> Stream.of("Language", "Subject", "LendingType", "Question")
                .allMatch(f -> Utility.Companion.readFile(app(), f) != null));
    }

    /** Makes a book of that user on the server stand-in (as their own device would) and returns its id. */
    protected static int newBookOf(int userId, Object... keysAndValues) throws Exception {
        Object[] all = java.util.Arrays.copyOf(keysAndValues, keysAndValues.length + 4);
        System.arraycopy(new Object[]{"user_id", userId, "Book_id", 0}, 0, all, keysAndValues.length, 4);
        return JsonParser.parseString(call("book/update", all).get("Data").getAsString()).getAsJsonObject()
                .get("BOOK_ID").getAsInt();
    }

    protected static int userIdOf(String userJson) {
        return JsonParser.parseString(userJson).getAsJsonObject().get("USER_ID").getAsInt();
    }

    /** A small JPEG, as a camera or gallery would hand over. */
    protected static byte[] jpegBytes() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Uploads a cover to the server stand-in and returns its file name. */
    protected static String uploadCover() throws Exception {
        return call("saveBase64", "base64_str", java.util.Base64.getEncoder().encodeToString(jpegBytes()), "MediaFor", "BOOK")
                .get("Data").getAsString();
    }

    /** The row at that position, after laying the list out. */
    protected static View laidOutRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a button of the latest alert (DialogInterface.BUTTON_POSITIVE is OK). */
    protected static void tapAlert(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many books of that user the local database holds. */
    protected static int localBookCount(int userId) {
        try (Database db = new Database(app()); Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM BOOK WHERE USER_ID = ?", new String[]{String.valueOf(userId)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    protected static String alertMessage() {
        return textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** The view of the screen's fragment of that kind (a tab's page). */
    protected static View pageView(FragmentActivity screen, Class<? extends Fragment> kind) {
        return screen.getSupportFragmentManager().getFragments().stream().filter(kind::isInstance).findFirst().get().getView();
    }
}
