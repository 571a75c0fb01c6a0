/*
 * Exercises the Games calls against the stub server, with the example game started and the test
 * user logged in by the base class. It covers paging the game list, looking up games by id and
 * taking the current game, checking installs and launches through Robolectric's package manager,
 * and opening a game's store page. Callbacks go to put() or page(), and await() or names() block
 * for the answer. The Samsung test sets cached statics of the SDK, and forgetDistribution() resets
 * them after every test so they do not carry into later tests.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.DistributionName;
import com.ralnevan.test.GameHost;
import com.ralnevan.ww.android.SamsungDistribution;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class GamesTest extends LoggedInGame {

  /**
   * Holds the final argument of the last paged answer that page() received; it only means
   * something after a getGames answer.
   */
  private int count;

  /** The SDK caches both for the process, in private statics that it offers no way to reset. */
  @After
  public void forgetDistribution() {
    // Both statics are reset so a value set by one test does not carry into the next: the name
    // goes back to null and the JSON is replaced with a new object.
    ReflectionHelpers.setStaticField(DistributionName.class, "distributionName", null);
    ReflectionHelpers.setStaticField(SamsungDistribution.class, "samsungAppsJson", new JSONObject());
  }

  /** Waits for a page of games; gives their names and the count. */
  private String names() {
    List<String> names = new ArrayList<>();
    // The cast is unchecked and holds because getGames answers through page(), which stores the
    // games list as the result. For example, a one-game page with count 1 gives "[Other Race] 1".
    for (Game g : (List<Game>) await()) {
      names.add(g.getName());
    }
    return names + " " + count;
  }

  /**
   * Adapts the paged callback to put(): start is dropped, count is kept for names(), and status,
   * error and games are forwarded.
   */
  private void page(SimpleAPIStatus s, Error e, List<Game> games, int start, int count) {
    this.count = count;
    put(s, e, games);
  }

  @Test
  public void gameListPagedGameByIdAndCurrentGame() {
    // Expects a one-game page holding Other Race for these arguments, then the game with id 1,
    // then the current game, whose id is the app key.
    Games.getGames(1, 1, this::page);
    assertEquals("[Other Race] 1", names());
    Games.getGame("1", this::put);
    assertEquals("com.example.stubquest", ((Game) await()).getPackageName());
    Games.getCurrentGame(this::put);
    assertEquals("stub-app-key", ((Game) await()).getId());
  }

  @Test
  public void pageBeyondTheListAndUnknownGame() {
    // A page past the end of the list is an empty answer with count 0 and no error case, while an
    // unknown id answers a null game and an error.
    Games.getGames(5, 2, this::page);
    assertEquals("[] 0", names());
    Games.getGame("nope", this::put);
    assertNull(await());
    assertNotNull(error);
  }

  @Test
  public void installedLaunchAndMarket() {
    Games.getGame("other-app-key", this::put);
    Game other = (Game) await();
    // While the package is absent, isGameInstalled answers false and launchGame fails with invalid
    // argument. The lambda passes null as the result because only the error is checked.
    Games.isGameInstalled(host, other, this::put);
    assertEquals(false, await());
    Games.launchGame(host, other, (s, e) -> put(s, e, null));
    await();
    assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT.getCode(), error.getCode());

    // Besides installing the package, the steps below register a main activity with a
    // MAIN/LAUNCHER filter so a launch intent can resolve, and launchGame is then expected to
    // start exactly that component.
    PackageInfo info = new PackageInfo();
    info.packageName = other.getPackageName();
    shadowOf(host.getPackageManager()).installPackage(info);
    ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(host.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(host.getPackageManager()).addIntentFilterForActivity(main, launcher);
    Games.isGameInstalled(host, other, this::put);
    assertEquals(true, await());
    // The lambda hands its first argument to put() as both status and result, so await() yields
    // the status.
    Games.launchGame(host, other, (s, e) -> put(s, e, s));
    assertEquals(SimpleAPIStatus.success, await());
    assertEquals(main, shadowOf(host).getNextStartedActivity().getComponent());

    // Without activity checks the started intent is only recorded; the expected intent is the
    // market: details address carrying the game's package name.
    Games.openGameInMarket(host, other, (s, e) -> put(s, e, s));
    assertEquals(SimpleAPIStatus.success, await());
    assertEquals("market://details?id=com.example.otherrace",
        shadowOf(host).getNextStartedActivity().getDataString());
    // From here Robolectric throws when no activity resolves a started intent, so the same call
    // now fails and answers GAME_NOT_OPENED_IN_MARKET.
    shadowOf(host.getApplication()).checkActivities(true);
    Games.openGameInMarket(host, other, (s, e) -> put(s, e, s));
    await();
    assertEquals(ErrorMap.GAME_NOT_OPENED_IN_MARKET.getCode(), error.getCode());
  }

  /**
   * A Samsung build: the asset distribution_name read as "mobagegamehub-gs2" (the cached value
   * stands in for the asset) and a samsungapps: handler; the configuration comes from the fixed
   * host of SamsungDistribution, which the JVM's hosts file points at a stand-in on port 443.
   */
  @Test
  @Config(qualifiers = "w480dp-h800dp-mdpi")
  public void samsungDistributionKeepsConfiguredGamesAndLinksSamsungApps() throws Exception {
    ReflectionHelpers.setStaticField(DistributionName.class, "distributionName", "mobagegamehub-gs2");
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new ActivityInfo();
    store.activityInfo.packageName = "com.sec.android.app.samsungapps";
    store.activityInfo.name = "Store";
    // The resolve entry for the samsungapps: product-details intent gives the SDK a store handler
    // to find, so openGameInMarket below builds that address, with the package name appended, and
    // not the market: one.
    shadowOf(host.getPackageManager()).addResolveInfoForIntent(
        new Intent().setData(Uri.parse("samsungapps://ProductDetails/")), store);
    // The server is stopped in finally so its port is freed even when the assertion fails.
    StubServer config = GameHost.bind(443, 0);
    try {
      Games.getGames(10, 0, this::page);
      // Under this distribution the list holds only Stub Quest, whereas the first test got Other
      // Race from the plain list.
      assertEquals("[Stub Quest] 1", names());
    } finally {
      config.stop();
    }
    // result still holds the games list, because await() clears only status, so the list that
    // names() waited for is reused here.
    Games.openGameInMarket(host, ((List<Game>) result).get(0), (s, e) -> put(s, e, s));
    assertEquals("samsungapps://ProductDetails/com.example.stubquest",
        shadowOf(host).getNextStartedActivity().getDataString());
  }
}
