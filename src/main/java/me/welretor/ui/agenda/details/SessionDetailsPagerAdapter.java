/*
 * Builds the three fragments of a session page by position and keeps each instance the pager
 * creates or restores in mPages. Once both exist, it links the activity page to the about page. As
 * the user switches tabs, the page being left is paused and a chat page being entered logs its
 * viewing.
 */
package me.welretor.ui.agenda.details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.ui.channels.SessionMessagingFragment;

/**
 * The tabs of one session: about, activity and chat. The about tab gets the showups the activity
 * tab loads, and a page that is left hears of it through FragmentLifecycleListener.
 */
public class SessionDetailsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private static final int[] TITLES = {R.string.session_tab_about, R.string.session_tab_activity, R.string.session_tab_chat};
    private final Context mContext;
    private final AgendaDTO mAgendaDTO;
    /**
     * Indexed by position. Each entry stays null until instantiateItem has run for that page.
     */
    private final Fragment[] mPages = new Fragment[TITLES.length];
    private int mCurrentPage;

    public SessionDetailsPagerAdapter(Context context, FragmentManager fragmentManager, AgendaDTO agendaDTO) {
        super(fragmentManager);
        mContext = context;
        mAgendaDTO = agendaDTO;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gets the whole agenda and position 1 the id and name. Every other position,
        // here 2, gets the chat for the id.
        String id = mAgendaDTO.getItem().getId();
        switch (position) {
            case 0:
                return SessionAboutFragment.createInstance(mAgendaDTO);
            case 1:
                return SessionActivityFragment.newInstance(id, mAgendaDTO.getItem().getName());
            default:
                return SessionMessagingFragment.newInstance(id);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns an existing fragment from the FragmentManager when there is one. So after
        // a restore the cache points at the live instance, not at a new one from getItem.
        mPages[position] = (Fragment) super.instantiateItem(container, position);
        // Rewired each time either page is instantiated, so a recreated page still hands its
        // loaded data to the about page.
        if (mPages[0] != null && mPages[1] != null) {
            ((SessionActivityFragment) mPages[1]).setActivityDataLoadedListener((SessionAboutFragment) mPages[0]);
        }
        return mPages[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TITLES[position]);
    }

    @Override
    public void onPageSelected(int position) {
        // mCurrentPage starts at 0, and a slot that is still null fails instanceof, so no null
        // check is needed. For example, going from tab 0 to tab 2 pauses page 0 if it listens,
        // then tracks the chat room.
        if (mPages[mCurrentPage] instanceof FragmentLifecycleListener) {
            ((FragmentLifecycleListener) mPages[mCurrentPage]).onPauseFragment();
        }
        if (mPages[position] instanceof SessionMessagingFragment) {
            ((SessionMessagingFragment) mPages[position]).trackRoomViewing();
        }
        mCurrentPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
