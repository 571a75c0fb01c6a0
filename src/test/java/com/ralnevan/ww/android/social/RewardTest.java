/*
 * Redeems reward codes as bob and lists alice's active campaigns. redeem() turns each answer into
 * one string: the inviter's nickname, offer id and text on success, and the error's description
 * otherwise. Every case is then a single assertEquals. ALICE7 succeeds, and then ALICE7FB and an
 * unknown code both get the same not-valid message.
 */
package com.ralnevan.ww.android.social;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.test.GameHost;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class RewardTest {

  private final Object[] got = new Object[3];

  private String redeem(String code) {
    got[0] = null;
    Reward.redeemRewardCode(code, (status, error, inviter, offerId, text) -> {
      got[1] = error;
      got[2] = inviter == null ? null : inviter.getNickname() + " " + offerId + " " + text;
      // status goes in last because the await tests got[0]; once that is set, the error and the
      // text are already in their slots.
      got[0] = status;
    });
    GameHost.await("redeem " + code, () -> got[0] != null);
    return got[0] == SimpleAPIStatus.success ? (String) got[2] : ((Error) got[1]).getDescription();
  }

  @Test
  public void redeemCodeOnceWrongCodeGivesServerError() throws Exception {
    GameHost.startGame();
    GameHost.login("bob", "bob-pass");
    assertEquals("alice 7 Welcome! 100 coins are in your bank.", redeem("ALICE7"));
    assertEquals("This reward code is not valid", redeem("ALICE7FB"));
    assertEquals("This reward code is not valid", redeem("NOPE"));
  }

  @Test
  public void listActiveCampaignsWithOwnCodes() throws Exception {
    GameHost.startGame();
    GameHost.login("alice", "alice-pass");
    Reward.getActiveCampaigns((status, error, campaigns) -> got[0] = campaigns);
    GameHost.await("campaigns", () -> got[0] != null);
    List<String> codes = new ArrayList<>();
    for (RewardCampaign campaign : (List<RewardCampaign>) got[0]) {
      for (RewardCampaignCode code : campaign.getCodes()) {
        // Flattened as uid:channel:code in list order, so the expected string also fixes the order
        // of the campaigns and of their codes.
        codes.add(campaign.getUid() + ":" + code.getChannel() + ":" + code.getCode());
      }
    }
    assertEquals("[spring:global:ALICE7, spring:facebook:ALICE7FB]", codes.toString());
  }
}
