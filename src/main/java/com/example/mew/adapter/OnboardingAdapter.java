/*
 * Supplies the pages of an onboarding ViewPager, one per entry of the titles array resource. The
 * constructor loads titles, descriptions and image IDs from resources. The pager calls
 * instantiateItem to inflate a page and add it to the container, and destroyItem to remove it,
 * with each view acting as its own key.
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

public class OnboardingAdapter extends PagerAdapter {

//     make array
    public String[] onboarding_titles;
    public String[] onboarding_descriptions;
    public int[] onboarding_images;
    Context context;
    LayoutInflater inflater;

//     constructor
    public OnboardingAdapter( Context context) {
        this.context = context;

        // get array resources
        this.onboarding_titles = context.getResources().getStringArray(R.array.array_onboarding_titles);
        this.onboarding_images = context.getResources().getIntArray(R.array.array_onboarding_images);
        this.onboarding_descriptions = context.getResources().getStringArray(R.array.array_onboarding_descriptions);
    }

//     find size of titles
    @Override
    public int getCount() {
        // Page count follows the titles array, so the descriptions array must have at least as
        // many entries or instantiateItem throws ArrayIndexOutOfBoundsException.
        return onboarding_titles.length;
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
        View view = inflater.inflate(R.layout.onboard_child, container, false);
        TextView textTitle = view.findViewById(R.id.child_onboarding_textView_title1);
        ImageView imgImage = view.findViewById(R.id.child_onboarding_imageView_image1);
        TextView textDesc = view.findViewById(R.id.child_onboarding_textView_desc1);

        textTitle.setText(onboarding_titles[position]);
        textDesc.setText(onboarding_descriptions[position]);
        // A TypedArray resolves each entry to a drawable resource ID; it is recycled once the ID
        // is taken.
        TypedArray images = context.getResources().obtainTypedArray(R.array.array_onboarding_images);
        imgImage.setImageResource(images.getResourceId(position,0));
        images.recycle();

        container.addView(view);
        return view;
    }
}
