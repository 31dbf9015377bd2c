/*
 * Shows a swipeable gallery of local images. The intent carries a path prefix and a gallery JSON,
 * which parseJson turns into full image paths and a start index. SlideShowPagerAdapter then
 * creates one SlideShowFragment per path as pages are needed, and the pager opens at the start
 * index.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowActivity extends AppStudioFragmentActivity {
	
    public static final String EXTRA_KEY_IMAGE_PREFIX = "slide_show_activity_image_prefix";
    public static final String EXTRA_KEY_GALLERY_JSON = "slide_show_activity_gallery_json";
    private String imagePrefix;
	private List<String> imageList = new ArrayList<String>();
	/**
	 * Stays 0 when the JSON has no startIndex or fails to parse.
	 */
	private int startIndex = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_show_page);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.slide_show_pager);
        // Must be read before parseJson, which puts this prefix in front of every image entry.
        this.imagePrefix = this.getIntent().getStringExtra(EXTRA_KEY_IMAGE_PREFIX);
        this.parseJson(this.getIntent().getStringExtra(EXTRA_KEY_GALLERY_JSON));
        SlideShowPagerAdapter mDemoCollectionPagerAdapter = new SlideShowPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        mViewPager.setCurrentItem(startIndex);
    }
    
    /**
     * With prefix /g/ and {"images":["a.jpg","b.jpg"],"startIndex":1}, the list becomes /g/a.jpg
     * and /g/b.jpg and the pager opens on the second image.
     */
    public void parseJson(String json){
        try
        {
            JSONObject gallery=new JSONObject(json);
            if(gallery.has("images")){
                JSONArray imagesArray=gallery.getJSONArray("images");
                for(int i=0;i<imagesArray.length();i++){
                    this.imageList.add(imagePrefix+imagesArray.getString(i));
                }
            }
            if(gallery.has("startIndex")){
                startIndex=gallery.getInt("startIndex");
            }
        }catch(JSONException jex){
            // A JSONException is only logged; images added before the error stay in the list.
            Log.w("SlideShowActivity","" +jex);
        }
    }
   /**
    * FragmentStatePagerAdapter asks getItem for each page on demand, and the page count equals the
    * number of parsed images.
    */
   public class SlideShowPagerAdapter extends FragmentStatePagerAdapter {
        public SlideShowPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new SlideShowFragment(imageList.get(i));
            return fragment;
        }
        
        @Override
        public int getCount() {
            return imageList.size();
        }
    }

}
