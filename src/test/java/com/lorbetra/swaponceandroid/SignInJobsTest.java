/*
 * Tests the sign-in screens end to end against the test server: Facebook sign-in with a faked
 * profile, e-mail login, the forgotten-password dialog, registration with date pickers and place
 * search, optional info, logout and exit. Each test drives real activities by clicking and typing,
 * follows the activity started next, and then checks the user stored in preferences and the
 * accounts in server.store. Network loss is switched with offline and online. The Facebook
 * session, the profile system property and the AsyncTask executor override are shared state, so
 * finally blocks always reset them for later tests.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import swapserver.Store.Account;

/** Issue 6, jobs 2-8: Facebook, e-mail sign-in, forgotten password, registration, optional info, logout, exit. */
public class SignInJobsTest extends AppTest {


    // Job 2: a new Facebook user is sent to registration with its profile, which the sign-up then sends.
    @Test
    public void facebookNewUserIsSentToRegistrationAndSignsUpWithItsProfile() throws Exception {
        // The shared counter makes each run's ids and e-mails unique, so accounts never collide on
        // the shared server.
        String fbId = "fb" + people.incrementAndGet();
        String email = fbId + "@example.com";
        // A female profile is named Fay Book and born 07/15/1990, which the checks below rely on.
        facebookProfile(fbId, email, "female");
        try {
            SplashActivity splash = startScreen();
            click(splash, R.id.txtFacebook);
            RegisterActivity reg = follow(RegisterActivity.class);
            Intent in = reg.getIntent();
            // From 1 and IsFromFacebook mark the registration as started by Facebook.
            assertEquals(1, in.getIntExtra("From", 0));
            assertTrue(in.getBooleanExtra("IsFromFacebook", false));
            JSONObject data = new JSONObject(in.getStringExtra("Data"));
            assertEquals("Fay Book", data.getString("name"));
            assertEquals(email, data.getString("email"));
            // The profile's month/day/year birthday 07/15/1990 must arrive as day-month-year
            // 15-07-1990, and female as gender 2.
            assertEquals("15-07-1990", data.getString("dob"));
            assertEquals(2, data.getInt("gender"));
            assertEquals(1, data.getInt("country"));
            assertEquals("Fay Book", textOf(reg, R.id.name_editText));
            // The password field is hidden, since a Facebook sign-up sends none.
            assertEquals(View.GONE, reg.findViewById(R.id.passwordView).getVisibility());

            // Only the location and phone are still missing after the profile fills the rest.
            pickLocation(reg, "Baker");
            type(reg, R.id.phone_editText, "+447700900222");
            click(reg, R.id.signup_button);
            OptionalInfoActivity info = follow(OptionalInfoActivity.class);
            // The date button carries over the day part, 15, of the Facebook birthday.
            assertEquals("15", textOf(info, R.id.date_button));
            Account a = server.store.accountByFacebook(fbId);
            assertEquals(email, a.email);
            assertEquals("2", a.gender);
            assertEquals("15-07-1990", a.dob);
        } finally {
            // The profile is cleared even on failure so later tests see no Facebook user.
            facebookProfile(null, null, null);
        }
    }

    // Job 2: a known Facebook user is stored and reaches the dashboard; with no network it is told so.
    @Test
    public void knownFacebookUserReachesTheDashboardOrHearsOfNoNetwork() throws Exception {
        String fbId = "fb" + people.incrementAndGet();
        // The account is registered on the server first under fbId, so the app treats this
        // Facebook user as known.
        JSONObject reply = new ServerAccess().GetUserRegistration(fbId + "@example.com", "Finn Book", "",
                "United Kingdom", "+447700900333", 1, "01-01-1980", "London", 51.5, -0.12, fbId, "", "", "", "");
        facebookProfile(fbId, fbId + "@example.com", "male");
        try {
            SplashActivity splash = startScreen();
            // Going offline before the click makes the lookup fail, and nothing may be stored.
            offline();
            click(splash, R.id.txtFacebook);
            waitForToast(app().getString(R.string.error_no_network));
            assertEquals("", pref().getUserDetail());

            online();
            click(splash, R.id.txtFacebook);
            follow(DashboardActivity.class);
            // The stored id must equal the server's id from registration, showing the known
            // account was used rather than a new one.
            assertEquals(reply.getJSONObject("msg").getString("id"), storedUser().getString("id"));
        } finally {
            facebookProfile(null, null, null);
        }
    }

