package me.welretor.ui.poll;

import me.welretor.ui.BaseFragment;

/**
 * Poll screen; named in AppModule's injects.
 */
public class PollFragment extends BaseFragment {
}
