package com.ralnevan.global.android.social.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * This class is adapter which extends ArrayAdapter. This extension done to support about
 * ListView contains check box.
 */
public final class FriendAdapter extends ArrayAdapter<User>
{
    /**
     * List of friends.
     */
    private List<User> users;

    /**
     * LayoutInflater object to inflate our layout.
     */
    LayoutInflater inflater;

    /**
     * That hash map object that hold states of check box in ListView. true if the
     * check box checked, otherwise and initial state is false.
     */
    private HashMap<String, Boolean> checkedStates;

    /**
     * FriendSelectionListener object.
     */
    private FriendSelectionListener selectionListener;

    /**
     * That array hold possible color values that ListView rows will be have.
     */
    private int[] rowColors = {-1, -1643019};
    /**
     * Layout name resolved at runtime through Ralnevan.__private.getLayoutId, not a compiled R id.
     */
    private final String itemLayout = "ralnevan_friend_picker_list_item";
    /**
     * Constructor method.
     * @param context current context.
     * @param resource layout file id.
     * @param users list of friends.
     */
    public FriendAdapter(Context context, int resource, List<User> users)
    {
        // The resource id only reaches the superclass; getView always inflates itemLayout instead.
        super(context, resource, users);
        this.users = users;
        inflater =  (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Check states live here, keyed by user id, not in the row views. A recycled CheckBox
        // still holds the previous row's state, so it is reset from this map on every bind.
        checkedStates = new HashMap<String, Boolean>();
    }

    @Override
    public final View getView(int currentPosition, View convertView, ViewGroup parent)
    {
        // current item of our list
        User user = users.get(currentPosition);
        // FriendHolder that is tagged to the view
        FriendHolder holder = null;

        // if need to inflate from layout file
        if(convertView == null)
        {
            // inflate layout
            convertView = inflater.inflate(Ralnevan.__private.getLayoutId(itemLayout), null);
            // create new FriendHolder
            holder = new FriendHolder();

            Logger.debug("PeopleAdapter", "currentPosition=" + currentPosition);
            Logger.debug("PeopleAdapter", "userId=" + user.getId());

            if(user != null)
            {
                // get the TextView object inside layout
                holder.nameView = (TextView)convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_list_item_name"));
                // get the ImageView object inside layout
                holder.avatar = (ImageView)convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_list_item_user_icon"));
                // get the ImageView object inside layout
                holder.emailIcon = (ImageView)convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_email_icon"));
                // get the CheckBox object inside layout
                holder.checkBox = (CheckBox)convertView.findViewById(Ralnevan.__private.getViewId("friend_picker_list_item_checkbox"));
                // create the CheckedChangedListener
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    /**
                     * That method called when click check box item in ListView.
                     * @param compoundButton check box item that clicked.
                     * @param b this variable is true if check box item checked, false otherwise.
                     */
                    @Override
                    public final void onCheckedChanged(CompoundButton compoundButton, boolean b)
                    {
                        // The listener is optional and is also nulled on purpose while getView
                        // restores a state, so it must be checked each time.
                        if(getSelectionListener() != null)
                        {
                            // The CheckBox tag is set to the row's User on every bind, so the
                            // receiver can read which user was toggled from
                            // compoundButton.getTag().
                            getSelectionListener().onItemChecked(compoundButton, b);
                        }
                    }
                });
                // set the user object to check box  as tag
                holder.checkBox.setTag(user);
                // set the holder to view
                convertView.setTag(holder);
            }
        }

        // get FriendHolder object that is tagged to view.
        else
        {
            // get the holder from view
            holder = (FriendHolder)convertView.getTag();
            // set the user object to check box as tag
            holder.checkBox.setTag(user);
        }

        // if the hash map does not contains current user's Id,
        // put the value to hash map false
        if(!checkedStates.containsKey(user.getId()))
        {
            // Defaults to false the first time a user is seen. The later checkedStates.get must
            // not return null, because unboxing it for setChecked would throw.
            checkedStates.put(user.getId(), false);
        }

        // pick the background color for current item
        int colorPos = currentPosition % rowColors.length;

        // get the url of thumbnail
        String thumbnailUrl = users.get(currentPosition).getThumbnailUrl();
        if(thumbnailUrl != null)
        {
            // load the thumbnail, showing the default user icon until it arrives
            new ImageLoader().load(thumbnailUrl, holder.avatar,
                    BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableId("no_user_icon")),
                    new ImageOptions(128, 0));
        }
        else
        {
            // no thumbnail, so show the default user icon
            holder.avatar.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableId("no_user_icon")));
        }

        // if name is not null then show user's nick name in layout
        if(holder.nameView != null)
        {
            holder.nameView.setText(users.get(currentPosition).getNickname());
        }

        // set the user object to holder's user object
        holder.user = users.get(currentPosition);

        // Create a temp listener and remove the listener on the checkbox temporarily to
        // prevent assignment of a previous checked state from calling the listener
        FriendSelectionListener temp = this.selectionListener;
        // setChecked fires onCheckedChanged synchronously. The anonymous listener goes through
        // getSelectionListener(), so nulling the field here mutes that call.
        this.selectionListener = null;
        // check or uncheck the holder's check box
        holder.checkBox.setChecked(checkedStates.get(user.getId()));
        // Restored before returning so real taps afterwards reach the listener again.
        this.selectionListener = temp;

        // show the email icon only for users without the app
        holder.emailIcon.setVisibility(user.isHasApp() ? View.INVISIBLE : View.VISIBLE);

        // set the background color to view
        convertView.setBackgroundColor(rowColors[colorPos]);

        return convertView;
    }

    /**
     * Getter for selection listener object.
     * @return the selectionListener object.
     */
    public final FriendSelectionListener getSelectionListener()
    {
        return selectionListener;
    }

    /**
     * Setter for selection listener object.
     * @param selectionListener the listener that will set this.selectionListener.
     */
    public final void setSelectionListener(FriendSelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    /**
     * Getter for check box states that hold which check box is checked.
     * @return hash map object.
     */
    public final HashMap<String, Boolean> getCheckedStates()
    {
        // Returns the live map, not a copy. This adapter only ever writes false, so a handler of
        // onItemChecked must store true here or the check is lost when the row is rebound.
        return this.checkedStates;
    }

    /**
     * This class will hold views inside our layout. Also help recycling views.
     */
    static final class FriendHolder
    {
        /**
         * To hold name.
         */
        protected TextView nameView;

        /**
         * To hold check box.
         */
        protected CheckBox checkBox;

        /**
         * To hold user object.
         */
        protected User user;

        /**
         * To hold avatar.
         */
        protected ImageView avatar;

        protected ImageView emailIcon;
    }

    /**
     * Its listener method for ListView over the check box items.
     */
    public interface FriendSelectionListener
    {
        void onItemChecked(CompoundButton compoundButton, boolean checked);
    }
}
