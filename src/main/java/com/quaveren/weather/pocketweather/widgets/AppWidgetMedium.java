package com.quaveren.weather.pocketweather.widgets;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetMedium extends AppWidget {
}
