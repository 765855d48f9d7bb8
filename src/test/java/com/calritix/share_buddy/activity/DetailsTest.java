/*
 * Drives the book details screen under Robolectric against the AppTestBase server, always reaching
 * Details the way a user does: through the Home books list, via openDetails. The @Before fixture
 * signs one user in and gives a second user an addressed book with two uploaded covers. A third
 * user then requests and reviews that book, so each test starts with a book that has one review
 * and no request from the signed-in user. Tests check the header and both tab pages, restoration
 * from saved state, pinch zoom in the cover viewer, and the request and cancel flows. Results are
 * read back from server rows, the local Database and the Home tabs.
 */
package com.calritix.share_buddy.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.account.Signin;
import com.calritix.share_buddy.fragment.DetailsInfo;
import com.calritix.share_buddy.fragment.DetailsReview;
import com.calritix.share_buddy.fragment.allBooks;
import com.calritix.share_buddy.fragment.sendRequests;
import com.calritix.share_buddy.helper.Database;
import com.calritix.share_buddy.helper.Utility;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class DetailsTest extends AppTestBase {
    private int me, ravi, book;
    /**
     * Controller of the last Details built by openDetails, kept so a test can recreate that same
     * screen the way a rotation would.
     */
    private ActivityController<Details> screen;

    @Before
    public void aNeighboursBookWithAReview() throws Exception {
        // BookDataSet is static, so rows loaded by an earlier test would still be there;
        // openDetails waits for row 0 to be this test's book, which needs the list emptied first.
        allBooks.BookDataSet.clear();
        // System.nanoTime gives each fixture new email addresses, so accounts made by earlier
        // tests on the same server do not clash with these.
        me = userIdOf(signIn(newUser("Tara", "tara" + System.nanoTime() + "@mail.test", "pw")));
        ravi = userIdOf(newUser("Ravi", "ravi" + System.nanoTime() + "@mail.test", "pw"));
        // This address is what the request dialog later shows in DialogAddress.
        call("user/update", "user_id", ravi, "address", "12 Lake Road");
        // The two uploaded covers become the two pages of the file viewer. Language 1, subject 2
        // and cost type 3 are the codes that the header and Info page render as English, Science
        // and Rent.
        book = newBookOf(ravi, "book_name", "Monsoon Tales", "book_language_name", "Mazhai", "book_author", "R. Kumar",
                "book_edition", "Second", "book_publisher", "Pan", "book_language", 1, "book_subject", 2,
                "book_about", "Rain and a town.", "book_isbn", "978-2", "book_no_pages", 320, "book_cost_type", 3,
                "book_cost", 40, "book_publish_year", 2001, "attach_files", List.of(uploadCover(), uploadCover()), "status", 1);
        int uma = userIdOf(newUser("Uma", "uma" + System.nanoTime() + "@mail.test", "pw"));
        // Data is itself a JSON string; its REQUEST.REQUEST_NUMBER is needed to address the same
        // request in the next call.
        String asked = call("request/update", "updated_user", uma, "book_id", book, "status", 1).get("Data").getAsString();
        // Moving that request to status 8 with a review_text is what puts the review on the book's
        // Review tab.
        call("request/update", "updated_user", uma, "status", 8, "review_text", "Loved it", "request_number",
                JsonParser.parseString(asked).getAsJsonObject().getAsJsonObject("REQUEST").get("REQUEST_NUMBER").getAsString());
        // Brings the reference lists onto the device before any screen is opened.
        syncReferenceLists();
    }

    @Test
    public void detailsShowTheBookItsLinesAndItsInfoAndReviewTabs() {
        Details details = openDetails();
        // The action bar title is the regional name, book_language_name, not book_name.
        assertEquals("Mazhai", details.getSupportActionBar().getTitle());
        View top = details.getWindow().getDecorView();
        assertEquals(details.getString(R.string.written_by) + " R. Kumar", textOf(top, R.id.book_author));
        assertEquals("Second " + details.getString(R.string.edition_of), textOf(top, R.id.book_edition));
        assertEquals(details.getString(R.string.published_by) + " Pan", textOf(top, R.id.book_publish));
        // Language code 1 is expected to read English after the written_in prefix.
        assertEquals(details.getString(R.string.written_in) + " English", textOf(top, R.id.book_language));
        assertEquals("Science", textOf(top, R.id.book_subject));

        View info = pageView(details, DetailsInfo.class);
        // expected[i] is the text of lines[i]. Cost type 3 reads as Rent, and the regional title
        // repeats book_language_name.
        String[] expected = {"Monsoon Tales", "Rain and a town.", "978-2", "320", "40", "Rent", "2001", "Mazhai"};
        int[] lines = {R.id.book_title, R.id.book_about, R.id.book_isbn, R.id.book_no_page, R.id.book_cost,
                R.id.lending_type, R.id.book_year, R.id.book_regional_title};
        for (int i = 0; i < lines.length; i++) assertEquals(expected[i], textOf(info, lines[i]));
        // The creation date depends on when the fixture ran, so only its presence is checked.
        assertFalse(textOf(info, R.id.book_created_on).isEmpty());
        // The cost row is shown for this book, which has a cost of 40.
        assertEquals(View.VISIBLE, info.findViewById(R.id.CL_Cost).getVisibility());

        ((TabLayout) details.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The second tab was selected just above, so the Review page is in the pager and its
        // RecyclerView can be laid out and read.
        View reviews = pageView(details, DetailsReview.class);
        View first = laidOutRow(reviews.findViewById(R.id.mRecycler), 0);
        assertEquals("Uma", textOf(first, R.id.review_name));
        assertEquals("Loved it", textOf(first, R.id.review_txt));
    }

    @Test
    public void aScreenRecreatedFromItsSavedStateStillShowsItsInfoAndReviewTabs() {
        Details details = openDetails();
        Bundle state = new Bundle();
        // Saves the open screen's state into a Bundle, as the system does before destroying an
        // activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(details, state);
        // A new Details is built from the same Intent and given that Bundle; both tab pages must
        // show their content again after restoration.
        Details again = Robolectric.buildActivity(Details.class, details.getIntent()).setup(state).get();
        assertEquals("Monsoon Tales", textOf(pageView(again, DetailsInfo.class), R.id.book_title));
        View first = laidOutRow(pageView(again, DetailsReview.class).findViewById(R.id.mRecycler), 0);
        assertEquals("Loved it", textOf(first, R.id.review_txt));
    }

    @Test
    public void theCoverOpensItsPagesInFileViewWhereTwoFingersZoom() {
        // Tapping the cover starts FileView; awaitStarted returns the Intent it was started with,
        // and the viewer is built from that Intent.
        openDetails().findViewById(R.id.book_cover).performClick();
        FileView viewer = Robolectric.buildActivity(FileView.class, awaitStarted(FileView.class)).setup().get();
        ViewPager pages = viewer.findViewById(R.id.pager);
        // One pager page per uploaded cover: two here.
        assertEquals(2, pages.getAdapter().getCount());
        ImageView page = (ImageView) pages.getChildAt(0);
        // The matrix is read only after the page has its drawable, because zooming acts on the
        // loaded image.
        idleUntil(() -> page.getDrawable() != null);

        float[] before = new float[9], after = new float[9];
        page.getImageMatrix().getValues(before);
        // All three events share one timestamp, so the pinch happens in a single instant.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        // The second pointer's index goes into the action's pointer-index bits. The two pointers
        // start at 100,100 and 150,150, which is sqrt(50²+50²) ≈ 70.7 px apart.
        page.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150));
        // Moving them to 50,50 and 200,200 puts them sqrt(150²+150²) ≈ 212.1 px apart, three times
        // the starting span, so the scale should triple.
        page.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 50, 50, 200, 200));
        page.getImageMatrix().getValues(after);
        // MSCALE_X is compared with a 0.01 tolerance to absorb float rounding.
        assertEquals(3 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void askingToBorrowSendsStatusOneAndTheSentTabListsIt() throws Exception {
        // Confirms a request through the dialog, then checks the button swap, the server row, the
        // local REQUEST row, and the Home sent tab's count and list.
        Details details = openDetails();
        details.findViewById(R.id.ActionRequest).performClick();
        // The dialog is a fragment tagged requestDialog that appears only after the looper runs,
        // so the test waits for it before reading its view.
        idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("requestDialog") != null);
        View dialog = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("requestDialog")).getView();
        // The owner's nickname fills in after the dialog itself appears, so the other fields are
        // read only once it shows.
        idleUntil(() -> textOf(dialog, R.id.DialogNickName).equals("Ravi"));
        assertEquals("Mazhai", textOf(dialog, R.id.DialogBookName));
        assertEquals("12 Lake Road", textOf(dialog, R.id.DialogAddress));
        dialog.findViewById(R.id.dialogConfirm).performClick();

        // Once the request is sent, Cancel shows and Request hides.
        idleUntil(() -> details.findViewById(R.id.ActionCancel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.ActionRequest).getVisibility());
        // The new request's number is read through book/get_book as this user; see requestNumber.
        String number = requestNumber();
        // The first server row for this number holds STATUS 1.
        assertEquals(1, server.requestRows(number).get(0).get("STATUS").getAsInt());
        // The screen also records the request in the local REQUEST table, with this user as
        // requester and a requester status of 1.
        try (Database db = new Database(app()); Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT REQUESTED_USER_ID, REQUESTED_USER_STATUS FROM REQUEST WHERE REQUEST_NUMBER = ?", new String[]{number})) {
            assertTrue(c.moveToFirst());
            assertEquals(me, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }

        // A freshly built Home reads those local rows: its second tab badge shows the one sent
        // request, and the sendRequests page lists this book.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View tab = ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(1).getCustomView();
        assertEquals("1", textOf(tab, R.id.TabCount));
        RecyclerView sent = pageView(home, sendRequests.class).findViewById(R.id.mRecycler);
        assertEquals("Mazhai", textOf(laidOutRow(sent, 0), R.id.card_title));
    }

    @Test
    public void askingWhenAlreadyAskedOnAnotherPhoneShowsTheServersAnswerAndStopsTheLoader() throws Exception {
        Details details = openDetails();
        // Makes this user's request directly on the server after the screen has opened, as another
        // phone would, so the confirm below gets a refusal.
        call("request/update", "updated_user", me, "book_id", book, "status", 1);
        details.findViewById(R.id.ActionRequest).performClick();
        idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("requestDialog") != null);
        View dialog = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("requestDialog")).getView();
        idleUntil(() -> textOf(dialog, R.id.DialogNickName).equals("Ravi"));
        dialog.findViewById(R.id.dialogConfirm).performClick();
        // The server's refusal text is shown as a toast word for word.
        idleUntil(() -> "You have already asked for that book".equals(ShadowToast.getTextOfLatestToast()));
        // The full-screen loader must be gone again after the refusal.
        assertEquals(View.GONE, details.findViewById(R.id.loader_layout).getVisibility());
    }

    @Test
    public void theRequestDialogKeepsItsBookAndItsButtonsWhenTheScreenTurns() throws Exception {
        Details details = openDetails();
        details.findViewById(R.id.ActionRequest).performClick();
        idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("requestDialog") != null);
        // screen is the controller that openDetails kept. recreate returns the new Details
        // instance, and the dialog is looked up on that instance, not on the old one.
        Details turned = screen.recreate().get();
        // The fragment manager has restored the requestDialog fragment into the new screen.
        View dialog = ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("requestDialog")).getView();
        idleUntil(() -> textOf(dialog, R.id.DialogNickName).equals("Ravi"));
        dialog.findViewById(R.id.dialogConfirm).performClick();
        idleUntil(() -> turned.findViewById(R.id.ActionCancel).getVisibility() == View.VISIBLE);
        // The restored dialog still sends a request for the right book: the server holds status 1
        // for the request number that book/get_book reports.
        assertEquals(1, server.requestRows(requestNumber()).get(0).get("STATUS").getAsInt());
    }

    @Test
    public void aBookDeletedBeforeTheDialogLoadsStopsItsLoaderAndSaysSo() throws Exception {
        Details details = openDetails();
        // The owner changes the book's status to 4 after Details has opened, so the dialog's later
        // load of the book finds no such book.
        call("book/update_status", "user_id", ravi, "book_id", book, "status_code", 4);
        details.findViewById(R.id.ActionRequest).performClick();
        idleUntil(() -> "No such book".equals(ShadowToast.getTextOfLatestToast()));
        View dialog = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("requestDialog")).getView();
        // The dialog's own loader must be hidden even though it got no book to show.
        assertEquals(View.GONE, dialog.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void cancellingTheRequestAsksFirstThenSendsStatusFour() throws Exception {
        // The request exists before the screen opens, so Details starts with Cancel showing.
        call("request/update", "updated_user", me, "book_id", book, "status", 1);
        Details details = openDetails();
        idleUntil(() -> details.findViewById(R.id.ActionCancel).getVisibility() == View.VISIBLE);
        String number = requestNumber();
        details.findViewById(R.id.ActionCancel).performClick();
        // Cancel asks first: the alert shows confirm_cancel, and the positive button is what goes
        // on with the cancel.
        assertEquals(details.getString(R.string.confirm_cancel), alertMessage());
        tapAlert(BUTTON_POSITIVE);
        idleUntil(() -> details.findViewById(R.id.ActionRequest).getVisibility() == View.VISIBLE);
        // Row 1 is the second server row for this number, written after the status-1 row, and it
        // carries status 4.
        assertEquals(4, server.requestRows(number).get(1).get("STATUS").getAsInt());
    }

    @Test
    public void signedOutRequestOpensSigninAndTheOwnerSeesNoAction() throws Exception {
        // Removing SIGN and USER leaves the device signed out.
        Utility.Companion.removeConstant(app(), "SIGN");
        Utility.Companion.removeConstant(app(), "USER");
        Details details = openDetails();
        details.findViewById(R.id.ActionRequest).performClick();
        awaitStarted(Signin.class);
        // A signed-out tap on Request opens Signin and finishes Details.
        assertTrue(details.isFinishing());

        // Signs in as the owner using the server's stored user JSON; the owner's own book must
        // offer neither Request nor Cancel.
        signIn(server.user(ravi).toString());
        Details own = openDetails();
        assertEquals(View.GONE, own.findViewById(R.id.ActionRequest).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.ActionCancel).getVisibility());
    }

    /** Home's books tab, then the book's title, as a user opens it. */
    private Details openDetails() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView list = pageView(home, allBooks.class).findViewById(R.id.mRecycler);
        // Waits until the list has rows and row 0 is this test's book, which depends on the
        // fixture having cleared BookDataSet.
        idleUntil(() -> list.getAdapter().getItemCount() > 0 && allBooks.BookDataSet.get(0).getBOOK_ID() == book);
        laidOutRow(list, 0).findViewById(R.id.card_title).performClick();
        // The tap started Details through an Intent; a real Details is built from it and its
        // controller is kept in screen for recreate.
        Details details = (screen = Robolectric.buildActivity(Details.class, awaitStarted(Details.class)).setup()).get();
        // The title turns to the regional name once the book has loaded, so every test starts with
        // the book shown.
        idleUntil(() -> "Mazhai".equals(details.getSupportActionBar().getTitle()));
        return details;
    }

    private String requestNumber() throws Exception {
        // Data is a JSON string that is parsed again. The book's REQUEST_NUMBER is read as seen by
        // the signed-in user, so call this only after that user has a request, or getAsString on
        // the missing member throws.
        return JsonParser.parseString(call("book/get_book", "book_id", book, "user_id", me).get("Data").getAsString())
                .getAsJsonObject().get("REQUEST_NUMBER").getAsString();
    }

    /** A touch event with one pointer per x,y pair. */
    private static MotionEvent touch(long time, int action, float... xy) {
        // xy holds x,y pairs, so n is half its length and an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 to n-1 match the pointer indexes used in the action codes.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both time. Meta and button state are 0, x and y precision
        // are 1, and device id, edge flags, source and flags are 0.
        return MotionEvent.obtain(time, time, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
