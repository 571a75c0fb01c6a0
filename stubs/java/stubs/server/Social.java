// Stand-in for the game's social API server: the routes of StubServer that the SDK's social
// services call (session, users, people, app data, blacklist, leaderboards, games...).
package stubs.server;

import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Social {

    /** Keys of a stored user that are not part of its profile. */
    private static final String[] PRIVATE = {"password", "friends", "blacklist", "appdata", "social", "updates",
        "messages", "push", "notifications", "redeemed"};

    static void routes(StubServer s) throws Exception {
        JSONObject users = obj(s.db, "users");

        // log in by auth token, by social account, or by gamertag or email and password
        s.on("POST", "session", r -> {
            String token = r.p("auth_token"), socialId = r.p("social_id"), email = r.p("email");
            JSONObject u;
            if (token != null) {
                u = users.optJSONObject(obj(s.db, "tokens").optString(token));
                if (u == null) {
                    throw fail(100, "The session has expired");
                }
            } else if (socialId != null) {
                u = social(users, r.p("social_type"), socialId);
                JSONObject bound = email == null ? null : find(users, email);
                if (u == null && bound != null) {
                    StubServer.Fail f = fail(106, "This email belongs to another account");
                    f.body.put("gamertag", bound.optString("gamertag")).put("photo_url", bound.optString("photo_url"))
                                    .put("fullname", fullName(bound));
                    throw f;
                } else if (u == null) {
                    throw fail(117, "No account for this social account");
                }
            } else {
                u = find(users, email != null ? email : r.p("gamertag"));
                if (u == null || !u.optString("password").equals(r.p("password"))) {
                    throw fail(100, "Wrong gamertag, email or password");
                }
            }
            return login(s, r, u);
        });
        s.on("GET", "session", r -> s.token(s.me(r)));

        // register: a lite (guest) user from a JSON body, a full one from a form
        s.on("POST", "users", r -> {
            String id = "1001";
            for (int n = 1001; users.has(id); id = "" + ++n) {
            }
            JSONObject lite = r.json == null ? null : r.json.optJSONObject("user");
            JSONObject u = new JSONObject().put("id", id).put("hasApp", true).put("ageRestricted", false);
            if (lite != null && lite.optBoolean("lite")) {
                password(lite.optString("password"), lite.optString("password_confirmation"));
                u.put("gamertag", "guest" + id).put("password", lite.getString("password")).put("lite", true)
                                .put("grade", 1);
            } else {
                check(users, "gamertag", r.p("user[gamertag]"));
                check(users, "email", r.p("user[email]"));
                if (r.p("social_account[social_id]") == null) {
                    password(r.p("user[password]"), r.p("user[password_confirmation]"));
                }
                u.put("gamertag", r.p("user[gamertag]")).put("email", r.p("user[email]"))
                                .put("password", r.p("user[password]")).put("first_name", r.q.getOrDefault("user[first_name]", ""))
                                .put("last_name", r.q.getOrDefault("user[last_name]", "")).put("opt_in", "1".equals(r.p("user[opt_in]")))
                                .put("grade", 2);
                link(r, u);
            }
            users.put(id, u);
            return login(s, r, u);
        });
        s.on("POST", "users/validate", r -> {
            check(users, r.p("field"), r.p("value"));
            return ok();
        });
        s.on("POST", "users/reset_password", r -> {
            JSONObject u = find(users, r.p("email"));
            if (u == null || !u.optString("email").equalsIgnoreCase(r.p("email"))) {
                throw fail(404, "No account with this email");
            }
            u.put("password_reset", now());
            return ok();
        });
        s.on("GET", "users/device_accounts/([^/]+)", r -> {
            JSONArray list = new JSONArray();
            JSONArray ids = obj(s.db, "devices").optJSONArray(r.g(1));
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject u = users.getJSONObject(ids.getString(i));
                list.put(new JSONObject().put("id", u.get("id")).put("gamertag", u.opt("gamertag")).put("lite", u.optBoolean("lite")));
            }
            return ok().put("device_id", r.g(1)).put("count", list.length()).put("users", list);
        });
        s.on("GET", "users/([^/]+)", r -> person(s.who(r, r.g(1))));
        // profile, settings, guest upgrade and social link of the logged-in user
        s.on("PUT", "users/([^/]+)", r -> {
            JSONObject u = self(s, r);
            String tag = r.p("gamertag"), email = r.p("email"), pw = r.p("password");
            if (tag != null && !tag.equalsIgnoreCase(u.optString("gamertag"))) {
                check(users, "gamertag", tag);
            }
            if (email != null && !email.equalsIgnoreCase(u.optString("email"))) {
                check(users, "email", email);
            }
            if (pw != null) {
                password(pw, r.p("password_confirmation"));
            }
            for (String key : new String[] {"gamertag", "email", "password", "first_name", "last_name", "motto", "badge_id"}) {
                if (r.p(key) != null) {
                    u.put(key, r.p(key));
                }
            }
            // the avatar picker saves the picked badge's icon or the uploaded photo's URL as badge_id
            if (r.p("badge_id") != null) {
                u.put("thumbnailUrl", r.p("badge_id"));
            }
            if (r.p("opt_in") != null) {
                u.put("opt_in", r.p("opt_in").matches("1|true"));
            }
            if (u.optBoolean("lite") && tag != null && (pw != null || r.p("social_account[social_id]") != null)) {
                u.remove("lite");
                u.put("grade", 2);
            }
            link(r, u);
            return person(u).put("success", true);
        });
        s.on("DELETE", "users/([^/]+)/photo", r -> {
            self(s, r).remove("photo_url");
            return ok();
        });
        s.on("POST", "users/([^/]+)/photo", r -> {
            JSONObject u = self(s, r);
            if (r.p("photo") == null) {
                throw fail(400, "No photo");
            }
            String url = "https://" + r.ex.getRequestHeaders().getFirst("Host") + "/photos/" + u.get("id") + "/" + r.p("photo");
            u.put("photo_url", url);
            return ok().put("photo_url", url);
        });

        // the request token of a web page is authorized for the logged-in user
        s.on("POST", "oauth/authorize", r -> {
            JSONObject u = s.me(r);
            if (r.q.getOrDefault("oauth_token", "").isEmpty()) {
                throw fail(400, "No token to authorize");
            }
            obj(s.db, "tokens").put(r.p("oauth_token"), u.get("id"));
            return ok().put("oauth_verifier", StubServer.hex());
        });
        // pending updates (system messages, offers) are handed out once
        s.on("GET", "user_updates", r -> {
            JSONObject u = s.me(r);
            JSONArray updates = arr(u, "updates");
            u.remove("updates");
            return new JSONObject().put("updates", updates);
        });
        // reward campaigns: the active ones with the logged-in user's own codes (one per channel)
        s.on("GET", "rewards/campaigns", r -> {
            String me = s.me(r).getString("id");
            JSONArray all = arr(s.db, "campaigns"), active = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i), mine = new JSONObject().put("uid", c.get("uid"));
                JSONArray codes = c.getJSONArray("codes");
                for (int j = 0; j < codes.length(); j++) {
                    if (codes.getJSONObject(j).optString("owner").equals(me)) {
                        arr(mine, "codes").put(codes.getJSONObject(j));
                    }
                }
                if (c.optBoolean("active")) {
                    active.put(mine);
                }
            }
            return ok().put("campaigns", active);
        });
        // a code of an active campaign, redeemed once by a user other than its owner
        s.on("POST", "rewards/redeem", r -> {
            JSONObject u = s.me(r);
            JSONArray all = arr(s.db, "campaigns");
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                JSONArray codes = c.getJSONArray("codes");
                for (int j = 0; c.optBoolean("active") && j < codes.length(); j++) {
                    JSONObject code = codes.getJSONObject(j);
                    if (code.getString("code").equalsIgnoreCase(r.q.getOrDefault("code", ""))
                                    && !code.getString("owner").equals(u.getString("id"))
                                    && !arr(u, "redeemed").toString().contains("\"" + c.get("uid") + "\"")) {
                        arr(u, "redeemed").put(c.get("uid"));
                        return ok().put("inviter", person(users.getJSONObject(code.getString("owner"))))
                                        .put("offer_id", c.getInt("offer_id")).put("text", c.getString("text"));
                    }
                }
            }
            throw fail(404, "This reward code is not valid");
        });
        s.on("GET", "cpi/products", r -> ok().put("products", arr(s.db, "cpi_products")));
        // offer pings (display, click, dismiss) are recorded in "cpi"
        s.on("GET", "cpi/([^/]+)", r -> {
            if (r.p("o") == null) {
                throw fail(400, "No offer");
            }
            arr(s.db, "cpi").put(new JSONObject().put("action", r.g(1)).put("offer", r.p("o")).put("user", r.p("u"))
                            .put("type", r.p("cpitype")).put("by", r.uid));
            return ok();
        });

        // people: "@me/@self" answers the bare person, other ids a page of them
        s.on("GET", "opensocial/people/@me/@self", r -> person(s.me(r)));
        s.on("GET", "opensocial/people/([^/]+)/@self", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (String id : r.g(1).split(",")) {
                list.add(person(s.who(r, id)));
            }
            return page(list, r, "startIndex");
        });
        // friends, filtered by any person field (filterBy=hasApp&filterValue=true)
        s.on("GET", "opensocial/people/([^/]+)/@friends", r -> {
            List<JSONObject> list = new ArrayList<>();
            JSONArray ids = arr(s.who(r, r.g(1)), "friends");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject p = person(users.getJSONObject(ids.getString(i)));
                if (r.p("filterBy") == null || p.optString(r.p("filterBy")).equals(r.p("filterValue"))) {
                    list.add(p);
                }
            }
            return page(list, r, "startIndex");
        });
        s.on("POST", "invitations", r -> {
            JSONObject u = s.me(r);
            String to = r.json == null ? "" : r.json.optString("recipient_id");
            if (!to.contains("@")) {
                throw fail(400, "Not an email address");
            }
            arr(s.db, "invitations").put(new JSONObject().put("from", u.get("id")).put("to", to).put("at", now()));
            return ok();
        });

        // app data of a user: {"entry": {userId: {key: value}}}; keys that are missing stay missing
        String appdata = "opensocial/appdata/([^/]+)/@self/@app";
        s.on("GET", appdata, r -> {
            JSONObject u = s.who(r, r.g(1)), data = obj(u, "appdata");
            return new JSONObject().put("entry", new JSONObject().put(u.getString("id"),
                            r.p("fields") == null ? data : new JSONObject(data, r.p("fields").split(","))));
        });
        s.on("POST", appdata, r -> {
            JSONObject data = obj(self(s, r), "appdata");
            for (Iterator<String> it = r.json.keys(); it.hasNext();) {
                String key = it.next();
                data.put(key, r.json.getString(key));
            }
            return ok();
        });
        s.on("DELETE", appdata, r -> {
            JSONObject data = obj(self(s, r), "appdata");
            for (String key : r.q.getOrDefault("fields", "").split(",")) {
                data.remove(key);
            }
            return ok();
        });

        // a user's blacklist, optionally only the given target ids
        s.on("GET", "opensocial/blacklist/([^/]+)/@all(?:/([^/]+))?", r -> {
            JSONObject u = s.who(r, r.g(1));
            JSONArray targets = arr(u, "blacklist");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < targets.length(); i++) {
                if (r.g(2) == null || Arrays.asList(r.g(2).split(",")).contains(targets.getString(i))) {
                    list.add(new JSONObject().put("id", u.get("id") + "-" + targets.get(i)).put("ownerId", u.get("id"))
                                    .put("targetId", targets.get(i)));
                }
            }
            return page(list, r, "start");
        });
        s.on("GET", "opensocial/ngword", r -> {
            String text = r.q.getOrDefault("data", "").toLowerCase(Locale.ROOT);
            JSONArray words = arr(s.db, "ngwords");
            boolean valid = true;
            for (int i = 0; i < words.length(); i++) {
                valid &= !text.contains(words.getString(i));
            }
            return new JSONObject().put("valid", valid);
        });

        // leaderboards and their scores, ranked best first ("reverse": lower is better)
        String board = "opensocial/leaderboards/@app/([^/]+)";
        s.on("GET", "opensocial/leaderboards/@app", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (Iterator<String> it = obj(s.db, "leaderboards").keys(); it.hasNext();) {
                list.add(board(s, it.next()));
            }
            return page(list, r, "startIndex");
        });
        s.on("GET", board, r -> {
            List<JSONObject> list = new ArrayList<>();
            for (String id : r.g(1).split(",")) {
                list.add(board(s, id));
            }
            return r.g(1).contains(",") ? page(list, r, "startIndex") : list.get(0);
        });
        s.on("GET", board + "/([^/]+)/@(all|friends|self)", r -> {
            JSONObject u = s.who(r, r.g(2));
            List<JSONObject> list = scores(s, r.g(1), r.g(3).equals("friends") ? u : null);
            return r.g(3).equals("self") ? scoreOf(list, u) : page(list, r, "startIndex");
        });
        s.on("PUT", board + "/@me/@self", r -> {
            JSONObject lb = board(s, r.g(1)), u = s.me(r), scores = obj(obj(obj(s.db, "leaderboards"), r.g(1)), "scores");
            JSONObject old = scores.optJSONObject(u.getString("id"));
            double value = r.json.getDouble("value");
            if (old == null || lb.optBoolean("allowLowerScore")
                            || (lb.optBoolean("reverse") ? value < old.getDouble("value") : value > old.getDouble("value"))) {
                scores.put(u.getString("id"), new JSONObject().put("value", value).put("updated", now()));
            }
            return scoreOf(scores(s, r.g(1), null), u);
        });
        s.on("DELETE", board + "/@me/@self", r -> {
            board(s, r.g(1));
            obj(obj(obj(s.db, "leaderboards"), r.g(1)), "scores").remove(s.me(r).getString("id"));
            return ok();
        });

        // remote notifications: the user's switch, its device token, and payloads sent to users
        String push = "opensocial/remote_notification/@me/@self/@app";
        s.on("GET", push, r -> new JSONObject().put("enabled", s.me(r).optBoolean("push_enabled")));
        s.on("PUT", push, r -> {
            s.me(r).put("push_enabled", true);
            return ok();
        });
        s.on("DELETE", push, r -> {
            s.me(r).put("push_enabled", false);
            return ok();
        });
        s.on("POST", push, r -> {
            s.me(r).put("push", new JSONObject().put("token", r.p("token")).put("provider", r.p("provider"))
                            .put("utc_offset", r.p("utc_offset")).put("locale", r.p("locale")));
            return ok();
        });
        s.on("POST", "opensocial/remote_notification/@app/@all/([^/]+)", r -> {
            s.me(r);
            JSONObject to = s.who(r, r.g(1)), payload = new JSONObject(r.q.getOrDefault("payload", "{}"));
            if (payload.optString("message").isEmpty()) {
                throw fail(400, "No message");
            }
            JSONObject sent = new JSONObject().put("id", StubServer.hex()).put("payload", payload).put("published", now())
                            .put("from", r.uid);
            arr(to, "notifications").put(sent);
            return sent;
        });

        s.on("GET", "games", r -> new JSONObject().put("games", arr(s.db, "games")));
        // the Samsung distribution's configuration on its fixed host, which points at the Samsung
        // Apps list here: per app key, the screen sizes ("WxH") it is distributed for
        s.on("GET", "app/1.0s/hub/configuration.json", r -> new JSONObject().put("contentUrl",
                        "https://localhost:" + r.ex.getLocalAddress().getPort()));
        s.on("GET", "Content/conf/SamsungApps.json", r -> obj(s.db, "samsung_apps"));
        // by id or app key (the current game is asked for by the app key)
        s.on("GET", "games/([^/]+)", r -> {
            JSONArray games = arr(s.db, "games");
            for (int i = 0; i < games.length(); i++) {
                JSONObject g = games.getJSONObject(i);
                if (r.g(1).equals(g.optString("id")) || r.g(1).equals(g.optString("app_key"))) {
                    return new JSONObject().put("game", g);
                }
            }
            throw new StubServer.Fail(404, 404, "No game " + r.g(1));
        });
        s.on("GET", "badges", r -> new JSONObject().put("list", new JSONArray().put(new JSONObject().put("badges",
                        arr(s.db, "badges")))));
        s.on("GET", "ab/service_variants", r -> new JSONObject().put("release_id", r.p("release_id"))
                        .put("variants", obj(s.db, "variants")));
    }

    /** The stored user with this id, gamertag or email (case ignored), or null. */
    static JSONObject find(JSONObject users, String key) {
        for (Iterator<String> it = users.keys(); key != null && it.hasNext();) {
            JSONObject u = users.optJSONObject(it.next());
            if (key.equals(u.optString("id")) || key.equalsIgnoreCase(u.optString("gamertag"))
                            || key.equalsIgnoreCase(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject social(JSONObject users, String type, String id) {
        for (Iterator<String> it = users.keys(); it.hasNext();) {
            JSONObject u = users.optJSONObject(it.next());
            if (id.equals(u.optJSONObject("social") == null ? null : u.optJSONObject("social").optString(type))) {
                return u;
            }
        }
        return null;
    }

    private static void link(StubServer.Req r, JSONObject u) throws Exception {
        if (r.p("social_account[social_id]") != null) {
            obj(u, "social").put(r.p("social_account[social_type]"), r.p("social_account[social_id]"));
        }
    }

    /** The user of the path, who must be the logged-in one. */
    private static JSONObject self(StubServer s, StubServer.Req r) throws Exception {
        JSONObject u = s.me(r);
        if (!r.g(1).equals("@me") && !r.g(1).equals(u.getString("id"))) {
            throw new StubServer.Fail(403, 403, "Not your account");
        }
        return u;
    }

    /** Fails unless the value is a well-formed gamertag or email that nobody has yet. */
    private static void check(JSONObject users, String field, String value) throws Exception {
        boolean tag = "gamertag".equals(field);
        if (!tag && !"email".equals(field)) {
            throw fail(400, "Cannot validate " + field);
        }
        if (value == null || !value.matches(tag ? "\\w{3,20}" : "[^@\\s]+@[^@\\s]+")) {
            throw fail(400, field + " is not valid");
        }
        if (find(users, value) != null) {
            StubServer.Fail f = fail(400, field + " has already been taken");
            for (int n = 1; tag && arr(f.body, "suggestions").length() < 3; n++) {
                if (find(users, value + n) == null) {
                    arr(f.body, "suggestions").put(value + n);
                }
            }
            throw f;
        }
    }

    private static void password(String pw, String confirmation) {
        if (pw == null || pw.length() < 6 || !pw.equals(confirmation)) {
            throw fail(400, "The password needs 6 characters and a matching confirmation");
        }
    }

    private static String fullName(JSONObject u) {
        return (u.optString("first_name") + " " + u.optString("last_name")).trim();
    }

    /** The public profile of a stored user, in the keys of MBUUser and User. */
    static JSONObject person(JSONObject u) throws Exception {
        JSONObject p = new JSONObject(u.toString());
        for (String key : PRIVATE) {
            p.remove(key);
        }
        return p.put("nickname", u.optString("gamertag")).put("aboutMe", u.optString("motto"))
                        .put("displayName", fullName(u).isEmpty() ? u.optString("gamertag") : fullName(u));
    }

    /** Hands the user fresh tokens (OAuth, auth, OAuth 2.0, session cookie) and its profile. */
    private static JSONObject login(StubServer s, StubServer.Req r, JSONObject u) throws Exception {
        String device = r.p("id");
        if (device != null && !arr(obj(s.db, "devices"), device).toString().contains("\"" + u.get("id") + "\"")) {
            arr(obj(s.db, "devices"), device).put(u.get("id"));
        }
        r.ex.getResponseHeaders().add("Set-Cookie", "stub_session=" + s.token(u) + "; Path=/");
        // the OAuth token's secret is kept to check the signatures made with it
        String oauth = s.token(u), secret = StubServer.hex();
        obj(s.db, "secrets").put(oauth, secret);
        return ok().put("profile", person(u)).put("oauth_token", oauth).put("oauth_secret", secret)
                        .put("auth_token", s.token(u)).put("oauth2_token", s.token(u)).put("messages", arr(u, "messages"));
    }

    /** A leaderboard without its scores, or 404. */
    private static JSONObject board(StubServer s, String id) throws Exception {
        JSONObject lb = obj(s.db, "leaderboards").optJSONObject(id);
        if (lb == null) {
            throw new StubServer.Fail(404, 404, "No leaderboard " + id);
        }
        JSONObject copy = new JSONObject(lb.toString());
        copy.remove("scores");
        return copy;
    }

    private static JSONObject scoreOf(List<JSONObject> scores, JSONObject user) {
        for (JSONObject score : scores) {
            if (score.opt("userId").equals(user.opt("id"))) {
                return score;
            }
        }
        throw new StubServer.Fail(404, 404, "No score");
    }

    /** The ranked scores of a leaderboard; with a user, only that user's and its friends'. */
    private static List<JSONObject> scores(StubServer s, String id, JSONObject user) throws Exception {
        JSONObject lb = board(s, id), scores = obj(obj(obj(s.db, "leaderboards"), id), "scores");
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> it = scores.keys(); it.hasNext();) {
            String uid = it.next();
            if (user == null || uid.equals(user.getString("id")) || arr(user, "friends").toString().contains("\"" + uid + "\"")) {
                JSONObject score = scores.getJSONObject(uid);
                double value = score.getDouble("value");
                list.add(new JSONObject().put("userId", uid).put("value", value).put("updated", score.optString("updated"))
                                .put("displayValue", String.format(Locale.US, "%." + lb.optInt("scorePrecision") + "f", value)
                                                + (lb.optString("unit").isEmpty() ? "" : " " + lb.optString("unit"))));
            }
        }
        int sign = lb.optBoolean("reverse") ? 1 : -1;
        list.sort((a, b) -> sign * Double.compare(a.optDouble("value"), b.optDouble("value")));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("rank", i + 1);
        }
        return list;
    }
}
