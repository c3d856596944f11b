/*
 * Gives an AppCompat button white text, a background tint in a colour the caller picks, and a
 * click handler, and can show a white spinner while an action runs. setData fills the button.
 * showProgress and hideProgress work as a pair: hideProgress removes every compound drawable and
 * re-enables the button, whatever was set before.
 */
package me.welretor.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * A button filled with a given colour that can show a spinner while its action runs.
 */
public class ColoredButton extends AppCompatButton {

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String text, int color, View.OnClickListener listener) {
        setText(text);
        setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
        setOnClickListener(listener);
    }

    /**
     * Disables the button and shows a spinner beside its text.
     */
    public void showProgress() {
        CircularProgressDrawable spinner = new CircularProgressDrawable(getContext());
        spinner.setColorSchemeColors(Color.WHITE);
        spinner.setStyle(CircularProgressDrawable.DEFAULT);
        // getTextSize is in pixels, so the spinner is a square the height of the text; 14sp text
        // at a scaled density of 3 gives a 42px spinner.
        int size = (int) getTextSize();
        spinner.setBounds(0, 0, size, size);
        setEnabled(false);
        // setCompoundDrawables draws the spinner at the bounds set above, not at its intrinsic
        // size, which is why setBounds has to run first.
        setCompoundDrawables(spinner, null, null, null);
        spinner.start();
    }

    public void hideProgress() {
        setCompoundDrawables(null, null, null, null);
        setEnabled(true);
    }
}
