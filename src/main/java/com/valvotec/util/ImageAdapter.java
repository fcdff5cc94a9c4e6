package com.valvotec.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.valvotec.main.R;

// this adapter class will set images on the gallery image view 
public class ImageAdapter extends PagerAdapter{
	
	// creating a context
	Context context;
	
	// creating int to hold gallery images
	private int[] GalImages = null;
	
	// this adapter function will set all images in an array called galImages
	public ImageAdapter(Context context, String view) {

		// The tablet set ignores the view argument; only phones choose between equipment and
		// duty-status images.
		this.context = context;
		
		// getting resources
		Resources res = context.getResources();
		
		// checking whether the device is a tablet
		boolean isTablet = res.getBoolean(R.bool.isTablet);
		
		if (isTablet) {
			
			// assigning images for logs (tablet)
			GalImages = new int[] { 
					R.drawable.tut_duty_status,
					R.drawable.tut_delete,
					R.drawable.tut_edit,
					R.drawable.tut_summary,
					R.drawable.tut_inspection
			};
		}
		
		// else it will set images for the phone
		else {
			
			// A null or unknown view falls back to the duty-status images.
			if (view != null && view.equals("Equipment")){
				// assigning images for equipment
				GalImages = new int[] { 
						R.drawable.tut_equip_add_new,
						R.drawable.tut_equip_admin_list,
						R.drawable.tut_equip_admin_lookup,
						R.drawable.tut_equip_delete,
						R.drawable.tut_equip_enter_info,
						R.drawable.tut_equip_lookup_new_admin,
						R.drawable.tut_equip_unassign_admin,
						R.drawable.tut_equip_view_only,
				};
			} else {
				// assigning images for duty status (phone)
				GalImages = new int[] { 
						R.drawable.tut_logs_ph,
						R.drawable.tut_date_tumbler_ph,
						R.drawable.tut_duty_status_ph,
						R.drawable.tut_delete_ph,
						R.drawable.tut_edit_ph,
						R.drawable.tut_more_ph
				};
			}
				
		}
	}
	
	// returns the number of gallery images
	@Override
	public int getCount() {
		return GalImages.length;
	}

	// implementing interface to detect is view is coming from object
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its own ImageView, as returned by instantiateItem.
		return view == ((ImageView) object);
	}

	// creating the image view for the given position
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ScaleType.FIT_XY);
		// The position must be within 0 to getCount() minus 1.
		imageView.setImageResource(GalImages[position]);
		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}

	// removing images while swiping
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}

	

}
