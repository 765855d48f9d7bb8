package com.calritix.share_buddy.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.calritix.share_buddy.AppTestBase;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.activity.Home;
import com.calritix.share_buddy.activity.Splash;
import com.calritix.share_buddy.helper.Utility;
import com.calritix.share_buddy.utility.Data;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class AccountTest extends AppTestBase {

    /** A device always has an ANDROID_ID (Signup sends it); Robolectric's has none. */
    @Before
    public void giveTheDeviceAnId() {
        // A fixed id is enough, because the tests only need one to be present.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c2b9d4e63");
    }

    /** The screen the last click started, built from the Intent the app sent. */
    private static <T extends Activity> T next(Class<T> screen) {
        // getNextStartedActivity removes the Intent from the queue, so each start can be taken
        // once. If nothing was started, the null Intent throws here before the assertion.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured Intent keeps whatever extras the app put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types into the fields (id, text, id, text ...), then taps the button. */
    private static void fill(Activity a, int button, Object... idsAndTexts) {
        // Pairs are read two at a time. An odd count throws at the missing text, and an id that is
        // not an EditText throws ClassCastException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // The button is tapped even when no pairs are given, which is how the empty-form checks
        // run.
        a.findViewById(button).performClick();
    }

    /** Waits for the server's answer: a new screen, or a toast with that text. */
    private static void awaitScreen() {
        // peek rather than get leaves the Intent queued, so next can still check which screen it
        // is and build it.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared. An earlier toast with the same text doesn't count,
        // and null before any toast just keeps the wait going.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static String signInAnswer(String name, String password) throws Exception {
        // Asks the server directly and returns only the reply's Status, which these tests compare
        // with Success or Failed. The device's session is left untouched.
        return call("user/sign_in", "user_name", name, "user_pass", password, "is_mail", 1).get("Status").getAsString();
    }

    private static void homeDrawer(int item) {
        // A fresh Home is built on each call, and performIdentifierAction runs the drawer item's
        // handler as a tap would.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void signUpStoresTheUserAndOpensHomeSignedInWithTheNickname() {
        // Starting from Signin checks its link to Signup as well as Signup itself.
        Robolectric.buildActivity(Signin.class).setup().get().findViewById(R.id._signup).performClick();
        Signup signup = next(Signup.class);
        fill(signup, R.id._btn_continue, R.id.evName, "Asha Rao", R.id.evNickName, "asha", R.id.evEmail, "asha@example.com",
                R.id.evPhoneNumber, "9876500001", R.id.evPass, "bookworm1");
        awaitScreen();

        assertEquals("Success", Utility.Companion.getConstant(app(), "SIGN"));
        // The user id comes from the user saved on the device, and that id then looks up the
        // server's own record.
        JsonObject stored = server.user(Data.GetUserData(app()).USER_ID);
        assertEquals("asha@example.com", stored.get("USER_EMAIL_ID").getAsString());
        assertEquals("Asha Rao", stored.get("USER_FIRST_NAME").getAsString());
        Home home = next(Home.class);
        // The nickname sits in the drawer's header view, not in the activity layout.
        TextView nick = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.navName);
        assertEquals("asha", nick.getText().toString());
    }

    @Test
    public void signUpChecksEveryFieldAndShowsTheServersRefusal() throws Exception {
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        fill(signup, R.id._btn_continue);
        // An empty form puts an error on every field at once, not only on the first.
        assertEquals("Please Enter Your Name !", error(signup, R.id.evName));
        assertEquals("Please Enter Nick Name !", error(signup, R.id.evNickName));
        assertEquals("Please Enter E-Mail Id !", error(signup, R.id.evEmail));
        assertEquals("Please Enter Phone Number !", error(signup, R.id.evPhoneNumber));
        assertEquals(signup.getString(R.string.enter_n_digit_pass), error(signup, R.id.evPass));

        // The e-mail has no dot after the @ and the phone number has letters. The padded password
        // has seven characters between its spaces and still gets the length error.
        fill(signup, R.id._btn_continue, R.id.evName, "Ravi", R.id.evNickName, "ravi", R.id.evEmail, "ravi@example",
                R.id.evPhoneNumber, "98-ab", R.id.evPass, " 1234567 ");
        assertEquals("Please Enter valid E-Mail Id !", error(signup, R.id.evEmail));
        assertEquals("Please Enter valid PhoneNumber !", error(signup, R.id.evPhoneNumber));
        assertEquals(signup.getString(R.string.enter_n_digit_pass), error(signup, R.id.evPass));

        newUser("taken", "taken@example.com", "password1");
        // Name and nickname keep their earlier text, and only these three fields are replaced. The
        // e-mail now belongs to an account made through the server, so only the server can refuse
        // it.
        fill(signup, R.id._btn_continue, R.id.evEmail, "taken@example.com", R.id.evPhoneNumber, "9876500002",
                R.id.evPass, "password2");
        awaitToast("An account with that e-mail already exists");
        // A refusal starts no screen and leaves SIGN unset.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(Utility.Companion.getConstant(app(), "SIGN"));
    }

    @Test
    public void signInWithEmailAndPasswordOpensHome() throws Exception {
        newUser("bina", "bina@example.com", "password1");
        Signin signin = Robolectric.buildActivity(Signin.class).setup().get();
        // The spaces around the e-mail are deliberate: sign-in must still succeed with them.
        fill(signin, R.id.sign_in, R.id.user_name, " bina@example.com ", R.id.pass_txt, "password1");
        awaitScreen();
        // The latest dialog must already be dismissed by the time the next screen has started.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());

        assertEquals("Success", Utility.Companion.getConstant(app(), "SIGN"));
        assertEquals("bina", Data.GetUserData(app()).USER_NICKNAME);
        next(Home.class);
    }

    @Test
    public void signInTakesAnEmailOrPhoneAndAWrongPasswordStaysWithTheServersMessage() throws Exception {
        JsonObject user = JsonParser.parseString(newUser("chen", "chen@example.com", "password1")).getAsJsonObject();
        Signin signin = Robolectric.buildActivity(Signin.class).setup().get();
        // "chen" is neither an e-mail nor a phone number and "short" is too short, so both fields
        // get errors before any request is sent.
        fill(signin, R.id.sign_in, R.id.user_name, "chen", R.id.pass_txt, "short");
        assertEquals(signin.getString(R.string.enter_user_name), error(signin, R.id.user_name));
        assertEquals(signin.getString(R.string.enter_n_digit_pass), error(signin, R.id.pass_txt));

        fill(signin, R.id.sign_in, R.id.user_name, "chen@example.com", R.id.pass_txt, "password9");
        awaitToast("Wrong password");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // After a refused password the device is still signed out.
        assertFalse(Data.isSigned(app()));

        // The phone number is read from the server's record, so the same account signs in by
        // phone.
        fill(signin, R.id.sign_in, R.id.user_name, user.get("USER_PHONE_NUMBER").getAsString(), R.id.pass_txt, "password1");
        awaitScreen();
        assertTrue(Data.isSigned(app()));
        next(Home.class);
    }

    @Test
    public void logOutClearsTheSessionAndCachedFilesAndStartsOverSignedOut() throws Exception {
        signIn(newUser("dev", "dev@example.com", "password1"));
        // TERMS is saved beforehand, and the test later expects Splash to reach Home without a
        // terms step.
        Utility.Companion.saveConstant(app(), "TERMS", "Success");
        // One file is made in each cache folder (images, data and pic) so log-out has something to
        // delete in each; the three checks below expect all three folders under Data gone.
        assertTrue(new File(Utility.Companion.getPath(app(), "images", "cover.jpg")).createNewFile());
        Utility.Companion.saveFile(app(), "[]", "Subject");
        assertTrue(new File(Utility.Companion.getPath(app(), "pic", "me.jpg")).createNewFile());

        homeDrawer(R.id.nav_logout);
        assertFalse(Data.isSigned(app()));
        assertNull(Utility.Companion.getConstant(app(), "USER"));
        assertFalse(new File(app().getCacheDir(), "Data/images").exists());
        assertFalse(new File(app().getCacheDir(), "Data/data").exists());
        assertFalse(new File(app().getCacheDir(), "Data/pic").exists());

        // The overlay permission is granted before Splash is built, as in StartApp.
        shadowOf(app()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        Intent start = shadowOf(app()).peekNextStartedActivity();
        // Masking keeps other flags out of the comparison. Both NEW_TASK and CLEAR_TASK must be
        // set, so no earlier screen stays in the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                start.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        next(Splash.class);
        // Idling one second before expecting Home means Splash has to start it within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NavigationView drawer = next(Home.class).findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_sign_in).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_logout).isVisible());
        // Signed out, the header shows the app's name instead of a nickname.
        assertEquals("Share Buddy", ((TextView) drawer.getHeaderView(0).findViewById(R.id.navName)).getText().toString());
    }

    @Test
    public void forgotPasswordMailsACodeThenTheNewPasswordSignsInAndTheOldDoesNot() throws Exception {
        newUser("esi", "esi@example.com", "oldpassword");
        Robolectric.buildActivity(Signin.class).setup().get().findViewById(R.id.forgot).performClick();
        VerifyAccount verify = next(VerifyAccount.class);
        fill(verify, R.id.btVerify, R.id.evMail, "esi@example.com");
        awaitScreen();

        VerifyOtp otp = next(VerifyOtp.class);
        // Resend is tapped first, and its toast names the address the code went to.
        otp.findViewById(R.id._resend_otp).performClick();
        awaitToast("A code was sent to esi@example.com");
        fill(otp, R.id.btVerify, R.id.evOtp, server.otpFor("esi@example.com"));
        awaitScreen();

        ResetPwd reset = next(ResetPwd.class);
        fill(reset, R.id._btSave, R.id.evPass, "newpassword", R.id.evConfirm, "newpassword");
        awaitScreen();
        Signin signin = next(Signin.class);
        fill(signin, R.id.sign_in, R.id.user_name, "esi@example.com", R.id.pass_txt, "oldpassword");
        awaitToast("Wrong password");
        // Only the password is retyped. The e-mail stays in its field from the refused try.
        fill(signin, R.id.sign_in, R.id.pass_txt, "newpassword");
        awaitScreen();
        next(Home.class);
    }

    @Test
    public void forgotPasswordRefusesABadAddressAWrongCodeAndUnequalPasswords() throws Exception {
        newUser("fay", "fay@example.com", "password1");
        VerifyAccount verify = Robolectric.buildActivity(VerifyAccount.class).setup().get();
        fill(verify, R.id.btVerify, R.id.evMail, "fay@example");
        // A malformed address is refused by the screen itself with a toast, before any request.
        assertEquals(verify.getString(R.string.valid_mail_id), ShadowToast.getTextOfLatestToast());
        fill(verify, R.id.btVerify, R.id.evMail, "nobody@example.com");
        awaitToast("No account with the e-mail nobody@example.com");
        assertNull(shadowOf(app()).getNextStartedActivity());

        fill(verify, R.id.btVerify, R.id.evMail, "fay@example.com");
        awaitScreen();
        VerifyOtp otp = next(VerifyOtp.class);
        // Five digits get the local message. The wrong-code case below uses six, like the server's
        // codes.
        fill(otp, R.id.btVerify, R.id.evOtp, "12345");
        assertEquals("Enter a Valid Otp ", ShadowToast.getTextOfLatestToast());
        // Picks six digits that differ from the real code: 000000, or 111111 if the real code
        // happens to be 000000.
        String wrong = server.otpFor("fay@example.com").equals("000000") ? "111111" : "000000";
        fill(otp, R.id.btVerify, R.id.evOtp, wrong);
        awaitToast("Wrong code");
        assertNull(shadowOf(app()).getNextStartedActivity());

        fill(otp, R.id.btVerify, R.id.evOtp, server.otpFor("fay@example.com"));
        awaitScreen();
        ResetPwd reset = next(ResetPwd.class);
        fill(reset, R.id._btSave, R.id.evPass, "newpass1", R.id.evConfirm, "newpass2");
        assertEquals(reset.getString(R.string.not_maching_psw), ShadowToast.getTextOfLatestToast());
        fill(reset, R.id._btSave, R.id.evPass, "short", R.id.evConfirm, "short");
        assertEquals(reset.getString(R.string.enter_n_digit_pass), ShadowToast.getTextOfLatestToast());
        // Neither refused reset started a screen, and the old password still signs in on the
        // server.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("Success", signInAnswer("fay@example.com", "password1"));
    }

    @Test
    public void changePasswordFromTheDrawerReturnsHomeAndTheNewPasswordSignsIn() throws Exception {
        signIn(newUser("gil", "gil@example.com", "password1"));
        homeDrawer(R.id.nav_change_pass);
        ChangePwd change = next(ChangePwd.class);
        fill(change, R.id._btSave, R.id.evOldPass, "password1", R.id.evPass, "password2", R.id.evConfirm, "password2");
        awaitScreen();
        next(Home.class);
        // The new password is accepted and the old one refused, both checked on the server without
        // the device.
        assertEquals("Success", signInAnswer("gil@example.com", "password2"));
        assertEquals("Failed", signInAnswer("gil@example.com", "password1"));
    }

    @Test
    public void changePasswordRefusesUnequalNewPasswordsAndAWrongOldOne() throws Exception {
        signIn(newUser("hal", "hal@example.com", "password1"));
        ChangePwd change = Robolectric.buildActivity(ChangePwd.class).setup().get();
        // The new password and its confirmation differ, so the screen shows a toast and sends
        // nothing.
        fill(change, R.id._btSave, R.id.evOldPass, "password1", R.id.evPass, "password2", R.id.evConfirm, "password3");
        assertEquals(change.getString(R.string.not_maching_psw), ShadowToast.getTextOfLatestToast());
        // A too-short old password is flagged on its own field rather than by toast.
        fill(change, R.id._btSave, R.id.evOldPass, "short", R.id.evPass, "password2", R.id.evConfirm, "password2");
        assertEquals(change.getString(R.string.enter_n_digit_pass), error(change, R.id.evOldPass));

        // Only the old password is changed; the new pair stays equal from the line before, so only
        // the server can refuse.
        fill(change, R.id._btSave, R.id.evOldPass, "password9");
        awaitToast("The old password is wrong");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // After the refusal the original password still works.
        assertEquals("Success", signInAnswer("hal@example.com", "password1"));
    }
}
