/*
 * Shows a fixed web page in a WebView, with the toolbar hidden and ads disabled while the page is
 * up. onAttach and onDetach hide and restore the toolbar; onCreateView and onResume disable ads,
 * and onDestroy enables them again. ErrorWebViewClient shows and hides the spinner as pages load
 * and handles failed loads. App-store and intent links are opened outside the WebView, and other
 * failures show an alert whose OK button navigates back.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment {

  public WebViewFragment() {
  }

  /**
   * Both fields are set in onViewCreated and read later by the ErrorWebViewClient callbacks.
   */
  private WebView webView = null;
  private ProgressBar progressBar = null;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The toolbar stays hidden for as long as this fragment is attached and shows again in
    // onDetach.
    getViewController().setToolbarVisible(false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    getViewController().setToolbarVisible(true);
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    getViewController().enableAds();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Ads are disabled here and again in every onResume; only onDestroy turns them back on.
    getViewController().disableAds();
    return inflater.inflate(R.layout.fragment_webview, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    getViewController().disableAds();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    webView = (WebView)view.findViewById(R.id.webView);
    webView.setWebViewClient(new WebViewFragment.ErrorWebViewClient());
    webView.loadUrl("https://www.app-home.example/");
    webView.getSettings().setJavaScriptEnabled(true);

    progressBar = (ProgressBar)view.findViewById(R.id.loadingBar);
  }

  private class ErrorWebViewClient extends WebViewClient {
    /**
     * Each finished page makes the WebView visible and hides the spinner.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      webView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bmp) {
      super.onPageStarted(view, url, bmp);
      progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * This overload only defers to the superclass; all handling is in the overload that takes an
     * error code and a failing URL.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest rawRequest,
                                WebResourceError rawError) {
      super.onReceivedError(view, rawRequest, rawError);
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode,
                                final String description, final String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);

      Pattern patternMarket = Pattern.compile("(market://.+)|(intent://.+)");

      if (patternMarket.matcher(failingUrl).matches()) {
        Context context = getContext();
        if (context != null) {
          try {
            // Hands the link to whichever activity handles ACTION_VIEW for it; startActivity
            // throws when none does, which leads to the fallback below.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
          } catch (Exception e) {
            try {
              // The fallback opens the previous history entry externally; at index 0 there is no
              // previous entry, so nothing is opened.
              WebBackForwardList history = webView.copyBackForwardList();
              if (history.getCurrentIndex() > 0) {
                String previousUrl
                    = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();

                  context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(previousUrl)));
              }
            } catch (Exception e2) {
              // If the fallback also fails, a dialog says the store was not found; its OK button
              // only dismisses it.
              final androidx.appcompat.app.AlertDialog.Builder exitDialog =
                  new androidx.appcompat.app.AlertDialog.Builder(context);
              exitDialog.setMessage(getString(R.string.market_not_found) + " :(")
                  .setPositiveButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                  });

              exitDialog.create();
              exitDialog.show();
            }
          }
        }

        // In every store or intent case, the WebView steps back from the failed link, whether or
        // not it was opened elsewhere.
        webView.goBack();
      } else {
        // For any other failure, the spinner is hidden and an alert is shown; its OK button
        // steps back.
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        AlertDialog.Builder alertBox = new AlertDialog.Builder(getContext());
        alertBox.setMessage(R.string.webpage_loading_failed)
                .setPositiveButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    getViewController().navigateBack();
                  }
                });

        alertBox.create();
        alertBox.show();
      }
    }
  }
}
