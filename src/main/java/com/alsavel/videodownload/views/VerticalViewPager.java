package com.alsavel.videodownload.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager
{
    public VerticalViewPager(Context context)
    {
        super(context);
        initPager();
    }

    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPager();
    }

    /**
     * true here asks ViewPager to draw its pages in reverse order.
     */
    private void initPager()
    {
        // The majority of the magic happens here
        setPageTransformer(true, new VerticalPageTransformer());

        // Disable the over-scroll effect
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * To be able to perform the vertical swipe we need to actually switch the X and Y coordinates of
     * our touch events. This method swaps the coordinates
     */
    private MotionEvent swapXY(MotionEvent ev)
    {
        float width = getWidth();
        float height = getHeight();

        // Scaled rather than raw-swapped so the point stays in bounds: in a 1080x1920 view, y 960
        // becomes x 540.
        float swappedX = (ev.getY() / height) * width;
        float swappedY = (ev.getX() / width) * height;

        // The event passed in is changed in place, and that same object is returned.
        ev.setLocation(swappedX, swappedY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // A second swap undoes the first, because the width and height factors cancel, so this
        // restores the original x and y.
        swapXY(ev); // return touch coordinates to original reference frame for any child views
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // No swap back is done, because the pager itself handles this event.
        return super.onTouchEvent(swapXY(ev));
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View view, float position)
        {
            if (position < -1)
            { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            }
            else if (position <= 1)
            { // [-1,1]
                view.setAlpha(1);

                // Counteract the default swipe
                view.setTranslationX(view.getWidth() * -position);

                // set Y position to swipe in from top
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);

            }
            else
            { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