    // Job 2: when the profile request fails, the loader stops and the start screen stays.
    @Test
    public void aFailedFacebookProfileRequestStopsTheLoader() {
        SplashActivity splash = startScreen();
        // An OPENED Session with a null JSON argument is built by reflection; the test relies on
        // its profile request failing.
        Session.setActiveSession(ReflectionHelpers.callConstructor(Session.class,
                ClassParameter.from(SessionState.class, SessionState.OPENED), ClassParameter.from(JSONObject.class, null)));
        try {
            click(splash, R.id.txtFacebook);
            // Neither a spinning loader nor a finishing splash may remain after the failure.
            assertFalse(looping(splash));
            assertFalse(splash.isFinishing());
        } finally {
            Session.setActiveSession(null);
        }
    }

    // Job 3: right credentials store the user, send the GCM id and open the dashboard with the menu shown.
    @Test
    public void emailSignInOpensTheDashboardWithTheMenu() throws Exception {
        JSONObject user = newAccount("Lou Login");
        LoginActivity login = loginScreen();
        type(login, R.id.username_editText, user.getString("email"));
        // These tests sign in each newAccount with secret1.
        type(login, R.id.password_editText, "secret1");
        click(login, R.id.login_button);
        DashboardActivity dash = follow(DashboardActivity.class);
        assertEquals(user.getString("id"), storedUser().getString("id"));
        assertTrue(dash.findViewById(R.id.lstMenu).isShown());
        // The locally stored GCM id must be non-empty and match the server's, proving login sent
        // it.
        String gcm = pref().getRegistrationId();
        assertFalse(gcm.isEmpty());
        assertEquals(gcm, server.store.accounts.get(user.getInt("id")).gcm_id);
    }

    @Test
    public void emailSignInAlertsOnBadFieldsAndShowsRefusalsAndNoNetwork() throws Exception {
        JSONObject user = newAccount("Lou Wrong");
        LoginActivity login = loginScreen();
        // Empty fields alert for the e-mail first; a value without @ then alerts as invalid.
        click(login, R.id.login_button);
        assertEquals(app().getString(R.string.error_field_required_email), alertText());
        type(login, R.id.username_editText, "lou.example.com");
        type(login, R.id.password_editText, "secret1");
        click(login, R.id.login_button);
        assertEquals(app().getString(R.string.error_invalid_email), alertText());

        type(login, R.id.username_editText, user.getString("email"));
        type(login, R.id.password_editText, "wrong");
        click(login, R.id.login_button);
        // A wrong password is refused by the server and shown as a toast, not an alert.
        waitForToast("Invalid email address or password");
        offline();
        type(login, R.id.password_editText, "secret1");
        click(login, R.id.login_button);
        waitForToast(app().getString(R.string.error_no_network));
        // The offline attempt stores no user and leaves the login screen open.
        assertEquals("", pref().getUserDetail());
        assertFalse(login.isFinishing());
    }

