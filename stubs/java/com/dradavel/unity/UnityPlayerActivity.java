// Stand-in for the Unity engine's player activity of the game (com.dradavel.unity.UnityPlayerActivity):
// a plain activity whose getInstance() returns the running instance.
package com.dradavel.unity;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	private static UnityPlayerActivity instance;

	public static UnityPlayerActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
