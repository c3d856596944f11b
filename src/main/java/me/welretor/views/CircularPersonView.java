package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.model.User;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A person's round picture, or their initials on the primary colour when there is none.
 */
public class CircularPersonView extends FrameLayout {

    /** setUserData click action: a tap opens the person's profile. */
    public static final int CLICK_OPENS_PROFILE = 1;

    private final ImageView mPicture;
    private final TextView mInitials;
    private boolean mHandleClicks = true;

    public CircularPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(UIUtils.getPrimaryColor(context));
        setBackground(circle);
        // The oval background is the outline, so the picture is clipped round.
        setClipToOutline(true);

        mInitials = new TextView(context);
        mInitials.setGravity(Gravity.CENTER);
        mInitials.setTextColor(Color.WHITE);
        addView(mInitials, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPicture = new ImageView(context);
        mPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mPicture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A blank image URL shows the name's initials.
     */
    public void setGenericData(String imageUrl, String name) {
        StringBuilder initials = new StringBuilder();
        for (String part : StringUtils.split(StringUtils.defaultString(name))) {
            if (initials.length() < 2) {
                initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        mInitials.setText(initials);
        mPicture.setImageDrawable(null);
        if (StringUtils.isNotBlank(imageUrl)) {
            Picasso.with(getContext()).load(imageUrl).fit().centerCrop().into(mPicture);
        }
    }

    /**
     * Shows the user; with CLICK_OPENS_PROFILE (and clicks handled) a tap opens the user's
     * profile, tied to activityId when it is not null.
     */
    public void setUserData(final User user, int clickAction, final String activityId) {
        setGenericData(user.getImageUrl(), user.getName());
        if (mHandleClicks && clickAction == CLICK_OPENS_PROFILE) {
            setOnClickListener(v -> getContext().startActivity(
                    ProfileDisplayFragmentActivity.createProfileActivityIntent(user.getUserId(), getContext(), activityId)));
        }
    }

    public void shouldHandleClicks(boolean handleClicks) {
        mHandleClicks = handleClicks;
        setClickable(handleClicks);
    }
}
