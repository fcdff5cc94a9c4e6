/*
 * Turns each record map into a row. The title is the first non-empty TITLE key, and the non-empty
 * DETAIL values are joined after it. Every view of the row is set on each call, so a recycled row
 * never keeps the previous record's text, image or visibility.
 */
package com.valvotec.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a section's record list. Each row shows the record's title, its date and figures, a
 * thumbnail, the source of a shared record (entry_source) and a hidden delete button.
 */
public class EntryAdapter extends BaseAdapter {

	/** Map keys shown as the title, the first one present wins */
	private static final String[] TITLE = {"vehiclename", "First_Name", "Description", "descrip", "category", "type", "typ"};
	/** Map keys shown below the title */
	private static final String[] DETAIL = {"titleDate", "date", "Time", "Date", "da", "Last_Name", "company", "numplate",
			"vehicletype", "project", "start", "end", "number", "receiver", "totalcost", "odo", "TDT", "Vin"};

	private final Context context;
	private final ArrayList<HashMap<String, String>> list;
	private final float textSize;

	/**
	 * Example: a 7-inch, 160 dpi phone gets 14; a 10-inch single-pane screen gets 16 whatever its
	 * density.
	 */
	public EntryAdapter(Context context, ArrayList<HashMap<String, String>> list, int screenInches, int screenDpi, boolean twoPane) {
		this.context = context;
		this.list = list;
		// small dense screens and the narrow list pane of a tablet get smaller text
		this.textSize = (twoPane || (screenInches < 8 && screenDpi <= 180)) ? 14 : 16;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) row = LayoutInflater.from(context).inflate(R.layout.entryrow, parent, false);
		HashMap<String, String> m = list.get(position);
		String title = "";
		for (String k : TITLE) {
			// Example: vehiclename "" and Description "Oil change" give the title "Oil change";
			// when no key is filled, the title stays empty.
			if (m.get(k) != null && !m.get(k).equals("")) {
				title = m.get(k);
				break;
			}
		}
		StringBuilder detail = new StringBuilder();
		for (String k : DETAIL) {
			String v = m.get(k);
			// Values equal to the title are skipped so it is not shown twice; two spaces separate
			// entries, with none before the first.
			if (v != null && !v.equals("") && !v.equals(title)) detail.append(detail.length() > 0 ? "  " : "").append(v);
		}
		// countFail "0", empty or absent adds nothing; "3" appends "  Failed: 3".
		if (m.get("countFail") != null && !m.get("countFail").equals("") && !m.get("countFail").equals("0"))
			detail.append("  Failed: ").append(m.get("countFail"));
		TextView titleView = (TextView) row.findViewById(R.id.entry_title);
		titleView.setText(title);
		titleView.setTextSize(textSize);
		((TextView) row.findViewById(R.id.entry_detail)).setText(Html.fromHtml(detail.toString()));
		TextView source = (TextView) row.findViewById(R.id.entry_source);
		source.setText(m.get("subsSource") == null ? "" : m.get("subsSource"));
		// The source text is set on every row but shown only for shared records (sharedImage "1").
		source.setVisibility("1".equals(m.get("sharedImage")) ? View.VISIBLE : View.GONE);
		ImageView image = (ImageView) row.findViewById(R.id.entry_image);
		String path = m.get("staticImage");
		if (path != null && !path.equals("")) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A sample size of 8 decodes an eighth of each side; for example, 2400x1600 becomes
			// 300x200, one sixty-fourth of the pixels.
			o.inSampleSize = 8;
			image.setImageBitmap(BitmapFactory.decodeFile(path, o));
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
		row.findViewById(R.id.deletebtn).setVisibility(View.GONE);
		return row;
	}
}
