// Stand-in for the game's bank API server: the routes of StubServer that the SDK's bank calls
// (balance, items, debit transactions, credit purchases). Balances, items (credit packs are
// product "0"), debits and credited orders live in the "bank" entry of the seed.
package stubs.server;

import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.now;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.ok;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class Bank {

    /** The states a debit may move to from each state ("cancel" is stored as "canceled"). */
    private static final String NEXT = " new>authorized new>canceled authorized>open authorized>canceled open>closed open>canceled ";

    static void routes(StubServer s) throws Exception {
        JSONObject bank = obj(s.db, "bank");
        JSONObject balances = obj(bank, "balances");
        JSONObject debits = obj(bank, "debits");

        s.on("GET", "bank/balance", r -> ok().put("balance", balances.optInt(s.me(r).getString("id")))
                        .put("currency", "MobaCoin").put("currency_icon", ""));

        // the items of a product (product_id), or all of them
        s.on("GET", "bank/items", r -> {
            JSONArray list = new JSONArray(), all = arr(bank, "items");
            for (int i = 0; i < all.length(); i++) {
                JSONObject it = all.getJSONObject(i);
                if (r.p("product_id") == null || r.p("product_id").equals(it.optString("product_id"))) {
                    list.put(it);
                }
            }
            return ok().put("items", list);
        });
        s.on("GET", "bank/items/([^/]+)", r -> ok().put("item", item(bank, r.g(1))));

        // a credit purchase: the receipt's signed data lists the market's orders; each must be a
        // paid order of a credit pack (product "0") not credited before, or the payment is invalid
        JSONObject credits = obj(bank, "credits");
        s.on("POST", "bank/credit", r -> {
            String uid = s.me(r).getString("id");
            JSONObject data = new JSONObject(new JSONObject(r.json.getString("receipt")).getString("data"));
            JSONArray orders = data.getJSONArray("orders");
            int coins = 0;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i), pack = pack(bank, o.getString("productId"));
                if (pack == null || o.getInt("purchaseState") != 0 || credits.has(o.getString("orderId"))) {
                    throw fail(40007, "bank.errors.invalid_payment");
                }
                coins += pack.getInt("value");
            }
            for (int i = 0; i < orders.length(); i++) {
                credits.put(orders.getJSONObject(i).getString("orderId"), uid);
            }
            balances.put(uid, balances.optInt(uid) + coins);
            return ok().put("transaction_id", "credit-" + credits.length());
        });

        // a new debit of the logged-in user for the items sent, priced from the stored items
        s.on("POST", "bank/debit/@app", r -> {
            JSONObject u = s.me(r);
            JSONArray items = new JSONArray(), sent = r.json.getJSONArray("items");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject it = item(bank, sent.getJSONObject(i).getJSONObject("item").getString("sku"));
                items.put(new JSONObject().put("quantity", sent.getJSONObject(i).optInt("quantity", 1))
                                .put("item", new JSONObject().put("id", it.get("sku")).put("name", it.opt("display_name"))
                                                .put("price", it.getInt("value")).put("description", it.optString("description"))
                                                .put("imageUrl", it.optString("image_url"))));
            }
            String id = "" + (5001 + debits.length());
            JSONObject debit = new JSONObject().put("id", id).put("user", u.get("id")).put("items", items)
                            .put("comment", r.json.optString("comment")).put("state", "new").put("published", now())
                            .put("updated", now());
            debits.put(id, debit);
            return ok().put("id", id);
        });
        s.on("GET", "bank/debit/@app/([^/]+)", r -> debit(s, r, debits));
        // moves a debit on; authorizing needs the coins, closing takes them
        s.on("PUT", "bank/debit/@app/([^/]+)", r -> {
            JSONObject d = debit(s, r, debits);
            String to = "cancel".equals(r.p("state")) ? "canceled" : r.p("state");
            if (!NEXT.contains(" " + d.getString("state") + ">" + to + " ")) {
                throw fail(40001, "A " + d.getString("state") + " debit cannot become " + to);
            }
            int balance = balances.optInt(d.getString("user")), cost = 0;
            JSONArray items = d.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                cost += items.getJSONObject(i).getInt("quantity") * items.getJSONObject(i).getJSONObject("item").getInt("price");
            }
            if (to.matches("authorized|closed") && cost > balance) {
                throw fail(402, "Not enough coins: the debit costs " + cost + ", the balance is " + balance);
            }
            if (to.equals("closed")) {
                balances.put(d.getString("user"), balance - cost);
            }
            return d.put("state", to).put("updated", now());
        });
        // the ids of the logged-in user's debits that are neither closed nor canceled
        s.on("GET", "bank/debit", r -> {
            String uid = s.me(r).getString("id");
            JSONArray ids = new JSONArray();
            for (Iterator<String> it = debits.keys(); it.hasNext();) {
                JSONObject d = debits.getJSONObject(it.next());
                if (uid.equals(d.getString("user")) && d.getString("state").matches("new|authorized|open")) {
                    ids.put(d.get("id"));
                }
            }
            return ok().put("transactions", ids);
        });
    }

    /** The stored item with this sku, or 404. */
    private static JSONObject item(JSONObject bank, String sku) throws Exception {
        JSONObject it = find(bank, sku);
        if (it == null) {
            throw new StubServer.Fail(404, 404, "No item " + sku);
        }
        return it;
    }

    /** The credit pack with this sku, or null. */
    private static JSONObject pack(JSONObject bank, String sku) throws Exception {
        JSONObject it = find(bank, sku);
        return it != null && "0".equals(it.optString("product_id")) ? it : null;
    }

    private static JSONObject find(JSONObject bank, String sku) throws Exception {
        JSONArray all = arr(bank, "items");
        for (int i = 0; i < all.length(); i++) {
            if (sku.equals(all.getJSONObject(i).optString("sku"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** A debit of the logged-in user, or 404. */
    private static JSONObject debit(StubServer s, StubServer.Req r, JSONObject debits) throws Exception {
        JSONObject d = debits.optJSONObject(r.g(1));
        if (d == null || !d.getString("user").equals(s.me(r).getString("id"))) {
            throw new StubServer.Fail(404, 404, "No debit " + r.g(1));
        }
        return d;
    }
}
