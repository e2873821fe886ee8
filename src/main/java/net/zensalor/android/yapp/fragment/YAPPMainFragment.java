package net.zensalor.android.yapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zensalor.android.yapp.R;

/**
 * Pager of the Episodes grid (page 0) and the Podcasts grid (page 1). Page changes are told to
 * the host activity when it implements YAPPMainFragmentPageChangeListener.
 */
public class YAPPMainFragment extends Fragment {

	public interface YAPPMainFragmentPageChangeListener {
		void onPageSelected(int position);
	}

	private ViewPager mViewPager;

	public static YAPPMainFragment getInstance() {
		return new YAPPMainFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_main, container, false);
		mViewPager = (ViewPager) v.findViewById(R.id.viewPager);

		// The child fragment manager keeps the pages inside this fragment.
		mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				if (position == 0) {
					return GridAllEpisodesFragment.getInstance();
				}
				return GridAllPodcastsFragment.getInstance();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (getActivity() instanceof YAPPMainFragmentPageChangeListener) {
					((YAPPMainFragmentPageChangeListener) getActivity()).onPageSelected(position);
				}
			}
		});

		return v;

	}

	/**
	 * The pager's page; 0 before the view exists.
	 */
	public int getCurrentPage() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	/**
	 * Ignored before the view exists: a recreated pager restores its own page.
	 */
	public void setCurrentPage(int page) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(page);
		}
	}

}
