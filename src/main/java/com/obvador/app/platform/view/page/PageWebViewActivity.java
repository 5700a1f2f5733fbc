/*
 * Shows one web page in a WebView, taking its title and address from the launching intent's
 * extras. onCreate sets up a WebViewClient that keeps every link inside the view, turns mailto:
 * links into a send intent, and shows a progress area while a page loads. When a page finishes,
 * the action bar shows that page's address and title. Pressing back or choosing any options item
 * first stops the view, then runs the normal handling.
 */
package com.obvador.app.platform.view.page;

import android.app.ActionBar;
import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;

/**
 * Activity that displays a specific web page.
 * <p>
 * All links that open a mailto: are redirected to the mail activity. All other links are redirected inside the webView component.
 */
public class PageWebViewActivity extends BaseActivity {
	/**
	 * Key for {@link Bundle} extra containing a web view link to display.
	 */
	public static final String WEB_VIEW_LINK = "webViewLink";

	private WebView webview;

	private String mLink;

	private LinearLayout mPageProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

		this.setContentView(R.layout.activity_page_web_view);

		final Bundle extras = getIntent().getExtras();

		this.pageTitle = extras.getString("title");
		this.mLink = extras.getString(PageWebViewActivity.WEB_VIEW_LINK);

		final ActionBar actionBar = this.getActionBar();

		if (actionBar != null) {
			// The subtitle shows the requested link until onPageFinished replaces it with the
			// address actually loaded.
			new ActionBarHelper().setHomeButton(actionBar, pageTitle);
			actionBar.setSubtitle(this.mLink);
		}

		// Any exception from the view setup or the first load is only printed, so onCreate still
		// returns normally.
		try {
			webview = (WebView) findViewById(R.id.activity_page_web_view_component);
			mPageProgress = (LinearLayout) findViewById(R.id.activity_page_web_view_page_status);
			final WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			webview.setWebChromeClient(new WebChromeClient());
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {

					Log.i("PageWebView", "Processing " + url);

					// The progress area is hidden again by onPageFinished, or just before the send
					// activity starts for a mail link.
					mPageProgress.setVisibility(View.VISIBLE);

					// MailTo takes the link apart: "mailto:a@b?subject=Hi&body=Text" gives
					// recipient "a@b", subject "Hi" and body "Text", in whatever order the
					// parameters come, and either may be missing.
					if (url.startsWith("mailto:")) {
						try {
							final MailTo mailTo = MailTo.parse(url);

							final String subject = mailTo.getSubject();
							final String body = mailTo.getBody();

							final Intent i = new Intent(Intent.ACTION_SEND);

							// A plain-text send lets the user pick any app that accepts it;
							// EXTRA_EMAIL takes an array, so the single recipient is wrapped.
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
							i.putExtra(Intent.EXTRA_SUBJECT, subject);
							i.putExtra(Intent.EXTRA_TEXT, body);

							Log.v("NOTICE", "Sending Email: " + subject + "-"
									+ body);
							mPageProgress.setVisibility(View.GONE);
							startActivity(i);

						} catch (ParseException ex) {
							ex.printStackTrace();
						}

					} else {
						view.loadUrl(url);
					}
					// Returning true means the WebView does not handle the URL itself; ordinary
					// links are reloaded in this same view, so none leave the app.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (actionBar != null) {
						actionBar.setSubtitle(url);
						// This overrides the title taken from the extras with the page's own
						// title.
						actionBar.setTitle(view.getTitle());
					}
					mPageProgress.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Log.e("PageWebView", "Error: " + description);
					Toast.makeText(getBaseContext(),
							R.string.app_api_load_error, Toast.LENGTH_LONG)
							.show();
				}

			});

			webview.loadUrl(this.mLink);
		} catch (final Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Called before the activity is left; stopLoading halts any load still in progress.
	 */
	private void killContent() {
		webview.loadUrl("");
		webview.stopLoading();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// No items are added, but returning true still enables the menu; an action bar home tap
		// also arrives in onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		killContent();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		killContent();
		super.onBackPressed();
	}
}
