/*
 * Drives the dashboard's My Swap Card page end to end under Robolectric. Each test signs in a
 * fresh account, launches the dashboard and acts through the real views, then checks the result
 * both on screen and by asking the server through a new ServerAccess. The static helpers find the
 * card list and its rows, swipe row menus open, fake a pull-to-refresh, answer camera and gallery
 * intents with real JPEG files, and hand a finished screen's result to its parent, because
 * Robolectric does not deliver that result by itself. Picasso's log lines, turned on per test, are
 * scanned or counted to tell which picture a screen asked for. Tests that hold a server call pause
 * the Choreographer and undo that in a finally block.
 */
package com.lorbetra.swaponceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.webservice.ServerAccess;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Issue 7: the card jobs, from the dashboard's My Swap Card page. */
public class CardJobsTest extends AppTest {

    static int id(JSONObject user) throws Exception {
        return user.getInt("id");
    }

    static JSONArray cards(JSONObject user) throws Exception {
        // The list is read from msg.card_list of the reply. A new ServerAccess is made on every
        // call, so this shows what the server holds now, not what the screen last loaded.
        return new ServerAccess().GetMySwapCardList(id(user)).getJSONObject("msg").getJSONArray("card_list");
    }

    static int addCard(JSONObject user, String label) throws Exception {
        return new ServerAccess().CreateMySwapCardBasicDetail(id(user), user.getString("name"), label,
                label.toLowerCase() + "@example.com", "", 1, 1, 0.0, 0.0, 1).getJSONObject("msg").getInt("card_id");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ListView cardList(Activity d) {
        return (ListView) d.findViewById(R.id.rotate_header_list_view_mySwap);
    }

    /** Waits until the My Swap Card list shows the text and returns what it shows. */
    static String listShows(Activity d, String text) {
        // The lambda gives null until the list's text contains the wanted text, so waitFor keeps
        // polling. The whole shown text is returned so that callers can assert on more than the
        // part they waited for.
        return waitFor("the card list showing " + text, () -> {
            String s = shown(cardList(d));
            return s.contains(text) ? s : null;
        });
    }

    static View row(Activity d, int position) {
        ListView list = cardList(d);
        // A ListView holds children only for visible rows, so the adapter position is turned into
        // a child index by subtracting the first visible position. With row 0 visible first,
        // position 1 is child 1. The wait covers rows that are not laid out yet.
        return waitFor("row " + position, () -> list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    static void tapRow(Activity d, int position) {
        ListView list = cardList(d);
        // The real row view is passed, so the item listener gets what a tap would give it. idle
        // then lets the started screen or task run.
        list.performItemClick(row(d, position), position, 0);
        idle();
    }

    /** Swipes a row open and returns its menu. */
    static ViewGroup swipeMenu(Activity d, int position) {
        // The row is fetched before the menu opens, so the wait for layout happens first.
        View r = row(d, position);
        ((SwipeMenuListView) cardList(d)).smoothOpenMenu(position);
        // In a SwipeMenuListView row the content is child 0 and the menu is child 1. The menu is
        // returned even when it has no items, which is how the default card's row is checked.
        return (ViewGroup) ((ViewGroup) r).getChildAt(1);
    }

    /** Pulls the list down past the refresh distance. */
    static void pull(Activity d) {
        View layout = d.findViewById(R.id.swipeRefreshLayout);
        // All three events share down time t and are 10 ms apart, so the layout reads them as one
        // gesture.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // A drag from y 10 to y 300 is 290 pixels, meant to pass the refresh distance. The
        // ACTION_UP after it releases the pull and starts the reload.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        idle();
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    static void returnTo(Activity child, Activity parent) {
        // The result code and intent are read only once the child is finishing, so the values it
        // sets on the way out are in place.
        waitFor(child.getClass().getSimpleName() + " finishing", child::isFinishing);
        // The child's own starting intent is passed so that the parent can match this result to
        // the request it made.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    static void back(Activity child, Activity parent) {
        // A back press lets the screen set its result the way a user's back would. returnTo then
        // delivers that result.
        child.onBackPressed();
        returnTo(child, parent);
    }

    static String message(Activity finished) {
        // The finished screen must have set a result intent. The tests compare its MESSAGE extra
        // with "true" to see that a screen reported a change.
        return shadowOf(finished).getResultIntent().getStringExtra("MESSAGE");
    }

    /** Taps the item of the latest list dialog that reads label. */
    static void choose(String label) {
        // Only the most recent dialog is searched, so call this right after the tap that opened
        // the chooser.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        // Failing with the label keeps a renamed item from being clicked by mistake.
        throw new AssertionError(label + " not offered");
    }

    static Intent startedAction(String action) {
        return waitFor("a started " + action, () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            // Started intents with other actions, such as screens opened earlier, are taken off
            // the queue and dropped. While none match, the lambda returns null and waitFor tries
            // again.
            while (i != null && !action.equals(i.getAction())) {
                i = shadowOf(app()).getNextStartedActivity();
            }
            return i;
        });
    }

    /** A small real JPEG, as a camera or the gallery would leave it. */
    static File picture(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        // The 60x40 size lets a later check tell this picture from any other by its dimensions.
        // eraseColor fills it with the one colour.
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes real JPEG bytes at quality 90, so the app's decoding and cropping work on a
            // genuine file.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Answers the camera the screen started: the picture goes to the file it named. */
    static void takePhoto(Activity screen, int color) throws Exception {
        choose("Take Photo");
        Intent camera = startedAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The screen names the file it wants through EXTRA_OUTPUT. The test writes the picture
        // there, then reports RESULT_OK with no data intent, as a camera given an output does.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(out.getPath()), color);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Types into a suggestion field and taps the first suggestion the app's filter shows. */
    static void suggest(AutoCompleteTextView field, String typed) {
        field.requestFocus();
        // Text is set after focus is taken, so the field's filtering runs as it would for typing.
        field.setText(typed);
        // The filter fills the adapter asynchronously, so the test waits for at least one
        // suggestion before opening the list.
        waitFor("suggestions for " + typed, () -> field.getAdapter().getCount() > 0);
        field.showDropDown(); // a window of the test has no focus, so the drop-down is opened here
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicks the first suggestion row once it is laid out, which makes the app's selection
        // code fill the related fields.
        list.performItemClick(waitFor("the suggestion list", () -> list.getChildAt(0)), 0, 0);
        idle();
    }

    /** Taps a card in the list and waits for its detail screen to show it. */
    CardsDetailActivity openCard(Activity d, int position, String shows) {
        tapRow(d, position);
        CardsDetailActivity detail = follow(CardsDetailActivity.class);
        // The detail screen loads from the server after it opens, so the test waits for a known
        // piece of text.
        waitFor("the card's details", () -> shown(detail).contains(shows));
        return detail;
    }

    /** Taps Next and waits for the wizard's step view to show. */
    static void next(CreateNewCardActivity c, int stepView) {
        click(c, R.id.next_textView);
        // Next may save to the server first. The wait is for the next step's container to become
        // visible, not just for the click.
        waitFor("the next step", () -> c.findViewById(stepView).getVisibility() == View.VISIBLE);
    }

    /** Picasso's transformation keys of the menu picture and of the card screens' pictures. */
    static final String MENU = "b:2.0", CARD = "r:[10.0, 10.0, 10.0, 10.0]b:0.0";

    /** Waits until the last picture Picasso was asked for with this transformation is the one at path. */
    static void picassoLoads(String path, String transformation) {
        // The space after the URL means the log text must follow the URL with a space, so a longer
        // path that shares this prefix does not match.
        String url = CommonUtilities.GetWebServiceURL() + path + " ";
        waitFor("Picasso loading " + url + transformation, () -> {
            String last = "";
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Picasso")) {
                // Only the last "created" line with this transformation is kept, so an earlier
                // load of the same path cannot satisfy the wait. The result stays false until the
                // newest request is for this path.
                last = l.msg.contains("created") && l.msg.contains(transformation) ? l.msg : last;
            }
            return last.contains(url);
        });
    }

    static long picassoRequests(String transformation) {
        // Counts every request made with the transformation. Callers compare a count taken before
        // an action with one taken after it to see that a reload happened.
        return ShadowLog.getLogsForTag("Picasso").stream()
                .filter(l -> l.msg.contains("created") && l.msg.contains(transformation)).count();
    }

    @Test
    public void myCardsPageListsTheCardsReloadsOnPullAndOffersTheBusinessCard() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        String page = listShows(d, "Upload business card");
        // The page text lists name, email and a fixed number on their own lines. While the account
        // has no business card, only the upload entry is offered.
        assertTrue(page, page.contains("Ann Lee\n" + user.getString("email") + "\n+447700900123\n"));
        assertFalse(page, page.contains("View business card"));

        addCard(user, "Side");
        // The business card is uploaded straight to the server. The screen only learns of it after
        // the pull below.
        assertEquals("1", new ServerAccess().UploadBusinessCard(id(user),
                picture(new File(app().getExternalCacheDir(), "card.jpg"), 0xff3366cc).getPath()).getString("Status"));
        pull(d);
        page = listShows(d, "side@example.com");
        assertTrue(page, page.contains("View business card"));
        assertFalse(page, page.contains("Upload business card"));
    }

    @Test
    public void tappingACardShowsItsDetails() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Ann Lee");
        tapRow(d, 0);
        CardsDetailActivity detail = follow(CardsDetailActivity.class);
        // The detail screen gets viewId 3 from this list, while the connections page passes 1.
        assertEquals(3, detail.getIntent().getIntExtra("viewId", 0));
        String card = waitFor("the card's details", () -> shown(detail).contains("+447700900123") ? shown(detail) : null);
        assertTrue(card, card.contains("Ann Lee\nDefault\n" + user.getString("email") + "\n+447700900123\n"));
        // The owner's own card offers Edit and never Recommend.
        assertTrue(card, card.contains("Edit") && !card.contains("Recommend"));
    }

    @Test
    public void deletingACardRemovesItFromTheServerAndTheList() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        addCard(user, "Side");
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "side@example.com");
        // Row 0 is the default card, and its swipe menu is built with no items.
        assertEquals("the default card has no delete item", 0, swipeMenu(d, 0).getChildCount());
        ViewGroup menu = swipeMenu(d, 1);
        assertEquals("Delete card\n", shown(menu));
        click(menu.getChildAt(0));
        waitForToast("Card deleted");
        waitFor("the list without the card", () -> !shown(cardList(d)).contains("side@example.com"));
        // Only the default card is left on the server.
        assertEquals(1, cards(user).length());
    }

