/*
 * Drives one book request end to end from both users' phones in Robolectric. lend() creates an
 * owner with a profile location, a borrower and a listed book, and opens the request. step() and
 * meetUp() then advance it through the server calls either party would make. sync() copies the
 * server's rows into the phone's master_data database before any screen is built. Tests pick a
 * tab's fragment, lay out its RecyclerView, read the row text and visible buttons, and click
 * through Issuer and Reader. The static fields set by lend() are read by step, last, on and sync,
 * so lend() must run first in each test.
 */
package com.calritix.share_buddy.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Books;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.activity.Issuer;
import com.calritix.share_buddy.activity.Reader;
import com.calritix.share_buddy.service.FetchData;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The owner's and the borrower's side of a request, two users on the server stand-in. */
public class RequestsTest extends AppTestBase {
    /**
     * owner and borrower hold user JSON strings, later passed to signIn and parsed for fields. num
     * is the request number that every request call and row lookup uses.
     */
    public static String owner, borrower, num;
    public static int ownerId, borrowerId, bookId;
    /**
     * Intent of the screen open() last built, kept so a test can later hand that screen's result
     * back with back().
     */
    public static Intent started;

    /** Olga (a meeting place in her profile) lists "Dune" with a cover; Ben asks for it on his phone. */
    public static void lend() throws Exception {
        // The nanoTime suffix makes both email addresses new on every run, so newUser never meets
        // an existing account.
        long n = System.nanoTime();
        // Static fields outlive each test, so the first step() below sends a null request number
        // rather than the previous test's. That step's reply supplies the new number.
        num = null;
        ownerId = userId(newUser("Olga", "olga" + n + "@mail.org", "pw"));
        // owner becomes the user JSON returned by the location call, so it carries these fields.
        // Country 91 later shows as the "+91" prefix of the contact number in the borrower test.
        owner = call("user/location", "user_id", ownerId, "location", "14 Elm Street", "landmark", "By the library",
                "latitude", 12.97, "longitude", 77.59, "country", 91).get("Data").getAsString();
        borrowerId = userId(borrower = newUser("Ben", "ben" + n + "@mail.org", "pw"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressing a blank 8x8 bitmap gives real JPEG bytes to upload. saveBase64 answers with
        // the stored file name, which becomes the book's attach_files entry.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String cover = call("saveBase64", "base64_str", Base64.getEncoder().encodeToString(jpeg.toByteArray()),
                "MediaFor", "BOOK").get("Data").getAsString();
        // The reply's Data is itself a JSON string, so data() parses it once more to reach
        // BOOK_ID.
        bookId = data(call("book/update", "user_id", ownerId, "Book_id", 0, "book_name", "Dune",
                "attach_files", List.of(cover))).get("BOOK_ID").getAsInt();
        call("book/update_status", "user_id", ownerId, "book_id", bookId, "status_code", 1);
        // The borrower's status-1 step is the request itself. Its stored time is what on(1)
        // returns for the first history line.
        num = step(borrowerId, 1).getAsJsonObject("REQUEST").get("REQUEST_NUMBER").getAsString();
    }

    /** A step of the request made on the other party's phone. */
    public static JsonObject step(int user, int status, Object... more) throws Exception {
        // The fixed pairs always go first and the extras are appended. For example, meetUp's 12
        // extra entries after these 8 give a 20-entry key/value array for call().
        Object[] kv = {"request_number", num, "book_id", bookId, "updated_user", user, "status", status};
        Object[] all = Arrays.copyOf(kv, kv.length + more.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return data(call("request/update", all));
    }

    /** Olga confirms on her phone, proposing where and when to meet. */
    public static JsonObject meetUp() throws Exception {
        // meeting_on is sent as display text, and Reader shows it back unchanged (the borrower
        // test compares it verbatim).
        return step(ownerId, 2, "address", "City Library", "landmark", "At the fountain",
                "meeting_on", "Sat , 18 May 2030 10:00 AM", "message", "See you", "latitude", 12.97, "longitude", 77.59);
    }

    /**
     * Unwraps replies whose Data field holds JSON encoded as a string.
     */
    public static JsonObject data(JsonObject reply) {
        return JsonParser.parseString(reply.get("Data").getAsString()).getAsJsonObject();
    }

    public static int userId(String userJson) {
        return JsonParser.parseString(userJson).getAsJsonObject().get("USER_ID").getAsInt();
    }

    /** The newest step of the request on the stand-in. */
    public static JsonObject last() {
        // Takes the final element as the newest step. An empty list makes get(-1) throw.
        List<JsonObject> rows = server.requestRows(num);
        return rows.get(rows.size() - 1);
    }

    /** When the stand-in stored the (last) step with that status. */
    public static String on(int status) {
        // Scans every row and keeps overwriting at, so a status stored twice yields its later
        // time. A status never stored yields null, which history() then prints as "null".
        String at = null;
        for (JsonObject r : server.requestRows(num)) if (r.get("STATUS").getAsInt() == status) at = r.get("UPDATED_ON").getAsString();
        return at;
    }

    /** Runs FetchData as Splash starts it until this phone's database holds every step of the request. */
    public static void sync() {
        // The reference lists are synced before the request rows are waited on.
        syncReferenceLists();
        syncUntil(() -> {
            // The existence check comes first because openDatabase with flags 0 (read-write, no
            // create) would fail before FetchData has made the file.
            if (!app().getDatabasePath("master_data").exists()) return false;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("master_data").getPath(), null, 0);
                 Cursor c = db.rawQuery("SELECT REQUEST_ID FROM REQUEST WHERE REQUEST_NUMBER = ?", new String[]{num})) {
                // Done only when the local row count for num equals the server's. For example,
                // after lend() plus meetUp() both sides must hold 2 rows.
                return c.getCount() == server.requestRows(num).size();
            }
        });
    }

