/*
 * Shows a finger-drawn pad. On save it writes the drawing as a PNG under the media folder, adds it
 * to the driver record's attachments JSON, resets that record's synced flag, flags it for upload
 * and starts synchronization. The target uuid comes from the UUID extra, or from the driver table
 * when the extra is missing. An empty pad is refused, and any failure while saving stops the flow
 * with a toast before sync or navigation.
 */
package com.valvotec.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvotec.util.CommonActivity;
import com.valvotec.util.SharedPrefUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Captures the driver's signature and stores it as the "Signature" attachment of the driver
 * record (files/iddl/<uuid>/Signature.png, flagged for upload), then opens the main screen as the
 * loader does, or returns to the reports when started from there.
 */
public class DriverSignatureActivity extends CommonActivity {

	private String uuid;
	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driversignature);
		uuid = getIntent().getStringExtra("UUID");
		if (TextUtils.isEmpty(uuid)) {
			// An empty condition is passed, so the uuid is read from IDDLDriverInformation without
			// a WHERE clause.
			uuid = getvalue("uuid", "IDDLDriverInformation", "");
		}
		signatureView = new SignatureView(this);
		((LinearLayout) findViewById(R.id.signaturePad)).addView(signatureView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Button handler: clears the drawing.
	 */
	public void clearSignature(View view) {
		signatureView.clear();
	}

	/**
	 * Button handler: stores the signature, marks the driver record for sync and goes on.
	 */
	public void saveSignature(View view) {
		// A tap with no movement leaves the pad empty, because only ACTION_MOVE clears the empty
		// flag.
		if (signatureView.isEmpty()) {
			Toast.makeText(this, "Please sign in the box", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// The uuid is appended with no separator, so the media path must already end in one.
			File dir = new File(((GlobalData) getApplicationContext()).getMultiMediaFilePath() + uuid);
			dir.mkdirs();
			File image = new File(dir, "Signature.png");
			FileOutputStream out = new FileOutputStream(image);
			signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			String attachments = getvalue("attachments", "IDDLDriverInformation",
					"WHERE uuid = " + android.database.DatabaseUtils.sqlEscapeString(uuid));
			// Attachments already in the JSON are kept; only the Signature entry is added or
			// replaced.
			JSONObject json = TextUtils.isEmpty(attachments) ? new JSONObject() : new JSONObject(attachments);
			JSONObject signature = new JSONObject();
			signature.put("stub", true);
			signature.put("length", String.valueOf(image.length()));
			signature.put("content_type", "image/jpg");
			json.put("Signature", signature);
			// synced = '0' puts the record back in the upload queue; both values are passed as
			// bound parameters.
			dbAdapter.getWritableDatabase().execSQL(
					"UPDATE IDDLDriverInformation SET attachments = ?, synced = '0' WHERE uuid = ?",
					new Object[]{json.toString(), uuid});
			// The upload sends attachments flagged under <uuid><name>
			SharedPrefUtil.setBoolean(getApplicationContext(), uuid + "Signature", true);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Signature could not be saved", Toast.LENGTH_SHORT).show();
			return;
		}
		SynchronizationComponent.getInstance().startSynchronization();

		// When started from the reports (reportactivity "true"), the activity only finishes and
		// returns there.
		if (!"true".equals(getIntent().getStringExtra("reportactivity"))) {
			MainLoaderActivity.beforeMainScreen(getApplicationContext());
			Intent i = new Intent(getApplicationContext(), MainFragmentActivity.class);
			i.putExtra("more", "");
			i.putExtra("UUID", uuid);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		finish();
	}

	/**
	 * Plain drawing surface following the finger.
	 */
	static class SignatureView extends View {
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean empty = true;

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Each ACTION_DOWN starts a new sub-path, so separate strokes are not joined by a
				// line.
				path.moveTo(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				path.lineTo(event.getX(), event.getY());
				empty = false;
			}
			invalidate();
			// Returning true claims the gesture, so the MOVE events that draw the stroke keep
			// arriving.
			return true;
		}

		void clear() {
			path.reset();
			empty = true;
			invalidate();
		}

		boolean isEmpty() {
			return empty;
		}

		Bitmap getBitmap() {
			// createBitmap rejects zero sizes, so at least 1x1 is used when the view has not been
			// laid out yet.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The view's background is not part of the path, so white is painted first; otherwise
			// the PNG would be transparent behind the ink.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
