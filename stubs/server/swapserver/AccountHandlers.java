// Replacement for the app's web service (stubs/server): accounts, cards and their pictures.
package swapserver;

import static swapserver.LookupHandlers.one;
import static swapserver.SwapServer.GSON;
import static swapserver.SwapServer.NO_IMAGE;
import static swapserver.SwapServer.fail;
import static swapserver.SwapServer.ok;

import java.util.Iterator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import swapserver.Store.Account;
import swapserver.Store.Card;
import swapserver.Store.Phone;

/** Accounts and cards. */
class AccountHandlers {

    static void register(SwapServer s) {
        Store st = s.store;

        s.on("client_get_user_registration", r -> {
            if (r.str("email").trim().isEmpty()) {
                return fail("Please enter your email address");
            }
            if (st.accountByEmail(r.str("email")) != null) {
                return fail("This email address is already registered");
            }
            Account a = new Account();
            a.id = st.nextId();
            a.email = r.str("email").trim();
            a.name = r.str("name").trim();
            a.password = r.str("password");
            a.gcm_id = r.str("gcm_id");
            a.facebook_id = r.str("facebook_id");
            a.gender = String.valueOf(r.num("gender"));
            a.dob = r.str("dob");
            a.phone = r.str("phone").trim();
            a.approx_location = r.str("approx_location");
            a.town_city = r.str("town_city");
            a.address_second_line = r.str("address_second_line");
            a.post_code = r.str("post_code");
            a.approx_latitude = r.dbl("approx_latitude");
            a.approx_longitude = r.dbl("approx_longitude");
            a.account_type_name = st.list("account_types").get(0).getAsJsonObject().get("name").getAsString();
            setCountry(st, a, r.str("country_name"));
            st.accounts.put(a.id, a);

            Card c = newCard(st, a.id);
            c.name = a.name;
            c.email = a.email;
            c.label = "Default";
            c.approx_location = a.approx_location;
            c.approx_latitude = a.approx_latitude;
            c.approx_longitude = a.approx_longitude;
            c.town_city = a.town_city;
            c.address_second_line = a.address_second_line;
            c.post_code = a.post_code;
            c.country_name = a.country_name;
            c.country_id = a.country_id;
            c.phone_code = a.phone_code;
            if (!a.phone.isEmpty()) {
                // The phone field holds "+<code><number>": keep the prefix apart from the number.
                Phone p = new Phone();
                p.id = st.nextId();
                p.card_id = c.card_id;
                p.type = "mobile";
                p.phone_code = a.phone_code;
                p.prefix_code = a.phone_code.isEmpty() ? "" : "+" + a.phone_code;
                p.number = a.phone.startsWith(p.prefix_code) ? a.phone.substring(p.prefix_code.length()).trim()
                        : a.phone;
                c.contact_numbers.add(p);
            }
            a.default_card_id = c.card_id;
            return ok(user(a));
        });

        s.on("client_check_for_new_user", r -> {
            Account a = st.accountByFacebook(r.str("facebook_id"));
            return a == null ? fail("New user") : ok(user(a));
        });

        s.on("client_get_authenticate", r -> {
            Account a = st.accountByEmail(r.str("email"));
            if (a == null || a.password.isEmpty() || !a.password.equals(r.str("password"))) {
                return fail("Invalid email address or password");
            }
            a.gcm_id = r.str("gcm_id");
            return ok(user(a));
        });

        s.on("client_forgot_password", r -> {
            // Sends no mail and resets nothing, whatever the reply says; it only checks that the
            // e-mail is registered.
            Account a = st.accountByEmail(r.str("email"));
            return a == null ? fail("No account is registered with this email address")
                    : ok("A password reset link has been sent to " + a.email);
        });

        s.on("client_sign_up_birth_date", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null) {
                return fail("Account not found");
            }
            a.gender = String.valueOf(r.num("gender"));
            a.dob = r.str("dob");
            return ok("Your details have been saved");
        });

        s.on("client_set_user_logout", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null) {
                return fail("Account not found");
            }
            a.gcm_id = "";
            return ok("You have been logged out");
        });

        s.on("client_set_user_detail", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            Account other = st.accountByEmail(r.str("email"));
            if (a == null) {
                return fail("Account not found");
            }
            if (other != null && other != a) {
                return fail("This email address is already registered");
            }
            a.email = r.str("email").trim();
            a.name = r.str("name").trim();
            JsonObject type = st.find("account_types", "id", r.str("account_type_id"));
            if (type != null) {
                a.account_type_id = type.get("id").getAsInt();
                a.account_type_name = type.get("name").getAsString();
            }
            return ok("Account details updated");
        });

        s.on("client_set_new_password", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null) {
                return fail("Account not found");
            }
            if (!a.password.equals(r.str("old_password"))) {
                return fail("Your current password is wrong");
            }
            if (r.str("new_password").isEmpty() || !r.str("new_password").equals(r.str("confirm_password"))) {
                return fail("The new password and its confirmation differ");
            }
            a.password = r.str("new_password");
            return ok("Your password has been changed");
        });

        s.on("client_update_notification_setting", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null) {
                return fail("Account not found");
            }
            a.send_notification = r.num("send_notification") == 1 ? "1" : "0";
            return ok(a.send_notification.equals("1") ? "Notifications turned on" : "Notifications turned off");
        });

        s.on("client_get_my_swap_card_list", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null) {
                return fail("Account not found");
            }
            JsonArray list = new JsonArray();
            for (Card c : st.cardsOf(a.id)) {
                // The list joins prefix_code + number itself: number goes without its prefix.
                JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
                o.addProperty("image_url", c.image_data);
                o.addProperty("represents_id", a.account_type_id);
                list.add(o);
            }
            return ok(one("card_list", list));
        });

        s.on("client_get_card_detail", r -> {
            Card c = st.cards.get(r.num("card_id"));
            if (c == null) {
                return fail("Card not found");
            }
            if (r.num("viewer_id") != c.account_id) {
                Store.CardView v = new Store.CardView();
                v.card_id = c.card_id;
                v.viewer_account_id = r.num("viewer_id");
                st.cardViews.add(v);
            }
            return ok(cardDetail(st, c));
        });

        s.on("client_create_my_swap_card_basic_detail", r -> {
            if (!st.accounts.containsKey(r.num("account_id"))) {
                return fail("Account not found");
            }
            Card c = newCard(st, r.num("account_id"));
            basic(c, r);
            return ok(one("card_id", c.card_id));
        });

        s.on("client_update_my_swap_card_basic_detail", r -> {
            Card c = ownCard(st, r);
            if (c == null) {
                return fail("Card not found");
            }
            basic(c, r);
            return ok("Card details updated");
        });

        SwapServer.Handler phones = r -> {
            Card c = ownCard(st, r);
            if (c == null) {
                return fail("Card not found");
            }
            for (JsonElement e : JsonParser.parseString(r.str("contact_numbers")).getAsJsonArray()) {
                Phone in = GSON.fromJson(e, Phone.class);
                // Upsert by id, else by type, so a re-save sending id 0 again changes the stored entry.
                Phone p = null;
                for (Phone old : c.contact_numbers) {
                    p = old.id == in.id ? old : p;
                }
                for (Phone old : c.contact_numbers) {
                    p = p == null && old.type.equals(in.type) ? old : p;
                }
                if (in.number.trim().isEmpty()) {
                    c.contact_numbers.remove(p);
                    continue;
                }
                if (p == null) {
                    p = new Phone();
                    p.id = st.nextId();
                    p.card_id = c.card_id;
                    c.contact_numbers.add(p);
                }
                p.prefix_code = in.prefix_code.trim();
                p.phone_code = p.prefix_code.replace("+", "");
                p.number = in.number.trim();
                p.on_whatsapp = "1".equals(in.on_whatsapp) ? "1" : "0";
                p.on_viber = "1".equals(in.on_viber) ? "1" : "0";
                p.type = in.type;
                p.label = in.label;
            }
            return ok("Phone numbers saved");
        };
        s.on("client_create_my_swap_card_add_phone_number", phones);
        s.on("client_update_my_swap_card_edit_phone_number", phones);

        SwapServer.Handler address = r -> {
            Card c = ownCard(st, r);
            if (c == null) {
                return fail("Card not found");
            }
            c.flat_number = r.str("flat_number");
            c.address_1 = r.str("address_1");
            c.address_second_line = r.str("address_second_line");
            c.town_city = r.str("town_city");
            c.post_code = r.str("post_code");
            c.approx_latitude = r.dbl("approx_latitude");
            c.approx_longitude = r.dbl("approx_longitude");
            JsonObject country = st.find("countries", "name", r.str("country_name"));
            c.country_name = r.str("country_name");
            c.country_id = country == null ? "" : country.get("id").getAsString();
            c.phone_code = country == null ? "" : country.get("phone_code").getAsString();
            return ok("Address saved");
        };
        s.on("client_create_my_swap_card_add_addresss", address);
        s.on("client_update_my_swap_card_edit_adress", address);

        SwapServer.Handler profiles = r -> {
            Card c = ownCard(st, r);
            if (c == null) {
                return fail("Card not found");
            }
            c.social_data.put("LinkedIn", r.str("linkedin"));
            c.social_data.put("Facebook", r.str("facebook"));
            c.social_data.put("Twitter", r.str("twitter"));
            c.social_data.put("Google+", r.str("google_plus"));
            c.social_data.put("Skype", r.str("skype"));
            return ok("Online profiles saved");
        };
        s.on("client_create_my_swap_card_add_profiles", profiles);
        s.on("client_update_my_swap_card_edit_profiles", profiles);

        SwapServer.Handler work = r -> {
            Card c = ownCard(st, r);
            if (c == null) {
                return fail("Card not found");
            }
            c.website = r.str("website").trim();
            c.job_title = r.str("job_title").trim();
            c.industry = r.str("industry").trim();
            return ok("Work details saved");
        };
        s.on("client_create_my_swap_card_add_work", work);
        s.on("client_update_my_swap_card_edit_work", work);

        s.on("client_delete_my_swap_card", r -> {
            Card c = ownCard(st, r);
            if (c == null) {
                return fail("Card not found");
            }
            if (st.accounts.get(c.account_id).default_card_id == c.card_id) {
                return fail("The default card cannot be deleted");
            }
            st.cards.remove(c.card_id);
            st.connections.values().removeIf(k -> k.card_id == c.card_id || k.my_card_id == c.card_id);
            st.uploads.remove(c.image_data);
            return ok("Card deleted");
        });

        // image_id is not checked: EditPersonalActivity may send a stale one after an upload.
        s.on("client_remove_my_swap_card_profile", r -> {
            Card c = st.cards.get(r.num("card_id"));
            if (c == null) {
                return fail("Card not found");
            }
            picture(st, c, "");
            return ok("Picture removed");
        });

        // Posted by EditPersonalActivity itself; it reads the first line of the reply only.
        s.on("client_upload_profile_pic", r -> {
            Card c = ownCard(st, r);
            if (c == null || r.files.get("profile_image") == null) {
                return fail(c == null ? "Card not found" : "No picture received");
            }
            picture(st, c, st.saveUpload(r.files.get("profile_image"), "jpg"));
            return ok(one("image_data", c.image_data));
        });

        // image_url sits at the top level, left out when there is none (the caller tests has("image_url")).
        s.on("client_get_business_card", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null) {
                return fail("Account not found");
            }
            JsonObject o = new JsonObject();
            o.addProperty("Status", 1);
            if (!a.business_card.isEmpty()) {
                o.addProperty("image_url", a.business_card);
            }
            return o;
        });

        s.on("client_upload_business_card", r -> {
            Account a = st.accounts.get(r.num("account_id"));
            if (a == null || r.files.get("business_card") == null) {
                return fail(a == null ? "Account not found" : "No picture received");
            }
            st.uploads.remove(a.business_card);
            a.business_card = st.saveUpload(r.files.get("business_card"), "jpg");
            return ok(one("image_url", a.business_card));
        });
    }

    /** The user detail the app stores: account fields, picture (no-image path when none), represents_id. */
    static JsonObject user(Account a) {
        JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
        o.addProperty("image_data", a.image_data.isEmpty() ? NO_IMAGE : a.image_data);
        o.addProperty("represents_id", a.account_type_id);
        return o;
    }

    /** The card as the card screen and editor read it: contact_numbers[].number starts with its prefix_code. */
    static JsonObject cardDetail(Store st, Card c) {
        JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
        for (Iterator<JsonElement> i = o.getAsJsonArray("contact_numbers").iterator(); i.hasNext(); ) {
            JsonObject p = i.next().getAsJsonObject();
            p.addProperty("number", p.get("prefix_code").getAsString() + p.get("number").getAsString());
        }
        o.addProperty("isimage", c.image_data.isEmpty() ? "0" : "1");
        Account a = st.accounts.get(c.account_id);
        o.addProperty("represents_id", a == null ? 1 : a.account_type_id);
        return o;
    }

    private static Card newCard(Store st, int accountId) {
        Card c = new Card();
        c.card_id = st.nextId();
        c.account_id = accountId;
        st.cards.put(c.card_id, c);
        return c;
    }

    /** The card card_id when it belongs to account_id, else null. */
    private static Card ownCard(Store st, SwapServer.Request r) {
        Card c = st.cards.get(r.num("card_id"));
        return c != null && c.account_id == r.num("account_id") ? c : null;
    }

    private static void basic(Card c, SwapServer.Request r) {
        c.name = r.str("name").trim();
        c.label = r.str("label").trim();
        c.email = r.str("email").trim();
        c.approx_location = r.str("approx_location");
        c.viewable = r.num("viewable");
        c.searchable = r.num("searchable");
        c.card_level = r.num("card_level");
        c.approx_latitude = r.dbl("approx_latitude");
        c.approx_longitude = r.dbl("approx_longitude");
    }

    /** Sets the card's picture ("" for none); the default card's picture is the account's too. */
    private static void picture(Store st, Card c, String path) {
        st.uploads.remove(c.image_data);
        c.image_data = path;
        c.image_id = path.isEmpty() ? 0 : st.nextId();
        Account a = st.accounts.get(c.account_id);
        if (a != null && a.default_card_id == c.card_id) {
            a.image_data = path;
        }
    }

    private static void setCountry(Store st, Account a, String name) {
        JsonObject country = st.find("countries", "name", name);
        a.country_name = name.trim();
        a.country_id = country == null ? "" : country.get("id").getAsString();
        a.phone_code = country == null ? "" : country.get("phone_code").getAsString();
    }
}
