/*
 * Loads a bitmap from a file path into an ImageView off the UI thread. onPreExecute opens the file
 * on the UI thread, doInBackground decodes it and closes the stream, and onPostExecute shows the
 * image and hides the progress bar. AsyncTask runs these steps in that order, which the shared in
 * field relies on.
 */
package com.valvotec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageLoader extends AsyncTask<Void, Void, Bitmap>{

	private ImageView imageView;
	private ProgressBar progressBar;
	private FileInputStream in;
	private String imageName;

	public ImageLoader(ImageView imageView, ProgressBar progressBar, String imageName) {

		this.imageView = imageView;
		this.progressBar = progressBar;
		this.imageName = imageName;

	}

	@Override
	protected void onPreExecute() {
		try {
			File file = new File(imageName);
			if (file.exists()) {
				in = new FileInputStream(file);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			// in stays null when the file was missing or failed to open, giving a null result.
			if (in != null) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {

		// A null or zero-sized bitmap leaves both the view and the progress bar as they were.
		if (bitmap != null) {
			if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				
				imageView.setVisibility(View.VISIBLE);

				imageView.setImageBitmap(bitmap);
			}
		}
	}

}
