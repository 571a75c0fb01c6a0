package com.ralnevan.android.us.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.android.utils.MLog;

/**
 * Class to represent a balance button 
 */
@Deprecated
public class USBalanceButton extends BalanceButton{
    
    /** 
     * Tag used for logging.
     */
    private static final String TAG = "USBalanceButton";
    
    /** 
     * Reference width of the drawn button; all style values are
     * given for this width and scaled to the actual width.
     */
    private static final int BASE_WIDTH = 148;
    /** 
     * Width to height ratio of the drawn button.
     */
    private static final int ASPECT_RATIO = 3;
    
    /**
     * Backing image of the button. It is created once in initialize at the given size and redrawn
     * in place on every balance update.
     */
    Bitmap mBitmap;
    /**
     * Bounds of the whole bitmap, always at origin 0,0. getMainRect relies on that origin.
     */
    Rect mRect;
    
    String mCurrencyName;
    
    /**
     * Coin image decoded on the first draw and reused afterwards. The rect covers the full image
     * and serves as the source rect for scaling.
     */
    Bitmap mCoinBitmap = null;
    Rect mCoinBitmapRect = null;
    
    private Activity contextActivity;
    
    /**
     * Constructor 
     * Remember to call "initialize() " before use the button.
     * @param context Context
     */
    public USBalanceButton(Activity context) {
        super(context);
        // Kept as an Activity because the click handler opens the bank dialog with it.
        contextActivity = context;
    }
    
    /**
     * Constructor 
     * Remember to call "initialize() " before use the button.
     * @param context Context
     * @param attrs AttributeSet
     */
    public USBalanceButton(Activity context, AttributeSet attrs) {
        super(context, attrs);
        contextActivity = context;
    }

    /**
     * Constructor 
     * Remember to call "initialize() " before use the button.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle integer
     */
    public USBalanceButton(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        contextActivity = context;
    }

    /**
     * This method is for creating coin button.
     * @param w width which is max to draw the button image.
     * @param h height which is max to draw the button image.
     */
    @Override
    public void initialize(int w, int h) {
        MLog.v(TAG, "init");
        // This must run before any drawing, since drawButton and update both need mBitmap.
        // Bitmap.createBitmap rejects a zero or negative w or h.
        mRect = new Rect(0, 0, w, h);
        setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);
        setAlpha(0xE5);
        mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
        // Shows a placeholder until the asynchronous balance request answers. If that request
        // fails, the placeholder stays.
        drawButton("---");
        update();
        
        this.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
     
