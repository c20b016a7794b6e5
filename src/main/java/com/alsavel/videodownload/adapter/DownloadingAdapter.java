/*
 * Backs a list of downloads that are still in progress. Each row shows a thumbnail, a title, a
 * video badge and a delete button, and the delete button opens a confirmation dialog. On OK, the
 * adapter asks the system DownloadManager whether the download is pending, running or paused. If
 * it is, the adapter removes the download from DownloadManager and passes the same id to the
 * RecentFragment given at construction. The DownloadItem list is held by reference, so the caller
 * owns it.
 */
package com.alsavel.videodownload.adapter;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alsavel.videodownload.R;
import com.alsavel.videodownload.download.RecentFragment;
import com.alsavel.videodownload.model.DownloadItem;

import java.util.ArrayList;

public class DownloadingAdapter extends BaseAdapter {

	/**
	 * Shared with the caller, not copied. It may be null, in which case getCount reports zero
	 * rows.
	 */
	private ArrayList<DownloadItem> downloads;
	private LayoutInflater inflater;
	/**
	 * Gets the cancelled download id after the DownloadManager removal. It may be null, and then
	 * nothing is told.
	 */
	private RecentFragment listener;

	private Context context;

	public DownloadingAdapter(Context context, ArrayList<DownloadItem> downloads, RecentFragment fragment) {
		this.context = context;
		this.downloads = downloads;
		this.listener = fragment;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Returns true only if DownloadManager reports at least one entry removed. A null context or
	 * an id of zero or less returns false without calling the service.
	 */
	private boolean removeDownload(long downloadId) {
		if (context == null || downloadId <= 0) {
			return false;
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		int deleted = downloadManager.remove(downloadId);
		return (deleted > 0);
	}

	// True while the download manager reports the download as pending, running or paused.
	private boolean isDownloadInProgress(long downloadId) {

		boolean inProgress = false;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = downloadManager.query(query);

		// An empty cursor means DownloadManager has no such id, so the result stays false. The
		// cursor is closed on both branches.
		if (cursor.moveToFirst() ) {
			if (cursor.getCount() > 0) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
						|| status == DownloadManager.STATUS_PAUSED) {
					inProgress = true;
				}
			}
			cursor.close();
		}else {
			cursor.close();
		}
		return inProgress;
	}

	public DownloadItem getDownload(int position) {
		return downloads == null ? null : downloads.get(position);
	}

	/**
	 * The item is captured when the dialog is built, so OK acts on that item even if positions
	 * shift before it is tapped.
	 */
	public void confirmCancel(final int position){
		final DownloadItem item = downloads.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title;
		String text;
		if(downloads.get(position).isVideo()) {
			text = "Are you sure to cancel downloading this Video?";

		}else{
			text = "Are you sure to cancel downloading this Image?";
		}
		title = "CANCEL DOWNLOAD";

		builder.setTitle(title);
		builder.setMessage(text)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(item!=null){
							// A download that has already finished or failed passes none of the
							// three in-progress states, so OK then does nothing.
							if(isDownloadInProgress(item.getDownloadId())){

								removeDownload(item.getDownloadId());
								// The fragment is told after the system removal, whether or not
								// that removal succeeded.
								if(listener!=null){
									listener.removeDownload(item.getDownloadId());
								}



							}
						}

					}
				});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public int getCount() {
		return downloads == null ? 0 : downloads.size();
	}

	@Override
	public Object getItem(int position) {
		return getDownload(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated once and its child views are cached in a ViewHolder tag. Recycled
		// rows fetch that holder instead of looking the views up again.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_downloading, null);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivThumnail);
			holder.fileName = (TextView) convertView.findViewById(R.id.tvFileName);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btnDelete);
			holder.videoIcon = (ImageView) convertView.findViewById(R.id.is_video_icon);
			convertView.setTag(holder);


		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DownloadItem item = downloads.get(position);
		ImageView thumbnail = holder.thumbnail;
		TextView fileName = holder.fileName;
		if(item != null) {
			// Clearing first stops a recycled row from showing the previous item's image while
			// Glide loads.
			thumbnail.setImageBitmap(null);
			// A video with no path yet gets the default drawable. Every other item is loaded from
			// its path.
			if(item.isVideo() && item.getPath()== null) {
				thumbnail.setImageResource(R.drawable.default_video);
			}else{
				Glide.with(context).load(item.getPath()).centerCrop().crossFade().into(thumbnail);
			}
			fileName.setText(item.getTitle());
			if(item.isVideo()){
				holder.videoIcon.setVisibility(View.VISIBLE);
			}else{
				holder.videoIcon.setVisibility(View.GONE);
			}
		}
		// The listener is replaced on every bind, so a recycled row cancels its current position
		// and not the one it was built for.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmCancel(position);

			}
		});

		return convertView;
	}
	class ViewHolder {
		ImageView thumbnail;
		TextView fileName;
		ImageButton deleteButton;
		ImageView videoIcon;
	}
}
