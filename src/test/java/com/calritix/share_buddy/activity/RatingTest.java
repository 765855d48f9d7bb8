/*
 * Tests the rating screen, which each party of a loan uses when the book comes back, covering the
 * borrower's return, the owner's receipt, the reader screen and the card menu. Each flow builds a
 * loan with shared helpers, signs in as one party, syncs, and walks the screens until Rating
 * opens. It then fills in stars and a review through rate, taps the visible footer button,
 * confirms, and checks the last request body the app sent. Afterwards it checks how the calling
 * screen closes or changes. One test instead checks that star values stay with their own question
 * when RecyclerView rows are recycled.
 */
package com.calritix.share_buddy.activity;

import static com.calritix.share_buddy.fragment.RequestsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.fragment.DetailsReview;
import com.calritix.share_buddy.fragment.allBooks;
import com.calritix.share_buddy.fragment.borrowedBooks;
import com.calritix.share_buddy.fragment.recivedRequests;
import com.calritix.share_buddy.fragment.sendRequests;
import com.calritix.share_buddy.fragment.sharedBooks;
import com.calritix.share_buddy.helper.Utility;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Rating the other party when the book comes back, from each side. */
public class RatingTest extends AppTestBase {

    /** The questions shown, each given the stars in turn, the review typed, and the footer button shown. */
    private static String rate(Rating rating, String review, float... stars) {
        // The result joins each question, in row order, with a bar, and then the text of whichever
        // footer button is visible, so one string pins the question order and the button that is
        // offered.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < stars.length; i++) {
            // The number of stars passed decides how many rows are touched; any question rows past
            // stars.length stay unrated.
            View q = item(view(rating, R.id.mRecycler), i);
            shown.append(text(q, R.id.RQuestion)).append('|');
            ((RatingBar) view(q, R.id.CF_Rating)).setRating(stars[i]);
        }
        ((EditText) view(rating, R.id.EVReview)).setText(review);
        // Both footer buttons are checked and only a visible one is appended; an expected ending
        // of "Returned" therefore also shows that FooterReceived was hidden.
        for (int button : new int[]{R.id.FooterReturn, R.id.FooterReceived}) {
            if (view(rating, button).getVisibility() == View.VISIBLE) shown.append(text(rating, button));
        }
        return shown.toString();
    }

    @Test
    public void borrowerRatesTheOwnerWhenReturningTheBookAndTheReviewShowsInDetails() throws Exception {
        lend();
        meetUp();
        step(borrowerId, 10);
        step(ownerId, 5);
        step(borrowerId, 6);
        signIn(borrower);
        sync();
        Books books = books(home());
        borrowedBooks borrowed = tab(books, borrowedBooks.class, 1);
        click(row(borrowed, 0), R.id.CardReturn);
        Rating rating = open(Rating.class);
        // The intent that opened Rating is held here so back() can hand the same intent back to
        // the books screen once Rating finishes.
        Intent returning = started;
        idleUntil(() -> text(rating, R.id.CCName).equals("Olga"));
        // The review hint for the borrower is the review_issuer string, which this assertion ties
        // to this side of the loan.
        assertEquals(rating.getString(R.string.review_issuer), ((EditText) view(rating, R.id.EVReview)).getHint());
        assertEquals("Was the owner on time for the meet-up?|Was the book as described?|Returned",
                rate(rating, "A well kept copy", 3, 5));
        click(rating, R.id.FooterReturn);
        ok();
        idleUntil(rating::isFinishing);
        JsonObject r = last();
        // Every field except the review prints in JSON form; REVIEW_TEXT goes through getAsString
        // so the text has no quotes. The expected Ratings [3,5] are the stars given to rate, in
        // question order, and FEEDBACK_TYPE is 2 on this side.
        assertEquals("8 " + borrowerId + " [3,4] [3,5] A well kept copy 2", r.get("STATUS") + " " + r.get("UPDATED_USER_ID")
                + " " + r.get("Questions") + " " + r.get("Ratings") + " " + r.get("REVIEW_TEXT").getAsString() + " " + r.get("FEEDBACK_TYPE"));
        // The stored average of 4 equals (3+5)/2, the mean of the two stars just sent.
        assertEquals(4, data(call("request/get_book_data", "request_number", num)).get("AVG_RATING").getAsInt());
        back(books, rating, returning);
        // Once the return is rated, the borrowed row offers Delete as its only button.
        assertEquals("Delete", buttons(row(borrowed, 0)));

        allBooks browse = tab(home(), allBooks.class, 0);
        idleUntil(() -> row(browse, 0) != null && text(row(browse, 0), R.id.card_title).equals("Dune"));
        click(row(browse, 0), R.id.card_title);
        Details details = open(Details.class);
        idleUntil(() -> ((ViewPager) view(details, R.id.pager)).getAdapter() != null);
        // Reviews are on the second page of the details pager, and the first row pairs the
        // reviewer's name with the typed review.
        DetailsReview reviews = tab(details, DetailsReview.class, 1);
        View review = row(reviews, 0);
        assertEquals("Ben: A well kept copy", text(review, R.id.review_name) + ": " + text(review, R.id.review_txt));
    }

    @Test
    public void ownerRatesTheBorrowerFromIssuerAsTheIssuer() throws Exception {
        lend();
        meetUp();
        step(borrowerId, 10);
        signIn(owner);
        sync();
        View row = row(tab(home(), recivedRequests.class, 2), 0);
        step(borrowerId, 6);   // Ben marks it collected before Olga marks it issued
        click(row, R.id.CardIssued);
        Issuer issuer = open(Issuer.class);
        // idleUntil keeps running the looper until the issuer screen shows FooterReceived, so the
        // click below never hits a hidden button.
        idleUntil(() -> view(issuer, R.id.FooterReceived).getVisibility() == View.VISIBLE);
        click(issuer, R.id.FooterReceived);
        Rating rating = open(Rating.class);
        // The Data extra tells Rating which side is rating: "issuer" here and "reader" when the
        // borrower comes from Reader.
        assertEquals("issuer", started.getStringExtra("Data"));
        idleUntil(() -> text(rating, R.id.CCName).equals("Ben"));
        assertEquals("Was the borrower on time for the meet-up?|Was the book returned in good condition?|Received",
                rate(rating, "Brought it back early", 4, 4));
        click(rating, R.id.FooterReceived);
        ok();
        idleUntil(rating::isFinishing);
        JsonObject r = last();
        // From the owner's side the status goes under BOOK_USER_STATUS rather than STATUS, the
        // questions are [1,2] instead of [3,4], and FEEDBACK_TYPE is 1 instead of 2.
        assertEquals("8 " + ownerId + " [1,2] 1", r.get("BOOK_USER_STATUS") + " " + r.get("UPDATED_USER_ID") + " "
                + r.get("Questions") + " " + r.get("FEEDBACK_TYPE"));
        back(issuer, rating, started);
        // After Rating finishes, the issuer screen that opened it ends as well, with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(issuer).getResultCode());
        assertEquals(true, issuer.isFinishing());
    }

    @Test
    public void eachRowShowsItsOwnQuestionsStarsWhenRowsAreRecycled() throws Exception {
        lend();
        signIn(owner);
        StringBuilder list = new StringBuilder();
        // Each entry starts with a comma, giving twenty questions Q1 to Q20 with ids 1 to 20.
        for (int q = 1; q <= 20; q++) list.append(",{\"QUESTION_ID\":").append(q).append(",\"QUESTION\":\"Q").append(q).append("\",\"QUESTION_TYPE\":1}");
        // substring(1) drops the leading comma before the list is saved as the local "Question"
        // file.
        Utility.Companion.saveFile(app(), "[" + list.substring(1) + "]", "Question");
        // Rating is built straight from an intent with the request number and "issuer", with no
        // walk through other screens.
        Rating rating = Robolectric.buildActivity(Rating.class, new Intent(app(), Rating.class).putExtra("id", num).putExtra("Data", "issuer")).setup().get();
        idleUntil(() -> text(rating, R.id.CCName).equals("Ben"));
        RecyclerView rows = view(rating, R.id.mRecycler);
        // Only the first ten questions get five stars, so any later row that shows stars must have
        // kept a recycled row's state.
        for (int i = 0; i < 10; i++) ((RatingBar) view(item(rows, i), R.id.CF_Rating)).setRating(5);
        // With a 300 pixel tall list only a few rows fit, so scrolling must rebind recycled
        // holders to new positions.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 300);
        // The scroll goes far past the end, so the children left are the last rows, bound from
        // holders that earlier showed Q1 to Q10.
        rows.scrollBy(0, 100_000);
        for (int k = 0; k < rows.getChildCount(); k++) {
            View row = rows.getChildAt(k);
            String q = text(row, R.id.RQuestion);
            // Each row's expected stars come from its own label: "Q14" parses to 14, which is
            // above 10, so 0 is expected. A zero delta asks for an exact match.
            assertEquals(q, Integer.parseInt(q.substring(1)) <= 10 ? 5 : 0, ((RatingBar) view(row, R.id.CF_Rating)).getRating(), 0);
        }
    }

    @Test
    public void readerReturnsThroughRatingAsTheReaderAndClosesWithIt() throws Exception {
        lend();
        meetUp();
        step(borrowerId, 10);
        step(ownerId, 5);
        signIn(borrower);
        sync();
        View row = row(tab(home(), sendRequests.class, 1), 0);
        step(borrowerId, 6);   // collected, as marked on Ben's other phone
        click(row, R.id.CardCollect);
        Reader reader = open(Reader.class);
        idleUntil(() -> view(reader, R.id.FooterReturn).getVisibility() == View.VISIBLE);
        click(reader, R.id.FooterReturn);
        Rating rating = open(Rating.class);
        Intent returning = started;
        assertEquals("reader", returning.getStringExtra("Data"));
        idleUntil(() -> text(rating, R.id.CCName).equals("Olga"));
        // An empty review does not stop the return; the button and questions are the same as on
        // the Books path.
        assertEquals("Was the owner on time for the meet-up?|Was the book as described?|Returned", rate(rating, "", 5, 5));
        click(rating, R.id.FooterReturn);
        ok();
        idleUntil(rating::isFinishing);
        assertEquals(2, last().get("FEEDBACK_TYPE").getAsInt());
        back(reader, rating, returning);
        // Reader, like Issuer, finishes with RESULT_OK once Rating has finished.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(true, reader.isFinishing());
    }

    /** Taps that entry of the card menu the app shows. */
    private static void pick(String entry) {
        // Popup menus show as windows of their own, so the shadow window manager's added views are
        // searched rather than the activity's view tree.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View w : windows.getViews()) {
            ListView menu = find(w, ListView.class);
            // The menu != null guard skips windows without a list, and every entry whose text
            // equals the label is clicked.
            for (int k = 0; menu != null && k < menu.getAdapter().getCount(); k++) {
                if (entry.equals(String.valueOf(menu.getAdapter().getItem(k)))) menu.performItemClick(null, k, k);
            }
        }
        // The click's follow-up work, such as starting Rating, runs only when the looper idles.
        idle();
    }

    @Test
    public void ownersRateEntryInTheCardMenuOpensRatingAsTheIssuer() throws Exception {
        lend();
        meetUp();
        step(borrowerId, 10);
        step(ownerId, 5);
        step(borrowerId, 6);
        step(borrowerId, 8);
        signIn(owner);
        sync();
        Home home = home();
        recivedRequests received = tab(home, recivedRequests.class, 2);
        // OnPopupMenu is called directly for row 0 rather than through a tap on the card.
        received.OnPopupMenu(0, row(received, 0), received);
        pick("Rate");
        // Both the received-requests tab on Home and the shared-books tab on Books must lead to
        // the same Rating start as the issuer.
        assertEquals(".activity.Rating true issuer", rating());
        sharedBooks shared = tab(books(home), sharedBooks.class, 2);
        shared.OnPopupMenu(0, row(shared, 0), shared);
        pick("Rate");
        assertEquals(".activity.Rating true issuer", rating());
    }
}
