/*
 * Checks that AndroidDevice keeps one device id across two activity starts and that getLanguage
 * follows the French locale qualifier set by Config.
 */
package com.dradavel.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dradavel.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class AndroidDeviceTest {

	@Test
	@Config(qualifiers = "fr")
	public void initGivesTheSameDeviceIdOnASecondStartAndTheLanguage() {
		ActivityController<UnityPlayerActivity> first = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		AndroidDevice.init();
		String udid = AndroidDevice.getUDID();
		assertNotNull(udid);
		first.destroy();

		// A fresh activity and a second init must read back the stored id rather than make a new
		// one.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		AndroidDevice.init();
		assertEquals(udid, AndroidDevice.getUDID());
		assertEquals("fr", AndroidDevice.getLanguage());
	}
}
