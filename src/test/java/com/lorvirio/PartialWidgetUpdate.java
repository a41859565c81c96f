package com.lorvirio;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Android's partial update of widgets, which Robolectric 4.18.1 lacks: the actions of the new
 * views are merged into the views each widget last got, and the home screen shows the result.
 * A widget that has no views yet is left alone.
 */
@Implements(AppWidgetManager.class)
public class PartialWidgetUpdate extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int id : ids) {
            RemoteViews last = widgets.containsKey(id) ? ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews") : null;
            if (last == null) continue;
            last.mergeRemoteViews(views);
            updateAppWidget(id, last);
        }
    }
}
