/*
 * Drives the notifications page and pushes end to end against the test server. One new account
 * sends another a request, and the dashboard's swipe-menu rows (accept, deny, view card) are then
 * worked through. After each step the test checks toasts, the menu badge and both sides'
 * connection lists. Push tests build the GCM receive broadcast by hand, run the service it starts
 * and inspect the posted Notification and the intent it opens. Row, menu, toast and server helpers
 * come from ConnectionJobsTest and AppTest; badge and push are static so other tests can reuse
 * them.
 */
package com.lorbetra.swaponceandroid;

import static com.lorbetra.swaponceandroid.ConnectionJobsTest.connections;
import static com.lorbetra.swaponceandroid.ConnectionJobsTest.menuItem;
import static com.lorbetra.swaponceandroid.ConnectionJobsTest.notifications;
import static com.lorbetra.swaponceandroid.ConnectionJobsTest.request;
import static com.lorbetra.swaponceandroid.ConnectionJobsTest.rowText;
import static com.lorbetra.swaponceandroid.ConnectionJobsTest.title;
import static com.lorbetra.swaponceandroid.ConnectionJobsTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lorbetra.swaponceandroid.fragment.ConnectionFragment;
import com.lorbetra.swaponceandroid.fragment.NotificationFragment;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 8, jobs 8 and 9: notifications with accept/deny, the menu badge and "view card"; push. */
public class NotificationJobsTest extends AppTest {

    @Test
    public void aRequestShowsWithBadgeOpensTheSendersCardAndAcceptConnectsBothSides() throws Exception {
        // Kit asks Pam, so once Pam's dashboard has fetched its count the badge on her
        // notifications row should read "1".
        JSONObject me = newAccount("Pam Asked"), kit = newAccount("Kit Asking");
        request(kit, me);
        DashboardActivity d = dashboard(me);
        // The badge is polled because the count arrives asynchronously after the dashboard opens.
        waitFor("the badge", () -> "1".equals(badge(d)));
        openPage(d, CommonUtilities.NOTIFICATION_INDEX);
        SwipeMenuListView list = d.findViewById(R.id.lstSwipeMenu);
        String row = waitFor("the request", () -> rowText(list, 0));
        assertTrue(row, row.contains("Kit Asking") && row.contains("Connection request") && row.contains("just now"));

        // Clicking a row opens its swipe menu, whose items these tests use as 0 accept, 1 deny and
        // 2 view card.
        list.performItemClick(null, 0, 0);
        View viewCard = menuItem(list, 0, 2);
        assertEquals("view card", title(viewCard).getText().toString());
        assertEquals(d.getResources().getColor(R.color.notification_type_text_color), title(viewCard).getCurrentTextColor());
        click(viewCard);
        CardsDetailActivity card = follow(CardsDetailActivity.class);
        // The card is expected to open with viewId 2 when reached from a notification.
        assertEquals(2, card.getIntent().getIntExtra("viewId", 0));
        waitFor("Kit's card", () -> shown(card).contains(kit.getString("email")));

        // The menu is opened again because view card left it; item 0 now accepts the request.
        list.performItemClick(null, 0, 0);
        click(menuItem(list, 0, 0));
        toasted("You are now connected to Kit Asking");
        waitFor("the emptied list", () -> list.getAdapter().getCount() == 0);
        waitFor("the badge gone", () -> badge(d) == null);
        // Each side's first connection being the other person shows that accept links both
        // accounts, not just the one who answered.
        assertEquals("Kit Asking", connections(me).getJSONObject(0).getString("name"));
        assertEquals("Pam Asked", connections(kit).getJSONObject(0).getString("name"));
    }

    @Test
    public void denyDropsARequestAndAnAnsweredOneOrNoServerIsRefused() throws Exception {
        JSONObject me = newAccount("Quin Asked"), lee = newAccount("Lee Denied"), max = newAccount("Max Withdrawn");
        request(lee, me);
        request(max, me);
        DashboardActivity d = dashboard(me);
        openPage(d, CommonUtilities.NOTIFICATION_INDEX);
        SwipeMenuListView list = d.findViewById(R.id.lstSwipeMenu);
        waitFor("both requests", () -> rowText(list, 1));
        // The order of the two rows isn't fixed, so Max's index is found from its text and the
        // other row is 1 - maxRow.
        int maxRow = rowText(list, 0).contains("Max Withdrawn") ? 0 : 1;
        // Max's request is denied on the server first, using the same index into the server's
        // list, so the app's accept then hits an answered notification.
        new ServerAccess().AcceptDenyRequest(notifications(me).getJSONObject(maxRow).getInt("id"), "deny");
        list.performItemClick(null, maxRow, 0);
        click(menuItem(list, maxRow, 0));
        toasted("Notification not found");

        list.performItemClick(null, 1 - maxRow, 0);
        click(menuItem(list, 1 - maxRow, 1));
        toasted("Connection request denied");
        waitFor("the emptied list", () -> list.getAdapter().getCount() == 0);
        // The no-record message appears once the last request is gone.
        assertTrue(ShadowToast.showedToast(d.getString(R.string.error_no_record)));
        assertEquals(0, connections(me).length());
        assertEquals(0, connections(lee).length());

        // With the network off, the options-menu action must stop at the no-network toast.
        offline();
        shadowOf(d).clickMenuItem(R.id.action_notification);
        waitForToast(d.getString(R.string.error_no_network));
    }

