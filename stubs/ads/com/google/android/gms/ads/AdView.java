/*
 * Stand-in for the Google Mobile Ads banner, which no registry serves: a plain grey strip where
 * the banner would be. It never loads an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Nothing happens, unlike the real banner, which requests and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
