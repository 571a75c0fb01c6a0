package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.ww.android.util.MessageDialog;

// Balance button that shows the user's current balance and
// allows the user to open the bank in-app.
public final class USBalanceButton2 extends BalanceButton{
    
    /**
     * Kept to open the bank UI and to show message dialogs over it.
     */
    private Activity activity = null;
    
    /**
     * Ctor for a native Balance Button control.
     * 
     * @param activity activity
     */
    public USBalanceButton2(final Activity activity) {
        super(activity);
        this.activity = activity;
    }
    
    
    //
    // BalanceButton
    //
    
    /**
     * Initialize the balance button with intial size and location.
     * 
     * A button is a fixed 3:1 aspect ratio, it will draw to the largest based on the supplied
     * width, height or the minimum (100x50).
     * 
     * @param requestedWidth requested width
     * @param requestedHeight requested height
     */
    @Override
    public void initialize(final int requestedWidth, final int requestedHeight) {
        Logger.verbose ("USBalanceButton", "init");
        
        // Each side is clamped to its own minimum. For example, 60x30 becomes 100x50. The 3:1 fit
        // happens later in drawBalance.
        int width = Math.max(requestedWidth, 100);
        int height = Math.max(requestedHeight, 50);
        this.bounds = new Rect(0, 0, width, height);
        this.setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // 0.9f * 255.0f is 229.5, and the cast truncates it to 229.
        this.setAlpha((int) (0.9f * 255.0f));
        
        
        // The buffer is sized once to the bounds. drawBalance draws into it at those same bounds,
        // so the two must change together.
        buffer = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Bitmap.Config.ARGB_8888);
        