    @Test
    public void creatingACardStoresEveryStepAndTheListShowsIt() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Ann Lee");
        click(d, R.id.btnCreateMySwapCard);
        CreateNewCardActivity c = follow(CreateNewCardActivity.class);
        assertEquals("Ann Lee", text(c, R.id.name_editText));
        type(c, R.id.label_editText, "Work");
        type(c, R.id.email_editText, "ann@work.example");
        // The private choice is what later gives the stored card viewable "0".
        c.findViewById(R.id.private_radioButton).performClick();
        next(c, R.id.rl_phonenumber);
        type(c, R.id.edtNumberForPhone, "2071234567");
        next(c, R.id.rl_address);
        suggest((AutoCompleteTextView) c.findViewById(R.id.address_editText), "Baker");
        // Picking a suggestion fills the postal code and town afterwards, so the test waits for
        // them.
        waitFor("the picked place", () -> text(c, R.id.postal_editText).equals("NW1 6XE"));
        assertEquals("Baker Street, London", text(c, R.id.address_editText) + ", " + text(c, R.id.town_editText));
        type(c, R.id.flat_no_editText, "221B");
        next(c, R.id.rl_onlineprofiles);
        type(c, R.id.linkdin_editText, "ann-lee");
        next(c, R.id.rl_workrelated);
        suggest((AutoCompleteTextView) c.findViewById(R.id.job_titile_autocomplete), "Software E");
        suggest((AutoCompleteTextView) c.findViewById(R.id.industry_autoComplete), "Insur");
        // Next on the last step finishes the wizard, which is why the result is then handed to the
        // dashboard.
        click(c, R.id.next_textView);
        returnTo(c, d);
        assertEquals("true", message(c));
        listShows(d, "ann@work.example");

