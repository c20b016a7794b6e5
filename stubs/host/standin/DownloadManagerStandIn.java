// Stand-in for the device's download service: Robolectric shadows of DownloadManager and its
// Request, registered in robolectric.properties, with only what the app calls. A queued download
// stays running until the host side (a test, or the start) calls runQueued, which fetches each URL
// (through the JVM's proxy, so from the web stand-in) into its destination file, marks it
// successful or failed, and sends ACTION_DOWNLOAD_COMPLETE as a device does.
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(DownloadManager.class)
public class DownloadManagerStandIn {
	/** One download: what it fetches, where to, and how it stands. */
	public static class Download {
		public final long id;
		public final Uri uri;
		public final File file;
		public int status = DownloadManager.STATUS_RUNNING;

		Download(long id, Uri uri, File file) {
			this.id = id;
			this.uri = uri;
			this.file = file;
		}
	}

	private static final Map<Long, Download> downloads = new LinkedHashMap<>();
	private static long nextId = 1;

	/** Forgets every download: the host calls it before each run of the app. */
	public static synchronized void reset() {
		downloads.clear();
		nextId = 1;
	}

	public static synchronized List<Download> downloads() {
		return new ArrayList<>(downloads.values());
	}

	@Implementation
	protected synchronized long enqueue(DownloadManager.Request request) {
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
		long id = nextId++;
		// The real DownloadManager starts fetching by itself; here the download stays
		// STATUS_RUNNING until runQueued, and only the request's URI and destination are read.
		downloads.put(id, new Download(id, uri, destination == null ? null : new File(destination.getPath())));
		return id;
	}

	@Implementation
	protected synchronized int remove(long... ids) {
		int removed = 0;
		for (long id : ids) {
			Download download = downloads.remove(id);
			if (download != null) {
				removed++;
				// The real DownloadManager also deletes the file of a finished download; here a
				// successful download's file is kept.
				if (download.file != null && download.status != DownloadManager.STATUS_SUCCESSFUL) {
					download.file.delete();
				}
			}
		}
		return removed;
	}

	@Implementation
	protected synchronized Cursor query(DownloadManager.Query query) {
		// Only the id filter applies here and only four columns come back, with a null title; the
		// real query also filters by status and returns more columns.
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_FILENAME });
		for (Download download : downloads.values()) {
			boolean wanted = ids == null;
			for (int i = 0; ids != null && i < ids.length; i++) {
				wanted |= ids[i] == download.id;
			}
			if (wanted) {
				cursor.addRow(new Object[] { download.id, download.status, null,
						download.file == null ? null : download.file.getPath() });
			}
		}
		return cursor;
	}

	/** Carries out every running download and tells the app that each has ended. */
	public static void runQueued(Context context) {
		for (Download download : downloads()) {
			if (download.status != DownloadManager.STATUS_RUNNING) {
				continue;
			}
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(download.uri.toString()).openConnection();
				try (InputStream in = connection.getInputStream()) {
					Files.copy(in, download.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				download.status = DownloadManager.STATUS_SUCCESSFUL;
			} catch (Exception e) {
				download.status = DownloadManager.STATUS_FAILED;
			}
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id));
		}
	}

	@Implements(DownloadManager.Request.class)
	public static class RequestStandIn {
		@RealObject
		private DownloadManager.Request request;

		/** As on a device for an app that targets below 29: any folder under external storage. */
		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File folder = new File(Environment.getExternalStorageDirectory(), dirType);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IllegalStateException("Unable to create directory: " + folder.getAbsolutePath());
			}
			return request.setDestinationUri(Uri.fromFile(new File(folder, subPath)));
		}
	}
}
