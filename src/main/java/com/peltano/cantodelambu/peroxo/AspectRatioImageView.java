/*
 * Sizes an ImageView to keep its drawable's aspect ratio, on the sides chosen by the ariv_fit
 * attribute. The constructor reads the fit flags, an optional ancestor id and two ratios once from
 * the styled attributes. onMeasure first narrows the space the parent offers by that ancestor's
 * size times the ratios. It then picks a branch by the fit flags, works out the fitted sides, and
 * hands exact specs to ImageView's own measuring.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Improved control over the scaling of an ImageView.
 */
public class AspectRatioImageView extends ImageView 
{
    /**
     * Fixed at construction from the ariv_* attributes and read on every measure pass.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // ariv_fit is a flag set read as bits: 1 sets fitWidth, 2 sets fitHeight, and 3 sets
        // both.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_ariv_fit, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_ariv_fit, 0) & 2) == 2;
        // View.NO_ID means no reference view, and the ancestor search below is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_referenceView, View.NO_ID);
        // With both ratios at their 1.0 default the reference view is ignored, even when one is
        // set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f);
        // The TypedArray goes back to the shared pool here, so every attribute must be read before
        // this line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // Space left for the image once padding is removed; it is negative when padding exceeds
        // the offered size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        if(referenceViewId != View.NO_ID)
        {
	        if(this.widthRatio != 1.0 || this.heightRatio != 1.0)
	        {
		        // The walk ends at the root, whose parent is no View.
		        View parent = getParent() instanceof View ? (View) getParent() : null;
		        while(parent != null)
		        {
	        		// Only the nearest ancestor with this id counts; the break ends the search
	        		// even when it has no layout params.
	        		if(parent.getId() == referenceViewId)
	        		{
	        			ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
	        			if(layoutParams != null)
	        			{
		        			double refViewMaxWidth = 0;
        					double refViewMaxHeight = 0;
        					// A fixed layout size in pixels is used when positive; MATCH_PARENT
        					// and WRAP_CONTENT are negative, so the ancestor's last measured size
        					// is used instead. Example: a layout width of 400, widthRatio 0.5 and
        					// padding of 20 give 180, so an offered 300 shrinks to 180.
        					if(layoutParams.width > 0)
        						refViewMaxWidth = (layoutParams.width * this.widthRatio) - paddingWidth;
        					else
        						refViewMaxWidth = (parent.getMeasuredWidth() * this.widthRatio) - paddingWidth;
        					if(layoutParams.height > 0)
        						refViewMaxHeight = (layoutParams.height * this.heightRatio) - paddingHeight;
        					else
        						refViewMaxHeight = (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
        					// The reference can only narrow the bounds; a result of zero or below
        					// leaves the spec's bound in place.
        					if(refViewMaxWidth > 0 && maxWidth > refViewMaxWidth)
        						maxWidth = refViewMaxWidth;
        					if(refViewMaxHeight > 0 && maxHeight > refViewMaxHeight)
        						maxHeight = refViewMaxHeight;
	        			}
	        			break;
	        		}
        			parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
		        }
	        }
        }
        Drawable d = getDrawable();
        if (d != null) 
        {
            if (fitWidth && fitHeight) 
            {
                // The ImageView is such that we can size on both dimensions.
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) 
                {
                    // The drawable is bad, just call the superclass.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                // Compute the ratio. An UNSPECIFIED spec (as in a scrolling container) bounds
                // nothing; with neither side bounded the drawable keeps its own size.
                double scale = Math.min(
                        widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / intrinsicWidth),
                        heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / intrinsicHeight));
                // Both specs UNSPECIFIED: neither side bounds the image, so it keeps scale 1.
                if (scale == Double.MAX_VALUE)
                    scale = 1.0;

                // Adding 0.5 rounds to the nearest pixel. Example: a 200x100 drawable with
                // maxWidth 300 and maxHeight 100 gives scales 1.5 and 1.0, so min 1.0 gives
                // 200x100, plus padding.
                int computedWidth = (int) (intrinsicWidth * scale + 0.5);
                int computedHeight = (int) (intrinsicHeight * scale + 0.5);
                
                int measuredWidth = computedWidth + paddingWidth;
                int measuredHeight = computedHeight + paddingHeight;
                
                super.onMeasure(
                		MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                		MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            } 
            else if (fitWidth) 
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth <= 0) 
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // We know the width. Compute the ratio.
                double newHeight = (d.getIntrinsicHeight() * maxWidth) / intrinsicWidth + 0.5; 

                int computedHeight = (int)newHeight + paddingHeight;

                super.onMeasure(widthMeasureSpec, 
                		MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY));
            } 
            else if (fitHeight) 
            {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight <= 0) 
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                
                // We know the height. Compute the ratio.
                double newWidth = (d.getIntrinsicWidth() * maxHeight) / intrinsicHeight + 0.5;
                
            	int computedWidth = (int)newWidth + paddingWidth;
                
                super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.EXACTLY), 
                		heightMeasureSpec);
            } 
            else 
            {
                // Neither dimension is fixed, take the default.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } 
        else 
        {
            // No drawable: nothing to fit, so ImageView measures as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
