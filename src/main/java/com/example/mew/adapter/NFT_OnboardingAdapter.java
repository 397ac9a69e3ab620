/*
 * Supplies the pages of an onboarding ViewPager, one per entry of the titles array resource.
 * Titles, descriptions and image IDs are loaded from resources in the constructor. The pager then
 * calls instantiateItem to inflate a page and add it to the container, and destroyItem to remove
 * it. Each page's view serves as its own key.
 */
package com.example.mew.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.example.mew.R;

public class NFT_OnboardingAdapter extends PagerAdapter {

//     make array
    public String[] NFTonboarding_titles;
    public String[] NFTonboarding_descriptions;
    public int[] NFTonboarding_images;
    Context context;
    LayoutInflater inflater;

//     construction
    public NFT_OnboardingAdapter( Context context) {
        this.context = context;

        // get array resources
        this.NFTonboarding_titles = context.getResources().getStringArray(R.array.array_nft_onboarding_titles);
        this.NFTonboarding_images = context.getResources().getIntArray(R.array.array_NFTonboarding_images);
        this.NFTonboarding_descriptions = context.getResources().getStringArray(R.array.array_NFTonboarding_descriptions);
    }

//     find size of titles
    @Override
    public int getCount() {
        // Page count follows the titles array, so the descriptions array must have at least as
        // many entries or instantiateItem throws ArrayIndexOutOfBoundsException.
        return NFTonboarding_titles.length;
    }

//     compare view and object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

//     remove view
    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        // The cast requires the root of the inflated layout to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

//     use inflater to link xml layout and get view objects
    @Override
    public Object instantiateItem(ViewGroup container, int position){

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated unattached because the view is added to the container explicitly below.
        View view = inflater.inflate(R.layout.nft_onboardchild, container, false);
        TextView textTitle = view.findViewById(R.id.child_NFTonboarding_textView_title1);
        ImageView imgImage = view.findViewById(R.id.child_NFTonboarding_imageView_image1);
        TextView textDesc = view.findViewById(R.id.child_NFTonboarding_textView_desc1);

        TextView textHashtag = view.findViewById(R.id.child_NFTonboarding_textView_hashtag);

        textTitle.setText(NFTonboarding_titles[position]);
        textDesc.setText(NFTonboarding_descriptions[position]);
        // The hashtag line stays visible only on the first page.
        if (position > 0) {
            textHashtag.setVisibility(View.GONE);
        }

        // Images are read through a TypedArray so each entry resolves to a drawable resource ID;
        // the array is recycled once the ID is taken.
        TypedArray ta = context.getResources().obtainTypedArray(R.array.array_NFTonboarding_images);
        ta.getResourceId(position, 0);
        imgImage.setImageResource(ta.getResourceId(position,0));
        ta.recycle();

        container.addView(view);
        return view;
    }
}
