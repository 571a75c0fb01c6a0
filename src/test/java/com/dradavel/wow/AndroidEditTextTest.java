package com.dradavel.wow;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.dradavel.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(com.ralnevan.test.SdkTestRunner.class)
public class AndroidEditTextTest {

	@Test
	public void createTypeReadAndDestroyATextBox() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		AndroidEditText.createEditText(7, 10, 20, 300, 60);

		EditText box = (EditText) activity.getWindow().findViewById(7);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText("hello unity");
		assertEquals("hello unity", AndroidEditText.textOfEditText(7));

		AndroidEditText.destroyEditText(7);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals("", AndroidEditText.textOfEditText(8));
	}
}
