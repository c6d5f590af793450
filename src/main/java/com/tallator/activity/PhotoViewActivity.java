/*
 * Full-screen pager of images whose paths arrive in the intent's "photosPathList" extra. It starts
 * at the page given by an int extra, which defaults to 0. Each page inflates a zoomable PhotoView
 * with the file name as its title. viewCache stores the page views by position. When a new page is
 * selected, the view of the page being left is looked up there and its zoom is reset.
 */
package com.tallator.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvavik.nvdemo.R;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 在照片类中,传过来的字符串 photopathlist 里面有图片的的 路径
 */
public class PhotoViewActivity extends Activity {
    private ViewPager viewPager;
    /**
     * Slot i is meant to hold the view of page i. onPageSelected reads it by position.
     */
    private ArrayList<View> viewCache;//记录最后观察的View
    private ArrayList<String> photoPaths;
    /**
     * Chooses how a short cache grows: true pads every missing slot up to the new page, false
     * inserts one view at its position.
     */
    boolean preloadAll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewCache = new ArrayList<View>();
        photoPaths = new ArrayList<String>();

        //第一步;得到传过来的图片列表的路径;

        photoPaths = getIntent().getStringArrayListExtra("photosPathList");
        for (int i = 0; i < photoPaths.size(); i++) {
            Log.e("du", photoPaths.get(i).toString());
        }
        int position=getIntent().getIntExtra("positon",0);
        Log.e("du", position + "");

        //第二步;设置适配器;

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photoPaths.size();//设置ViewPager的页数
            }


            @Override
            public boolean isViewFromObject(View view, Object o) {
                // Each page object is its own view.
                return view == o;
            }


            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View view = getLayoutInflater().inflate(R.layout.viewpager_item, container, false);//设置每一页的样式
                final PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
                TextView title_data =(TextView) view.findViewById(R.id.title_data);
                photoView.setImageURI(Uri.parse(photoPaths.get(position)));

                final String photoname = photoPaths.get(position);
                // The title is the text after the last "/". For example, "/sdcard/DCIM/a.jpg"
                // shows "a.jpg", and a path with no slash shows in full, since lastIndexOf returns
                // -1.
                title_data.setText(photoname.substring(photoname.lastIndexOf("/") +1));


                container.addView(view);//将view添加到Viewgroup容器中
                // The cache is too short for this position. For example, with size 0 and page 2,
                // the loop puts this view in slots 0, 1 and 2. Page 0 is later corrected by the
                // replace branch below.
                if (viewCache.size() - 1 < position) {
                    if (preloadAll) {
                        // Fills the cache up to this page, so slot i holds page i.
                        for (int i = viewCache.size(); i <= position; i++) {
                            viewCache.add(view);
                        }
                    } else {
                        viewCache.add(position, view);
                    }
                    Log.d("chen", "新增");
                } else {
                    // The slot exists already. It is replaced only when it holds a different view,
                    // so the later views of pages padded earlier take their own slots.
                    View cacheView = viewCache.get(position);
                    if (cacheView == null) {
                        viewCache.add(position, view);
                        Log.d("chen", "空的");
                    } else if (!cacheView.equals(view)) {
                        viewCache.remove(position);
                        viewCache.add(position, view);
                        Log.d("chen", "修改");
                    }

                }

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page leaves the container, but viewCache keeps its view for lookups by
                // position.
                container.removeView((View) object);//删除页卡
            }


        });
        //第三步:监听这个viewpager的回调方法，用来界面不再缩放;
       viewPager.setCurrentItem(position);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  //页面滚动事件监听

            // The page shown when the last drag began, 0 before any drag. onPageSelected uses it
            // to find the page being left.
            int lastPosition;

            @Override
            public void onPageScrollStateChanged(int state) {

                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        Log.d("chen", "SCROLL_STATE_DRAGGING");
                        lastPosition = viewPager.getCurrentItem();//getCurrentItem为当前页面
                        break;

                    default:
                        break;

                }
            }


            @Override
            public void onPageSelected(int position) {

                Log.d("chen", "onPageSelected----" + position);
                // Looks up the view of the page being left. Turning zoom off and on makes
                // PhotoView drop its current scale.
                View lastView = viewCache.get(lastPosition);
                PhotoView photoView = (PhotoView) lastView.findViewById(R.id.photoView);


                photoView.setZoomable(false);//还原
                photoView.setZoomable(true);//其实是切换图片的时候把缩放的属性给还原了。
                Log.d("chen", "lastView----" + lastView.toString());
                Log.d("chen", "size----" + viewCache.size());


            }


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


        });
    }
}
