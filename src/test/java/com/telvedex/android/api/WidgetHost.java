package com.telvedex.android.api;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part (an app widget host): an update sent for a provider reaches each of its
 * widgets, which Robolectric's app widget manager leaves to the system service.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	/**
	 * Gives each of the provider's widget ids the same views through the id-based overload; a
	 * provider with no widgets receives nothing.
	 */
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
