package com.ralnevan.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The platform's tabs for a screen built of activities in tabs (the SDK's friend picker):
 * Robolectric's own tab shadows keep the tabs in a list and start no tab's content, so these
 * let the real TabActivity, TabHost and TabSpec run, and start each tab's activity as the
 * platform's LocalActivityManager does, with the tab host's activity as its parent (registered for
 * all tests in robolectric.properties).
 */
public final class TabShadows {

  private TabShadows() {
  }

  @Implements(TabActivity.class)
  public static class RealTabActivity extends ShadowActivityGroup {
  }

  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }

  /** Starts a tab's activity once, resumes it when its tab is shown again, pauses the other. */
  @Implements(LocalActivityManager.class)
  public static class TabActivities {
    @RealObject
    private LocalActivityManager real;
    private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
    private ActivityController<? extends Activity> current;

    @Implementation
    protected Window startActivity(String id, Intent intent) throws Exception {
      if (current != null) {
        current.pause();
      }
      current = started.get(id);
      if (current != null) {
        current.resume();
      } else {
        Activity parent = ReflectionHelpers.getField(real, "mParent");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
            parent.getClassLoader()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, intent);
        shadowOf(current.get()).setParent(parent);
        started.put(id, current.setup());
      }
      return current.get().getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
      return current == null ? null : current.get();
    }
  }
}