    @Test
    public void leavingTheNotificationsPageBeforeItsRepliesDropsThemAndStopsTheLoader() throws Exception {
        JSONObject me = newAccount("Wyn Leaving");
        request(newAccount("Xia Asking"), me);
        DashboardActivity d = dashboard(me);
        openPage(d, CommonUtilities.NOTIFICATION_INDEX);
        SwipeMenuListView list = d.findViewById(R.id.lstSwipeMenu);
        waitFor("the request", () -> rowText(list, 0));
        // While held, the accept/deny reply stays pending, so the page can be left before it
        // arrives.
        AutoCloseable held = hold("client_accept_deny_request");
        list.performItemClick(null, 0, 0);
        click(menuItem(list, 0, 0));
        // The running task is read from the page's field before leaving, because the page shown
        // changes next.
        AsyncTask<?, ?, ?> accept = ReflectionHelpers.getField(page(d), "mAcceptAndDenyRequestTask");
        openPage(d, CommonUtilities.SETTINGS_INDEX);
        held.close();
        // The test passes only if the released reply lets the task finish without the left page
        // failing on it.
        waitForEnd("the accept's end", accept);

        ShadowChoreographer.setPaused(true); // else the loader's view animation keeps idle() busy for ever
        try {
            // The notification list call is held while the page is opened and left; looping false
            // means its loader was stopped.
            assertFalse(looping(leftWhileLoading(d, CommonUtilities.NOTIFICATION_INDEX, "client_get_notification_list")));
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void pushesPostNotificationsOpeningTheirPageAndTheDashboardShowsThem() throws Exception {
        dashboard(newAccount("Rae Pushed"));
        // The posted notification's content intent is launched below to see which page the
        // dashboard opens for it.
        Intent open = shadowOf(push("101", "Kit asks for your card", CommonUtilities.NOTIFICATION_INDEX).contentIntent).getSavedIntent();
        waitForToast("Kit asks for your card");
        // Code 101 posted under NOTIFICATION_INDEX must open NotificationFragment; 102 under
        // CONNECTION_INDEX must open ConnectionFragment.
        assertTrue(page(launch(DashboardActivity.class, open)) instanceof NotificationFragment);

        open = shadowOf(push("102", "Lee accepted your card", CommonUtilities.CONNECTION_INDEX).contentIntent).getSavedIntent();
        waitForToast("Lee accepted your card");
        assertTrue(page(launch(DashboardActivity.class, open)) instanceof ConnectionFragment);
    }

    @Test
    public void otherOrIncompletePushesPostAPlainNotification() throws Exception {
        dashboard(newAccount("Sam Pushed"));
        // Code 999 selects no page: the notification is posted under id 10000, carries no
        // OpenPageIndex extra and raises no toast.
        Notification plain = push("999", "Plain news", 10000);
        assertEquals("Plain news", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(plain.contentIntent).getSavedIntent().hasExtra("OpenPageIndex"));
        assertFalse("Plain news".equals(toast()));
        // Without a code extra the message still posts, under the same id.
        plain = push(null, "No code", 10000);
        assertTrue(plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("No code"));
        // The older service in utils takes a message without its "function" extra too.
        Intent noFunction = new Intent().putExtra("msg", "No function");
        // onHandleIntent is reached by reflection; the test passes if it returns without throwing.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(com.lorbetra.swaponceandroid.utils.GcmIntentService.class,
                noFunction).create().get(), "onHandleIntent", ClassParameter.from(Intent.class, noFunction));
    }

    /** The count the menu's notifications row shows, null when it shows none. */
    static String badge(DashboardActivity d) {
        // The row view is built fresh from the adapter at NOTIFICATION_INDEX, so the result
        // doesn't depend on that row being on screen.
        ListView menu = d.findViewById(R.id.lstMenu);
        TextView count = menu.getAdapter().getView(CommonUtilities.NOTIFICATION_INDEX, null, menu).findViewById(R.id.txtNotificationCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** Broadcasts a GCM message as the GCM service does, runs the service it starts, answers the notification id posted. */
    static Notification push(String code, String msg, int id) {
        // Toasts are reset so a later toast check sees only this push's toast.
        ShadowToast.reset();
        // Action and package category address the app's GCM receiver; "code" is added only when
        // given, to model pushes without it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("msg", msg);
        if (code != null) {
            gcm.putExtra("code", code);
        }
        // The broadcast requires receivers to hold SEND, so the app is granted it first.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        app().sendBroadcast(gcm, "com.google.android.c2dm.permission.SEND");
        // Idling runs the receiver, which must have started the package's GcmIntentService rather
        // than the one in utils.
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The started service is built and run here, since it isn't run just by being started.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        // The notification is looked up by the id passed in; a null means nothing was posted under
        // it.
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
        assertNotNull(n);
        return n;
    }
}
