package me.welretor.ui.util;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import me.welretor.R;
import me.welretor.StateManager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Colour, drawable, keyboard and intent helpers shared by the screens.
 */
public class UIUtils {

    /**
     * The event's brand colour when one is stored, else material_color_primary.
     */
    public static int getPrimaryColor(Context context) {
        return getCustomColor(StateManager.getPrimaryColor(context), R.color.material_color_primary, context);
    }

    /**
     * Parses a "#rrggbb" colour; a blank one gives the fallback colour resource.
     */
    public static int getCustomColor(String color, int fallbackColorRes, Context context) {
        if (StringUtils.isNotBlank(color)) {
            return Color.parseColor(color);
        }
        return ContextCompat.getColor(context, fallbackColorRes);
    }

    public static ColorStateList getPrimaryColorStateList(Context context) {
        return ColorStateList.valueOf(getPrimaryColor(context));
    }

    /**
     * A copy of the drawable tinted with the colour, so other users of the resource keep theirs.
     */
    public static Drawable colorImageDrawables(int drawableRes, Context context, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Animates the group's children when they appear, vanish or change size.
     */
    public static void setAnimateLayoutTransitionChanges(ViewGroup viewGroup) {
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(transition);
    }

    /**
     * A mailto intent for email apps only; cc may be null.
     */
    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
