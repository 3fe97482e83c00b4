/*
 * Drives the dashboard's map, recommendation and settings pages, and the content page, by tapping
 * real views, then checks the results both on screen and on the server through ServerAccess.
 * dashboard() taps a sliding-menu row only after the menu and CommonUtilities.lstAccountType have
 * loaded. settle(), tap() and pick() deal with spinner layout, queued detail loads and overlays on
 * the recommendation screen. Settings and content tests pause the choreographer so a loader's
 * animation cannot keep idle() busy; they hold a server reply, leave the screen, then check that
 * the loader stopped. The last test wraps the server's page handler to record which page keys a
 * recreated ContentActivity asks for.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import swapserver.SwapServer;

/**
 * Each test signs in a fresh account, and the accounts it connects to are also created inside the
 * test, so no state is shared between tests.
 */
public class MapRecommendSettingsJobsTest extends AppTest {

    /** Opens the dashboard, lets it load its lists and taps the sliding menu's row, as the user does. */
    DashboardActivity dashboard(int row) {
        DashboardActivity d = launch(DashboardActivity.class);
        ListView menu = (ListView) d.findViewById(R.id.lstMenu);
        // The tap waits until the menu has the requested row and CommonUtilities.lstAccountType
        // holds two entries, so the page opens only after both loads have returned.
        waitFor("menu and account types", () -> menu.getAdapter() != null && menu.getAdapter().getCount() > row
                && CommonUtilities.lstAccountType.length() == 2);
        // The row's own view is passed, with the row as both position and id, as a real tap would
        // deliver them.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        idle();
        return d;
    }

    static View marker(Activity a, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Markers are found by content description, such as "item:0" or "cluster:2";
        // findViewsWithText matches descriptions that contain the title.
        a.findViewById(R.id.map_frame).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns null when nothing matches, so waitFor keeps polling until the map has drawn the
        // marker.
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void mapShowsConnectionsAndOpensTheirCards() throws Exception {
        JSONObject me = signIn(newAccount("Mia Map"));
        JSONObject ann = newAccount("Ann Paris"), bob = newAccount("Bob London"), cat = newAccount("Cat London");
        // Ann's card gets its own place and coordinates, so she sits on a separate marker from Bob
        // and Cat, whose two cards form the cluster tapped later.
        JSONObject r = new ServerAccess().UpdateMySwapCardBasicDetail(ann.getInt("id"), ann.getInt("default_card_id"),
                "Ann Paris", "Acme", ann.getString("email"), "Paris, France", 1, 1, 48.8566, 2.3522, 1);
        assertEquals(r.toString(), "1", r.getString("Status"));
        connect(ann, me);
        connect(bob, me);
        connect(cat, me);
        DashboardActivity d = dashboard(CommonUtilities.MAP_INDEX);
        View panel = d.findViewById(R.id.lstRelativeLayout);
        click(waitFor("Ann's marker", () -> marker(d, "item:0")));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shown(panel), shown(panel).contains("Ann Paris\nParis, France"));
        click(d, R.id.userDetail);
        CardsDetailActivity card = follow(CardsDetailActivity.class);
        assertEquals(ann.getInt("default_card_id"), card.getIntent().getIntExtra("cardId", 0));
        waitFor("Ann's card", () -> shown(card).contains(ann.getString("email")));

        // The detail panel is closed before the cluster is tapped, so the later visibility check
        // shows that the panel was reopened.
        click(d, R.id.close_button);
        click(marker(d, "cluster:2"));
        MapClusterListActivity group = follow(MapClusterListActivity.class);
        ListView rows = (ListView) group.findViewById(R.id.lstConnection);
        // Row 1 of the cluster list is Cat, whose pick is checked to finish the list and send a
        // result back.
        assertEquals("Cat London", rows.getAdapter().getItem(1));
        rows.performItemClick(null, 1, 1);
        assertTrue(group.isFinishing());
        // Robolectric does not deliver an activity's result on its own, so it is handed to the
        // dashboard, which then shows Cat in the panel.
        shadowOf(d).receiveResult(group.getIntent(), shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shown(panel), shown(panel).contains("Cat London"));
    }

    @Test
    public void mapZoomButtonsAndSearchDialog() throws Exception {
        JSONObject me = signIn(newAccount("Mo Map"));
        connect(newAccount("Bea Zoom"), me);
        DashboardActivity d = dashboard(CommonUtilities.MAP_INDEX);
        waitFor("a marker", () -> marker(d, "item:0"));
        click(d, R.id.imgZoomIn);
        click(d, R.id.imgZoomOut);
        // After zooming in and then out, the marker must still be on the map.
        assertTrue(marker(d, "item:0").isShown());

        shadowOf(d).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();
        // An empty search form is refused with the required-field alert before any search runs.
        click(search.findViewById(R.id.searchDialogbtn_search));
        assertEquals(d.getString(R.string.error_select_reqiured_field), alertText());
        ((TextView) search.findViewById(R.id.searchDialogname_editText)).setText("Bea");
        click(search.findViewById(R.id.searchDialogbtn_search));
        SearchConnectionsActivity found = follow(SearchConnectionsActivity.class);
        waitFor("Bea found", () -> shown(found).contains("Bea Zoom"));
    }

