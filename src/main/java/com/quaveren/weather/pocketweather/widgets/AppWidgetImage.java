/*
 * Inherits all behaviour from AppWidget and adds no members of its own.
 */
package com.quaveren.weather.pocketweather.widgets;

public class AppWidgetImage extends AppWidget {
}
