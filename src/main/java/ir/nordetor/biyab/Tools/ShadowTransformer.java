package ir.nordetor.biyab.Tools;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import ir.nordetor.biyab.Interface.CardAdapter;

/**
 * Lifts the card in the middle of the pager: its elevation grows up to
 * CardAdapter.MAX_ELEVATION_FACTOR times the base one as it comes to the centre and, with
 * scaling on, it grows by up to a tenth.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private static final float MAX_SCALE_GAIN = 0.1f;

    private final ViewPager viewPager;
    private final CardAdapter adapter;
    private boolean scalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        scalingEnabled = enable;
        lift(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        lift(position + positionOffset);
    }

    /** Sets each card by its distance (in pages, at most 1) from the pager's position. */
    private void lift(float pagerPosition) {
        float baseElevation = adapter.getBaseElevation();
        for (int i = 0; i < adapter.getCount(); i++) {
            CardView card = adapter.getCardViewAt(i);
            if (card == null)
                continue;
            float nearness = 1 - Math.min(1, Math.abs(i - pagerPosition));
            card.setCardElevation(baseElevation + baseElevation * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * nearness);
            float scale = scalingEnabled ? 1 + MAX_SCALE_GAIN * nearness : 1;
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        // the cards are set in onPageScrolled
    }
}
