/*
 * Static helpers that switch a view's visibility, and for buttons also set the enabled state with
 * a matching background opacity.
 */
package com.meldalia.android.utils;

import android.view.View;
import android.widget.Button;

/**
 * This class contains view management utility methods
 */
public class ViewUtils {

    /**
     * Keeps the button visible but dimmed, at background alpha 75 of a maximum 255.
     */
    public static void disableButton(Button btn) {
        btn.setVisibility(View.VISIBLE);
        btn.getBackground().setAlpha(75);
        btn.setEnabled(false);
    }  
    
    public static void enableButton(Button btn) {
        btn.setVisibility(View.VISIBLE);
        btn.getBackground().setAlpha(255);
        btn.setEnabled(true);
    } 

    public static void hide(View view) {
        // GONE also removes the view from layout, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
