// Replacement for the app's web service (stubs/server): connections, requests, notifications, search, contacts,
// suggestions, recommendations, insights and reading business cards.
package swapserver;

import static swapserver.LookupHandlers.one;
import static swapserver.SwapServer.fail;
import static swapserver.SwapServer.ok;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.*;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import swapserver.Store.*;
import swapserver.SwapServer.Request;

/** Connections, notifications, recommendations, suggestions, search and insights. */
class SocialHandlers {

    static final String REQUEST = "SOConnectionRequestNotification", UPDATED = "SOConnectionUpdatedNotification",
            RECOMMEND = "SORecommendationNotification";
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    static final int PAGE_SIZE = 10, NEW_CONNECTIONS = 10;
    static final long RECENT = 30L * 24 * 3600 * 1000;

    static void register(SwapServer s) {
        Store st = s.store;
        s.on("client_get_connection_list", r -> ok(one("connection_list", connectionRows(st, r.num("account_id"), false))));
        s.on("client_delete_connection_list", r -> deleteConnection(st, r));
        s.on("client_send_connection_request",
                r -> sendRequest(st, r.num("account_id"), r.num("card_id"), r.num("sender_card_id")));
        s.on("client_accept_deny_request", r -> acceptDeny(st, r));
        s.on("client_get_notification_list", r -> notificationList(st, r.num("account_id")));
        s.on("client_get_notification_count", r -> ok(one("notification_count",
                String.valueOf(notifications(st, r.num("account_id")).stream().filter(n -> !n.read).count()))));
        s.on("client_get_qrcode_data", r -> {
            Card c = st.cards.get(r.num("card_id"));
            return c == null ? fail("No card found for this code")
                    : ok(one("connection_data", rows(st, List.of(c), r.num("account_id"))));
        });
        s.on("client_get_search_connection_list", r -> search(st, r));
        s.on("client_get_user_by_email", r -> userByEmail(st, r));
        s.on("client_check_my_contacts", r -> checkContacts(st, r));
        s.on("client_send_email_invite", r -> emailInvite(st, r));
        s.on("client_get_people_you_may_know", r -> peopleYouMayKnow(st, r.num("account_id"), r.num("page")));
        s.on("client_remove_suggestion_request", r -> {
            st.dismissed.computeIfAbsent(r.num("account_id"), k -> new HashSet<>()).add(r.num("suggestion_id"));
            return ok("Suggestion removed");
        });
        s.on("client_get_recommendation_list", r -> {
            JsonArray list = new JsonArray(); // my connections; recommend_id is the connection id
            live(st, r.num("account_id")).forEach(cn -> list.add(o("recommend_id", cn.id,
                    "name", st.cards.get(cn.card_id).name, "card_id", cn.card_id)));
            return ok(one("recommend_list", list));
        });
        s.on("client_get_recommendation_detail", r -> {
            Card c = connectionCard(st, r.num("account_id"), r.num("recommend_id"));
            return c == null ? fail("Connection not found") : ok(one("connection_detail", o("jobtitles", c.job_title,
                    "company", c.label, "location", c.approx_location, "image", image(st, c), "name", c.name)));
        });
        s.on("client_get_recommendation", r -> recommend(st, r));
        s.on("client_get_insight_total_connections", r -> totalConnections(st, r.num("account_id")));
        s.on("client_get_new_connection_list", r -> ok(one("connection_list", connectionRows(st, r.num("account_id"), true))));
        s.on("client_get_insight_location_list", r -> grouped(st, r.num("account_id"), 0));
        s.on("client_get_insight_directory", r -> grouped(st, r.num("account_id"), Math.max(1, Math.min(3, r.num("type")))));
        s.on("client_get_insight_directory_job_title", r -> directoryCards(st, r.num("account_id"), 1, r.str("job_title")));
        s.on("client_get_insight_directory_comapny", r -> directoryCards(st, r.num("account_id"), 2, r.str("company")));
        s.on("client_get_insight_directory_industry", r -> directoryCards(st, r.num("account_id"), 3, r.str("industry")));
        s.on("client_get_insight_connections_ratio", r -> ratio(st, r.num("account_id")));
        s.on("client_get_insight_view_card_list", r -> viewedCards(st, r.num("account_id")));
        s.on("client_get_insight_search_terms_list", r -> searchTerms(st, r.num("account_id")));
        s.on("client_upload_scan_file", r -> scan(r.files.get("scan_file")));
    }

