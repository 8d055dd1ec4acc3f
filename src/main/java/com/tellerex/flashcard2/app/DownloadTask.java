package com.tellerex.flashcard2.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a course picture from the course server (its name resolved against wusjpmain.downUrl),
 * saves it into the picture folder and shows it. On failure the view stays as it is.
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	private String pictureDir;

	public DownloadTask(ImageView imageView, String pictureDir) {
		this.imageView = imageView;
		this.pictureDir = pictureDir;
	}

	@Override
	protected Bitmap doInBackground(String... names) {
		try {
			HttpUrl url = HttpUrl.get(wusjpmain.downUrl).resolve(names[0]);
			Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
			if (response.code() != 200)
				return null;
			byte[] data = response.body().bytes();
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null)
				return null;
			new File(pictureDir).mkdirs();
			FileOutputStream out = new FileOutputStream(pictureDir + names[0]);
			out.write(data);
			out.close();
			return bm;
		} catch (Exception e) {
			Log.d(wusjpmain.DEBUG_TOKEN, "picture download fail " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bm) {
		if (bm != null)
			imageView.setImageBitmap(bm);
	}
}