        this.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Service.openBankDialog(contextActivity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
                    
                    // The balance is fetched again whether the dialog closes normally or fails, so
                    // the button reflects any change made in the dialog.
                    @Override
                    public void onDismiss() {
                        update();
                    }
                    
                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error error) {
                        update();
                    }
                });
            }
        });
    }


    /**
     * This method fetches the current balance and redraws the button
     * with it.
     */
    @Override
    public void update() {
        Balance.refreshBalance(new Balance.BalanceCallback() {
        
            @Override
            public void onBalance(int balance, String currency, String currencyIconURL) {
                MLog.d(TAG, "getBalance is successed! " + "balance=" + balance + ", currency=" + currency
                        + ", currencyIconURL=" + currencyIconURL);
                drawButton(Integer.toString(balance));
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                // On failure nothing is redrawn, and the button keeps whatever it last showed.
                MLog.e(TAG, "getBalance error:" + error.toString());
            }
        });
    }
 
    /**
     * This method returns the drawn image of the balance button
     * @return bitmap with the button drawn on it
     */
    @Override
    public Bitmap getImage() {
        return mBitmap;
    }
    
    /**
     * This method will essentially redraw the button image every time
     * it is called
     * @param balanceStr the number of coins
     */
    private void drawButton(String balanceStr) {
        MLog.d(TAG, "draw button");
        // Draws over the existing contents of mBitmap. Each call wraps the same bitmap in a new
        // drawable.
        Canvas canvas = new Canvas(mBitmap);
        drawImage(canvas, balanceStr);
        Drawable drawable = new BitmapDrawable(Ralnevan.__private.getAppContext().getResources(), mBitmap);
        //use the drawn bitmap as the button background
        this.setBackgroundDrawable(drawable);
    }
    
    /**
     * This method will essentially reset the dimensions each time
     * it is called; thereby all the submethods will use the same
     * dimensions as used in this method
     * @param canvas the image to be drawn
     * @param balanceStr the number of coins
     */
    private void drawImage(Canvas canvas, String balanceStr) {
        // this is relative scale
        Styles style = new Styles();
        // These values are in units of a button BASE_WIDTH wide and are scaled below.
        style.textArea.width = 85;
        style.textArea.height = 40;
        style.textArea.margin.left = 5;
        style.textArea.margin.bottom = 2;
        style.textArea.margin.right = 3;
        style.textArea.margin.top = 3;
        style.imageArea.width = 42;
        style.imageArea.height = 42;
        style.imageArea.margin.top = 3;
        style.imageArea.margin.right = 5;
        style.imageArea.margin.bottom = 1;
        style.currencyArea.height = 15;
        style.currencyArea.margin.bottom = 3;
        style.currencyArea.fontSize = 8;
        style.balanceArea.fontSize = 11;
        style.cornerRadius = 6;
        style.outlineWidth = 2;
        
        Rect main = getMainRect(mRect);
        
        // Example: a main rect 444 wide gives scale 3, so the text area width of 85 becomes 255.
        float currentScale = main.width() / (float) BASE_WIDTH;
        style.scale(currentScale);
        
        // left column holds the texts, right column the coin image
        Rect[] mainSlices = sliceHorizontal(main, (int) Math.floor(
            style.textArea.margin.left + style.textArea.width + style.textArea.margin.right));
        // At scale 1 the text column is floor(5+85+3)=93 wide, and the coin column gets the
        // remaining 55 of 148.
        Rect textColumn = mainSlices[0];
        Rect coinColumn = mainSlices[1];
        
        // Read inner to outer: keep the left 90 and top 43 of the text column, then drop the left
        // margin 5 and top margin 3. That leaves 85 x 40 at (5,3) at scale 1. Each floor can lose
        // up to a pixel once scaled.
        Rect balanceTextArea = 
                sliceVertical(
                        sliceHorizontal(
                                sliceVertical( 
                                        sliceHorizontal(textColumn, (int) Math.floor(
                                                style.textArea.margin.left + style.textArea.width))[0], 
                                        (int) Math.floor(style.textArea.margin.top + style.textArea.height))[0],
                                (int) Math.floor(style.textArea.margin.left))[1],
                        (int) Math.floor(style.textArea.margin.top))[1]; 
        // Keeps the first 42 of the coin column and its top 3+42, then drops the top 3, giving a
        // 42 x 42 square at scale 1. The height is taken from imageArea.width.
        Rect coinArea = 
                sliceVertical(
                        sliceVertical(
                                sliceHorizontal(coinColumn, (int) Math.floor(style.imageArea.width))[0], 
                                (int) Math.floor(style.imageArea.margin.top + style.imageArea.width))[0],
                                (int) Math.floor(style.imageArea.margin.top))[1];
        
        // The top 15 of the first 18 rows of the text area. balanceText gets everything below
        // those 18, which is 22 rows at scale 1.
        Rect currencyName 
            = sliceVertical(
                    sliceVertical(balanceTextArea, (int) Math.floor(style.currencyArea.height + style.currencyArea.margin.bottom))[0], 
                    (int) Math.floor(style.currencyArea.height))[0];
        
        Rect balanceText 
            = sliceVertical(balanceTextArea, (int) Math.floor(style.currencyArea.height + 
                style.currencyArea.margin.bottom))[1];
        
        dFillRect(canvas, main, 0xFF000000);
        dFillRect(canvas, balanceTextArea, 0xFFFF0000);
        dFillRect(canvas, coinArea, 0xFF0000FF);
        dFillRect(canvas, currencyName, 0xFFFF6600);
        dFillRect(canvas, balanceText, 0xFFFFCC00);
        
        // The background goes first so the coin and texts land on top. It covers the whole bitmap,
        // while the contents stay inside the centred main rect.
        drawBackground(canvas, mRect, style.cornerRadius, style.outlineWidth);
        drawCoinImage(canvas, coinArea);
        // The cast truncates: font size 8 at scale 1.3 is 10.4, drawn as 10.
        drawCurrencyName(canvas, currencyName, (int) style.currencyArea.fontSize);
        drawCurrencyAmount(canvas, balanceText, (int) style.balanceArea.fontSize, balanceStr);
    }
    
    /**
     * This method computes the largest rectangle with the button's
     * aspect ratio that fits centred in the given rect
     * @param src the rectangle of the whole button
     * @return the centred rectangle
     */
    private Rect getMainRect(Rect src) {
        // Offsets come from the size alone, so src must start at 0,0. Example: 300 x 60 gives 180
        // x 60 at left 60, and 120 x 60 gives 120 x 40 at top 10. Integer division floors the
        // results.
        int h = src.height();
        int w = src.width();
        int oh = h, ow = w;
        if (h * ASPECT_RATIO > w) {
            oh = w / ASPECT_RATIO;
        } else {
            ow = h * ASPECT_RATIO;
        }
        
        Rect r = new Rect();
        r.top = (h - oh) / 2;
        r.left = (w - ow) / 2;
        r.bottom = r.top + oh;
        r.right = r.left + ow;
        return r;
    }
    
    /**
     * This method sets the width of a rectangle.
     * @param rect the rectangle to change
     * @param width new width of that rectangle
     */
    private void setWidth(Rect rect, int width) {
        rect.right = rect.left + width;
    }
    
    /**
     * This method adds to the width of a rectangle.
     * @param rect the rectangle to change
     * @param width amount added to the width
     */
    private void addWidth(Rect rect, int width) {
        rect.right += width;
    }
    
    /**
     * This method sets the height of a rectangle
     * @param rect the rectangle to change
     * @param height new height of that rectangle
     */
    private void setHeight(Rect rect, int height) {
        rect.bottom = rect.top + height;
    }
    
    /**
     * This method adds to the height of a rectangle.
     * @param rect the rectangle to change
     * @param height amount added to the height
     */
    private void addHeight(Rect rect, int height) {
        rect.bottom += height;
    }
    
    /**
     * This method cuts a rectangle into two side by side parts
     * @param src the rectangle to cut
     * @param width width of the cut-off part; if negative it is cut
     * from the right end, else from the left end
     * @return the cut-off part and the rest
     */
    private Rect[] sliceHorizontal(Rect src, int width) {
        // Both results are new copies and src is left unchanged. There is no clamping, so a width
        // larger than src leaves a rest with negative width.
        Rect slicedRect = new Rect(src);
        Rect restRect = new Rect(src);
        
        // Example with src spanning 0..148: width 93 gives 0..93 and 93..148, and width -20 gives
        // 128..148 and 0..128.
        if (width < 0) {
            //set width of the sliced part
            setWidth(slicedRect, -width);
            //shrink the rest
            addWidth(restRect, width);
            //move the sliced part behind the rest
            slicedRect.offset(restRect.width(), 0);
        } else {
            //set width of the sliced part
            setWidth(slicedRect, width);
            //move the rest behind the sliced part
            restRect.offset(width, 0);
            addWidth(restRect, -width);
        }
        
        Rect[] ret = {slicedRect, restRect};
        return ret;
    }

    /**
     * This method cuts a rectangle into two stacked parts
     * @param src the rectangle to cut
     * @param height height of the cut-off part; if negative it is cut
     * from the bottom, else from the top
     * @return the cut-off part and the rest
     */
    private Rect[] sliceVertical(Rect src, int height) {
        // Same rules as sliceHorizontal, applied to the vertical axis.
        Rect slicedRect = new Rect(src);
        Rect restRect = new Rect(src);
        
        if (height < 0) {
            //set height of the sliced part
            setHeight(slicedRect, -height);
            //shrink the rest
            addHeight(restRect, height);
            //move the sliced part below the rest
            slicedRect.offset(0, restRect.height());
        } else {
            //set height of the sliced part
            setHeight(slicedRect, height);
            //move the rest below the sliced part
            restRect.offset(0, height);
            addHeight(restRect, -height);
        }
        
        Rect[] ret = {slicedRect, restRect};
        return ret;
    }

    /**
     * This method gets the image (plain coins) to be drawn in BalanceButton
     * @param canvas the image on which the coin is to be drawn
     * @param rect the set of dimensions to be used during the drawing of coin
     */
    private void drawCoinImage(Canvas canvas, Rect rect) {
        BitmapFactory.Options op;
        Bitmap image;
        // Decoded only on the first call and cached for every later redraw.
        if(mCoinBitmap == null) {
            op = new BitmapFactory.Options();
            image = BitmapFactory.decodeResource(Ralnevan.__private.getAppContext().getResources(), 
                    Ralnevan.__private.getDrawableId("ralnevan_coin_white"), op);
            mCoinBitmap = image;
            mCoinBitmapRect = new Rect(0,0,mCoinBitmap.getWidth(),mCoinBitmap.getHeight());
        }
        Paint paint = new Paint(Paint.DITHER_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
        // Scales the full coin image into rect, and the filter flag smooths that scaling. The
        // image's aspect ratio is kept only if rect has the same shape.
        canvas.drawBitmap(mCoinBitmap, mCoinBitmapRect, rect, paint);
    }
    
    /**
     * This method writes the currency name over the balance button
     * @param canvas the image on which the currency name is to be written
     * @param rect the set of dimensions to be used during the drawing of currency name
     * @param textSize the font size of the text to be drawn
     */
    private void drawCurrencyName(Canvas canvas, Rect rect, int textSize) {
        Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
        Paint.FontMetricsInt fontmetrix = paint.getFontMetricsInt();
        // Despite the names, baseline is the x position and ascent is the y of the text baseline.
        // That y puts the lowest glyph extent on rect.bottom.
        int baseline = rect.left;
        int ascent = rect.bottom - fontmetrix.bottom;
        // The label is a fixed string; the currency passed to the balance callback is not drawn.
        canvas.drawText("MobaCoin", baseline, ascent, paint);
    }
    
    /**
     * This method draws the coin balance over the balance button
     * @param canvas the image on which the coin balance is to be drawn
     * @param rect the set of dimensions to be used during the drawing of coin balance
     * @param textSize the font size of the text to be drawn
     * @param balanceStr String form of the number of coins
     */
    private void drawCurrencyAmount(Canvas canvas, Rect rect, int textSize, String balanceStr) {
        Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFF7DA10);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
        Paint.FontMetricsInt fontmetrix = paint.getFontMetricsInt();
        int baseline = rect.left;
        // fontmetrix.top is negative, so this y puts the highest glyph extent on rect.top.
        int ascent = rect.top - fontmetrix.top;
        canvas.drawText(balanceStr, baseline, ascent, paint);
        
    }
    
    /**
     * Debug helper that prepares a translucent fill for a rect;
     * the fill itself is not drawn.
     * @param canvas the image on which a rect would be drawn
     */
    private void dFillRect(Canvas canvas, Rect r, int color) {
        //used for debug only
        //dont use this for production
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(0x33); //0=full-transparent
    }
    
    /**
     * This method will draw the bgkgrd image for coin
     * @param canvas the image on which the button is to be drawn
     * @param rect the set of dimensions to be used during the drawing of button
     * @param cornerRadius float value used to round the edges of the rect
     * @param lineWidth the width of border line that is drawn
     */
    private void drawBackground(Canvas canvas, Rect rect, float cornerRadius, int lineWidth) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        GradientDrawable drawn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
                new int[] {0xFF2359AF, 0xFF1D3760});
        drawn.setCornerRadius(cornerRadius);
        drawn.setStroke(lineWidth, 0xFF000A15);
        drawn.setBounds(rect);
        // 0xE5 is 229 of 255, about 90% opacity.
        drawn.setAlpha(0xE5);
        drawn.draw(canvas);
    }
    
    /**
     * This is a class to store the specs for all the 
     * dimensions related to various parts like,
     * cornerRadius, outlineWidth, textArea and so on. 
     * The values are stored on a relative scale.
     */
    class Styles {
        /**
         * margin holds four separate margins, not a rectangle.
         */
        public class Area {
            public float fontSize = 0;
            public float width  = 0;
            public float height = 0;
            public RectF margin = new RectF();;
            
            public void scale(float rate) {
                fontSize *= rate;
                width *= rate;
                height *= rate;
                margin.top *= rate;
                margin.left *= rate;
                margin.bottom *= rate;
                margin.right *= rate;
            }
        };
        
        public float cornerRadius;
        public int outlineWidth;
        public Area textArea = new Area();
        public Area imageArea = new Area();
        public Area currencyArea = new Area();
        public Area balanceArea = new Area();
        
        /**
         * Must be applied exactly once, because a second call compounds the scale. outlineWidth is
         * an int, so *= truncates: 2 at scale 1.3 gives 2.6, stored as 2.
         */
        public void scale(float rate) {
            textArea.scale(rate);
            imageArea.scale(rate);
            currencyArea.scale(rate);
            balanceArea.scale(rate);
            cornerRadius *= rate;
            outlineWidth *= rate;
        }
    }
}
