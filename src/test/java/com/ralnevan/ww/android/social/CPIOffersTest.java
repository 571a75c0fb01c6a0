/*
 * Lists CPI products for alice and accepts the first one. Offer 501 must come first, the accept
 * must end in success, and the server must then hold a click ping for offer 501, user 1001 and
 * type products. got keeps the product list in slot 0 and the accept status in slot 1, and each is
 * read after its own await.
 */
package com.ralnevan.ww.android.social;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;
import com.ralnevan.us.android.data.CPIProduct;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class CPIOffersTest {

  private final Object[] got = new Object[2];

  @Test
  public void listProductsAndAcceptOffer() throws Exception {
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    CPIOffers.getProducts((status, error, products) -> got[0] = products);
    GameHost.await("products", () -> got[0] != null);
    CPIProduct product = ((List<CPIProduct>) got[0]).get(0);
    assertEquals("501", product.getOfferId());

    CPIOffers.acceptOffer(product, (status, error) -> got[1] = status);
    GameHost.await("accept", () -> got[1] != null);
    assertEquals(SimpleAPIStatus.success, got[1]);
    JSONObject ping = GameHost.server().db().getJSONArray("cpi").getJSONObject(0);
    assertEquals("click 501 1001 products", ping.getString("action") + " " + ping.getString("offer")
        + " " + ping.getString("user") + " " + ping.getString("type"));
  }
}
