/*
 * Base for the app's Robolectric tests: before each test it starts an in-process SwapServer on a
 * free port, unless the swaponce.server property already names a server, and points the app at it
 * through system properties. Tests open screens with launch or follow, which record each
 * controller so closeScreens can tear it down and restore the online URL. waitFor drives the main
 * looper while it polls a condition for up to 20 seconds, and the toast, alert, click and text
 * helpers build on it and on idle(). Accounts, sign-in, connections and notifications all go
 * through the app's ServerAccess client against the same server.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbetra.swaponceandroid.utils.AppPreferences;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import swapserver.SwapServer;

/** Runs the app under Robolectric against the replacement server, started here unless swaponce.server names one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set only when this class starts the server. The property then stays set for the rest of the
     * JVM, so later tests reuse that first server instead of starting another.
     */
    static SwapServer server;
    /**
     * The base URL read at setup, kept so online() can put it back after offline() has replaced
     * the property.
     */
    static String serverUrl;
    static final AtomicInteger people = new AtomicInteger();
    /**
     * Per-test record of the screens this test opened, so each one is destroyed after the test.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * The toast waitForToast matched last. When it is null or no longer listed, indexOf gives -1
     * and the scan starts from the first toast.
     */
    static Toast toastRead;

    @Before
    public void pointAtServer() throws Exception {
        // Port 0 lets the server pick any free port, which is then read back to build the base
        // URL.
        if (System.getProperty("swaponce.server") == null) {
            server = SwapServer.start(0);
            String base = "http://127.0.0.1:" + server.port() + "/";
            System.setProperty("swaponce.server", base);
            // The places URL is derived from the same base, so both point at this one server.
            System.setProperty("swaponce.places", base + "places/");
        }
        serverUrl = System.getProperty("swaponce.server");
        // Registered again at every setup because it attaches to the Application of the current
        // test.
        registerMediaProvider();
    }

    /** Points the app at a closed port, for its "no network" paths; each test ends back online. */
    static void offline() {
        // Port 9 on the loopback address is normally closed, so the app's requests fail to
        // connect.
        System.setProperty("swaponce.server", "http://127.0.0.1:9/");
    }

    static void online() {
        System.setProperty("swaponce.server", serverUrl);
    }

    /** Holds the server's replies to the call name until the hold is closed, for a screen left while its request runs. */
    static AutoCloseable hold(String name) {
        // Reads the server's private handler map by reflection, so the wrapper below can pass each
        // held request to the handler that was there before.
        Map<String, SwapServer.Handler> handlers = ReflectionHelpers.getField(server, "handlers");
        SwapServer.Handler real = handlers.get(name);
        CountDownLatch go = new CountDownLatch(1);
        server.on(name, r -> {
            // Blocks the server's handling thread until the hold is closed, so the app's request
            // stays in flight meanwhile.
            go.await();
            return real.handle(r);
        });
        return () -> {
            // The real handler goes back first so requests made after closing are not held, and
            // only then is the waiting request released.
            server.on(name, real);
            go.countDown();
        };
    }

    /** Whether the screen's loading animation still reposts itself. */
    static boolean looping(Object screen) {
        Handler h = ReflectionHelpers.getField(screen, "mLoadingHandler");
        // True while the handler's queue still holds the screen's mEvent runnable.
        return h.hasCallbacks(ReflectionHelpers.getField(screen, "mEvent"));
    }

    /** Android hands a file:// camera output to the media provider, which Robolectric lacks: this one gives the file back. */
    static void registerMediaProvider() {
        ContentProvider media = new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle b = new Bundle();
                b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return b;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(app(), info);
        ShadowContentResolver.registerProviderInternal("media", media);
    }

    @After
    public void closeScreens() {
        online();
        for (ActivityController<?> c : started) {
            try {
                // A screen the test already finished or destroyed can throw here, and that
                // exception is ignored so the remaining screens are still closed.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppPreferences pref() {
        return new AppPreferences(app());
    }

    <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, and idle() then
        // runs whatever those steps posted.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app(), screen));
    }

    /** Starts the screen the app asked for last, as Android would, and checks it is of the class expected. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow(Class<T> screen) {
        Intent next = waitFor("a started " + screen.getSimpleName(), () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            // Started intents for other classes are taken off the queue and dropped on the way to
            // the one wanted.
            while (i != null && !screen.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(app()).getNextStartedActivity();
            }
            return i;
        });
        return launch(screen, next);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background tasks and the main looper run until the condition gives a value that isn't null or false. */
    static <V> V waitFor(String what, Callable<V> condition) {
        // A 20-second deadline with a 20 ms sleep per pass allows roughly a thousand polls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                V v = condition.call();
                // Boolean.FALSE counts as not ready, so a boolean condition works as well as one
                // that returns an object.
                if (v != null && !Boolean.FALSE.equals(v)) {
                    return v;
                }
            } catch (Exception notYet) {
                // looked again below
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so the return below is never reached.
        fail("timed out waiting for " + what);
        return null;
    }

    /** Runs one frame: with the Choreographer paused (a loader's animation would keep idle() busy for ever), a layout waits for it and holds back the main looper. */
    static void frame() {
        // Advances the looper clock by 17 ms, about one frame at 60 Hz, and runs only the tasks
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Waits for the task's end a frame at a time; a crash on the way fails the test as one, where waitFor would take it for "not yet". */
    static void waitForEnd(String what, AsyncTask<?, ?, ?> task) {
        waitFor(what, () -> {
            try {
                frame();
            } catch (RuntimeException crash) {
                // Turned into an AssertionError, which is an Error rather than an Exception, so
                // waitFor's catch does not swallow it and the failure surfaces at once.
                throw new AssertionError("the app crashed", crash);
            }
            return task.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast holding expected among those shown since the one waited for last: a later toast doesn't hide it. */
    static String waitForToast(String expected) {
        return waitFor("toast " + expected, () -> {
            List<Toast> shown = shadowOf(app()).getShownToasts();
            // Starts just after the toast matched last, so a toast that was already read cannot
            // satisfy a later wait.
            for (int i = shown.indexOf(toastRead) + 1; i < shown.size(); i++) {
                // The text is read from the shadow's private field by reflection.
                String t = ReflectionHelpers.getField(shadowOf(shown.get(i)), "text");
                if (t != null && t.contains(expected)) {
                    toastRead = shown.get(i);
                    return t;
                }
            }
            return null;
        });
    }

    static String alertText() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails both when no alert was ever shown and when the latest one has already been
        // dismissed.
        assertTrue("an alert is shown", d != null && d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    /** The colour that v's background draws in its present state. */
    static int colour(View v) {
        // getCurrent() picks the drawable for the view's present state, such as pressed or
        // selected, and the cast fails when that drawable is not a ColorDrawable.
        return ((ColorDrawable) v.getBackground().getCurrent()).getColor();
    }

    static void click(View v) {
        // performClick returns true only when a click listener ran, so clicking a view that has no
        // handler fails the test.
        assertTrue(v.performClick());
        idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Every text the view tree shows, for checking what a screen displays. */
    static String shown(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Hidden and gone views are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Buttons and edit fields are TextViews too, so their text is collected as well, with
            // one line for each view.
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), b);
            }
        }
    }

    static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /** Makes an account through the app's own client and returns its user detail, as sign-up stores it. */
    static JSONObject newAccount(String name) throws Exception {
        // The name is lower-cased, its spaces become dots and a counter is appended, so one name
        // can make several accounts.
        String email = name.toLowerCase().replace(' ', '.') + people.incrementAndGet() + "@example.com";
        JSONObject reply = new ServerAccess().GetUserRegistration(email, name, "secret1", "United Kingdom", "+447700900123",
                1, "01-02-1990", "London", 51.5074, -0.1278, "", "", "London", "", "SW1A 1AA");
        // Only Status "1" is accepted, and msg holds the stored user detail.
        assertTrue(reply.toString(), reply.getString("Status").equals("1"));
        return reply.getJSONObject("msg");
    }

    /** The signed-in user's dashboard, once the lookup lists have loaded. */
    DashboardActivity dashboard(JSONObject user) {
        signIn(user);
        DashboardActivity d = launch(DashboardActivity.class);
        // The lookup lists are static and are filled when the dashboard loads, so a test that
        // starts before they are filled would see empty choices.
        waitFor("the lookup lists", () -> CommonUtilities.lstCountry.length() > 0 && CommonUtilities.lstNotification.length() > 0);
        return d;
    }

    /** Signs the given account in on this device, as the app does after sign-in. */
    static JSONObject signIn(JSONObject user) {
        pref().saveUserDetail(user.toString());
        return user;
    }

    /** Taps the sliding menu's row at position, as the user switches pages. */
    static void openPage(DashboardActivity d, int position) {
        ListView menu = d.findViewById(R.id.lstMenu);
        // Clicks with a null view and id 0, and only the position picks the row.
        menu.performItemClick(null, position, 0);
        // Runs the queued fragment transaction at once, so page() sees the new page.
        d.getFragmentManager().executePendingTransactions();
        idle();
    }

    /** The dashboard's page in view. */
    static Fragment page(DashboardActivity d) {
        return d.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the page while its list call is held, leaves it for Settings, lets the reply come and gives the page left. */
    static Fragment leftWhileLoading(DashboardActivity d, int index, String call) throws Exception {
        AutoCloseable held = hold(call);
        openPage(d, index);
        Fragment f = page(d);
        // The page's task is taken before leaving, so the test can still wait on it after the
        // switch to Settings.
        AsyncTask<?, ?, ?> load = ReflectionHelpers.getField(f, "mAuthTask");
        openPage(d, CommonUtilities.SETTINGS_INDEX);
        // Released only after the page is left, so its reply reaches a page that is no longer in
        // view.
        held.close();
        waitForEnd("the load's end", load);
        return f;
    }

    /** from asks for a connection with to's default card, through the app's client. */
    static void request(JSONObject from, JSONObject to) throws Exception {
        // The arguments are passed as the sender's id, the target's default card and then the
        // sender's own default card.
        JSONObject reply = new ServerAccess().SendConnectionRequest(from.getInt("id"), to.getInt("default_card_id"),
                from.getInt("default_card_id"));
        assertEquals(reply.toString(), "1", reply.getString("Status"));
    }

    /** b asks and a accepts, through the app's client. */
    static void connect(JSONObject a, JSONObject b) throws Exception {
        request(b, a);
        // Accepts the first entry in a's notification list, which is taken to be the request just
        // sent by b.
        JSONObject reply = new ServerAccess().AcceptDenyRequest(notifications(a).getJSONObject(0).getInt("id"), "accept");
        assertEquals(reply.toString(), "1", reply.getString("Status"));
    }

    static JSONArray notifications(JSONObject user) throws Exception {
        // The list sits under msg.notification_list in the reply.
        return new ServerAccess().GetNotificationList(user.getInt("id")).getJSONObject("msg").getJSONArray("notification_list");
    }
}
