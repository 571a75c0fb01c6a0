/*
 * Runs an avatar grid whose contents and pick handling come from a serializable picker passed in
 * the intent. Once the activity is ready it asks the picker for URLs and, on the UI thread,
 * installs an adapter that calls back into bindIcon and createClickListener for each cell. Two
 * special entries open the gallery or the camera; their result is saved as a JPEG whose path is
 * picked like any URL. Closing goes through finish, and the answered flag allows at most one local
 * broadcast per activity.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.social.adapter.AvatarAdapter;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shows the avatars of an IUSAvatarPickerActivity in a grid. The entries "choose_picture" and
 * "choose_camera" take a picture from the gallery or the camera, which is saved in the app's files
 * directory. The picked URL or file path is broadcast locally as ACTION_SHOW_AVATAR_PICKER with the
 * extra RESULT_EXTRA_URL, which is null when the picker closes without a pick.
 */
public class USAvatarPickerActivity extends RalnevanActivity implements AvatarAdapter.AvatarCallbacks
{
    /**
     * Read from the "picker" extra in onActivityReady; the later methods assume it is set.
     */
    private IUSAvatarPickerActivity picker;

    /**
     * Set by the first answer so that later calls, such as the finish that follows a pick, send
     * nothing.
     */
    private boolean answered;

    public static void show(Activity activity)
    {
        // The picker travels as the "picker" extra, which onActivityReady reads back and casts.
        activity.startActivity(new Intent(activity, USAvatarPickerActivity.class).putExtra("picker", new USUserProfileImpl()));
    }

    @Override
    protected void onActivityReady(Bundle savedInstanceState)
    {
        super.onActivityReady(savedInstanceState);
        this.picker = (IUSAvatarPickerActivity) this.getIntent().getSerializableExtra("picker");
        final GridView grid = new GridView(this);
        grid.setNumColumns(4);
        this.setContentView(grid);

        this.picker.getAvatarUrls(this, new USAvatarPickerOnGetIconsComplete()
        {
            @Override
            public void onSuccess(final ArrayList<String> urls)
            {
                // The adapter is set through runOnUiThread, so it lands on the UI thread whichever
                // thread reports the URLs.
                USAvatarPickerActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The activity serves as the adapter's callbacks, so each cell is drawn by
                        // bindIcon and clicked through createClickListener.
                        grid.setAdapter(new AvatarAdapter(USAvatarPickerActivity.this, urls, USAvatarPickerActivity.this));
                    }
                });
            }
        });
    }

    @Override
    public void bindIcon(ImageView iconView, String icon)
    {
        if ("choose_picture".equals(icon))
        {
            iconView.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        else if ("choose_camera".equals(icon))
        {
            iconView.setImageResource(android.R.drawable.ic_menu_camera);
        }
        else
        {
            // Other entries are treated as image URLs and loaded with the "no_user_icon" drawable
            // as the fallback bitmap.
            new ImageLoader().load(icon, iconView,
                    BitmapFactory.decodeResource(this.getResources(), Ralnevan.__private.getDrawableId("no_user_icon")),
                    new ImageOptions(128, 0));
        }
    }

    @Override
    public View.OnClickListener createClickListener(final String icon)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if ("choose_picture".equals(icon))
                {
                    // Gallery and camera share request code 1; onActivityResult tells them apart
                    // by whether the result has a data URI.
                    USAvatarPickerActivity.this.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
                }
                else if ("choose_camera".equals(icon))
                {
                    USAvatarPickerActivity.this.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
                }
                else
                {
                    // Any other entry is the avatar URL itself and is picked at once.
                    USAvatarPickerActivity.this.pick(icon);
                }
            }
        };
    }

    /**
     * The gallery answers with the picture's URI, the camera with a small bitmap in the extra
     * "data". Either is saved as a JPEG in the files directory, where USUserSettings uploads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result returns without picking, so the grid stays open for another
        // choice.
        if (resultCode != RESULT_OK || data == null)
        {
            return;
        }
        // Each new picture overwrites the same file, so only the latest one is kept.
        File file = new File(this.getFilesDir(), "avatar.jpg");
        try
        {
            Bitmap bitmap;
            if (data.getData() != null)
            {
                InputStream in = this.getContentResolver().openInputStream(data.getData());
                try
                {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    // The input stream is closed even when decoding throws.
                    in.close();
                }
            }
            else
            {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            finally
            {
                out.close();
            }
            // The saved file's absolute path goes through pick just like a URL, so listeners get a
            // local path in this case.
            this.pick(file.getAbsolutePath());
        }
        catch (Exception e)
        {
            // A failure in reading or saving is only logged; nothing is picked and the activity
            // stays open.
            Logger.error("USAvatarPickerActivity", "Could not save the picture", e);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The picker's cancel handler runs before super closes the activity, whose finish then
        // broadcasts the empty answer.
        this.picker.getAvatarOnPick().onCancel();
        super.onBackPressed();
    }

    final void pick(String url)
    {
        // The URL is broadcast before onSelect and finish, so the null answer that finish would
        // send is suppressed by the answered flag.
        this.answer(url);
        this.picker.getAvatarOnPick().onSelect(url);
        this.finish();
    }

    /** Closed without a pick: the broadcast goes out without RESULT_EXTRA_URL. */
    @Override
    public void finish()
    {
        this.answer(null);
        super.finish();
    }

    private void answer(String url)
    {
        if (!this.answered)
        {
            this.answered = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SHOW_AVATAR_PICKER").putExtra("RESULT_EXTRA_URL", url));
        }
    }

    /**
     * Gives the avatars to show and what happens on a pick. Passed to the picker in its intent.
     */
    public interface IUSAvatarPickerActivity extends Serializable
    {
        ArrayList<String> getAvatarUrls(Activity activity, USAvatarPickerOnGetIconsComplete onComplete);

        USAvatarPickerOnPick getAvatarOnPick();
    }

    public interface USAvatarPickerOnGetIconsComplete
    {
        void onSuccess(ArrayList<String> urls);
    }

    public interface USAvatarPickerOnPick extends Serializable
    {
        void onSelect(String imagePath);

        void onCancel();
    }
}
