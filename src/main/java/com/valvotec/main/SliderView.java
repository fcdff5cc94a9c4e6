/*
 * A text-view toggle that shows enableText on green when on and disableText on gray when off. A
 * click flips the state and stores it through ApplicationUtil, using the activity from setState or
 * else the view's context, then plays a short slide back into place. setState only changes what is
 * shown, so a caller loads the stored state and passes it in.
 */
package com.valvotec.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvotec.util.ApplicationUtil;

/**
 * On/off switch of the Canadian 160 km rule. A tap slides it to the other state and stores that
 * state through ApplicationUtil.update160KmRuleState; setState shows a stored state.
 */
public class SliderView extends TextView {

	private String enableText = "", disableText = "";
	private int animationSpeed = 200;
	private boolean on;
	private Activity activity;

	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setPadding(16, 16, 16, 16);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				on = !on;
				new ApplicationUtil(activity != null ? activity : getContext()).update160KmRuleState(on,
						activity != null ? activity : getContext());
				// Shifts the view a quarter of its width (left when turning on, right when turning
				// off), then animates back to 0 over animationSpeed ms, 200 by default.
				setTranslationX(on ? -getWidth() / 4f : getWidth() / 4f);
				animate().translationX(0).setDuration(animationSpeed).start();
				show();
			}
		});
		// Shows the initial off look; the text stays empty until setEnableText or setDisableText
		// is called.
		show();
	}

	private void show() {
		setText(on ? enableText : disableText);
		setBackgroundColor(on ? Color.rgb(46, 125, 50) : Color.GRAY);
		setTextColor(Color.WHITE);
	}

	public void setEnableText(String text) {
		// Each text setter calls show so the change appears at once if that state is showing.
		enableText = text;
		show();
	}

	public void setDisableText(String text) {
		disableText = text;
		show();
	}

	public void setAnimationSpeed(int speed) {
		animationSpeed = speed;
	}

	/**
	 * Shows the given state without storing it.
	 */
	public void setState(Activity activity, boolean on) {
		this.activity = activity;
		this.on = on;
		show();
	}
}
