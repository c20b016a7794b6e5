/*
 * Runs a screen where the user types or pastes a media page URL, checks it in the background,
 * previews the result and queues image or video downloads. checkUrl compares the clock with the
 * "last_check" preference, then starts UrlCheckTask. The task cleans the URL, picks a fetch route
 * by host or file extension, and hands a ParseResult to onPostExecute, which stores it in
 * videoInfo and enables the matching save buttons. The save buttons set videoMode and open
 * optionsDialog, whose onDownload callback reads videoInfo and videoMode, queues the file with the
 * system DownloadManager and adds a row to the recent page after a delay. A one-shot layout
 * listener measures the preview image to size a native ad slot, filled by AdMob or Facebook
 * according to adType, while progressDialog is shared between the task and the Glide listener
 * callbacks that dismiss it.
 */
package com.alsavel.videodownload.download;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.alsavel.videodownload.MainActivity;
import com.alsavel.videodownload.R;
import com.alsavel.videodownload.config.Constants;
import com.alsavel.videodownload.model.DownloadItem;
import com.alsavel.videodownload.model.ParseResult;
import com.alsavel.videodownload.network.AdConfigClient;
import com.alsavel.videodownload.network.AppUtils;
import com.alsavel.videodownload.views.DownloadDialog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class DownloadFragment extends BaseFragment implements DownloadDialog.DownloadListener, TextWatcher, View.OnClickListener, RequestListener<String, GlideDrawable> {

    private View mainLayout;
    private EditText urlInput;
    private Button checkButton;
    private Button pasteButton;
    private Button saveImageButton;
    private Button saveVideoButton;
    private ImageView previewImage;
    private ImageView playIcon;
    private View errorLayout;
    private TextView noticeView;
    private TextView errorMessageView;

    /**
     * Created once in onCreate with this fragment as its listener, so the user's choice in the
     * dialog comes back through onDownload.
     */
    private DownloadDialog optionsDialog;
    private AdConfigClient videoFetcher;
    /**
     * Stays null until the first check or image load calls createProgressDialog; after that the
     * same non-cancelable dialog is reused and only its message changes.
     */
    private ProgressDialog progressDialog = null;

    private Context context;
    private SharedPreferences preferences;
    /**
     * Starts as an empty ParseResult so the save handlers have an object to read before any check
     * finishes; each finished check replaces it with the task's result, whatever that is.
     */
    private ParseResult videoInfo = new ParseResult();
    /**
     * Set by saveImage or saveVideo just before the dialog opens; onDownload reads it to choose
     * its branch and passes it on to enqueueDownload and the DownloadItem.
     */
    private boolean videoMode = false;
    /**
     * Recorded by showAdmobAd and showFacebookAd even when they return early because the size is
     * still 0, so the layout listener can repeat the request once the preview has been measured.
     */
    private MainActivity.AdType adType = MainActivity.AdType.UNDEFINE;
    /**
     * Holds a URL passed to setUrl while the input view does not exist yet; onCreateView copies it
     * into the field.
     */
    private String pendingUrl = null;
    /**
     * Pixel size taken from the preview image by the layout listener; both stay 0 until that
     * listener has run, and the ad methods treat 0 as "size not known".
     */
    private int adWidth;
    private int adHeight;
    private LinearLayout adContainer;
    private View adjustSizeView;
    /**
     * Counts global layout passes for the preview listener. It starts at 1, so the first pass
     * compares 1 <= 1, returns and leaves 2; the second pass compares 2 <= 1 and goes on to
     * measure.
     */
    private int layoutPassCount = 1;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * The check button is enabled only while the input holds text, and the error panel is hidden
     * on every edit, so a stale error never sits beside a changed URL.
     */
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        if (s.length() > 0) {
            checkButton.setEnabled(true);
        } else {
            checkButton.setEnabled(false);
        }
        errorLayout.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {
        // Taps on the view with id download_root only hide the keyboard. The other ids map one to
        // one onto the four buttons registered in onCreateView.
        switch (view.getId()) {
            case R.id.download_root:
                hideKeyboard();
                break;
            case R.id.download_btn_check_url:
                checkUrl();
                break;
            case R.id.download_btn_paste:
                // Paste link from clipboard
                pasteFromClipboard();
                break;
            case R.id.download_btn_save_imgage:
                // Show DownloadDialog for initiating download
                saveImage();
                break;
            case R.id.download_btn_save_video:
                // Show DownloadDialog for initiating download
                saveVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void refresh() {

    }

    private void showAdmobAd() {
        adType = MainActivity.AdType.ADMOB;
        // A zero width or height means the preview has not been laid out. adType is still set
        // above, so the layout listener calls this method again later.
        if (adWidth == 0 || adHeight == 0) {
            // Ad size is not known yet
            return;
        }

        // Clearing the container first means a repeated request replaces the previous ad instead
        // of stacking a second one below it.
        adContainer.removeAllViews();
        final NativeExpressAdView adView = new NativeExpressAdView(getActivity());

        // AdSize takes dp while the container takes pixels, so the size is converted here and the
        // pixel fields are kept for addView.
        int w = AppUtils.pxToDp(adWidth, getActivity());
        int h = AppUtils.pxToDp(adHeight, getActivity());
        // Example: a measured height of 180dp is raised to 250dp, and adHeight is recomputed in
        // pixels so the container view matches the larger ad size.
        if (h < 250) {
            // if height of bottom ads is too small set it to default height = 250dp
            h = 250;
            adHeight = AppUtils.dpToPx(250, getActivity());
        }
        adView.setAdSize(new AdSize(w, h));
        adView.setAdUnitId(AppUtils.getAdmobNativeId(useTestAdUnit()));
        adContainer.addView(adView, adWidth, adHeight);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void showFacebookAd() {
        adType = MainActivity.AdType.FACEBOOK;
        // Only the width is checked here, because the inflated ad_unit layout sets its own height.
        if (adWidth == 0) {
            // Ad size is not known yet
            return;
        }

        adContainer.removeAllViews();
        final NativeAd nativeAd = new NativeAd(getActivity(), AppUtils.getFacebookNativeId(useTestAdUnit()));
        // The ad view is only built once the ad has loaded. Errors and clicks are ignored, so a
        // failed load leaves the container empty after the removeAllViews above.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Create native UI using the ad metadata.
                RelativeLayout adUnit = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ad_unit, adContainer, false);
                // The layout is inflated without attaching it and then added explicitly, so it
                // takes its layout params from adContainer but joins it only at this point.
                adContainer.addView(adUnit);
                ImageView nativeAdIcon = (ImageView) adUnit.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) adUnit.findViewById(R.id.native_ad_title);
                TextView nativeAdBody = (TextView) adUnit.findViewById(R.id.native_ad_body);
                MediaView nativeAdMedia = (MediaView) adUnit.findViewById(R.id.native_ad_media);

                TextView sponsoredLabel = (TextView) adUnit.findViewById(R.id.native_ad_social_context);
                Button nativeAdCallToAction = (Button) adUnit.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                sponsoredLabel.setText(nativeAd.getAdSocialContext());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdBody.setText(nativeAd.getAdBody());

                // Download and display the ad icon.
                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                // Download and display the cover image.
                nativeAdMedia.setNativeAd(nativeAd);

                // Add adUnit to the view hierarchy
                adUnit.addView(new AdChoicesView(getActivity(), nativeAd, true), 0);

                // Registering the whole unit lets the SDK handle clicks and impressions across
                // every view inside it.
                nativeAd.registerViewForInteraction(adUnit);
            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        // Request an ad
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /**
     * When AppUtils.shouldShowAds is false, this always returns true. Otherwise nextInt(10) gives
     * 0 to 9, and 0 to 4 return true, so each result has an even chance. True requests the test
     * ad unit id, false the real one.
     */
    private boolean useTestAdUnit() {
        if (!AppUtils.shouldShowAds(getActivity())) {
            return true;
        }
        // Pick one of the two ad units with a 50% chance
        return new Random().nextInt(10) < 5;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the input field's window token, so the view must already exist; hideKeyboard is
        // only reached from click, touch and check paths that need it.
        imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
    }

    private void checkUrl() {
        // Hide on-screen keyboard
        errorLayout.setVisibility(View.INVISIBLE);
        hideKeyboard();
        // Get URL
        String url = urlInput.getText().toString();


        // getText().toString() does not return null here, so in practice only the empty-length
        // test can stop an empty input.
        if (url == null || url.length() == 0) {
            showError("URL Empty", "Please enter the URL!");
            return;
        }

        // Fetch video info from URL.
        if (AdConfigClient.isNetworkAvailable(context)) {
            // A missing "last_check" reads as 0, so the difference is huge and the first check
            // always passes. Example: a check stored 12 s ago gives 12000 < 30000 and shows the
            // dialog. The key is only written on task branches that contact a remote server.
            long sinceLastCheck = System.currentTimeMillis() - preferences.getLong("last_check", 0);
            if (sinceLastCheck < 30 * 1000) {
                // Need wait before checking again
                showTooFastDialog();
            } else {
                // An AsyncTask instance can execute only once, so each check builds a new task.
                new UrlCheckTask().execute(url);
            }
        } else {
            showError(ParseResult.getErrorTitle(ParseResult.ErrorType.CONNECT_FAIL),
                    ParseResult.getErrorHint(ParseResult.ErrorType.CONNECT_FAIL));
        }
    }

    private void showTooFastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Check URL too quickly");
        builder.setMessage("Slow down and enjoy the moment :-)");
        builder.setPositiveButton("OK", null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void pasteFromClipboard() {
        // Pasting starts a check straight away, so a paste is throttled and validated in the same
        // way as a tap on the check button.
        urlInput.setText(AppUtils.getClipboardText(context));
        checkUrl();
    }

    private void saveImage() {
        // Image mode sends the resolved image URL and no item list; onDownload later queues that
        // same URL.
        videoMode = false;
        optionsDialog.show();
        optionsDialog.show(false, videoInfo.getUrl(), null);
    }

    private void saveVideo() {
        // Video mode sends the item list and no image URL; the URL of the item the user picks
        // comes back as onDownload's url argument.
        videoMode = true;
        optionsDialog.show();
        optionsDialog.show(true, null, videoInfo.items);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize required references

        context = getActivity();

        optionsDialog = new DownloadDialog(context);
        optionsDialog.setDownloadListener(this);

        videoFetcher = new AdConfigClient();
        // A private preferences file named "Preferences" stores the "last_check" time used for
        // throttling.
        preferences = context.getSharedPreferences(
                "Preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onDownload(String type, final String title, final String url) {

        // context is only assigned in onCreate. Until then every download request is refused with
        // a toast.
        if (context == null) {
            Toast.makeText(getActivity(), "An error has occurred, Please try again", Toast.LENGTH_LONG).show();
            return;
        }
        if (videoMode) {
            // Initiate Video download
            String fileName = (title == null || title.length() == 0) ? "video" : title;


            if (videoInfo.isResolved() && videoInfo.hasItems()) {
                final long downloadId = AppUtils.enqueueDownload(context, url, fileName, videoMode);
                // enqueueDownload signals failure with -1. In that case a toast is shown and
                // neither the ad nor the recent row is triggered.
                if (downloadId == -1) {
                    Toast.makeText(context, "An error has occurred, Please try again", Toast.LENGTH_LONG).show();
                    return;
                }

                final MainActivity act = (MainActivity) getActivity();
                // The activity is asked for an ad only after a download has been queued.
                act.showAdIfDue();

                // getThirdPage can return null, and then the download is still queued but no
                // recent row is added.
                final RecentFragment recent = act.getThirdPage();

                if (recent != null) {
                    // Postpone adding item
                    // The download row is read 500 ms later. If the query finds no row, nothing is
                    // added to the recent list. Any exception is only logged.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                DownloadManager manager = (DownloadManager) context.getSystemService
                                        (Context.DOWNLOAD_SERVICE);
                                Cursor cursor = manager.query(query);

                                // The id filter matches at most one row, and moveToFirst returns
                                // false on an empty cursor, so nothing is added then.
                                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                                    // Add item to recent fragment
                                    String titleName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                    if (titleName == null || titleName.isEmpty()) {
                                        titleName = fileName;
                                    }
                                    // The row stores videoInfo.getUrl() and the current time, not
                                    // the url argument that was queued.
                                    DownloadItem item = new DownloadItem(System.currentTimeMillis(),
                                            titleName,
                                            videoInfo.getUrl(),
                                            videoMode);
                                    item.setDownloadId(downloadId);
                                    if (recent.downloads != null) {
                                        // Inserting at index 0 keeps the newest download first. A
                                        // null list is created on first use.
                                        recent.downloads.add(0, item);
                                    } else {
                                        recent.downloads = new ArrayList<>();
                                        recent.downloads.add(item);
                                    }
                                    recent.removeDownload(0L);
                                }
                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 500);
                }
            }

        } else {
            // Initiate Image download
            String fileName = (title == null || title.length() == 0) ? "image" : title;


            if (videoInfo.isResolved() && videoInfo.hasUrl()) {
                // Queues the resolved image URL from videoInfo, whatever url the dialog passed in.
                final long downloadId = AppUtils.enqueueDownload(context, videoInfo.getUrl(), fileName, videoMode);
                if (downloadId == -1) {
                    Toast.makeText(context, "An error has occurred, Please try again", Toast.LENGTH_LONG).show();
                    return;
                }
                final MainActivity act = (MainActivity) getActivity();
                act.showAdIfDue();

                final RecentFragment recent = act.getThirdPage();

                if (recent != null) {
                    // Postpone adding item
                    // This follows the same delayed lookup as the video branch, for the queued
                    // image.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                DownloadManager manager = (DownloadManager) context.getSystemService
                                        (Context.DOWNLOAD_SERVICE);
                                Cursor cursor = manager.query(query);

                                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                                    // Add item to recent fragment
                                    String titleName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                    if (titleName == null || titleName.isEmpty()) {
                                        titleName = fileName;
                                    }
                                    DownloadItem item = new DownloadItem(System.currentTimeMillis(),
                                            titleName,
                                            videoInfo.getUrl(),
                                            videoMode);

                                    item.setDownloadId(downloadId);
                                    if (recent.downloads != null) {
                                        recent.downloads.add(0, item);
                                    } else {
                                        recent.downloads = new ArrayList<>();
                                        recent.downloads.add(item);
                                    }
                                    recent.removeDownload(0L);
                                }
                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 500);
                }
            }
        }
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(context);
        // Non-cancelable so the user cannot dismiss the dialog by hand. It is dismissed only by
        // the task and the Glide callbacks.
        progressDialog.setCancelable(false);
    }

    private void showError(String title, String message) {
        // The preview is cleared so an old image does not stay next to a new error.
        previewImage.setImageBitmap(null);
        errorLayout.setVisibility(View.VISIBLE);
        noticeView.setText(title);
        errorMessageView.setText(message);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, null);

        adjustSizeView = v.findViewById(R.id.adjust_size);

        urlInput = (EditText) v.findViewById(R.id.download_tv_input);
        // Applies a URL given to setUrl before this view existed. The text watcher is added
        // further down, so this setText does not reach onTextChanged.
        if (pendingUrl != null) {
            urlInput.setText(pendingUrl);
        }
        checkButton = (Button) v.findViewById(R.id.download_btn_check_url);
        pasteButton = (Button) v.findViewById(R.id.download_btn_paste);
        saveImageButton = (Button) v.findViewById(R.id.download_btn_save_imgage);
        saveVideoButton = (Button) v.findViewById(R.id.download_btn_save_video);
        previewImage = (ImageView) v.findViewById(R.id.dowload_imv);
        playIcon = (ImageView) v.findViewById(R.id.download_imv_play);
        errorLayout = v.findViewById(R.id.error_layout);
        noticeView = (TextView) v.findViewById(R.id.download_tv_notice);
        errorMessageView = (TextView) v.findViewById(R.id.download_tv_message);
        mainLayout = v.findViewById(R.id.download_layout_main);
        mainLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so normal touch handling of the
                // layout goes on after the keyboard is hidden.
                return false;
            }
        });

        // Register click listeners for buttons
        v.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        saveImageButton.setOnClickListener(this);
        saveVideoButton.setOnClickListener(this);
        urlInput.addTextChangedListener(this);

        adContainer = (LinearLayout) v.findViewById(R.id.native_ad_container);
        ViewTreeObserver adViewTreeObserver = previewImage.getViewTreeObserver();
        // Listeners can only be added to an observer that is still alive.
        if (adViewTreeObserver.isAlive()) {
            adViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if ( layoutPassCount++ <= 1 ) {
                        return;
                    }
                    // removeOnGlobalLayoutListener exists from API 16. Older versions only have
                    // the older removeGlobalOnLayoutListener name, so the flag picks the right
                    // call.
                    if (Constants.hasJellyBean) {
                        previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        previewImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Measuring stops after this pass because the listener has just been removed,
                    // so the ad size is fixed at these values.
                    adWidth = previewImage.getWidth();
                    adHeight = previewImage.getHeight();

                    // A taller-than-wide preview is cut to a square, and adjustSizeView shrinks by
                    // the height removed. Example: 600x800 px gives an excess of 200,
                    // adjustSizeView loses 200 px, and the preview and ad container both become
                    // 600x600.
                    if (adHeight > adWidth) {
                        ViewGroup.LayoutParams adjustSizeParams = adjustSizeView.getLayoutParams();
                        adjustSizeParams.height = adjustSizeView.getHeight() - (adHeight - adWidth);
                        adjustSizeView.setLayoutParams(adjustSizeParams);

                        adHeight = adWidth;

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adWidth);
                        previewImage.setLayoutParams(params);
                        adContainer.setLayoutParams(params);
                        // The parent is asked to lay out again so the new sizes of the preview and
                        // ad container take effect.
                        previewImage.getParent().requestLayout();
                    }

                    // Repeats an ad request that showAd recorded while the size was still 0. Any
                    // exception is only logged so layout goes on.
                    if (adType != MainActivity.AdType.DISABLE && adType != MainActivity.AdType.UNDEFINE) {
                        // Request an ad
                        try {
                            showAd(adType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        return v;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        // Glide reports a failed preview load here. The check's progress dialog is closed and the
        // error panel replaces the preview.
        if (progressDialog != null) {
            // Close progress dialog
            progressDialog.dismiss();
        }
        previewImage.setImageBitmap(null);
        errorLayout.setVisibility(View.VISIBLE);

        showError("Load Preview Image Failed", "Please try again.");
        playIcon.setVisibility(View.INVISIBLE);
        // Returning false lets Glide go on with its own failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                     boolean isFromMemoryCache, boolean isFirstResource) {
        if (progressDialog != null) {
            // Close progress dialog
            progressDialog.dismiss();
        }
        // Returning false lets Glide put the drawable into previewImage itself; this callback only
        // closes the dialog.
        return false;
    }

    public void showAd(MainActivity.AdType adType) {
        // Only ADMOB and FACEBOOK start a request; any other value is ignored. The parameter
        // shadows the field, which the called methods set themselves.
        if (adType == MainActivity.AdType.ADMOB) {
            showAdmobAd();
        } else if (adType == MainActivity.AdType.FACEBOOK) {
            showFacebookAd();
        }
    }

    public void setUrl(String url) {
        // Before onCreateView the input does not exist, so the URL is kept in pendingUrl and
        // applied when the view is built.
        if (urlInput != null) {
            urlInput.setText(url);
        } else {
            pendingUrl = url;
        }
    }

    /**
     * Background task that checks the entered URL and fetches the media info.
     * Dailymotion links are converted to the embed URL before fetching.
     */
    private class UrlCheckTask extends AsyncTask<String, Boolean, ParseResult> {

        /**
         * Set only once the URL passes the pattern check, and read by onPostExecute to choose
         * host-specific error text for UNSUPPORT_URL results.
         */
        private String checkedUrl;

        // Fetch info from URL
        @Override
        protected ParseResult doInBackground(String... strings) {
            String url = strings[0];
            if (!TextUtils.isEmpty(url)) {
                url = url.trim().replaceAll("(\n|\r|\r\n|\"|')", "");
            } else {
                url = null;
            }
            // Empty or malformed input returns an INVALID_URL result at once, before checkedUrl is
            // set and before any network use.
            if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
                ParseResult result = new ParseResult();
                result.setResolved(false);
                result.setErrorType(ParseResult.ErrorType.INVALID_URL);
                return result;
            }

            checkedUrl = url;

            if (!URLUtil.isValidUrl(url)) {
                ParseResult result = new ParseResult();
                result.setErrorType(ParseResult.ErrorType.INVALID_URL);
                return result;
            } else {
                if (url.indexOf("dailymotion.com") != -1) {
                    // The video id is the last path segment cut at its first underscore. Example:
                    // x7abc_some-title gives x7abc. A leading underscore (index 0) leaves the
                    // segment unchanged.
                    String[] urlFragments = url.split("/");
                    if (urlFragments != null && urlFragments.length > 0) {
                        String id = urlFragments[urlFragments.length - 1];
                        int indexSepa = id.indexOf("_");
                        if (indexSepa > 0) {
                            id = id.substring(0, indexSepa);
                        }

                        String embedUrl = "http://www.dailymotion.com/embed/video/" + id;
                        String pageBody = videoFetcher.fetchPageBody(embedUrl);
                        if (pageBody != null) {
                            try {
                                // The cooldown time is stored once the page body has arrived,
                                // before the link server answers, so it applies even if that
                                // request fails.
                                preferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
                                // The page body is sent to the link server as UTF-8 Base64 with
                                // NO_WRAP, so it travels as one line.
                                pageBody = Base64.encodeToString(pageBody.getBytes("UTF-8"), Base64.NO_WRAP);
                                return videoFetcher.fetchVideoLinks(AppUtils.getPrimaryLinkServerUrl(), embedUrl, pageBody);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached when the embed page could not be fetched or the encoding failed; the
                    // result is then reported as unsupported.
                    ParseResult result = new ParseResult();
                    result.setErrorType(ParseResult.ErrorType.UNSUPPORT_URL);
                    return result;
                } else {
                    // Fetch html from youtube site
                    if (url.contains("youtube.com") || url.contains("youtu.be")) {
                        // If this fetch returns null or the encoding fails, control falls through
                        // to the extension test and the general server path below.
                        String pageBody = videoFetcher.fetchPageWithHeaders(url);
                        if (pageBody != null) {
                            try {
                                preferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
                                pageBody = Base64.encodeToString(pageBody.getBytes("UTF-8"), Base64.NO_WRAP);
                                return videoFetcher.fetchVideoLinks(AppUtils.getPrimaryLinkServerUrl(), url, pageBody);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String ext = AppUtils.getFileExtension(url);
                    // A URL whose extension is in either known list is checked directly as an
                    // image or video link, and this route does not write "last_check".
                    if (ext != null && (Constants.imageExtensions.contains(ext) || Constants.videoExtensions.contains(ext))) {
                        // If we can determine the url type, just add link to result
                        return videoFetcher.checkUrl(url, Constants.videoExtensions.contains(ext), ext);
                    } else {
                        // Others
                        // First check on Server1. If not found, check on Server2
                        preferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
                        // Links of any other kind go to the primary link server with no page body.
                        ParseResult data1 = videoFetcher.fetchVideoLinks(AppUtils.getPrimaryLinkServerUrl(), url, null);
                        if (!data1.isResolved()) {
                            // If video is not resolved
                            if (data1.getErrorType() == ParseResult.ErrorType.UNSUPPORT_URL) {
                                // Check supported sites
                                try {
                                    URL site = new URL(url);
                                    String domain = site.getHost();
                                    if (domain != null) {
                                        boolean present = false;
                                        // Check in known domains
                                        for (int i = 0; i < Constants.supportedSites.size(); i++) {
                                            // Matching is by substring, so a host such as
                                            // m.example.com matches an entry example.com.
                                            if (domain.contains(Constants.supportedSites.get(i))) {
                                                // Found
                                                present = true;
                                                break;
                                            }
                                        }
                                        // Tells the UI thread to change the progress text. This
                                        // runs for every host that parses, whether or not the
                                        // fallback request follows.
                                        publishProgress(true);
                                        // A host missing from the list is retried on the fallback
                                        // server, whose answer replaces data1. A listed host keeps
                                        // the primary server's answer.
                                        if (!present) {
                                            // Likely with new domain, fetch directly from server
                                            data1 = videoFetcher.fetchVideoLinks(AppUtils.getFallbackLinkServerUrl(), url, null);
                                        }
                                    }
                                } catch (MalformedURLException e) {
                                    // A URL that java.net.URL cannot parse skips the retry and
                                    // returns the primary answer.
                                    e.printStackTrace();
                                }
                            }
                        }
                        return data1;
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // The message is changed only while the dialog is showing, so a late update after
            // dismissal has no effect.
            if (values[0]) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage("The URL is being checked on server 2. It take more time. Please wait!");
                }
            }
        }

        // Based on result, render preview photo and enable buttons
        @Override
        protected void onPostExecute(final ParseResult result) {
            // Stored before any test, so save handlers and onDownload always see the latest
            // check's result, null included.
            videoInfo = result;

            // A visible ad is hidden after each check and the activity is asked to load ads again.
            if (adContainer.getVisibility() == View.VISIBLE) {
                // Hide ad
                adContainer.setVisibility(View.GONE);
                // Request an ad
                ((MainActivity) getActivity()).loadAdsOnce();
            }

            if (videoInfo == null) {
                showError(ParseResult.getErrorTitle(ParseResult.ErrorType.UNKNOWN),
                        ParseResult.getErrorHint(ParseResult.ErrorType.UNKNOWN));
            } else {
                if (videoInfo.isResolved()) {
                    // An image URL enables image saving and starts a Glide load with this fragment
                    // as listener; the progress dialog stays open until onResourceReady or
                    // onException closes it.
                    if (videoInfo.hasUrl()) {
                        // If image url is available, enable button
                        saveImageButton.setEnabled(true);
                        // Load image on an imageview using glide
                        if (progressDialog == null) {
                            createProgressDialog();
                        }
                        progressDialog.setMessage("Loading Image...");
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        Glide.with(DownloadFragment.this)
                                .load(videoInfo.getUrl())
                                .fitCenter()
                                .crossFade()
                                .listener(DownloadFragment.this)
                                .into(previewImage);
                    }
                    if (videoInfo.hasItems()) {
                        // If videos are available, enable video download button
                        saveVideoButton.setEnabled(true);
                        playIcon.setVisibility(View.VISIBLE);
                        // Video link without image
                        if (!videoInfo.hasUrl()) {
                            previewImage.setImageResource(R.drawable.default_video);
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    // On failure both save buttons stay disabled, as onPreExecute left them.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (videoInfo.getErrorType() == ParseResult.ErrorType.UNSUPPORT_URL) {
                        // Customize message for youtube links
                        if (checkedUrl.contains("youtu.be") || checkedUrl.contains("youtube.com")) {
                            showError(ParseResult.getErrorTitle(videoInfo.getErrorType()),
                                    "This content is not available or includes copyrighted content. Please try another URL!");
                        } else if (checkedUrl.contains("facebook.com") || checkedUrl.contains("fb.com") || checkedUrl.contains("fb.me")) {
                            showError(ParseResult.getErrorTitle(videoInfo.getErrorType()),
                                    "This content is not available or not public. Please try another URL!");
                        } else {
                            showError(ParseResult.getErrorTitle(videoInfo.getErrorType()),
                                    ParseResult.getErrorHint(videoInfo.getErrorType()));
                        }
                    } else {
                        showError(ParseResult.getErrorTitle(videoInfo.getErrorType()),
                                ParseResult.getErrorHint(videoInfo.getErrorType()));
                    }
                }
                super.onPostExecute(result);
            }
        }

        @Override
        protected void onPreExecute() {
            // Display on-hold message/progress dialog
            if (progressDialog == null) {
                createProgressDialog();
            }
            // Runs on the UI thread before doInBackground, so the dialog is up and the buttons are
            // disabled before any network work starts.
            progressDialog.setMessage("The URL is being checked. This processing can take about 20 seconds. Please wait!");
            progressDialog.show();

            // Disable buttons until URL checking process is completed
            saveImageButton.setEnabled(false);
            saveVideoButton.setEnabled(false);

            // Hide video icon in preview image
            playIcon.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }
    }
}
