/*
 * Tests the My Books screen (Books), which lists the signed-in user's books from the local
 * database. Setup makes two books for the user and one for another user, and syncs until the local
 * database holds exactly two of the user's books. It then opens Home, triggers the My Books drawer
 * item, and builds Books from the intent that item started. The tests check the rows and tab
 * count, search, block and unblock, an offline change, delete, and the screens a row and its cover
 * open. Server-side effects are read back with server.book on the saved book ids.
 */
package com.calritix.share_buddy.fragment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Books;
import com.calritix.share_buddy.activity.Details;
import com.calritix.share_buddy.activity.FileView;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.helper.Utility;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class OwnBooksTest extends AppTestBase {
    /**
     * Ids of the two books made in setup, used to read each book's server status.
     */
    private int me, birds, maps;
    private String cover;
    private Books books;
    private RecyclerView list;

    @Before
    public void twoBooksOfMineSynced() throws Exception {
        me = userIdOf(signIn(newUser("Meera", "meera" + System.nanoTime() + "@mail.test", "pw")));
        cover = uploadCover();
        // As the wizard sends them: the text fields always as text.
        birds = newBookOf(me, "book_name", "Garden Birds", "book_author", "S. Ali", "book_language_name", "",
                "book_subject", 2, "book_cost_type", 1, "attach_files", List.of(cover), "status", 1);
        // River Maps has an empty author, which the search test checks after the list is cleared.
        maps = newBookOf(me, "book_name", "River Maps", "book_author", "", "book_language_name", "", "status", 1);
        // Another user's book is on the server as well, and it must not reach this list of two.
        newBookOf(userIdOf(newUser("Ravi", "ravi" + System.nanoTime() + "@mail.test", "pw")), "book_name", "Not Mine", "status", 1);
        syncReferenceLists();
        syncUntil(() -> localBookCount(me) == 2);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The drawer action fires only once Home has stored ServerPath.
        idleUntil(() -> Utility.Companion.getConstant(app(), "ServerPath") != null);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_book, 0);
        // awaitStarted returns the intent the drawer item started, and Books is built from that
        // intent.
        books = Robolectric.buildActivity(Books.class, awaitStarted(Books.class)).setup().get();
        list = books.findViewById(R.id.mRecycler);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void myBooksListsMyBooksFromTheLocalDatabaseWithTheTabCount() {
        // River Maps, made second, is row 0, so the newest book comes first here too.
        assertEquals("River Maps", textOf(laidOutRow(list, 0), R.id.card_title));
        View garden = laidOutRow(list, 1);
        assertEquals("Garden Birds", textOf(garden, R.id.card_title));
        assertEquals("S. Ali", textOf(garden, R.id.card_author));
        assertEquals("Science", textOf(garden, R.id.card_subject));
        // Cost type 1 shows as "Free to borrow".
        assertEquals("Free to borrow", textOf(garden, R.id.card_lending));
        View tab = ((TabLayout) books.findViewById(R.id.sliding_tabs)).getTabAt(0).getCustomView();
        assertEquals("2", textOf(tab, R.id.TabCount));
    }

    @Test
    public void searchFiltersByTextAndClearBringsBackAll() {
        ((EditText) books.findViewById(R.id.SearchHInt)).setText("garden");
        books.findViewById(R.id.SearchData).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Garden Birds", textOf(laidOutRow(list, 0), R.id.card_title));
        books.findViewById(R.id.SearchClear).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // Once cleared, the list shows River Maps first again, and its empty author shows as empty
        // text.
        assertEquals("", textOf(laidOutRow(list, 0), R.id.card_author));
    }

    @Test
    public void blockAndUnblockAskFirstThenChangeTheBookOnTheServer() {
        laidOutRow(list, 0).findViewById(R.id.CardBlock).performClick();
        assertEquals(books.getString(R.string.confirm_block), alertMessage());
        tapAlert(BUTTON_POSITIVE);
        // Blocking sets BOOK_STATUS to 2 on the server, and unblocking sets it back to 1.
        idleUntil(() -> server.book(maps).get("BOOK_STATUS").getAsInt() == 2);
        idleUntil(() -> laidOutRow(list, 0).findViewById(R.id.CardUnBlock).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, laidOutRow(list, 0).findViewById(R.id.CardBlock).getVisibility());

        laidOutRow(list, 0).findViewById(R.id.CardUnBlock).performClick();
        assertEquals(books.getString(R.string.confirm_unblock), alertMessage());
        tapAlert(BUTTON_POSITIVE);
        idleUntil(() -> server.book(maps).get("BOOK_STATUS").getAsInt() == 1);
    }

    @Test
    public void offlineAChangeLeavesTheScreenUsable() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        laidOutRow(list, 0).findViewById(R.id.CardBlock).performClick();
        tapAlert(BUTTON_POSITIVE);
        // With no network the dialog still closes, and the server book keeps status 1.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.book(maps).get("BOOK_STATUS").getAsInt());
        // The bad-connection bar runs its time out here: the snackbar queue is one per process, and a
        // bar left current would hold back the next test's bar, which the queue only holds weakly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheBook() {
        laidOutRow(list, 1).findViewById(R.id.CardDelete).performClick();
        assertEquals(books.getString(R.string.confirm_delete), alertMessage());
        // Tapping the negative button first shows that cancelling keeps the book; the positive tap
        // then deletes it.
        tapAlert(BUTTON_NEGATIVE);
        laidOutRow(list, 1).findViewById(R.id.CardDelete).performClick();
        tapAlert(BUTTON_POSITIVE);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Only the chosen book moves to status 4, and the other stays at 1.
        assertEquals(4, server.book(birds).get("BOOK_STATUS").getAsInt());
        assertEquals(1, server.book(maps).get("BOOK_STATUS").getAsInt());
    }

    @Test
    public void aRowOpensDetailsAndItsCoverOpensFileView() {
        laidOutRow(list, 1).findViewById(R.id.card_title).performClick();
        // The Details intent carries the book id under "id".
        assertEquals(birds, awaitStarted(Details.class).getIntExtra("id", 0));
        laidOutRow(list, 1).findViewById(R.id.cover_pic).performClick();
        Intent viewer = awaitStarted(FileView.class);
        // FileView gets the book's list of attached file names as its "Data" extra.
        assertEquals(List.of(cover), viewer.getSerializableExtra("Data"));
    }
}
