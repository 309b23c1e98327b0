package com.quaveren.weather.pocketweather.widgets;

/** Implementation of App Widget functionality. */
public class AppWidgetSmall extends AppWidget {
}
