/*
 * Checks that AspectRatioImageView sizes itself from its drawable's aspect ratio according to its
 * adjustMode attribute. Each case measures a fresh view under Robolectric with a 2:1 drawable and
 * a 300 by 300 upper bound.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measured(String mode) {
        // adjustMode is given as a string value, such as width|height, the way a layout file would
        // set it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // Overriding the intrinsic size gives the colour drawable a fixed 200 by 100 size, a 2:1
        // ratio.
        ColorDrawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        // AT_MOST lets the view choose any size up to 300 in each direction, so the result shows
        // what the mode picks.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fitsTheDrawableByItsAdjustMode() {
        AspectRatioImageView both = measured("width|height");
        // With both dimensions adjustable, the width fills the 300 limit and the height follows
        // the 2:1 ratio: 300 / 2 = 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = measured("width");
        // Width mode alone is checked only by its height, which also comes to 150 here.
        assertEquals(150, width.getMeasuredHeight());
    }
}
