// Replacement for the app's web service (stubs/server): the data it keeps in memory, seeded from seed.json.
package swapserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server's data, in memory. Field names follow the JSON keys the app reads, so Gson writes a
 * record as the app expects; transient fields stay out of replies. One id counter serves all records.
 */
public class Store {

    public static class Account {
        public int id, account_type_id = 1, default_card_id;
        public String name = "", email = "", facebook_id = "", gender = "0", dob = "", country_name = "",
                country_id = "", phone_code = "", phone = "", approx_location = "", town_city = "",
                address_second_line = "", post_code = "", account_type_name = "", send_notification = "1",
                image_data = "", business_card = "";
        public double approx_latitude, approx_longitude;
        public transient String password = "", gcm_id = "";
        public transient long created = System.currentTimeMillis();
    }

    public static class Phone {
        public int id, card_id;
        public String prefix_code = "", phone_code = "", number = "", on_whatsapp = "0", on_viber = "0", type = "",
                label = "";
    }

    /** social_data keys: LinkedIn, Facebook, Twitter, Google+, Skype. */
    public static class Card {
        public int card_id, account_id, viewable = 1, searchable = 1, card_level = 1, image_id;
        public String name = "", label = "", email = "", approx_location = "", flat_number = "", address_1 = "",
                address_second_line = "", town_city = "", county_state = "", country_name = "", country_id = "",
                phone_code = "", post_code = "", website = "", job_title = "", industry = "", image_data = "";
        public double approx_latitude, approx_longitude;
        public List<Phone> contact_numbers = new ArrayList<>();
        public Map<String, String> social_data = new LinkedHashMap<>();
        public transient long created = System.currentTimeMillis();
    }

    /** One row per side: account_id holds card_id (the other person's card), made from my_card_id. */
    public static class Connection {
        public int id, account_id, card_id, my_card_id;
        public long created = System.currentTimeMillis();
    }

    /** status: 0 pending, 1 accepted, 2 denied. */
    public static class ConnectionRequest {
        public int id, from_account_id, from_card_id, to_account_id, to_card_id, status;
        public long created = System.currentTimeMillis();
    }

    /** object_type: SOConnectionRequestNotification, SOConnectionUpdatedNotification, SOConnectionOfferNotification, SORecommendationNotification. */
    public static class Notification {
        public int id, account_id, sender_account_id, card_id, request_id, recommend_id;
        public String object_type = "";
        public boolean read;
        public long created = System.currentTimeMillis();
    }

    /** account_id is told about card_id by sender_account_id (to_card_id: the card it is recommended to, if any). */
    public static class Recommendation {
        public int id, account_id, sender_account_id, card_id, to_card_id;
        public long created = System.currentTimeMillis();
    }

    public static class CardView {
        public int card_id, viewer_account_id;
        public long created = System.currentTimeMillis();
    }

    /** A search by account_id for term, with the cards it found. */
    public static class SearchTerm {
        public int account_id;
        public String term = "";
        public List<Integer> card_ids = new ArrayList<>();
        public long created = System.currentTimeMillis();
    }

    public final JsonObject seed;
    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, Card> cards = new LinkedHashMap<>();
    public final Map<Integer, Connection> connections = new LinkedHashMap<>();
    public final Map<Integer, ConnectionRequest> requests = new LinkedHashMap<>();
    public final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    public final Map<Integer, Recommendation> recommendations = new LinkedHashMap<>();
    /** account id -> card ids it dismissed from its suggestions */
    public final Map<Integer, Set<Integer>> dismissed = new HashMap<>();
    public final List<CardView> cardViews = new ArrayList<>();
    public final List<SearchTerm> searchTerms = new ArrayList<>();
    /** account id -> e-mail addresses it invited */
    public final Map<Integer, Set<String>> invites = new HashMap<>();
    /** relative path ("uploads/<id>.jpg") -> file bytes */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private int lastId;
    private byte[] noImage;

    public Store() {
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("/swapserver/seed.json"),
                StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    /** A seed list: countries, account_types, represents, notification_types, social_types, industries, job_titles, places. */
    public JsonArray list(String key) {
        return seed.getAsJsonArray(key);
    }

    /** The seed entry of key whose field equals value (case-insensitive), or null. */
    public JsonObject find(String key, String field, String value) {
        for (JsonElement e : list(key)) {
            if (e.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (!email.isEmpty() && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    public Account accountByFacebook(String facebookId) {
        for (Account a : accounts.values()) {
            if (!facebookId.isEmpty() && a.facebook_id.equals(facebookId)) {
                return a;
            }
        }
        return null;
    }

    public List<Card> cardsOf(int accountId) {
        List<Card> l = new ArrayList<>();
        for (Card c : cards.values()) {
            if (c.account_id == accountId) {
                l.add(c);
            }
        }
        return l;
    }

    public List<Connection> connectionsOf(int accountId) {
        List<Connection> l = new ArrayList<>();
        for (Connection c : connections.values()) {
            if (c.account_id == accountId) {
                l.add(c);
            }
        }
        return l;
    }

    /** Whether accountId holds a connection to any card of otherAccountId. */
    public boolean connected(int accountId, int otherAccountId) {
        for (Connection c : connectionsOf(accountId)) {
            Card card = cards.get(c.card_id);
            if (card != null && card.account_id == otherAccountId) {
                return true;
            }
        }
        return false;
    }

    /** Keeps data under "uploads/<id>.<ext>" and answers that relative path. */
    public String saveUpload(byte[] data, String ext) {
        String path = "uploads/" + nextId() + "." + ext;
        uploads.put(path, data);
        return path;
    }

    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** The no-image picture: a plain grey square. */
    public synchronized byte[] noImage() throws IOException {
        if (noImage == null) {
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(0, 0, 120, 120);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            noImage = b.toByteArray();
        }
        return noImage;
    }
}
