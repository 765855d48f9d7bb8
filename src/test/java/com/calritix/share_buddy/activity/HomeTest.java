/*
 * Tests Home, the screen with the navigation drawer, the tabbed book lists with count badges, and
 * the notification bell, under Robolectric against the AppTestBase server. Small helpers build
 * Home and drain the main looper, tap a drawer entry and return the next started Intent, and read
 * a tab badge or the bell's icon resource. The tests cover the signed-in header, picture and
 * counts, and which drawer entries show in each sign state and what each opens. They also cover
 * the asset info pages, the bell's response to the stored Notify count, and the two-press back
 * exit.
 */
package com.calritix.share_buddy.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.ChangePwd;
import com.calritix.share_buddy.account.Signin;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.newBook.NewBook1;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeTest extends AppTestBase {

    /**
     * Builds Home with an explicit Intent and drains the main looper, so work posted during setup
     * has run before any assertion.
     */
    private static Home open() {
        Home home = Robolectric.buildActivity(Home.class, new Intent(app(), Home.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static MenuItem entry(Home home, int id) {
        // Visibility of these menu items reflects the sign state that Home applied when it was
        // built.
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Taps a drawer entry and returns the Intent of the screen it starts (null when none). */
    private static Intent tap(Home home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Idling lets the work the tap posted run. getNextStartedActivity also removes the Intent
        // it returns, so each call sees only the next new start.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * A hidden TabCount reads as an empty string, so tests can wait for a badge to appear with
     * isEmpty.
     */
    private static String badge(Home home, int tab) {
        View v = ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(tab).getCustomView();
        TextView count = v.findViewById(R.id.TabCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static int bell(Home home) {
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notify);
        // The resource the bell icon was created from, compared with ic_notifications or
        // ic_notifications_active.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static int book(int owner, String name) throws Exception {
        // A book with only a name and status 1; returns its id.
        return newBookOf(owner, "book_name", name, "status", 1);
    }

    /** What this device's background sync pulls in: the reference lists on its first run, then the changes. */
    private static void sync(int me) {
        // The reference lists come first, as on the device's first sync run.
        syncReferenceLists();
        // The next launch starts the service again; with the lists in place its first run fetches the changes.
        AtomicInteger sent = new AtomicInteger(), received = new AtomicInteger();
        // Keeps syncing until the local Database reports at least one sent and one received
        // request for me. The callbacks only store the parsed counts, and onFailed leaves a count
        // at zero, so syncing goes on.
        syncUntil(() -> {
            Database db = new Database(app());
            db.getSendRequestCount(me, new Database.Callback() {
                public void onSuccess(String n) { sent.set(Integer.parseInt(n)); }
                public void onFailed() { }
            });
            db.getRecivedRequestsCount(me, new Database.Callback() {
                public void onSuccess(String n) { received.set(Integer.parseInt(n)); }
                public void onFailed() { }
            });
            // Each round opens its own Database and closes it after both counts are read.
            db.close();
            return sent.get() > 0 && received.get() > 0;
        });
    }

    @Test
    public void signedInHomeShowsTheUserTheTabCountsAndTheBell() throws Exception {
        // The picture is the app's own drawable read from the source tree, so the cached copy can
        // be compared with it byte for byte.
        byte[] picture = Files.readAllBytes(new File("src/main/res/drawable/ico_pro_pic.png").toPath());
        // saveBase64 stores the image as a DP upload and returns its name in Data; the user record
        // is then pointed at that name.
        String image = call("saveBase64", "base64_str", Base64.getEncoder().encodeToString(picture), "MediaFor", "DP")
                .get("Data").getAsString();
        String user = newUser("Mira", "mira@home.test", "pw");
        int me = userIdOf(user);
        // user/update returns the updated user as a JSON string, which signIn takes as it is.
        user = call("user/update", "user_id", me, "image", image).get("Data").getAsString();
        int neighbour = userIdOf(newUser("Otto", "otto@home.test", "pw"));
        // Each user asks for the other's book, giving one sent and one received request. The third
        // book only adds to the all-books count.
        int mine = book(me, "Dune"), theirs = book(neighbour, "Emma");
        book(neighbour, "Ulysses");
        call("request/update", "book_id", mine, "updated_user", neighbour, "status", 1);
        call("request/update", "book_id", theirs, "updated_user", me, "status", 1);
        signIn(user);
        sync(me);
        // A stored Notify above zero should make the bell active.
        Utility.Companion.saveConstant(app(), "Notify", "2");
        // Only the total Count of book/fetch is used here, as the number the first tab badge must
        // show.
        int books = call("book/fetch", "user_id", me, "limit", 1).get("Count").getAsInt();

        Home home = open();

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Mira", ((TextView) header.findViewById(R.id.navName)).getText().toString());
        assertEquals("mira@home.test", ((TextView) header.findViewById(R.id.navMAil)).getText().toString());
        // Home saves the profile picture under its name in the pic folder; the wait ends once the
        // file has the full length.
        File cached = new File(Utility.Companion.getPath(app(), "pic", image));
        idleUntil(() -> cached.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(cached.toPath()));
        idleUntil(() -> !badge(home, 0).isEmpty());
        assertEquals(String.valueOf(books), badge(home, 0));
        // The second and third tabs each show 1, for the one sent and the one received request.
        assertEquals("1", badge(home, 1));
        assertEquals("1", badge(home, 2));
        assertEquals(R.drawable.ic_notifications_active, bell(home));
    }

    @Test
    public void drawerShowsTheEntriesOfTheSignStateAndEachOpensItsScreen() throws Exception {
        // Entries that only a signed-in user sees.
        int[] signedOnly = {R.id.nav_profile, R.id.nav_my_book, R.id.nav_change_pass, R.id.nav_logout};
        Home home = open();
        for (int id : signedOnly) assertFalse(entry(home, id).isVisible());
        assertTrue(entry(home, R.id.nav_sign_in).isVisible());
        assertTrue(entry(home, R.id.nav_add_book).isVisible());
        assertEquals(Signin.class.getName(), tap(home, R.id.nav_sign_in).getComponent().getClassName());
        // Tapping sign-in also finishes Home.
        assertTrue(home.isFinishing());
        // Each tap gets a fresh Home, because an entry may finish the one it was tapped on.
        assertEquals(Settings.class.getName(), tap(open(), R.id.nav_settings).getComponent().getClassName());
        // Adding a book needs an account: the screen asks first and then opens sign-in.
        home = open();
        // Null shows that no screen starts before the alert is answered.
        assertNull(tap(home, R.id.nav_add_book));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Signin.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        signIn(newUser("Ines", "ines@home.test", "pw"));
        home = open();
        // After signIn, every signed-only entry shows and sign-in is hidden.
        for (int id : signedOnly) assertTrue(entry(home, id).isVisible());
        assertFalse(entry(home, R.id.nav_sign_in).isVisible());
        assertEquals(Profile.class.getName(), tap(home, R.id.nav_profile).getComponent().getClassName());
        assertEquals(Books.class.getName(), tap(open(), R.id.nav_my_book).getComponent().getClassName());
        assertEquals(ChangePwd.class.getName(), tap(open(), R.id.nav_change_pass).getComponent().getClassName());
        home = open();
        assertEquals(NewBook1.class.getName(), tap(home, R.id.nav_add_book).getComponent().getClassName());
        // Adding a book while signed in leaves Home running, unlike sign-in.
        assertFalse(home.isFinishing());
        // Logout opens Splash and removes both stored constants, SIGN and USER.
        assertEquals(Splash.class.getName(), tap(home, R.id.nav_logout).getComponent().getClassName());
        assertNull(Utility.Companion.getConstant(app(), "SIGN"));
        assertNull(Utility.Companion.getConstant(app(), "USER"));
    }

    @Test
    public void infoPagesShowTheirAssetPageAndBackReturnsHome() throws Exception {
        // Entries and asset pages pair by index.
        int[] entries = {R.id.nav_about, R.id.nav_privacy, R.id.nav_terms};
        String[] pages = {"about.html", "privacy.html", "terms.html"};
        for (int i = 0; i < 3; i++) {
            Intent intent = tap(open(), entries[i]);
            Warning page = Robolectric.buildActivity(Warning.class, intent).setup().get();
            // Warning loads the page into a WebView from android_asset; the asset is also read to
            // confirm it exists and holds an HTML body.
            assertEquals("file:///android_asset/" + pages[i],
                    shadowOf((WebView) page.findViewById(R.id.message)).getLastLoadedUrl());
            assertTrue(new String(app().getAssets().open(pages[i]).readAllBytes()).contains("<body"));
            // Back from an info page starts Home again and finishes the page.
            page.onBackPressed();
            assertEquals(Home.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void bellIsActiveOnlyWhileTheStoredNotifyCountIsAboveZero() {
        // With no Notify stored, and then with Notify 0, the bell stays plain.
        assertEquals(R.drawable.ic_notifications, bell(open()));
        Utility.Companion.saveConstant(app(), "Notify", "0");
        assertEquals(R.drawable.ic_notifications, bell(open()));
        Home home = open();
        // A push counts itself into Notify and tells the open Home.
        Utility.Companion.saveConstant(app(), "Notify", "1");
        // The service_intent broadcast with Data Notify makes the open Home reread the count, so
        // the same instance's bell turns active.
        app().sendBroadcast(new Intent("service_intent").putExtra("Data", "Notify"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_notifications_active, bell(home));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        Home home = open();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // An open drawer takes the press (closing it) and arms nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        drawer.closeDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // The first press only shows back_msg and opens a two-second window.
        assertEquals(home.getString(R.string.back_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // After 2.1 s the window has closed, so this press does not finish Home and only opens a
        // new window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // 1.9 s later is inside that new window, so this second press finishes Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