    @Test
    public void recommendOneConnectionToAnother() throws Exception {
        JSONObject me = signIn(newAccount("Rae Recommend"));
        JSONObject ann = newAccount("Ann Able"), bob = newAccount("Bob Baker");
        new ServerAccess().UpdateMySwapCardBasicDetail(ann.getInt("id"), ann.getInt("default_card_id"), "Ann Able",
                "Acme", ann.getString("email"), "Paris, France", 1, 1, 48.8566, 2.3522, 1);
        connect(ann, me);
        connect(bob, me);
        DashboardActivity d = dashboard(CommonUtilities.CONNECTION_INDEX);
        ListView list = (ListView) d.findViewById(R.id.rotate_header_list_view);
        waitFor("connections", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 0 is Ann, the person the recommendation is about.
        list.performItemClick(null, 0, 0);
        CardsDetailActivity card = follow(CardsDetailActivity.class);
        click(card, R.id.btnRecommend);
        RecommendationActivity ra = follow(RecommendationActivity.class);
        View from = ra.findViewById(R.id.rl_UserDetailsFrom), to = ra.findViewById(R.id.rl_UserDetailsTo);
        View recommend = ra.findViewById(R.id.imgRecommendation);
        waitFor("Ann's details", () -> from.isShown());
        // The From spinner is preselected with Ann, so the test waits for that selection and its
        // detail load to settle.
        settle(ra.findViewById(R.id.fromListSpinner));
        assertEquals("Ann Able", ((Spinner) ra.findViewById(R.id.fromListSpinner)).getSelectedItem());
        assertTrue(shown(from), shown(from).contains("Acme\nParis, France"));
        pick(ra, R.id.toListSpinner, "Bob Baker");
        // Right after To is picked, the loading overlay covers the recommend button, so a tap
        // there must not press it.
        assertFalse("the loading overlay takes the tap", tap(recommend));
        settle(ra.findViewById(R.id.toListSpinner));
        assertTrue("Bob's details: " + shown(to), to.isShown() && shown(to).contains("London"));
        // The button's colour before sending is kept, to show that sending changes how it looks.
        int ready = colour(recommend);
        click(recommend);
        waitForToast("You recommended Ann Able to Bob Baker");
        assertNotEquals("a sent recommendation looks apart", ready, colour(recommend));

        // Bob's newest notification must be the recommendation, and it must carry Ann's default
        // card.
        JSONObject n = notifications(bob).getJSONObject(0);
        assertEquals("SORecommendationNotification", n.getString("object_type"));
        assertEquals(ann.getInt("default_card_id"), n.getInt("card_id"));
    }

    /** Waits until the spinner's pick is laid out (Robolectric tells the listener at once and again then) and the detail
     *  loads it started, queued one after another on AsyncTask's serial executor, have shown what they loaded. */
    static void settle(Spinner s) {
        // Layout must finish first, because the spinner's listener fires once more then and may
        // start another load.
        waitFor("the pick laid out", () -> !s.isLayoutRequested());
        idle();
        // An empty FutureTask queued on SERIAL_EXECUTOR runs only after every task queued before
        // it, so once it is done the detail loads have finished their background work.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        waitFor("the detail loads", queued::isDone);
        // The final idle() lets the finished loads' results reach the views.
        idle();
    }

    /** Gives v's window a finger's tap on the middle of v, and says whether v took it rather than a view over it. */
    static boolean tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of v in window coordinates: its location plus half its width and height.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // The events go to the root view, so whichever view lies on top at that point receives the
        // tap.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
        // Pressed state is read before idle(), which would run the unpress that the view posts
        // after an up event.
        boolean pressed = v.isPressed();
        idle();
        return pressed;
    }

