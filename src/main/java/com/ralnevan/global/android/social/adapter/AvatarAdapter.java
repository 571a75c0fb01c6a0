package com.ralnevan.global.android.social.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;

import java.util.List;

/**
 * Adapter that inflates its own row layout and hands icon binding and click handling to
 * AvatarCallbacks, so the same grid can be reused with different image sources and actions.
 */
public final class AvatarAdapter extends ArrayAdapter<String>
{
    private List<String> items;
    LayoutInflater inflater;
    private AvatarCallbacks listener;

    public AvatarAdapter(Context context, List<String> items, AvatarCallbacks listener)
    {
        // Resource id 0 is passed because getView never uses the superclass inflation and always
        // inflates its own layout.
        super(context, 0, items);
        this.items = items;
        inflater =  (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public final View getView(int currentPosition, View convertView, ViewGroup parent)
    {
        // current item of our list
        String icon = items.get(currentPosition);
        ImageView iconView = null;
        // AvatarHolder that is tagged to the view
        AvatarHolder holder = null;

        // if need to inflate from layout file
        if(convertView == null)
        {
            // inflate layout
            convertView = inflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_avatar_picker_item"), null);

            // get the ImageView object inside layout
            iconView = (ImageView)convertView.findViewById(Ralnevan.__private.getViewId("icon"));

            // create new AvatarHolder
            holder = new AvatarHolder();

            Logger.debug("AvatarAdapter", "currentPosition=" + currentPosition);
            Logger.debug("AvatarAdapter", "icon=" + icon);

            // Every fresh row is tagged, so a row first shown for a null icon can be recycled.
            holder.icon = iconView;
            convertView.setTag(holder);
            if(icon != null)
            {
                iconView.setOnClickListener(listener.createClickListener(icon));
            }
        }

        // get AvatarHolder object that is tagged to view.
        else
        {
            holder = (AvatarHolder)convertView.getTag();
            // The click listener is rebuilt on every bind: a recycled row may have shown another
            // icon, and its old listener would report that icon.
            holder.icon.setOnClickListener(listener.createClickListener(icon));
            iconView = holder.icon;
        }
        // Runs for both fresh and recycled rows, so every bind refreshes the image.
        listener.bindIcon(iconView, icon);

        return convertView;
    }

    /**
     * This class will hold views inside our layout. Also help recycling views.
     */
    static final class AvatarHolder
    {
        /**
         * To hold icon.
         */
        protected ImageView icon;
    }

    /**
     * Supplied by the adapter's owner; both methods are called on every getView for the row's icon
     * string.
     */
    public static interface AvatarCallbacks
    {
        void bindIcon(ImageView iconView, String icon);
        View.OnClickListener createClickListener(String icon);
    }
}
