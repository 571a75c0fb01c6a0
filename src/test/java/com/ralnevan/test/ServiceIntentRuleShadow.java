package com.ralnevan.test;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's side of the platform: Robolectric refuses every implicit service intent, while the
 * platform refuses them only for apps that target Lollipop or later. This restores the
 * platform's rule, so the SDK's push registration runs as written (registered for all tests and
 * the start in robolectric.properties).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceIntentRuleShadow extends ShadowContextImpl {

  @Implementation
  @Override
  protected void validateServiceIntent(Intent service) {
    if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
        >= Build.VERSION_CODES.LOLLIPOP) {
      super.validateServiceIntent(service);
    }
  }
}
