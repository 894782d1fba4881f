/*
 * Renders dictionary articles into bitmaps inside RemoteViews and delivers them along three paths.
 * The random-word and word-of-the-day actions update the FeaturedWordsWidget home-screen widget,
 * ACTION_SEARCH start requests send the result through a caller-supplied PendingIntent, and bound
 * clients send message 0 and get a Messenger reply. Each path hands an ArticleLoaderCallback
 * subclass to AppSettings, whose callbacks build RemoteViews for each reported state and draw
 * pages through renderPage. previewWidth and previewHeight are converted to pixels in onCreate,
 * and every callback built afterward reads them as its defaults.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.layout.LayoutLine;
import com.fenlerel.layout.PageLayout;
import com.fenlerel.layout.PageModel;
import com.fenlerel.layout.PageRect;
import com.fenlerel.msdict.dictionary.engine.query.QueryBuilder;
import com.fenlerel.msdict.viewer.settings.AppSettings;
import com.fenlerel.msdict.viewer.views.ArticleView2;

import java.util.Random;

public class ArticlePreviewService extends Service
{
	static boolean enabled = true;

	Messenger messenger;
	/**
	 * Default preview size in dp until onCreate rescales it in place to pixels; callbacks copy
	 * these ints when constructed, so later changes do not reach an existing callback.
	 */
	int previewWidth = 320;
	int previewHeight = 120;

	// Offscreen view used only for rendering; it never schedules redraws.
	static class StaticPageView extends ArticleView2
	{

		/**
		 * Both text colors take the one caller color, and a background of 0, which as ARGB is
		 * fully transparent, lets the host's own background show through the bitmap.
		 */
		public StaticPageView(Context context, int color)
		{
			super(context);
			this.defaultTextColor = color;
			secondaryTextColor = color;
			backgroundColor = 0;
		}

		/**
		 * This override and the three schedule overrides below drop redraw requests, since the
		 * view is only drawn once by renderPage onto a bitmap canvas and is never attached to a
		 * window.
		 */
		@Override
		public void requestRedraw()
		{
		}

		@Override
		public void scheduleUpdate(long when)
		{
		}

		@Override
		public void scheduleScroll(long when)
		{
		}

		@Override
		public void scheduleAnimation(long when)
		{
		}

	}

	/**
	 * Drives the home-screen widget: each state the loader reports here (loading, error and
	 * loaded) is pushed to all FeaturedWordsWidget instances through updateWidget.
	 */
	class WidgetCallback extends AppSettings.ArticleLoaderCallback
	{
		int startId;

		WidgetCallback(int startId, String name)
		{
			super(name);
			this.startId = startId;
		}

		@Override
		public void onFinished()
		{
			super.onFinished();
			// Stops the service only if startId is still the latest start request, so a newer
			// widget or search request keeps it running.
			stopSelf(startId);
		}
		/**
		 * updateAppWidget replaces the widget's whole view set, so the click handlers are attached
		 * again on every update. The PendingIntents here all use request code 0 and stay distinct
		 * because their actions or target components differ.
		 */
		void updateWidget(RemoteViews remoteViews, String uri)
		{
			Intent launchIntentRandom = new Intent("com.fenlerel.msdict.RANDOM_WORD", null, getApplicationContext(), ArticlePreviewService.class);
			PendingIntent pendingIntentForceLookup = PendingIntent.getService(getApplicationContext(), 0, launchIntentRandom, 0);
			remoteViews.setOnClickPendingIntent(R.id.random_word, pendingIntentForceLookup);

			Intent launchIntentLocate = new Intent("com.fenlerel.msdict.intent.action.LOCATE", null, getApplicationContext(), MainActivity.class);
			PendingIntent pendingIntentLocate = PendingIntent.getActivity(getApplicationContext(), 0, launchIntentLocate, 0);
			remoteViews.setOnClickPendingIntent(R.id.search, pendingIntentLocate);

			Intent launchIntentWordOfTheDay = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, getApplicationContext(), ArticlePreviewService.class);
			PendingIntent pendingIntentWordOfTheDay = PendingIntent.getService(getApplicationContext(), 0, launchIntentWordOfTheDay, 0);
			remoteViews.setOnClickPendingIntent(R.id.word_of_the_day, pendingIntentWordOfTheDay);

			remoteViews.setOnClickPendingIntent(R.id.content, createViewIntent(uri));

			ComponentName cn = new ComponentName(getApplicationContext(), FeaturedWordsWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			appWidgetManager.updateAppWidget(cn, remoteViews);
		}
		@Override
		public void onArticleLoaded(String uri, PageModel page, String matchedWord)
		{
			// Uses a plain ArticleView2 rather than StaticPageView, so the view's own text colors
			// and background apply. As in the other callbacks, the third argument becomes the
			// target of a tap on the content.
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_widget);
			ArticleView2 view = new ArticleView2(ArticlePreviewService.this);
			Bitmap bmp = renderPage(view, page, previewWidth, previewHeight);

			remoteViews.setViewVisibility(R.id.text, View.GONE);
			remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
			remoteViews.setImageViewBitmap(R.id.image, bmp);

			updateWidget(remoteViews, matchedWord);
		}
		@Override
		public void onError(Throwable e)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_widget);
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image, View.GONE);
			remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));

			// Passing null makes a tap on the content open MainActivity with ACTION_VIEW and no
			// data.
			updateWidget(remoteViews, null);
		}
		@Override
		public void onLoadingStarted()
		{
			// Replaces any previously shown image with the loading text while the article loads.
			super.onLoadingStarted();
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_widget);
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image, View.GONE);
			remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_loading));

			updateWidget(remoteViews, null);
		}

	}

	/**
	 * Serves ACTION_SEARCH start requests: the result goes back through the caller's PendingIntent
	 * rather than to the widget, and the render size stays at the service defaults.
	 */
	class ArticleCallback extends AppSettings.ArticleLoaderCallback
	{

		PendingIntent resultIntent;
		Bundle bundle;
		String word;
		boolean done = false;
		int width = previewWidth;
		int height = previewHeight;
		int textColor;
		/**
		 * Extra name under which sendResult stores the RemoteViews; onStartCommand supplies a
		 * default when the caller gives none.
		 */
		final String key;
		int startId;

		ArticleCallback(int startId, PendingIntent resultIntent, String key, Bundle bundle, String name, int textColor)
		{
			super(name);
			this.startId = startId;
			this.resultIntent = resultIntent;
			this.key = key;
			this.bundle = bundle;
			this.textColor = textColor;
		}

		@Override
		public void onFinished()
		{
			super.onFinished();
			stopSelf(startId);
		}

		@Override
		public void setWord(String ref)
		{
			// Kept for the not-found message, which quotes it back to the caller.
			word = ref;
		}

		@Override
		public void onError(Throwable e)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image, View.GONE);
			remoteViews.setTextColor(R.id.text, this.textColor);
			remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));
			sendResult(remoteViews);
		}

		void sendResult(RemoteViews remoteViews)
		{
			try
			{
				Intent serviceIntent = new Intent();
				// Bundle extras go in first, so if bundle already has an entry named key, the
				// RemoteViews put next replaces it.
				if (bundle != null)
					serviceIntent.putExtras(bundle);
				serviceIntent.putExtra(key, remoteViews);
				// The caller reads the RemoteViews from this fill-in intent under key, beside the
				// extras of its result bundle. If the caller has cancelled its PendingIntent, the
				// result is dropped and only logged.
				resultIntent.send(ArticlePreviewService.this, 0, serviceIntent);
			}
			catch (PendingIntent.CanceledException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onArticleLoaded(String matchedWord, PageModel page, String ref)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
			remoteViews.setViewVisibility(R.id.text, View.GONE);
			remoteViews.setViewVisibility(R.id.image, View.VISIBLE);

			StaticPageView view = new StaticPageView(ArticlePreviewService.this, this.textColor);
			Bitmap bmp = renderPage(view, page, width, height);
			remoteViews.setImageViewBitmap(R.id.image, bmp);
			// A tap on the preview opens the article given by ref in MainActivity.
			remoteViews.setOnClickPendingIntent(R.id.article_preview, createViewIntent(ref));

			sendResult(remoteViews);
		}

		@Override
		public void onWordNotFound(String query)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image, View.GONE);
			remoteViews.setTextColor(R.id.text, this.textColor);
			String message = getResources().getString(R.string.word_not_found, "\"" + word + "\"");
			remoteViews.setTextViewText(R.id.text, message);
			sendResult(remoteViews);
		}

	}

	/**
	 * Serves bound clients through the Messenger: the caller's size and text color, already
	 * range-checked by handleQuery, replace the defaults, and each loaded, error or not-found
	 * outcome is sent back through sendReply.
	 */
	class MessengerCallback extends AppSettings.ArticleLoaderCallback
	{
		Messenger replyTo;
		int width = previewWidth;
		int height = previewHeight;
		int textColor=0xFFFF00FF;
		String query;

		MessengerCallback(Messenger replyTo, String name)
		{
			super(name);
			this.replyTo = replyTo;
		}

		void sendReply(RemoteViews remoteViews)
		{
			// The reply carries the RemoteViews under the response extra name whatever the
			// outcome; a client that has gone away only causes a logged RemoteException.
			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", remoteViews);
			message.setData(bundle);
			try
			{
				this.replyTo.send(message);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

			// stopSelf() without a start id asks to stop regardless of pending start requests;
			// while clients stay bound the service keeps running until they unbind.
			stopSelf();
		}

		@Override
		public void onArticleLoaded(String matchedWord, PageModel page, String contentId)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
			remoteViews.setViewVisibility(R.id.text, View.GONE);
			remoteViews.setViewVisibility(R.id.image, View.VISIBLE);

			StaticPageView view = new StaticPageView(ArticlePreviewService.this, this.textColor);
			Bitmap bmp = renderPage(view, page, width, height);
			remoteViews.setImageViewBitmap(R.id.image, bmp);
			remoteViews.setOnClickPendingIntent(R.id.article_preview, createViewIntent(contentId));

			sendReply(remoteViews);
		}

		@Override
		public void onError(Throwable e)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image, View.GONE);
			remoteViews.setTextColor(R.id.text, this.textColor);
			remoteViews.setTextViewText(R.id.text, getResources().getString(R.string.label_preview_error));

			sendReply(remoteViews);
		}

		@Override
		public void onWordNotFound(String query)
		{
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.article_preview);
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.image, View.GONE);
			remoteViews.setTextColor(R.id.text, this.textColor);
			// query comes from setWord, and the not-found text wraps it in double quotes before
			// formatting.
			String message = getResources().getString(R.string.word_not_found, "\"" + this.query + "\"");
			remoteViews.setTextViewText(R.id.text, message);

			sendReply(remoteViews);
		}

		@Override
		public void setWord(String ref)
		{
			this.query = ref;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public void setTextColor(int color)
		{
			this.textColor = color;
		}

	}
	/**
	 * Stops this start request itself when getResult() returns null; otherwise the subclasses in
	 * showRandomWord and showWordOfTheDay decide what follows.
	 */
	class LookupTask extends MSDictApp.SearchTask
	{

		int startId;

		LookupTask(Context context, int startId, Dictionary[] dictionaries, Random r)
		{
			super(context, dictionaries, r);
			this.startId = startId;
		}
		LookupTask(Context context, int startId, Dictionary[] dictionaries)
		{
			super(context, dictionaries, new Random());
			this.startId = startId;
		}

		@Override
		public void onSearchComplete()
		{
			super.onSearchComplete();
			if (getResult() == null)
				stopSelf(startId);
		}

	}
	/**
	 * Draws a random reference; if it exists in the chosen dictionary, a WidgetCallback loads and
	 * shows it, otherwise a new search starts under the same startId so the eventual stop still
	 * matches this request. Nothing is loaded when articleRef is null.
	 */
	final void showRandomWord(final int startId)
	{
		AppSettings settings = AppSettings.getInstance(this);
		settings.startSearch(new LookupTask(this, startId, settings.getDictionaries())
		{

			@Override
			public void onSearchComplete()
			{
				super.onSearchComplete();
				if (articleRef == null)
					return;
				if (containsWord(articleRef, getDictionary()))
				{
					WidgetCallback callback = new WidgetCallback(startId, articleRef);
					getSettings().loadArticle(callback);
				}
				else
				{
					// keep drawing random words until we get one that exists in
					// our records
					showRandomWord(startId);
				}
			}
		});
	}

	/**
	 * Same flow as showRandomWord, but the Random is seeded with LookupTask.getDaySeed(), so the
	 * draw follows that seed rather than fresh randomness.
	 */
	private void showWordOfTheDay(final int startId)
	{
		AppSettings settings = AppSettings.getInstance(this);
		settings.startSearch(new LookupTask(this, startId, settings.getDictionaries(), new Random(LookupTask.getDaySeed()))
		{
			@Override
			public void onSearchComplete()
			{

				super.onSearchComplete();
				if (articleRef == null)
					return;
				if (containsWord(articleRef, getDictionary()))
				{
					WidgetCallback callback = new WidgetCallback(startId, articleRef);
					getSettings().loadArticle(callback);
				}
				else
				{
					// keep drawing random words until we get one that exists in
					// our records
					showWordOfTheDay(startId);
				}
			}
		});
	}

	/**
	 * A null ref opens MainActivity with no data. NEW_TASK is needed to start an activity from a
	 * non-activity context, and CLEAR_TOP reuses an existing MainActivity instead of stacking
	 * another. With request code 0, intents that differ only in ref still get separate
	 * PendingIntents, since the data URI takes part in intent matching.
	 */
	PendingIntent createViewIntent(String ref)
	{
		Intent intent;
		if (ref != null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ref), getApplicationContext(), MainActivity.class);
		else
			intent = new Intent(Intent.ACTION_VIEW, null, getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
	}

	/**
	 * Lays the page out at the bitmap's width and draws it into a fresh ARGB_4444 bitmap at 2
	 * bytes per pixel, so a 960 by 360 preview takes 691,200 bytes.
	 */
	Bitmap renderPage(ArticleView2 view, PageModel page, int width, int height)
	{
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		PageRect pageRect = new PageRect(0, 0, width, height);

		PageLayout pageLayout = new PageLayout(view, pageRect, null);
		pageLayout.setWidth(width);
		pageLayout.setPage(page);

		int pageHeight = pageLayout.getHeight();
		if (pageHeight > height)
		{
			// crop the page to the specified height
			LayoutLine line = pageLayout.getLine(pageLayout.getLastVisibleLineIndex());
			// For a bitmap height of 360 and a line top of 340, the draw rectangle becomes 340
			// tall, so that line and those below it are not drawn.
			pageRect.setSize(pageRect.getWidth(), line.top);
		}

		Canvas canvas = new Canvas(bmp);
		// The canvas is handed to the view before draw so the layout's drawing lands in bmp.
		view.setCanvas(canvas);

		pageLayout.draw(pageRect);

		return bmp;
	}

	/**
	 * One Messenger is created lazily and shared by every bind until onDestroy clears it.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		if (messenger == null)
			messenger = new Messenger(new MessageHandler());
		return messenger.getBinder();
	}

	/**
	 * Created during onBind, which runs on the main thread, so it handles messages on the main
	 * looper; only what 0, a preview query, is handled.
	 */
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					Bundle bundle = msg.getData();
					handleQuery(bundle, msg.replyTo);
					break;
				default:
					super.handleMessage(msg);
			}
		}

		void handleQuery(Bundle bundle, Messenger messenger)
		{
			String dictId = bundle.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			String query = bundle.getString(SearchManager.QUERY);
			QueryBuilder builder = new QueryBuilder();
			builder.setText(query);
			builder.setType((byte) 2);

			// The caller's size is kept only within 1..maxSize, where maxSize is the larger of the
			// screen's longer side and the larger default. With a 1080 by 1920 screen and defaults
			// of 960 by 360, maxSize is 1920, so a width of 5000 or 0 falls back to 960.
			int width = bundle.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", previewWidth);
			int height = bundle.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", previewHeight);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int maxSize = Math.max(Math.max(dm.widthPixels, dm.heightPixels), Math.max(previewWidth, previewHeight));
			if (width <= 0 || width > maxSize)
				width = previewWidth;
			if (height <= 0 || height > maxSize)
				height = previewHeight;
			int textColor = bundle.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", 0xFFFF00FF);
			// The callback is named dictId?query, the same form onStartCommand builds for
			// ACTION_SEARCH.
			String key = dictId + "?" + builder.toString();
			MessengerCallback callback = new MessengerCallback(messenger, key);
			callback.setHeight(height);
			callback.setWidth(width);
			callback.setTextColor(textColor);
			AppSettings.getInstance(ArticlePreviewService.this).loadArticle(callback);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts the dp defaults to pixels once; at density 3.0, 320 by 120 dp becomes 960 by
		// 360 px, with the cast truncating any fraction.
		previewWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewWidth, dm);
		previewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewHeight, dm);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		messenger = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action; an unknown action stops this start request at once,
		// while the other branches stop later through their callbacks.
		if (intent.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY"))
		{
			showWordOfTheDay(startId);
		}
		else if (intent.getAction().equals("com.fenlerel.msdict.RANDOM_WORD"))
		{
			showRandomWord(startId);
		}
		else if (intent.getAction().equals(Intent.ACTION_SEARCH))
		{
			Bundle bundle = intent.getExtras();
			String query = bundle.getString(SearchManager.QUERY);
			String dictionaryId = bundle.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			int textColor = bundle.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", 0xFFFF00FF);

			QueryBuilder builder = new QueryBuilder();
			builder.setType((byte) 2);
			builder.setText(query);

			String fullQuery = dictionaryId + "?" + builder.toString();
			// Delivery details come from the caller: the PendingIntent to fire, the extra name for
			// the RemoteViews with a default, and an optional bundle copied into the reply.
			PendingIntent pendingIntent = bundle.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
			String key = bundle.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
			if (key == null)
				key = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
			Bundle resultBundle = bundle.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");
			ArticleCallback callback = new ArticleCallback(startId, pendingIntent, key, resultBundle, fullQuery, textColor);
			AppSettings.getInstance(this).loadArticle(callback);
		}
		else
		{
			stopSelf(startId);
		}

		// With START_NOT_STICKY, a killed service is not restarted until a new start request
		// arrives, so lookups still in progress are dropped.
		return START_NOT_STICKY;
	}

}
