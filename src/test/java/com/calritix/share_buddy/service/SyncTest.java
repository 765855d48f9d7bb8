/*
 * Robolectric tests for the background services that Splash starts: FetchData, which polls the
 * server on a timer, and FetchUpdate, which checks the newest app version. launch() runs Splash
 * the way a user would and keeps the Home intent and each service intent it starts. startFetchData
 * swaps the service's private Timer for HeldTimer by reflection, so a poll runs only when the test
 * calls the returned Runnable. Results are read from stored files, rows in the master_data
 * database, screens, dialogs and constants. The started service and the server's newest version
 * are reset after each test.
 */
package com.calritix.share_buddy.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Books;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.activity.Splash;
import com.calritix.share_buddy.fragment.recivedRequests;
import com.calritix.share_buddy.helper.Api;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.utility.Data;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyncTest extends AppTestBase {
    /** Takes the place of FetchData's Timer: keeps the task, so the test runs it when the 10 s period would. */
    private static class HeldTimer extends Timer {
        /**
         * Only the three-argument repeating schedule is overridden; the task is kept and never run
         * by the timer itself.
         */
        TimerTask task;
        long period;

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            this.task = task;
            this.period = period;
        }
    }

    private static int accounts;
    /**
     * The one service a test starts, destroyed in stopService.
     */
    private ServiceController<?> service;
    private Intent home, fetchData, fetchUpdate;

    @After
    public void stopService() {
        if (service != null) service.destroy();
        // One test raises the server to 58; this puts it back at 57, the value under which the
        // installed-version test expects "NO".
        server.setNewestVersion(57);
    }

    /** Launches the app as the user does; keeps the Home intent and the services Splash starts. */
    private void launch() {
        // Splash runs with terms already accepted and the overlay permission granted.
        Utility.Companion.saveConstant(app(), "TERMS", "Success");
        shadowOf(app()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        Robolectric.buildActivity(Splash.class).setup();
        // One second of looper time lets Splash's delayed work start Home and the services.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        home = shadowOf(app()).getNextStartedActivity();
        // Drains every started service and keeps the last one of each class; a field stays null if
        // Splash did not start that service.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(FetchData.class.getName())) fetchData = i;
            if (i.getComponent().getClassName().equals(FetchUpdate.class.getName())) fetchUpdate = i;
        }
    }

    /** Creates FetchData from the intent and returns one run of its timer task. */
    private Runnable startFetchData(Intent intent) throws Exception {
        ServiceController<FetchData> controller = Robolectric.buildService(FetchData.class, intent);
        // The real timer is cancelled and replaced before create, so the service schedules on
        // HeldTimer.
        Field field = FetchData.class.getDeclaredField("timer");
        field.setAccessible(true);
        ((Timer) field.get(controller.get())).cancel();
        HeldTimer timer = new HeldTimer();
        field.set(controller.get(), timer);
        service = controller.create().startCommand(0, 1);
        // The poll period must be 10 000 ms.
        assertEquals(10_000, timer.period);
        // The method reference is bound to the task held at this point.
        return timer.task::run;
    }

    private static boolean stored(String list) {
        return new File(Utility.Companion.getPath(app(), "data", list)).length() > 0;
    }

    private static int rows(String sql, Object... args) {
        File file = app().getDatabasePath("master_data");
        // Returns 0 before the database file exists, so waits can poll before the first sync has
        // run.
        if (!file.exists()) return 0;
        String[] values = new String[args.length];
        // Arguments become strings for rawQuery's selection arguments.
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, values)) {
            return c.getCount();
        }
    }

    private static int userId(String userJson) {
        return JsonParser.parseString(userJson).getAsJsonObject().get("USER_ID").getAsInt();
    }

    private static String account(String nickname) throws Exception {
        String mail = nickname.toLowerCase() + ++accounts + "." + System.nanoTime() + "@sync.test";
        return newUser(nickname, mail, "password1");
    }

    private static int book(int owner, String name) throws Exception {
        String data = call("book/update", "user_id", owner, "Book_id", 0, "book_name", name, "status", 1)
                .get("Data").getAsString();
        return JsonParser.parseString(data).getAsJsonObject().get("BOOK_ID").getAsInt();
    }

    private static String request(int user, String requestNumber, int bookId, int status) throws Exception {
        // With a null request number the server assigns one; sending it again with status 4 gives
        // the second REQUEST row that the sync test waits for.
        String data = call("request/update", "updated_user", user, "request_number", requestNumber,
                "book_id", bookId, "status", status).get("Data").getAsString();
        return JsonParser.parseString(data).getAsJsonObject().getAsJsonObject("REQUEST").get("REQUEST_NUMBER").getAsString();
    }

    @Test
    public void syncBringsTheServersBooksAndRequestsIntoMyBooksAndTheRequestLists() throws Exception {
        int owner = userId(signIn(account("Olga")));
        int bob = userId(account("Bob"));
        int dune = book(owner, "Dune");
        book(owner, "Emma");
        String number = request(bob, null, dune, 1);

        launch();
        Home screen = Robolectric.buildActivity(Home.class, home).setup().get();
        Runnable poll = startFetchData(fetchData);
        // The first poll only fills the four reference files; books and requests come with the
        // second poll.
        poll.run();
        idleUntil(() -> stored("Subject") && stored("LendingType") && stored("Question") && stored("Language"));
        assertEquals(5, Data.StringToHelperList(app(), "Subject").size());
        assertEquals(3, Data.StringToHelperList(app(), "LendingType").size());
        assertEquals(2, Data.StringToHelperList(app(), "issuer").size());

        poll.run();
        idleUntil(() -> rows("SELECT * FROM BOOK WHERE USER_ID = ?", owner) == 2
                && rows("SELECT * FROM REQUEST WHERE REQUEST_NUMBER = ?", number) == 1);
        ((ViewPager) screen.findViewById(R.id.home_pager)).setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        Fragment received = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof recivedRequests).findFirst().get();
        String row = shown(received.getView());
        // Matches the text up to the start of the request's date.
        assertTrue(row, row.contains("Dune") && row.contains("Request from Bob on 20"));
        assertFalse(row, row.contains("Cancelled on"));

        request(bob, number, dune, 4);
        poll.run();
        idleUntil(() -> rows("SELECT * FROM REQUEST WHERE REQUEST_NUMBER = ?", number) == 2);
        // The swipe reloads the fragment from the database after the cancelling poll.
        swipe(received.getView().findViewById(R.id.swipe_refresh_layout));
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(received.getView()).contains("Cancelled on 20"));

        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_book, 0);
        Intent myBooks = shadowOf(app()).getNextStartedActivity();
        assertEquals(Books.class.getName(), myBooks.getComponent().getClassName());
        Books books = Robolectric.buildActivity(Books.class, myBooks).setup().get();
        shadowOf(getMainLooper()).idle();
        String listed = shown(books.findViewById(R.id.pager));
        assertTrue(listed, listed.contains("Dune") && listed.contains("Emma"));
    }

    @Test
    public void onlyTheMissingReferenceFilesAreFetched() throws Exception {
        // A pre-saved Subject file with one entry must survive the poll unchanged, while the three
        // missing files are fetched.
        String kept = "[{\"SUBJECT_ID\":9,\"SUBJECT_TITLE\":\"Kept\"}]";
        Utility.Companion.saveFile(app(), kept, "Subject");
        Runnable poll = startFetchData(new Intent(app(), FetchData.class));
        poll.run();
        idleUntil(() -> stored("LendingType") && stored("Question") && stored("Language"));
        assertEquals(kept, Utility.Companion.readFile(app(), "Subject"));
        // No "FetchDataTimestamp" is stored in this run.
        assertNull(Utility.Companion.getConstant(app(), "FetchDataTimestamp"));
    }

    @Test
    public void booksWhoseDownloadFailedComeWithTheNextPoll() throws Exception {
        int owner = userId(signIn(account("Olga")));
        book(owner, "Dune");
        Runnable poll = startFetchData(new Intent(app(), FetchData.class));
        poll.run();
        idleUntil(() -> stored("Subject") && stored("LendingType") && stored("Question") && stored("Language"));
        // Reads Api's static Volley queue by reflection so the test can see when each request
        // finishes.
        Field queue = Api.class.getDeclaredField("requestQueues");
        queue.setAccessible(true);
        List<String> done = new ArrayList<>();
        ((RequestQueue) queue.get(null)).addRequestFinishedListener(r -> done.add(r.getUrl()));
        // The next get_books call fails; the wait ends once that failed request has finished.
        server.failNext("fetch/get_books");
        poll.run();
        idleUntil(() -> done.contains(server.apiBase() + "fetch/get_books"));
        // The following poll fetches the book after all.
        poll.run();
        idleUntil(() -> rows("SELECT * FROM BOOK WHERE USER_ID = ?", owner) == 1);
    }

    private static AlertDialog updatePrompt() {
        // Returns the latest dialog only when it is an AlertDialog that is still showing, else
        // null.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void aNewerVersionOnTheServerPromptsOnHomeAndUpdateOpensTheStore() {
        server.setNewestVersion(58);
        launch();
        Robolectric.buildActivity(Home.class, home).setup();
        // With the server at 58, FetchUpdate stores "YES" and Home shows the update_available
        // prompt.
        service = Robolectric.buildService(FetchUpdate.class, fetchUpdate).create().startCommand(0, 1);
        idleUntil(() -> updatePrompt() != null);
        assertEquals("YES", Utility.Companion.getConstant(app(), "update"));
        AlertDialog prompt = updatePrompt();
        assertEquals(app().getString(R.string.update_available),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting sets "update" back to "NO" and opens the app's store details page.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("NO", Utility.Companion.getConstant(app(), "update"));
        assertEquals("market://details?id=com.calritix.share_buddy",
                shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theInstalledVersionStoresNoAndSendsNoBroadcast() {
        launch();
        service = Robolectric.buildService(FetchUpdate.class, fetchUpdate).create().startCommand(0, 1);
        // Waits until any "update" value has been stored, then expects "NO" with no "FetchUpdate"
        // broadcast.
        idleUntil(() -> Utility.Companion.getConstant(app(), "update") != null);
        assertEquals("NO", Utility.Companion.getConstant(app(), "update"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "FetchUpdate".equals(i.getStringExtra("Data"))));
    }

    @Test
    public void aPromptStillPendingShowsWhenHomeOpensAndLaterPutsUpdateBackToNo() {
        Utility.Companion.saveConstant(app(), "update", "YES");
        launch();
        // With "YES" already stored, Splash starts no FetchUpdate.
        assertNull(fetchUpdate);
        Robolectric.buildActivity(Home.class, home).setup();
        shadowOf(getMainLooper()).idle();
        // Home shows the pending prompt on its own; declining also sets "update" to "NO".
        updatePrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("NO", Utility.Companion.getConstant(app(), "update"));
    }
}
