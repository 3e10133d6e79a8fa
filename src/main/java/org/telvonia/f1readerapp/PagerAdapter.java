package org.telvonia.f1readerapp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The two pages of an article, the article and its comments. Being a FragmentPagerAdapter, it
 * finds its pages under the tags {@code android:switcher:<pager id>:<position>} that the
 * activities give the fragments they add.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	public List<Fragment> fragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position == 0 ? "Article" : "Comments";
	}
}
