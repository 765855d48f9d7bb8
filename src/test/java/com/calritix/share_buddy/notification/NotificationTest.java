/*
 * Robolectric tests for the notification list, the reply overlay and the push messaging service.
 * Each test makes fresh server accounts through the test base, signs one in, then drives Home,
 * Notification, ReplayMessage or MessagingService the way a tap or a push would. It then checks
 * the posted notifications, the started intents, the overlay windows, the stored constants and
 * what the server recorded. The push helpers wrap their payload under a single "notify_data" data
 * key, and the tests read each posted notification back by its request_id.
 */
package com.calritix.share_buddy.notification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.Signin;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.activity.Issuer;
import com.calritix.share_buddy.activity.Notification;
import com.calritix.share_buddy.activity.Reader;
import com.calritix.share_buddy.helper.Utility;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

public class NotificationTest extends AppTestBase {
    /**
     * Shared by every test in the class and never reset, so each account() call gets a higher
     * number than the one before.
     */
    private static int accounts;

    private static String account(String nickname) throws Exception {
        // Pre-increment makes the first call for "Olga" give olga1.<nanoTime>@notify.test; the
        // counter and nanoTime together keep emails apart across tests, and the fixed password
        // lets sign-in code reuse it.
        return newUser(nickname, nickname.toLowerCase() + ++accounts + "." + System.nanoTime() + "@notify.test", "password1");
    }

    private static int id(String json, String key) {
        // Gson returns null for an absent key, so a missing key ends in a NullPointerException
        // rather than a default.
        return JsonParser.parseString(json).getAsJsonObject().get(key).getAsInt();
    }

    /** The owner's book with a cover, asked for by the borrower (the owner gets a "Book request" notification): {cover, request number}. */
    private static String[] coverOfARequestedBook(int owner, int borrower) throws Exception {
        // A 20×30 bitmap, JPEG at quality 80, Base64-encoded and uploaded; the response's Data is
        // the stored cover name, which is then attached to a new book (Book_id 0).
        Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        String cover = call("saveBase64", "base64_str", Base64.getEncoder().encodeToString(jpeg.toByteArray()),
                "MediaFor", "BOOK").get("Data").getAsString();
        String book = call("book/update", "user_id", owner, "Book_id", 0, "book_name", "Dune", "status", 1,
                "attach_files", new String[]{cover}).get("Data").getAsString();
        // The borrower asking with status 1 is what gives the owner a request; Data is itself a
        // JSON string, hence the second parse to reach REQUEST.REQUEST_NUMBER.
        String pack = call("request/update", "updated_user", borrower, "book_id", id(book, "BOOK_ID"), "status", 1)
                .get("Data").getAsString();
        return new String[]{cover, JsonParser.parseString(pack).getAsJsonObject().getAsJsonObject("REQUEST")
                .get("REQUEST_NUMBER").getAsString()};
    }

