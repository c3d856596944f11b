/*
 * Feeds a ViewPager with one ImagePageFragment per image URL and also listens to its page changes.
 * Each page's arguments carry the whole list, its position, the full-screen flag and the tracker,
 * so the page can rebuild itself and open the full-screen activity. On each selection, the
 * optional listener runs first and then the optional tracker.
 */
package me.welretor.ui.image.swipeable;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;

/**
 * One page per image. Full-screen pages show the whole image; other pages show it cropped and open
 * the full-screen gallery at that image when tapped. Page changes go to the listener and, with a
 * tracker, are reported.
 */
public class SwipeableImageGalleryPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * A private ArrayList copy; it goes into every page's Bundle as a Serializable.
     */
    private final ArrayList<String> mImages;
    private final boolean mFullScreen;
    /**
     * May be null, in which case page changes are not reported.
     */
    private final ImageGalleryTracker mTracker;
    /**
     * Optional; set and cleared by the two methods below, and checked for null before each call.
     */
    private OnImagePageSelectedListener mListener;

    public interface OnImagePageSelectedListener {
        void onImagePageSelected(int position);
    }

    public SwipeableImageGalleryPagerAdapter(FragmentManager fm, List<String> images, boolean fullScreen, ImageGalleryTracker tracker) {
        super(fm);
        mImages = new ArrayList<>(images);
        mFullScreen = fullScreen;
        mTracker = tracker;
    }

    public void setOnImagePageSelectedListener(OnImagePageSelectedListener listener) {
        mListener = listener;
    }

    public void removeImagePageChangeListener() {
        mListener = null;
    }

    /**
     * Called for each page the pager needs. The arguments fully describe the page, so a page the
     * adapter recreates from its saved state shows the same image.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putSerializable("images", mImages);
        args.putInt("position", position);
        args.putBoolean("fullScreen", mFullScreen);
        // The same tracker instance goes to every page, and a tapped page passes it on to the
        // full-screen activity.
        args.putSerializable("tracker", mTracker);
        ImagePageFragment page = new ImagePageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        // Zero images gives an empty pager.
        return mImages.size();
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null) {
            mListener.onImagePageSelected(position);
        }
        if (mTracker != null) {
            mTracker.trackImageViewFromPager(position, mFullScreen);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Public and static with a no-argument constructor, so the framework can recreate it;
     * everything it needs comes from its arguments.
     */
    public static class ImagePageFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            final Bundle args = getArguments();
            // Unchecked cast: the "images" value written by getItem is an ArrayList of URLs.
            final List<String> images = (List<String>) args.getSerializable("images");
            ImageView imageView = (ImageView) inflater.inflate(R.layout.products_gallery_page, container, false);
            // fit() sizes the request to the ImageView, which centerInside and centerCrop both
            // need.
            RequestCreator image = Picasso.with(getContext()).load(images.get(args.getInt("position"))).fit();
            if (args.getBoolean("fullScreen")) {
                // Full screen shows the whole image and installs no click handler.
                image.centerInside();
            } else {
                image.centerCrop();
                // The cropped pager page opens the full-screen gallery at this same position, with
                // the same image list and tracker.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(SwipeableImageGalleryFragmentActivity.createIntent(getContext(), images,
                                args.getInt("position"), (ImageGalleryTracker) args.getSerializable("tracker")));
                    }
                });
            }
            // Picasso loads asynchronously, so the view is returned before the image appears.
            image.into(imageView);
            return imageView;
        }
    }
}
