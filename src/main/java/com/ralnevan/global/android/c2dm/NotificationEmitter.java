/*
 * Turns a received C2DM message intent into a status-bar notification. handle first chooses what a
 * tap opens: the host app's own activity for the RECEIVE_NOTIFICATION action, which gets a
 * NotificationActivityShard attached to its lifecycle emitter, or else the SDK's
 * NotificationActivity, possibly replaced by a VIEW intent for a web or store URL. It reads the
 * message either from flat extras (when an "id" key is present) or from a JSON "payload" holding
 * an "aps" object. On Gingerbread and later it fills a custom RemoteViews layout, coloured by
 * NotificationStyleDiscover, whose icon may be downloaded by fetchBitmap within a deadline counted
 * from the intent's arrival time. The notification is posted with the collapse key as its tag, so
 * a later message with the same key replaces the earlier one.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.global.android.ui.NotificationActivityShard;
import com.ralnevan.ww.android.util.ResourceLookup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationEmitter implements NotificationHandler
{
    // /////////////////////////////////////////////////////////////////////
    // C2DM Public Functions

    @Override
    @SuppressWarnings( { "unchecked", "deprecation" } )
    public final void handle( Context context, Intent intent, long timestamp )
    {
        Logger.debug( "NotificationEmitter", "Processing remote notification: " + intent.toString() );

        try
        {

            // Create an intent that will be invoked when the notification is
            // clicked.
            Intent launchApp = new Intent();

            // Does the host app have an activity for
            // com.ralnevan.android.action.RECEIVE_NOTIFICATION?
            Intent customActionIntent = new Intent( "com.ralnevan.android.action.RECEIVE_NOTIFICATION" );
            // Limiting the query to the host app's own package keeps activities of other apps that
            // declare the same action from being chosen.
            customActionIntent.setPackage( context.getApplicationContext().getPackageName() );
            PackageManager packageManager = context.getPackageManager();

            List< ResolveInfo > possibleActivities = context.getPackageManager().queryIntentActivities( customActionIntent, 0 );
            if ( possibleActivities.size() == 0 )
            { // No such activity
                launchApp = null;
            }
            else
            { ResolveInfo resolveInfo = possibleActivities.get( 0 );
                // When several activities match, the first one returned is used, and the intent
                // names it explicitly by package and class.
                launchApp.setClassName( resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name );
            }

            if ( launchApp == null )
            {
                // Fall back to the SDK's notification activity.
                launchApp = new Intent( context, NotificationActivity.class );
            }
            else
            {
                // Find the lifecycle emitter of the host activity, creating
                // one if it isn't registered yet.
                ComponentName cn = launchApp.getComponent();
                // Emitters are looked up by component name; when none is found, a new emitter is
                // constructed for that component so the shard still has one to listen on.
                ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForComponentName( cn );
                if ( emitter == null )
                {
                    Logger.error( "NotificationEmitter", "Couldn't find an emitter for host activity, pre-registering." );
                    emitter = new ActivityLifeCycleEmitter( cn );
                }

                // Attach the notification listener to the host activity's
                // emitter.
                NotificationActivityShard shard = new NotificationActivityShard( emitter );
                emitter.addListener( shard );
            }

            // Make sure the intends doesn't trigger another activity if it is
            // in view
            // Bring the existing one to focus.
            launchApp.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
            // The whole original message bundle travels under "__ralnevan_intent", so the opened
            // activity can read the raw fields whichever message format arrived.
            launchApp.putExtra( "__ralnevan_intent", intent.getExtras() );

            String urlToOpen = null;
            // remote starts at 1, and only a value of 0 stops openurl from replacing the launch
            // intent further down.
            int remote = 1;
            boolean playDefaultNotificationSound;
            String message = "";
            String iconUrl = "";
            String style = "";

            Bundle extras = intent.getExtras();

            // Get attributes for notification.
            String collapseKey = null;

            // Messages can arrive two ways. Either as plain extras, or as a
            // JSON "payload" extra with an "aps" object.
            if ( extras.containsKey( "id" ) )
            {
                // "remote" may arrive as text or as an int; text is parsed, and unparseable text
                // such as "yes" leaves the default of 1.
                Object remoteValue = extras.get( "remote" );
                if ( remoteValue instanceof String )
                {
                    try
                    {
                        remote = Integer.parseInt( (String)remoteValue );
                    }
                    catch ( NumberFormatException e )
                    {
                    }
                }
                else
                {
                    // getInt also yields 1 when the key is missing or holds a type other than int.
                    remote = extras.getInt( "remote", 1 );
                }
                if ( extras.containsKey( "extras" ) )
                {
                    JSONObject json_extras = new JSONObject( extras.getString( "extras" ) );
                    // optString without a fallback returns "" for a missing "openurl", and ""
                    // fails every URL prefix check below, so the app launch is kept.
                    urlToOpen = json_extras.optString( "openurl" );
                }

                // The message arrives URL-encoded, so "Sale+now%21" becomes "Sale now!".
                message = URLDecoder.decode( extras.getString( "message" ) );
                style = extras.getString( "style" );
                iconUrl = extras.getString( "iconUrl" );
                collapseKey = extras.getString( "collapseKey" );
                if ( extras.containsKey( "sound" ) )
                {
                    String s = extras.getString( "sound" );
                    // A present but empty "sound" value turns the default sound off; leaving the
                    // key out turns it on.
                    playDefaultNotificationSound = s != null && s.length() != 0;
                }
                else
                {
                    playDefaultNotificationSound = true; // Default
                }

                // Place extras onto intent
                launchApp.putExtras( extras );
            }
            else
            {
                // extras has an "aps" key
                Logger.debug( "NotificationEmitter", "extras has aps" );

                // Reformat into a JSONObject
                String payloadJsonString = extras.getString( "payload" );
                // A malformed payload, or a missing "aps" object or "alert" string, throws
                // JSONException, which the catch at the end turns into no notification at all.
                JSONObject payloadJson = new JSONObject( payloadJsonString );

                JSONObject aps = payloadJson.getJSONObject( "aps" );
                // Here a null fallback is given explicitly, so a payload without "openurl" leaves
                // urlToOpen null.
                urlToOpen = payloadJson.optString( "openurl", null );
                message = URLDecoder.decode( aps.getString( "alert" ) );

                collapseKey = aps.optString( "collapseKey", null );
                if ( aps.has( "sound" ) )
                {
                    String s = aps.getString( "sound" );
                    playDefaultNotificationSound = s != null && s.length() != 0;
                }
                else
                {
                    playDefaultNotificationSound = true; // Default
                }

                // Place rest of payloadJSON onto intent
                JSONObject extraFields = new JSONObject( payloadJsonString );
                // The payload is parsed a second time so that removing "aps" leaves payloadJson
                // untouched; every other top-level field, "openurl" included, is then copied onto
                // the launch intent as a string extra.
                extraFields.remove( "aps" );
                // set the fields on the intent
                Iterator< String > keys = extraFields.keys();
                while ( keys.hasNext() )
                {
                    String key = keys.next().toString();
                    launchApp.putExtra( key, extraFields.getString( key ) );
                }
            }

            if ( urlToOpen != null && ( urlToOpen.indexOf( "market://" ) == 0 || urlToOpen.indexOf( "http://" ) == 0
                    || urlToOpen.indexOf( "https://" ) == 0 || urlToOpen.indexOf( "samsungapps://" ) == 0 ) && remote != 0 )
            {
                launchApp = new Intent( Intent.ACTION_VIEW );
                launchApp.setData( Uri.parse( urlToOpen ) );
            }

            // A missing package throws NameNotFoundException, which is caught at the end and shows
            // nothing.
            ApplicationInfo appinfo = packageManager.getApplicationInfo( context.getPackageName(), 0 );
            CharSequence appLabel = "";

            if ( appinfo != null )
            {
                appLabel = packageManager.getApplicationLabel( appinfo );
            }

            // A drawable named "icon" in the host app takes precedence; the application's own icon
            // is the fallback.
            int notificationIconId = ResourceLookup.getDrawableId( context, "icon" );
            if ( notificationIconId == 0 )
            {
                notificationIconId = appinfo.icon;
            }

            // Without any icon the notification cannot be built, so handle returns without posting
            // anything.
            if ( notificationIconId == 0 )
            {
                Logger.error( "NotificationEmitter", "No notification icon found, unable to create notification" );
                return;
            }

            // One Date supplies both the notification's timestamp and the displayed time text, so
            // the two always agree. The PendingIntent below uses the collapse key's hash as its
            // request code (0 when there is no key), so with FLAG_UPDATE_CURRENT a repeated key
            // updates the earlier intent's extras instead of creating another one.
            Date date = new Date();
            // One intent per shown notification: the collapse key is its tag
            PendingIntent contentIntent = PendingIntent.getActivity( context, collapseKey == null ? 0 : collapseKey.hashCode(), launchApp,
                    PendingIntent.FLAG_UPDATE_CURRENT );

            // Create the notification object
            Notification notification = new Notification( notificationIconId, message, date.getTime() );

            // The custom layout is used only from Gingerbread onwards; older platforms get the
            // standard layout through setLatestEventInfo.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
            {
                int layoutId;
                String timeString;
                // The "largeIcon" style uses its own layout and the locale's default date and time
                // format, while every other style shows just the time, e.g. "3:05 PM".
                if ( "largeIcon".equals( style ) )
                {
                    layoutId = ResourceLookup.getLayoutId( context, "ralnevan_notification_largeicon" );
                    timeString = DateFormat.getInstance().format( date );
                }
                else
                {
                    layoutId = ResourceLookup.getLayoutId( context, "ralnevan_notification_normal" );
                    timeString = ( new SimpleDateFormat( "h:mm a" ) ).format( date );
                }

                // Create the RemoteView
                RemoteViews notificationView = new RemoteViews( context.getPackageName(), layoutId );

                // Set the image, either using the default resource image or a
                // valid image URL
                if ( iconUrl == null || iconUrl.length() == 0 )
                    notificationView.setImageViewResource( ResourceLookup.getViewId( context, "ralnevan_notification_image" ), notificationIconId );
                else
                {
                    // fetchBitmap blocks this call for at most its computed timeout and returns
                    // null on failure or timeout, which falls back to the resource icon.
                    Bitmap bitmap = fetchBitmap( iconUrl, timestamp );
                    if ( bitmap != null )
                    {
                        notificationView.setImageViewBitmap( ResourceLookup.getViewId( context, "ralnevan_notification_image" ), bitmap );
                    }
                    else
                    {
                        Logger.error( "NotificationEmitter", "Invalid icon URL: " + iconUrl );
                        // Fall back to default image
                        notificationView.setImageViewResource( ResourceLookup.getViewId( context, "ralnevan_notification_image" ), notificationIconId );
                    }
                }

                // Scour our layout to find the colors for the text views.
                NotificationStyleDiscover colorDiscover = new NotificationStyleDiscover( context );
                // Set the text elements
                notificationView.setTextViewText( ResourceLookup.getViewId( context, "ralnevan_notification_title" ), appLabel );
                // The colours come from the platform's default notification layout, so the text in
                // the custom layout matches the device theme instead of a fixed colour.
                notificationView.setTextColor(ResourceLookup.getViewId( context, "ralnevan_notification_title" ), colorDiscover.getTitleColor() );

                notificationView.setTextViewText( ResourceLookup.getViewId( context, "ralnevan_notification_text" ), message );
                notificationView.setTextColor(ResourceLookup.getViewId( context, "ralnevan_notification_text" ), colorDiscover.getTextColor());

                notificationView.setTextViewText( ResourceLookup.getViewId( context, "ralnevan_notification_time" ), timeString );
                notificationView.setTextColor(ResourceLookup.getViewId( context, "ralnevan_notification_time" ), colorDiscover.getTextColor());

                // Add the RemoteView to the notification object
                notification.contentView = notificationView;
                // This branch has to set contentIntent itself; in the older-platform branch
                // setLatestEventInfo sets it.
                notification.contentIntent = contentIntent;
            }
            else
            {
                // Fall back to old way on older platform versions
                notification.setLatestEventInfo( context.getApplicationContext(), appLabel, message, contentIntent );
            }

            // Auto cancel
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Play sound
            if ( playDefaultNotificationSound )
                notification.defaults |= Notification.DEFAULT_SOUND;

            // Issue the notification
            NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            // The tag plus the fixed id 1 decide replacement: the same collapse key replaces the
            // previous notification, and messages without a key share a null tag, so each one
            // replaces the last untagged one.
            manager.notify( collapseKey, 1, notification );

        } // Catch any errors from creating the notification
        catch ( JSONException e )
        {
            // A JSON error only logs at debug level; no notification is shown and nothing is
            // rethrown to the receiver.
            Logger.debug( "NotificationEmitter", "Not showing notification due to exception", e );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            Logger.debug( "NotificationEmitter", "Not showing notification due to exception", e );
        }
    }

    /**
     * Downloads an image on a separate thread and waits for it only for a bounded time, returning
     * null when the fetch fails or does not finish in time.
     */
    private static Bitmap fetchBitmap( final String url, long timestamp )
    {
        final class BitmapFetchTask implements Runnable
        {
            /**
             * Written by the worker thread and read by the caller after join; it stays null until
             * decoding succeeds.
             */
            private Bitmap bitmap   = null;
            private String imageUrl = null;

            BitmapFetchTask( String url )
            {
                imageUrl = url;
            }

            @Override
            public final void run()
            {
                try
                {
                    // Fetch it, suppress all exceptions.
                    HttpURLConnection connection = null;
                    try
                    {
                        URL address = new URL( imageUrl );
                        connection = (HttpURLConnection) ( address.openConnection() );
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream is = connection.getInputStream();

                        // decodeStream returns null for data that is not an image, which the
                        // caller treats like a failed download.
                        bitmap = BitmapFactory.decodeStream( is );
                        is.close();
                    }
                    catch ( MalformedURLException mue )
                    {
                        Logger.debug( "NotificationEmitter", "Image URL is malformed: " + imageUrl, new com.ralnevan.global.android.lang.Error( ErrorMap.INVALID_DATA,
                                                                                                                                                mue ) );
                        mue.printStackTrace();
                    }
                    finally
                    {
                        // The connection is released in finally, whether the read succeeded or
                        // threw.
                        if ( connection != null )
                            connection.disconnect();
                    }
                }
                catch ( Exception ioe )
                {
                    Logger.debug( "NotificationEmitter", "Image not found at URL: " + imageUrl, new com.ralnevan.global.android.lang.Error( ErrorMap.MISSING_DATA,
                                                                                                                                         ioe ) );
                    ioe.printStackTrace();
                }
            }

            public final Bitmap getBitmap()
            {
                return bitmap;
            }
        }

        BitmapFetchTask bft = new BitmapFetchTask( url );
        Thread thread = new Thread( bft );

        // Fetch the bitmap on another thread and wait for it only within a
        // timeout.

        // Wait at most 5000ms, and within 10000ms of the intent's arrival
        // minus a 1000ms margin.
        long timeout = 10000L - ( System.currentTimeMillis() - timestamp );
        // The budget is 10000 ms from the intent's arrival, less a 1000 ms margin when more than
        // that remains, capped at 5000 ms: arrived 2000 ms ago gives 8000, then 7000, then 5000;
        // arrived 8500 ms ago gives 1500, then 500.
        if ( timeout > 1000L )
        {
            timeout = timeout - 1000L;
        }
        timeout = ( timeout > 5000L ? 5000L : timeout );
        try
        {
            thread.start();
            // join returns when the download finishes or the timeout passes; in the second case
            // the worker thread keeps running on its own.
            thread.join( timeout );
        }
        catch ( InterruptedException ie )
        {
            // Interrupted while waiting for the fetch
            Logger.debug( "NotificationEmitter", "Could not fetch URL: " + url + " within the alloted timeslice.", new com.ralnevan.global.android.lang.Error( ErrorMap.BAD_REQUEST,
                                                                                                                                                                  ie ) );

            ie.printStackTrace();
        }
        catch ( Exception e )
        {
            // Just in case
            Logger.debug( "NotificationEmitter", "Unknown error during fetch of URL: " + url, new com.ralnevan.global.android.lang.Error( ErrorMap.UNKNOWN_ERROR, e ) );

            e.printStackTrace();
        }

        // Null when the download was not finished within the wait, failed, or could not be
        // decoded.
        return bft.getBitmap();
    }
}
