/*
 * Shows a tutorial as a paged image slider in an AlertDialog, with previous, next and close
 * buttons that follow the current page. The "Tutorial" argument selects the image set for
 * ImageAdapter, whose count bounds the navigation. The page listener stores the scrolled-to
 * position in currentIndex, which the buttons step from. Building the dialog also stores
 * TutorialSlider as "false", and onStart/onStop raise and lower GlobalData.appvisibility while the
 * dialog is shown.
 */
package com.valvotec.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvotec.util.ApplicationUtil;
import com.valvotec.util.ImageAdapter;

public class TutorialSliderDialog extends DialogFragment {

	ApplicationUtil appUtil;
	Context context;
	AlertDialog dialog;
	/**
	 * Shared object returned by newInstance: it is created on the first call and the same one is
	 * returned after that.
	 */
	static TutorialSliderDialog tutorialSliderDialog=null;
	public TutorialSliderDialog newInstance() {
		if (null == tutorialSliderDialog) {
			tutorialSliderDialog = new TutorialSliderDialog();
		}
		return tutorialSliderDialog;
	}
	public void onStart(){
		super.onStart();
		Log.d("onStart ", "called");
		GlobalData.appvisibility++;
	}

	public void onStop(){
		super.onStop();
		Log.d("onstop", "called");
		GlobalData.appvisibility--;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String viewName="";
		context = getActivity().getApplicationContext();
		appUtil = new ApplicationUtil(context);
		Bundle args = getArguments();
		if(args !=null){
			viewName = args.getString("Tutorial");
		}
		dialog = new AlertDialog.Builder(getActivity()).create();
		// getContentView must run before the findViewById calls below, because it assigns the view
		// field that they read.
		dialog.setView(getContentView(), 0, 0, 0, 0);
		final Button btnNext = (Button) view.findViewById(R.id.btn_next);
		final Button btnPrev = (Button) view.findViewById(R.id.btn_prev);
		final Button btnClose = (Button) view.findViewById(R.id.btn_close);
		btnPrev.setVisibility(View.INVISIBLE);
		btnClose.setVisibility(View.GONE);
		final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		ImageAdapter adapter = new ImageAdapter(getActivity(),viewName);
		final int totalImages=adapter.getCount();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {

			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				if (position == 0) {
					btnPrev.setVisibility(View.INVISIBLE);
				} else {
					btnPrev.setVisibility(View.VISIBLE);
				}

				// With 4 images the last index is 3, so at position 3 close replaces next; with a
				// single image, page 0 is both first and last.
				if (position == totalImages-1) {
					btnNext.setVisibility(View.GONE);
					btnClose.setVisibility(View.VISIBLE);
				} else {
					btnNext.setVisibility(View.VISIBLE);
					btnClose.setVisibility(View.GONE);
				}
				currentIndex = position;
			}

			public void onPageScrollStateChanged(int state) {

			}
		});
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps one page from the index last recorded by onPageScrolled, with a smooth
				// scroll.
				viewPager.setCurrentItem((currentIndex -1), true);
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem((currentIndex + 1), true);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentIndex = 0;
				dialog.dismiss();
			}
		});
		// Written each time the dialog is built, not only when it is closed.
		appUtil.setSetting(context, "TutorialSlider", "false");
		return dialog;
	}



	View view=null;
	int currentIndex=0; 
	private View getContentView() {
		view = getActivity().getLayoutInflater().inflate(R.layout.activity_slider, null);
		return view;
	}

}