    // Job 4: a known e-mail gets the server's message and the dialog closes.
    @Test
    public void forgottenPasswordSendsTheLinkAndClosesTheDialog() throws Exception {
        JSONObject user = newAccount("Pat Forgot");
        LoginActivity login = loginScreen();
        click(login, R.id.forgot_textView);
        // The latest dialog is the forgotten-password one opened by the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.forgotDialogemail_editText)).setText(user.getString("email"));
        click(dialog.findViewById(R.id.forgotDialogbtn_send));
        waitForToast("A password reset link has been sent to " + user.getString("email"));
        // Success closes the dialog; the refusal test below expects it to stay open.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgottenPasswordAlertsOnABadAddressAndShowsTheRefusal() {
        LoginActivity login = loginScreen();
        click(login, R.id.forgot_textView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView email = dialog.findViewById(R.id.forgotDialogemail_editText);
        email.setText("nobody");
        click(dialog.findViewById(R.id.forgotDialogbtn_send));
        assertEquals(app().getString(R.string.error_invalid_email), alertText());
        // A unique, well-formed address passes local checks and reaches the server, which knows no
        // such account.
        email.setText("nobody" + people.incrementAndGet() + "@example.com");
        click(dialog.findViewById(R.id.forgotDialogbtn_send));
        waitForToast("No account is registered with this email address");
        assertTrue(dialog.isShowing());
    }

    // Job 5: registration from the start, with the date pickers and a place picked from the search.
    @Test
    public void registrationStoresTheAccountAndGoesOnToOptionalInfo() throws Exception {
        SplashActivity splash = startScreen();
        click(splash, R.id.txtSignUP);
        RegisterActivity reg = follow(RegisterActivity.class);
        // A fresh address per run avoids the server's already-registered refusal.
        String email = "rita" + people.incrementAndGet() + "@example.com";
        type(reg, R.id.name_editText, "Rita Reg");
        type(reg, R.id.email_editText, email);
        type(reg, R.id.pass_editText, "secret1");
        // Each button opens a picker and keeps only its own field: day 5 from the first,
        // zero-based month 2 (March) from the second, year 1990 from the third, giving 05-03-1990.
        pickDate(R.id.date_button, reg, 2010, 0, 5);
        pickDate(R.id.month_button, reg, 2010, 2, 1);
        pickDate(R.id.year_button, reg, 1990, 0, 1);
        click(reg, R.id.female_button);
        pickLocation(reg, "Baker");
        // Picking a UK place fills the +44 phone code.
        assertEquals("+44", textOf(reg, R.id.phonecode_editText));
        type(reg, R.id.phone_editText, "+447700900111");
        click(reg, R.id.signup_button);
        follow(OptionalInfoActivity.class);

        Account a = server.store.accountByEmail(email);
        assertEquals(a.id, storedUser().getInt("id"));
        assertEquals("Rita Reg", a.name);
        assertEquals("05-03-1990", a.dob);
        assertEquals("2", a.gender);
        assertEquals("United Kingdom", a.country_name);
        assertEquals("London", a.town_city);
        assertEquals("Baker Street", a.approx_location);
        assertEquals("Baker Street", server.store.cardsOf(a.id).get(0).approx_location);
        assertEquals(51.5237, a.approx_latitude, 1e-6);
        assertEquals("+447700900111", a.phone);
        assertEquals(pref().getRegistrationId(), a.gcm_id);
        // The card keeps the number without its code: +447700900111 is stored as 7700900111.
        assertEquals("7700900111", server.store.cardsOf(a.id).get(0).contact_numbers.get(0).number);
    }

    @Test
    public void registrationAlertsOnMissingFieldsAndShowsTheServersRefusalAndNoNetwork() throws Exception {
        JSONObject taken = newAccount("Tess Taken");
        SplashActivity splash = startScreen();
        click(splash, R.id.txtSignUP);
        RegisterActivity reg = follow(RegisterActivity.class);
        // With everything empty, the full-name alert comes first.
        click(reg, R.id.signup_button);
        assertEquals(app().getString(R.string.error_field_required_full_name), alertText());
        type(reg, R.id.name_editText, "Tess Again");
        type(reg, R.id.email_editText, taken.getString("email"));
        type(reg, R.id.pass_editText, "secret1");
        type(reg, R.id.phone_editText, "+447700900444");
        click(reg, R.id.signup_button);
        // All other fields are filled, so the missing location is what gets alerted.
        assertEquals(app().getString(R.string.error_field_required_location), alertText());

        pickLocation(reg, "Baker");
        type(reg, R.id.phone_editText, "+447700900444");
        click(reg, R.id.signup_button);
        // The taken e-mail passes local checks and is refused by the server.
        waitForToast("This email address is already registered");
        offline();
        // A fresh address while offline leaves the network as the only thing that can stop the
        // sign-up.
        type(reg, R.id.email_editText, "tess" + people.incrementAndGet() + "@example.com");
        click(reg, R.id.signup_button);
        waitForToast(app().getString(R.string.error_no_network));
        assertFalse(reg.isFinishing());
        assertEquals("", pref().getUserDetail());
    }

    // Job 5: a new place search changes the rows only as it redraws them, so until then the list and its adapter agree.
    @Test
    public void placeSearchSwapsItsRowsOnlyAsItRedrawsThem() throws Exception {
        SearchLocationActivity search = launch(SearchLocationActivity.class);
        ListView list = search.findViewById(R.id.lstLocation);
        type(search, R.id.txtSearchLocation, "London");
        // London gives two predictions, so a later change in count is visible.
        waitFor("two predictions", () -> list.getCount() == 2);
        CountDownLatch searched = new CountDownLatch(1);
        // Search tasks now run at once on the calling thread, and the latch opens after the Paris
        // search has run.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            r.run();
            searched.countDown();
        });
        try {
            type(search, R.id.txtSearchLocation, "Paris");
            assertTrue(searched.await(20, TimeUnit.SECONDS));
            // Right after the search runs, the list's count must still match its adapter's, so
            // rows are swapped only when redrawn.
            assertEquals(list.getCount(), list.getAdapter().getCount());
        } finally {
            // The executor override is removed even on failure so later tests run tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // After redrawing, the single Paris prediction replaces both London rows.
        waitFor("the new prediction", () -> list.getCount() == 1 && list.getAdapter().getItem(0).toString().startsWith("Rue de Rivoli"));
    }

