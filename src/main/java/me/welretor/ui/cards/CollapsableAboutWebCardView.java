package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;

/**
 * Card with an item's title, a subtitle and its HTML description; tapping the title hides or
 * shows the description.
 */
public class CollapsableAboutWebCardView extends BaseCardView {
    private final TextView mTitle;
    private final TextView mSubTitle;
    private final WebView mWebView;

    public CollapsableAboutWebCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.session_about_web_card, this);
        mTitle = (TextView) findViewById(R.id.about_card_title);
        mSubTitle = (TextView) findViewById(R.id.about_card_subtitle);
        mWebView = (WebView) findViewById(R.id.about_card_description);
        mTitle.setOnClickListener(v -> mWebView.setVisibility(mWebView.getVisibility() == VISIBLE ? GONE : VISIBLE));
    }

    /**
     * Items carry no waitlist fields, so there is no waitlist state to show.
     */
    public void setWaitlistStateForItem(AgendaDTO.Item item) {
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mSubTitle.setText(subTitle);
    }

    public void setWebViewData(String html) {
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void setWebviewClient(WebViewClient webViewClient) {
        mWebView.setWebViewClient(webViewClient);
    }
}
