/*
 * Robolectric tests that build an AspectRatioImageView from an attribute set and give it a 200x100
 * GradientDrawable. Each test adds the view to a FrameLayout with the given layout sizes, measures
 * the parent exactly, then checks the view's measured size. The cases vary the ariv_fit flags, the
 * padding, a width ratio tied to a reference view, or the measure spec. Every expected size
 * follows from keeping the drawable's 2:1 ratio inside the bounds.
 */
package com.peltano.cantodelambu.peroxo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The view sized by a FrameLayout to its 200x100 drawable, with the attributes a layout gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * JUnit builds a new test object per test, so each test starts with an empty parent that has
     * no id.
     */
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    private static AttributeSetBuilder fit(String flags)
    {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fit, flags);
    }

    private AspectRatioImageView measure(AttributeSetBuilder attrs, int width, int height,
                                         int parentWidth, int parentHeight)
    {
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the drawable an intrinsic 200x100, the ratio the view keeps.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        parent.addView(view, width, height);
        // With EXACTLY specs, the FrameLayout passes its full size down to the child as EXACTLY
        // for MATCH and as AT_MOST for WRAP.
        parent.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                       View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view)
    {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void fitWidthTakesTheHeightFromTheWidth()
    {
        // The width is fixed at 400, so the height is 400 / 2 = 200, well under the 1000 offered.
        assertSize(400, 200, measure(fit("width"), MATCH, WRAP, 400, 1000));
    }

    @Test
    public void fitHeightTakesTheWidthFromTheHeight()
    {
        // The height is fixed at 300, so the width is 300 * 2 = 600, under the 1000 offered.
        assertSize(600, 300, measure(fit("height"), WRAP, MATCH, 1000, 300));
    }

    @Test
    public void fitBothScalesToTheTighterBoundInsideThePadding()
    {
        AttributeSetBuilder attrs = fit("width|height").addAttribute(android.R.attr.padding, "10px");
        AspectRatioImageView view = measure(attrs, WRAP, WRAP, 400, 400);
        // 380 / 200 limits the scale: 380x190 inside, 10 of padding on each side.
        assertSize(400, 210, view);
    }

    @Test
    public void aReferenceViewBoundsTheSizeByItsRatio()
    {
        // The parent takes the referenced id and a width of 400 in its layout params, so the
        // reference resolves to the view's own parent.
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, WRAP));
        AttributeSetBuilder attrs = fit("width|height")
                .addAttribute(R.attr.ariv_widthRatio, "0.5")
                .addAttribute(R.attr.ariv_referenceView, "@id/toolbar");
        // Half of the reference's 400 is tighter than the 1000 the layout offers.
        assertSize(200, 100, measure(attrs, WRAP, WRAP, 1000, 1000));
    }

    @Test
    public void fitBothInAScrollingListIsBoundByItsWidthAlone()
    {
        // The first measure, through the parent, attaches the view; the second call then measures
        // it directly with the list's spec.
        AspectRatioImageView view = measure(fit("width|height"), WRAP, WRAP, 400, 400);
        // A vertical RecyclerView measures its rows' height UNSPECIFIED with a size of 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With no bound on the height, the width of 400 alone gives 400 / 2 = 200.
        assertSize(400, 200, view);
    }

    @Test
    public void aReferenceViewThatNoAncestorCarriesLeavesTheBoundsInAWindow()
    {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        AttributeSetBuilder attrs = fit("width|height")
                .addAttribute(R.attr.ariv_widthRatio, "0.5")
                .addAttribute(R.attr.ariv_referenceView, "@id/toolbar");
        // No view with the toolbar id is found here, so only the 400 width bounds the 2:1
        // drawable, giving 400x200.
        assertSize(400, 200, measure(attrs, WRAP, WRAP, 400, 1000));
    }
}
