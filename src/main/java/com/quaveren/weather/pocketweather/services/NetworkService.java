/*
 * Runs an HTTP GET or POST on an IntentService worker and returns the body as a string through a
 * ResultReceiver bound to the caller's main looper. startRequest wraps the callback in
 * NetworkResultReceiver and starts the service with the URL, the optional POST body and the
 * receiver as extras. onHandleIntent calls fetch, which makes up to four attempts with growing
 * connect timeouts, then sends SUCCESS with the body or FAILURE. NetworkResultReceiver turns the
 * code into a boolean for ResultCallback.onResult.
 */
package com.quaveren.weather.pocketweather.services;

import app.ads.AppUtils;
import app.weather.ServerAddress;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class NetworkService extends IntentService {

    private static final String PACKAGE_NAME = "com.quaveren.weather.pocketweatherfree";
    private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    private static final String WEBPAGE_DATA_EXTRA = PACKAGE_NAME + ".WEBPAGE_DATA_EXTRA";
    private static final String WEBPAGE_POST_DATA_EXTRA = PACKAGE_NAME + ".WEBPAGE_POST_DATA_EXTRA";
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;
    /**
     * Reassigned from each intent before any delivery. deliverResult reads it.
     */
    protected ResultReceiver resultReceiver;

    public NetworkService() {
        super(PACKAGE_NAME);
    }

    private void deliverResult(int resultCode, String value) {
        try {
            Log.e("weatherLogNS", "NS.deliverResultToReceiver " + value);
            Bundle bundle = new Bundle();
            bundle.putString(RESULT_DATA_KEY, value);
            resultReceiver.send(resultCode, bundle);
        } catch (Exception e) {
            AppUtils.logError(e, "weatherLogNS", "127");
        }
    }

    /**
     * A non-null data makes a POST with data as the UTF-8 body; null makes a GET. The URL first
     * goes through ServerAddress.resolve.
     */
    private String fetch(String paramURL, String data) {

        HttpURLConnection conn = null;
        String resultContent = "";

        // retries 0 to 3 give four attempts, with connect timeouts of 3000, 6000, 9000 and 12000
        // ms.
        for (int retries = 0; retries <= 3; retries++) {
            try {

                conn = (HttpURLConnection) new URL(ServerAddress.resolve(paramURL)).openConnection();
                conn.setConnectTimeout(3000 + retries * 3000);

                if (data != null) {
                    conn.setRequestMethod("POST");
                    // Chunk length 0 selects the default chunk size, so the body length need not
                    // be known in advance.
                    conn.setChunkedStreamingMode(0);
                } else {
                    conn.setRequestMethod("GET");
                }
                conn.setDoOutput(data != null);
                conn.connect();

                if (data != null) {
                    OutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
                    writer.write(data);
                    writer.flush();
                    // Closing the writer flushes and closes the connection's output stream before
                    // the response is read.
                    writer.close();
                    outputStream.close();
                }

                int byteCount;
                // The body is read in 1024-byte chunks and decoded once it is whole, so a
                // character split between two chunks stays intact.
                InputStream inputStream = new BufferedInputStream(conn.getInputStream(), 1024);
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    body.write(buffer, 0, byteCount);
                }
                inputStream.close();
                resultContent = decodeChunk(body.toByteArray(), body.size());
                // The first attempt that succeeds returns at once. If all four fail, the method
                // throws.
                return resultContent;

            } catch (Exception e) {
                AppUtils.logError(e, "weatherLogNS", "112");
                // Clears any partial result before the next attempt.
                resultContent = "";
            } finally {
                // Runs after a successful return as well as after a failure, so each attempt's
                // connection is disconnected.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
        }
        throw new IllegalStateException("All attempts failed");
    }

    /**
     * Decodes as UTF-8, falls back to the platform default charset if that throws, and returns ""
     * if both throw.
     */
    private static String decodeChunk(byte[] buffer, int size) {
        try {
            return new String(buffer, 0, size, StandardCharsets.UTF_8);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                return new String(buffer, 0, size, Charset.defaultCharset());
            } catch (Exception ex) {
                AppUtils.logError(ex, "weatherLogNS", "149");
                return "";
            }
        }
    }

    /**
     * Uses only its arguments. The Intent starts a separate instance that the system creates, and
     * the receiver's callback runs on the context's main looper.
     */
    public void startRequest(Context context, String url, String data, ResultCallback resultCallback) {

        try {
            Intent service = new Intent(context, NetworkService.class);
            NetworkResultReceiver receiver = new NetworkResultReceiver(new Handler(context.getMainLooper()));
            receiver.setCallback(resultCallback);
            service.putExtra(RECEIVER, receiver);
            service.putExtra(WEBPAGE_DATA_EXTRA, url);
            service.putExtra(WEBPAGE_POST_DATA_EXTRA, data);
            context.startService(service);
        } catch (Exception e) {
            AppUtils.logError(e, "weatherLogNS", "46");
        }
    }

    /*
      This method is invoked on the worker thread with a request to process.
      Only one Intent is processed at a time, but the processing happens on a
      worker thread that runs independently from other application logic.
      So, if this code takes a long time, it will hold up other requests to
      the same IntentService, but it will not hold up anything else.
      When all requests have been handled, the IntentService stops itself,
      so you should not call {@link #stopSelf}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without sending anything.
        if (intent == null) return;

        try {
            resultReceiver = intent.getParcelableExtra(RECEIVER);
            String url = intent.getStringExtra(WEBPAGE_DATA_EXTRA);
            String data = intent.getStringExtra(WEBPAGE_POST_DATA_EXTRA);

            String result = "";
            try {
                result = fetch(url, data);
                // fetch throws when every attempt fails, so callers then get failure with an
                // empty result.
                deliverResult(SUCCESS_RESULT, "" + result);
            } catch (Exception e) {
                AppUtils.logError(e, "weatherLogNS", "68");
                // result is still "" here, because fetch threw before the assignment.
                deliverResult(FAILURE_RESULT, result);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "weatherLogNS", "59");
            // Sends FAILURE with "". If resultReceiver is still null, deliverResult only logs the
            // error.
            deliverResult(FAILURE_RESULT, "");
        }
    }


    /**
     * success is true only when the code is SUCCESS_RESULT.
     */
    public interface ResultCallback {
        void onResult(boolean success, String result);
    }

    public static class NetworkResultReceiver extends ResultReceiver {

        private ResultCallback callback = null;

        public NetworkResultReceiver(Handler handler) {
            super(handler);

        }

        public void setCallback(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            try {
                super.onReceiveResult(resultCode, resultData);
                // A null bundle means the callback is never invoked.
                if (resultData == null) return;
                String result = resultData.getString(RESULT_DATA_KEY);

                // Return to calling activity or whatever
                if (callback != null) {
                    // Code 0 with a body gives onResult(true, body). Code 1 gives onResult(false,
                    // "").
                    callback.onResult(resultCode == SUCCESS_RESULT, result);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "weatherLogNS", "192");
            }
        }
    }
}
