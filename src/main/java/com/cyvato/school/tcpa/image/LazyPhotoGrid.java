/*
 * Shows a grid of device media thumbnails (images here; LazyVideoGrid and LazyPhotoAndVideoGrid
 * choose other media through getMediaUris) with checkboxes and passes the chosen images' file paths
 * and sizes to ResourceList.ma for upload. On create, a LoadImage task queries MediaStore on a
 * pool thread and fills four parallel arrays of one length: thumbnails, arrPath, arrSize and
 * thumbnailsselection. Its onPostExecute then installs an ImageAdapter that reads those arrays by
 * grid position, and checkbox taps flip entries in thumbnailsselection. The select button shows a
 * progress dialog and starts a worker thread that copies the selected entries into items and paths
 * and finishes the activity. That thread then posts to myThreadHandler, which dismisses the dialog
 * and hands both lists on, on the main thread.
 */
package com.cyvato.school.tcpa.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.cyvato.school.tcpa.R;
import com.cyvato.school.tcpa.ResourceList;
import com.cyvato.school.tcpa.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Started by ResourceList's upload dialog with ACTION_GET_CONTENT and an explicit class.
 */
public class LazyPhotoGrid extends Activity {

	private static final String tag = "LazyPhotoGrid";

	/**
	 * Row count from the media query, returned by ImageAdapter.getCount; it is set before the
	 * adapter exists, so the grid only ever sees a fully filled set of arrays.
	 */
	private int count = 0;

	private Bitmap[] thumbnails;
	/**
	 * Parallel to thumbnails, arrPath and arrSize by cursor position; true marks a picked image.
	 */
	private boolean[] thumbnailsselection;

	private String[] arrPath;
	private Integer[] arrSize;

	private ImageAdapter imageAdapter;

	private GridView imagegrid = null;
	private Button selectBtn = null;
	private List<String> items = new ArrayList<String>();
	/**
	 * Despite its name, this list receives each picked image's size as a decimal string, in the
	 * same order as the paths added to items.
	 */
	private List<String> paths = new ArrayList<String>();
	private ProgressDialog progressDialog = null;

	ArrayList<HashMap<String, String>> pairs;

	Bundle bundle;

	String location;

