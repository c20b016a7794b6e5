/*
 * Lets the user pick a folder, a file name and, for videos, one format from a list of name/URL
 * pairs, then sends the path, the final file name and the chosen URL to a DownloadListener.
 * onCreate binds the views, and show(boolean, ...) uses them, so it needs onCreate to have run
 * first; it fills the fields but does not itself display the dialog. For videos, picking a format
 * runs updateExtension, which changes videoExtension and the name hint. On confirm, an empty name
 * takes the hint, and the dialog then closes.
 */
package com.alsavel.videodownload.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsavel.videodownload.R;
import com.alsavel.videodownload.config.Constants;
import com.alsavel.videodownload.model.Pair;
import com.alsavel.videodownload.network.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DownloadDialog extends Dialog implements AdapterView.OnItemSelectedListener{
	private View spinnerLayout;
	private Spinner formatSpinner;
	private TextView titleView, nameLabelView;
	private EditText pathEdit, nameEdit;
	private Button confirmButton, cancelButton;
	private ArrayList<Pair> items;
	/**
	 * Set once per show call and reused by updateExtension, so every hint shown during one showing
	 * has the same stamp.
	 */
	private String timestamp;
	private boolean isVideo;
	private DownloadListener downloadListener;
	/**
	 * Not reset by show, so the hint set at the start of a video showing uses the last chosen
	 * format's extension until a new selection updates it.
	 */
	private String videoExtension;
	private String imageExtension;
	public void setDownloadListener(DownloadListener listener){
		this.downloadListener = listener;
	}
	public DownloadDialog(Context context) {
		super(context);
		videoExtension = "mp4";
		imageExtension = "jpg";
	}
	public void show(boolean isVideo, String url, ArrayList<Pair> urls){
		this.isVideo = isVideo;
		Date now = new Date();
        // Digits only, with no separators: month, day, year, hour on the 12-hour clock, minutes,
        // seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyhhmmss");
        timestamp = sdf.format(now);
        if(isVideo){
        	setTitle("Set Video Name & Format");
			spinnerLayout.setVisibility(View.VISIBLE);
			nameEdit.setHint("video-" + timestamp + "." + videoExtension);
        	// Runs after the spinner is made visible, so an empty or null list can still hide it
        	// again.
        	setItems(urls);
        	nameLabelView.setText("Video Name");
			pathEdit.setText(Constants.externalStorageDir + "/VideoDownloader/Videos");
			// Clearing the text lets the hint show, and the confirm handler uses that hint as the
			// name.
			nameEdit.setText("");
        }else{
        	// With no items, the confirm handler passes a null media URL for images.
        	items = null;
        	imageExtension = AppUtils.getFileExtension(url);
        	// An extension outside the known image list is replaced with jpg as well.
        	if(imageExtension == null || !Constants.imageExtensions.contains(imageExtension))
        		imageExtension = "jpg";
            setTitle("Set Image Name");
        	nameLabelView.setText("Image Name");
			pathEdit.setText(Constants.externalStorageDir + "/VideoDownloader/Images");
			nameEdit.setText("");
			nameEdit.setHint("image-" + timestamp + "." + imageExtension);
			spinnerLayout.setVisibility(View.GONE);
        }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android only accepts window features before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom);
		// A transparent window lets only the layout's own background show.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		spinnerLayout = findViewById(R.id.spinner_layout);
		formatSpinner = (Spinner)findViewById(R.id.video_spinner);
		titleView = (TextView)findViewById(R.id.dialog_title_tv);
		nameLabelView = (TextView)findViewById(R.id.dialog_name_tv);
		pathEdit = (EditText)findViewById(R.id.dialog_path_edt);
		nameEdit = (EditText)findViewById(R.id.dialog_name_edt);
		confirmButton = (Button)findViewById(R.id.dialog_bt_ok);
		cancelButton = (Button)findViewById(R.id.dialog_bt_cancel);
		formatSpinner.setOnItemSelectedListener(this);
        setCanceledOnTouchOutside(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(downloadListener != null){
					String downloadUrl = null;
					if(items != null && items.size() > 0){
						// Spinner positions match list indices because setItems builds the adapter
						// from this same list in the same order.
						downloadUrl = items.get(formatSpinner.getSelectedItemPosition()).url;
					}
					String filename = nameEdit.getText().toString();
					// An empty name falls back to the hint. For videos, show() sets a first hint and
					// updateExtension sets it for the chosen format.
					if(filename == null || filename.isEmpty()){
						filename = nameEdit.getHint().toString();
					}
					// If no extension is found, one is added, so a name of "clip" with mp4 chosen
					// becomes "clip.mp4".
					if(AppUtils.getFileExtension(filename) == null)
						filename += "." + (isVideo ? videoExtension : imageExtension);
					downloadListener.onDownload(pathEdit.getText().toString(), filename, downloadUrl);
				}
				// Closes whether or not a listener is set.
				dismiss();
			}
		});
	}
	/**
	 * Tries the URL's extension first, then the first known video extension that appears in the
	 * item name, then mp4. For example, if the URL yields none and the lowercased name "hd webm"
	 * contains a listed "webm", the result is webm.
	 */
	private void updateExtension(int position){
		if(items == null || items.isEmpty()) return;
		String itemName = items.get(position).name.toLowerCase();
		videoExtension = AppUtils.getFileExtension(items.get(position).url);
		if(videoExtension == null){
			for(int i = 0 ; i < Constants.videoExtensions.size(); i++){
				if(itemName.contains(Constants.videoExtensions.get(i))){
					videoExtension = Constants.videoExtensions.get(i);
					break;
				}
			}
		}
		// An extension taken from the URL is also checked against the known list.
		if(videoExtension == null || !Constants.videoExtensions.contains(videoExtension))
			videoExtension = "mp4";
		nameEdit.setHint("video-" + timestamp + "." + videoExtension);
	}
	private void setItems(ArrayList<Pair> urls){
		items = urls;
		// The empty or null list is still stored, so confirming later sends a null media URL.
		if(items == null || items.size() == 0){
			spinnerLayout.setVisibility(View.GONE);
			return;
		}
		String[] spinnerArray = new String[items.size()];
		for(int i = 0 ; i < items.size(); i++){
			spinnerArray[i] = items.get(i).name;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				R.layout.spinner_item,
				spinnerArray);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		formatSpinner.setAdapter(adapter);
		formatSpinner.setSelection(0);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		updateExtension(position);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		 // Selects the first format again so a format is always picked.
		 formatSpinner.setSelection(0);
	}
	/**
	 * The window has no standard title, so titles go to the layout's own title view.
	 */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}
	@Override
	public void setTitle(CharSequence title) {
		// A null title leaves the current text as it is.
		if(title != null)
			titleView.setText(title);
	}
	public interface DownloadListener{
		/**
		 * mediaUrl is null for images and for videos that have no format list.
		 */
		public void onDownload(String path, String filename, String mediaUrl);
	}
}
