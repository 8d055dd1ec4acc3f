/*
 * Feeds a grid one tile per Book in list order, with the list position as item id. getView reuses
 * a recycled view when one is passed, fills in the name and sizes the picture as a square. It
 * shows the picture file if it already exists in the picture folder; otherwise a DownloadTask
 * fetches it and fills the same ImageView later.
 */
package com.tellerex.flashcard2.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * GridAll's tiles: the course picture, cached or fetched as in ListAll, over the course name.
 */
public class BooksAdapter extends BaseAdapter {
	private Context myApp;
	private List<Book> books;
	private int imageDimension;

	public BooksAdapter(Context context, List<Book> books, int imageDimension) {
		this.myApp = context;
		this.books = books;
		this.imageDimension = imageDimension;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(myApp).inflate(R.layout.linearlayout_book, parent, false);
		Book b = books.get(position);
		((TextView) view.findViewById(R.id.className)).setText(b.getName());
		ImageView iv_pic = view.findViewById(R.id.imageview_cover_art);
		// imageDimension is in dp: 150 dp at density 2.0 gives a 300 px square, the cast dropping
		// any fraction.
		int px = (int) (imageDimension * myApp.getResources().getDisplayMetrics().density);
		iv_pic.setLayoutParams(new LinearLayout.LayoutParams(px, px));
		String imgPath = subs.getPicDirectory(myApp) + b.getPicname();
		if (new File(imgPath).exists()) {
			iv_pic.setImageBitmap(BitmapFactory.decodeFile(imgPath));
		} else {
			// A recycled view keeps its earlier bitmap until this download ends, and keeps it if
			// the download fails.
			DownloadTask task = new DownloadTask(iv_pic, subs.getPicDirectory(myApp));
			task.execute(b.getPicname());
		}
		return view;
	}
}