    public static void idle() {
        // Runs every task queued on the main looper, so posted UI work and callbacks finish before
        // the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    public static Home home() {
        // setup() takes Home through create, start and resume, so its tabs and lists exist on
        // return.
        return Robolectric.buildActivity(Home.class, new Intent(app(), Home.class)).setup().get();
    }

    /** My books in Home's drawer. */
    public static Books books(Home home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_book, 0);
        // The drawer action only starts Books; open() builds it from that started Intent.
        return open(Books.class);
    }

    public static <T extends Fragment> T tab(FragmentActivity host, Class<T> type, int index) {
        // Selecting the tab and idling lets the ViewPager attach that page's fragment. The search
        // below then returns the first attached fragment of the type, or fails naming the class.
        find(host.getWindow().getDecorView(), TabLayout.class).getTabAt(index).select();
        idle();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    public static View row(Fragment list, int i) {
        // Every list fragment used here keeps its rows in a RecyclerView with id mRecycler.
        return item(list.getView().findViewById(R.id.mRecycler), i);
    }

    /** Row i of a list laid out as on a tall screen, or null. */
    public static View item(RecyclerView rows, int i) {
        // Measures and lays the list out at exactly 1080x4000 so holders are bound for the visible
        // positions. findViewHolderForAdapterPosition returns null when position i has no holder,
        // which is how tests detect an empty or vanished row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    /** Pull to refresh the list. */
    public static void pull(Fragment list) {
        try {
            // The checked exception from swipe is wrapped so pull() can be called inside the
            // Runnable refresh lambdas that walk() takes.
            swipe(view(list.getView(), R.id.swipe_refresh_layout));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The action buttons a row shows, in the card's order. */
    public static String buttons(View row) {
        // A missing row gives null, which string concatenation turns into "null". That is the
        // "Confirm Reject|null" expected when a book is not yet in the shared list.
        if (row == null) return null;
        // All of a card's action buttons are taken to be siblings of CardConfirm and TextViews,
        // which the cast below requires.
        ViewGroup bar = (ViewGroup) row.findViewById(R.id.CardConfirm).getParent();
        StringBuilder shown = new StringBuilder();
        for (int k = 0; k < bar.getChildCount(); k++) {
            // Each visible button's text is appended after a space and trim() drops the leading
            // one. For example, visible Confirm and Reject give "Confirm Reject", and no visible
            // button gives "".
            if (bar.getChildAt(k).getVisibility() == View.VISIBLE) shown.append(' ').append(((TextView) bar.getChildAt(k)).getText());
        }
        return shown.toString().trim();
    }

    /** The view with that id in a screen or a view. */
    public static <T extends View> T view(Object in, int id) {
        // Anything that is neither an Activity nor a View fails the cast.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    public static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    public static void click(Object in, int id) {
        view(in, id).performClick();
        // Idling after the click lets the click's posted work run before the caller checks
        // results.
        idle();
    }

    /** OK on the confirmation the app shows. */
    public static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be an androidx AlertDialog for the cast. Idling runs the positive
        // button's handler.
        idle();
    }

    /** Starts the screen the app has just started, with its Intent. */
    public static <T extends Activity> T open(Class<T> type) {
        // Consumes the next started-activity Intent and stores it in started, so callers can keep
        // it as the request for back() before another open() replaces it.
        started = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    public static void back(Activity host, Activity done, Intent request) {
        // receiveResult delivers the finished screen's code and data to host's onActivityResult,
        // matched against the Intent that started it.
        shadowOf(host).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** The map host's part: what MapsInitializer sets up and getMapAsync hands over, keeping the markers added. */
    public static GoogleMap hostMap(List<MarkerOptions> pins) throws Exception {
        // One handler serves every proxied interface. It records each addMarker argument into
        // pins, wraps the method name for IObjectWrapper returns, and answers interface returns
        // with a new proxy sharing this handler, so nested delegates keep working.
        InvocationHandler host = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("addMarker")) pins.add((MarkerOptions) args[0]);
                Class<?> r = m.getReturnType();
                if (r == IObjectWrapper.class) return ObjectWrapper.wrap(m.getName());
                if (r.isInterface()) return Proxy.newProxyInstance(r.getClassLoader(), new Class<?>[]{r}, this);
                // Primitive returns get their zero value through a one-element array, for example
                // int gives 0 and boolean gives false. Void and object returns give null.
                return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
            }
        };
        // Calls each public one-parameter method named zza on the two factories with a proxy of
        // that parameter's type, so factory calls the app makes in onMapReady reach this handler.
        for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method m : factory.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals("zza") && p.length == 1) m.invoke(null, Proxy.newProxyInstance(p[0].getClassLoader(), p, host));
            }
        }
        // The returned GoogleMap sends every delegate call to the handler, so markers the screen
        // adds land in pins.
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, host));
    }

    public static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search that checks the root before its children in order and returns the
        // first match, or null when none exists.
        if (type.isInstance(root)) return type.cast(root);
        for (int k = 0; root instanceof ViewGroup && k < ((ViewGroup) root).getChildCount(); k++) {
            T found = find(((ViewGroup) root).getChildAt(k), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The history text: the request line, then "label on <time of that status>" per step. */
    public static String history(String first, Object... labelStatus) {
        // Pairs after the first argument are label then status. For example, ("Request from Ben",
        // "Confirmed", 2) gives "Request from Ben on <time of 1>\nConfirmed on <time of 2>". An
        // odd count of pairs makes the index k+1 overflow.
        StringBuilder h = new StringBuilder(first + " on " + on(1));
        for (int k = 0; k < labelStatus.length; k += 2) h.append('\n').append(labelStatus[k]).append(" on ").append(on((int) labelStatus[k + 1]));
        return h.toString();
    }

    /** Class, request number and side of the Rating screen the app has just started. */
    public static String rating() {
        Intent i = shadowOf(app()).getNextStartedActivity();
        // Gives, for example, ".activity.Rating true issuer": the class name relative to the
        // package, whether the id extra equals num, and the Data extra.
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("id").equals(num) + " " + i.getStringExtra("Data");
    }

    @Test
    public void ownerConfirmsWithAMeetUpIssuesTheBookAndOpensRatingWhenItComesBack() throws Exception {
        lend();
        signIn(owner);
        sync();
        Home home = home();
        // Tab 2 of Home holds the requests this user has received.
        recivedRequests received = tab(home, recivedRequests.class, 2);
        View row = row(received, 0);
        assertEquals("Dune|" + history("Request from Ben") + "|Confirm Reject",
                text(row, R.id.card_title) + "|" + text(row, R.id.Request_state) + "|" + buttons(row));

        click(row, R.id.CardConfirm);
        Issuer issuer = open(Issuer.class);
        // Kept before later open() calls overwrite started, since back() needs the exact Intent
        // that started this Issuer.
        Intent confirm = started;
        // Issuer fills its fields asynchronously, so the test waits until the borrower's name has
        // appeared.
        idleUntil(() -> text(issuer, R.id.CFT_Name).equals("Ben"));
        click(issuer, R.id.FooterConfirm);
        View share = ((DialogFragment) issuer.getSupportFragmentManager().findFragmentByTag("shareDialog")).getView();
        // The share dialog starts prefilled with the owner's profile address and landmark saved in
        // lend().
        assertEquals("14 Elm Street|By the library", text(share, R.id.dAddress) + "|" + text(share, R.id.dLandMark));
        click(share, R.id.dDateTime);
        Dialog picker = ((DialogFragment) issuer.getSupportFragmentManager().findFragmentByTag("dialog_time")).getDialog();
        // DatePicker months count from zero, so 4 is May. With 18:30 below, the stored MEETING_ON
        // becomes "Fri , 17 May 2030 06:30 PM".
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(2030, 4, 17);
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(18);
        time.setMinute(30);
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) view(share, R.id.dMessage)).setText("Ring when you arrive");
        view(share, R.id.dConfirm).performClick();
        // Issuer finishes only after the confirmation has been sent, so waiting for isFinishing
        // orders the server check after it.
        idleUntil(issuer::isFinishing);
        JsonObject meet = last();
        StringBuilder sent = new StringBuilder();
        // Reads the fields from the newest stored row in this order, each followed by '|', to
        // match the expected string.
        for (String k : new String[]{"BOOK_USER_STATUS", "ADDRESS", "LANDMARK", "MEETING_ON", "MESSAGE", "LATITUDE", "LONGITUDE"}) {
            sent.append(meet.get(k).getAsString()).append('|');
        }
        assertEquals("2|14 Elm Street|By the library|Fri , 17 May 2030 06:30 PM|Ring when you arrive|12.97|77.59|", sent.toString());
        // Returning Issuer's result to Home lets the received list reflect the confirmation
        // without a pull.
        back(home, issuer, confirm);
        row = row(received, 0);
        assertEquals(history("Request from Ben", "Confirmed", 2) + "|Cancel", text(row, R.id.Request_state) + "|" + buttons(row));

        // The borrower's step is made straight on the server, so only sync() and a pull bring it
        // to this phone.
        step(borrowerId, 10);
        sync();
        pull(received);
        row = row(received, 0);
        assertEquals("Issued Map Cancel", buttons(row));
        click(row, R.id.CardMap);
        Intent map = shadowOf(app()).getNextStartedActivity();
        // The expected geo URI carries the coordinates, the profile address with its spaces
        // encoded as %20, and zoom 15. The Intent is also pinned to the maps app's package.
        assertEquals(Intent.ACTION_VIEW + " geo:12.97,77.59?q=14%20Elm%20Street&z=15 com.google.android.apps.maps",
                map.getAction() + " " + map.getDataString() + " " + map.getPackage());

        click(row, R.id.CardIssued);
        Issuer issue = open(Issuer.class);
        Intent issued = started;
        idleUntil(() -> view(issue, R.id.FooterIssued).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, issue.getSupportFragmentManager().findFragmentById(R.id.MapViewFragment).getView().getVisibility());
        List<MarkerOptions> pins = new ArrayList<>();
        // The screen receives the proxied map directly, and its first marker must sit at the
        // stored coordinates.
        issue.onMapReady(hostMap(pins));
        assertEquals(new LatLng(12.97, 77.59), pins.get(0).getPosition());
        click(issue, R.id.FooterIssued);
        ok();
        idleUntil(issue::isFinishing);
        // Marking the book issued after OK must store status 5 on the owner's side of the request.
        assertEquals(5, last().get("BOOK_USER_STATUS").getAsInt());
        back(home, issue, issued);
        assertEquals("Received", buttons(row(received, 0)));

        step(borrowerId, 6);
        sync();
        // Tab 2 of the Books screen lists the books this user has lent out.
        View lent = row(tab(books(home), sharedBooks.class, 2), 0);
        assertEquals(history("Request from Ben", "Confirmed", 2, "Meet-up confirmed", 10, "Issued", 6) + "|Received",
                text(lent, R.id.Request_state) + "|" + buttons(lent));
        // The cover uploaded in lend() loads asynchronously, so the test waits until the card's
        // image is a decoded bitmap.
        idleUntil(() -> ((ImageView) view(lent, R.id.cover_pic)).getDrawable() instanceof BitmapDrawable);
        click(lent, R.id.CardReceived);
        assertEquals(".activity.Rating true issuer", rating());
    }

    @Test
    public void borrowerAcceptsTheMeetUpCollectsTheBookAndOpensRatingToReturnIt() throws Exception {
        lend();
        // The meet-up is proposed before the borrower's phone syncs, so the row opens already
        // confirmed with its Meet-up button.
        meetUp();
        signIn(borrower);
        sync();
        Home home = home();
        sendRequests sent = tab(home, sendRequests.class, 1);
        View row = row(sent, 0);
        assertEquals("Dune|" + history("Requested to Olga", "Confirmed", 2) + "|Meet-up Cancel",
                text(row, R.id.card_title) + "|" + text(row, R.id.Request_state) + "|" + buttons(row));

        click(row, R.id.CardMeetUp);
        Reader reader = open(Reader.class);
        Intent meet = started;
        idleUntil(() -> text(reader, R.id.CCName).equals("Olga"));
        // The expected number joins the "+" sign, country code 91 from lend() and the phone stored
        // for the owner.
        String phone = JsonParser.parseString(owner).getAsJsonObject().get("USER_PHONE_NUMBER").getAsString();
        assertEquals("+91" + phone + "|City Library|At the fountain|Sat , 18 May 2030 10:00 AM|See you",
                text(reader, R.id.ContactNumber) + "|" + text(reader, R.id.SLTAddress) + "|" + text(reader, R.id.SLTMark)
                        + "|" + text(reader, R.id.SLTMeetOn) + "|" + text(reader, R.id.SLTMessage));
        List<MarkerOptions> pins = new ArrayList<>();
        reader.onMapReady(hostMap(pins));
        assertEquals(new LatLng(12.97, 77.59), pins.get(0).getPosition());
        click(reader, R.id.FooterConfirm);
        // The confirmation dialog's message view must show the app's meet-up confirmation text.
        assertEquals(reader.getString(R.string.confirm_meetup_location), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ok();
        idleUntil(reader::isFinishing);
        assertEquals(10, last().get("REQUESTED_USER_STATUS").getAsInt());
        back(home, reader, meet);
        row = row(sent, 0);
        assertEquals("Collected Map Cancel", buttons(row));
        click(row, R.id.CardMap);
        // Unlike the owner's map, this one points at the meeting address from meetUp(), "City
        // Library".
        assertEquals("geo:12.97,77.59?q=City%20Library&z=15", shadowOf(app()).getNextStartedActivity().getDataString());

        // The owner's status-5 step reaches this phone only through the following sync.
        step(ownerId, 5);
        sync();
        Books books = books(home);
        // Tab 1 of the Books screen lists books this user has borrowed.
        borrowedBooks borrowed = tab(books, borrowedBooks.class, 1);
        assertEquals("Collected Map Cancel", buttons(row(borrowed, 0)));
        click(row(borrowed, 0), R.id.CardCollect);
        Reader collect = open(Reader.class);
        Intent collected = started;
        idleUntil(() -> view(collect, R.id.FooterCollected).getVisibility() == View.VISIBLE);
        click(collect, R.id.FooterCollected);
        ok();
        idleUntil(collect::isFinishing);
        assertEquals(6, last().get("REQUESTED_USER_STATUS").getAsInt());
        // The result goes back to Books, which started this Reader, rather than to Home.
        back(books, collect, collected);
        row = row(borrowed, 0);
        assertEquals(history("Requested to Olga", "Confirmed", 2, "Meet-up confirmed", 10, "Collected", 6) + "|Return",
                text(row, R.id.Request_state) + "|" + buttons(row));
        click(row, R.id.CardReturn);
        assertEquals(".activity.Rating true reader", rating());
    }

    @Test
    public void ownerTurnsTheScreenWhileTheMeetUpIsSent() throws Exception {
        lend();
        signIn(owner);
        // Issuer is started directly with the request number as its id extra, skipping Home and
        // the lists.
        ActivityController<Issuer> screen = Robolectric.buildActivity(Issuer.class, new Intent(app(), Issuer.class).putExtra("id", num)).setup();
        Issuer issuer = screen.get();
        idleUntil(() -> text(issuer, R.id.CFT_Name).equals("Ben"));
        click(issuer, R.id.FooterConfirm);
        View share = ((DialogFragment) issuer.getSupportFragmentManager().findFragmentByTag("shareDialog")).getView();
        ((EditText) view(share, R.id.dDateTime)).setText("Sat , 18 May 2030 10:00 AM");
        view(share, R.id.dConfirm).performClick();
        // The screen is recreated right after Confirm, while the send may still be running. The
        // test then waits for the toast and checks that status 2 still reached the server.
        screen.recreate();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(2, last().get("BOOK_USER_STATUS").getAsInt());
    }

    /** Each step as {who, status sent, buttons of the first list, buttons of the second list (null: not listed)}. */
    private static void walk(Fragment first, Fragment second, Runnable refresh, Object[][] steps) throws Exception {
        for (Object[] s : steps) {
            // Status 2 goes through meetUp() so the step carries meeting details. Every other
            // status is a plain step() by the given user.
            if ((int) s[1] == 2) meetUp(); else step((int) s[0], (int) s[1]);
            sync();
            refresh.run();
            // The "after <status>" message names the failing step. A null expectation only matches
            // a missing row, since buttons(null) concatenates as "null".
            assertEquals("after " + s[1], s[2] + "|" + s[3], buttons(row(first, 0)) + "|" + buttons(row(second, 0)));
        }
    }

    @Test
    public void ownerRowsShowTheButtonsOfEachStatus() throws Exception {
        lend();
        signIn(owner);
        sync();
        Home home = home();
        recivedRequests received = tab(home, recivedRequests.class, 2);
        sharedBooks shared = tab(books(home), sharedBooks.class, 2);
        assertEquals("Confirm Reject|null", buttons(row(received, 0)) + "|" + buttons(row(shared, 0)));
        walk(received, shared, () -> {
            pull(received);
            pull(shared);
        }, new Object[][]{{ownerId, 2, "Cancel", null}, {borrowerId, 10, "Issued Map Cancel", null},
                {ownerId, 5, "Received", "Received"}, {borrowerId, 6, "Received", "Received"},
                {borrowerId, 8, "Rate", "Rate"}, {ownerId, 8, "Delete", "Delete"}});
    }

    @Test
    public void borrowerRowsShowTheButtonsOfEachStatusAndTheBorrowedCountMatchesItsList() throws Exception {
        lend();
        signIn(borrower);
        sync();
        Home home = home();
        sendRequests sent = tab(home, sendRequests.class, 1);
        Books books = books(home);
        borrowedBooks borrowed = tab(books, borrowedBooks.class, 1);
        assertEquals("Cancel", buttons(row(sent, 0)));
        walk(sent, borrowed, () -> {
            pull(sent);
            // Leaving the borrowed tab and returning to it comes before reading tab 1's custom
            // view. The badge must read "1" exactly when the list shows a row, otherwise "0".
            tab(books, OwnBooks.class, 0);
            tab(books, borrowedBooks.class, 1);
            View badge = find(books.getWindow().getDecorView(), TabLayout.class).getTabAt(1).getCustomView();
            assertEquals(row(borrowed, 0) == null ? "0" : "1", text(badge, R.id.TabCount));
        }, new Object[][]{{ownerId, 2, "Meet-up Cancel", null}, {borrowerId, 10, "Collected Map Cancel", null},
                {ownerId, 5, "Collected Map Cancel", "Collected Map Cancel"}, {borrowerId, 6, "Return", "Return"},
                {ownerId, 8, "Rate", "Rate"}, {borrowerId, 8, "Delete", "Delete"}});
    }

    @Test
    public void theBorrowedCountMatchesItsListWhenTheBookCameBackBeforeTheOwnerMarkedItIssued() throws Exception {
        lend();
        meetUp();
        // The borrower takes steps 10, 6 and 8 without the owner's status 5 ever being stored. The
        // badge must still match what the borrowed list shows.
        step(borrowerId, 10);
        step(borrowerId, 6);
        step(borrowerId, 8);
        signIn(borrower);
        sync();
        Books books = books(home());
        borrowedBooks borrowed = tab(books, borrowedBooks.class, 1);
        tab(books, OwnBooks.class, 0);
        tab(books, borrowedBooks.class, 1);
        View badge = find(books.getWindow().getDecorView(), TabLayout.class).getTabAt(1).getCustomView();
        assertEquals(row(borrowed, 0) == null ? "0" : "1", text(badge, R.id.TabCount));
    }

    /** Reject or Cancel (confirmed), then Delete: the codes sent, the history line, the row gone for good. */
    private static void endThenDelete(Fragment list, int button, String side, int code, String first, String ended) {
        // Rejecting or cancelling asks for confirmation, so ok() follows the click.
        click(row(list, 0), button);
        ok();
        idleUntil(() -> "Delete".equals(buttons(row(list, 0))));
        // The side's latest status must equal code, and the history must end with the label at
        // that step's time. For example, code 3 with "Rejected" for the owner.
        assertEquals(code + " " + history(first, ended, code), last().get(side).getAsInt() + " " + text(row(list, 0), R.id.Request_state));
        // The progress bar must be hidden once the row has settled on Delete.
        assertEquals(View.GONE, view(list.getView(), R.id.progressBar).getVisibility());
        // A reference to the row's view is kept so it can be tapped again after it leaves the
        // list.
        View gone = row(list, 0);
        click(gone, R.id.CardDelete);
        ok();
        idleUntil(() -> row(list, 0) == null);
        click(gone, R.id.CardDelete);   // a tap on the row as it goes does nothing
        // Checked after the tap on the detached row, so the newest stored status for this side
        // must still be 12.
        assertEquals(12, last().get(side).getAsInt());
        // Pulling reloads from the server, so an empty list and the visible no_record view show
        // the delete held there too.
        pull(list);
        assertNull(row(list, 0));
        assertEquals(View.VISIBLE, view(list.getView(), R.id.no_record).getVisibility());
    }

    @Test
    public void ownerRejectsThenDeletesTheRequestAndItsRowGoes() throws Exception {
        lend();
        signIn(owner);
        sync();
        // The owner rejects from the received tab, and the reject is stored as 3 on the owner's
        // side.
        endThenDelete(tab(home(), recivedRequests.class, 2), R.id.CardReject, "BOOK_USER_STATUS", 3, "Request from Ben", "Rejected");
    }

    @Test
    public void borrowerCancelsThenDeletesTheRequestAndItsRowGoes() throws Exception {
        lend();
        signIn(borrower);
        sync();
        // The borrower cancels from the sent tab, and the cancel is stored as 4 on the borrower's
        // side.
        endThenDelete(tab(home(), sendRequests.class, 1), R.id.CardCancel, "REQUESTED_USER_STATUS", 4, "Requested to Olga", "Cancelled");
    }
}
