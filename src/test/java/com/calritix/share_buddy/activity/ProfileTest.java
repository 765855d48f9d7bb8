/*
 * Tests the profile and settings screens under Robolectric against the AppTestBase server,
 * reaching them mostly from Home's drawer. The profile test fills each field key by key, picks a
 * gender in the selector dialog and a country in the code picker, and runs a picture through the
 * crop activity. It then saves from the toolbar and checks the server record, the locally stored
 * user, and Home's header and cached picture. Other tests check that back is refused while names
 * are empty, and cover the settings GPS radius and cache clearing. These use a neighbour placed
 * some tens of km away, so the radius decides whether that neighbour's book is counted.
 */
package com.calritix.share_buddy.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.Dialogs.SelectorDialog;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.service.FetchData;
import com.calritix.share_buddy.utility.Data;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class ProfileTest extends AppTestBase {

    /** Types into a field key by key, as a keyboard does. */
    private static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        // Clearing first and then appending one char at a time makes any text watcher run once per
        // key; the Settings tests rely on this to see GPS_RADIUS stored as it is edited.
        field.getText().clear();
        for (char c : text.toCharArray()) field.getText().append(c);
    }

    private static Home home(Intent intent) {
        // The Intent may be one that another screen started, so extras it carries reach Home.
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Opens a Home drawer entry and returns the screen it starts, built from the Intent Home sent. */
    private static <T extends Activity> T fromDrawer(int entry, Class<T> screen) {
        Home home = home(new Intent(app(), Home.class));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        // The drawer tap started the screen. Its Intent is checked for the expected class and then
        // used to build the screen, keeping whatever Home put in it.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static String badge(Home home) {
        // Badge of the first, all-books tab; it reads empty while hidden.
        TextView count = ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabAt(0).getCustomView().findViewById(R.id.TabCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Hands the crop stand-in the picked image and returns what it gives back to the screen that started it. */
    private static Intent pickAndCrop(ShadowActivity.IntentForResult cropStart) throws Exception {
        // The crop activity is built from the Intent Profile started for a result; it first asks
        // for a picture with ACTION_GET_CONTENT.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropStart.intent).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app().getCacheDir(), "photo.png");
        // A solid blue 120x80 PNG is written to the cache dir and returned as the pick result
        // through a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop activity must end with RESULT_OK; its result Intent is what Profile receives as
        // the crop result.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    private static byte[] served(String url) throws Exception {
        // Reads the bytes served at the URL, to show the server really serves the saved picture.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void profileEditedFromTheDrawerIsSavedAndHomeShowsIt() throws Exception {
        int me = userIdOf(signIn(newUser("Lena", "lena@profile.test", "pw")));
        Profile profile = fromDrawer(R.id.nav_profile, Profile.class);

        type(profile, R.id.name_1, "Helena");
        type(profile, R.id.name_2, "Berg");
        type(profile, R.id.nick_name, "Leni");
        type(profile, R.id.age, "34");
        // Gender opens a SelectorDialog tagged SelectorDialog. Its list is measured and laid out
        // by hand at 480x800 so that rows exist as children to click.
        profile.findViewById(R.id.gender).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectorDialog genders = (SelectorDialog) profile.getSupportFragmentManager().findFragmentByTag("SelectorDialog");
        RecyclerView list = genders.getView().findViewById(R.id.mRecycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row 1 reads Female; picking it fills the gender field, and the server later stores
        // gender 2.
        assertEquals("Female", ((TextView) list.getChildAt(1).findViewById(R.id.language_title)).getText().toString());
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Female", ((EditText) profile.findViewById(R.id.gender)).getText().toString());

        ((TabLayout) profile.findViewById(R.id.tablayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ((CountryCodePicker) profile.findViewById(R.id.ccp)).setCountryForNameCode("GB");
        assertEquals("+44", ((TextView) profile.findViewById(R.id.phone_code)).getText().toString());
        type(profile, R.id.phone_number, "7700900123");
        type(profile, R.id.email, "helena@profile.test");
        type(profile, R.id.address, "1 Quay Street");
        type(profile, R.id.location, "Harbour");
        type(profile, R.id.landmark, "Blue door");

        // Storage and camera permissions are granted first, so the ImagePick tap goes on to start
        // the crop activity for a result.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        profile.findViewById(R.id.ImagePick).performClick();
        ShadowActivity.IntentForResult cropStart = shadowOf(profile).getNextStartedActivityForResult();
        // The crop result is handed back to Profile as the answer to the request it started.
        shadowOf(profile).receiveResult(cropStart.intent, Activity.RESULT_OK, pickAndCrop(cropStart));

        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // Saving is complete once the locally stored user has the new nickname; only then is the
        // server record read.
        idleUntil(() -> "Leni".equals(Data.GetUserData(app()).getUSER_NICKNAME()));
        JsonObject saved = server.user(me);
        // USER_IMAGE is the name the server gave the uploaded picture, and PATH plus that name is
        // where it is served.
        String image = saved.get("USER_IMAGE").getAsString();
        assertEquals("Helena Berg", saved.get("USER_FIRST_NAME").getAsString() + " " + saved.get("USER_LAST_NAME").getAsString());
        assertEquals(34, saved.get("USER_AGE").getAsInt());
        assertEquals(2, saved.get("USER_GENDER").getAsInt());
        assertEquals(44, saved.get("USER_COUNTRY").getAsInt());
        assertEquals("7700900123 helena@profile.test 1 Quay Street Harbour Blue door", String.join(" ",
                saved.get("USER_PHONE_NUMBER").getAsString(), saved.get("USER_EMAIL_ID").getAsString(),
                saved.get("USER_ADDRESS").getAsString(), saved.get("USER_LOCATION").getAsString(),
                saved.get("USER_LANDMARK").getAsString()));
        // The local user record carries the same image name as the server.
        assertEquals(image, Data.GetUserData(app()).getUSER_IMAGE());
        byte[] picture = served(saved.get("PATH").getAsString() + image);
        assertTrue(picture.length > 0);

        // Back with both names filled starts Home. The Home built from that Intent shows the new
        // nickname and caches the served picture byte for byte.
        profile.onBackPressed();
        Home home = home(shadowOf(app()).getNextStartedActivity());
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Leni", ((TextView) header.findViewById(R.id.navName)).getText().toString());
        File cached = new File(Utility.Companion.getPath(app(), "pic", image));
        idleUntil(() -> cached.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void backIsRefusedUntilFirstNameAndNicknameAreFilled() throws Exception {
        // A user made through user/update with id 0 and only an email and password has no first
        // name or nickname.
        signIn(call("user/update", "user_id", 0, "email_id", "nameless@profile.test", "pass_wd", "pw").get("Data").getAsString());
        Profile profile = Robolectric.buildActivity(Profile.class, new Intent(app(), Profile.class)).setup().get();
        // Each refused back shows the message for the first missing name and starts nothing.
        profile.onBackPressed();
        assertEquals(profile.getString(R.string.enter_user_name), ShadowToast.getTextOfLatestToast());
        type(profile, R.id.name_1, "Noor");
        profile.onBackPressed();
        assertEquals(profile.getString(R.string.enter_nick_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(profile.isFinishing());
        type(profile, R.id.nick_name, "Nono");
        // With both names set, back starts Home and finishes Profile.
        profile.onBackPressed();
        assertEquals(Home.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    /** Signs in a user at (lat, 8.0) whose neighbour, about 45 km east, lends one book. */
    private static void signInWithBookAt45Km(String name, double lat) throws Exception {
        int me = userIdOf(newUser(name, name + "@settings.test", "pw"));
        int neighbour = userIdOf(newUser(name + "s", name + "s@settings.test", "pw"));
        // A 0.6 degree longitude gap at latitude 47 is 0.6 × 111.3 × cos 47° ≈ 45.5 km. The tests
        // only need the gap to fall between 10 and 100 km.
        call("user/update", "user_id", neighbour, "latitude", lat, "longitude", 8.6);
        // Gives the neighbour one book, Faust, with status 1.
        call("book/update", "user_id", neighbour, "Book_id", 0, "book_name", "Faust", "status", 1);
        // The signed-in user's own position is the one that distances are measured from.
        signIn(call("user/update", "user_id", me, "latitude", lat, "longitude", 8.0).get("Data").getAsString());
    }

    @Test
    public void settingsFilterBooksByRadiusClearTheCacheAndReturnHome() throws Exception {
        signInWithBookAt45Km("Kai", 47.0);
        // One run of the sync service writes the data/Question file; the test waits for it and
        // then stops the service.
        ServiceController<FetchData> sync = Robolectric.buildService(FetchData.class).create();
        File question = new File(Utility.Companion.getPath(app(), "data", "Question"));
        idleUntil(question::exists);
        sync.destroy();
        // One-byte files are placed in images and pic, so clearing the cache has files to remove
        // in every folder it covers.
        File cover = new File(Utility.Companion.getPath(app(), "images", "cover.jpg"));
        File picture = new File(Utility.Companion.getPath(app(), "pic", "dp.jpg"));
        Files.write(cover.toPath(), new byte[]{1});
        Files.write(picture.toPath(), new byte[]{1});
        Settings settings = fromDrawer(R.id.nav_settings, Settings.class);

        ((Switch) settings.findViewById(R.id.GpsSwitch)).performClick();
        // Switching GPS on stores YES and shows the radius row; typing 100 then stores 100 as it
        // is typed.
        assertEquals("YES", Utility.Companion.getConstant(app(), "GPS_CHECK"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.SettingGpsRadius).getVisibility());
        type(settings, R.id.GpsRadiusEdit, "100");
        assertEquals("100", Utility.Companion.getConstant(app(), "GPS_RADIUS"));
        settings.findViewById(R.id.SettingCatch).performClick();
        // The cache row deletes the Question file and the cover and picture files.
        assertFalse(question.exists() || cover.exists() || picture.exists());

        settings.onBackPressed();
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(Home.class.getName(), back.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        Home home = home(back);
        // Home counts only books within 100 km, so the neighbour's book, about 45 km away, gives a
        // badge of 1.
        idleUntil(() -> !badge(home).isEmpty());
        assertEquals("1", badge(home));

        // The next sync brings the reference lists back.
        sync = Robolectric.buildService(FetchData.class).create();
        idleUntil(question::exists);
        sync.destroy();
    }

    @Test
    public void radiusRowFollowsTheSwitchAndTheStoredRadiusIsTheEditedText() throws Exception {
        signInWithBookAt45Km("Ada", -33.0);
        // A fresh Settings shows the switch off, the radius row hidden and 50 in the field, yet
        // stores no GPS_RADIUS, so 50 is only the shown default.
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app(), Settings.class)).setup().get();
        Switch gps = settings.findViewById(R.id.GpsSwitch);
        assertFalse(gps.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.SettingGpsRadius).getVisibility());
        assertEquals("50", ((EditText) settings.findViewById(R.id.GpsRadiusEdit)).getText().toString());
        assertNull(Utility.Companion.getConstant(app(), "GPS_RADIUS"));

        gps.performClick();
        type(settings, R.id.GpsRadiusEdit, "100");
        ((EditText) settings.findViewById(R.id.GpsRadiusEdit)).getText().delete(2, 3);
        assertEquals("10", Utility.Companion.getConstant(app(), "GPS_RADIUS"));

        // A new Settings restores the switch, the visible row and 10 from what was stored.
        settings = Robolectric.buildActivity(Settings.class, new Intent(app(), Settings.class)).setup().get();
        gps = settings.findViewById(R.id.GpsSwitch);
        assertTrue(gps.isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.SettingGpsRadius).getVisibility());
        assertEquals("10", ((EditText) settings.findViewById(R.id.GpsRadiusEdit)).getText().toString());
        // The books tab asks for books within 10 km: the neighbour's is 45 km away.
        Home home = home(new Intent(app(), Home.class));
        // Waiting for ServerPath to be stored gives Home's loading time to run before the empty
        // badge is checked.
        idleUntil(() -> Utility.Companion.getConstant(app(), "ServerPath") != null);
        assertEquals("", badge(home));

        // Switching off stores NO and hides the radius row.
        gps.performClick();
        assertEquals("NO", Utility.Companion.getConstant(app(), "GPS_CHECK"));
        assertEquals(View.GONE, settings.findViewById(R.id.SettingGpsRadius).getVisibility());
    }
}
