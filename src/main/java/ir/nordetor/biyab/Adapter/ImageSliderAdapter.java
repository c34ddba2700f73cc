/*
 * Pages a list of slider items into a ViewPager. Each page is inflated, its image height is scaled
 * to the screen width, and a rounded image is loaded into it. A play icon appears for any type
 * other than empty, jpg or png, and it opens VideoPlayerActivity with the item's URL. Tapping the
 * image of an item whose typeCheck is "1" joins that item's category data into comma-separated ids
 * and names. It then stores them in DataHolder and in a Bundle, and swaps in
 * ShowPlaceListCategoryFragment. The caller's list is kept by reference, so getCount follows later
 * changes to it.
 */
package ir.nordetor.biyab.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import ir.nordetor.biyab.Activity.VideoPlayerActivity;
import ir.nordetor.biyab.Application.Beeyab;
import ir.nordetor.biyab.Fragment.Category.ShowPlaceListCategoryFragment;
import ir.nordetor.biyab.Model.ImageSliderModel;
import ir.nordetor.biyab.Model.SliderDataModel;
import ir.nordetor.biyab.R;
import ir.nordetor.biyab.Tools.BiyabUtils;
import ir.nordetor.biyab.Tools.ChangerFragment;
import ir.nordetor.biyab.Tools.DataHolder;

import java.util.List;

public class ImageSliderAdapter extends PagerAdapter {

    private Context mContext;
    private List<ImageSliderModel> imageList;
    private LayoutInflater inflater;

    public ImageSliderAdapter(Context mContext, List<ImageSliderModel> imageList) {
        this.mContext = mContext;
        this.imageList = imageList;
        // The inflater is built once from the constructor's context and reused for every page.
        inflater = LayoutInflater.from(this.mContext);

    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.item_image_slider, container, false);
        /**
         * Adjust the image height according to device screen width
         */
        Display display = Beeyab.currentActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills size with the current display's width and height in pixels.
        display.getSize(size);



        int width = size.x;


        ViewGroup.LayoutParams imgLayout = group.findViewById(R.id.imageView).getLayoutParams();
        // This keeps the image at about a 1.7:1 ratio; a 1080 px wide screen gives 1080/1.7 =
        // 635.29, truncated to 635 px.
        imgLayout.height = (int) (width/1.7);

        // An empty URL is replaced by a fixed non-empty string, with R.drawable.no_image passed as
        // the fallback.
        if(!"".equals(imageList.get(position).getUrl()))
        BiyabUtils.INSTANCE.loadRoundedImageSlider(group.findViewById(R.id.imageView),imageList.get(position).getUrl(),R.drawable.no_image);
        else
            BiyabUtils.INSTANCE.loadRoundedImageSlider(group.findViewById(R.id.imageView),"asfje",R.drawable.no_image);


        if(imageList.get(position).getType().equals("")){
            group.findViewById(R.id.imgPlay).setVisibility(View.GONE);

        }
        else {
            // The comparison ignores case, so "JPG" also hides the icon, while a type such as
            // "mp4" shows it.
            if(imageList.get(position).getType().toLowerCase().equals("jpg")||imageList.get(position).getType().toLowerCase().equals("png")){
                group.findViewById(R.id.imgPlay).setVisibility(View.GONE);
            }else {
                group.findViewById(R.id.imgPlay).setVisibility(View.VISIBLE);
            }
        }

        // The listener is attached on every page, but a GONE view receives no clicks, so it only
        // fires for video-type items.
        group.findViewById(R.id.imgPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Beeyab.currentActivity, VideoPlayerActivity.class);
                intent.putExtra("url", imageList.get(position).getUrl());
                intent.putExtra("check", "0");
                intent.putExtra("state", "0");
                Beeyab.currentActivity.startActivity(intent);
                Beeyab.currentActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        group.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other typeCheck makes the image tap do nothing.
                if("1".equals(imageList.get(position).getTypeCheck())) {
                    String idList = "", categoryLevel1List = "", categoryLevel2List = "";
                    for (int iList = 0; iList < imageList.get(position).getData().size(); iList++) {
                        if (iList == 0) {
                            categoryLevel1List = imageList.get(position).getData().get(iList).getParent_name();
                        }
                        // For data with ids 4, 7, 9 and names A, B, C, idList becomes "4,7,9" and
                        // categoryLevel2List becomes "A,B,C". Level 1 is taken only from the first
                        // entry's parent name. Empty data leaves all three strings empty.
                        if (iList == imageList.get(position).getData().size() - 1) {
                            idList += imageList.get(position).getData().get(iList).getId();
                            categoryLevel2List += imageList.get(position).getData().get(iList).getName();
                        } else {
                            idList += imageList.get(position).getData().get(iList).getId() + ",";
                            categoryLevel2List += imageList.get(position).getData().get(iList).getName() + ",";
                        }
                    }
                    // These static fields are written before the fragment is created, so code that
                    // reads DataHolder sees the values for this tap.
                    DataHolder.categoryLevel1 = categoryLevel1List;
                    DataHolder.categoryLevel2 = categoryLevel2List;

                    Bundle bundle = new Bundle();
                    // These keys equal Tags.ID_LEVEL2, Tags.NAME_CATEGOR1 and Tags.NAME_CATEGOR2,
                    // written here as literals.
                    bundle.putString("idLevel2", idList);
                    bundle.putString("nameCategory1", categoryLevel1List);
                    bundle.putString("nameCategory2", categoryLevel2List);

                    ShowPlaceListCategoryFragment fragment = new ShowPlaceListCategoryFragment();
                    fragment.setArguments(bundle);
                    ChangerFragment.replaceFragmentsWithfadeAnimation(fragment);
                }
            }
        });

        // The same group is added and returned, which lets isViewFromObject match the page by
        // identity.
        container.addView(group);
        return group;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);

    }
}
