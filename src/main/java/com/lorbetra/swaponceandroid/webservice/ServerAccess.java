/*
 * Turns each service method into one blocking HTTP POST and its reply into JSON. Every public
 * method names a path under GetWebServiceURL() and lists its fields as alternating name and value
 * arguments. post sends the fields URL-encoded, while the upload methods send multipart with one
 * file. send builds the whole body in memory, writes it with a fixed length and reads back the
 * reply text, and parse maps a missing reply and a reply that is not JSON. The calls block, so
 * they belong on a background thread, as the activities' AsyncTasks do.
 */
package com.lorbetra.swaponceandroid.webservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;
import com.lorbetra.swaponceandroid.views.ContactDetail;

/**
 * Client of the web service: each call is a blocking POST to GetWebServiceURL() + its path and
 * answers the reply as a JSONObject, {"Status":"101"} when the network fails, null when the reply
 * is not JSON.
 */
public class ServerAccess {

    /**
     * The connection cancelHTTPRequest may disconnect. It is set only by the first request and
     * cleared when that request ends.
     */
    private volatile HttpURLConnection current;
    /**
     * Set on the first send and never reset; it decides whether a new connection is stored in
     * current.
     */
    private volatile boolean used;

    public ServerAccess() {
    }

    /** Aborts this instance's first request if still in flight; requests made later on it are never aborted. */
    public void cancelHTTPRequest() {
        // Read into a local once, because current is volatile and the request's finally may set it
        // to null in the meantime.
        HttpURLConnection c = current;
        if (c != null) {
            // If the blocked read or write throws as a result, send answers null and the caller
            // sees Status "101".
            c.disconnect();
        }
    }

    public JSONObject CheckForNewUser(String facebookUserId) {
        return post("client/client_check_for_new_user.php", "facebook_id", facebookUserId);
    }

    public JSONObject GetUserRegistration(String email, String fullName, String password, String countryName,
            String phone, int gender, String dob, String approxLocation, Double lat, Double lng, String facebookId,
            String gcmRegId, String town, String addressLine2, String postalCode) {
        // Null values, such as a missing lat or lng, are sent as empty strings by send, not left
        // out.
        return post("client/client_get_user_registration.php", "email", email, "name", fullName, "password", password,
                "country_name", countryName, "phone", phone, "gender", gender, "dob", dob,
                "approx_location", approxLocation, "approx_latitude", lat, "approx_longitude", lng,
                "facebook_id", facebookId, "gcm_id", gcmRegId, "town_city", town, "address_second_line", addressLine2,
                "post_code", postalCode);
    }

    public JSONObject GetAuthenticate(String email, String password, String gcmRegId) {
        return post("client/client_get_authenticate.php", "email", email, "password", password, "gcm_id", gcmRegId);
    }

    public JSONObject ForgotPassword(String email) {
        return post("client/client_forgot_password.php", "email", email);
    }

    public JSONObject SignUpBirthDate(int accountId, int gender, String dob) {
        return post("client/client_sign_up_birth_date.php", "account_id", accountId, "gender", gender, "dob", dob);
    }

    public JSONObject SetUserLogout(int accountId, String gcmRegId) {
        return post("client/client_set_user_logout.php", "account_id", accountId, "gcm_id", gcmRegId);
    }

    public JSONObject SetUserDetail(int accountId, String email, String name, int accountTypeId) {
        return post("client/client_set_user_detail.php", "account_id", accountId, "email", email, "name", name,
                "account_type_id", accountTypeId);
    }

    public JSONObject SetNewPassword(int accountId, String newPassword, String oldPassword, String confirmPassword) {
        return post("client/client_set_new_password.php", "account_id", accountId, "new_password", newPassword,
                "old_password", oldPassword, "confirm_password", confirmPassword);
    }

    public JSONObject UpdateNotificationSetting(int accountId, int enabled) {
        return post("client/client_update_notification_setting.php", "account_id", accountId, "send_notification", enabled);
    }

    public JSONObject GetCountryList() {
        // Has no fields, so the body is empty but is still sent as a form POST.
        return post("client/client_get_country_list.php");
    }

    public JSONObject GetAccountTypeList() {
        return post("client/client_get_account_type_list.php");
    }

    public JSONObject GetRepresentsList() {
        return post("client/client_get_represents_list.php");
    }

    public JSONObject GetNotificationType() {
        return post("client/client_get_notification_type.php");
    }

    public JSONObject GetSocialList() {
        return post("client/client_get_social_list.php");
    }

    public JSONObject GetJobList(String keyword) {
        return post("client/client_get_job_list.php", "keyword", keyword);
    }

