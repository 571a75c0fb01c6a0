/*
 * Manages native text fields over the Unity view, keyed by numeric ids the caller picks:
 * createEditText and destroyEditText post their view changes to the UI thread, while
 * textOfEditText reads text directly on the calling thread.
 */
package com.dradavel.wow;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dradavel.unity.UnityPlayerActivity;

public class AndroidEditText {
	public static void createEditText(int _ctlId, int _x, int _y, int _w, int _h) {
		
		// Final copies let the anonymous Runnable capture the arguments.
		final int ctlId = _ctlId;
		final int x = _x;
		final int y = _y;
		final int w = _w;
		final int h = _h;
		
		Log.d("Unity","creating EditText " + ctlId);
		
		final Activity context = UnityPlayerActivity.getInstance();
		context.runOnUiThread(new Runnable() {
            public void run() {                              
        		// The content frame is a FrameLayout: it keeps the position as margins
        		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        		layoutParams.leftMargin = x;
        		layoutParams.topMargin = y;
        		EditText ctl = new EditText(context);
        		// The caller's id is the only handle: textOfEditText and destroyEditText find the
        		// view again by findViewById, so ids should be unique within the window.
        		ctl.setId(ctlId);       			 
        		context.getWindow().addContentView(ctl, layoutParams);
            }
		});
	}
	
	public static String textOfEditText(int ctlId) {
		Activity context = UnityPlayerActivity.getInstance();
        EditText ctl = (EditText) (context.getWindow().findViewById(ctlId));
        // Returns "" when no view has this id, including a call made before the posted create has
        // run on the UI thread.
        String s = "";
        if (ctl != null) {
        	Log.d("Unity","get text of EditText " + ctlId + " " + ctl.getText().toString());
        	s =	ctl.getText().toString();
        }
        return s;
	}
	
	public static void destroyEditText(final int ctlId) {
		final Activity context = UnityPlayerActivity.getInstance();
		// Unity calls this from its own thread: the view changes on the UI thread.
		context.runOnUiThread(new Runnable() {
            public void run() {
                EditText ctl = (EditText) (context.getWindow().findViewById(ctlId));
                if (ctl != null) {
                	Log.d("Unity","destroying EditText " + ctlId);
                	// The view is hidden, not removed, so it stays in the window and its id still
                	// resolves.
                	ctl.setVisibility(View.GONE);
                	context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            }
		});
	}
}
