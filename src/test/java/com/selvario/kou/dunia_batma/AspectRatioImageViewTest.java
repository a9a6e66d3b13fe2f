/*
 * Measures AspectRatioImageView against a 200x100 drawable, a 2:1 ratio, under each
 * fixed-dimension setting and with or without a cap taken from a reference view's width. Each test
 * builds a fresh view from an attribute set, so the flags arrive through the same attribute path a
 * layout uses, then checks the measured width and height.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * refId and maxWidthRatio are added together or not at all; a null refId means no cap.
     */
    private static AspectRatioImageView view(String flags, String refId, String maxWidthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, flags);
        if (refId != null) {
            builder.addAttribute(R.attr.maxRefViewId, refId).addAttribute(R.attr.maxWidthRatio, maxWidthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthFlagDerivesHeightFromTheDrawableRatio() {
        AspectRatioImageView v = view("width", null, null);
        // The 999 height is ignored: 300 wide at 2:1 gives 150 high.
        v.measure(exactly(300), exactly(999));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void heightFlagDerivesWidthFromTheDrawableRatio() {
        AspectRatioImageView v = view("height", null, null);
        // 50 high at 2:1 gives 100 wide; the 999 width is ignored.
        v.measure(exactly(999), exactly(50));
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideTheReferenceViewCap() {
        AspectRatioImageView v = view("width|height", "@android:id/content", "0.5");
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The view sits under the reference so the lookup among its ancestors finds
        // android.R.id.content.
        reference.addView(v);
        v.measure(exactly(300), exactly(300));
        // The cap is half the reference's 400 width, so the 200x100 drawable keeps its size.
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFillTheWidthWhenTheHeightIsUnspecified() {
        AspectRatioImageView v = view("width|height", null, null);
        // With no height limit, both flags fill the 300 width and derive 150 from the ratio.
        v.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void aReferenceIdThatNoAncestorCarriesSetsNoCap() {
        AspectRatioImageView v = view("width|height", "@android:id/list", "0.5");
        // In an activity, android.R.id.content is an ancestor but android.R.id.list is not, so no
        // cap applies and the result matches the uncapped 300x150.
        Robolectric.setupActivity(Activity.class).setContentView(v);
        v.measure(exactly(300), exactly(300));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }
}
