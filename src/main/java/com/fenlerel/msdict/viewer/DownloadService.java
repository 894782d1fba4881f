/*
 * Downloads the database of each configured dictionary that is missing, one file at a time, and
 * reports progress in a single ongoing notification. onStartCommand handles four actions: START
 * only measures the total download size in an AsyncTask and hands it to MainActivity, while
 * RESUME, PAUSE and STOP drive the downloader and swap the notification's pause/resume button.
 * Downloader callbacks are posted through a main-looper Handler as small Runnables, so progress,
 * pause, failure and completion are all handled on the main thread. Each finished ".part" file is
 * renamed into place and downloadNext runs again, until no database is missing and a completion
 * notice ends the service.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fenlerel.msdict.dictionary.io.files.DatabaseFiles;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.data.DictionaryDownloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service
{
	/**
	 * Built on the first onStartCommand and reused by every later notify call; failure and
	 * completion replace it with a builder-made notice under the same id.
	 */
	Notification notification;
	/**
	 * Created lazily in downloadNext and kept for every later file, so its listener is attached
	 * only once.
	 */
	DictionaryDownloader downloader;
	/**
	 * presentCount and databaseCount are recounted on each downloadNext call and turn per-file
	 * byte progress into overall progress.
	 */
	int presentCount;
	int databaseCount;
	/**
	 * Last value sent to the progress bar, so updateProgress notifies only on change; -1 makes the
	 * first update always go through.
	 */
	long lastProgress = -1;
	/**
	 * Static so isRunning needs no instance; set when a download starts and cleared on pause,
	 * stop, failure and completion.
	 */
	static boolean running = false;

	public static boolean isRunning()
	{
		return running;
	}

	/**
	 * Tapping the notification opens MainActivity; NEW_TASK is set because the launch does not
	 * come from an activity.
	 */
	PendingIntent buildContentIntent()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return PendingIntent.getActivity(this, 0,
				intent, 0);
	}

	/**
	 * Uses 100 units per dictionary and counts databases already present as full units. With 3
	 * dictionaries, 1 present and 250 of 1000 bytes loaded, max is 300 and progress is 100 + 25000
	 * / 1000 = 125.
	 */
	void updateProgress(long loadedBytes, long fileSizeBytes)
	{
		int max = databaseCount * 100;
		long progress = 100 * presentCount + 100 * loadedBytes / fileSizeBytes;
		if (lastProgress != progress)
		{
			lastProgress = progress;
			notification.contentView.setProgressBar(R.id.progress, max, (int) progress, false);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(R.id.download_database, notification);
		}
	}

	/**
	 * Open databases are closed before the rename so none still holds the file being replaced. The
	 * 5 characters cut are ".part", so "<dir>/en.part" becomes "<dir>/en". downloadNext then
	 * counts this file as present and starts the next missing one, and any IOException becomes a
	 * failure notice.
	 */
	void finishDownload(File outputFile)
	{
		try
		{
			AppSettings.getInstance(this).closeDatabases();
			downloader.finish(outputFile);
			String fileName = outputFile.getCanonicalPath();
			// Strip the ".part" suffix
			fileName = fileName.substring(0, fileName.length() - 5);
			DatabaseFiles.releaseFile(fileName);
			outputFile.renameTo(new File(fileName));
			downloadNext();
		}
		catch (IOException e)
		{
			onDownloadFailed(e);
		}
	}

	/**
	 * Replaces the progress notification under the same id with an auto-cancelling failure notice,
	 * then clears running and stops the service.
	 */
	void onDownloadFailed(Throwable throwable)
	{
		String appName = getResources().getString(R.string.app_name);
		String text = getResources().getString(
				R.string.notification_download_failed);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(appName);
		builder.setContentText(text);
		builder.setContentIntent(buildContentIntent());
		notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = android.R.drawable.stat_sys_download_done;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.id.download_database, notification);
		running = false;
		stopSelf();
	}

	/**
	 * Every call recounts present databases first, so the progress base already includes files
	 * just renamed by finishDownload.
	 */
	void downloadNext() throws IOException
	{
		AppSettings settings = AppSettings.getInstance(this);
		Dictionary[] dictionaries = settings.getDictionaries();
		databaseCount = dictionaries.length;
		presentCount = 0;
		for (int i = 0; i < dictionaries.length; ++i)
		{
			if (!settings.isDatabaseMissing(dictionaries[i].getDatabaseName()))
			{
				presentCount++;
			}
		}
		if (presentCount != databaseCount)
		{
			// Some database is missing, so the loop below starts exactly one download and returns.
			running = true;
			for (int i = 0; i < dictionaries.length; ++i)
			{
				// Download only dictionaries without databases
				String databaseName = dictionaries[i].getDatabaseName();
				if (settings.isDatabaseMissing(databaseName))
				{
					// Each listener callback posts to a Handler on the main looper, so the
					// Runnables below touch the notification only on the main thread.
					if (downloader == null)
					{
						downloader = new DictionaryDownloader(
								new DictionaryDownloader.DownloadListener() {
									Handler handler = new Handler(
											getMainLooper());

									@Override
									public void onPaused()
									{
										handler.post(new PausedStateRunnable());
									}

									@Override
									public void onDownloaded(File outputFile)
									{
										handler.post(new FileDownloadedRunnable(
												outputFile));
									}

									@Override
									public void onProgress(File outputFile,
											long fileSizeBytes, long loadedBytes)
									{
										handler.post(new ProgressRunnable(
												loadedBytes, fileSizeBytes));
									}

									@Override
									public void onError(File file,
											Throwable throwable)
									{
										handler.post(new DownloadFailedRunnable(
												throwable));
									}
								});
					}

					// Uses the alternative URL when the app asks for it, falling back to the
					// primary URL if the dictionary has no alternative.
					String downloadURL = dictionaries[i].getDownloadUrl();
					if (MSDictApp.useAlternativeDownloads(this))
					{
						downloadURL = dictionaries[i].getAlternativeDownloadUrl();
					}
					if (downloadURL == null)
					{
						downloadURL = dictionaries[i].getDownloadUrl();
					}
					File outputFile = new File(settings.getDatabaseDir() + "/"
							+ databaseName + ".part");
					// If the downloader reports this file is already in progress, no second
					// transfer is started, for example on a RESUME during a running download.
					if (!downloader.isDownloading(outputFile))
					{
						downloader.download(new URL(downloadURL), outputFile);
					}
					// Returning after the first missing database keeps downloads sequential; the
					// next one starts from finishDownload.
					return;
				}
			}
		}
		else
		{
			// Every database is present: show an auto-cancelling completion notice, let
			// MainActivity refresh if it exists, and stop the service.
			String appName = getResources().getString(R.string.app_name);
			String text = getResources().getString(
					R.string.notification_download_complete);
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setLargeIcon(BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_launcher));
			builder.setContentTitle(appName);
			builder.setContentText(text);
			builder.setContentIntent(buildContentIntent());
			notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(R.id.download_database, notification);
			running = false;

			MainActivity mainActivity = MainActivity.getInstance();
			if (mainActivity != null)
			{
				mainActivity.onDatabasesDownloaded();
				mainActivity.refreshContent();
			}
			stopSelf();
		}
	}

	class FileDownloadedRunnable implements Runnable
	{
		File file;

		FileDownloadedRunnable(File file)
		{
			this.file = file;
		}

		@Override
		public void run()
		{
			finishDownload(file);
		}
	}

	class PausedStateRunnable implements Runnable
	{
		@Override
		public void run()
		{
			showPausedState();
		}
	}

	/**
	 * The listener passes (loadedBytes, fileSizeBytes), matching the (downloaded, total) order of
	 * this constructor.
	 */
	class ProgressRunnable implements Runnable
	{
		long downloaded;
		long total;

		ProgressRunnable(long downloaded, long total)
		{
			this.downloaded = downloaded;
			this.total = total;
		}

		@Override
		public void run()
		{
			// progress queued before a STOP or PAUSE ran does not bring the notification back
			if (running)
			{
				updateProgress(downloaded, total);
			}
		}
	}

	class DownloadFailedRunnable implements Runnable
	{
		Throwable throwable;

		DownloadFailedRunnable(Throwable throwable)
		{
			this.throwable = throwable;
		}

		@Override
		public void run()
		{
			onDownloadFailed(throwable);
		}
	}

	/**
	 * Turns the button into a play icon that sends RESUME back to this service, then reposts the
	 * notification.
	 */
	void showPausedState()
	{
		Intent intent = new Intent("com.fenlerel.msdict.RESUME", null, this,
				DownloadService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		notification.contentView.setOnClickPendingIntent(
				R.id.btn_download, pendingIntent);
		notification.contentView.setImageViewResource(
				R.id.btn_download, android.R.drawable.ic_media_play);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.id.download_database, notification);
	}

	/**
	 * Started-only service: binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int startType, int startId)
	{
		// The custom layout, NO_CLEAR and ONGOING flags keep the progress notice from being swiped
		// away; the bar starts at 0 of 1 until updateProgress sets the real range.
		if (notification == null)
		{
			long then = System.currentTimeMillis();
			String tickerText = getResources().getString(
					R.string.notification_download_started);
			notification = new Notification(
					android.R.drawable.stat_sys_download, tickerText, then);
			notification.contentView = new RemoteViews(getPackageName(),
					R.layout.download);
			notification.flags = Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONGOING_EVENT;
			notification.contentIntent = buildContentIntent();

			String appName = getResources().getString(R.string.app_name);
			String text = getResources().getString(
					R.string.notification_downloading, appName);
			notification.contentView
					.setTextViewText(R.id.description, text);
			notification.contentView.setProgressBar(R.id.progress, 1, 0,
					false);
			// On API levels below 11 the pause/resume button is hidden.
			if (Build.VERSION.SDK_INT < 11)
			{
				notification.contentView.setViewVisibility(
						R.id.btn_download, View.GONE);
			}
		}

		// PAUSE: the button becomes play with a RESUME intent, and clearing running makes any
		// queued ProgressRunnable skip its update.
		if (intent.getAction().equals("com.fenlerel.msdict.PAUSE"))
		{
			Intent startIntent = new Intent("com.fenlerel.msdict.RESUME",
					null, this, DownloadService.class);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					startIntent, 0);
			notification.contentView.setOnClickPendingIntent(
					R.id.btn_download, pendingIntent);
			notification.contentView.setImageViewResource(
					R.id.btn_download, android.R.drawable.ic_media_play);

			if (downloader != null)
			{
				downloader.pause();
			}
			running = false;
		}
		else if (intent.getAction().equals("com.fenlerel.msdict.START"))
		{
			try
			{
				// START returns here without posting the notification; if checkDatabases throws,
				// control falls through to the notify at the end.
				checkDatabases();
				return START_NOT_STICKY;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (intent.getAction().equals("com.fenlerel.msdict.RESUME"))
		{
			try
			{
				// The button is switched to pause only after downloadNext succeeds; on failure the
				// method returns early so the failure notice is not overwritten.
				downloadNext();
				Intent startIntent = new Intent(
						"com.fenlerel.msdict.PAUSE", null, this,
						DownloadService.class);
				PendingIntent pendingIntent = PendingIntent.getService(
						this, 0, startIntent, 0);
				notification.contentView.setOnClickPendingIntent(
						R.id.btn_download, pendingIntent);
				notification.contentView.setImageViewResource(
						R.id.btn_download, android.R.drawable.ic_media_pause);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				onDownloadFailed(e);
				return START_NOT_STICKY;
			}
		}
		else if (intent.getAction().equals("com.fenlerel.msdict.STOP"))
		{
			// STOP removes the notification and returns before the common notify below, so it is
			// not posted again.
			if (downloader != null)
			{
				downloader.cancel();
			}
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(R.id.download_database);
			running = false;
			return START_NOT_STICKY;
		}
		else
		{
			// Any other action, including an unrecognised one, is treated as a programming error.
			throw new RuntimeException("Unexpected intent:" + intent.toString());
		}
		// Reposts the notification for PAUSE, RESUME and a START whose check threw.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.id.download_database, notification);
		return START_NOT_STICKY;
	}

	/**
	 * Runs computeTotalSize off the main thread and reportTotalSize on it, so network calls never
	 * block the UI.
	 */
	class DownloadSizeTask extends AsyncTask<Void, Void, Long>
	{
		/**
		 * Sums the Content-Length of each missing database using the same URL choice as
		 * downloadNext. A missing header adds 0, and an IOException ends the loop and returns the
		 * sum so far.
		 */
		protected Long computeTotalSize(Void... params)
		{
			AppSettings settings = AppSettings.getInstance(DownloadService.this);
			Dictionary[] dictionaries = settings.getDictionaries();
			long size = 0;
			try
			{
				for (int i = 0; i < dictionaries.length; ++i)
				{
					// Count only dictionaries without databases
					String databaseName = dictionaries[i].getDatabaseName();
					if (settings.isDatabaseMissing(databaseName))
					{
						String downloadURL = dictionaries[i].getDownloadUrl();
						if (MSDictApp.useAlternativeDownloads(DownloadService.this))
						{
							downloadURL = dictionaries[i].getAlternativeDownloadUrl();
						}
						if (downloadURL == null)
						{
							downloadURL = dictionaries[i].getDownloadUrl();
						}
						URL url = new URL(downloadURL);
						HttpURLConnection urlConnection = (HttpURLConnection) url
								.openConnection();
						urlConnection.connect();
						String lenStr = urlConnection
								.getHeaderField("Content-Length");
						if (lenStr != null)
						{
							size += Long.decode(lenStr);
						}
						urlConnection.disconnect();
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return size;
		}

		/**
		 * Passes the total byte count to MainActivity only if an instance exists.
		 */
		protected void reportTotalSize(Long result)
		{
			super.onPostExecute(result);

			MainActivity mainActivity = MainActivity.getInstance();
			if (mainActivity != null)
			{
				mainActivity.onDownloadSizeCalculated(result);
			}
		}

		@Override
		protected Long doInBackground(Void... params)
		{
			return computeTotalSize(params);
		}

		@Override
		protected void onPostExecute(Long result)
		{
			reportTotalSize(result);
		}
	}

	/**
	 * Shows a toast and starts the size task; the two null parameters are not read by
	 * computeTotalSize.
	 */
	public void checkDatabases()
	{
		Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();
		DownloadSizeTask task = new DownloadSizeTask();
		task.execute(new Void[] { null, null });
	}
}
