/*
 * Shows a list of image URLs in a swipeable pager that opens at a given index, and titles the
 * action bar with the current position and the total. createInstance packs the images, the start
 * index and an optional tracker into arguments, and onCreate unpacks them. onCreateView builds the
 * pager adapter, and onResume and onPause attach and detach the page listeners as a pair.
 */
package me.welretor.ui.image.swipeable;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.BaseFragment;

public class SwipeableImageGalleryFragment extends BaseFragment {
    private List<String> mImagesToDisplay;
    private int mImageIndex;

    private ViewPager mViewPager;
    private SwipeableImageGalleryPagerAdapter mAdapter;
    private ImageGalleryTracker imageGalleryTracker;


    public static Fragment createInstance(List<String> imagesToShow, int imageIndex, @Nullable ImageGalleryTracker imageGalleryTracker) {
        SwipeableImageGalleryFragment swipeableImageGalleryFragment = new SwipeableImageGalleryFragment();

        Bundle bundle = new Bundle();
        // The list is copied into an ArrayList because putSerializable needs a Serializable value,
        // and the List type does not guarantee one.
        bundle.putSerializable("args_images", new ArrayList<>(imagesToShow));
        bundle.putInt("args_image_index", imageIndex);

        // The tracker is stored only when given, which is why onCreate checks for its key before
        // reading it.
        if (imageGalleryTracker != null) {
            bundle.putSerializable("args_image_gallery_tracker", imageGalleryTracker);
        }
        swipeableImageGalleryFragment.setArguments(bundle);

        return swipeableImageGalleryFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImagesToDisplay = (ArrayList) getArguments().getSerializable("args_images");
        if (getArguments().containsKey("args_image_gallery_tracker")) {
            imageGalleryTracker = (ImageGalleryTracker) getArguments().getSerializable("args_image_gallery_tracker");
        }

        // An absent or empty image list cannot be paged or titled, so the activity is closed with
        // an error.
        if (mImagesToDisplay == null || mImagesToDisplay.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        // Without an index argument the gallery starts at the first image.
        mImageIndex = getArguments().getInt("args_image_index", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipeable_image_gallery, container, false);
        mViewPager = (ViewPager)view.findViewById(R.id.image_gallery_view_pager);
        mAdapter = new SwipeableImageGalleryPagerAdapter(getChildFragmentManager(), mImagesToDisplay, true, imageGalleryTracker);
        mViewPager.setAdapter(mAdapter);

        // Tracks first image view
        if (imageGalleryTracker != null) {
            // Reports the start image, the one shown first.
            imageGalleryTracker.trackImageViewFromPager(mImageIndex, true);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so each resume attaches them once. The
        // adapter is registered as the pager's page change listener, and the title listener is set
        // on the adapter so that page selections update the title.
        mAdapter.setOnImagePageSelectedListener(new SwipeableImageGalleryPagerAdapter.OnImagePageSelectedListener() {
            @Override
            public void onImagePageSelected(int position) {
                setActionBarText(position);
            }
        });
        mViewPager.addOnPageChangeListener(mAdapter);
        // Each resume moves the pager back to the start index and sets the title to match.
        mViewPager.setCurrentItem(mImageIndex);
        setActionBarText(mImageIndex);
    }

    private void setActionBarText(int position) {
        // Positions are zero-based, so position 2 of five images passes 3 and 5 to the title
        // format.
        getFlockActionBar().setTitle(getString(R.string.n_of_n, (position + 1), mImagesToDisplay.size()));
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.removeImagePageChangeListener();
        mViewPager.removeOnPageChangeListener(mAdapter);
    }
}