    public JSONObject GetIndustryList(String keyword) {
        return post("client/client_get_industry_list.php", "keyword", keyword);
    }

    public JSONObject GetPageInformation(String pageKey) {
        return post("client/client_get_page_information.php", "page_key", pageKey);
    }

    public JSONObject GetMySwapCardList(int accountId) {
        return post("client/client_get_my_swap_card_list.php", "account_id", accountId);
    }

    public JSONObject GetCardDetail(int viewerId, int accountId, int cardId) {
        // CardsDetailActivity passes the signed-in user's id as viewerId.
        return post("client/client_get_card_detail.php", "viewer_id", viewerId, "account_id", accountId, "card_id", cardId);
    }

    public JSONObject DeleteMySwapCard(int accountId, int cardId) {
        return post("client/client_delete_my_swap_card.php", "account_id", accountId, "card_id", cardId);
    }

    public JSONObject RemoveMySwapCardProfile(int imageId, int cardId) {
        return post("client/client_remove_my_swap_card_profile.php", "image_id", imageId, "card_id", cardId);
    }

    public JSONObject CreateMySwapCardBasicDetail(int accountId, String name, String label, String email,
            String approxLocation, int viewable, int searchable, Double lat, Double lng, int cardLevel) {
        return post("client/client_create_my_swap_card_basic_detail.php", "account_id", accountId, "name", name,
                "label", label, "email", email, "approx_location", approxLocation, "viewable", viewable,
                "searchable", searchable, "approx_latitude", lat, "approx_longitude", lng, "card_level", cardLevel);
    }

    public JSONObject UpdateMySwapCardBasicDetail(int accountId, int cardId, String name, String label, String email,
            String approxLocation, int viewable, int searchable, Double lat, Double lng, int cardLevel) {
        return post("client/client_update_my_swap_card_basic_detail.php", "account_id", accountId, "card_id", cardId,
                "name", name, "label", label, "email", email, "approx_location", approxLocation, "viewable", viewable,
                "searchable", searchable, "approx_latitude", lat, "approx_longitude", lng, "card_level", cardLevel);
    }

    public JSONObject CreateMySwapCardAddPhoneNumber(int accountId, int cardId, List<ContactDetail> numbers) {
        // The whole list goes as one Gson JSON text in a single field, not as repeated fields.
        return post("client/client_create_my_swap_card_add_phone_number.php", "account_id", accountId,
                "card_id", cardId, "contact_numbers", new Gson().toJson(numbers));
    }

    public JSONObject UpdateMySwapCardEditPhoneNumber(int accountId, int cardId, List<ContactDetail> numbers) {
        return post("client/client_update_my_swap_card_edit_phone_number.php", "account_id", accountId,
                "card_id", cardId, "contact_numbers", new Gson().toJson(numbers));
    }

    public JSONObject CreateMySwapCardAddAddresss(int accountId, int cardId, String flatNo, String address1,
            String secondLine, String townCity, String country, String postCode, Double lat, Double lng) {
        return post("client/client_create_my_swap_card_add_addresss.php", "account_id", accountId, "card_id", cardId,
                "flat_number", flatNo, "address_1", address1, "address_second_line", secondLine,
                "town_city", townCity, "country_name", country, "post_code", postCode,
                "approx_latitude", lat, "approx_longitude", lng);
    }

    public JSONObject UpdateMySwapCardEditAdress(int accountId, int cardId, String flatNo, String address1,
            String secondLine, String townCity, String country, String postCode, Double lat, Double lng) {
        return post("client/client_update_my_swap_card_edit_adress.php", "account_id", accountId, "card_id", cardId,
                "flat_number", flatNo, "address_1", address1, "address_second_line", secondLine,
                "town_city", townCity, "country_name", country, "post_code", postCode,
                "approx_latitude", lat, "approx_longitude", lng);
    }

    public JSONObject CreateMySwapCardAddProfiles(int accountId, int cardId, String linkedIn, String facebook,
            String twitter, String googlePlus, String skype) {
        return post("client/client_create_my_swap_card_add_profiles.php", "account_id", accountId, "card_id", cardId,
                "linkedin", linkedIn, "facebook", facebook, "twitter", twitter, "google_plus", googlePlus, "skype", skype);
    }

    public JSONObject UpdateMySwapCardEditProfiles(int accountId, int cardId, String linkedIn, String facebook,
            String twitter, String googlePlus, String skype) {
        return post("client/client_update_my_swap_card_edit_profiles.php", "account_id", accountId, "card_id", cardId,
                "linkedin", linkedIn, "facebook", facebook, "twitter", twitter, "google_plus", googlePlus, "skype", skype);
    }

