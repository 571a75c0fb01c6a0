/*
 * Finds the text colours of the platform's default notification layout, so that the custom
 * notification layout can match them. The constructor builds a throwaway legacy Notification whose
 * title and text are marker strings, inflates its contentView into a temporary LinearLayout, and
 * findColors walks that view tree depth-first for TextViews showing the markers. When inflation or
 * the search throws, both colours become black, and each getter also returns black for a colour
 * that was never found. NotificationEmitter creates one instance per notification and reads both
 * colours right away.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.Logger;

@PrivateAPI
public class NotificationStyleDiscover
{
    private Context context  = null;

    private Integer textColor = null;
    private Integer titleColor = null;

    NotificationStyleDiscover(Context context)
    {
        this.context = context;

        if ( textColor == null )
        {
            try
            {
                final String marker = "SearchFor";

                Notification notification = new Notification();
                notification.setLatestEventInfo( this.context,
                                                 marker + "Title",
                                                 marker + "Text",
                                                 null);


                // Inflate the default notification layout to read its text colors.
                LinearLayout contentView = new LinearLayout( context );
                // apply inflates the remote layout into real views inside this process, using the
                // temporary LinearLayout as their parent.
                ViewGroup inflated = (ViewGroup) notification.contentView.apply(context, contentView);
                findColors(inflated);
                // The views are detached once their colours have been read, since the temporary
                // layout is never shown.
                contentView.removeAllViews();
            }
            catch (Exception e)
            {
                Logger.error("NotificationStyleDiscover", "Caught exception while detecting device's default color. Using black color instead.");
                textColor = Color.BLACK;
                titleColor = Color.BLACK;
            }
        }
    }

    public int getTitleColor()
    {
        return ( titleColor != null ? titleColor : Color.BLACK );
    }

    public int getTextColor()
    {
        return ( textColor != null ? textColor : Color.BLACK );
    }

    /**
     * Walks the tree in child order, recursing into nested groups, and returns true as soon as
     * both colours are set so the search stops early. Text exactly equal to "SearchForText" sets
     * the body colour, and any other marker text, such as "SearchForTitle", sets the title colour;
     * getDefaultColor is the colour for the view's default state.
     */
    private boolean findColors( ViewGroup parent )
    {
        final String marker = "SearchFor";

        int count = parent.getChildCount();
        for ( int index = 0; index < count; ++index )
        {
            View childView = parent.getChildAt(index);

            if ( ( childView instanceof TextView ) )
            {
                TextView childTextview = (TextView)childView;
                String childText = childTextview.getText().toString();
                if (childText.startsWith(marker))
                {
                    @SuppressWarnings( "deprecation" )
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    display.getMetrics(metrics);

                    if (childText.equals(marker+"Text"))
                    {
                        textColor = childTextview.getTextColors().getDefaultColor();
                    }
                    else
                    {
                        titleColor = childTextview.getTextColors().getDefaultColor();
                    }

                    if (textColor != null && titleColor != null)
                    {
                        return true;
                    }
                }
            }
            else if (parent.getChildAt(index) instanceof ViewGroup)
            {
                // A true result from a nested group means both colours are set, so it is passed
                // straight up to end the walk.
                if(findColors((ViewGroup)parent.getChildAt(index)))
                {
                    return true;
                }
            }
        }
        // False means at least one marker was not found, and the getters then return black for
        // that colour.
        return false;
    }
}
