/*
 * Drives the dashboard's connections page, the search dialog and the add-by-QR-code path end to
 * end. Tests create accounts and links on the server, then check both what the screens show and
 * what the server holds afterwards. The helpers open the search or QR entry through the main menu
 * item whose code is "108". They fake a scan by presenting a code to ZBarScannerView and handing
 * the scanner's result to the dashboard. They read a row by binding it through the list's adapter,
 * and they find the items of an open swipe menu. Tests that hold a server call pause the
 * Choreographer and restore it in finally.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.QRScannerActivity;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Issue 8, jobs 1-3: the connections page, search and Add, add by QR code. */
public class ConnectionJobsTest extends AppTest {

    @Test
    public void connectionsPageListsOpensDeletesAndRefreshes() throws Exception {
        JSONObject me = newAccount("Ann Lister"), bob = newAccount("Bob Listed");
        connect(me, bob);
        DashboardActivity d = dashboard(me);
        openPage(d, CommonUtilities.CONNECTION_INDEX);
        SwipeMenuListView list = d.findViewById(R.id.rotate_header_list_view);
        // rowText gives null until row 0 exists, so waitFor returns the row's text once the list
        // has loaded.
        String row = waitFor("the connection", () -> rowText(list, 0));
        assertTrue(row, row.contains("Bob Listed") && row.contains(bob.getString("email"))
                && row.contains("+447700900123") && row.contains("London"));

        list.performItemClick(null, 0, 0);
        CardsDetailActivity card = follow(CardsDetailActivity.class);
        // Cards opened from this page get viewId 1.
        assertEquals(1, card.getIntent().getIntExtra("viewId", 0));
        waitFor("Bob's card", () -> shown(card).contains(bob.getString("email")));

        list.smoothOpenMenu(0);
        View delete = menuItem(list, 0, 0);
        assertEquals("Delete Card", title(delete).getText().toString());
        // The delete item's title uses the notification text colour resource.
        assertEquals(d.getResources().getColor(R.color.notification_type_text_color), title(delete).getCurrentTextColor());
        click(delete);
        toasted("Bob Listed was removed from your connections");
        waitFor("an empty list", () -> list.getAdapter().getCount() == 0);
        // The link is gone on the other person's side as well.
        assertEquals(0, connections(bob).length());

        JSONObject cy = newAccount("Cy Hidden");
        connect(me, cy);
        // Changes Cy's default card on the server. The row that appears after the pull must then
        // show the name without the number.
        new ServerAccess().UpdateMySwapCardBasicDetail(cy.getInt("id"), cy.getInt("default_card_id"), "Cy Hidden",
                "Default", cy.getString("email"), "London", 0, 1, 51.5, -0.12, 1);
        pull(d.findViewById(R.id.swipeRefreshLayout));
        String hidden = waitFor("the new connection after a pull", () -> rowText(list, 0));
        assertTrue(hidden, hidden.contains("Cy Hidden") && !hidden.contains("+447700900123"));
    }

    @Test
    public void noConnectionsSaysNoRecordAndNoServerSaysNoNetwork() throws Exception {
        DashboardActivity d = dashboard(newAccount("Dan Alone"));
        openPage(d, CommonUtilities.CONNECTION_INDEX);
        // An account with no connections gets the no-record toast, not an empty page in silence.
        waitForToast(d.getString(R.string.error_no_record));
        offline();
        openPage(d, CommonUtilities.CONNECTION_INDEX);
        waitForToast(d.getString(R.string.error_no_network));
        // The search dialog still opens while offline; the results screen is where the no-network
        // toast shows.
        Dialog search = searchDialog(d);
        ((TextView) search.findViewById(R.id.searchDialogname_editText)).setText("Anyone");
        ShadowToast.reset();
        click(search.findViewById(R.id.searchDialogbtn_search));
        follow(SearchConnectionsActivity.class);
        waitForToast(d.getString(R.string.error_no_network));
    }

