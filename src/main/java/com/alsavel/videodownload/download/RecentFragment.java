/*
 * Shows finished downloads in a grid and active downloads in a list capped at three rows, and
 * reacts to the system DownloadManager completion broadcast. onCreate reads the rating preference
 * and registers the receiver, which stays registered until onDestroy; onCreateView builds both
 * adapters, picks the grid column count from the screen width, then fills the grid and syncs the
 * downloading section. On completion the receiver moves a successful file out of its ".temp/"
 * directory, shows a toast, may switch the activity page and offer a rating dialog, and after 500
 * ms removes the entry from downloads and reloads the grid.
 */
package com.alsavel.videodownload.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavel.videodownload.MainActivity;
import com.alsavel.videodownload.R;
import com.alsavel.videodownload.adapter.DownloadingAdapter;
import com.alsavel.videodownload.adapter.RecentAdapter;
import com.alsavel.videodownload.model.DownloadItem;
import com.alsavel.videodownload.network.AppUtils;
import com.alsavel.videodownload.views.RatingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecentFragment extends BaseFragment {

	/**
	 * The same list instance is handed to DownloadingAdapter, so removing an entry here changes
	 * what that adapter shows.
	 */
	public ArrayList<DownloadItem> downloads;
	private View downloadingLayout;
	private ListView downloadingList;
	private GridView recentGrid;
	private TextView downloadedLabel;
	private RecentAdapter recentAdapter;
	private ArrayList<DownloadItem> recentItems;
	/**
	 * Turned off after the rating has been offered once, and in onCreate when the stored "today"
	 * value equals the current date.
	 */
	private boolean canShowRating = true;

	/**
	 * Refills the existing list instead of replacing it, because RecentAdapter holds this
	 * instance; a null result from listDownloads leaves the grid empty. recentAdapter exists only
	 * after onCreateView, so this must not run earlier.
	 */
	private void refreshRecent() {
		if (recentItems != null) {
			recentItems.clear();
		} else
			recentItems = new ArrayList<DownloadItem>();
		ArrayList<DownloadItem> items = AppUtils.listDownloads();
		if (items != null) {
			recentItems.addAll(items);
		}
		recentAdapter.notifyDataSetChanged();
	}

	/**
	 * True only while attached, when canShowRating is set and the stored "show rating" value is 0
	 * or 1 (0 when absent); a stored 2, for example, gives false.
	 */
	public boolean shouldShowRating() {
		if (getActivity() != null) {
			SharedPreferences prefs = getActivity().getSharedPreferences("rating", Context.MODE_PRIVATE);
			int showRating = prefs.getInt("show rating", 0);
			return canShowRating && (showRating == 0 || showRating == 1);
		}
		return false;
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// A missing id extra gives 0, which removeDownload later ignores because it only
				// matches ids above 0.
				final long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				final Cursor cursor = ((DownloadManager) RecentFragment.this.context.getSystemService(Context.DOWNLOAD_SERVICE))
						.query(query);
				boolean success = false;
				// success stays false when no row is found or the status is not successful, so the
				// toast then reports a cancellation.
				if (cursor.moveToFirst()) {
					if (cursor.getCount() > 0) {
						int status = cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							success = true;
							String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

							// Move the finished file out of the hidden .temp directory
							if (file != null) {
								// Every ".temp/" segment is removed from the path, so
								// "a/.temp/b.mp4" becomes "a/b.mp4".
								String filenameDest = file.replace(".temp/", "");
								File src = new File(file);
								File dst = new File(filenameDest);
								// The destination directory is created first so the rename has
								// somewhere to put the file.
								if (!dst.getParentFile().exists())
									dst.getParentFile().mkdirs();
								src.renameTo(dst);
							}
						}
					}
				}
				cursor.close();

				// run a toast to show result
				Toast toast = success ? Toast.makeText(RecentFragment.this.context, "SUCCESSFULLY DOWNLOAD", Toast.LENGTH_SHORT)
						: Toast.makeText(RecentFragment.this.context, "CANCELED DOWNLOAD", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				if (success) {
					if (shouldShowRating()) {
						// Cleared before the dialog is scheduled so later completions in this
						// fragment instance do not offer the rating again.
						canShowRating = false;
						MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							// Switches the activity to page index 2 at once; the dialog follows 2
							// seconds later.
							activity.showPage(2, false);
						}
						// Any exception from building or showing the dialog, for example after the
						// fragment has detached, is only printed.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									RatingDialog dialog = new RatingDialog(getActivity());
									dialog.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 2000);
					}
				}
				// Runs after success and failure alike, so a cancelled download also leaves the
				// downloading list; exceptions from the delayed work are only printed.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							removeDownload(downloadId);
							refreshRecent();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 500);
			}
		}
	};

	/**
	 * Removes the first entry with a matching id, then shows or hides the downloading section
	 * depending on whether entries remain. The break is required: removing inside a for-each and
	 * continuing would throw ConcurrentModificationException. An id of 0 or less skips removal and
	 * only updates visibility. Needs the views and adapter created in onCreateView.
	 */
	public void removeDownload(long downloadId) {
		if (downloadId > 0 && downloads != null && downloads.size() > 0) {
			for (DownloadItem d : downloads) {
				if (d.getDownloadId() == downloadId) {
					downloads.remove(d);
					break;
				}
			}
		}
		if (downloads != null && downloads.size() > 0) {
			downloadedLabel.setVisibility(View.VISIBLE);
			downloadingLayout.setVisibility(View.VISIBLE);
			downloadingAdapter.notifyDataSetChanged();
			updateListHeight();
		} else {
			downloadingAdapter.notifyDataSetChanged();
			downloadedLabel.setVisibility(View.GONE);
			downloadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Cached height of one downloading row; 0 means not measured yet.
	 */
	int itemHeight = 0;
	private Context context;
	private DownloadingAdapter downloadingAdapter;

	// Shows at most three rows of the downloading list
	private void updateListHeight() {
		if (itemHeight == 0) {
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(downloadingList.getWidth(),
					View.MeasureSpec.UNSPECIFIED);
			View item = downloadingAdapter.getView(0, null, downloadingList);
			if (item != null) {
				try {
					item.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
					itemHeight = item.getMeasuredHeight();
				} catch (Exception e) {
					itemHeight = getResources().getDimensionPixelSize(R.dimen.item_height);
				}
			} else {
				itemHeight = getResources().getDimensionPixelSize(R.dimen.item_height);
			}
		}
		// Example with itemHeight 120: two rows give 240; five rows are capped at three, giving
		// 360.
		if(downloadingAdapter.getCount() < 4){
			downloadingList.getLayoutParams().height = (downloadingAdapter.getCount()) * itemHeight;	
		}else{
			downloadingList.getLayoutParams().height = 3 * itemHeight;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the receiver and for unregistering it in onDestroy, both of which use this same
		// context.
		context = getActivity();
		SharedPreferences prefs = context.getSharedPreferences("rating", Context.MODE_PRIVATE);
		String today = prefs.getString("today", null);
		if (today != null) {
			// Dates are compared as yyyyMMdd strings; if nothing is stored canShowRating stays
			// true.
			String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			canShowRating = !currentDate.equals(today);
		}
		recentItems = new ArrayList<DownloadItem>();
		downloads = new ArrayList<DownloadItem>();
		// Registered for the fragment's whole life, not only while its view exists, and
		// unregistered in onDestroy.
		context.registerReceiver(downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_recent, null);
		recentGrid = (GridView) v.findViewById(R.id.recent_list);
		downloadingList = (ListView) v.findViewById(R.id.list_downloading);
		downloadingLayout = v.findViewById(R.id.dowloading_layout);
		downloadedLabel = (TextView) v.findViewById(R.id.downloaded_tv);

		downloadingAdapter = new DownloadingAdapter(context, downloads, this);
		downloadingList.setAdapter(downloadingAdapter);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		// Width in dp is pixels divided by density: 1080 px at density 3.0 is 360 dp, giving 3
		// columns; 1600 px at 2.0 is 800 dp, giving 5.
		float scaleFactor = getActivity().getResources().getDisplayMetrics().density;
		float widthDp = screenWidth / scaleFactor;
		int numColumn = 3;
		if (scaleFactor > 0) {
			if (widthDp >= 600) {
				numColumn = 5;
			}
		}
		// Leaves numColumn+1 gaps of 8 px; for 1080 px and 3 columns, (1080 - 32) / 3 = 349 after
		// integer division.
		int width = (screenWidth - (numColumn + 1) * 8) / numColumn;
		recentAdapter = new RecentAdapter(context, recentItems, width);
		recentGrid.setAdapter(recentAdapter);
		recentGrid.setNumColumns(numColumn);

		refreshRecent();
		// Id 0 removes nothing and only sets the downloading section's visibility for the current
		// list.
		removeDownload(0);
		return v;
	}
}
