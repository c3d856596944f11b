package me.welretor;

import android.content.Context;
import android.content.Intent;

import me.welretor.ui.WebViewActivity;

/**
 * Runs a web flow chosen by its type. Type 5, the add-event flow, opens add_event_flow_url; it is
 * the only type the app starts.
 */
public class WebOAuthActivity extends WebViewActivity {

    public static final int FLOW_ADD_EVENT = 5;

    public static Intent createIntent(Context context, int flowType) {
        Intent intent = new Intent(context, WebOAuthActivity.class);
        if (flowType == FLOW_ADD_EVENT) {
            intent.putExtra(EXTRA_URL, context.getString(R.string.add_event_flow_url));
        }
        return intent;
    }
}