    @Test
    public void offlinePagesSayNoInternetWithoutTheLoadingOverlay() throws Exception {
        DashboardActivity d = dashboard(newAccount("Eli Offline"));
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ShadowChoreographer.setPaused(true); // an overlay left running would otherwise animate idle() forever
        for (int page : new int[] { CommonUtilities.CONNECTION_INDEX, CommonUtilities.NOTIFICATION_INDEX }) {
            ShadowToast.reset();
            openPage(d, page);
            assertEquals(d.getString(R.string.error_no_internet), toast());
            // The overlay is looked up in whichever fragment is currently in the content frame.
            View overlay = d.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.viewLoading);
            assertEquals(View.GONE, overlay.getVisibility());
        }
        openPage(d, CommonUtilities.SETTINGS_INDEX);
        ShadowToast.reset();
        click(d, R.id.viewPolicy);
        ContentActivity page = follow(ContentActivity.class);
        assertEquals(d.getString(R.string.error_no_internet), toast());
        assertEquals(View.GONE, page.findViewById(R.id.viewLoading).getVisibility());
    }

    @Test
    public void searchFromTheDashboardListsAPersonAndAddSendsARequest() throws Exception {
        JSONObject me = newAccount("Fay Seeker"), gus = newAccount("Gus Found");
        DashboardActivity d = dashboard(me);
        Dialog search = searchDialog(d);
        ((TextView) search.findViewById(R.id.searchDialogemail_editText)).setText(gus.getString("email"));
        click(search.findViewById(R.id.searchDialogbtn_search));
        ListView list = follow(SearchConnectionsActivity.class).findViewById(R.id.lstConnection);
        // getView with a null convert view binds a fresh row straight from the adapter, without
        // waiting for list layout.
        View row = waitFor("Gus listed", () -> list.getAdapter().getView(0, null, list));
        assertTrue(shown(row), shown(row).contains("Gus Found") && shown(row).contains("Swap"));
        click(row.findViewById(R.id.rl_btnAdd));
        toasted("Connection request sent to Gus Found");
        // Binding row 0 again shows that Add is hidden once the request is sent.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.rl_btnAdd).getVisibility());
        // The request is the first notification of the person asked.
        JSONObject request = notifications(gus).getJSONObject(0);
        assertEquals("SOConnectionRequestNotification", request.getString("object_type"));
        assertEquals("Fay Seeker", request.getString("name"));
    }

    @Test
    public void searchNeedsAFieldAndSearchingConnectionsByCountryFindsOnlyThem() throws Exception {
        JSONObject me = newAccount("Hal Picky"), ida = newAccount("Ida Linked");
        newAccount("Jon Stranger");
        connect(me, ida);
        DashboardActivity d = dashboard(me);
        click(searchDialog(d).findViewById(R.id.searchDialogbtn_search));
        // A search with no field filled in is refused with an alert.
        assertEquals(d.getString(R.string.error_select_reqiured_field), alertText());

        openPage(d, CommonUtilities.CONNECTION_INDEX);
        waitFor("the connections page", () -> rowText(d.findViewById(R.id.rotate_header_list_view), 0));
        shadowOf(d).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();
        assertEquals("Search Connections", ((TextView) search.findViewById(R.id.txtSerchconnection)).getText().toString());
        Spinner country = search.findViewById(R.id.searchDialog_Spinner);
        // Selects the United Kingdom entry of the country list; if it occurred twice, the last
        // match would win.
        for (int i = 0; i < country.getCount(); i++) {
            if (country.getItemAtPosition(i).equals("United Kingdom")) {
                country.setSelection(i);
            }
        }
        click(search.findViewById(R.id.searchDialogbtn_search));
        ListView list = follow(SearchConnectionsActivity.class).findViewById(R.id.lstConnection);
        View row = waitFor("Ida listed", () -> list.getAdapter().getView(0, null, list));
        // A single result shows that this search covers only connections, even though another
        // account exists.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shown(row), shown(row).contains("Ida Linked") && shown(row).contains("View Card"));
        click(row.findViewById(R.id.rl_UserDetails));
        assertEquals(1, follow(CardsDetailActivity.class).getIntent().getIntExtra("viewId", 0));
    }

    @Test
    public void addIsRefusedWhileTheirRequestIsPending() throws Exception {
        JSONObject me = newAccount("Kai Late"), lia = newAccount("Lia Early");
        DashboardActivity d = dashboard(me);
        Dialog search = searchDialog(d);
        ((TextView) search.findViewById(R.id.searchDialogname_editText)).setText("Lia Early");
        click(search.findViewById(R.id.searchDialogbtn_search));
        ListView list = follow(SearchConnectionsActivity.class).findViewById(R.id.lstConnection);
        View row = waitFor("Lia listed", () -> list.getAdapter().getView(0, null, list));
        // The other side sends its request after the row is listed, so the screen still offers Add
        // when it is tapped.
        request(lia, me);
        click(row.findViewById(R.id.rl_btnAdd));
        toasted("A connection request with Lia Early is already pending");
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.rl_btnAdd).getVisibility());
        // Nothing new was sent: the only notification is the one from the other side.
        assertEquals(1, notifications(me).length());
    }

    @Test
    public void scanningACardsQrCodeListsItsOwnerToAdd() throws Exception {
        JSONObject me = newAccount("Max Scanner"), nia = newAccount("Nia Coded");
        DashboardActivity d = dashboard(me);
        // The scanned text is the web service URL followed by cards/ and a card id.
        scan(d, CommonUtilities.GetWebServiceURL() + "cards/" + nia.getInt("default_card_id"));
        SearchConnectionsActivity s = follow(SearchConnectionsActivity.class);
        assertEquals(CommonUtilities.QR_CODE, s.getIntent().getIntExtra("flag", 0));
        ListView list = s.findViewById(R.id.lstConnection);
        View row = waitFor("Nia listed", () -> list.getAdapter().getView(0, null, list));
        assertTrue(shown(row), shown(row).contains("Nia Coded"));
        click(row.findViewById(R.id.rl_btnAdd));
        toasted("Connection request sent to Nia Coded");
        assertEquals("Max Scanner", notifications(nia).getJSONObject(0).getString("name"));
    }

    @Test
    public void qrCodesWithoutAKnownCardAreRefused() throws Exception {
        DashboardActivity d = dashboard(newAccount("Oda Scanner"));
        // Three refusals in turn: a code with no card link, an unknown card id, and backing out of
        // the camera.
        scan(d, "a code with no card in it");
        assertEquals("No Recoed Found", toast());
        scan(d, CommonUtilities.GetWebServiceURL() + "cards/99999");
        toasted("No card found for this code");
        scan(d, null);
        assertEquals("Camera unavailable", toast());
    }

    @Test
    public void recycledRowsShowNoOtherPersonsNumber() throws Exception {
        JSONObject me = newAccount("Pia Reader"), ora = newAccount("Ora Recycled");
        // A number with no country code, which no row shows.
        JSONObject ned = new ServerAccess().GetUserRegistration("ned.recycled" + people.incrementAndGet() + "@example.com",
                "Ned Recycled", "secret1", "Nowhere", "07700900999", 1, "01-02-1990", "London", 51.5074, -0.1278, "", "",
                "London", "", "SW1A 1AA").getJSONObject("msg");
        connect(me, ora);
        connect(me, ned);
        DashboardActivity d = dashboard(me);
        openPage(d, CommonUtilities.CONNECTION_INDEX);
        SwipeMenuListView list = d.findViewById(R.id.rotate_header_list_view);
        // Waiting for row 1 means both connections have loaded.
        waitFor("both connections", () -> rowText(list, 1));
        String row = nedOverOra(list);
        assertTrue(row, row.contains("Ned Recycled") && !row.contains("+447700900123"));

        Dialog search = searchDialog(d);
        ((TextView) search.findViewById(R.id.searchDialogname_editText)).setText("Recycled");
        click(search.findViewById(R.id.searchDialogbtn_search));
        ListView found = follow(SearchConnectionsActivity.class).findViewById(R.id.lstConnection);
        waitFor("both found", () -> rowText(found, 1));
        row = nedOverOra(found);
        assertTrue(row, row.contains("Ned Recycled") && !row.contains("+447700900123"));
    }

    /** What Ned's row shows when bound to the view that showed Ora's. */
    static String nedOverOra(ListView list) {
        // Finds which row is Ned's; Ora's is then the other index, 1 - ned.
        int ned = rowText(list, 0).contains("Ned Recycled") ? 0 : 1;
        // Ora's row is bound first, then handed to getView as the convert view for Ned's position.
        // Any field the adapter does not reset would carry Ora's number into Ned's row.
        return shown(list.getAdapter().getView(ned, list.getAdapter().getView(1 - ned, null, list), list));
    }

    @Test
    public void leavingTheConnectionsPageBeforeItsRepliesDropsThemAndStopsTheLoader() throws Exception {
        JSONObject me = newAccount("Uma Leaving");
        connect(me, newAccount("Vic Left"));
        DashboardActivity d = dashboard(me);
        openPage(d, CommonUtilities.CONNECTION_INDEX);
        SwipeMenuListView list = d.findViewById(R.id.rotate_header_list_view);
        waitFor("the connection", () -> rowText(list, 0));
        list.smoothOpenMenu(0);
        View deleteItem = menuItem(list, 0, 0);
        ShadowChoreographer.setPaused(true); // else the loader's view animation keeps idle() busy for ever
        try {
            AutoCloseable held = hold("client_delete_connection_list");
            click(deleteItem);
            // The running delete task is read from the page's field right after the click.
            AsyncTask<?, ?, ?> delete = ReflectionHelpers.getField(page(d), "mDeleteConncetionTask");
            openPage(d, CommonUtilities.SETTINGS_INDEX);
            held.close();
            waitForEnd("the delete's end", delete);

            // The connections page is opened and left again while its list call is held, and its
            // loader must not keep running.
            assertFalse(looping(leftWhileLoading(d, CommonUtilities.CONNECTION_INDEX, "client_get_connection_list")));
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    // Helpers, also used by NotificationJobsTest.
    static Dialog searchDialog(DashboardActivity d) {
        // The position of the menu entry with code "108" is taken from the codes array; it would
        // be -1 if the code were missing.
        openPage(d, Arrays.asList(d.getResources().getStringArray(R.array.main_menu_codes)).indexOf("108"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSearch));
        return ShadowDialog.getLatestDialog();
    }

    /** Add contact → QR code, shows the camera the code (null: backs out) and hands the result back. */
    void scan(DashboardActivity d, String code) {
        openPage(d, Arrays.asList(d.getResources().getStringArray(R.array.main_menu_codes)).indexOf("108"));
        // The dialog's QR button starts the scanner screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnQRSearch));
        QRScannerActivity qr = follow(QRScannerActivity.class);
        if (code == null) {
            qr.onBackPressed();
        } else {
            // Asserts that the scanner view accepted the code.
            assertTrue(ZBarScannerView.present(code));
        }
        idle();
        // Whether scanned or backed out, the scanner must finish before its result is handed to
        // the dashboard.
        assertTrue(qr.isFinishing());
        shadowOf(d).receiveResult(qr.getIntent(), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        idle();
    }

    static void toasted(String text) {
        waitFor("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** The shown text of row i of a list, null until it is there. */
    static String rowText(ListView list, int i) {
        // Null until the adapter holds more than i rows. Otherwise the row is bound with no
        // convert view and its shown text is returned.
        return list.getAdapter() != null && list.getAdapter().getCount() > i ? shown(list.getAdapter().getView(i, null, list)) : null;
    }

    /** Item index of the open swipe menu of the row at position. */
    static View menuItem(SwipeMenuListView list, int position, int index) {
        // Turns the position into a child index, as a ListView holds only visible rows. Child 1 of
        // the row is its swipe menu, which must be visible, so it must have been opened first.
        ViewGroup row = (ViewGroup) waitFor("the row laid out", () -> list.getChildAt(position - list.getFirstVisiblePosition()));
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu.getChildAt(index);
    }

    static TextView title(View menuItem) {
        ViewGroup item = (ViewGroup) menuItem;
        // The title is taken as the item's last child.
        return (TextView) item.getChildAt(item.getChildCount() - 1);
    }

    static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        // All events share time t. The finger goes from y 5 through 200 to 600, a 595-pixel pull
        // split over two moves.
        int[][] moves = { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 600 },
                { MotionEvent.ACTION_UP, 600 } };
        for (int[] m : moves) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
        }
        idle();
    }

    static JSONArray connections(JSONObject user) throws Exception {
        // The list is read from msg.connection_list of the server's reply.
        return new ServerAccess().GetConnectionList(user.getInt("id")).getJSONObject("msg").getJSONArray("connection_list");
    }
}