        // Index 1 is used because the default card stays first.
        JSONObject card = cards(user).getJSONObject(1);
        assertEquals("Work", card.getString("label"));
        assertEquals("0", card.getString("viewable"));
        assertEquals("2071234567", card.getJSONArray("contact_numbers").getJSONObject(0).getString("number"));
        assertEquals("221B Baker Street London NW1 6XE United Kingdom", card.getString("flat_number") + " "
                + card.getString("address_1") + " " + card.getString("town_city") + " " + card.getString("post_code")
                + " " + card.getString("country_name"));
        assertEquals("ann-lee", card.getJSONObject("social_data").getString("LinkedIn"));
        assertEquals("Software Engineer/Insurance", card.getString("job_title") + "/" + card.getString("industry"));
    }

    @Test
    public void editingASectionStoresItShowsItAndRefreshesTheListAndMenu() throws Exception {
        // Logging is turned on so that picassoRequests can count the menu's picture requests.
        Picasso.with(app()).setLoggingEnabled(true);
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Ann Lee");
        CardsDetailActivity detail = openCard(d, 0, user.getString("email"));
        click(detail, R.id.btnEditCard);
        EditPersonalActivity edit = follow(EditPersonalActivity.class);
        click(edit, R.id.rl_personalinfo);
        CreateNewCardActivity c = follow(CreateNewCardActivity.class);
        assertEquals(View.VISIBLE, c.findViewById(R.id.rl_createcards).getVisibility());
        assertEquals("Ann Lee/Default", text(c, R.id.name_editText) + "/" + text(c, R.id.label_editText));
        type(c, R.id.name_editText, "Ann Lee-Smith");
        // The section is saved through the options menu item, not through Next.
        shadowOf(c).clickMenuItem(R.id.action_save);
        waitForToast("Card details updated");
        back(c, edit);
        // The results pass back up the chain: the editor returns to the edit screen, then the edit
        // screen returns to the detail screen.
        returnTo(edit, detail);
        assertEquals("true", message(edit));
        waitFor("the changed card", () -> shown(detail).contains("Ann Lee-Smith"));
        // The count is taken before going back, so a reload of the menu picture on return can be
        // seen.
        long menuPictures = picassoRequests(MENU);
        back(detail, d);
        assertEquals("true", message(detail));
        listShows(d, "Ann Lee-Smith");
        waitFor("the menu picture reloaded", () -> picassoRequests(MENU) > menuPictures);
        assertEquals("Ann Lee-Smith", cards(user).getJSONObject(0).getString("name"));
    }

    @Test
    public void aTakenPictureIsCroppedUploadedAndFollowsInTheMenuAndRemoveRestoresNoImage() throws Exception {
        Picasso.with(app()).setLoggingEnabled(true);
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Ann Lee");
        CardsDetailActivity detail = openCard(d, 0, user.getString("email"));
        click(detail, R.id.btnEditCard);
        EditPersonalActivity edit = follow(EditPersonalActivity.class);
        click(edit, R.id.btnUpload);
        takePhoto(edit, 0xffcc2200);
        // After the photo, the crop screen opens, and its result goes back to the edit screen,
        // which uploads the picture.
        CropImage crop = follow(CropImage.class);
        click(crop, R.id.btnCrop);
        returnTo(crop, edit);
        waitForToast(app().getString(R.string.image_upload));
        String path = cards(user).getJSONObject(0).getString("image_data");
        // The stored user detail in preferences follows the default card's new picture.
        assertEquals(path, new JSONObject(pref().getUserDetail()).getString("image_data"));
        back(edit, detail);
        // Each screen is checked to ask Picasso for the new path with its own transformation:
        // first the card screen, then the menu.
        picassoLoads(path, CARD);
        back(detail, d);
        picassoLoads(path, MENU);

        detail = openCard(d, 0, user.getString("email"));
        click(detail, R.id.btnEditCard);
        edit = follow(EditPersonalActivity.class);
        click(edit, R.id.btnUpload);
        choose("Remove");
        waitForToast(app().getString(R.string.image_remove));
        // After Remove, the server stores an empty image path. The screens then ask for the
        // no-image picture instead.
        assertEquals("", cards(user).getJSONObject(0).getString("image_data"));
        picassoLoads(CommonUtilities.getDefaultPathForNoImage, CARD);
        back(edit, detail);
        back(detail, d);
        picassoLoads(CommonUtilities.getDefaultPathForNoImage, MENU);
    }

    @Test
    public void aBusinessCardIsUploadedThenViewedFromTheFooter() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Upload business card");
        click(d, R.id.viewAddBusinessCard);
        ViewBusinessCardActivity upload = follow(ViewBusinessCardActivity.class);
        takePhoto(upload, 0xff2255cc);
        waitForToast(app().getString(R.string.image_upload));
        back(upload, d);
        assertEquals("true", message(upload));
        listShows(d, "View business card");
        click(d, R.id.viewBusinessCard);
        ViewBusinessCardActivity view = follow(ViewBusinessCardActivity.class);
        // The viewing screen is started with the image URL the server reports for the business
        // card.
        assertEquals(new ServerAccess().GetBusinessCard(id(user)).getString("image_url"), view.getIntent().getStringExtra("ImagePath"));
        ImageView image = (ImageView) view.findViewById(R.id.imgBusinessCard);
        waitFor("the uploaded picture (60x40)", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso hands over its batch 200 ms later
            Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // A 60x40 bitmap can only be the uploaded test JPEG, not a placeholder.
            return b.getWidth() == 60 && b.getHeight() == 40;
        });
    }

    @Test
    public void theWizardRefusesMissingFieldsStaysOnAnUnsavedStepAndCreatesTheCardOnce() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Ann Lee");
        click(d, R.id.btnCreateMySwapCard);
        CreateNewCardActivity c = follow(CreateNewCardActivity.class);
        type(c, R.id.label_editText, "Work");
        // An email without an @ is refused with an alert before anything is saved.
        type(c, R.id.email_editText, "ann.example.com");
        click(c, R.id.next_textView);
        assertEquals(app().getString(R.string.error_invalid_email), alertText());
        type(c, R.id.email_editText, "ann@work.example");
        type(c, R.id.label_editText, "");
        click(c, R.id.next_textView);
        assertEquals(app().getString(R.string.error_field_required_label), alertText());
        assertEquals(View.VISIBLE, c.findViewById(R.id.rl_createcards).getVisibility());
        // None of the failed steps created a card, so only the default card exists.
        assertEquals(1, cards(user).length());

        // A save that fails keeps the step; once the card is made, going back and on again updates it.
        type(c, R.id.label_editText, "Work");
        // A save that fails while offline must leave the wizard on the same step.
        offline();
        click(c, R.id.next_textView);
        waitForToast(app().getString(R.string.error_no_network));
        assertEquals(View.VISIBLE, c.findViewById(R.id.rl_createcards).getVisibility());
        online();
        next(c, R.id.rl_phonenumber);
        // Going back and pressing Next again must update the card made a moment ago. That is why
        // the count stays at 2.
        click(c, R.id.back_textView);
        next(c, R.id.rl_phonenumber);
        assertEquals(2, cards(user).length());
        next(c, R.id.rl_address);
        click(c, R.id.next_textView);
        // The address step refuses to continue with an empty address.
        assertEquals(app().getString(R.string.error_field_required_address), alertText());
        suggest((AutoCompleteTextView) c.findViewById(R.id.address_editText), "Deansgate");
        waitFor("the picked place", () -> text(c, R.id.town_editText).equals("Manchester"));
        next(c, R.id.rl_onlineprofiles);
        click(c, R.id.next_textView);
        // The online profiles step needs at least one profile before it moves on.
        assertEquals(app().getString(R.string.error_field_required_any_one), alertText());
        assertEquals(View.VISIBLE, c.findViewById(R.id.rl_onlineprofiles).getVisibility());
    }

    @Test
    public void withFiveCardsTheCreateButtonShowsTheLimit() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        for (String label : new String[] {"Two", "Three", "Four", "Five"}) {
            addCard(user, label);
        }
        DashboardActivity d = launch(DashboardActivity.class);
        // Five cards plus the footer row give six list entries.
        waitFor("five cards and the footer", () -> cardList(d).getCount() == 6);
        click(d, R.id.btnCreateMySwapCard);
        assertEquals(app().getString(R.string.error_not_create_card), alertText());
        // At the limit an alert is shown and no screen is started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theServersRefusalsAreShown() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        int side = addCard(user, "Side");
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "side@example.com");
        // The card is deleted behind the screen's back, so both the swipe delete and opening the
        // card get the server's refusal.
        assertEquals("1", new ServerAccess().DeleteMySwapCard(id(user), side).getString("Status"));
        click(swipeMenu(d, 1).getChildAt(0));
        waitForToast("Card not found");
        // The toast record is reset so that the next wait cannot match the earlier toast.
        ShadowToast.reset();
        tapRow(d, 1);
        CardsDetailActivity detail = follow(CardsDetailActivity.class);
        waitForToast("Card not found");
        assertFalse(shown(detail).contains("side@example.com"));
    }

    @Test
    public void withoutTheServerTheScreensSayNoNetwork() throws Exception {
        String noNetwork = app().getString(R.string.error_no_network);
        JSONObject user = signIn(newAccount("Ann Lee"));
        addCard(user, "Side");
        // The network goes away before launch, so the first list load fails.
        offline();
        DashboardActivity d = launch(DashboardActivity.class);
        waitForToast(noNetwork);
        // After a failed load, neither business card entry is shown.
        assertFalse(shown(cardList(d)).contains("business card"));
        online();
        pull(d);
        listShows(d, "side@example.com");
        offline();
        ShadowToast.reset();
        click(swipeMenu(d, 1).getChildAt(0));
        waitForToast(noNetwork);
        ShadowToast.reset();
        tapRow(d, 1);
        follow(CardsDetailActivity.class);
        waitForToast(noNetwork);
        ShadowToast.reset();
        click(d, R.id.btnCreateMySwapCard);
        CreateNewCardActivity c = follow(CreateNewCardActivity.class);
        type(c, R.id.label_editText, "Work");
        type(c, R.id.email_editText, "ann@work.example");
        shadowOf(c).clickMenuItem(R.id.action_save);
        waitForToast(noNetwork);
        online();
        // Still two cards once the network is back, so the offline save created nothing.
        assertEquals(2, cards(user).length());
    }

    @Test
    public void aPictureFromTheLibraryOnAnotherCardLeavesTheMenuPicture() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        addCard(user, "Side");
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "side@example.com");
        CardsDetailActivity detail = openCard(d, 1, "side@example.com");
        click(detail, R.id.btnEditCard);
        EditPersonalActivity edit = follow(EditPersonalActivity.class);
        click(edit, R.id.btnUpload);
        choose("Choose from Library");
        Intent pick = startedAction(Intent.ACTION_PICK);
        String file = picture(new File(app().getExternalCacheDir(), "gallery.jpg"), 0xff22aa44).getPath();
        Uri chosen = Uri.parse("content://gallery.example/images/7"); // a gallery app's own provider
        // The fake cursor answers the DATA column with the JPEG's path and gives -1 for any other
        // column. This is what lets the app turn the gallery's content URI into a file.
        shadowOf(edit.getContentResolver()).setCursor(chosen, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return file;
            }

            @Override
            public void close() {
            }
        });
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        idle();
        CropImage crop = follow(CropImage.class);
        click(crop, R.id.btnCrop);
        returnTo(crop, edit);
        waitForToast(app().getString(R.string.image_upload));
        assertTrue(cards(user).getJSONObject(1).getString("image_data").length() > 0);
        // A picture on the second card leaves the stored user detail with the account's original
        // image path.
        assertEquals(user.getString("image_data"), new JSONObject(pref().getUserDetail()).getString("image_data"));
    }

    @Test
    public void aPullWithoutANetworkShowsNoRefreshAndTheNextPullReloads() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "Ann Lee");
        addCard(user, "Side");
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The current network is kept, so it can be restored for the second pull.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(d);
        waitForToast(app().getString(R.string.error_no_internet));
        // With no active network, the refresh loading view is hidden again rather than left
        // spinning.
        assertEquals(View.GONE, d.findViewById(R.id.viewRefreshLoading).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        pull(d);
        listShows(d, "side@example.com");
    }

    @Test
    public void leavingThePageWhileTheListLoadsStopsItsLoader() throws Exception {
        signIn(newAccount("Ann Lee"));
        // The list request is held until held.close, so the page can be left while its load is
        // still pending.
        AutoCloseable held = hold("client_get_my_swap_card_list");
        try {
            ShadowChoreographer.setPaused(true); // else the loader's view animation keeps idle() busy for ever
            DashboardActivity d = launch(DashboardActivity.class);
            // frame is run on each round of the wait, because the Choreographer is paused.
            waitFor("the dashboard's menu", () -> { frame(); return shadowOf(d).getOptionsMenu(); });
            Fragment f = page(d);
            // The running task is taken from the fragment before the page is left, so its end can
            // still be awaited.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(f, "mAuthTask");
            openPage(d, CommonUtilities.SETTINGS_INDEX);
            // The call is released only after the settings page is open, so the reply reaches a
            // page that is no longer shown.
            held.close();
            waitForEnd("the load's end", task);
            // The page left behind must not keep its loader running.
            assertFalse(looping(f));
        } finally {
            // Closing again in finally means an early failure never leaves the call held.
            held.close();
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void leavingThePageWhileADeleteRunsDropsItsResult() throws Exception {
        JSONObject user = signIn(newAccount("Ann Lee"));
        addCard(user, "Side");
        DashboardActivity d = launch(DashboardActivity.class);
        listShows(d, "side@example.com");
        Fragment f = page(d);
        View delete = swipeMenu(d, 1).getChildAt(0);
        ShadowChoreographer.setPaused(true);
        AutoCloseable held = hold("client_delete_my_swap_card");
        try {
            click(delete);
            // The task field is read right after the click that starts it.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(f, "mDeleteMyCardTask");
            openPage(d, CommonUtilities.SETTINGS_INDEX);
            held.close();
            waitForEnd("the delete's end", task);
        } finally {
            held.close();
            ShadowChoreographer.setPaused(false);
        }
        // The delete still happened on the server; only the screen's handling of the reply is
        // dropped.
        assertEquals(1, cards(user).length());
    }
}
