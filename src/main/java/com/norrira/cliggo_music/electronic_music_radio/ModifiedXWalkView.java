/*
 * Web view whose JavaScript timers keep running when it is hidden, so the page's player goes on in
 * the background. The constructor taking an AttributeSet is the one used when the view is inflated
 * from a layout.
 */
package com.norrira.cliggo_music.electronic_music_radio;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.xwalk.core.XWalkView;

public class ModifiedXWalkView extends XWalkView {

    public ModifiedXWalkView(Context context, Activity activity) {
        super(context, activity);
    }

    public ModifiedXWalkView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Keep JavaScript timers running when the view is hidden
    @Override
    public void onHide() {

        resumeTimers();
    }

}
