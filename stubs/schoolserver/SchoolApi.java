/*
 * Replacement for the school's server (which can't be had): routes a call to its endpoint and
 * answers it from the in-memory state. Checks the app's key on /api/* (SchooLinkKey) and /rest/*
 * (HTTP_X_REST_USERNAME/PASSWORD), the OAuth client on /oauth/token and the token on web pages.
 * Endpoints of login, school settings, users, devices, messages and chat live here; the other
 * modules are in SchoolModules.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SchoolApi extends Store {

    static final String[] USER_KEYS = {"userID", "userTypeID", "username", "nameEng", "nameChi", "nameSChi",
            "preferredLanguage", "isGuest", "userPic", "apiToken"};
    static final String[] GROUP_KEYS = {"groupID", "groupName", "groupType", "groupImage", "status", "sortOrder",
            "lastUpdateTime", "lastMessageTime", "adminUsers"};
    /** Messages per page of getMessageList. */
    static final int PAGE = 20;
    /** REST resources and their id field; the rows live in the state list of the same name. */
    static final Map<String, String> REST = Map.of("appMenuItems", "itemID", "messageQuestions", "questionID",
            "messageReplies", "replyID", "bookingResources", "resourceID", "photoAlbums", "albumID",
            "SLPSections", "sectionID", "SLPCategories", "categoryID", "SLPRoles", "roleID",
            "SLPCategoryMap", "mapID", "SLPActivities", "activityID");
    /** First path segments of the school's web pages (served under the OAuth base). */
    static final Set<String> WEB = Set.of("schedule", "emergency", "activity", "attendance", "booking", "bookings",
            "chat", "courseActivity", "homework", "leave", "messagePayment", "parenting", "payment", "portfolio",
            "resetPassword", "spe", "stamp", "userComments", "calendar", "eca", "teacherLeave", "js", "message", "customer");

    final Map<String, Handler> handlers = new HashMap<>();
    final String account;
    final String apiKey;
    final String clientId;
    final Set<String> tokens = new HashSet<>();
    /** The MQTT broker new chat messages are published to, as the school's push service does; none when null. */
    String broker;

    SchoolApi(JsonObject db) {
        super(db);
        account = gs(db, "account");
        apiKey = sha256(new StringBuilder(account).reverse().toString());
        clientId = gs(db, "oauthClientId");

        // school settings: read-only content
        on("getCustomerInfo", r -> ok(obj("customer")));
        on("getStartupPages", r -> ok(array(sorted("startupPages", "sortOrder"))));
        on("getAppPolicies", r -> ok(arr("appPolicies")));
        on("getAppInfo", r -> Resp.text(200, "text/html", gs(db, "appInfo")));
        on("getFacebookLink", this::facebookLink);
        on("getPages", this::pages);
        on("getWebViewNotificationCount", r -> ok(json("count", gi(obj("webViewNotificationCounts"), r.s("path", "")))));
        on("getMobileSideMenu", r -> ok(array(sorted("mobileSideMenu", "sortOrder"))));
        on("getAppVersion", r -> ok(obj("appVersion")));
        on("validateAccessPassword", r -> json("success", sha256(gs(db, "accessPassword")).equals(r.s("password"))));
        // login and account
        on("userLogin", this::userLogin);
        on("googleLogin", this::googleLogin);
        on("guestUserLogin", this::guestUserLogin);
        on("validatePassword", r -> json("success", gs(user(r.i("userID")), "passwordHash").equals(r.s("password"))));
        on("changePassword", this::changePassword);
        on("contactCustomer", this::contactCustomer);
        // users and devices
        on("getUserInfo", r -> ok(userJson(user(r.i("userID")))));
        on("getRelatedUsers", r -> ok(array(usersJson(related(user(r.i("userID")))))));
        on("updateLastLoginTime", r -> {
            user(r.i("userID")).addProperty("lastLoginTime", r.s("lastLoginTime", stamp()));
            return ok();
        });
        on("registerUserDevice", this::registerUserDevice);
        on("verifyUserDevice", this::verifyUserDevice);
        on("updateUserDevice", this::updateUserDevice);
        on("unregisterUserDevice", this::unregisterUserDevice);
        // messages
        on("getMessageTypes", r -> ok(array(sorted("messageTypes", "sortOrder"))));
        on("getMessageList", r -> messageList(r, false));
        on("getUpdatedMessageList", r -> messageList(r, true));
        on("getMessageDetail", this::messageDetail);
        on("markMessageAsRead", this::markMessageAsRead);
        on("replyMessage", r -> reply(r, false));
        on("createPaymentReply", r -> reply(r, true));
        // chat
        on("getChatGroups", this::chatGroups);
        on("getChatMessages", this::chatMessages);
        on("createChatMessage", this::createChatMessage);
        on("updateChatGroupStatus", this::updateChatGroupStatus);
        on("getChatUsers", this::chatUsers);

        new SchoolModules(this);
    }

    void on(String name, Handler h) {
        handlers.put(name, h);
    }

    // ------------------------------------------------------------------ routing

    Object dispatch(Req r) {
        // The OAuth base carries a locale segment; the API base does not, but both may point here.
        String p = r.path.replaceFirst("^/(en|zh_tw|zh_cn)(?=/)", "");
        if (p.startsWith("/api/")) {
            if (!apiKey.equals(r.headers.get("SchooLinkKey"))) {
                throw new HttpError(401, "Invalid SchooLinkKey");
            }
            Handler h = handlers.get(p.substring(5));
            if (h == null) {
                throw new HttpError(404, "Not found");
            }
            return h.handle(r);
        }
        if (p.startsWith("/rest/")) {
            if (!account.equals(r.headers.get("HTTP_X_REST_USERNAME")) || !apiKey.equals(r.headers.get("HTTP_X_REST_PASSWORD"))) {
                throw new HttpError(401, "Invalid REST credentials");
            }
            return rest(r, p.substring(6));
        }
        if (p.equals("/oauth/token")) {
            return token(r);
        }
        byte[] file = files.get(p);
        if (file != null && r.method.equals("GET")) {
            return new Resp(200, contentType(p), file);
        }
        String first = p.length() > 1 ? p.substring(1).split("/")[0] : "";
        if (WEB.contains(first) || isMenuEndPoint(p)) {
            return page(r, p);
        }
        throw new HttpError(404, "Not found");
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "pdf": return "application/pdf";
            case "m4a": return "audio/mp4";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** client_credentials with Basic auth: the secret is the SHA-256 of the reversed client id. */
    Object token(Req r) {
        String auth = r.headers.getOrDefault("Authorization", "");
        String[] pair = {"", ""};
        if (auth.startsWith("Basic ")) {
            try {
                pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                // stays empty
            }
        }
        if (pair.length != 2 || !pair[0].equals(clientId) || !pair[1].equals(sha256(new StringBuilder(clientId).reverse().toString()))) {
            throw new HttpError(401, "invalid_client");
        }
        if (!"client_credentials".equals(r.s("grant_type"))) {
            throw new HttpError(400, "unsupported_grant_type");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return json("access_token", token, "token_type", "Bearer", "expires_in", 3600);
    }

    // ------------------------------------------------------------------ REST resources

    /** GET list (filter/sort as the app writes them) or one row; POST creates; PUT updates; DELETE removes. */
    Object rest(Req r, String rest) {
        String[] seg = rest.split("/", 2);
        String name = seg[0];
        String idKey = REST.get(name);
        if (idKey == null) {
            throw new HttpError(404, "No resource " + name);
        }
        String key = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        Integer id = null;
        if (seg.length > 1 && !seg[1].isEmpty()) {
            try {
                id = Integer.parseInt(seg[1].replace("/", ""));
            } catch (NumberFormatException e) {
                throw new HttpError(404, "Bad id");
            }
        }
        switch (r.method) {
            case "GET":
                if (id != null) {
                    return ok(json(key, array(List.of(need(name, idKey, id)))));
                }
                return ok(json(key, array(sortRows(filterRows(rows(name), r.s("filter")), r.s("sort")))));
            case "POST":
            case "PUT": {
                JsonObject row = id != null ? need(name, idKey, id) : new JsonObject();
                if (id == null) {
                    row.addProperty(idKey, nextId(name, idKey));
                }
                String prefix = name.substring(0, 1).toUpperCase() + name.substring(1) + "[";
                for (String field : r.fields.keySet()) {
                    String f = field.startsWith(prefix) && field.endsWith("]") ? field.substring(prefix.length(), field.length() - 1) : field;
                    if (!f.equals(idKey)) {
                        String v = r.s(field);
                        row.add(f, v.matches("-?\\d{1,9}") ? new com.google.gson.JsonPrimitive(Integer.parseInt(v)) : new com.google.gson.JsonPrimitive(v));
                    }
                }
                for (Map.Entry<String, List<Part>> e : r.files.entrySet()) {
                    String field = e.getKey();
                    String f = field.startsWith(prefix) && field.endsWith("]") ? field.substring(prefix.length(), field.length() - 1) : field;
                    row.addProperty(f, saveUpload(name, e.getValue().get(0)));
                }
                if (id == null) {
                    arr(name).add(row);
                }
                return ok(json(key, array(List.of(row))));
            }
            case "DELETE": {
                if (id == null) {
                    throw new HttpError(400, "No id");
                }
                int gone = id;
                need(name, idKey, gone);
                remove(name, o -> gi(o, idKey) == gone);
                if (name.equals("SLPActivities")) {
                    remove("SLPCategoryMap", o -> gi(o, "activityID") == gone);
                }
                return ok();
            }
            default:
                throw new HttpError(405, "Method not allowed");
        }
    }

    /** filter = [{"property":p,"value":v,"operator":"="|"=="|"!="|"<"|">"|"<="|">="}, ...] */
    static List<JsonObject> filterRows(List<JsonObject> list, String filter) {
        if (filter == null || filter.isEmpty()) {
            return list;
        }
        List<JsonObject> out = new ArrayList<>(list);
        for (JsonElement f : parseJson(filter, "filter").getAsJsonArray()) {
            JsonObject c = f.getAsJsonObject();
            String prop = gs(c, "property");
            String value = gs(c, "value");
            String op = c.has("operator") ? gs(c, "operator").trim() : "=";
            out.removeIf(o -> {
                int cmp = compare(gs(o, prop), value);
                switch (op) {
                    case "!=": return cmp == 0;
                    case "<": return cmp >= 0;
                    case ">": return cmp <= 0;
                    case "<=": return cmp > 0;
                    case ">=": return cmp < 0;
                    default: return cmp != 0;
                }
            });
        }
        return out;
    }

    /** sort = [{"property":p,"direction":"ASC"|"DESC"}, ...] */
    static List<JsonObject> sortRows(List<JsonObject> list, String sort) {
        if (sort == null || sort.isEmpty()) {
            return list;
        }
        Comparator<JsonObject> order = (a, b) -> 0;
        for (JsonElement s : parseJson(sort, "sort").getAsJsonArray()) {
            String prop = gs(s.getAsJsonObject(), "property");
            Comparator<JsonObject> one = (a, b) -> compare(gs(a, prop), gs(b, prop));
            order = order.thenComparing(gs(s.getAsJsonObject(), "direction").equalsIgnoreCase("DESC") ? one.reversed() : one);
        }
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(order);
        return out;
    }

    /** Numbers compare as numbers, anything else as text. */
    static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    List<JsonObject> sorted(String name, String key) {
        List<JsonObject> list = rows(name);
        list.sort(Comparator.comparingInt(o -> gi(o, key)));
        return list;
    }

    // ------------------------------------------------------------------ web pages

    boolean isMenuEndPoint(String p) {
        for (JsonObject item : rows("appMenuItems")) {
            String endPoint = gs(item, "apiEndPoint").split("#")[0];
            if (!endPoint.isEmpty() && endPoint.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The school's web pages are its web app; here each is a plain page naming its path and query.
     * Some do their work: adding/editing a chat group and resetting a password (forms that end by
     * navigating to the URL the app waits for), picking a school (links to the URL the app waits
     * for), and the emergency record view.
     */
    Object page(Req r, String p) {
        // Scripts and the school's calendar content are static and load without a token.
        if (!p.startsWith("/js/") && !p.startsWith("/calendar/view/") && !tokens.contains(r.s("access_token", ""))) {
            throw new HttpError(401, "Invalid access_token");
        }
        StringBuilder body = new StringBuilder("<h1>" + html(p) + "</h1>\n");
        if (p.startsWith("/chat/addChatGroup") || p.startsWith("/chat/editChatGroup/")) {
            Object done = chatGroupPage(r, p, body);
            if (done != null) {
                return done;
            }
        } else if (p.startsWith("/resetPassword/")) {
            if (r.s("newPassword") != null) {
                JsonObject u = r.optInt("userID") != null ? user(r.i("userID")) : userByName(r.s("username", ""));
                if (u == null || r.s("newPassword").isEmpty()) {
                    throw new HttpError(400, "Unknown user or empty password");
                }
                u.addProperty("passwordHash", sha256(r.s("newPassword")));
                return navigate("schoolink://completeResetPassword");
            }
            body.append(form(r, (r.s("userID") == null ? "User name <input name=\"username\"><br>" : "")
                    + "New password <input type=\"password\" name=\"newPassword\">"));
        } else if (p.startsWith("/emergency/view")) {
            JsonObject rec = need("emergencyRecords", "recordID", r.i("recordID"));
            body.append("<h2>").append(html(gs(rec, "title"))).append("</h2><p>").append(html(gs(rec, "content"))).append("</p>\n");
        } else if (p.startsWith("/message/viewResult") || p.startsWith("/message/viewNonReply")) {
            body.append(replyStatusPage(r.i("messageID"), p.startsWith("/message/viewNonReply")));
        } else if (p.startsWith("/customer/select")) {
            List<JsonObject> schools = new ArrayList<>(List.of(obj("customer")));
            obj("customer").getAsJsonArray("subCustomers").forEach(c -> schools.add(c.getAsJsonObject()));
            for (JsonObject c : schools) {
                JsonObject info = c.getAsJsonObject("customerInfo");
                body.append("<p><a href=\"schoolink://selectCustomer/").append(gi(info, "customerID")).append("\">")
                        .append(html(gs(info, "nameEng"))).append("</a></p>\n");
            }
        } else if (p.startsWith("/schedule/viewSubstitution/")) {
            body.append("<script>function substituteAck() {}</script>\n");
        }
        body.append("<ul>\n");
        for (Map.Entry<String, List<String>> e : r.fields.entrySet()) {
            if (!e.getKey().equals("access_token")) {
                body.append("<li>").append(html(e.getKey())).append(" = ").append(html(String.join(",", e.getValue()))).append("</li>\n");
            }
        }
        body.append("</ul>\n");
        return Resp.text(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(p)
                + "</title></head><body>\n" + body + "</body></html>\n");
    }

    /** The recipients of a message with their answers, or only those who have not replied. */
    private String replyStatusPage(int messageID, boolean nonReplyOnly) {
        need("messages", "messageID", messageID);
        StringBuilder out = new StringBuilder("<ul>\n");
        for (JsonObject st : where("messageStatus", st -> gi(st, "messageID") == messageID)) {
            boolean replied = !gs(st, "replyTime").isEmpty();
            if (nonReplyOnly && replied) {
                continue;
            }
            List<String> answers = new ArrayList<>();
            for (String k : new String[] {"userReply", "userReply2", "userReply3", "userReply4", "userReply5"}) {
                if (!gs(st, k).isEmpty()) {
                    answers.add(gs(st, k));
                }
            }
            for (JsonObject a : where("messageReplies", a -> gi(a, "statusID") == gi(st, "statusID"))) {
                answers.add(gs(a, "replyValue"));
            }
            out.append("<li>").append(html(gs(user(gi(st, "appUserID")), "nameEng")))
                    .append(nonReplyOnly ? "" : ": " + html(replied ? String.join(", ", answers) : "not replied")).append("</li>\n");
        }
        return out.append("</ul>\n").toString();
    }

    private Object chatGroupPage(Req r, String p, StringBuilder body) {
        int userID = r.i("userID");
        JsonObject group = null;
        if (p.startsWith("/chat/editChatGroup/")) {
            group = need("chatGroups", "groupID", Integer.parseInt(p.replaceAll("\\D", "")));
            if (!csvHas(gs(group, "adminUsers"), userID)) {
                throw new HttpError(403, "Not an admin of this group");
            }
        }
        if (r.s("groupName") != null) {
            if (r.s("groupName").trim().isEmpty()) {
                throw new HttpError(400, "Empty group name");
            }
            if (group == null) {
                group = json("groupID", nextId("chatGroups", "groupID"), "groupType", "group", "groupImage", null,
                        "status", "active", "sortOrder", 0, "lastMessageTime", null, "adminUsers", Integer.toString(userID));
                arr("chatGroups").add(group);
            }
            JsonArray members = new JsonArray();
            members.add(userID);
            for (Integer m : r.ints("members")) {
                if (m != userID && row("users", "userID", m) != null) {
                    members.add(m);
                }
            }
            group.addProperty("groupName", r.s("groupName").trim());
            group.add("members", members);
            group.addProperty("lastUpdateTime", stamp());
            return navigate("chat:onGroupUpdated:" + gi(group, "groupID"));
        }
        StringBuilder fields = new StringBuilder("Group name <input name=\"groupName\" value=\""
                + html(group == null ? "" : gs(group, "groupName")) + "\"><br>\n");
        for (JsonObject u : rows("users")) {
            if (gi(u, "userID") != userID && gi(u, "isGuest") == 0) {
                boolean in = group != null && idsHas(group, "members", gi(u, "userID"));
                fields.append("<label><input type=\"checkbox\" name=\"members[]\" value=\"").append(gi(u, "userID")).append("\"")
                        .append(in ? " checked" : "").append("> ").append(html(gs(u, "nameEng"))).append("</label><br>\n");
            }
        }
        body.append(form(r, fields.toString()));
        return null;
    }

    private static String form(Req r, String fields) {
        StringBuilder sb = new StringBuilder("<form method=\"get\">\n");
        for (String keep : new String[] {"access_token", "userID"}) {
            if (r.s(keep) != null) {
                sb.append("<input type=\"hidden\" name=\"").append(keep).append("\" value=\"").append(html(r.s(keep))).append("\">\n");
            }
        }
        return sb.append(fields).append("\n<button type=\"submit\">OK</button></form>\n").toString();
    }

    private static Resp navigate(String url) {
        return Resp.text(200, "text/html", "<!DOCTYPE html>\n<html><body><script>location.href = '" + url
                + "';</script><a href=\"" + html(url) + "\">Done</a></body></html>\n");
    }

    // ------------------------------------------------------------------ users

    JsonObject user(int id) {
        return need("users", "userID", id);
    }

    JsonObject userByName(String username) {
        for (JsonObject u : rows("users")) {
            if (gs(u, "username").equalsIgnoreCase(username) && gi(u, "isGuest") == 0) {
                return u;
            }
        }
        return null;
    }

    static JsonObject userJson(JsonObject u) {
        return pick(u, USER_KEYS);
    }

    static List<JsonObject> usersJson(List<JsonObject> users) {
        List<JsonObject> out = new ArrayList<>();
        users.forEach(u -> out.add(userJson(u)));
        return out;
    }

    List<JsonObject> related(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        if (u.has("relatedUserIDs")) {
            for (JsonElement id : u.getAsJsonArray("relatedUserIDs")) {
                JsonObject other = row("users", "userID", id.getAsInt());
                if (other != null) {
                    out.add(other);
                }
            }
        }
        return out;
    }

    /** The user itself or one of its related users (a parent acting for a child). */
    boolean mayActFor(JsonObject actor, int userID) {
        return gi(actor, "userID") == userID || idsHas(actor, "relatedUserIDs", userID);
    }

    JsonObject userType(JsonObject u) {
        for (JsonElement t : obj("customer").getAsJsonArray("appUserTypes")) {
            if (gi(t.getAsJsonObject(), "typeID") == gi(u, "userTypeID")) {
                return t.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    boolean can(JsonObject u, String permission) {
        return gi(userType(u), permission) == 1;
    }

    int customerInfo(String flag) {
        return gi(obj("customer").getAsJsonObject("customerInfo"), flag);
    }

    // ------------------------------------------------------------------ login and account

    private JsonObject loginReply(JsonObject u) {
        return ok(json("user", userJson(u), "relatedUsers", array(usersJson(related(u)))));
    }

    Object userLogin(Req r) {
        JsonObject u = userByName(r.s("username", ""));
        if (u == null || !gs(u, "passwordHash").equals(r.s("password"))) {
            return fail("Invalid user name or password");
        }
        return loginReply(u);
    }

    /** The sign-in stand-in's idToken names the account: a user whose email (or googleAccount) matches. */
    Object googleLogin(Req r) {
        if (customerInfo("allowGoogleLogin") != 1) {
            return fail("Google login is not allowed");
        }
        String idToken = r.s("idToken", "");
        for (JsonObject u : rows("users")) {
            if (!idToken.isEmpty() && (idToken.equalsIgnoreCase(gs(u, "email")) || idToken.equals(gs(u, "googleAccount")))) {
                return loginReply(u);
            }
        }
        return fail("No user for this Google account");
    }

    /** Creates a guest user of the guest type for each guest login. */
    Object guestUserLogin(Req r) {
        if (customerInfo("allowGuestLogin") != 1) {
            return fail("Guest login is not allowed");
        }
        JsonObject guestType = null;
        for (JsonElement t : obj("customer").getAsJsonArray("appUserTypes")) {
            if (gi(t.getAsJsonObject(), "isGuestType") == 1) {
                guestType = t.getAsJsonObject();
            }
        }
        if (guestType == null) {
            return fail("No guest user type");
        }
        int id = nextId("users", "userID");
        String language = gs(obj("customer").getAsJsonObject("customerSetting"), "appDefaultLanguage");
        JsonObject u = json("userID", id, "userTypeID", gi(guestType, "typeID"), "username", "guest" + id,
                "nameEng", "Guest", "nameChi", null, "nameSChi", null,
                "preferredLanguage", language.isEmpty() ? "en" : language,
                "isGuest", 1, "userPic", null, "apiToken", null, "relatedUserIDs", new JsonArray(),
                "deviceType", r.s("deviceType", ""));
        arr("users").add(u);
        return loginReply(u);
    }

    /** 200 = changed; 403 = the current password is wrong or changing is not allowed; 400 = new ones differ. */
    Object changePassword(Req r) {
        JsonObject u = user(r.i("userID"));
        if (!gs(u, "passwordHash").equals(r.s("currentPassword"))) {
            throw new HttpError(403, "The current password is wrong");
        }
        if (!can(u, "canChangePassword")) {
            throw new HttpError(403, "Changing the password is not allowed");
        }
        String next = r.s("newPassword", "");
        if (next.isEmpty() || !next.equals(r.s("confirmPassword")) || next.equals(sha256(""))) {
            throw new HttpError(400, "The new passwords differ or are empty");
        }
        u.addProperty("passwordHash", next);
        return ok();
    }

    /** A forgotten-password or technical-support enquiry, kept for the school. */
    Object contactCustomer(Req r) {
        String type = r.s("enquiryType", "");
        if (!type.equals("forgetPassword") && !type.equals("technical")) {
            throw new HttpError(400, "Unknown enquiryType");
        }
        if (r.s("username", "").isEmpty() && r.s("email", "").isEmpty() && r.s("mobilePhone", "").isEmpty()) {
            throw new HttpError(400, "No user name, email or phone");
        }
        JsonObject enquiry = json("enquiryID", nextId("enquiries", "enquiryID"), "time", stamp());
        for (String k : new String[] {"enquiryType", "studentName", "studentClass", "parentName", "mobilePhone", "email",
                "username", "technicalSupport"}) {
            enquiry.addProperty(k, r.s(k, ""));
        }
        arr("enquiries").add(enquiry);
        return ok();
    }

    Object facebookLink(Req r) {
        String link = gs(db, "facebookLink");
        if (link.isEmpty()) {
            throw new HttpError(404, "No Facebook link");
        }
        return Resp.text(200, "text/plain", link);
    }

    /** Without a user only the public pages. */
    Object pages(Req r) {
        boolean signedIn = r.optInt("userID") != null && row("users", "userID", r.optInt("userID")) != null;
        List<JsonObject> list = sorted("pages", "sortOrder");
        list.removeIf(p -> !signedIn && gi(p, "isPublic") != 1);
        return ok(array(list));
    }

    // ------------------------------------------------------------------ devices

    JsonObject device(String udid) {
        for (JsonObject d : rows("devices")) {
            if (gs(d, "udid").equals(udid)) {
                return d;
            }
        }
        return null;
    }

    Object registerUserDevice(Req r) {
        JsonObject u = user(r.i("userID"));
        JsonArray users = new JsonArray();
        users.add(gi(u, "userID"));
        String udid = UUID.randomUUID().toString();
        arr("devices").add(json("udid", udid, "userIDs", users, "deviceType", r.s("deviceType", ""), "registerTime", stamp()));
        return ok(json("udid", udid));
    }

    /** false makes the app log out and wipe its data. */
    Object verifyUserDevice(Req r) {
        JsonObject d = device(r.s("udid", ""));
        int userID = r.i("userID");
        return json("success", d != null && idsHas(d, "userIDs", userID) && row("users", "userID", userID) != null);
    }

    Object updateUserDevice(Req r) {
        String udid = r.s("udid", "");
        if (udid.isEmpty()) {
            throw new HttpError(400, "No udid");
        }
        JsonObject d = device(udid);
        if (d == null) {
            d = json("udid", udid, "registerTime", stamp());
            arr("devices").add(d);
        }
        JsonArray users = new JsonArray();
        for (Integer id : r.ints("userID")) {
            user(id);
            users.add(id);
        }
        d.add("userIDs", users);
        for (String k : new String[] {"deviceType", "deviceModel", "deviceToken"}) {
            d.addProperty(k, r.s(k, gs(d, k)));
        }
        d.addProperty("enableSound", r.optInt("enableSound") == null ? 1 : r.optInt("enableSound"));
        d.addProperty("enableVibration", r.optInt("enableVibration") == null ? 1 : r.optInt("enableVibration"));
        d.addProperty("lastUpdateTime", stamp());
        return ok();
    }

    /** Removes the device, or only the users named when userID is given. */
    Object unregisterUserDevice(Req r) {
        String udid = r.s("udid", "");
        JsonObject d = device(udid);
        if (d == null) {
            throw new HttpError(404, "No device");
        }
        List<Integer> ids = r.ints("userID");
        if (ids.isEmpty()) {
            remove("devices", o -> gs(o, "udid").equals(udid));
        } else {
            JsonArray left = new JsonArray();
            for (JsonElement id : d.getAsJsonArray("userIDs")) {
                if (!ids.contains(id.getAsInt())) {
                    left.add(id);
                }
            }
            d.add("userIDs", left);
        }
        return ok();
    }

    // ------------------------------------------------------------------ messages

    JsonObject messageItem(JsonObject m, List<JsonObject> statuses) {
        JsonObject item = json("message", without(m, "senderID"), "messageStatus", array(statuses));
        JsonObject sender = row("users", "userID", gi(m, "senderID"));
        if (sender != null) {
            item.add("sender", json("senderNameEng", gs(sender, "nameEng"), "senderNameChi", gs(sender, "nameChi"),
                    "senderNameSChi", gs(sender, "nameSChi")));
        }
        return item;
    }

    /**
     * The messages of userID as seen by defaultUserID (itself or a parent), newest first, PAGE per
     * page; the updated list holds only those whose status changed after lastUpdateTime.
     */
    Object messageList(Req r, boolean updatesOnly) {
        int userID = r.i("userID");
        Integer defaultUserID = r.optInt("defaultUserID");
        JsonObject actor = row("users", "userID", defaultUserID == null ? userID : defaultUserID);
        int page = r.optInt("page") == null ? 0 : r.optInt("page");
        String since = r.s("lastUpdateTime", "");
        Map<Integer, List<JsonObject>> byMessage = new HashMap<>();
        if (actor != null && mayActFor(actor, userID)) {
            for (JsonObject st : rows("messageStatus")) {
                if (gi(st, "appUserID") == userID && (!updatesOnly || gs(st, "lastUpdateTime").compareTo(since) > 0)) {
                    byMessage.computeIfAbsent(gi(st, "messageID"), k -> new ArrayList<>()).add(st);
                }
            }
        }
        List<JsonObject> messages = where("messages", m -> byMessage.containsKey(gi(m, "messageID")));
        messages.sort(Comparator.comparing((JsonObject m) -> gs(m, "completionTime")).reversed());
        JsonArray data = new JsonArray();
        for (int i = page * PAGE; i < Math.min(messages.size(), (page + 1) * PAGE); i++) {
            JsonObject m = messages.get(i);
            data.add(messageItem(m, byMessage.get(gi(m, "messageID"))));
        }
        JsonObject out = ok(data);
        out.addProperty("total", (messages.size() + PAGE - 1) / PAGE);
        return out;
    }

    Object messageDetail(Req r) {
        JsonObject m = need("messages", "messageID", r.i("messageID"));
        List<Integer> users = r.ints("userID");
        List<JsonObject> statuses = where("messageStatus", st -> gi(st, "messageID") == gi(m, "messageID")
                && users.contains(gi(st, "appUserID")));
        if (statuses.isEmpty()) {
            throw new HttpError(404, "Message not found for these users");
        }
        return ok(messageItem(m, statuses));
    }

    JsonObject status(Req r) {
        JsonObject st = need("messageStatus", "statusID", r.i("statusID"));
        if (gi(st, "messageID") != r.i("messageID")) {
            throw new HttpError(404, "The status is not of this message");
        }
        if (!mayActFor(user(r.i("userID")), gi(st, "appUserID"))) {
            throw new HttpError(403, "Not this user's message");
        }
        return st;
    }

    Object markMessageAsRead(Req r) {
        JsonObject st = status(r);
        if (gi(st, "read") != 1) {
            st.addProperty("read", 1);
            st.addProperty("lastUpdateTime", stamp());
        }
        return ok();
    }

    /**
     * Fixed slots (userReply..userReply5), flexible answers (messageReplies JSON) or a simple
     * acknowledge. 403: not allowed, wrong password, past the deadline or already replied;
     * 400: an answer is missing or not one of the choices.
     */
    Object reply(Req r, boolean payment) {
        JsonObject st = status(r);
        JsonObject m = need("messages", "messageID", gi(st, "messageID"));
        JsonObject actor = user(r.i("userID"));
        if (!csvHas(gs(userType(actor), "replyMessageTypes"), gi(m, "messageTypeID"))) {
            throw new HttpError(403, "This user may not reply to this message type");
        }
        if (r.s("password") != null && !r.s("password").equals(gs(actor, "passwordHash"))) {
            throw new HttpError(403, "Wrong password");
        }
        String deadline = gs(m, "actualExpiryDate").isEmpty() ? gs(m, "expiryDate") : gs(m, "actualExpiryDate");
        String now = stamp();
        if (!deadline.isEmpty() && !deadline.startsWith("0000") && deadline.compareTo(now) < 0) {
            throw new HttpError(403, "The reply deadline has passed");
        }
        if (!gs(st, "replyTime").isEmpty() && gi(m, "modifyBeforeDeadline") != 1) {
            throw new HttpError(403, "Already replied");
        }
        if (r.s("messageReplies") != null) {
            Map<Integer, String> answers = new HashMap<>();
            for (JsonElement a : parseJson(r.s("messageReplies"), "messageReplies").getAsJsonArray()) {
                answers.put(gi(a.getAsJsonObject(), "questionID"), gs(a.getAsJsonObject(), "replyValue"));
            }
            for (JsonObject q : where("messageQuestions", q -> gi(q, "messageID") == gi(m, "messageID"))) {
                boolean required = gi(q, "questionNumber") != 1 && gs(q, "dependsOn").isEmpty();
                if (required && answers.getOrDefault(gi(q, "questionID"), "").trim().isEmpty()) {
                    throw new HttpError(400, "Missing answer to question " + gi(q, "questionNumber"));
                }
            }
            remove("messageReplies", o -> gi(o, "statusID") == gi(st, "statusID"));
            for (Map.Entry<Integer, String> a : answers.entrySet()) {
                arr("messageReplies").add(json("replyID", nextId("messageReplies", "replyID"), "statusID", gi(st, "statusID"),
                        "questionID", a.getKey(), "replyValue", a.getValue(), "lastUpdateTime", now));
            }
            st.addProperty("userReply", r.s("userReply", "1"));
            if (payment) {
                st.addProperty("paymentStatus", "unpaid");
            }
        } else if (r.s("userReply") != null) {
            for (int slot = 1; slot <= 5; slot++) {
                String prefix = slot == 1 ? "reply" : "reply" + slot;
                String type = gs(m, prefix + "Type");
                String value = r.s(slot == 1 ? "userReply" : "userReply" + slot, "").trim();
                if (!type.isEmpty()) {
                    checkSlot(m, prefix, type, value);
                }
                st.addProperty(slot == 1 ? "userReply" : "userReply" + slot, type.isEmpty() ? "" : value);
            }
        }
        st.addProperty("replyTime", now);
        st.addProperty("read", 1);
        st.addProperty("lastUpdateTime", now);
        return ok();
    }

    private static void checkSlot(JsonObject m, String prefix, String type, String value) {
        if (value.isEmpty()) {
            throw new HttpError(400, "Missing answer for " + gs(m, prefix + "Title"));
        }
        if (type.equals("multipleChoice")) {
            for (int o = 1; o <= 5; o++) {
                if (value.equals(gs(m, prefix + "Option" + o))) {
                    return;
                }
            }
            throw new HttpError(400, "Not one of the choices: " + value);
        }
        if (type.equals("number")) {
            try {
                int n = Integer.parseInt(value);
                if (n >= gi(m, prefix + "NumberStart") && n <= gi(m, prefix + "NumberEnd")) {
                    return;
                }
            } catch (NumberFormatException e) {
                // falls through
            }
            throw new HttpError(400, "Not a number in range: " + value);
        }
    }

    // ------------------------------------------------------------------ chat

    List<JsonObject> groupsOf(int userID) {
        return where("chatGroups", g -> idsHas(g, "members", userID));
    }

    JsonObject memberGroup(int groupID, int userID) {
        JsonObject g = need("chatGroups", "groupID", groupID);
        if (!idsHas(g, "members", userID)) {
            throw new HttpError(403, "Not a member of this group");
        }
        return g;
    }

    static JsonObject chatJson(JsonObject m, int userID) {
        JsonObject out = without(m, "readBy");
        out.addProperty("status", idsHas(m, "readBy", userID) ? "read" : "unread");
        return out;
    }

    Object chatGroups(Req r) {
        int userID = user(r.i("userID")).get("userID").getAsInt();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : groupsOf(userID)) {
            out.add(pick(g, GROUP_KEYS));
        }
        return ok(array(out));
    }

    /** Messages of the user's groups (or one group) changed after lastUpdateTime, oldest first. */
    Object chatMessages(Req r) {
        int userID = r.i("userID");
        Set<Integer> groups = new HashSet<>();
        if (r.optInt("groupID") != null) {
            groups.add(gi(memberGroup(r.i("groupID"), userID), "groupID"));
        } else {
            groupsOf(userID).forEach(g -> groups.add(gi(g, "groupID")));
        }
        String since = r.s("lastUpdateTime", "");
        List<JsonObject> list = where("chatMessages", m -> groups.contains(gi(m, "groupID")) && gs(m, "lastUpdateTime").compareTo(since) > 0);
        list.sort(Comparator.comparing(m -> gs(m, "lastUpdateTime")));
        List<JsonObject> out = new ArrayList<>();
        list.forEach(m -> out.add(chatJson(m, userID)));
        return ok(array(out));
    }

    Object createChatMessage(Req r) {
        int userID = user(r.i("userID")).get("userID").getAsInt();
        JsonObject g = memberGroup(r.i("groupID"), userID);
        Part file = r.file("attachment");
        String content = r.s("content", "");
        if (content.trim().isEmpty() && file == null) {
            throw new HttpError(400, "Empty message");
        }
        String now = stamp();
        JsonArray readBy = new JsonArray();
        readBy.add(userID);
        String path = file == null ? "" : saveUpload("chat", file);
        JsonObject m = json("messageID", nextId("chatMessages", "messageID"), "groupID", gi(g, "groupID"), "userID", userID,
                "content", content, "attachmentName", file == null ? "" : file.fileName,
                "attachmentType", file == null ? "" : file.contentType == null ? contentType(path) : file.contentType,
                "attachmentPath", path, "attachmentThumbPath", path, "lastUpdateTime", now, "isDeleted", 0, "readBy", readBy);
        arr("chatMessages").add(m);
        g.addProperty("lastUpdateTime", now);
        g.addProperty("lastMessageTime", now);
        JsonObject out = chatJson(m, userID);
        out.addProperty("localID", r.optInt("localMessageID") == null ? 0 : r.optInt("localMessageID"));
        publish("/chatMessages/" + apiKey + "/" + gi(g, "groupID"), chatJson(m, 0));
        return ok(out);
    }

    /** Sends a message to the broker's topic (when a broker is set); a broker that can't be reached is left out. */
    void publish(String topic, JsonObject payload) {
        if (broker == null) {
            return;
        }
        try {
            MqttClient client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
            client.connect();
            client.publish(topic, new MqttMessage(payload.toString().getBytes(StandardCharsets.UTF_8)));
            client.disconnect();
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    Object updateChatGroupStatus(Req r) {
        int userID = r.i("userID");
        JsonObject g = memberGroup(r.i("groupID"), userID);
        for (Integer id : r.ints("messageIDs")) {
            JsonObject m = row("chatMessages", "messageID", id);
            if (m != null && gi(m, "groupID") == gi(g, "groupID") && !idsHas(m, "readBy", userID)) {
                m.getAsJsonArray("readBy").add(userID);
            }
        }
        return ok();
    }

    /** The users sharing a group with userID (or the members of groupID), admins marked. */
    Object chatUsers(Req r) {
        int userID = r.i("userID");
        List<JsonObject> groups = r.optInt("groupID") != null ? List.of(memberGroup(r.i("groupID"), userID)) : groupsOf(userID);
        Set<Integer> ids = new HashSet<>();
        Set<Integer> admins = new HashSet<>();
        for (JsonObject g : groups) {
            g.getAsJsonArray("members").forEach(e -> ids.add(e.getAsInt()));
            for (String a : gs(g, "adminUsers").split(",")) {
                if (!a.trim().isEmpty()) {
                    admins.add(Integer.parseInt(a.trim()));
                }
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : where("users", u -> ids.contains(gi(u, "userID")))) {
            JsonObject c = pick(u, "userID", "nameEng", "nameChi", "nameSChi", "userPic");
            c.addProperty("isAdmin", admins.contains(gi(u, "userID")) ? 1 : 0);
            out.add(c);
        }
        return ok(array(out));
    }
}
