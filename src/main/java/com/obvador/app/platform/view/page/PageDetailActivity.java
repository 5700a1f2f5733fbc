/*
 * Shows one Page, received as a Serializable intent extra. It draws a thumbnail scaled to screen
 * width, and shows the body either as HTML in a WebView (optionally wrapped with a stylesheet
 * link) or converted into a TextView. An optional action button opens another page through
 * PageHelper. onCreate binds the views and WebView callbacks, then calls setupViews.
 * Pull-to-refresh requests the page by id; the GET_PAGE result replaces mPage, is passed with
 * AppConfig.Pages to HierarchyHelper, and setupViews runs again. Exceptions during setup are
 * logged and shown as a load-error toast instead of being thrown.
 */
package com.obvador.app.platform.view.page;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.AnimationHelper;
import com.obvador.app.platform.util.HierarchyHelper;
import com.obvador.app.platform.util.HtmlImageGetter;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.base.BaseActivity;

import java.util.ArrayList;

public class PageDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key under which the launching intent must store the Page; onCreate reads it with no null
     * check.
     */
    public static final String PAGE_DETAIL_DATA = "pageDetailData";

    // Activity views.
    private ImageView mImage;
    private ProgressBar mProgress;

    private TextView mText;
    private WebView mContent;
    private ProgressBar mContentProgress;

    private Button mActionButton;

    /**
     * Replaced on every refresh, and rewritten in place by the action button's click handler.
     */
    public Page mPage;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        setContentView(R.layout.activity_page_detail);

        // Must be read before the action bar title and setupViews, which both use mPage.
        mPage = (Page)getIntent().getExtras().getSerializable(PAGE_DETAIL_DATA);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, mPage.title);
        }

        try {

            // Initialize swipe refresh layout.
            mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
            // The activity itself handles pulls through onRefresh.
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(
                    R.color.apptheme_swipe_refresh_color_1,
                    R.color.apptheme_swipe_refresh_color_2,
                    R.color.apptheme_swipe_refresh_color_3,
                    R.color.apptheme_swipe_refresh_color_4);

            mContentProgress = (ProgressBar)findViewById(R.id.activity_page_webcontent_progress);
            mImage = (ImageView)findViewById((R.id.activity_page_detail_thumbnail_image));
            mProgress = (ProgressBar)findViewById(R.id.activity_page_detail_thumbnail_progress);
            mActionButton = (Button)findViewById((R.id.activity_page_detail_action_button));
            mActionButton.setVisibility(View.GONE);

            mText = (TextView)findViewById((R.id.activity_page_detail_text));
            mContent = (WebView)findViewById((R.id.activity_page_content));
            mContent.getSettings().setJavaScriptEnabled(true);
            mContent.setWebChromeClient(new WebChromeClient());
            mContent.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the link itself; the spinner shows
                    // until onPageFinished or onReceivedError.
                    mContentProgress.setVisibility(View.VISIBLE);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mContentProgress.setVisibility(View.GONE);
                    // Makes the content visible again after setupViews hid it for loading.
                    mContent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // On error only the spinner is hidden; the content keeps whatever visibility
                    // it had.
                    mContentProgress.setVisibility(View.GONE);
                    Toast.makeText(PageDetailActivity.this, getString(R.string.app_api_load_error), Toast.LENGTH_LONG).show();
                }
            });

            // Do the rest of the layout work.
            setupViews();

        } catch (Exception e) {
            // A failure here also skips setupViews, so the screen may be only partly set up.
            Log.e("PageDetailImageView", "" + e.getMessage());
            Toast.makeText(getBaseContext(), R.string.app_api_load_error, Toast.LENGTH_LONG).show();
        }

        // The screen view is logged whether or not setup succeeded.
        PoqTracker.getProvider().logAnalyticsEvent("Page Screen", "", "");
    }

    private void setupViews() {

        try {

            // Get the dimensions of the image
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            double width = displayMetrics.widthPixels; //Get the pixel width
            // The thumbnail keeps its aspect ratio at full screen width. For example, a 600x400
            // thumbnail on a 1080-pixel screen gives wRatio 0.5556 and height ceil(400 / 0.5556) =
            // 720. A thumbnailWidth of 0 makes wRatio 0 and the cast height Integer.MAX_VALUE.
            double wRatio = mPage.thumbnailWidth / width;
            double height = Math.ceil(mPage.thumbnailHeight / wRatio);

            mImage.getLayoutParams().width = (int)width;
            mImage.getLayoutParams().height = (int)height;

            // Set text
            if (null != mPage.body) {

                // This config flag chooses between rendering the body in the WebView and rendering
                // it in the TextView.
                if (AppConfig.ShowHtmlSupportPageDetail) {

                    String htmlContent = mPage.body;
                    // Content stays hidden behind the spinner until the WebView client reports
                    // finish or error.
                    mContent.setVisibility(View.GONE);
                    mContentProgress.setVisibility(View.VISIBLE);

                    // Apply external css styling?
                    String embedCSSUrl = this.getString(R.string.css_style_url);
                    // When the css_style_url resource is empty, the body is loaded as-is without a
                    // wrapper page.
                    if (null != embedCSSUrl && !embedCSSUrl.isEmpty()) {

                        String htmlPage = "<html>";
                        htmlPage += "<head>";
                        htmlPage += String.format("<link href=\"%s\" rel=\"stylesheet\">", embedCSSUrl);
                        htmlPage += "</head>";
                        // The body gets class "page" so the linked stylesheet can target it.
                        htmlPage += "<body class=\"page\">";
                        htmlPage += htmlContent;
                        htmlPage += "</body>";
                        htmlPage += "</html>";

                        htmlContent = htmlPage;

                        Log.i("PageActivity", htmlContent);
                    }

                    // Loaded as data with no base URL and no history URL.
                    mContent.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);

                } else {

                    // Format html body to show line breaks correctly.
                    String formattedPageContent = mPage.body.replaceAll("(\r\n|\n)", "<br />");
                    mText.setText(Html.fromHtml(formattedPageContent, new HtmlImageGetter(this, mText), null));
                }
            }

            // Load the thumbnail image.
            if (null != mPage.thumbnailUrl && mPage.thumbnailUrl.contains(getString(R.string.page_urltoignore))) {

                mProgress.setVisibility(View.GONE);
                mImage.setVisibility(View.GONE);

            } else if (null != mPage.thumbnailUrl && !mPage.thumbnailUrl.isEmpty()) {

                // The image stays hidden behind the spinner until loading ends, then the two are
                // crossfaded over 200.
                ImageLoader.getInstance().displayImage(mPage.thumbnailUrl, mImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // While loading, only the spinner is visible.
                        mProgress.setVisibility(View.VISIBLE);
                        mImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.e("PageDetailImageView", "couldnt loaded " + failReason.hashCode());
                        // Failure and cancellation run the same crossfade as success, so the
                        // spinner is not left showing.
                        new AnimationHelper().crossfade(mImage, mProgress, 200);

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        new AnimationHelper().crossfade(mImage, mProgress, 200);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Log.e("PageDetailImageView", "cancelled loaded " + imageUri);
                        new AnimationHelper().crossfade(mImage, mProgress, 200);
                    }
                });
            } else {
                // A null or empty thumbnail URL hides both views.
                mProgress.setVisibility(View.GONE);
                mImage.setVisibility(View.GONE);
            }

            // Is the action button enabled?
            boolean isActionTitleSet = null != mPage.actionTitle && !mPage.actionTitle.isEmpty();
            boolean isActionTypeSet = null != mPage.actionType && !mPage.actionType.isEmpty();
            // The button needs both a title and a type; otherwise it keeps the GONE state set in
            // onCreate.
            boolean isActionButtonEnabled = isActionTitleSet && isActionTypeSet;

            if (isActionButtonEnabled) {
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setText(mPage.actionTitle);
                mActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("PageDetail", "Openning page: " + mPage.pageParameter);

                        // Rewrites this Page's type and parameter to the action's values, so
                        // PageHelper opens the action target using the same object.
                        mPage.pageType = mPage.actionType;
                        mPage.pageParameter = mPage.actionParameter;
                        new PageHelper(getBaseContext(), mPage).openPage();
                    }
                });
            }

        } catch (Exception e) {
            Log.e("PageDetailImageView", "" + e.getMessage());
            Toast.makeText(getBaseContext(), R.string.app_api_load_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRefresh() {
        // The result arrives in onNetworkEvent as GET_PAGE.
        getService().getPage(mPage.id).addRefresh().execute();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {

        // The refresh spinner is stopped for every event type.
        mSwipeRefreshLayout.setRefreshing(false);

        if (event == NetworkEvent.GET_PAGE) {

            ArrayList<Page> pages = (ArrayList<Page>)result;
            // Only the first page of the result is used, so the result must be a non-empty list.
            mPage = pages.get(0);

            // Hands the refreshed page to replacePage along with the shared AppConfig.Pages list.
            new HierarchyHelper().replacePage(mPage, AppConfig.Pages);

            // Rebuilds every view from the new mPage.
            setupViews();
        }
    }
}
