/*
 * Adds and edits books through the four NewBook screens in Robolectric and checks what the server
 * stored and what the Books list shows. Each screen is built from the Intent the previous one
 * started, which awaitStarted returns, and fields are filled with type() before a toolbar click. A
 * @Before signs in a fresh user and grants storage and camera permissions. pickCover walks the
 * crop activity through an image request answered with a cached JPEG file. The helpers idle the
 * main looper after clicks, wait for progress dialogs to close, and find list rows by title.
 */
package com.calritix.share_buddy.newBook;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Books;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.models.mBook;
import com.calritix.share_buddy.utility.Data;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class NewBookTest extends AppTestBase {
    /**
     * Id of the user signed in for the test, compared with a stored book's USER_ID.
     */
    private int me;

    @Before
    public void signedIn() throws Exception {
        // The nanoTime suffix gives each test a new account, so books from other tests never show
        // in this user's lists.
        me = userIdOf(signIn(newUser("Asha", "asha" + System.nanoTime() + "@mail.test", "pw")));
        // Both permissions are granted before any cover is tapped, since pickCover expects the
        // crop screen to start at once.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void addsABookThroughTheFourStepsWithCoversAndMyBooksListsIt() throws Exception {
        // Synced before step 2 so its choice lists are the server's rather than the bundled ones.
        syncReferenceLists();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_add_book, 0);
        NewBook1 step1 = Robolectric.buildActivity(NewBook1.class, awaitStarted(NewBook1.class)).setup().get();
        type(step1, R.id.evBookTitle, "The Quiet River");
        type(step1, R.id.evBookLangTitle, "Shaanta Nadi");
        type(step1, R.id.evAuthor, "M. Rao");
        pickCover(step1, R.id.ivCover1);
        // The progress dialog must be showing right after a cover is picked, before the upload
        // ends.
        assertTrue("progress shows while the cover uploads",
                ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        untilProgressEnds();
        pickCover(step1, R.id.ibCover2);
        untilProgressEnds();
        click(step1, R.id._tool_next);

        NewBook2 step2 = Robolectric.buildActivity(NewBook2.class, awaitStarted(NewBook2.class)).setup().get();
        // One screen shows three lists in turn, and each choice is followed by Next to move to the
        // next list.
        for (String choice : new String[]{"English", "Science", "Rent"}) {
            clickRow(step2.findViewById(R.id.mRecycler), choice);
            click(step2, R.id._tool_next);
        }
        NewBook3 step3 = Robolectric.buildActivity(NewBook3.class, awaitStarted(NewBook3.class)).setup().get();
        int[] fields = {R.id.evPublish, R.id.evEdition, R.id.evIsbn, R.id.evCost, R.id.evPublishYear, R.id.evPages};
        String[] values = {"Lotus Press", "Second", "978-1", "40", "2001", "320"};
        for (int i = 0; i < fields.length; i++) type(step3, fields[i], values[i]);
        click(step3, R.id._tool_next);

        NewBook4 step4 = Robolectric.buildActivity(NewBook4.class, awaitStarted(NewBook4.class)).setup().get();
        type(step4, R.id.evDescription, "A calm story.");
        for (int id : new int[]{R.id.adult, R.id.illegal, R.id.publish}) ((Switch) step4.findViewById(id)).setChecked(true);
        click(step4, R.id._tool_next);

        Intent end = awaitStarted(Books.class);
        // The book id comes from the mBook passed in the Books Intent's Data extra.
        JsonObject stored = server.book(((mBook) end.getSerializableExtra("Data")).getBOOK_ID());
        assertEquals(me, stored.get("USER_ID").getAsInt());
        // Field names and expected strings alternate, which is why the loop below steps by 2.
        String[] expected = {"BOOK_NAME", "The Quiet River", "BOOK_STATUS", "1", "BOOK_SUBJECT", "2", "BOOK_COST_TYPE", "3",
                "BOOK_PUBLISHER", "Lotus Press", "BOOK_COST", "40", "BOOK_NO_PAGES", "320", "IS_ADULT", "1",
                "BOOK_ABOUT", "A calm story."};
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i + 1], stored.get(expected[i]).getAsString());
        // Two covers were picked, so two files must be stored.
        assertEquals(2, stored.getAsJsonArray("Files").size());

        // Books is built from the same Intent the last step started. Its card title shows the
        // entered language title rather than the book name.
        RecyclerView list = Robolectric.buildActivity(Books.class, end).setup().get().findViewById(R.id.mRecycler);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Shaanta Nadi", textOf(laidOutRow(list, 0), R.id.card_title));
        assertEquals("Science", textOf(laidOutRow(list, 0), R.id.card_subject));
    }

    @Test
    public void saveAndExitOnAStepSavesTheBookAndOpensMyBooks() throws Exception {
        // The action button on Books starts NewBook1, the second way into adding a book.
        Robolectric.buildActivity(Books.class).setup().get().findViewById(R.id.ActionButton).performClick();
        NewBook1 step1 = Robolectric.buildActivity(NewBook1.class, awaitStarted(NewBook1.class)).setup().get();
        type(step1, R.id.evBookTitle, "Field Notes");
        pickCover(step1, R.id.ivCover1);
        untilProgressEnds();
        click(step1, R.id._tool_save);
        // Saving on a step asks first, and the positive button confirms.
        tapAlert(BUTTON_POSITIVE);

        Intent end = awaitStarted(Books.class);
        assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        JsonObject stored = server.book(((mBook) end.getSerializableExtra("Data")).getBOOK_ID());
        assertEquals("Field Notes", stored.get("BOOK_NAME").getAsString());
        // The flow stopped before the publish switch on step 4, so the saved book keeps status 0.
        assertEquals(0, stored.get("BOOK_STATUS").getAsInt());
        assertEquals(1, stored.getAsJsonArray("Files").size());
    }

    @Test
    public void editsABookFromMyBooks() throws Exception {
        String cover = uploadCover();
        // Creates the book straight on the server for this user, with the uploaded cover and
        // status 1.
        int id = newBookOf(me, "book_name", "Old Title", "book_author", "K. Iyer", "attach_files", List.of(cover), "status", 1);
        syncReferenceLists();
        // Waits until the local database holds this user's one book, so My books can list it.
        syncUntil(() -> localBookCount(me) == 1);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Waits for the ServerPath constant to be stored before opening My books.
        idleUntil(() -> Utility.Companion.getConstant(app(), "ServerPath") != null);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_book, 0);
        RecyclerView list = Robolectric.buildActivity(Books.class, awaitStarted(Books.class)).setup().get().findViewById(R.id.mRecycler);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        laidOutRow(list, 0).findViewById(R.id.CardEdit).performClick();

        NewBook1 step1 = Robolectric.buildActivity(NewBook1.class, awaitStarted(NewBook1.class)).setup().get();
        idleUntil(() -> textOf(step1.getWindow().getDecorView(), R.id.evBookTitle).equals("Old Title"));
        assertEquals("K. Iyer", textOf(step1.getWindow().getDecorView(), R.id.evAuthor));
        // The cover must be downloaded to the local images path with a non-zero length before the
        // title is changed.
        idleUntil(() -> new File(Utility.Companion.getPath(app(), "images", cover)).length() > 0);
        type(step1, R.id.evBookTitle, "New Title");
        click(step1, R.id._tool_next);
        NewBook2 step2 = Robolectric.buildActivity(NewBook2.class, awaitStarted(NewBook2.class)).setup().get();
        // Next on step one already saved the new title, and the cover file is kept unchanged.
        assertEquals("New Title", server.book(id).get("BOOK_NAME").getAsString());
        assertEquals(cover, server.book(id).getAsJsonArray("Files").get(0).getAsString());
        click(step2, R.id._tool_save);
        tapAlert(BUTTON_POSITIVE);

        RecyclerView edited = Robolectric.buildActivity(Books.class, awaitStarted(Books.class)).setup().get().findViewById(R.id.mRecycler);
        idleUntil(() -> edited.getAdapter().getItemCount() == 1);
        assertEquals("New Title", textOf(laidOutRow(edited, 0), R.id.card_title));
    }

    @Test
    public void stepOneNeedsATitleAndACover() throws Exception {
        NewBook1 step1 = Robolectric.buildActivity(NewBook1.class).setup().get();
        click(step1, R.id._tool_next);
        // With no title and no cover, the title field shows an error and an alert asks for a
        // cover.
        assertEquals(step1.getString(R.string.enter_book_name), ((EditText) step1.findViewById(R.id.evBookTitle)).getError());
        assertEquals(step1.getString(R.string.select_cover), alertMessage());

        pickCover(step1, R.id.ivCover1);
        untilProgressEnds();
        type(step1, R.id.evBookTitle, "Named");
        click(step1, R.id._tool_next);
        awaitStarted(NewBook2.class);
    }

    @Test
    public void eachListNeedsAChoiceAndBackStepsBackOneList() {
        // An empty mBook is enough to open step 2 without the earlier steps.
        NewBook2 step2 = Robolectric.buildActivity(NewBook2.class,
                new Intent(app(), NewBook2.class).putExtra("Data", new mBook())).setup().get();
        click(step2, R.id._tool_next);
        assertEquals("Select language", ShadowToast.getTextOfLatestToast());
        assertEquals("Language", step2.getSupportActionBar().getTitle());
        clickRow(step2.findViewById(R.id.mRecycler), "French");   // the bundled list: nothing synced yet
        click(step2, R.id._tool_next);
        assertEquals("Subject", step2.getSupportActionBar().getTitle());
        click(step2, R.id._tool_next);
        assertEquals("Select subject", ShadowToast.getTextOfLatestToast());

        // Back first returns to the previous list and only finishes the screen from the first one.
        step2.onBackPressed();
        assertEquals("Language", step2.getSupportActionBar().getTitle());
        assertFalse(step2.isFinishing());
        step2.onBackPressed();
        assertTrue(step2.isFinishing());
    }

    @Test
    public void publishingNeedsTheDeclaration() throws Exception {
        // A draft with status 0 is passed in through Data so step 4 opens on an existing book.
        int id = newBookOf(me, "book_name", "Draft", "status", 0);
        NewBook4 step4 = Robolectric.buildActivity(NewBook4.class, new Intent(app(), NewBook4.class)
                .putExtra("Data", Data.to_mBook(server.book(id).toString()))).setup().get();
        ((Switch) step4.findViewById(R.id.publish)).setChecked(true);
        click(step4, R.id._tool_next);
        // Publishing without the illegal-content switch is refused with an alert, and the status
        // stays 0.
        assertTrue(alertMessage().contains("illegal"));
        assertEquals(0, server.book(id).get("BOOK_STATUS").getAsInt());

        ((Switch) step4.findViewById(R.id.illegal)).setChecked(true);
        click(step4, R.id._tool_next);
        awaitStarted(Books.class);
        assertEquals(1, server.book(id).get("BOOK_STATUS").getAsInt());

        ((Switch) step4.findViewById(R.id.publish)).setChecked(false);
        click(step4, R.id._tool_next);
        awaitStarted(Books.class);
        assertEquals(0, server.book(id).get("BOOK_STATUS").getAsInt());
    }

    @Test
    public void editingABookThatIsGoneDoesNotLeaveTheScreenBlocked() {
        // An id for which no book was created, so loading fails.
        NewBook1 step1 = Robolectric.buildActivity(NewBook1.class,
                new Intent(app(), NewBook1.class).putExtra("id", 987654)).setup().get();
        untilProgressEnds();
        // The title stays empty and a toast reports the missing book, with no progress dialog left
        // showing.
        assertEquals("", textOf(step1.getWindow().getDecorView(), R.id.evBookTitle));
        assertEquals("No such book", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepThreeMarksANumberTooLargeAndSavesOnceItIsWhole() throws Exception {
        int id = newBookOf(me, "book_name", "Draft", "status", 0);
        NewBook3 step3 = Robolectric.buildActivity(NewBook3.class, new Intent(app(), NewBook3.class)
                .putExtra("Data", Data.to_mBook(server.book(id).toString()))).setup().get();
        // The blank cost passes, but 12345678901 pages exceeds the int maximum of 2147483647, so
        // the pages field gets the whole-number error.
        type(step3, R.id.evCost, " ");
        type(step3, R.id.evPages, "12345678901");
        click(step3, R.id._tool_next);
        assertEquals(step3.getString(R.string.enter_whole_number), ((EditText) step3.findViewById(R.id.evPages)).getError());
        type(step3, R.id.evPages, "320");
        click(step3, R.id._tool_next);
        awaitStarted(NewBook4.class);
        // Once the value fits, the step saves and the stored page count is 320.
        assertEquals(320, server.book(id).get("BOOK_NO_PAGES").getAsInt());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling lets the click's posted work and any dialog or toast appear before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void untilProgressEnds() {
        // Relies on a dialog having been shown, and waits until the latest one is no longer
        // showing.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void clickRow(RecyclerView list, String title) {
        // Checks each adapter position's evItemTitle text and clicks the first exact match. No
        // match fails with the title that was sought.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView item = laidOutRow(list, i).findViewById(R.id.evItemTitle);
            if (item.getText().toString().equals(title)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps a cover; the crop screen asks the system for an image, which the test hands over as a file. */
    private static void pickCover(Activity screen, int id) throws Exception {
        // The nanoTime in the name keeps a second pick from overwriting the first file.
        File image = new File(app().getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        Files.write(image.toPath(), jpegBytes());
        screen.findViewById(id).performClick();
        // The cover tap starts the crop screen for a result, and the crop screen is built from
        // that Intent.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        // The crop screen must ask for content with ACTION_GET_CONTENT. It is answered with
        // RESULT_OK and the file's URI.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The crop screen's own result is then handed back to the step screen, closing the
        // two-level result chain.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }
}
