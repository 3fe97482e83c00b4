/*
 * Drives the app under Robolectric through four discovery flows: reading e-mail addresses from a
 * photographed business card, importing phone contacts, inviting by e-mail, and paging through
 * suggested people. Each test first builds its own members and connections through the app's
 * client. It then opens the dashboard as a signed-in user and clicks through dialogs and lists,
 * waiting on toasts and adapter counts because replies arrive from background tasks. The Contacts
 * provider feeds the contact import from its static rows, which a test sets before any screen
 * queries them. Card photos are drawn with AWT and written to the file the camera intent names, so
 * the scan screen has real text to read.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.fragment.PeopleYouMayKnowActivity;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/** Issue 8, jobs 4-7: scan a business card, import contacts, invite by e-mail, people you may know. */
public class DiscoverJobsTest extends AppTest {

    @Test
    public void scanningABusinessCardListsTheMembersWithItsEmails() throws Exception {
        // Each call to letters() advances the shared people counter, so the two addresses differ
        // from each other and from those made earlier in the run.
        String email = "card.owner." + letters() + "@example.com", stranger = "not.yet." + letters() + "@example.com";
        // Only the first address belongs to a member; the second is expected to get an invitation
        // instead.
        member("Cara Owner", email, phone());
        ScanBusinessCardActivity scan = scanScreen(dashboard(newAccount("Sam Scanner")));
        Intent camera = choose(scan, "Take Photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture must exist at the intent's output URI before the result is delivered, since
        // that file is the only place the photo can come from.
        picture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), email, stranger);
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        SearchConnectionsActivity found = follow(SearchConnectionsActivity.class);
        // Both addresses reach the search screen as one comma-joined extra, in the order they are
        // drawn on the card.
        assertEquals(email + "," + stranger, found.getIntent().getStringExtra("ScanEmail"));
        waitForToast("Invitation sent to " + stranger);
        ListView list = found.findViewById(R.id.lstConnection);
        // A null convertView makes the adapter build a fresh row, so the text checked reflects the
        // adapter's current data.
        String row = waitFor("the card's owner", () -> shown(list.getAdapter().getView(0, null, list)));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row, row.contains("Cara Owner") && row.contains(email) && row.contains("Swap"));
    }

    @Test
    public void scanningEndsWithoutAPictureOrAnAddressOrAMember() throws Exception {
        // One dashboard serves four runs of the scan screen, each ending the screen a different
        // way.
        DashboardActivity d = dashboard(newAccount("Tom Scanner"));
        ScanBusinessCardActivity scan = scanScreen(d);
        // Cancel starts no activity, so choose returns null here and the result is unused.
        choose(scan, "Cancel");
        assertTrue("Cancel closes the screen", scan.isFinishing());

        scan = scanScreen(d);
        Intent gallery = choose(scan, "Choose from Library");
        shadowOf(scan).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertTrue("no picture closes the screen", scan.isFinishing());

        scan = scanScreen(d);
        Intent camera = choose(scan, "Take Photo");
        // The card carries text but no address, so there is nothing to search for.
        picture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "Tom's plain card");
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        waitForToast("No Email Address Found");
        assertTrue(scan.isFinishing());

        // An address with no member still reaches the search screen, which invites it and then
        // finishes, since it has no rows to list.
        String nobody = "no.member." + letters() + "@example.com";
        scan = scanScreen(d);
        camera = choose(scan, "Take Photo");
        picture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), nobody);
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        SearchConnectionsActivity found = follow(SearchConnectionsActivity.class);
        waitForToast("Invitation sent to " + nobody);
        assertTrue("nobody to list closes the list", found.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheScanScreenIsRecreatedIsStillRead() throws Exception {
        String email = "card.again." + letters() + "@example.com";
        scanScreen(dashboard(newAccount("Ned Recreated")));
        @SuppressWarnings("unchecked")
        ActivityController<ScanBusinessCardActivity> c = (ActivityController<ScanBusinessCardActivity>) started.get(started.size() - 1);
        Intent camera = choose(c.get(), "Take Photo");
        picture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), email);
        c.recreate(); // Android may end the screen while the camera app is in front
        // After recreate, c.get() is the new instance, so the result lands on a screen that never
        // started the camera and must still know the photo's file.
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(email, follow(SearchConnectionsActivity.class).getIntent().getStringExtra("ScanEmail"));
    }

    @Test
    public void importingContactsOffersRequestsAndInvitesAndFilters() throws Exception {
        // Four fresh numbers: two belong to members made below, two to no one.
        String benPhone = phone(), catPhone = phone(), deePhone = phone(), evePhone = phone();
        JSONObject me = newAccount("Ivy Importer"), ben = member("Ben Member", "ben." + letters() + "@example.com", benPhone);
        connect(me, member("Cat Connected", "cat." + letters() + "@example.com", catPhone));
        // The phone book holds the local form while members registered with the international one,
        // so each match depends on the app relating the two.
        Contacts.rows = new String[][] { { "Ben Member", local(benPhone) }, { "Cat Connected", local(catPhone) },
                { "Dee Outside", local(deePhone) }, { "Eve Outside", local(evePhone) } };
        // Registering under the contacts authority routes the app's contact queries to
        // Contacts.query, which reads rows at call time.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        ImportContactActivity contacts = addContact(dashboard(me), R.id.btnContact, ImportContactActivity.class);
        ListView list = contacts.findViewById(R.id.lstConnection);
        waitFor("the contacts", () -> list.getAdapter().getCount() == 4);
        // Each row shows one of three states: a selected, visible button for a member to request,
        // no button for an existing connection, and a visible, unselected button for an invite.
        assertTrue("member: send request", action(list, 0).getVisibility() == View.VISIBLE && action(list, 0).isSelected());
        assertEquals("connection: nothing", View.GONE, action(list, 1).getVisibility());
        assertTrue("others: invite", action(list, 2).getVisibility() == View.VISIBLE && !action(list, 2).isSelected());
        assertNotEquals("a request and an invite look apart", colour(action(list, 0)), colour(action(list, 2)));
        // Reusing a row whose button was hidden checks that the adapter sets the button's
        // visibility again rather than keeping the recycled state.
        View recycled = list.getAdapter().getView(1, null, list); // a connection's row, without its button
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, recycled, list).findViewById(R.id.btnContactAction).getVisibility());

        // Sending the request hides the button and leaves a notification on the receiver's side
        // naming the sender.
        click(action(list, 0));
        waitForToast("Connection request sent to Ben Member");
        assertEquals(View.GONE, action(list, 0).getVisibility());
        assertEquals("Ivy Importer", notifications(ben).getJSONObject(0).getString("name"));

        // The first tap selects the invitable contacts, which are only the two outsiders; the
        // second tap sends the invitation.
        click(contacts, R.id.inviteView);
        assertEquals("(2 selected)", ((TextView) contacts.findViewById(R.id.txtSelectedNo)).getText().toString());
        click(contacts, R.id.inviteView);
        // The SMS intent lists the numbers in local form, each followed by a semicolon, in list
        // order.
        Intent sms = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(local(deePhone) + ";" + local(evePhone) + ";", sms.getStringExtra("address"));
        assertEquals(contacts.getString(R.string.invite_message), sms.getStringExtra("sms_body"));

        // The filter leaves one row, yet the invitation still covers the whole earlier selection.
        type(contacts, R.id.contactSearch, "eve");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shown(list.getAdapter().getView(0, null, list)).contains("Eve Outside"));
        click(contacts, R.id.inviteView);
        assertEquals("a selection the filter hides is invited too", local(deePhone) + ";" + local(evePhone) + ";",
                shadowOf(app()).getNextStartedActivity().getStringExtra("address"));
    }

    @Test
    public void importSearchesAfterAFailedServerCheckAndInviteWaitsForTheContacts() throws Exception {
        // A single contact with no member behind it; the list must fill even though no server
        // check succeeds.
        Contacts.rows = new String[][] { { "Wes Unchecked", local(phone()) } };
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        signIn(new JSONObject().put("name", "Nia Noid")); // a stored user without an id: the server check fails
        ImportContactActivity contacts = launch(ImportContactActivity.class);
        ListView list = contacts.findViewById(R.id.lstConnection);
        waitFor("the contact", () -> list.getAdapter().getCount() == 1);
        type(contacts, R.id.contactSearch, "wes");
        assertEquals(1, list.getAdapter().getCount());

        // With no active network the new screen is tapped straight after launch, before its
        // contacts load, so nothing is selected and the label keeps its initial text.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        contacts = launch(ImportContactActivity.class);
        click(contacts, R.id.inviteView);
        assertEquals("Invite All", ((TextView) contacts.findViewById(R.id.txtInviteAll)).getText().toString());
    }

    @Test
    public void noContactsSaysSoAndNoServerLeavesEveryoneToInvite() throws Exception {
        DashboardActivity d = dashboard(newAccount("Una Empty"));
        // An empty array gives a cursor with no rows, which the screen reports with its no-contact
        // error while hiding the invite bar.
        Contacts.rows = new String[0][];
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        ImportContactActivity contacts = addContact(d, R.id.btnContact, ImportContactActivity.class);
        waitForToast(contacts.getString(R.string.error_no_contact));
        assertEquals(View.GONE, contacts.findViewById(R.id.inviteView).getVisibility());

        // No new provider is built: query reads the static rows on every call, so the one
        // registered above now returns this row.
        Contacts.rows = new String[][] { { "Vic Member", "+447700900123" } };
        // Offline, no contact can be checked against the members, so each is offered an invite.
        offline();
        ListView list = addContact(d, R.id.btnContact, ImportContactActivity.class).findViewById(R.id.lstConnection);
        waitFor("the contact", () -> list.getAdapter().getCount() == 1);
        assertFalse("unchecked contacts are offered an invite", action(list, 0).isSelected());
    }

    @Test
    public void invitingByEmailShowsTheServersMessage() throws Exception {
        DashboardActivity d = dashboard(newAccount("Eva Inviter"));
        String friend = "friend." + letters() + "@example.com";
        sendInvite(d, friend);
        waitForToast("Invitation sent to " + friend);
    }

    @Test
    public void emailInviteNeedsANewValidAddressAndTheServer() throws Exception {
        DashboardActivity d = dashboard(newAccount("Gil Inviter"));
        // Empty and malformed addresses are refused with an alert carrying the matching string
        // resource.
        sendInvite(d, "");
        assertEquals(d.getString(R.string.error_field_required_email), alertText());
        sendInvite(d, "not-an-address");
        assertEquals(d.getString(R.string.error_invalid_email), alertText());
        // An address that already has an account comes back as a toast from the server's reply.
        String taken = newAccount("Hana Member").getString("email");
        sendInvite(d, taken);
        waitForToast(taken + " is already a member");
        offline();
        sendInvite(d, "friend." + letters() + "@example.com");
        waitForToast(d.getString(R.string.error_no_network));
    }

    @Test
    public void peopleYouMayKnowLoadsPagesAsTheListScrollsAndDismissOrRequestRemovesTheRow() throws Exception {
        JSONObject me = newAccount("Pia Paged"), fred = newAccount("Fred Mutual");
        connect(me, fred);
        // Eleven people share the one friend, one more than the ten the first page shows, so a
        // second page must load.
        JSONObject[] known = new JSONObject[11];
        for (int i = 0; i < known.length; i++) {
            known[i] = newAccount("Known Person" + (char) ('A' + i));
            connect(known[i], fred);
        }
        ListView list = suggestions(dashboard(me));
        // The first page holds ten suggestions plus a footer row, hence a count of 11.
        waitFor("the first page: ten and the footer", () -> list.getAdapter().getCount() == 11);
        // Selecting the footer's position brings it into view, which is what starts the next page.
        list.setSelection(10);
        waitFor("the second page", () -> list.getAdapter().getCount() > 11);
        // Row 10 is the eleventh person, 'A' + 10 = 'K', who can only have come from the second
        // page.
        assertEquals("Known PersonK", name(list, 10));

        // Dismissing the top row removes it, so the second person moves to position 0.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.imgNotInvite));
        waitForToast("Suggestion removed");
        assertEquals("Known PersonB", name(list, 0));
        // A request removes its row too and notifies the person asked, who is known[1].
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.imgSwap));
        waitForToast("Connection request sent to Known PersonB");
        assertEquals("Known PersonC", name(list, 0));
        assertEquals("Pia Paged", notifications(known[1]).getJSONObject(0).getString("name"));
        // The server's own first suggestion is now the third person, so both actions took effect
        // there and not only in the list.
        assertEquals("Known PersonC", new ServerAccess().GetPeopleYouMayKnow(me.getInt("id"), 0).getJSONObject("msg")
                .getJSONArray("suggestion_list").getJSONObject(0).getString("name"));
    }

    @Test
    public void aRefusedOrOfflineSuggestionActionKeepsTheRow() throws Exception {
        JSONObject me = newAccount("Rex Refused"), fred = newAccount("Fred Common"), kim = newAccount("Kim Known");
        connect(me, fred);
        connect(kim, fred);
        ListView list = suggestions(dashboard(me));
        waitFor("Kim suggested", () -> name(list, 0).equals("Kim Known"));
        // A pending request between the two already exists, so the swap is refused and the row
        // stays.
        request(kim, me);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.imgSwap));
        waitForToast("already pending");
        assertEquals("Kim Known", name(list, 0));
        // Offline, dismissing fails with the no-network toast and the row is kept.
        offline();
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.imgNotInvite));
        waitForToast(list.getContext().getString(R.string.error_no_network));
        assertEquals("Kim Known", name(list, 0));
    }

    @Test
    public void peopleYouMayKnowRefreshListsEachSuggestionOnceAndHidesItsLoader() throws Exception {
        JSONObject me = newAccount("Ray Refresh"), fred = newAccount("Fred Between");
        connect(me, fred);
        connect(newAccount("Lou Listed"), fred);
        DashboardActivity d = dashboard(me);
        ListView list = suggestions(d);
        waitFor("Lou suggested", () -> name(list, 0).equals("Lou Listed"));
        PeopleYouMayKnowActivity page = (PeopleYouMayKnowActivity) d.getFragmentManager().findFragmentById(R.id.content_frame);
        // Refreshing a loaded list must not append the same suggestions a second time.
        page.Refresh();
        View loader = page.getView().findViewById(R.id.viewRefreshLoading);
        waitFor("the refresh loader hidden", () -> loader.getVisibility() == View.GONE);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) { // the last row is the footer
            // HashSet.add returns false on a repeated id, which fails the assertion.
            assertTrue("each suggestion once", ids.add(((JSONObject) list.getAdapter().getItem(i)).getString("id")));
        }
        assertEquals("Lou Listed", name(list, 0));
    }

    @Test
    public void leavingPeopleYouMayKnowBeforeAReplyStopsItsLoaderWithoutACrash() throws Exception {
        JSONObject me = newAccount("Lea Leaving"), fred = newAccount("Fred Middle");
        connect(me, fred);
        connect(newAccount("Kim Kept"), fred);
        connect(newAccount("Kay Kept"), fred);
        DashboardActivity d = dashboard(me);
        List<Future<?>> tasks = new CopyOnWriteArrayList<>(); // the app's background tasks, kept to wait for their end
        // AsyncTask hands its executor a FutureTask, so the cast holds; the task still runs on the
        // real pool.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            tasks.add((Future<?>) r);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        });
        ShadowChoreographer.setPaused(true); // else the first load's loader keeps idle() busy for ever
        // The reply to that call is held until close(), so the page is left while its first load
        // is still waiting.
        AutoCloseable held = hold("client_get_people_you_may_know");
        suggestions(d);
        Fragment page = d.getFragmentManager().findFragmentById(R.id.content_frame);
        // Opening settings replaces the fragment; page keeps the old one so its loader can still
        // be checked.
        openPage(d, CommonUtilities.SETTINGS_INDEX);
        assertFalse("the first load's loader stops", looping(page));
        // The held reply is released only after the page is gone, so it arrives at a fragment that
        // is no longer shown.
        held.close();
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the frame held while paused
        // While a reply is held below, nothing idles the looper before the page is left, for the same reason.

        for (String call : new String[] { "client_send_connection_request", "client_remove_suggestion_request" }) {
            // Each pass holds the action's reply, leaves the page, then releases the reply and
            // waits for all background work before checking the old page's loader.
            ListView list = suggestions(d);
            waitFor("a suggestion", () -> list.getAdapter().getCount() > 1);
            page = d.getFragmentManager().findFragmentById(R.id.content_frame);
            held = hold(call);
            // performClick returns true only when a click listener ran, so the assertion shows the
            // action was handled.
            assertTrue(list.getAdapter().getView(0, null, list).findViewById(call.contains("send") ? R.id.imgSwap : R.id.imgNotInvite).performClick());
            openPage(d, CommonUtilities.SETTINGS_INDEX);
            held.close();
            tasksDone(tasks);
            assertFalse(call + ": the loader stops", looping(page));
        }
    }

    /** Waits for the tasks' end, then lets the main looper run what they posted. */
    static void tasksDone(List<Future<?>> tasks) {
        // Finished futures are not enough on their own: results they post reach the page through
        // the main looper, which idle() drains.
        waitFor("the background tasks' end", () -> tasks.stream().allMatch(Future::isDone));
        idle();
    }

    /** The phone's contacts: display name and number rows for CommonUtilities.getAllContacts. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; query iterates it, so it must
         * be set before any screen asks for contacts.
         */
        static String[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each row supplies exactly three
            // values, name, number and null, so a projection of any other width makes addRow
            // throw.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] r : rows) {
                c.addRow(new Object[] { r[0], r[1], null });
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; the provider only ever answers queries.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The signed-in user's dashboard, in touch mode as on a phone (else a list keeps its footer selected). */
    @Override
    DashboardActivity dashboard(JSONObject user) {
        // The user is stored before launch so the dashboard opens signed in.
        signIn(user);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        DashboardActivity d = launch(DashboardActivity.class);
        // The dashboard loads its lookup lists in the background; waiting for countries keeps
        // later screens from seeing them empty.
        waitFor("the lookup lists", () -> CommonUtilities.lstCountry.length() > 0);
        return d;
    }

    /** Menu → Invite (row 7, code 108), then the add-contact dialog's button, following the screen it starts. */
    <T extends Activity> T addContact(DashboardActivity d, int button, Class<T> screen) {
        openPage(d, 7);
        // The button chooses which of the dialog's paths to follow, and follow then returns the
        // screen it started.
        click(ShadowDialog.getLatestDialog().findViewById(button));
        return follow(screen);
    }

    ScanBusinessCardActivity scanScreen(DashboardActivity d) {
        return addContact(d, R.id.btnScanBusinessCard, ScanBusinessCardActivity.class);
    }

    /** Picks a choice of the scan screen's picture chooser; answers the last intent started for a result. */
    static Intent choose(ScanBusinessCardActivity scan, String choice) {
        // Choices are found by label, so the chooser's order does not matter; an absent label
        // gives index -1.
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(choice));
        // The next activity started for a result is null when the choice started nothing, as
        // Cancel does.
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * A photo of a card showing the lines in large plain text. The lines sit in the picture's top-left
     * quarter, which is what Robolectric keeps of a picture decoded at half size.
     */
    static void picture(Uri file, String... lines) throws Exception {
        // A white 1600 by 600 canvas with baselines at 100, 180, 260: up to three lines stay
        // inside the 800 by 300 top-left quarter, while a fourth, at 340, would fall outside it.
        BufferedImage img = new BufferedImage(1600, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1600, 600);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 100 + 80 * i);
        }
        g.dispose();
        File f = new File(file.getPath());
        // The camera's target folder may not exist yet; the write is asserted because ImageIO
        // returns false when no JPEG writer is found.
        f.getParentFile().mkdirs();
        assertTrue(ImageIO.write(img, "jpg", f));
    }

    static void sendInvite(DashboardActivity d, String email) {
        // Opens the invite menu, then the e-mail dialog, types the address and sends; callers
        // check the alert or toast that follows.
        openPage(d, 7);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnEmailInvite));
        Dialog box = ShadowDialog.getLatestDialog();
        ((TextView) box.findViewById(R.id.txtEmailInvite)).setText(email);
        click(box.findViewById(R.id.btnSend));
    }

    static ListView suggestions(DashboardActivity d) {
        openPage(d, CommonUtilities.PEOPLE_INDEX);
        // After openPage the suggestions list lives in the fragment placed in content_frame.
        return d.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.lstPeopleYouMayKnow);
    }

    static String name(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtUserName)).getText().toString();
    }

    static Button action(ListView list, int i) {
        return list.getAdapter().getView(i, null, list).findViewById(R.id.btnContactAction);
    }

    /** A member made through the app's client with the given e-mail and phone. */
    static JSONObject member(String name, String email, String phone) throws Exception {
        // Registers through the app's own client with fixed details; a Status other than "1" fails
        // the test and prints the whole reply.
        JSONObject reply = new ServerAccess().GetUserRegistration(email, name, "secret1", "United Kingdom", phone, 1,
                "01-02-1990", "London", 51.5074, -0.1278, "", "", "London", "", "SW1A 1AA");
        assertEquals(reply.toString(), "1", reply.getString("Status"));
        return reply.getJSONObject("msg");
    }

    /** A new UK mobile number, "+447700" and six digits. */
    static String phone() {
        // With the counter at 1 this gives "+447700910001"; 910000 + n keeps six digits while n is
        // below 90000.
        return "+447700" + (910000 + people.incrementAndGet());
    }

    /** The number as a phone book keeps it: "07700 9xxxxx". */
    static String local(String phone) {
        // For "+447700910001", substring(3, 7) is "7700" and substring(7) is "910001", giving
        // "07700 910001".
        return "0" + phone.substring(3, 7) + " " + phone.substring(7);
    }

    /** A new tag of four letters or more, none alike in upper and lower case, which reads back from a picture whatever test ran first. */
    static String letters() {
        StringBuilder b = new StringBuilder();
        // 1000 + n has four digits until n reaches 9000; with the counter at 5 the digits 1, 0, 0,
        // 5 pick d, a, a, g, giving "daag".
        for (char c : String.valueOf(1000 + people.incrementAndGet()).toCharArray()) {
            b.append("adefghmnty".charAt(c - '0'));
        }
        return b.toString();
    }
}