    /** A JsonObject of key/value pairs; values go through Gson. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : SwapServer.GSON.toJsonTree(v));
        }
        return o;
    }

    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The account's default card, else its first card, else null. */
    static Card mainCard(Store st, int accountId) {
        Account a = st.accounts.get(accountId);
        Card c = a == null ? null : st.cards.get(a.default_card_id);
        if (c != null && c.account_id == accountId) {
            return c;
        }
        List<Card> all = st.cardsOf(accountId);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The card's picture, else its owner's. */
    static String image(Store st, Card c) {
        Account a = st.accounts.get(c.account_id);
        return !c.image_data.isEmpty() || a == null ? c.image_data : a.image_data;
    }

    static String country(Store st, Card c) {
        Account a = st.accounts.get(c.account_id);
        return !c.country_name.isEmpty() || a == null ? c.country_name : a.country_name;
    }

    /** Whether a request between the two accounts, either way, waits for an answer. */
    static boolean pending(Store st, int a, int b) {
        return st.requests.values().stream().anyMatch(q -> q.status == 0 && st.cards.containsKey(q.from_card_id)
                && st.cards.containsKey(q.to_card_id)
                && (q.from_account_id == a && q.to_account_id == b || q.from_account_id == b && q.to_account_id == a));
    }

    /** The account's connections whose card still exists, newest first. */
    static List<Connection> live(Store st, int accountId) {
        List<Connection> l = new ArrayList<>(st.connectionsOf(accountId));
        l.removeIf(cn -> !st.cards.containsKey(cn.card_id));
        l.sort(Comparator.comparingLong((Connection cn) -> cn.created).thenComparingInt(cn -> cn.id).reversed());
        return l;
    }

    static Card connectionCard(Store st, int accountId, int connectionId) {
        Connection cn = st.connections.get(connectionId);
        return cn == null || cn.account_id != accountId ? null : st.cards.get(cn.card_id);
    }

    /** A card as every list reads it (image as image_data, image_path and image_url); numbers as prefix_code + number. */
    static JsonObject row(Store st, Card c, int viewer) {
        JsonArray phones = new JsonArray();
        for (Phone p : c.contact_numbers) {
            if (!p.number.isEmpty()) {
                String prefix = p.prefix_code.isEmpty() || p.prefix_code.startsWith("+") ? "" : "+";
                phones.add(o("number", prefix + p.prefix_code + p.number, "type", p.type));
            }
        }
        String img = image(st, c);
        return o("id", c.card_id, "card_id", c.card_id, "account_id", c.account_id, "name", c.name, "email", c.email,
                "company", c.label, "label", c.label, "job_title", c.job_title, "industry", c.industry,
                "phone_number", phones, "approx_location", c.approx_location, "approx_latitude", c.approx_latitude,
                "approx_longitude", c.approx_longitude, "country_name", country(st, c), "viewable", String.valueOf(c.viewable),
                "represents_id", c.card_level, "image_data", img, "image_path", img, "image_url", img,
                "is_connection", st.connected(viewer, c.account_id) ? 1 : 0,
                "swap", pending(st, viewer, c.account_id) ? "yes" : "no");
    }

    static JsonArray rows(Store st, List<Card> cards, int viewer) {
        JsonArray a = new JsonArray();
        cards.forEach(c -> a.add(row(st, c, viewer)));
        return a;
    }

    /** All connections by name, or the newest few (newest first); connection_id is the row to delete. */
    static JsonArray connectionRows(Store st, int accountId, boolean newest) {
        List<Connection> l = live(st, accountId);
        if (newest) {
            l = l.subList(0, Math.min(NEW_CONNECTIONS, l.size()));
        } else {
            l.sort(Comparator.comparing(cn -> st.cards.get(cn.card_id).name.toLowerCase()));
        }
        JsonArray a = new JsonArray();
        for (Connection cn : l) {
            JsonObject row = row(st, st.cards.get(cn.card_id), accountId);
            row.addProperty("connection_id", cn.id);
            row.addProperty("created", utc(cn.created));
            a.add(row);
        }
        return a;
    }

    /** Deleting a connection ends the swap for both people. */
    static Object deleteConnection(Store st, Request r) {
        int me = r.num("account_id");
        Card c = connectionCard(st, me, r.num("connection_id"));
        if (c == null) {
            return fail("Connection not found");
        }
        int other = c.account_id;
        st.connections.values().removeIf(x -> st.cards.containsKey(x.card_id) && (x.account_id == me
                && st.cards.get(x.card_id).account_id == other
                || x.account_id == other && st.cards.get(x.card_id).account_id == me));
        return ok(c.name + " was removed from your connections");
    }

    static Notification notify(Store st, int to, int from, int cardId, String type) {
        Notification n = new Notification();
        n.id = st.nextId();
        n.account_id = to;
        n.sender_account_id = from;
        n.card_id = cardId;
        n.object_type = type;
        st.notifications.put(n.id, n);
        return n;
    }

    /** A pending request from me (my senderCardId, else my main card) to the card's owner, who is notified. */
    static Object sendRequest(Store st, int me, int targetCardId, int senderCardId) {
        Card target = st.cards.get(targetCardId), mine = st.cards.get(senderCardId);
        if (target == null || !st.accounts.containsKey(me)) {
            return fail("Card not found");
        } else if (target.account_id == me) {
            return fail("This is your own card");
        } else if (st.connected(me, target.account_id)) {
            return fail("You are already connected to " + target.name);
        } else if (pending(st, me, target.account_id)) {
            return fail("A connection request with " + target.name + " is already pending");
        }
        if (mine == null || mine.account_id != me) {
            mine = mainCard(st, me);
        }
        if (mine == null) {
            return fail("Create a card before sending a request");
        }
        ConnectionRequest q = new ConnectionRequest();
        q.id = st.nextId();
        q.from_account_id = me;
        q.from_card_id = mine.card_id;
        q.to_account_id = target.account_id;
        q.to_card_id = target.card_id;
        st.requests.put(q.id, q);
        notify(st, q.to_account_id, me, q.from_card_id, REQUEST).request_id = q.id;
        return ok("Connection request sent to " + target.name);
    }

    /** Accept connects both cards and tells the sender; for a recommendation it sends a request to the recommended card. */
    static Object acceptDeny(Store st, Request r) {
        Notification n = st.notifications.get(r.num("notification_id"));
        boolean accept = r.str("action").equalsIgnoreCase("accept");
        if (n == null) {
            return fail("Notification not found");
        } else if (!accept && !r.str("action").equalsIgnoreCase("deny")) {
            return fail("Unknown action");
        } else if (n.object_type.equals(RECOMMEND)) {
            st.notifications.remove(n.id);
            Card mine = mainCard(st, n.account_id);
            return accept ? sendRequest(st, n.account_id, n.card_id, mine == null ? 0 : mine.card_id)
                    : ok("Recommendation declined");
        }
        ConnectionRequest q = st.requests.get(n.request_id);
        if (!n.object_type.equals(REQUEST)) {
            return fail("There is nothing to answer");
        }
        st.notifications.remove(n.id);
        if (q == null || q.status != 0 || !st.cards.containsKey(q.from_card_id) || !st.cards.containsKey(q.to_card_id)) {
            return fail("This request is no longer open");
        }
        q.status = accept ? 1 : 2;
        if (!accept) {
            return ok("Connection request denied");
        }
        for (int side = 0; side < 2; side++) {
            Connection cn = new Connection();
            cn.id = st.nextId();
            cn.account_id = side == 0 ? q.to_account_id : q.from_account_id;
            cn.card_id = side == 0 ? q.from_card_id : q.to_card_id;
            cn.my_card_id = side == 0 ? q.to_card_id : q.from_card_id;
            st.connections.put(cn.id, cn);
        }
        notify(st, q.from_account_id, q.to_account_id, q.to_card_id, UPDATED).request_id = q.id;
        return ok("You are now connected to " + st.cards.get(q.from_card_id).name);
    }

    static List<Notification> notifications(Store st, int accountId) {
        List<Notification> l = new ArrayList<>(st.notifications.values());
        l.removeIf(n -> n.account_id != accountId || !st.cards.containsKey(n.card_id));
        l.sort(Comparator.comparingLong((Notification n) -> n.created).thenComparingInt(n -> n.id).reversed());
        return l;
    }

    /**
     * Newest first; a row shows the card it is about (sender's, accepter's or recommended), its owner as sender_account_id
     * so that "view card" opens it. Listing marks the notifications read: the unread count is those not yet listed.
     */
    static Object notificationList(Store st, int accountId) {
        JsonArray a = new JsonArray();
        for (Notification n : notifications(st, accountId)) {
            Card c = st.cards.get(n.card_id);
            a.add(o("id", n.id, "object_type", n.object_type, "name", c.name, "created", utc(n.created),
                    "image_url", image(st, c), "sender_account_id", c.account_id, "card_id", c.card_id,
                    "represents_id", c.card_level, "request_id", n.request_id, "recommend_id", n.recommend_id,
                    "is_read", n.read ? 1 : 0));
            n.read = true;
        }
        return ok(one("notification_list", a));
    }

    static boolean contains(String value, String part) {
        return value.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Every given field must match (name, e-mail, company = label: contains; country: the card's country
     * or location). Type 0 searches my connections' cards, type 1 other people's searchable cards. Each
     * term is kept with the cards it found, for the search-terms insight.
     */
    static Object search(Store st, Request r) {
        int me = r.num("account_id");
        String name = r.str("name").trim(), email = r.str("email").trim(), company = r.str("company").trim(),
                country = r.str("country_name").trim();
        if ((name + email + company + country).isEmpty()) {
            return fail("Enter a name, e-mail, company or country");
        }
        List<Card> found = r.num("search_type") == 0 ? connectionCards(st, me) : new ArrayList<>(st.cards.values());
        found.removeIf(c -> r.num("search_type") != 0 && (c.account_id == me || c.searchable != 1)
                || !contains(c.name, name) || !contains(c.email, email) || !contains(c.label, company)
                || !(country.isEmpty() || country(st, c).equalsIgnoreCase(country) || contains(c.approx_location, country)));
        for (String term : new String[] { name, email, company, country }) {
            if (!term.isEmpty()) {
                SearchTerm t = new SearchTerm();
                t.account_id = me;
                t.term = term;
                found.forEach(c -> t.card_ids.add(c.card_id));
                st.searchTerms.add(t);
            }
        }
        return ok(one("connection_data", rows(st, found, me)));
    }

    /** Other people's cards carrying each e-mail (or their owner's main card); unknown addresses are invited. */
    static Object userByEmail(Store st, Request r) {
        int me = r.num("account_id");
        Map<Integer, Card> found = new LinkedHashMap<>();
        List<String> invited = new ArrayList<>();
        for (String e : r.str("emails").split(",")) {
            e = e.trim();
            if (!EMAIL.matcher(e).matches()) {
                continue;
            }
            Account a = st.accountByEmail(e);
            boolean any = a != null;
            for (Card c : st.cards.values()) {
                if (c.account_id != me && c.email.equalsIgnoreCase(e)) {
                    found.put(c.card_id, c);
                    any = true;
                }
            }
            Card main = a == null || a.id == me ? null : mainCard(st, a.id);
            if (main != null) {
                found.putIfAbsent(main.card_id, main);
            }
            if (!any) {
                // No mail goes out: the unknown address is only recorded, lower-cased, in the
                // caller's invites set.
                st.invites.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(e.toLowerCase());
                invited.add(e);
            }
        }
        JsonObject msg = o("connection_data", rows(st, new ArrayList<>(found.values()), me));
        msg.addProperty("email_invite", invited.isEmpty() ? "" : "Invitation sent to " + String.join(", ", invited));
        return ok(msg);
    }

    static String digits(String s) {
        return s.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    /** Same number when one ends with the other (7+ digits): "07700 900123" matches "+44" "7700900123". */
    static boolean sameNumber(String contact, String number) {
        String c = digits(contact), n = digits(number);
        return c.length() >= 7 && n.length() >= 7 && (c.endsWith(n) || n.endsWith(c));
    }

    /** Top-level {Status:1, contact:[{first_name, number, is_connection, connection_card_id}]}. */
    static Object checkContacts(Store st, Request r) {
        int me = r.num("account_id");
        JsonArray in;
        try {
            in = JsonParser.parseString(r.str("contacts")).getAsJsonArray();
        } catch (RuntimeException e) {
            return fail("No contacts given");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject c = e.getAsJsonObject();
            String number = c.has("number") ? c.get("number").getAsString() : "";
            Account member = st.accounts.values().stream().filter(a -> a.id != me && (sameNumber(number, a.phone_code + a.phone)
                    || st.cardsOf(a.id).stream().flatMap(card -> card.contact_numbers.stream())
                            .anyMatch(p -> sameNumber(number, p.prefix_code + p.number)))).findFirst().orElse(null);
            Card main = member == null ? null : mainCard(st, member.id);
            String state = main == null ? "2" : st.connected(me, member.id) ? "1" : pending(st, me, member.id) ? "3" : "0";
            out.add(o("first_name", c.get("first_name"), "number", c.get("number"), "is_connection", state,
                    "connection_card_id", String.valueOf(main == null ? 0 : main.card_id)));
        }
        return o("Status", 1, "contact", out, "msg", out.size() + " contacts checked");
    }

    static Object emailInvite(Store st, Request r) {
        String email = r.str("email").trim();
        if (!EMAIL.matcher(email).matches()) {
            return fail("Enter a valid e-mail address");
        } else if (st.accountByEmail(email) != null) {
            return fail(email + " is already a member");
        }
        // Sends no mail, whatever the reply says; the address is only kept, lower-cased and once,
        // in the sender's invites set.
        st.invites.computeIfAbsent(r.num("account_id"), k -> new LinkedHashSet<>()).add(email.toLowerCase());
        return ok("Invitation sent to " + email);
    }

    /**
     * Other members' main searchable card, leaving out me, my connections, pending requests and anyone
     * whose card I dismissed. Order: most connections in common first, then same country, then oldest
     * account. Pages of 10 from page 0; past the end the list is empty.
     */
    static Object peopleYouMayKnow(Store st, int me, int page) {
        Set<Integer> dismissed = st.dismissed.getOrDefault(me, Collections.emptySet());
        Set<Integer> friends = new HashSet<>();
        connectionCards(st, me).forEach(c -> friends.add(c.account_id));
        Account self = st.accounts.get(me);
        Map<Card, Integer> mutual = new HashMap<>();
        List<Card> list = new ArrayList<>();
        for (Account a : st.accounts.values()) {
            Card c = mainCard(st, a.id);
            if (a.id == me || friends.contains(a.id) || pending(st, me, a.id) || c == null || c.searchable != 1) {
                continue;
            }
            if (st.cardsOf(a.id).stream().noneMatch(any -> dismissed.contains(any.card_id))) {
                mutual.put(c, (int) friends.stream().filter(f -> st.connected(f, a.id)).count());
                list.add(c);
            }
        }
        String myCountry = self == null ? "" : self.country_name;
        list.sort(Comparator.comparingInt((Card c) -> -mutual.get(c))
                .thenComparingInt(c -> country(st, c).equalsIgnoreCase(myCountry) && !myCountry.isEmpty() ? 0 : 1)
                .thenComparingInt(c -> c.account_id));
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, page) * PAGE_SIZE; i < list.size() && i < (Math.max(0, page) + 1) * PAGE_SIZE; i++) {
            Card c = list.get(i);
            a.add(o("id", c.card_id, "account_id", c.account_id, "name", c.name, "country_name", country(st, c),
                    "image_url", image(st, c), "mutual_connections", mutual.get(c)));
        }
        return ok(one("suggestion_list", a));
    }

    /**
     * Recommends connection "from" to connection "to" (both recommend_ids are my connection ids); the
     * owner of "to" gets a recommendation notification about the "from" card. card_id (the card the
     * screen was opened on) is not needed.
     */
    static Object recommend(Store st, Request r) {
        int me = r.num("account_id");
        Card from = connectionCard(st, me, r.num("from_recommend_id")), to = connectionCard(st, me, r.num("to_recommend_id"));
        if (from == null || to == null) {
            return fail("Pick two of your connections");
        } else if (from.account_id == to.account_id) {
            return fail("Pick two different people");
        } else if (st.connected(to.account_id, from.account_id)) {
            return fail(to.name + " is already connected to " + from.name);
        }
        if (st.recommendations.values().stream()
                .anyMatch(x -> x.sender_account_id == me && x.account_id == to.account_id && x.card_id == from.card_id)) {
            return fail("You already recommended " + from.name + " to " + to.name);
        }
        Recommendation x = new Recommendation();
        x.id = st.nextId();
        x.account_id = to.account_id;
        x.sender_account_id = me;
        x.card_id = from.card_id;
        x.to_card_id = to.card_id;
        st.recommendations.put(x.id, x);
        notify(st, to.account_id, me, from.card_id, RECOMMEND).recommend_id = x.id;
        return ok("You recommended " + from.name + " to " + to.name);
    }

    /** percentage_connection: the share (%, one decimal) of my connections made in the last 30 days. */
    static Object totalConnections(Store st, int me) {
        List<Connection> l = live(st, me);
        long recent = l.stream().filter(cn -> cn.created >= System.currentTimeMillis() - RECENT).count();
        double pct = l.isEmpty() ? 0 : Math.round(recent * 1000.0 / l.size()) / 10.0;
        return ok(o("total_connection_count", l.size(), "percentage_connection", String.valueOf(pct)));
    }

    /** [{key: value, cntKey: count}] over the non-empty values, most first (ties by value). */
    static JsonArray count(List<String> values, String key, String cntKey) {
        Map<String, Integer> m = new HashMap<>();
        values.stream().filter(v -> v != null && !v.trim().isEmpty()).forEach(v -> m.merge(v.trim(), 1, Integer::sum));
        List<Map.Entry<String, Integer>> l = new ArrayList<>(m.entrySet());
        l.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonArray a = new JsonArray();
        l.forEach(e -> a.add(o(key, e.getKey(), cntKey, e.getValue())));
        return a;
    }

    static List<Card> connectionCards(Store st, int me) {
        return live(st, me).stream().map(cn -> st.cards.get(cn.card_id)).collect(Collectors.toList());
    }

    /** type 1 job title, 2 company (the card label), 3 industry; anything else the location. */
    static String field(Card c, int type) {
        return type == 1 ? c.job_title : type == 2 ? c.label : type == 3 ? c.industry : c.approx_location;
    }

    /** My connections counted by a field of their card (location_list counts under "0"). */
    static Object grouped(Store st, int me, int type) {
        List<String> values = connectionCards(st, me).stream().map(c -> field(c, type)).collect(Collectors.toList());
        return type == 0 ? ok(one("location_list", count(values, "name", "0")))
                : ok(one("search_result", count(values, type == 1 ? "job_title" : type == 2 ? "company" : "industry", "cnt")));
    }

    static Object directoryCards(Store st, int me, int type, String value) {
        List<Card> l = connectionCards(st, me);
        l.removeIf(c -> !field(c, type).trim().equals(value.trim()));
        return ok(one("search_result", rows(st, l, me)));
    }

    /** Bucket of a date of birth (dd-MM-yyyy, yyyy-MM-dd or MM/dd/yyyy): 0 13-17, 1 18-24, 2 25-34, 3 35-54, 4 55-64, 5 65+. */
    static String ageBucket(String dob) {
        try {
            String[] p = dob.trim().split("[-/]");
            int[] ymd = p[0].length() == 4 ? new int[] { 0, 1, 2 }
                    : dob.contains("/") ? new int[] { 2, 0, 1 } : new int[] { 2, 1, 0 };
            int age = Period.between(LocalDate.of(Integer.parseInt(p[ymd[0]]), Integer.parseInt(p[ymd[1]]),
                    Integer.parseInt(p[ymd[2]])), LocalDate.now()).getYears();
            return age < 13 ? null : String.valueOf(age < 18 ? 0 : age < 25 ? 1 : age < 35 ? 2 : age < 55 ? 3 : age < 65 ? 4 : 5);
        } catch (RuntimeException e) {
            return null; // no usable date of birth
        }
    }

    /** My connections by card type (card_level = represents id), and by their account's gender and age bucket. */
    static Object ratio(Store st, int me) {
        List<String> types = new ArrayList<>(), genders = new ArrayList<>(), ages = new ArrayList<>();
        for (Card c : connectionCards(st, me)) {
            Account a = st.accounts.get(c.account_id);
            types.add(String.valueOf(c.card_level));
            genders.add(a == null ? null : a.gender);
            ages.add(a == null ? null : ageBucket(a.dob));
        }
        return ok(o("account_type_result", count(types, "represents_id", "cnt"), "gender_type_result",
                count(genders, "gender", "cnt"), "age_result", count(ages, "agerange", "cnt")));
    }

    /** My cards (label, else name) by how many times others viewed them, most viewed first. */
    static Object viewedCards(Store st, int me) {
        List<Card> mine = st.cardsOf(me);
        Map<Integer, Integer> views = new HashMap<>();
        st.cardViews.stream().filter(v -> v.viewer_account_id != me).forEach(v -> views.merge(v.card_id, 1, Integer::sum));
        mine.sort(Comparator.comparingInt((Card c) -> -views.getOrDefault(c.card_id, 0)).thenComparingInt(c -> c.card_id));
        JsonArray a = new JsonArray();
        mine.forEach(c -> a.add(o("card_id", c.card_id, "cardnames", c.label.isEmpty() ? c.name : c.label,
                "cnt", views.getOrDefault(c.card_id, 0), "represents_id", c.card_level)));
        return ok(one("top_view_cards", a));
    }

    /** Terms other people searched with that found one of my cards, counted per search (case-insensitive), most first. */
    static Object searchTerms(Store st, int me) {
        Set<Integer> mine = st.cardsOf(me).stream().map(c -> c.card_id).collect(Collectors.toSet());
        Map<String, String> spelling = new HashMap<>();
        List<String> terms = new ArrayList<>();
        for (SearchTerm t : st.searchTerms) {
            if (t.account_id != me && !Collections.disjoint(t.card_ids, mine)) {
                terms.add(spelling.computeIfAbsent(t.term.toLowerCase(), k -> t.term));
            }
        }
        return ok(one("top_search_terms", count(terms, "search_term", "cnt")));
    }

    /** Reads the picture with tesseract; answers a vCard (text) of the e-mail addresses and a name line found. */
    static Object scan(byte[] picture) throws Exception {
        String text = "";
        if (picture != null && picture.length > 0) {
            Path file = Files.createTempFile("scan", ".img");
            try {
                Files.write(file, picture);
                Process p = new ProcessBuilder("tesseract", file.toString(), "stdout").redirectError(Redirect.DISCARD).start();
                text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor();
            } catch (IOException e) {
                System.err.println("tesseract failed: " + e);
            } finally {
                Files.deleteIfExists(file);
            }
        }
        VCard card = new VCard();
        for (String line : text.split("\\R")) {
            if (card.getFormattedName() == null && line.trim().matches("\\p{Lu}[\\p{L}.'-]*( [\\p{L}.'-]+){1,3}")) {
                card.setFormattedName(line.trim());
            }
        }
        Set<String> emails = new LinkedHashSet<>();
        for (Matcher m = EMAIL.matcher(text); m.find(); ) {
            emails.add(m.group());
        }
        emails.forEach(card::addEmail);
        return Ezvcard.write(card).version(VCardVersion.V3_0).go();
    }
}
