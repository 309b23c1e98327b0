/*
 * Runtime-registered receiver that hands each broadcast to one EventReceiver, where screen on and
 * off skip the 5-second debounce.
 */
package com.quaveren.weather.pocketweather.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver {
    final EventReceiver receiver;

    ScreenStateReceiver(EventReceiver eventReceiver) {
        receiver = eventReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiver.onReceive(context, intent);
    }
}