    public JSONObject CreateMySwapCardAddWork(int accountId, int cardId, String website, String jobTitle,
            String industry) {
        return post("client/client_create_my_swap_card_add_work.php", "account_id", accountId, "card_id", cardId,
                "website", website, "job_title", jobTitle, "industry", industry);
    }

    public JSONObject UpdateMySwapCardEditWork(int accountId, int cardId, String website, String jobTitle,
            String industry) {
        return post("client/client_update_my_swap_card_edit_work.php", "account_id", accountId, "card_id", cardId,
                "website", website, "job_title", jobTitle, "industry", industry);
    }

    public JSONObject GetBusinessCard(int accountId) {
        return post("client/client_get_business_card.php", "account_id", accountId);
    }

    public JSONObject UploadBusinessCard(int accountId, String filePath) {
        // Multipart: business_card carries the file, and account_id goes as an ordinary form part.
        return parse(send("client/client_upload_business_card.php", "business_card", filePath, "account_id", accountId));
    }

    public String UploadScanFile(String filePath) {
        // Answers the raw reply text, with "" in place of null on failure, so callers parse it
        // themselves.
        String reply = send("client/client_upload_scan_file.php", "scan_file", filePath);
        return reply == null ? "" : reply;
    }

    public JSONObject GetConnectionList(int accountId) {
        return post("client/client_get_connection_list.php", "account_id", accountId);
    }

    public JSONObject DeleteConnectionList(int accountId, int connectionId) {
        return post("client/client_delete_connection_list.php", "account_id", accountId, "connection_id", connectionId);
    }

    public JSONObject GetQrcodeData(int accountId, int cardId) {
        return post("client/client_get_qrcode_data.php", "account_id", accountId, "card_id", cardId);
    }

    public JSONObject SendConnectionRequest(int accountId, int cardId, int senderCardId) {
        return post("client/client_send_connection_request.php", "account_id", accountId, "card_id", cardId,
                "sender_card_id", senderCardId);
    }

    public JSONObject GetNotificationList(int accountId) {
        return post("client/client_get_notification_list.php", "account_id", accountId);
    }

    public JSONObject GetNotificationCount(int accountId) {
        return post("client/client_get_notification_count.php", "account_id", accountId);
    }

    public JSONObject AcceptDenyRequest(int notificationId, String action) {
        return post("client/client_accept_deny_request.php", "notification_id", notificationId, "action", action);
    }

    public JSONObject SendEmailInvite(int accountId, String email) {
        return post("client/client_send_email_invite.php", "account_id", accountId, "email", email);
    }

    public JSONObject GetUserByEmail(int accountId, String emails) {
        return post("client/client_get_user_by_email.php", "account_id", accountId, "emails", emails);
    }

    public JSONObject GetSearchConnectionList(int accountId, String name, String countryName, String email,
            String company, int searchType) {
        return post("client/client_get_search_connection_list.php", "account_id", accountId, "name", name,
                "country_name", countryName, "email", email, "company", company, "search_type", searchType);
    }

    public JSONObject CheckMyContacts(int accountId, JSONArray contacts) {
        // The JSONArray is sent through toString, so the server receives it as JSON text in one
        // field.
        return post("client/client_check_my_contacts.php", "account_id", accountId, "contacts", contacts);
    }

    public JSONObject GetPeopleYouMayKnow(int accountId, int page) {
        return post("client/client_get_people_you_may_know.php", "account_id", accountId, "page", page);
    }

    public JSONObject RemoveSuggestionRequest(int accountId, int suggestionId) {
        return post("client/client_remove_suggestion_request.php", "account_id", accountId, "suggestion_id", suggestionId);
    }

    public JSONObject GetRecommendationList(int accountId) {
        return post("client/client_get_recommendation_list.php", "account_id", accountId);
    }

    public JSONObject GetRecommendationDetail(int recommendId, int accountId) {
        return post("client/client_get_recommendation_detail.php", "recommend_id", recommendId, "account_id", accountId);
    }

    public JSONObject GetRecommendation(int accountId, int cardId, int fromRecommendId, int toRecommendId) {
        return post("client/client_get_recommendation.php", "account_id", accountId, "card_id", cardId,
                "from_recommend_id", fromRecommendId, "to_recommend_id", toRecommendId);
    }

    public JSONObject GetInsightTotalConnections(int accountId) {
        return post("client/client_get_insight_total_connections.php", "account_id", accountId);
    }

