/*
 * Tests the browse tab of Home (the allBooks fragment) against a live server. Before each test a
 * fresh signed-in user and a neighbour with an address are made, and the reference lists are
 * synced. The tests publish books for the neighbour, call open() to build Home and wait until the
 * list holds the expected count, and then check rows, refresh, paging, the offline cache, search,
 * the location prompt, request and cancel, and what a request needs first. open() takes its
 * expected count from the server through published(), so the assertions hold whatever other books
 * the server already has.
 */
package com.calritix.share_buddy.fragment;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.GetMapLocation;
import com.calritix.share_buddy.account.Signin;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.activity.Profile;
import com.calritix.share_buddy.helper.Utility;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllBooksTest extends AppTestBase {
    /**
     * The user ids of the signed-in user and the neighbour; home and list are replaced each time
     * open() or a test rebuilds Home.
     */
    private int me, ravi;
    private Home home;
    private RecyclerView list;

    @Before
    public void aNeighbourWithBooks() throws Exception {
        allBooks.BookDataSet.clear();   // the list a previous test left in this process
        // System.nanoTime in the email gives each run its own address, so newUser never meets an
        // account a past run left.
        me = userIdOf(signIn(newUser("Nila", "nila" + System.nanoTime() + "@mail.test", "pw")));
        ravi = userIdOf(newUser("Ravi", "ravi" + System.nanoTime() + "@mail.test", "pw"));
        // This address is what the request dialog shows for the owner later on.
        call("user/update", "user_id", ravi, "address", "12 Lake Road");
        syncReferenceLists();
    }

    @Test
    public void browseListsPublishedBooksWithTheirFieldsAndTheCountOnTheTab() throws Exception {
        String cover = uploadCover();
        newBookOf(ravi, "book_name", "Monsoon Tales", "book_author", "R. Kumar", "book_publisher", "Pan",
                "book_subject", 2, "book_cost_type", 3, "attach_files", List.of(cover), "status", 1);
        // A status 0 book is made next to the published one; the tab count is compared with the
        // server's Count rather than with a fixed number.
        newBookOf(ravi, "book_name", "Unlisted", "status", 0);
        int total = published();
        open();

        View first = laidOutRow(list, 0);
        assertEquals("Monsoon Tales", textOf(first, R.id.card_title));
        // Stored codes show as names: subject 2 as "Science" and cost type 3 as "Rent".
        assertEquals("Science", textOf(first, R.id.card_subject));
        assertEquals("Ravi", textOf(first, R.id.cardUser));
        assertEquals("R. Kumar", textOf(first, R.id.card_author));
        assertEquals("Pan", textOf(first, R.id.card_publish));
        assertEquals("Rent", textOf(first, R.id.card_lending));
        // Only non-empty is checked for the date, because it depends on when the book was made.
        assertFalse(textOf(first, R.id.cardDate).isEmpty());
        assertEquals(View.VISIBLE, first.findViewById(R.id.CardRequest).getVisibility());
        View tab = ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(0).getCustomView();
        assertEquals(String.valueOf(total), textOf(tab, R.id.TabCount));
        // The cover file downloads on its own after the row shows, so the test waits until the
        // file in the local images folder has bytes.
        idleUntil(() -> new File(Utility.Companion.getPath(app(), "images", cover)).length() > 0);
    }

    @Test
    public void refreshBringsInNewBooks() throws Exception {
        newBookOf(ravi, "book_name", "Older", "status", 1);
        open();
        newBookOf(ravi, "book_name", "Just Added", "status", 1);
        swipe(browse().findViewById(R.id.swipe_refresh_layout));
        // The book made after open() shows up first after a refresh, so new books sort to the top.
        idleUntil(() -> textOf(laidOutRow(list, 0), R.id.card_title).equals("Just Added"));
    }

    @Test
    public void scrollingPastFiftyLoadsTheNextPage() throws Exception {
        List<Integer> made = new ArrayList<>();
        while (published() < 60) made.add(newBookOf(ravi, "book_name", "Shelf " + made.size(), "status", 1));
        try {
            open();
            laidOutRow(list, 0);
            list.scrollBy(0, 20000);
            // Passing 50 items proves that a second page was fetched, since open() waited for
            // min(count, 50).
            idleUntil(() -> list.getAdapter().getItemCount() > 50);
        } finally {
            // The finally block sets every added book to status 4, the same status a deleted book
            // gets in OwnBooksTest, even if the test fails.
            for (int id : made) call("book/update_status", "user_id", ravi, "book_id", id, "status_code", 4);
        }
    }

    @Test
    public void offlineTheCachedListShowsWithTheBadConnectionBar() throws Exception {
        newBookOf(ravi, "book_name", "Kept For Later", "status", 1);
        open();
        // The count is taken while online so the offline Home can be held to the same number from
        // its cache.
        int shown = list.getAdapter().getItemCount();
        allBooks.BookDataSet.clear();   // a new start of the app
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home = Robolectric.buildActivity(Home.class).setup().get();
        list = browse().findViewById(R.id.mRecycler);
        assertEquals(shown, list.getAdapter().getItemCount());
        assertEquals("Kept For Later", textOf(laidOutRow(list, 0), R.id.card_title));
        assertEquals(home.getString(R.string.bad_connection), textOf(home.getWindow().getDecorView(), R.id.snackbar_text));
    }

    @Test
    public void searchFiltersByTextAndClearBringsBackTheList() throws Exception {
        newBookOf(ravi, "book_name", "Zebra Crossing", "status", 1);
        newBookOf(ravi, "book_name", "Other", "status", 1);
        open();
        int all = list.getAdapter().getItemCount();
        ((EditText) browse().findViewById(R.id.SearchHInt)).setText("zebra");
        browse().findViewById(R.id.SearchData).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Zebra Crossing", textOf(laidOutRow(list, 0), R.id.card_title));
        browse().findViewById(R.id.SearchClear).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == all);
    }

    @Test
    public void withTheLocationFilterOnAndNoPositionItOffersTheMapOrStopsAsking() {
        // GPS_CHECK set to YES turns the location filter on before Home is built.
        Utility.Companion.saveConstant(app(), "GPS_CHECK", "YES");
        home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("Select Your Current Location ?", alertMessage());
        tapAlert(BUTTON_POSITIVE);
        awaitStarted(GetMapLocation.class);
        // Choosing the map starts GetMapLocation and finishes Home.
        assertTrue(home.isFinishing());

        Robolectric.buildActivity(Home.class).setup();
        tapAlert(BUTTON_NEUTRAL);
        // The neutral button stores NO under GPS_CHECK_VIEW, and the third Home built below must
        // then show no new prompt.
        assertEquals("NO", Utility.Companion.getConstant(app(), "GPS_CHECK_VIEW"));
        Robolectric.buildActivity(Home.class).setup();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requestAndCancelFromTheListOnlyOnSomeoneElsesBook() throws Exception {
        newBookOf(me, "book_name", "Mine", "status", 1);
        int book = newBookOf(ravi, "book_name", "Wanted", "status", 1);
        open();
        // "Wanted", made last, sits at row 0 and "Mine" at row 1, and the user's own row offers
        // neither Request nor Cancel.
        assertEquals(View.GONE, laidOutRow(list, 1).findViewById(R.id.CardRequest).getVisibility());
        assertEquals(View.GONE, laidOutRow(list, 1).findViewById(R.id.CardCancel).getVisibility());

        laidOutRow(list, 0).findViewById(R.id.CardRequest).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("TagRequest") != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TagRequest");
        // The owner's details fill in after the dialog opens, so the test waits for the nickname
        // before it checks the address.
        idleUntil(() -> textOf(dialog.getView(), R.id.DialogNickName).equals("Ravi"));
        assertEquals("12 Lake Road", textOf(dialog.getView(), R.id.DialogAddress));
        dialog.getView().findViewById(R.id.dialogConfirm).performClick();
        idleUntil(() -> laidOutRow(list, 0).findViewById(R.id.CardCancel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, laidOutRow(list, 0).findViewById(R.id.CardRequest).getVisibility());
        // The request number is read from the shared BookDataSet, the same list the adapter shows.
        String number = allBooks.BookDataSet.get(0).getREQUEST_NUMBER();
        assertEquals(1, server.requestRows(number).get(0).get("STATUS").getAsInt());

        laidOutRow(list, 0).findViewById(R.id.CardCancel).performClick();
        assertEquals(home.getString(R.string.confirm_cancel), alertMessage());
        tapAlert(BUTTON_POSITIVE);
        // Cancelling adds a second row for the same request number, with status 4, while the first
        // row stays at status 1.
        idleUntil(() -> server.requestRows(number).size() == 2);
        assertEquals(4, server.requestRows(number).get(1).get("STATUS").getAsInt());
        idleUntil(() -> laidOutRow(list, 0).findViewById(R.id.CardRequest).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, laidOutRow(list, 0).findViewById(R.id.CardCancel).getVisibility());
    }

    @Test
    public void askingNeedsASignInAndANickname() throws Exception {
        newBookOf(ravi, "book_name", "Wanted", "status", 1);
        // With the SIGN constant removed, the user counts as signed out, so Request starts Signin
        // and finishes Home.
        Utility.Companion.removeConstant(app(), "SIGN");
        open();
        laidOutRow(list, 0).findViewById(R.id.CardRequest).performClick();
        awaitStarted(Signin.class);
        assertTrue(home.isFinishing());

        // A user with an empty nickname is sent to Profile instead of the request dialog.
        signIn(newUser("", "nameless" + System.nanoTime() + "@mail.test", "pw"));
        open();
        laidOutRow(list, 0).findViewById(R.id.CardRequest).performClick();
        awaitStarted(Profile.class);
    }

    private void open() throws Exception {
        // The count is read before Home is built and capped at 50, the most one page holds, as the
        // paging test shows.
        int expected = Math.min(published(), 50);
        home = Robolectric.buildActivity(Home.class).setup().get();
        list = browse().findViewById(R.id.mRecycler);
        idleUntil(() -> list.getAdapter().getItemCount() == expected);
    }

    private View browse() {
        return pageView(home, allBooks.class);
    }

    private int published() throws Exception {
        // The count is the server's Count for the signed-in user, which open() and the tab count
        // assertion both rely on.
        return call("book/fetch", "user_id", me).get("Count").getAsInt();
    }
}