    static void pick(Activity a, int spinner, String name) {
        Spinner s = (Spinner) a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            // Items are compared by equals with a String, so the first listed item with that exact
            // name is selected.
            if (name.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                return;
            }
        }
        // Fails when the name is not listed, instead of leaving the previous selection.
        fail(name + " is not listed");
    }

    @Test
    public void recommendNeedsTwoDifferentPeople() throws Exception {
        JSONObject me = signIn(newAccount("Ray Recommend"));
        JSONObject ann = newAccount("Ann Only");
        connect(ann, me);
        connect(newAccount("Ben Other"), me);
        Intent i = new Intent(app(), RecommendationActivity.class).putExtra("cardId", ann.getInt("default_card_id"));
        RecommendationActivity ra = launch(RecommendationActivity.class, i);
        waitFor("Ann's details", () -> ra.findViewById(R.id.rl_UserDetailsFrom).isShown());
        click(ra, R.id.imgRecommendation);
        // With no To person chosen, the recommend tap is refused with an alert.
        assertEquals(ra.getString(R.string.error_recommend_reqiured_To), alertText());
        pick(ra, R.id.toListSpinner, "Ann Only");
        waitFor("Ann's details as To", () -> ra.findViewById(R.id.rl_UserDetailsTo).isShown());
        click(ra, R.id.imgRecommendation);
        // Choosing the same person as From and To is refused as well.
        assertEquals(ra.getString(R.string.error_recommend_reqiured_different), alertText());
        // Neither refused attempt may leave a notification for Ann.
        assertEquals(0, notifications(ann).length());
    }

    @Test
    public void settingsSaveNotificationsAccountAndPassword() throws Exception {
        JSONObject me = signIn(newAccount("Sam Settings"));
        DashboardActivity d = dashboard(CommonUtilities.SETTINGS_INDEX);
        // The page must show the installed package's version name.
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) d.findViewById(R.id.txtVersionNo)).getText().toString());

        click(d, R.id.toggleNotification);
        waitForToast("Notifications turned off");
        // The toggle's save must reach the server, where send_notification turns to "0".
        assertEquals("0", account(me, "secret1").getString("send_notification"));

        click(d, R.id.viewUser);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spnAccountType)).setSelection(1);
        click(dialog.findViewById(R.id.btn_save));
        // The locally stored user detail is polled first; the server copy is checked once both
        // dialogs have saved.
        waitFor("saved type", () -> new JSONObject(pref().getUserDetail()).getString("account_type_id").equals("2"));
        click(d, R.id.viewUser);
        Dialog again = ShadowDialog.getLatestDialog();
        ((TextView) again.findViewById(R.id.txtName)).setText("Sam Renamed");
        click(again.findViewById(R.id.btn_save));
        waitFor("saved name", () -> new JSONObject(pref().getUserDetail()).getString("name").equals("Sam Renamed"));
        JSONObject stored = account(me, "secret1");
        assertEquals("Sam Renamed", stored.getString("name"));
        assertEquals(2, stored.getInt("account_type_id"));

        click(d, R.id.viewChangePassword);
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtCurrentPassword)).setText("secret1");
        ((TextView) pass.findViewById(R.id.txtNewPassword)).setText("secret2");
        ((TextView) pass.findViewById(R.id.txtConfirmPassword)).setText("secret2");
        click(pass.findViewById(R.id.btn_save));
        waitForToast("Your password has been changed");
        // Signing in with the new password must succeed on the server.
        assertEquals("1", new ServerAccess().GetAuthenticate(me.getString("email"), "secret2", "").getString("Status"));
    }

    static JSONObject account(JSONObject user, String password) throws Exception {
        // Signs in with the given password and returns the stored user record from the reply's
        // msg.
        return new ServerAccess().GetAuthenticate(user.getString("email"), password, "").getJSONObject("msg");
    }

    @Test
    public void changePasswordAlertsAndWrongCurrentPassword() throws Exception {
        JSONObject me = signIn(newAccount("Pat Password"));
        DashboardActivity d = dashboard(CommonUtilities.SETTINGS_INDEX);
        click(d, R.id.viewChangePassword);
        Dialog pass = ShadowDialog.getLatestDialog();
        // Each case gives the current, new and confirm passwords and the alert expected; together
        // they cover each empty field in turn and then a mismatch.
        String[][] cases = { { "", "new1", "new1", d.getString(R.string.error_field_required_current_password) },
                { "secret1", "", "new1", d.getString(R.string.error_field_required_new_password) },
                { "secret1", "new1", "", d.getString(R.string.error_field_required_confirm_password) },
                { "secret1", "new1", "new2", d.getString(R.string.error_mismatch) } };
        for (String[] c : cases) {
            ((TextView) pass.findViewById(R.id.txtCurrentPassword)).setText(c[0]);
            ((TextView) pass.findViewById(R.id.txtNewPassword)).setText(c[1]);
            ((TextView) pass.findViewById(R.id.txtConfirmPassword)).setText(c[2]);
            click(pass.findViewById(R.id.btn_save));
            assertEquals(c[3], alertText());
        }
        ((TextView) pass.findViewById(R.id.txtCurrentPassword)).setText("wrong1");
        ((TextView) pass.findViewById(R.id.txtConfirmPassword)).setText("new1");
        click(pass.findViewById(R.id.btn_save));
        waitForToast("Your current password is wrong");
        // After the rejection, the old password must still work.
        assertEquals("1", new ServerAccess().GetAuthenticate(me.getString("email"), "secret1", "").getString("Status"));
    }

    @Test
    public void settingsOpenPrivacyPolicyAndLicence() throws Exception {
        signIn(newAccount("Lee Legal"));
        DashboardActivity d = dashboard(CommonUtilities.SETTINGS_INDEX);
        int[] rows = { R.id.viewPolicy, R.id.viewEndUserLic };
        String[] titles = { "Privacy Policy", "End User License Agreement" };
        // The page's loader stops on onPageFinished, which Robolectric's WebView never calls by itself, and
        // its animation would keep idle() running for ever: frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        try {
            for (int k = 0; k < 2; k++) {
                click(d, rows[k]);
                ContentActivity page = follow(ContentActivity.class);
                WebView web = (WebView) page.findViewById(R.id.webViewContent);
                String html = waitFor("page text", () -> {
                    // frame() advances one frame on every poll, so the paused loader's animation
                    // moves on while the page's data is awaited.
                    frame();
                    return shadowOf(web).getLastLoadDataWithBaseURL().data;
                });
                assertTrue(html, html.startsWith("<h2>" + titles[k] + "</h2><p>"));
                assertTrue(shown(page), shown(page).contains(titles[k]));
                // Firing the page-load callbacks stops the loader before the next row opens
                // another page.
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void settingsLeftWhileTheToggleSavesStopItsLoader() throws Exception {
        JSONObject me = signIn(newAccount("Liv Leaving"));
        DashboardActivity d = dashboard(CommonUtilities.SETTINGS_INDEX);
        Fragment settings = page(d);
        ShadowChoreographer.setPaused(true); // else the loader's animation keeps idle() busy for ever
        try {
            // The save's reply is held so the task is still pending when the test leaves the
            // settings page.
            AutoCloseable held = hold("client_update_notification_setting");
            click(d, R.id.toggleNotification);
            // The task is read by field name right after the tap, while it is still running.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(settings, "mUpdateNotificationStatusTask");
            openPage(d, CommonUtilities.MY_SWAP_CARD_INDEX);
            held.close();
            waitForEnd("the save's end", task);
            assertFalse(looping(settings));
            // Leaving the page must not cancel the save; the server still records notifications as
            // off.
            assertEquals("0", account(me, "secret1").getString("send_notification"));
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void contentPageLeftWhileLoadingStopsItsLoaderAndARecreatedPageAsksForItsOwnTitle() throws Exception {
        // Both extras carry the same page name; the key is what later reaches the server as
        // page_key.
        Intent i = new Intent(app(), ContentActivity.class).putExtra("PageTitle", "Privacy Policy").putExtra("PageKeyName", "Privacy Policy");
        ShadowChoreographer.setPaused(true); // else the loader's animation keeps idle() busy for ever
        try {
            AutoCloseable held = hold("client_get_page_information");
            ActivityController<ContentActivity> c = Robolectric.buildActivity(ContentActivity.class, i).create().start().resume();
            // Pending transactions are run so the content fragment exists before its task field is
            // read.
            c.get().getFragmentManager().executePendingTransactions();
            Fragment f = c.get().getFragmentManager().findFragmentById(R.id.content_frame);
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(f, "mAuthTask");
            // The activity is destroyed while the reply is held, and only then is the reply
            // released.
            c.pause().stop().destroy();
            held.close();
            waitFor("the load's end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertFalse(looping(f));

            // A concurrent list, because the wrapped handler and the test's polling may run on
            // different threads.
            List<String> asked = new CopyOnWriteArrayList<>();
            // The server's private handler map gives access to the real handler, so it can be
            // wrapped to record each page_key and then restored.
            Map<String, SwapServer.Handler> handlers = ReflectionHelpers.getField(server, "handlers");
            SwapServer.Handler real = handlers.get("client_get_page_information");
            server.on("client_get_page_information", r -> {
                asked.add(r.str("page_key"));
                return real.handle(r);
            });
            try {
                Bundle state = new Bundle();
                // A complete run whose state is saved into the bundle, then destroyed like a page
                // left by the user.
                c = Robolectric.buildActivity(ContentActivity.class, i).setup().saveInstanceState(state);
                c.pause().stop().destroy();
                // The new activity is created from the saved bundle, as Android would recreate it.
                started.add(Robolectric.buildActivity(ContentActivity.class, i).create(state).start().resume());
                // the first page, the one Android recreates from the saved state, and the one ContentActivity puts in its place
                waitFor("three loads", () -> asked.size() == 3);
                // All three loads must ask for the page named in the Intent.
                assertEquals(Collections.nCopies(3, "Privacy Policy"), asked);
            } finally {
                // The real handler is restored, so the recording wrapper does not outlive this
                // test.
                server.on("client_get_page_information", real);
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }
}
