/*
 * Exercises AndroidEditText on a live activity: two boxes are created and positioned, one is typed
 * into and read back, then destroyed from a thread other than the main one.
 */
package com.dradavel.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.dradavel.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class AndroidEditTextTest {

	@Test
	public void createTypeReadAndDestroyATextBox() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		AndroidEditText.createEditText(7, 10, 20, 300, 60);
		AndroidEditText.createEditText(9, 30, 400, 300, 60);
		// The boxes appear only after the main looper is idled.
		ShadowLooper.idleMainLooper();

		EditText box = (EditText) activity.getWindow().findViewById(7);
		assertEquals(View.VISIBLE, box.getVisibility());
		View other = activity.getWindow().findViewById(9);
		// The second and third arguments become left and top: box 7 sits at 10,20 and box 9 at
		// 30,400.
		assertEquals("10,20 30,400", box.getLeft() + "," + box.getTop() + " " + other.getLeft() + "," + other.getTop());
		box.setText("hello unity");
		assertEquals("hello unity", AndroidEditText.textOfEditText(7));

		// Unity calls from its own thread
		Throwable[] thrown = new Throwable[1];
		Thread unity = new Thread(() -> AndroidEditText.destroyEditText(7));
		// An exception on that thread would not fail the test by itself, so it is captured and
		// asserted null after join.
		unity.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		unity.start();
		unity.join();
		ShadowLooper.idleMainLooper();
		assertNull(thrown[0]);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals("", AndroidEditText.textOfEditText(8));
	}
}