    private static Home home() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Runs the work that setup posted to the main looper, so the caller sees Home's views
        // after that work.
        shadowOf(getMainLooper()).idle();
        return home;
    }

    /** Taps Home's bell and opens the screen it starts. */
    private static Notification openNotifications() {
        ((Toolbar) home().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_notify, 0);
        // Checking the class before building means a wrong bell target fails here; building from
        // the same intent carries its extras into the screen.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Notification.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Notification.class, next).setup().get();
    }

    private static String list(Notification screen, String expected) {
        // Waits until the recycler's visible text has the expected piece, then reads it again, so
        // the returned text is taken after the wait.
        idleUntil(() -> shown(screen.findViewById(R.id.mRecycler)).contains(expected));
        return shown(screen.findViewById(R.id.mRecycler));
    }

    /** Taps the Reply / Send Message button of the row that shows the text. */
    private static void tapReply(Notification screen, String rowText) {
        RecyclerView rows = screen.findViewById(R.id.mRecycler);
        // Only attached children are scanned, and every matching row is clicked, not just the
        // first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (shown(row).contains(rowText)) row.findViewById(R.id.replayMessage).performClick();
        }
    }

    @Test
    public void theBellListsNotificationsAndAReplyReachesTheOtherUsersList() throws Exception {
        // Olga is signed in while Bob is only created, so Bob's request on Olga's book lands in
        // Olga's list.
        String olga = signIn(account("Olga")), bob = account("Bob");
        String[] book = coverOfARequestedBook(id(olga, "USER_ID"), id(bob, "USER_ID"));
        // Granted before the screen opens; without it the screen and the reply button go to the
        // overlay settings instead (see the permission test).
        ShadowSettings.setCanDrawOverlays(true);
        Notification screen = openNotifications();
        String shown = list(screen, "Book request");
        assertTrue(shown, shown.contains("Bob asked for \"Dune\"") && shown.contains("moments ago")
                && shown.contains("Send Message"));
        // The cover must both be written under "images" with its stored name and be shown as a
        // bitmap in notifyCover.
        File cached = new File(Utility.Companion.getPath(app(), "images", book[0]));
        idleUntil(() -> cached.length() > 0
                && ((ImageView) screen.findViewById(R.id.notifyCover)).getDrawable() instanceof BitmapDrawable);

        // Bob's message reuses the request number from the book request, then a swipe reloads the
        // list to pick it up.
        call("request/send_message", "to_user_id", id(olga, "USER_ID"), "from_user_id", id(bob, "USER_ID"),
                "message", "Is it still free?", "RequestNumber", book[1]);
        swipe(screen.findViewById(R.id.swipeRefreshLayout));
        assertTrue(list(screen, "Message from Bob").contains("Is it still free?"));

        tapReply(screen, "Is it still free?");
        // The reply tap starts ReplayMessage, built here from that same intent; startCommand(0, 1)
        // passes flags 0 and start id 1.
        Intent reply = shadowOf(app()).getNextStartedService();
        ServiceController<ReplayMessage> overlay = Robolectric.buildService(ReplayMessage.class, reply).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        // The overlay is found among the window manager's views as the one holding msg_txt.
        View popup = windows.getViews().stream().filter(v -> v.findViewById(R.id.msg_txt) != null).findFirst().get();
        assertEquals("Is it still free?", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        ((EditText) popup.findViewById(R.id.msg_txt)).setText("Yes, tomorrow at five");
        popup.findViewById(R.id.send).performClick();
        // Sending removes the popup at once; the "Notify" broadcast is awaited before reading the
        // first notification the server holds for Bob.
        assertFalse(windows.getViews().contains(popup));
        idleUntil(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "Notify".equals(i.getStringExtra("Data"))));
        assertEquals("Yes, tomorrow at five", server.notifications(id(bob, "USER_ID")).get(0).get("MESSAGE").getAsString());
        // Destroyed so the overlay service does not outlive the test.
        overlay.destroy();

        // Signing in as Bob shows Olga's reply together with the message it answered.
        signIn(bob);
        shown = list(openNotifications(), "Message from Olga");
        assertTrue(shown, shown.contains("Yes, tomorrow at five") && shown.contains("Is it still free?"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOf15() throws Exception {
        String olga = signIn(account("Olga")), bob = account("Bob");
        // Seventeen messages make one full page of 15 and a second page of 2.
        for (int i = 1; i <= 17; i++) {
            call("request/send_message", "to_user_id", id(olga, "USER_ID"), "from_user_id", id(bob, "USER_ID"),
                    "message", "Note " + i);
        }
        ShadowSettings.setCanDrawOverlays(true);
        Notification screen = openNotifications();
        list(screen, "Note 17");
        RecyclerView rows = screen.findViewById(R.id.mRecycler);
        // Only the first page is loaded before any scrolling.
        assertEquals(15, rows.getAdapter().getItemCount());
        // Robolectric does not lay views out on its own, so a fixed 720×600 size is measured and
        // laid out to make scrollBy move the list.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 600);
        // Scrolling 10 000 px reaches the end and starts the next page, taking the count from 15
        // to 15 + 2 = 17.
        rows.scrollBy(0, 10_000);
        idleUntil(() -> rows.getAdapter().getItemCount() == 17);
        rows.scrollBy(0, 10_000);
        // The trailing newline keeps "Note 1" from matching "Note 10" through "Note 17".
        assertTrue(shown(rows).contains("Note 1\n"));
    }

    @Test
    public void aReplyThatCannotBeSentComesBackWithItsTextAndSaysSo() throws Exception {
        signIn(account("Olga"));
        // Started directly with a sender id of 7 and a request number, so no notification is
        // needed to open the popup.
        ServiceController<ReplayMessage> overlay = Robolectric.buildService(ReplayMessage.class, new Intent(app(), ReplayMessage.class)
                .putExtra("notifyUserId", 7).putExtra("notifyRequestNumber", "SB000042")).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        View popup = windows.getViews().stream().filter(v -> v.findViewById(R.id.msg_txt) != null).findFirst().get();
        ((EditText) popup.findViewById(R.id.msg_txt)).setText("On my way");
        // Set after the popup is up, pointing the API at loopback port 1 so the send is the call
        // that fails to connect.
        System.setProperty("share_buddy.api_base", "http://127.0.0.1:1/");   // no network
        popup.findViewById(R.id.send).performClick();
        // On failure the popup comes back into the window manager with the typed text kept, and a
        // connection_failed toast is shown.
        idleUntil(() -> windows.getViews().contains(popup));
        assertEquals("On my way", ((EditText) popup.findViewById(R.id.msg_txt)).getText().toString());
        assertEquals(app().getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        overlay.destroy();
    }

    @Test
    public void withoutTheOverlayPermissionReplyAsksForItInsteadOfOpeningThePopup() throws Exception {
        String olga = signIn(account("Olga"));
        call("request/send_message", "to_user_id", id(olga, "USER_ID"), "from_user_id", id(account("Bob"), "USER_ID"),
                "message", "Hello");
        // With the permission off, opening the list already starts the overlay settings screen for
        // a result.
        ShadowSettings.setCanDrawOverlays(false);
        Notification screen = openNotifications();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        list(screen, "Hello");
        tapReply(screen, "Hello");
        // A second settings request follows the reply tap, and no ReplayMessage service is
        // started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * Fixed request number SB000042, sender 7 and message text; only type, status and request id
     * vary.
     */
    private static RemoteMessage push(String type, int status, int requestId) {
        return push(type, status, requestId, "SB000042", 7, "Bob asked for \"Dune\"");
    }

    private static RemoteMessage push(String type, int status, int requestId, String number, int sender, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("request_type", type);
        data.addProperty("request_status", status);
        data.addProperty("request_number", number);
        data.addProperty("request_user_id", sender);
        data.addProperty("message", message);
        data.addProperty("title", "Book request");
        // The notification_id is 11 in every payload, yet the tests look up notifications by
        // request_id.
        data.addProperty("notification_id", 11);
        data.addProperty("request_id", requestId);
        return new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("notify_data", data.toString()).build();
    }

    private static android.app.Notification posted(int id) {
        // Returns null when nothing was posted under that id, which the signed-out test relies on.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Intent tapTarget(android.app.Notification notification) {
        // The intent saved in the notification's content PendingIntent, i.e. what a tap opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheListAndLightsTheBell() throws Exception {
        signIn(account("Olga"));
        ShadowSettings.setCanDrawOverlays(true);
        Home home = home();
        // onMessageReceived is called directly on the created service, then idling the looper lets
        // Home redraw its bell.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(push("Message", 2, 5));
        shadowOf(getMainLooper()).idle();

        android.app.Notification shown = posted(5);
        assertEquals("Book request", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Bob asked for \"Dune\"", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The channel id matches the request type "Message".
        assertEquals("Message", shown.getChannelId());
        assertEquals(Notification.class.getName(), tapTarget(shown).getComponent().getClassName());
        assertEquals("SB000042", tapTarget(shown).getStringExtra("id"));
        assertEquals(app().getString(R.string.replay), shown.actions[0].title.toString());
        assertEquals(ReplayMessage.class.getName(), shadowOf(shown.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // The "Notify" constant holds a count as text: "1" after one push.
        assertEquals("1", Utility.Companion.getConstant(app(), "Notify"));
        assertEquals(R.drawable.ic_notifications_active, shadowOf(((Toolbar) home.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_notify).getIcon()).getCreatedFromResId());
    }

    @Test
    public void theTapTargetFollowsTheRequestTypeAndStatus() throws Exception {
        signIn(account("Olga"));
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // Each case is {type, status, expected activity, expected Data extra}; "Collect" and
        // "CONFIRM" show the type is matched without regard to case, and "confirm" gives Issuer
        // with status 2 but Home with "issuer" with status 6 or 8.
        Object[][] cases = {{"Message", 2, Notification.class, null}, {"collect", 5, Reader.class, null},
                {"Collect", 8, Home.class, "reader"}, {"confirm", 2, Issuer.class, null},
                {"confirm", 6, Home.class, "issuer"}, {"CONFIRM", 8, Home.class, "issuer"}};
        for (int i = 0; i < cases.length; i++) {
            // Ids 100 + i give each case its own notification, so none overwrites another.
            service.onMessageReceived(push((String) cases[i][0], (Integer) cases[i][1], 100 + i));
            Intent target = tapTarget(posted(100 + i));
            assertEquals(((Class<?>) cases[i][2]).getName(), target.getComponent().getClassName());
            assertEquals(cases[i][3], target.getStringExtra("Data"));
            // Every case gets index -1 and no reply actions.
            assertEquals(-1, target.getIntExtra("index", 0));
            assertNull(posted(100 + i).actions);
        }
        // Six pushes leave "Notify" at "6".
        assertEquals(String.valueOf(cases.length), Utility.Companion.getConstant(app(), "Notify"));
    }

    @Test
    public void anOlderNotificationKeepsItsOwnRequestAndSender() throws Exception {
        signIn(account("Olga"));
        ShadowSettings.setCanDrawOverlays(true);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // Four pushes with different numbers and senders; each posted notification must keep its
        // own extras rather than those of a later push.
        service.onMessageReceived(push("collect", 2, 21, "SB000021", 7, "Collect \"Dune\""));
        service.onMessageReceived(push("collect", 2, 22, "SB000022", 7, "Collect \"Emma\""));
        service.onMessageReceived(push("Message", 2, 23, "SB000021", 7, "Is it still free?"));
        service.onMessageReceived(push("Message", 2, 24, "SB000022", 8, "Can I have it next?"));
        assertEquals("SB000021", tapTarget(posted(21)).getStringExtra("id"));
        assertEquals("SB000022", tapTarget(posted(22)).getStringExtra("id"));
        // The reply action of push 23 carries its own sender 7 and its own message.
        Intent reply = shadowOf(posted(23).actions[0].actionIntent).getSavedIntent();
        assertEquals(7, reply.getIntExtra("notifyUserId", 0));
        assertEquals("Is it still free?", reply.getStringExtra("notifyMessage"));
    }

    @Test
    public void aSignedOutDeviceIgnoresPushes() {
        // No one is signed in, so the push posts nothing, stores no "Notify" count and sends no
        // broadcast.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(push("Message", 2, 9));
        assertNull(posted(9));
        assertNull(Utility.Companion.getConstant(app(), "Notify"));
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aNewTokenIsKeptAndGoesToTheServerWithTheNextSignIn() throws Exception {
        String olga = account("Olga");
        // The token arrives before any sign-in and is kept as the "DeviceToken" constant.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", Utility.Companion.getConstant(app(), "DeviceToken"));

        ((NavigationView) home().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sign_in, 0);
        Signin signin = Robolectric.buildActivity(Signin.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        ((EditText) signin.findViewById(R.id.user_name)).setText(JsonParser.parseString(olga).getAsJsonObject()
                .get("USER_EMAIL_ID").getAsString());
        ((EditText) signin.findViewById(R.id.pass_txt)).setText("password1");
        signin.findViewById(R.id.sign_in).performClick();
        // "SIGN" becoming "Success" marks the sign-in as finished, after which the server should
        // hold the token.
        idleUntil(() -> "Success".equals(Utility.Companion.getConstant(app(), "SIGN")));
        assertEquals("token-1", server.user(id(olga, "USER_ID")).get("DEVICE_TOKEN").getAsString());
    }
}
