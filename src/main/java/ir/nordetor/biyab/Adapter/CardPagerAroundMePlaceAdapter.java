/*
 * Shows places as swipeable cards in a ViewPager and exposes each live CardView and a shared base
 * elevation through CardAdapter. addCardItem appends a place together with a null slot, which
 * keeps mData and mViews index-aligned. instantiateItem inflates and binds a card, then fills that
 * slot. destroyItem empties the slot again. Tapping a card opens ShowPlaceActivity with the
 * place's fields as extras. removeAll replaces both lists with empty ones, after which getCount
 * returns zero.
 */
package ir.nordetor.biyab.Adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import ir.nordetor.biyab.Activity.ShowPlaceActivity;
import ir.nordetor.biyab.Application.Beeyab;
import ir.nordetor.biyab.Interface.CardAdapter;
import ir.nordetor.biyab.Model.PlaceModel;
import ir.nordetor.biyab.R;
import ir.nordetor.biyab.Tools.BiyabUtils;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAroundMePlaceAdapter extends PagerAdapter implements CardAdapter  {
    private List<PlaceModel> mData;
    private float mBaseElevation;
    /**
     * Holds, for each position, the CardView that is currently instantiated, or null when the page
     * is not in the container.
     */
    private List<CardView> mViews;

    public CardPagerAroundMePlaceAdapter() {
        mData = new ArrayList<>();
        mViews = new ArrayList<>();

    }

    public void addCardItem(PlaceModel item) {
        // The null placeholder gives mViews.set in instantiateItem an existing index to overwrite;
        // without it set would throw IndexOutOfBoundsException.
        mViews.add(null);
        mData.add(item);
    }
    public void removeAll(){

        mData = new ArrayList<>();
        mViews = new ArrayList<>();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {


        // An index at or past the end, such as 3 when three cards exist, returns null instead of
        // throwing.
        if(position <= mViews.size()-1)
        return  mViews.get(position);

        return null;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = inflater.inflate(R.layout.item_around_me_place, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The place is read from mData at tap time using the captured position, so the
                // extras reflect the list as it is when the user clicks.
                if(mData.size() > 0){
                    Intent intent = new Intent(Beeyab.currentActivity, ShowPlaceActivity.class);
                    intent.putExtra("pelak", mData.get(position).getPelak());
                    intent.putExtra("name", mData. get(position).getName());
                    intent.putExtra("category1", mData. get(position).getLevel1_name());
                    intent.putExtra("category2",mData. get(position).getLevel2_name());
                    intent.putExtra("address", mData. get(position).getAddress());
                    Beeyab. currentActivity.startActivity(intent);
                    Beeyab. currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                }

            }
        });
        container.addView(view);
        bind(mData.get(position), view);
        CardView cardView = view.findViewById(R.id.cardView);

        // Zero serves as the "not yet read" marker, so the first card inflated sets the base
        // elevation and later cards reuse it.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }

        // MAX_ELEVATION_FACTOR is inherited from CardAdapter; the max elevation is a fixed
        // multiple of the first card's elevation.
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Skips positions the lists no longer hold, e.g. after removeAll or a shorter refill.
        if(mViews  != null&& position < mViews.size()) {
            mViews.set(position, null);
        }
    }

    private void bind(PlaceModel item, View view) {
        TextView tvTitle,txtAddress,txtDistance;
        AppCompatImageView imgItem;
        imgItem  = view.findViewById(R.id.imgItem);
        tvTitle  = view.findViewById(ir.nordetor.biyab.Activity.R.id.txtTitle);
        txtAddress  = view.findViewById(ir.nordetor.biyab.Activity.R.id.txtAddress);
        txtDistance  = view.findViewById(ir.nordetor.biyab.Activity.R.id.txtDistance);
        tvTitle.setText(item.getName());
        txtAddress.setText(item.getAddress());
        // The distance text is taken as whole metres: "1234" becomes 1.234 and shows as "1.2" plus
        // the km label, while "850" shows as "850" plus the m label. An empty string leaves the
        // distance view untouched.
        if(item.getDistance_point().isEmpty() ==false)
        // convert distance
        {
            int num = Integer.parseInt(item.getDistance_point());
            if (num >= 1000) {
                float result = (float) num / 1000;
                txtDistance.setText(String.format("%.01f", result) + " " + txtDistance.getContext().getResources().getString(R.string.km));
            } else {
                txtDistance.setText(item.getDistance_point() + " " + txtDistance.getContext().getResources().getString(R.string.m));
            }
        }
        // Only the first picture URL is used; without a list, a fixed placeholder string is passed
        // instead, with R.drawable.no_image as the fallback drawable.
        if (item.getUrl_pictures() != null) {
            BiyabUtils.INSTANCE.loadRoundedImage(imgItem,item.getUrl_pictures().get(0),R.drawable.no_image);
        } else {
            BiyabUtils.INSTANCE.loadRoundedImage(imgItem,"test",R.drawable.no_image);

        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
