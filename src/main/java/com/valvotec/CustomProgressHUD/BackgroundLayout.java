/*
 * A LinearLayout painted with a rounded-rectangle GradientDrawable that is rebuilt whole whenever
 * its color or corner radius changes. Each constructor runs init, which paints the default color
 * from resources with the stored radius, still 0 at that point. The two public setters each update
 * one field and then rebuild the background from both stored fields, so a value set earlier
 * carries into later rebuilds.
 */
package com.valvotec.CustomProgressHUD;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valvotec.main.R;

class BackgroundLayout extends LinearLayout {

    /**
     * Holds the radius in pixels as returned by Helper.dpToPixel, not the dp value passed to
     * setCornerRadius.
     */
    private float mCornerRadius;
    private int mBackgroundColor;

    public BackgroundLayout(Context context) {
        super(context);
        init();
    }

    public BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BackgroundLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        int backColor = getContext().getResources().getColor(R.color.kprogresshud_default_color);
        initBackground(backColor,mCornerRadius);
    }

    /**
     * Creates a new drawable on every call rather than changing the old one; setBackground is used
     * from API 16 on, and setBackgroundDrawable below that.
     */
    private void initBackground(int backColor, float cornerRadius) {
        GradientDrawable backgroundCorner = new GradientDrawable();
        backgroundCorner.setShape(GradientDrawable.RECTANGLE);
        backgroundCorner.setColor(backColor);
        backgroundCorner.setCornerRadius(cornerRadius);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            BackgroundLayout.this.setBackground(backgroundCorner);
        } else {
            BackgroundLayout.this.setBackgroundDrawable(backgroundCorner);
        }
    }

    public void setCornerRadius(float cornerRadius){
        mCornerRadius = Helper.dpToPixel(cornerRadius, getContext());
        initBackground(mBackgroundColor,mCornerRadius);
    }

    public void setBaseColor(int baseColor) {
        mBackgroundColor = baseColor;
        initBackground(mBackgroundColor,mCornerRadius);
    }

}
