package com.ralnevan.ww.android.bank.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;

/**
 * One bank grid cell, inflated from "ralnevan_bank_button". It exposes the price and value labels
 * and the overlay that takes clicks.
 */
public final class CreditItemView extends RelativeLayout
{
    public TextView priceText;
    public TextView valueText;
    public ImageView overlay;

    public CreditItemView(Context context)
    {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with this view as the parent, so the layout's views become children and the
        // lookups below find them.
        inflater.inflate(Ralnevan.__private.getLayoutId("ralnevan_bank_button"), this);

        priceText = (TextView) this.findViewById(Ralnevan.__private
                .getViewId("priceText"));
        valueText = (TextView) this.findViewById(Ralnevan.__private
                .getViewId("valueText"));
        overlay = (ImageView) this.findViewById(Ralnevan.__private
                .getViewId("onClickOverlay"));
    }

    // Clicks are taken by the overlay image on top of the button.
    @Override
    public final void setOnClickListener(View.OnClickListener listener)
    {
        // Requires the layout to contain "onClickOverlay"; otherwise overlay is null and setting a
        // listener throws.
        overlay.setOnClickListener(listener);
    }

}