	/**
	 * An AsyncTask can run only once, and this instance is started only from onCreate.
	 */
	LoadImage task = new LoadImage();

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_grid);
		ViewManager.register(this);
		bundle = getIntent().getExtras();

		findviews();
		setlistener();
		// The pool executor lets the query run beside other tasks; the string argument is not read
		// by doInBackground.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	// for loading image
	private ProgressDialog waitDialog = null;

	class LoadImage extends AsyncTask<String, String, String> {

		ContentResolver mContentResolver;

		@Override
		protected void onPreExecute() {
			mContentResolver = LazyPhotoGrid.this.getContentResolver();
			// The final true makes the dialog cancelable by the user, which dismisses it without
			// stopping the task.
			waitDialog = ProgressDialog.show(LazyPhotoGrid.this, "", getResources().getString(R.string.msg_progress_loading), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {

			// The columns and orderBy fields are instance initializers, so they are set before
			// this runs; rows come sorted by _ID ascending, one media table after another.
			Uri[] uris = getMediaUris();
			Cursor[] cursors = new Cursor[uris.length];
			int amount = 0;
			for (int u = 0; u < uris.length; u++) {
				cursors[u] = mContentResolver.query(uris[u], columns, null, null, orderBy);
				amount += cursors[u].getCount();
			}
			count = amount;

			thumbnails = new Bitmap[amount];
			arrPath = new String[amount];
			arrSize = new Integer[amount];
			thumbnailsselection = new boolean[amount];

			int i = 0;
			for (int u = 0; u < uris.length; u++) {
				Cursor cursor = cursors[u];
				boolean isVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uris[u]);
				int image_column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				for (int c = 0; c < cursor.getCount(); c++, i++) {
					// Row c of each cursor becomes the next index i in every array, which is what
					// keeps them parallel.
					cursor.moveToPosition(c);
					int id = cursor.getInt(image_column_index);
					int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					int sizeCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);

					// MICRO_KIND asks for the smallest thumbnail the provider offers.
					thumbnails[i] = isVideo
							? MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null)
							: MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					arrPath[i] = cursor.getString(dataColumnIndex);
					arrSize[i] = cursor.getInt(sizeCol);
				}
				cursor.close();
			}

			Log.v(tag, "amount = " + amount);

			return null;
		}

		@Override
		public void onPostExecute(String reuslt) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			setAdapter();
		}

	}

	/**
	 * The MediaStore tables listed, in order. The data, id and size columns have the same names
	 * in the image and video tables.
	 */
	protected Uri[] getMediaUris() {
		return new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
	}

	private void setAdapter() {
		imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(imageAdapter);
	}

	/**
	 * Caches one cell's child views in the cell's tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
		int id;
	}

	final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE };
	final String orderBy = MediaStore.Images.Media._ID;

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return count;
		}

		public Object getItem(final int position) {
			return position;
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				v = mInflater.inflate(R.layout.picture_griditem, null);
				holder.imageview = (ImageView) v.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) v.findViewById(R.id.itemCheckBox);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// The position is stored as the view id so the shared click listener can recover the
			// array index; it is reset on every bind because recycled cells move to new positions.
			holder.checkbox.setId(position);
			holder.imageview.setId(position);

			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					// The array, not the box's own toggle, decides the new state: if entry 4 is
					// false, the tap sets it true and checks the box.
					if (thumbnailsselection[id]) {
						cb.setChecked(false);
						thumbnailsselection[id] = false;
					} else {
						cb.setChecked(true);
						thumbnailsselection[id] = true;
					}
				}
			});
			holder.imageview.setImageBitmap(thumbnails[position]);
			// Restoring the check from the array stops a recycled cell from showing the previous
			// cell's state.
			holder.checkbox.setChecked(thumbnailsselection[position]);
			holder.id = position;
			return v;
		}
	}

	private void findviews() {
		imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		selectBtn = (Button) findViewById(R.id.selectBtn);
	}

	private void setlistener() {
		selectBtn.setOnClickListener(selecteBtnClick);
	}

	private View.OnClickListener selecteBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog is attached to ResourceList.ma's context rather than this activity, and
			// the final false makes it non-cancelable.
			progressDialog = ProgressDialog.show(ResourceList.ma, ResourceList.ma.getString(R.string.msg_progress_loading), ResourceList.ma
					.getString(R.string.msg_progress_login), true, false);
			new Thread(new Runnable() {
				public void run() {
					Record_Picfile();
					try {
						ViewManager.unRegister(LazyPhotoGrid.this);
						LazyPhotoGrid.this.finish();
						// Waits one second before signalling the main thread.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The handler was built on the main thread during construction, so
					// handleMessage runs there.
					myThreadHandler.sendEmptyMessage(0);
				}
			}).start();

		}
	};

	/**
	 * Appends, in index order, the path and size of every selected image; with selection [false,
	 * true, true], items gains arrPath[1] and arrPath[2]. The lists are never cleared, so a second
	 * run appends again.
	 */
	private void Record_Picfile() {

		int len = thumbnailsselection == null ? 0 : thumbnailsselection.length;
		int cnt = 0;
		pairs = new ArrayList<HashMap<String, String>>();
		location = getIntent().getStringExtra("location");

		for (int i = 0; i < len; i++) {
			if (thumbnailsselection[i]) {
				cnt++;
				items.add(arrPath[i]);
				paths.add(String.valueOf(arrSize[i]));
				String s = arrPath[i];
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption stops the load when the screen is destroyed.
		task.cancel(true);
	}

	private Handler myThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			// The same items and paths lists filled by Record_Picfile are passed on.
			ResourceList.ma.PicturesUpload1(items, paths);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
}
