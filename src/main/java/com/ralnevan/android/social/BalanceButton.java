package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Base class for balance buttons
 */
@Deprecated
public abstract class BalanceButton extends ImageButton {

  /**
   * These mirror ImageButton's three standard constructors, so a subclass can be created in code
   * or inflated from an XML layout.
   */
  public BalanceButton(Context context) {
    super(context);
  }

  public BalanceButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Get whatever image is being used on the balance button
   *
   * @return the Bitmap of the balance button's image
   */
  public abstract Bitmap getImage();

  /**
   * Do the initial construction of the balance button
   */
  public abstract void initialize(int playerId, int currencyId);

  /**
   * Update the balance button using the most recent balance information.
   */
  public abstract void update();
}
