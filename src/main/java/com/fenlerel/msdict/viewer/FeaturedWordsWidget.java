package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget; ArticlePreviewService draws its content and sets its click targets.
 */
public class FeaturedWordsWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context,
            ArticlePreviewService.class));
    }
}