    public JSONObject GetNewConnectionList(int accountId) {
        return post("client/client_get_new_connection_list.php", "account_id", accountId);
    }

    public JSONObject GetInsightLocationList(int accountId) {
        return post("client/client_get_insight_location_list.php", "account_id", accountId);
    }

    public JSONObject GetInsightDirectory(int accountId, int type) {
        return post("client/client_get_insight_directory.php", "account_id", accountId, "type", type);
    }

    public JSONObject GetInsightDirectoryJobTitle(int accountId, String jobTitle, int position) {
        return post("client/client_get_insight_directory_job_title.php", "account_id", accountId,
                "job_title", jobTitle, "position", position);
    }

    public JSONObject GetInsightDirectoryComapny(int accountId, String company, int position) {
        return post("client/client_get_insight_directory_comapny.php", "account_id", accountId,
                "company", company, "position", position);
    }

    public JSONObject GetInsightDirectoryIndustry(int accountId, String industry, int position) {
        return post("client/client_get_insight_directory_industry.php", "account_id", accountId,
                "industry", industry, "position", position);
    }

    public JSONObject GetInsightConnectionsRatio(int accountId) {
        return post("client/client_get_insight_connections_ratio.php", "account_id", accountId);
    }

    public JSONObject GetInsightViewCardList(int accountId) {
        return post("client/client_get_insight_view_card_list.php", "account_id", accountId);
    }

    public JSONObject GetInsightSearchTermsList(int accountId) {
        return post("client/client_get_insight_search_terms_list.php", "account_id", accountId);
    }

    private JSONObject post(String path, Object... fields) {
        // A null filePart makes send use URL encoding.
        return parse(send(path, null, null, fields));
    }

    private JSONObject parse(String reply) {
        try {
            // A failed request becomes {"Status":"101"}, which callers report as a network error.
            // Reply text that is not JSON answers null.
            return new JSONObject(reply == null ? "{\"Status\":\"101\"}" : reply);
        } catch (JSONException e) {
            return null;
        }
    }

    /** POSTs the name/value pairs (multipart when filePart is set); answers the reply text, null on IOException. */
    private String send(String path, String filePart, String filePath, Object... fields) {
        HttpURLConnection c = null;
        try {
            // Every request opens a new connection; nothing carries over between calls on this
            // instance except the tracking fields.
            c = (HttpURLConnection) new URL(CommonUtilities.GetWebServiceURL() + path).openConnection();
            if (!used) {
                // Only the first connection is stored, so cancelHTTPRequest can reach at most that
                // one.
                current = c;
            }
            used = true;
            // Output and the method must be set before getOutputStream opens the connection.
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A time-based boundary makes it unlikely to appear inside the file's bytes.
            String boundary = "----swaponce" + System.nanoTime();
            // Walks the fields in pairs, and a trailing name with no value is dropped. Example:
            // ("a", 1, "b", null) gives "a=1&b=" in form mode.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                // Any non-null value goes through toString, so numbers and Doubles are sent as
                // decimal text and null as an empty string.
                String value = fields[i + 1] == null ? "" : fields[i + 1].toString();
                if (filePart == null) {
                    // Name and value are both URL-encoded; the i > 0 test puts "&" before every
                    // pair but the first.
                    body.write(((i > 0 ? "&" : "") + URLEncoder.encode(fields[i].toString(), "UTF-8") + "="
                            + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8"));
                } else {
                    // Multipart field values are written as they are, without encoding.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                            + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
                }
            }
            if (filePart == null) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            } else {
                File file = new File(filePath);
                // The file part comes after all field parts, carries the file's own name and is
                // followed by the closing boundary.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + filePart
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes("UTF-8"));
                // The file is read fully into memory before anything is sent; copy closes the file
                // stream itself.
                copy(new FileInputStream(file), body);
                body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            }
            // The body length is known in advance, so fixed-length streaming sends a
            // Content-Length instead of using chunked transfer.
            c.setFixedLengthStreamingMode(body.size());
            OutputStream out = c.getOutputStream();
            body.writeTo(out);
            out.close();
            // Codes of 400 and above are read from the error stream, so the server's error body
            // still reaches parse instead of throwing.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // A missing stream leaves the reply empty, which parse cannot read as JSON and answers
            // with null.
            if (in != null) {
                copy(in, reply);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return reply.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Clears current only while it still holds this connection, so a finished request is
            // never disconnected later.
            if (c != null && current == c) {
                current = null;
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            // Copies in 8192-byte chunks until read answers -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // The input is closed on every path, but the output stays open for the caller.
            in.close();
        }
    }
}