        // "---" is shown until the first balance arrives.
        this.drawBalance("---");
        this.update();
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final IBankAnalyticsManager analytics = BankAnalyticsManagerFactory.getInstance().getAnalytics(true, false);
                analytics.startVisit();
                analytics.reportBankBalanceButtonClick();
                Service.__private.openBankUI(activity, analytics, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
                    @Override
                    public void onDismiss() {
                        // The balance is refreshed whenever the bank closes.
                        update();
                    }

                    @Override
                    public void onError(Error error) {
                        // Only a network-unavailable error shows a message. Every error still
                        // triggers a refresh.
                        if (error.getCode() == ErrorMap.NETWORK_UNAVAILABLE.getCode()) {
                            int message = Ralnevan.__private.getStringId("no_network_message");
                            MessageDialog.create(activity, message).show();
                        }

                        update();
                    }
                });
            }
        });

        // The flag belongs to this instance, so calling initialize again does not add a second
        // receiver.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("BalanceMightBeUpdated");
            balanceReceiver = new BalanceBroadcastReceiver(this);
            LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(balanceReceiver, filter);
        }
    }
    
    /**
     * Update the data on the balance button.
     */
    @Override
    public void update() {
        final Balance.BalanceCallback callback = new Balance.BalanceCallback()
        {
            @Override
            public void onBalance(final int balance, final String currency, final String currencyIconUrl) {
                Logger.debug("USBalanceButton", "getBalance is successed! balance=" + balance + ", currency=" + currency + ", currencyIconURL=" + currencyIconUrl);
                drawBalance(Integer.toString(balance));
            }
            
            @Override
            public void onError(final Error error) {
                Logger.error("USBalanceButton", "getBalance error:" + error.toString());
                // A network-unavailable error keeps the last drawn value. Any other error replaces
                // it with "---".
                if (error.getCode() != ErrorMap.NETWORK_UNAVAILABLE.getCode()) {
                    drawBalance("---");
                }
            }
        };
        Balance.refreshBalance(callback);
    }
    
    /**
     * Return a bitmap image of the button in it current state.
     * 
     * @return Bitmap
     * @see android.graphics.Bitmap
     */
    @Override
    public Bitmap getImage() {
        // Returns the same bitmap that drawBalance keeps redrawing, not a snapshot.
        return this.buffer;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (balanceReceiver != null && !receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("BalanceMightBeUpdated");
            LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(balanceReceiver, filter);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        if (receiverRegistered && balanceReceiver != null) {
            LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(balanceReceiver);
            receiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }
    
    
    //
    // Internals
    //
    
    // Private buffer for drawing.
    Bitmap buffer;
    
    // Rect representing the bounds to draw into.
    Rect bounds;
    
    // Bitmap image of the coin.
    Bitmap coinIcon = null;
    
    // Cached - computed only once.
    Rect coinSourceRect = null;
    
    // Only add one receiver at a time.
    private boolean receiverRegistered = false;
    
    // Receiver registered for balance updates while the button is in use.
    private BalanceBroadcastReceiver balanceReceiver = null;
    
    /**
     * Draw the balance onto the button.
     * 
     * @param strBalance strBalance
     */
    void drawBalance(final String strBalance) {
        
        // The whole button is redrawn on every call. Only strBalance changes between calls.
        Logger.debug ("USBalanceButton", "draw button");
        

        // Designed at 148x48, using coordinates with the origin at the
        // upper left (0,0).
        {
        	
	        class ButtonLayout
	        {
	        	public final class ElementLayout {
	        		/** Sizes in points */
	        		public float textSize = 0.0f;
	        		
	        		/** Size in 148x48 coordinates */
	        		public float width = 0.0f;
	        		public float height = 0.0f;
	        		
	        		// Padding from the left, top, bottom and right
	        		public RectF  padding = new RectF();
	        		
	        		
	        		/** Scale the layout */
	        		void scale(final float f) {
	        			this.textSize *= f;
	        			this.width    *= f;
	        			this.height   *= f;
	        			
	        			this.padding.top    *= f;
	        			this.padding.left   *= f;
	        			this.padding.bottom *= f;
	        			this.padding.right  *= f;
	        		}
	        	}
	            public ElementLayout balanceBox = new ElementLayout(); // label area
	            public ElementLayout coinBox = new ElementLayout(); // coin image
	            public ElementLayout coinLabelBox = new ElementLayout(); // coin label
	            public ElementLayout balanceTextBox = new ElementLayout(); // balance label
	        	
		        public float  cornerRadius;
		        public int    strokeWidth;
		        
		        
		        /**
		         * All sizes are in 148-wide design units. Each one is multiplied by the same scale
		         * before use.
		         */
		        ButtonLayout() {
		
		            // balance label box: bounding box of button => white area
		            balanceBox.width = 85;
		            balanceBox.height = 40;
		            balanceBox.padding.left   =  5;
		            balanceBox.padding.bottom =  2;
		            balanceBox.padding.right  =  3;
		            balanceBox.padding.top    =  3;
		
		            // coin image
		            coinBox.width = 42;
		            coinBox.height = 42;
		            coinBox.padding.top    = 3;
		            coinBox.padding.right  = 5;
		            coinBox.padding.bottom = 1;
		
		            // coin label
		            coinLabelBox.height = 15;
		            coinLabelBox.padding.bottom = 3;
		            
		            coinLabelBox.textSize = 14;
		
		            // balance
		            balanceTextBox.textSize = 14;
		            
		            // Border.
		            cornerRadius = 6;
		            strokeWidth = 2;
		        }
		        
		    }
	        
	        final ButtonLayout buttonLayout = new ButtonLayout();
	        
	        //
	        // Compute button layout.
	        {
	        	
		        Rect balanceRect = this.bounds;
		
		        float originalWidth = 148;
		        float scale;
		        {
			        int buttonHeight = balanceRect.height();
			        int buttonWidth = balanceRect.width();
			
			        int adjustedWidth;
			        int adjustedHeight;
			        // The widest 3:1 box that fits is used. For 100x50, 150 > 100, so the box is
			        // 100 wide and 100 / 3 = 33 high. For 300x50 the box is 150x50.
			        if (3 * buttonHeight > buttonWidth) {
			            adjustedWidth  = buttonWidth;
			            adjustedHeight = adjustedWidth / 3;
			        } else {
			            adjustedHeight = buttonHeight;
			            adjustedWidth  = 3 * adjustedHeight;
			        }
		
			        balanceRect            = new Rect ();
			        // The box is centered. For 100x50 the top is (50 - 33) / 2 = 8, giving the
			        // rect (0, 8, 100, 41).
			        balanceRect.top    = (buttonHeight - adjustedHeight) / 2;
			        balanceRect.left   = (buttonWidth - adjustedWidth) / 2;
			        balanceRect.bottom = balanceRect.top + adjustedHeight;
			        balanceRect.right  = balanceRect.left + adjustedWidth;
			        
			        // The scale is relative to the 148-unit design width. A 100-wide box gives
			        // about 0.676, and a 300-wide box gives about 2.03.
			        scale = ((float) balanceRect.width()) / originalWidth;
		        } 
		        
		        buttonLayout.balanceBox.scale (scale);
		        buttonLayout.coinBox.scale (scale);
		        buttonLayout.coinLabelBox.scale (scale);
		        buttonLayout.balanceTextBox.scale (scale);
		        
		        buttonLayout.cornerRadius *= scale;
		        // The stroke is truncated to an int. At scale 0.676, 2 becomes 1.35 and then 1.
		        // The 100-pixel minimum width keeps the scale above 0.5, so the stroke never drops
		        // to 0.
		        buttonLayout.strokeWidth = (int) (scale * buttonLayout.strokeWidth);
		        
		        
		        // Compute the coorditate for the balance button.
		        Rect[] split1 = splitHorizontal (balanceRect, (int) Math.floor(buttonLayout.balanceBox.padding.left + buttonLayout.balanceBox.width + buttonLayout.balanceBox.padding.right));
		        // At scale 1 the balance section is floor(5 + 85 + 3) = 93 wide. The remainder of
		        // the width goes to the coin section.
		        Rect split1A = split1[0];
		        Rect split1B = split1[1];  // coin section
		        
		        // The right padding is removed here, leaving 90 units at scale 1.
		        Rect[] split2 = splitHorizontal (split1A, (int) Math.floor(buttonLayout.balanceBox.padding.left + buttonLayout.balanceBox.width));
		        Rect split2A = split2[0]; // label section
		
		
		        // The box keeps 3 + 40 = 43 units from the top and drops the bottom padding.
		        Rect[] split3 = splitVertical (split2A, (int) Math.floor(buttonLayout.balanceBox.padding.top +  buttonLayout.balanceBox.height));
		        Rect split3A = split3[0]; // label section
		        
		        // These two splits strip the left padding and then the top padding, leaving an
		        // 85x40 label rect at scale 1.
		        Rect[] split4 = splitHorizontal (split3A, (int) Math.floor(buttonLayout.balanceBox.padding.left));
		        Rect split4B = split4[1]; // label section
		
		        // Placed at the label area
		        Rect[] split5 = splitVertical (split4B, (int) Math.floor(buttonLayout.balanceBox.padding.top));
		        Rect labelRect = split5[1];
		        
		        // Fit in coin area
		        Rect[] split6 = splitHorizontal (split1B, (int) Math.floor(buttonLayout.coinBox.width));
		        Rect split6A = split6[0]; // coin section
		        
		        // The coin is square, so its width is also used as its height: 3 + 42 from the
		        // top, then the 3 top units are removed.
		        Rect[] split7 = splitVertical (split6A, (int) Math.floor(buttonLayout.coinBox.padding.top + buttonLayout.coinBox.width));
		        Rect split7A = split7[0]; // coin section
		
		        Rect[] split8 = splitVertical (split7A, (int) Math.floor(buttonLayout.coinBox.padding.top));
		        Rect split8B = split8[1]; // coin section
		
		        // At scale 1 this is a 42x42 rect inside the coin section.
		        Rect coinRect = split8B;
		
		
		        // label area
		        int splitLabelY = (int) Math.floor(buttonLayout.coinLabelBox.height + buttonLayout.coinLabelBox.padding.bottom);
		        // The label rect is split 15 + 3 = 18 units down. The top part holds "MobaCoin"
		        // and the rest holds the balance number.
		        Rect[] split9 = splitVertical(labelRect, splitLabelY);
		        Rect split9A = split9[0]; // label section
		        Rect split9B = split9[1]; // balance section
		        
		        Rect[] split10 = splitVertical(split9A, (int) Math.floor(buttonLayout.coinLabelBox.height));
		        Rect mobaCoinLabelRect = split10[0]; // label section
		
		        paintSwatch(Color.BLACK);
		        paintSwatch(Color.RED);
		        paintSwatch(Color.BLUE);
		        paintSwatch(0xFFFF6600);
		        paintSwatch(0xFFFFCC00);
		
		        //
		        // Draw
		        Rect    buttonRect         = this.bounds;
		        float   cornerRadius       = buttonLayout.cornerRadius;
		        int     strokeWidth        = buttonLayout.strokeWidth;
		        
		        Canvas canvas = new Canvas(buffer);
		        canvas.drawARGB(0, 0, 0, 0);

		        // Background
		        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF2359AF, 0xFF1D3760});
		        gradient.setCornerRadius(cornerRadius);
		        gradient.setStroke(strokeWidth, 0xFF000A15);
		        // The background covers the full bounds, not just the centered 3:1 box that holds
		        // the content.
		        gradient.setBounds(buttonRect);
		        gradient.setAlpha(255);
		        gradient.draw(canvas);
		
		        
		        // Draw the coin
		        BitmapFactory.Options defaultOptions = new BitmapFactory.Options();
		        // The coin is decoded once and cached with its source rect. Later redraws reuse
		        // both.
		        if (coinIcon == null) {
		        	int imageId = Ralnevan.__private.getDrawableId("ralnevan_coin_white");
		        	coinIcon = BitmapFactory.decodeResource(getContext().getResources(), imageId, defaultOptions);
		        	coinSourceRect = new Rect(0, 0, coinIcon.getWidth(), coinIcon.getHeight());
		        }
		        Paint coinPaint = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		        
		        
		        canvas.drawBitmap(coinIcon, coinSourceRect, coinRect, coinPaint);
		        
		        
		        
		        
		        //
		        // Draw label text
		        //
		        
		        // MobaCoin
		        {
				    // The scaled size is truncated. At scale 0.676, 14 becomes 9.46 and then 9.
				    int fontSize = (int) buttonLayout.coinLabelBox.textSize;
				    Paint labelPaint = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
				    labelPaint.setColor (Color.WHITE);
				    labelPaint.setTextSize (fontSize);
				    int fontFlags1 = Typeface.NORMAL;
				    labelPaint.setTypeface (Typeface.create ("DroidSansJapanese", fontFlags1));
				    Paint.FontMetricsInt textMetrics = labelPaint.getFontMetricsInt ();
				    // The baseline is raised by the descent, so the text's lowest point sits on
				    // the label rect's bottom edge.
				    canvas.drawText ("MobaCoin", mobaCoinLabelRect.left, mobaCoinLabelRect.bottom - textMetrics.bottom, labelPaint);
		        }
		
		
				// Balance value
				{
				    int balanceFontSize = (int) buttonLayout.balanceTextBox.textSize;
				    Paint balancePaint = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
				    balancePaint.setColor (0xFFF7DA10);
				    balancePaint.setTextSize (balanceFontSize);
				    int fontFlags = Typeface.BOLD;
				    balancePaint.setTypeface (Typeface.create ("DroidSans-Bold", fontFlags));
				    Paint.FontMetricsInt textMetrics = balancePaint.getFontMetricsInt ();
				    // FontMetricsInt.top is negative, so subtracting it moves the baseline down
				    // until the tallest glyphs touch the rect's top.
				    canvas.drawText (strBalance, split9B.left, split9B.top - textMetrics.top, balancePaint);
				}
				
				// A new background drawable wrapping the same buffer is set on every redraw.
				setBackgroundDrawable(new BitmapDrawable(getContext ().getResources (), buffer));
	        }
            
        }
    }
    

    
    // Trivial: set/extend right edge.
    private static void setWidth (final Rect rect, final int width) {
        rect.right = rect.left + width;
    }
    
    private static void extendRight (final Rect rect, final int amount) {
        rect.right += amount;
    }
    
    private static void setHeight (final Rect rect, final int height) {
        rect.bottom = rect.top + height;
    }
    
    private static void extendBottom (final Rect rect, final int amount) {
        rect.bottom += amount;
    }
    
    /**
     * Splits a frame horizontally and creates 2 new frames.
     * 
     * @param rect   the frame to split.
     * @param offset width of the first frame; a negative offset takes it from the trailing edge.
     * @return Rect[] 0 => frame with width |offset|, 1 => the remaining frame
     * 
     * @see #splitVertical
     */
    private static Rect[] splitHorizontal (final Rect rect, final int offset) {
        // With rect left 0, right 100 and offset 30, part spans 0–30 and rest spans 30–100. With
        // offset -30, part spans 70–100 and rest spans 0–70.
        final Rect part = new Rect (rect); // width is cropped
        final Rect rest = new Rect (rect); // used to fill the area cropped from part
        if (offset < 0) {
            setWidth (part, -offset);
            extendRight (rest, offset);
            part.offset (rest.width (), 0);
        }
        else {
            setWidth (part, offset);
            rest.offset (offset, 0);
            extendRight (rest, -offset);
        }
        return new Rect[] { part, rest };
    }
    
    /*
     * Splits a frame vertically offset points from the top (or the bottom for a negative offset) and creates two new frames.
     * @see #splitHorizontal
     */
    private static Rect[] splitVertical (final Rect rect, final int offset) {
        // Same as splitHorizontal on the vertical axis. With top 0, bottom 40 and offset 18, part
        // spans 0–18 and rest spans 18–40.
        final Rect part = new Rect (rect);
        final Rect rest = new Rect (rect);
        if (offset < 0) {
            setHeight (part, -offset);
            extendBottom (rest, offset);
            part.offset (0, rest.height ());
        }
        else {
            setHeight (part, offset);
            rest.offset (0, offset);
            extendBottom (rest, -offset);
        }
        return new Rect[] { part, rest };
    }
    
    /**
     * Debug stub. Builds a translucent paint of the given color; nothing is drawn.
     * @param color 32-bit argb color.
     */
    private static void paintSwatch(final int color) {
        Paint paint = new Paint ();
        paint.setColor (color);
        paint.setAlpha (0x33); // 20%
    }
    

    
}
