package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.JsonEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This shard reports an event with the metadata of the
 * notification used to launch the Activity.
 *
 */
public final class NotificationActivityShard extends ActivityLifeCycleListener {
    
    private ActivityLifeCycleEmitter lifeCycleEmitter;

	/**
     * Construct an empty NotificationActivityShard.
     */
    public NotificationActivityShard() {
        /* do nothing */
    }
    
    /**
     * Construct NotificationActivityShard with an ActivityLifeCycleEmitter. 
     * @param lifeCycleEmitter A reference to ActivityLifeCycleEmitter 
     */
    public NotificationActivityShard(final ActivityLifeCycleEmitter lifeCycleEmitter) {
        this.lifeCycleEmitter = lifeCycleEmitter;
    }
    
	@Override
	public final void onCreate(final Bundle savedInstanceState, final Activity activity) {
		super.onCreate(savedInstanceState, activity);
		onNewIntent(activity.getIntent());
	}

    @Override
	public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
		// extract the ralnevan data from the notification so we can report the
		// event.
		if (intent != null && intent.hasExtra("__ralnevan_intent")) {
		    Bundle payload = intent.getBundleExtra("__ralnevan_intent");
		    JSONObject data = new JSONObject();
		    
		    // convert the bundle to a JSONObject
		    for (String key: payload.keySet()) {
		        Object value = payload.get(key);
		        try {
                    data.put(key, value);
                } catch (JSONException e) {
                    Logger.error("NotificationActivityShard", "Received JSONException", e);
                }
		    }
		    try {
				// if there is no alert key, but there is a message key, set the
				// alert key to the message's value
		    	if (!data.has("alert") && data.has("message")) {
		    		data.put("alert", data.get("message"));
		    	}
				// if there is still no alert key, but there is a payload key
				// with a payload, see if we can extract an alert from that
		    	if (payload.containsKey("payload")) {
		    		JSONObject payloadData = new JSONObject(payload.getString("payload"));
		    		if (payloadData.has("aps")) {
		    			JSONObject apsData = new JSONObject(payloadData.getString("aps"));
		    			if (!data.has("alert") && apsData.has("alert")) {
		    				data.put("alert", apsData.get("alert"));
		    			}
		    		}
		    		// also get the pcid out, if it exists
		    		if (!data.has("pcid") && payloadData.has("pcid")) {
		    			data.put("pcid", payloadData.get("pcid"));
		    		}
		    	}
            } catch (JSONException e) {
				Logger.error("NotificationActivityShard", "Received JSONException", e);
            	// we won't worry about this
            } 
			try {
				if (Ralnevan.__private.getEventReporter() != null) {
					Ralnevan.__private.getEventReporter().report(new JsonEvent(data));
				}
			} catch (IEventReporter.EventReportException e) {
				Logger.error("NotificationActivityShard", "Received EventReportException", e);
			}
		}
		// Unregister itself
		if (lifeCycleEmitter != null) {
		    lifeCycleEmitter.removeListener(this);
		}
	}
}
