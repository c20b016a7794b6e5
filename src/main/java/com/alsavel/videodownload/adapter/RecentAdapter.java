/*
 * Backs a grid or list of downloads saved as local files. Each row shows a square thumbnail that
 * Glide loads from the file path, a title, a play badge for videos, and open, share and delete
 * buttons. Open and share hand the file to other apps through ACTION_VIEW and ACTION_SEND intents.
 * Delete asks for confirmation, removes the file from disk, drops the item from the shared list,
 * redraws the rows and then notifies the media scanner.
 */
package com.alsavel.videodownload.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alsavel.videodownload.R;
import com.alsavel.videodownload.config.Constants;
import com.alsavel.videodownload.model.DownloadItem;

import java.io.File;
import java.util.ArrayList;

public class RecentAdapter extends BaseAdapter {
	/**
	 * Edge length in pixels of the square thumbnail container. It is applied to a row only when
	 * that row is inflated.
	 */
	private int thumbnailSize;
	private ArrayList<DownloadItem> downloads;
	private LayoutInflater inflater;

	private Context context;
	private final int itemWidth;
	private final int itemHeight;

	public RecentAdapter(Context context, ArrayList<DownloadItem> downloads, int thumbnailSize) {
		this.context = context;
		this.downloads = downloads;
		this.thumbnailSize = thumbnailSize;
		float density = context.getResources().getDisplayMetrics().density;
		this.itemWidth = thumbnailSize;
		// The row is the thumbnail square plus 40 dp converted to pixels by screen density. For
		// example, thumbnailSize 300 at density 2.0 gives 300 + 80 = 380 px.
		this.itemHeight = thumbnailSize + (int) (40 * density);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public DownloadItem getDownload(int position) {
		return downloads == null ? null : downloads.get(position);
	}
	/**
	 * The item is captured when the dialog is built, so OK deletes that item even if positions
	 * shift before it is tapped.
	 */
	public void confirmDelete(final int position){
        final DownloadItem item = downloads.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title;
        String text;
        if(downloads.get(position).isVideo()) {
            text = "Are you sure to delete this Video?";
            title = "DELETE VIDEO";

        }else{
            text = "Are you sure to delete this Image?";
            title = "DELETE IMAGE";
        }
        builder.setTitle(title);
        builder.setMessage(text)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(item!=null){
                            File f = new File(item.getPath());

                            // If File.delete returns false, the file stays on disk, no toast
                            // appears and the list is left unchanged.
                            boolean deleted = f.delete();
                            if(deleted && item!=null){
								Toast toast = Toast.makeText(context, "SUCCESSFULLY DELETED", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								// Removes the same object from the caller's list, then
								// notifyDataSetChanged redraws the rows so the entry disappears.
								downloads.remove(item);
								notifyDataSetChanged();
								// On KitKat and later only the deleted file is sent to the
								// scanner. Earlier versions send a media-mounted broadcast for the
								// whole external storage directory.
								if(Constants.hasKitKat){
									context.sendBroadcast(
											new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f))
									);
								}else{

									context.sendBroadcast(
											new Intent(Intent.ACTION_MEDIA_MOUNTED,
													Uri.parse("file://" + Constants.externalStorageDir))
									);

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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is sized to thumbnailSize and to the fixed row size, and its views are cached
		// in a ViewHolder tag. Recycled rows keep that size and reuse the holder.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_recent_download, null);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivThumnail);
			holder.fileName = (TextView) convertView.findViewById(R.id.tvFileName);
			holder.openButton = (ImageButton) convertView.findViewById(R.id.btnOpen);
			holder.shareButton = (ImageButton) convertView.findViewById(R.id.btnShare);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btnDelete);
			holder.playIcon = (ImageView) convertView.findViewById(R.id.ic_play);
			RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.image_container);
			RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams)container.getLayoutParams();
			layoutParams.width = thumbnailSize;
			layoutParams.height = thumbnailSize;
			container.setLayoutParams(layoutParams);
			holder.container = container;
			// The row was inflated without a parent, so its size is set here as
			// AbsListView.LayoutParams, the type a list or grid parent expects.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			convertView.setTag(holder);


		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DownloadItem item = downloads.get(position);
		ImageView thumbnail = holder.thumbnail;
		TextView fileName = holder.fileName;
		if(item != null) {
			// Cleared first so a recycled row does not show the previous image while Glide loads.
			// The stored path is a plain file path, so the file scheme is prefixed.
			thumbnail.setImageBitmap(null);
            Glide.with(context)
                    .load("file://"+item.getPath())
                    .centerCrop().crossFade()
                    .into(thumbnail);

			fileName.setText(item.getTitle());
            if(item.isVideo()){
                holder.playIcon.setVisibility(View.VISIBLE);
            }else{
				holder.playIcon.setVisibility(View.GONE);
			}
		}
		ImageButton openButton = holder.openButton;
		ImageButton shareButton = holder.shareButton;
		ImageButton deleteButton = holder.deleteButton;
		// One listener serves both the open button and the thumbnail. The MIME type depends only
		// on isVideo, so every video is offered as video/mp4 and every image as image/jpeg,
		// whatever the extension.
		View.OnClickListener openBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
                if(item.isVideo()){
                    webIntent.setDataAndType(Uri.fromFile(new File(item.getPath())), "video/mp4");
                }else{
                    webIntent.setDataAndType(Uri.fromFile(new File(item.getPath())), "image/jpeg");
                }
				context.startActivity(webIntent);

			}
		};
		openButton.setOnClickListener(openBtnListener);
		thumbnail.setOnClickListener(openBtnListener);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                if(item.isVideo()){
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getPath())));
                }else{
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getPath())));
                }
				// The chooser lets the user pick the receiving app, using the same two MIME types
				// as open.
				context.startActivity(Intent.createChooser(sendIntent, "Share via"));
			}
		});
		// The listener is set on every bind, so a recycled row deletes its current position.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                confirmDelete(position);
			}
		});

		return convertView;
	}
	class ViewHolder {
		ImageView thumbnail;
		TextView fileName;
		ImageButton openButton, shareButton, deleteButton;
		RelativeLayout container;
        ImageView playIcon;
	}

}
