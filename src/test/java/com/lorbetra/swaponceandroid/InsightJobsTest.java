/*
 * Builds one account with three accepted connections directly on the server through ServerAccess,
 * then opens the dashboard's Insights pager and checks what each of its six pages shows.
 * connections() must run before insights(), because insights() signs in the account that
 * connections() stored in me. page() swipes to an index and then polls for a view that only exists
 * once that page is attached. Rows, chart values and legend swatches are read back from adapters
 * and chart data, so the tests check what the user would see. The last tests pause the
 * choreographer and hold server replies to check that each page's loader stops.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.utils.CustomMarkerView;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9, jobs 1-6: the six insight pages, on connections, card views and searches made through the app. */
public class InsightJobsTest extends AppTest {

    /**
     * Lets the tests act as other users directly on the server, without going through the UI.
     */
    final ServerAccess sa = new ServerAccess();
    /**
     * Set by connections() or by a test itself; connection() needs me to be set first, because
     * each request goes to me's default card.
     */
    JSONObject me, bea, cal, dan;

    /**
     * A successful reply carries Status "1"; the whole reply is used as the failure message, so a
     * rejected call shows the server's reason.
     */
    static void ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "1", reply.getString("Status"));
    }

    /**
     * Me, and three connections who asked me and were accepted: Bea (male, born 1990, London, Engineer at
     * Acme, Software, individual card), Cal (female, born 1960, Paris, Designer at Acme, Finance, business
     * card) and Dan (male, born 1990, London, Engineer at Bank, Software, individual card).
     */
    void connections() throws Exception {
        // Created first, because each connection() call sends to me's default card and reads me's
        // notification list.
        me = newAccount("Insight Owner");
        bea = connection("Bea Baker", "Acme", "London", 1, "Engineer", "Software");
        cal = connection("Cal Cole", "Acme", "Paris", 2, "Designer", "Finance");
        // The second argument is the gender; page four's pie and bar charts rely on Cal differing
        // from Bea and Dan in both gender and age bucket.
        ok(sa.SignUpBirthDate(cal.getInt("id"), 2, "01-02-1960"));
        // Made last, so Dan is the newest connection and heads page one's list.
        dan = connection("Dan Dale", "Bank", "London", 1, "Engineer", "Software");
    }

    /**
     * Makes an account, rewrites its default card and its work details, then sends a request from
     * that card to me's default card and has me accept it.
     */
    JSONObject connection(String name, String company, String place, int type, String job, String industry)
            throws Exception {
        JSONObject p = newAccount(name);
        int id = p.getInt("id"), card = p.getInt("default_card_id");
        // The final argument is the card type that page four counts: 1 for Bea and Dan, 2 for Cal.
        ok(sa.UpdateMySwapCardBasicDetail(id, card, name, company, p.getString("email"), place, 1, 1, 0.0, 0.0, type));
        ok(sa.UpdateMySwapCardEditWork(id, card, "", job, industry));
        ok(sa.SendConnectionRequest(id, me.getInt("default_card_id"), card));
        // Notification 0 is taken to be the request just sent; this works because each request is
        // accepted before the next connection is made.
        ok(sa.AcceptDenyRequest(sa.GetNotificationList(me.getInt("id")).getJSONObject("msg")
                .getJSONArray("notification_list").getJSONObject(0).getInt("id"), "accept"));
        return p;
    }

    /** The dashboard of the signed-in user, switched to Insights by the sliding menu. */
    DashboardActivity insights() {
        signIn(me);
        DashboardActivity d = launch(DashboardActivity.class);
        ListView menu = d.findViewById(R.id.lstMenu);
        // A null row view is passed because the listener only needs the position to switch the
        // dashboard's content.
        menu.performItemClick(null, CommonUtilities.INSIGHT_INDEX, 0);
        // Lets the menu's content switch finish before the caller looks for Insight views.
        idle();
        return d;
    }

    /** Swipes the insights pager to page index and finds the view id on it. */
    static <V extends View> V page(DashboardActivity d, int index, int id) {
        ((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(index);
        // setCurrentItem does not guarantee the page's views exist yet, so findViewById is polled
        // until the target view appears.
        return waitFor("page " + index, () -> d.findViewById(id));
    }

    /** The rows of a list as its adapter draws them, each as its texts joined by spaces. */
    static List<String> rows(ListView list) {
        List<String> r = new ArrayList<>();
        // A null adapter counts as no rows, so a page that never set its adapter gives an empty
        // list. Passing a null convertView makes the adapter build a fresh row each time. Line
        // breaks inside a row become spaces, so a two-line row compares as "London 2".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            r.add(shown(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        }
        return r;
    }

    static List<String> waitForRows(ListView list, int n) {
        // Returns null, and so keeps waitFor polling, until exactly n rows are drawn; a list that
        // overshoots n is never accepted.
        return waitFor(n + " rows", () -> rows(list).size() == n ? rows(list) : null);
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pageOneShowsTotalPercentAndNewestConnectionsAndOpensTheCard() throws Exception {
        connections();
        DashboardActivity d = insights();
        List<String> rows = waitForRows(d.findViewById(R.id.lstNewConnection), 3);
        assertEquals("3", text(d, R.id.txtCountTotalConnections));
        assertEquals("100", text(d, R.id.txtPersent));
        // The list runs newest first, the reverse of creation order, and Dan's row goes on with
        // his email and a +44 number.
        assertTrue(rows.toString(), rows.get(0).startsWith("Dan Dale " + dan.getString("email") + " +44")
                && rows.get(1).startsWith("Cal Cole") && rows.get(2).startsWith("Bea Baker"));
        ((ListView) d.findViewById(R.id.lstNewConnection)).performItemClick(null, 1, 0);
        CardsDetailActivity card = follow(CardsDetailActivity.class);
        assertEquals(cal.getInt("default_card_id"), card.getIntent().getIntExtra("cardId", 0));
        waitFor("Cal's card", () -> shown(card).contains(cal.getString("email")));
    }

    @Test
    public void pageTwoCountsConnectionsByLocation() throws Exception {
        connections();
        ListView list = page(insights(), 1, R.id.listLocations);
        // London groups Bea and Dan; Paris has only Cal.
        assertEquals("[London 2, Paris 1]", waitForRows(list, 2).toString());
    }

    @Test
    public void pageThreeCountsByJobTitleAndOpensThoseConnections() throws Exception {
        connections();
        ListView list = page(insights(), 2, R.id.lstDirecotyList);
        // Groups are ordered by count, largest first: Bea and Dan share Engineer, and Cal alone is
        // Designer.
        assertEquals("[Engineer 2, Designer 1]", waitForRows(list, 2).toString());
        list.performItemClick(null, 0, 0);
        InsightsConnectionsActivity group = follow(InsightsConnectionsActivity.class);
        assertEquals("Connections with Job Title 'Engineer' (2)", text(group, R.id.txtConnectionWith));
        ListView people = group.findViewById(R.id.lstConnections);
        // The drill-down row shows the name, job title and company; position 1 is Bea, whose card
        // opens next.
        assertEquals("[Dan Dale Engineer Bank, Bea Baker Engineer Acme]", waitForRows(people, 2).toString());
        people.performItemClick(null, 1, 0);
        CardsDetailActivity card = follow(CardsDetailActivity.class);
        waitFor("Bea's card", () -> shown(card).contains(bea.getString("email")));
    }

    /** The spinner's other two types, each with its own drill-down and title. */
    @Test
    public void directoryByCompanyAndByIndustry() throws Exception {
        connections();
        DashboardActivity d = insights();
        ListView list = page(d, 2, R.id.lstDirecotyList);
        Spinner type = d.findViewById(R.id.serchConnectionSpinner);
        String[] expected = { "[Acme 2, Bank 1]", "[Software 2, Finance 1]" };
        String[] titles = { "Connections with Company 'Bank' (1)", "Connections with Industry 'Finance' (1)" };
        String[] people = { "[Dan Dale Engineer Bank]", "[Cal Cole Designer Acme]" };
        for (int i = 0; i < 2; i++) {
            // Spinner position 0 is the job-title view checked by the previous test, so positions
            // 1 and 2 give company and industry.
            type.setSelection(i + 1);
            String want = expected[i];
            // The wait compares content instead of using waitForRows, because both types still
            // have two rows and a row count could not show that the switch happened.
            waitFor(want, () -> rows(list).toString().equals(want));
            // Row 1 is the single-person group in each case: Bank, which is Dan, and Finance,
            // which is Cal.
            list.performItemClick(null, 1, 0);
            InsightsConnectionsActivity group = follow(InsightsConnectionsActivity.class);
            assertEquals(titles[i], text(group, R.id.txtConnectionWith));
            assertEquals(people[i], waitForRows(group.findViewById(R.id.lstConnections), 1).toString());
        }
    }

    static float[] values(Chart<?> chart) {
        // Reads only the first data set, in x order; the chart must already have data, so callers
        // first wait for getData() to be non-null.
        List<? extends Entry> e = chart.getData().getDataSetByIndex(0).getYVals();
        float[] v = new float[e.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = e.get(i).getVal();
        }
        return v;
    }

    /** Legend rows: each row holds one colour swatch. */
    static int swatches(View v) {
        // Counts leaf views under v: a plain view counts 1 and a group adds up its children, so an
        // empty group counts 0. Two legend rows of one leaf each give 2.
        if (!(v instanceof ViewGroup)) {
            return 1;
        }
        int n = 0;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            n += swatches(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    static String tapBar(BarChart chart, int bar) {
        // Six bars are assumed to share the width evenly, so bar b is centred at width × (b + 0.5)
        // / 6; for example, bar 3 sits at 3.5/6, about 58% across, at half height.
        float x = chart.getWidth() * (bar + 0.5f) / 6, y = chart.getHeight() / 2f;
        // A down event followed by an up event at the same point acts as a tap that highlights
        // that bar.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The marker is expected to be the chart's first child; anything else fails the assertion
        // below.
        View marker = chart.getChildCount() > 0 ? chart.getChildAt(0) : null;
        assertTrue("the marker is shown", marker instanceof CustomMarkerView);
        return shown(marker).trim();
    }

    @Test
    public void pageFourSplitsByAccountTypeGenderAndAgeAndTheBarShowsItsMarker() throws Exception {
        connections();
        DashboardActivity d = insights();
        BarChart age = page(d, 3, R.id.chartAge);
        // The wait goes on until bar 3 is non-zero, not just until data exists, because a chart
        // with all-zero bars also has data.
        waitFor("the age chart", () -> age.getData() != null && values(age)[3] > 0);
        assertEquals(2, swatches(d.findViewById(R.id.scrollAccountType)));
        assertEquals(2, swatches(d.findViewById(R.id.scrollGenderType)));
        assertEquals("[13-17, 18-24, 25-34, 35-54, 55-64, 65+]", age.getData().getXVals().toString());
        // Bars 13-17 through 65+: Bea and Dan fall in 35-54 and Cal in 65+.
        assertEquals("[0.0, 0.0, 0.0, 2.0, 0.0, 1.0]", Arrays.toString(values(age)));
        // Card types: two individual cards and one business card.
        assertEquals("[2.0, 1.0]", Arrays.toString(values((PieChart) d.findViewById(R.id.chartType))));
        assertEquals("[2.0, 1.0]", Arrays.toString(values((PieChart) d.findViewById(R.id.chartGender))));
        // The marker shows the count and its share of all three connections: 2/3 is 66.7%, shown
        // as 67%, and 1/3 is shown as 33%.
        assertEquals("2 (67%)", tapBar(age, 3));
        assertEquals("1 (33%)", tapBar(age, 5));
    }

    /** Bea's gender unknown ("0", sorted first): the Male and Female slices still find their labels. */
    @Test
    public void pageFourGenderSlicesKeepTheirLabelsAfterAnUnknownGender() throws Exception {
        connections();
        // Gender 0 leaves Dan as the only male and Cal as the only female, so two slices are
        // expected.
        ok(sa.SignUpBirthDate(bea.getInt("id"), 0, "01-02-1990"));
        PieChart gender = page(insights(), 3, R.id.chartGender);
        waitFor("the gender chart", () -> gender.getData() != null && values(gender).length == 2);
        List<String> labels = new ArrayList<>();
        for (Entry e : gender.getData().getDataSetByIndex(0).getYVals()) {
            // Each slice's label is the x value that its entry's x index points to; both
            // one-person slices must resolve to "1".
            labels.add(gender.getData().getXVals().get(e.getXIndex()));
        }
        assertEquals("[1, 1]", labels.toString());
    }

    @Test
    public void pageFiveListsMyCardsByViews() throws Exception {
        connections();
        // Adds a second card of type 2 named "Work" and keeps its id for the views below.
        int work = sa.CreateMySwapCardBasicDetail(me.getInt("id"), "Insight Owner", "Work", me.getString("email"),
                "London", 1, 1, 0.0, 0.0, 2).getJSONObject("msg").getInt("card_id");
        sa.GetCardDetail(bea.getInt("id"), me.getInt("id"), work);
        sa.GetCardDetail(cal.getInt("id"), me.getInt("id"), work);
        // Bea and Cal view Work, Dan views Default, and me views my own Default; the expected
        // "Default 1" shows that a view of your own card is not counted.
        sa.GetCardDetail(dan.getInt("id"), me.getInt("id"), me.getInt("default_card_id"));
        sa.GetCardDetail(me.getInt("id"), me.getInt("id"), me.getInt("default_card_id"));
        ListView list = page(insights(), 4, R.id.lstViewCards);
        assertEquals("[Work 2, Default 1]", waitForRows(list, 2).toString());
    }

    @Test
    public void pageSixListsTheTermsThatFoundMyCards() throws Exception {
        connections();
        // Bea and Cal search for the same name in different case, and the expected row merges them
        // into one term counted 2.
        ok(sa.GetSearchConnectionList(bea.getInt("id"), "Insight Owner", "", "", "", 1));
        ok(sa.GetSearchConnectionList(cal.getInt("id"), "insight owner", "", "", "", 1));
        ok(sa.GetSearchConnectionList(dan.getInt("id"), "", "", me.getString("email"), "", 1));
        // A search that does not find me must not appear among my terms.
        ok(sa.GetSearchConnectionList(dan.getInt("id"), "Nobody Such", "", "", "", 1));
        ListView list = page(insights(), 5, R.id.lstTerms);
        assertEquals("[Insight Owner 2, " + me.getString("email") + " 1]", waitForRows(list, 2).toString());
    }

    /** No connections, views or searches: zero counts, empty lists and charts, a zero bar's marker. */
    @Test
    public void withoutDataThePagesShowNothing() throws Exception {
        me = newAccount("Insight Loner");
        DashboardActivity d = insights();
        ListView list = d.findViewById(R.id.lstNewConnection);
        // The wait is for the adapter, not for a row count, because the list stays empty.
        waitFor("page one", () -> list.getAdapter() != null);
        assertEquals(0, rows(list).size());
        assertEquals("0 0", text(d, R.id.txtCountTotalConnections) + " " + text(d, R.id.txtPersent));
        ListView locations = page(d, 1, R.id.listLocations);
        waitFor("page two", () -> locations.getAdapter() != null && rows(locations).isEmpty());
        ListView directory = page(d, 2, R.id.lstDirecotyList);
        waitFor("page three", () -> directory.getAdapter() != null && rows(directory).isEmpty());
        BarChart age = page(d, 3, R.id.chartAge);
        waitFor("the age chart", () -> age.getData() != null);
        // The bar chart still has its six buckets, all at zero, while the gender pie below has no
        // entries at all.
        assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0]", Arrays.toString(values(age)));
        assertEquals(0, values((PieChart) d.findViewById(R.id.chartGender)).length);
        // A zero total gives "0 (0%)" in the marker.
        assertEquals("0 (0%)", tapBar(age, 3));
        // The card-view list still lists the default card, with 0 views.
        assertEquals("[Default 0]", waitForRows(page(d, 4, R.id.lstViewCards), 1).toString());
        ListView terms = page(d, 5, R.id.lstTerms);
        waitFor("page six", () -> terms.getAdapter() != null && rows(terms).isEmpty());
    }

    @Test
    public void withoutTheServerTheInsightsSayNoNetwork() throws Exception {
        me = newAccount("Insight Offline");
        offline();
        DashboardActivity d = insights();
        // The dashboard is expected to report the missing network with a toast.
        waitForToast(d.getString(R.string.error_no_network));
        ListView list = page(d, 2, R.id.lstDirecotyList);
        // Pages still set adapters while offline; they just stay empty.
        waitFor("page three", () -> list.getAdapter() != null);
        assertEquals(0, rows(list).size());
        assertEquals(0, rows(d.findViewById(R.id.lstNewConnection)).size());
    }

    static Fragment[] pages(DashboardActivity d) {
        // Reads the pager's fragments through fields; an entry stays null until its page has been
        // created, which openEveryPage waits for.
        InsightsActivity i = (InsightsActivity) d.mInsightContent;
        return new Fragment[] { i.mInsightFirstFragment, i.mInsightSecondFragment, i.mInsightThirdFragment,
                i.mInsightFourthFragment, i.mInsightFifthFragment, i.mInsightSixthFragment };
    }

    /** With the choreographer paused, draws the frames due in the next 50 ms (a running loader can't keep it busy). */
    static void frames() {
        // Advances the main looper's clock by 50 ms and runs whatever falls due, including the
        // frames that a paused choreographer would otherwise hold back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Starts the dashboard, switches it to Insights and swipes through the six pages, with frames drawn by frames(). */
    static DashboardActivity openEveryPage(ActivityController<DashboardActivity> c) {
        // setup() takes the activity through create, start and resume; frames() then stands in for
        // idle(), which a running loader would keep busy.
        DashboardActivity d = c.setup().get();
        frames();
        ((ListView) d.findViewById(R.id.lstMenu)).performItemClick(null, CommonUtilities.INSIGHT_INDEX, 0);
        for (int i = 0; i < 6; i++) {
            ((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(i);
            frames();
            int n = i;
            // Waits until page i's fragment field is filled before swiping on.
            waitFor("page " + i, () -> pages(d)[n]);
        }
        return d;
    }

    /** Without a network no page starts a load, so none leaves its loader running. */
    @Test
    public void withoutANetworkNoPageKeepsItsLoaderRunning() throws Exception {
        signIn(newAccount("Insight Unplugged"));
        // A null active network makes the app see no connection, so no page should start a server
        // call.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The choreographer is resumed in finally so later tests draw frames normally.
        ShadowChoreographer.setPaused(true);
        try {
            ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class);
            started.add(c);
            Fragment[] pages = pages(openEveryPage(c));
            for (int i = 0; i < 6; i++) {
                assertFalse("page " + i, looping(pages[i]));
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /** The six pages are opened while their replies are held, then the dashboard is left: no loader goes on. */
    @Test
    public void leavingWhileThePagesLoadStopsTheirLoaders() throws Exception {
        signIn(newAccount("Insight Leaver"));
        // The calls array and the tasks array are aligned by index: page i's server call and the
        // field holding that page's AsyncTask.
        String[] calls = { "client_get_insight_total_connections", "client_get_insight_location_list",
                "client_get_insight_directory", "client_get_insight_connections_ratio",
                "client_get_insight_view_card_list", "client_get_insight_search_terms_list" };
        String[] tasks = { "mGetTotalConnectionsTask", "mGetTopLocationsTask", "mGetInsightDirectoryTask",
                "mGetConnectionRatioTask", "mGetViewCardListTask", "mGetTermsListTask" };
        List<AutoCloseable> held = new ArrayList<>();
        ShadowChoreographer.setPaused(true);
        try {
            for (String c : calls) {
                // Each page's reply is held back, so its task is still pending when the dashboard
                // is torn down.
                held.add(hold(c));
            }
            ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class);
            Fragment[] pages = pages(openEveryPage(c));
            AsyncTask<?, ?, ?>[] running = new AsyncTask<?, ?, ?>[6];
            for (int i = 0; i < 6; i++) {
                // The task is captured before the page is destroyed, so its status can still be
                // checked afterwards.
                running[i] = ReflectionHelpers.getField(pages[i], tasks[i]);
            }
            c.pause().stop().destroy();
            for (AutoCloseable h : held) {
                // The replies are released only after destroy, so every task finishes against a
                // page that is gone.
                h.close();
            }
            for (int i = 0; i < 6; i++) {
                AsyncTask<?, ?, ?> t = running[i];
                // Waits until the task has fully finished, including its post-execute step, before
                // asking whether the page's loader is still running.
                waitFor("page " + i + "'s load", () -> t.getStatus() == AsyncTask.Status.FINISHED);
                assertFalse("page " + i, looping(pages[i]));
            }
        } finally {
            for (AutoCloseable h : held) {
                // Releases the replies again in case the test failed before they were released, so
                // none stays held.
                h.close();
            }
            ShadowChoreographer.setPaused(false);
        }
    }
}
