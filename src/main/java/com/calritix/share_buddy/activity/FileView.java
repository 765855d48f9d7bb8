/*
 * Shows a swipeable, pinch-zoomable pager of a book's image files, whose names arrive as a
 * serializable ArrayList under the Data extra. Each page is an ImageView that view_adapter builds
 * on demand. It loads from the local images copy when present and from the server path otherwise.
 */
package com.calritix.share_buddy.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.bumptech.glide.Glide;
import com.calritix.share_buddy.R;
import com.calritix.share_buddy.helper.Utility;

import java.util.ArrayList;

public class FileView extends AppCompatActivity implements View.OnClickListener {

    private ArrayList<String> mDataset = new ArrayList<>();
    private Context mContext;
    private ImageView back_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);
        mContext = this;

        // Launchers must supply the Data extra as an ArrayList of file names, as Details does.
        mDataset = (ArrayList<String>) getIntent().getExtras().getSerializable("Data");

        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(this);

        ViewPager viewPager = findViewById(R.id.pager);
        view_adapter adapter = new view_adapter();
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view == back_btn) {
            onBackPressed();
        }
    }

    class view_adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDataset.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            // Unlike the cover in Details, a file with no local copy is only shown from the
            // server, not downloaded.
            String CoverPath = mDataset.get(position);
            ImageView imageView = new ImageView(mContext);
            String FullPath = Utility.Companion.getPath(mContext, "images", CoverPath);
            String serverPath = Utility.Companion.getConstant(mContext, "ServerPath");
            if (Utility.Companion.isExist(FullPath)) {
                Glide.with(mContext).load(FullPath).into(imageView);
            } else if (CoverPath != null) {
                Glide.with(mContext).load(serverPath + CoverPath).into(imageView);
            }
            // The touch handler applies pinch and drag gestures to the image matrix.
            imageView.setOnTouchListener(new ImageMatrixTouchHandler(mContext));
            collection.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself, so identity is the page match.
            return view == object;
        }
    }
}