    // Job 6: confirming a date of birth and gender saves them and opens the dashboard.
    @Test
    public void optionalInfoSavesTheDateOfBirthAndOpensTheDashboard() throws Exception {
        JSONObject user = signIn(newAccount("Olga Optional"));
        OptionalInfoActivity info = launch(OptionalInfoActivity.class, afterRegistration(null));
        // Day 10, zero-based month 5 (June) and year 1985 give 10-6-1985: the month is stored
        // unpadded here, unlike registration's 05-03-1990.
        pickDate(R.id.date_button, info, 2010, 0, 10);
        pickDate(R.id.month_button, info, 2010, 5, 1);
        pickDate(R.id.year_button, info, 1985, 0, 1);
        click(info, R.id.female_button);
        click(info, R.id.btnConfirm);
        follow(DashboardActivity.class);
        Account a = server.store.accounts.get(user.getInt("id"));
        assertEquals("10-6-1985", a.dob);
        assertEquals("2", a.gender);
    }

    @Test
    public void optionalInfoAlertsUnderTwelveAndSkipOpensTheDashboard() throws Exception {
        JSONObject user = signIn(newAccount("Young Face"));
        Calendar c = Calendar.getInstance();
        // A birth date eleven years ago is under twelve, which must be refused.
        c.add(Calendar.YEAR, -11);
        JSONObject data = new JSONObject().put("dob", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime()))
                .put("gender", 2);
        OptionalInfoActivity info = launch(OptionalInfoActivity.class, afterRegistration(data));
        click(info, R.id.btnConfirm);
        assertEquals(app().getString(R.string.error_field_valid_age), alertText());
        click(info, R.id.txtSkip);
        follow(DashboardActivity.class);
        // Skip leaves the account's date of birth as it was, which the test expects to be
        // 01-02-1990.
        assertEquals("01-02-1990", server.store.accounts.get(user.getInt("id")).dob);
    }

    // Job 7: the menu's Logout row clears the GCM id on the server and the stored user, and Splash shows.
    @Test
    public void logoutFromTheMenuClearsTheGcmIdAndShowsTheStart() throws Exception {
        JSONObject user = signedInWithGcm("Max Menu");
        DashboardActivity dash = dashboard();
        ListView menu = dash.findViewById(R.id.lstMenu);
        // Menu row 8 is Logout, given as both position and id.
        menu.performItemClick(null, 8, 8);
        yes();
        SplashActivity splash = follow(SplashActivity.class);
        // A visible socialView shows the start screen stayed instead of forwarding a signed-in
        // user.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.socialView).getVisibility());
        assertEquals("", pref().getUserDetail());
        // The logout must clear the server's GCM id as well as the stored user.
        assertEquals("", server.store.accounts.get(user.getInt("id")).gcm_id);
    }

    // The settings button logs out too; with no network the user is still signed out here.
    @Test
    public void logoutFromSettingsWorksAndWithNoNetworkStillSignsOutHere() throws Exception {
        JSONObject user = signedInWithGcm("Sid Settings");
        DashboardActivity dash = dashboard();
        ((ListView) dash.findViewById(R.id.lstMenu)).performItemClick(null, 6, 6);
        idle();
        click(dash, R.id.btnLogout);
        yes();
        follow(SplashActivity.class);
        assertEquals("", server.store.accounts.get(user.getInt("id")).gcm_id);

        signIn(user);
        // Signing in again on the server sets gcm-kept, so the offline logout can be seen leaving
        // it untouched.
        new ServerAccess().GetAuthenticate(user.getString("email"), "secret1", "gcm-kept");
        dash = dashboard();
        ((ListView) dash.findViewById(R.id.lstMenu)).performItemClick(null, 6, 6);
        idle();
        offline();
        click(dash, R.id.btnLogout);
        yes();
        // Offline, the user is still signed out locally after the toast, while the server keeps
        // gcm-kept.
        waitForToast(app().getString(R.string.error_no_network));
        follow(SplashActivity.class);
        assertEquals("", pref().getUserDetail());
        assertEquals("gcm-kept", server.store.accounts.get(user.getInt("id")).gcm_id);
    }

    // Job 8: Back on the dashboard asks; No stays, Yes finishes.
    @Test
    public void backOnTheDashboardAsksAndYesFinishes() throws Exception {
        signIn(newAccount("Eve Exit"));
        DashboardActivity dash = dashboard();
        dash.onBackPressed();
        assertEquals("Are you sure you want to exit?", alertText());
        // No keeps the dashboard open; the second back press then confirms with Yes.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dash.isFinishing());
        dash.onBackPressed();
        yes();
        assertTrue(dash.isFinishing());
    }

    // ---- helpers

    /** The start screen with no stored user, once its lookup lists have loaded. */
    SplashActivity startScreen() {
        // With no stored user, the splash stays on the start screen.
        SplashActivity splash = launch(SplashActivity.class);
        waitForLookups();
        return splash;
    }

    LoginActivity loginScreen() {
        // txtLorbeTra leads from the start screen to e-mail login.
        click(startScreen(), R.id.txtLorbeTra);
        return follow(LoginActivity.class);
    }

    /** The dashboard as the start opens it for the stored user, once its lookups have loaded. */
    DashboardActivity dashboard() {
        // With a user stored, launching the splash forwards to the dashboard.
        launch(SplashActivity.class);
        DashboardActivity dash = follow(DashboardActivity.class);
        waitForLookups();
        return dash;
    }

    static void waitForLookups() {
        // The lookup lists count as loaded after six broadcasts; clearing afterwards makes each
        // later wait count only new ones.
        waitFor("the lookup lists", () -> shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> CommonUtilities.broadcastName.equals(i.getAction())).count() >= 6);
        shadowOf(app()).clearBroadcastIntents();
    }

    static JSONObject storedUser() throws Exception {
        return new JSONObject(pref().getUserDetail());
    }

    static String textOf(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A signed-in account whose sign-in left a GCM id on the server. */
    static JSONObject signedInWithGcm(String name) throws Exception {
        JSONObject user = newAccount(name);
        // A server-side sign-in sets the GCM id, which is checked before the user is stored
        // locally.
        new ServerAccess().GetAuthenticate(user.getString("email"), "secret1", "gcm-" + name);
        assertEquals("gcm-" + name, server.store.accounts.get(user.getInt("id")).gcm_id);
        return signIn(user);
    }

    static Intent afterRegistration(JSONObject facebookData) {
        // LOGIN_INDEX mimics arriving from registration; Facebook data is optional.
        Intent i = new Intent(app(), OptionalInfoActivity.class).putExtra("index", CommonUtilities.LOGIN_INDEX);
        if (facebookData != null) {
            i.putExtra("IsFromFacebook", true).putExtra("Data", facebookData.toString());
        }
        return i;
    }

    static void yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps the date, month or year button and sets its picker. */
    static void pickDate(int button, android.app.Activity a, int year, int month, int day) {
        // The picker is set and confirmed with its positive button, as a user would.
        click(a, button);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Touches the location field, searches for text in SearchLocationActivity and hands its pick back. */
    void pickLocation(RegisterActivity reg, String text) {
        // The location field reacts to a touch, so an ACTION_UP is dispatched instead of a click.
        reg.findViewById(R.id.txtLocation).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        SearchLocationActivity search = follow(SearchLocationActivity.class);
        type(search, R.id.txtSearchLocation, text);
        ListView list = search.findViewById(R.id.lstLocation);
        // Wait until the first prediction contains the searched text.
        waitFor("place predictions", () -> list.getAdapter().getCount() > 0
                && list.getAdapter().getItem(0).toString().contains(text));
        list.performItemClick(null, 0, 0);
        waitFor("the picked place", search::isFinishing);
        // The search's result is delivered to the registration screen by hand, with the code and
        // data it finished with.
        shadowOf(reg).receiveResult(search.getIntent(), shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        idle();
        // A non-empty field proves the pick was taken.
        assertNotEquals("", textOf(reg, R.id.txtLocation));
    }

    static void facebookProfile(String id, String email, String gender) {
        // Any active session is cleared first, so each call starts without one.
        Session.setActiveSession(null);
        if (id == null) {
            // A null id removes the fake profile altogether.
            System.clearProperty("swaponce.facebook.profile");
            return;
        }
        // The profile JSON names the user Finn for male and Fay for any other gender, with surname
        // Book.
        System.setProperty("swaponce.facebook.profile", "{\"id\":\"" + id + "\",\"first_name\":\""
                + (gender.equals("male") ? "Finn" : "Fay") + "\",\"last_name\":\"Book\",\"email\":\"" + email
                + "\",\"birthday\":\"07/15/1990\",\"gender\":\"" + gender
                + "\",\"location\":{\"name\":\"London, United Kingdom\"}}");
    }

    // The menu scrolls freely over its highlighted row: binding that row again doesn't pull the list back.
    @Test
    public void theMenuScrollsBackOverItsHighlightedRowWithoutJumping() throws Exception {
        signIn(newAccount("Sal Scroll"));
        DashboardActivity dash = launch(DashboardActivity.class);
        // each of the six lookup replies sets the menu's list afresh: all are in before the scroll
        waitFor("the lookup replies", () -> shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> CommonUtilities.INITVALUEUPDATED.equals(i.getStringExtra("Status"))).count() == 6);
        idle();
        ListView menu = dash.findViewById(R.id.lstMenu);
        int row = menu.getChildAt(0).getHeight();
        // With rows 100 px high this scrolls 150 px, moving the first row fully off the top.
        menu.scrollListBy(row + row / 2); // the highlighted first row leaves at the top
        idle();
        // Scrolling back 100 px leaves the first row half visible, its top at -50.
        menu.scrollListBy(-row); // and comes back halfway
        int top = menu.getChildAt(0).getTop();
        menu.requestLayout(); // the screen's next layout
        idle();
        assertEquals(0, menu.getFirstVisiblePosition());
        // After the relayout, row 0 must still be first and its top unchanged, at -50 in that
        // example.
        assertEquals(top, menu.getChildAt(0).getTop());
    }
}
