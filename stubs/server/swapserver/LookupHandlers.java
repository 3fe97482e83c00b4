// Replacement for the app's web service (stubs/server): reference lists, pages and the place search.
package swapserver;

import static swapserver.SwapServer.fail;
import static swapserver.SwapServer.ok;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reference data from seed.json, and the place search. */
class LookupHandlers {

    static void register(SwapServer s) {
        Store st = s.store;
        s.on("client_get_country_list", r -> ok(one("Countries", st.list("countries"))));
        s.on("client_get_account_type_list", r -> ok(one("Account Type", st.list("account_types"))));
        s.on("client_get_represents_list", r -> ok(one("represents_list", st.list("represents"))));
        s.on("client_get_notification_type", r -> ok(one("notification_types", st.list("notification_types"))));
        s.on("client_get_social_list", r -> ok(one("account_types", st.list("social_types"))));
        s.on("client_get_job_list", r -> ok(one("jobtitles", names(st, "job_titles", r.str("keyword")))));
        s.on("client_get_industry_list", r -> ok(one("industries", names(st, "industries", r.str("keyword")))));
        s.on("client_get_page_information", r -> {
            JsonObject page = st.find("pages", "page_key", r.str("page_key"));
            return page == null ? fail("Page not found") : ok(one("page_data", page.get("page_data")));
        });
    }

    static Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    /** Seed names containing keyword, then the names users typed on their cards, each once: [{name}]. */
    private static JsonArray names(Store st, String key, String keyword) {
        Map<String, String> found = new LinkedHashMap<>();
        for (JsonElement e : st.list(key)) {
            found.put(e.getAsJsonObject().get("name").getAsString().toLowerCase(), e.getAsJsonObject().get("name").getAsString());
        }
        for (Store.Card c : st.cards.values()) {
            String typed = key.equals("industries") ? c.industry : c.job_title;
            if (!typed.isEmpty()) {
                found.putIfAbsent(typed.toLowerCase(), typed);
            }
        }
        JsonArray out = new JsonArray();
        for (String name : found.values()) {
            if (name.toLowerCase().contains(keyword.trim().toLowerCase())) {
                JsonObject o = new JsonObject();
                o.addProperty("name", name);
                out.add(o);
            }
        }
        return out;
    }

    static JsonObject autocomplete(JsonObject seed, String input) {
        JsonArray predictions = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            // A plain case-insensitive substring test over the seed places, where the Places
            // Autocomplete service ranks its own matches and gives more fields per prediction.
            if (!input.trim().isEmpty()
                    && p.get("description").getAsString().toLowerCase().contains(input.trim().toLowerCase())) {
                JsonObject o = new JsonObject();
                o.add("description", p.get("description"));
                o.add("place_id", p.get("place_id"));
                predictions.add(o);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("predictions", predictions);
        reply.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return reply;
    }

    static JsonObject details(JsonObject seed, String placeId) {
        JsonObject reply = new JsonObject();
        for (JsonElement e : seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            // Only address_components, formatted_address (the seed description) and
            // geometry.location are filled, a small part of what Place Details returns.
            if (p.get("place_id").getAsString().equals(placeId)) {
                JsonObject location = new JsonObject();
                location.add("lat", p.get("lat"));
                location.add("lng", p.get("lng"));
                JsonObject result = new JsonObject();
                result.add("address_components", p.get("address_components"));
                result.add("formatted_address", p.get("description"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                result.add("geometry", geometry);
                reply.add("result", result);
            }
        }
        reply.addProperty("status", reply.has("result") ? "OK" : "NOT_FOUND");
        return reply;
    }
}
