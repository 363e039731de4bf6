/*
 * Supplies two pager pages, cabinet and FreeWifi, each created from a fragment class in
 * mFragmentClasses that can be swapped at runtime. getItemId comes from the current class, and
 * getItemPosition returns POSITION_NONE for fragments whose class is no longer listed, so after a
 * swap and notifyDataSetChanged the pager drops the old fragment and builds a new one. mFragments
 * tracks the live fragments through instantiateItem and destroyItem, and SavedState carries the
 * class choices across state restore.
 */
package net.valnoria.mobilecabinet;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.valnoria.mobilecabinet.fragments.BaseFragment;
import net.valnoria.mobilecabinet.fragments.CabinetInfoFragment;
import net.valnoria.mobilecabinet.fragments.CabinetMainFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiEnterFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiMainFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiStatusFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	public static final int ITEM_CABINET = 0;
	public static final int ITEM_FREEWIFI = 1;

	private final Resources mResources;
	/**
	 * Initialized before the constructor body runs, so it already has two slots when
	 * chooseFragments fills them.
	 */
	private Class<?>[] mFragmentClasses = new Class[getCount()];
	private final BaseFragment[] mFragments = { null, null };

	ViewPagerAdapter(FragmentManager fragmentManager,
					 Resources resources,
					 boolean hasCabinetBalance,
					 boolean hasFreeWifiBalance) {
		super(fragmentManager);
		mResources = resources;
		chooseFragments(hasCabinetBalance, hasFreeWifiBalance);
	}

	private void chooseFragments(boolean hasCabinetBalance, boolean hasFreeWifiBalance) {
		mFragmentClasses[ITEM_CABINET] = hasCabinetBalance ? CabinetInfoFragment.class : CabinetMainFragment.class;
		mFragmentClasses[ITEM_FREEWIFI] = hasFreeWifiBalance ? FreeWifiStatusFragment.class : FreeWifiMainFragment.class;
	}

	void setFreeWifiEnterFragment() {
		mFragmentClasses[ITEM_FREEWIFI] = FreeWifiEnterFragment.class;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == ITEM_CABINET) {
			return mResources.getString(R.string.title_lds_page);
		}
		return mResources.getString(R.string.title_freewifi_page);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		// The class's identity hash, so a different class at a position yields a new id and the
		// base adapter looks for a separate fragment instead of reusing the old one.
		return System.identityHashCode(mFragmentClasses[position]);
	}

	@Override
	public Fragment getItem(final int position) {
		try {
			return (Fragment)mFragmentClasses[position].newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException ignored) { }
		throw new RuntimeException("Couldn't instantiate the item.");
	}

	@Override
	public int getItemPosition(Object object) {
		// Counts down from the last position; a fragment whose class is still listed anywhere
		// keeps its place.
		for (int i = getCount(); i != 0;) {
			--i;
			if (object.getClass() == mFragmentClasses[i]) {
				return POSITION_UNCHANGED;
			}
		}
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final BaseFragment fragment = (BaseFragment)super.instantiateItem(container, position);
		mFragments[position] = fragment;
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mFragments[position] = null;
	}

	@Override
	public Parcelable saveState() {
		return new SavedState(mFragmentClasses);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		SavedState savedState = (SavedState)state;
		mFragmentClasses = new Class[savedState.mFragmentClasses.length];
		System.arraycopy(savedState.mFragmentClasses, 0,
				 		 mFragmentClasses, 0,
				 		 savedState.mFragmentClasses.length);
	}

	BaseFragment getFragment(int position) {
		return mFragments[position];
	}

	/**
	 * Returns false when the class is already in place. Otherwise the outgoing fragment hands back
	 * an object, the class is swapped, and after notifyDataSetChanged whatever fragment mFragments
	 * holds at that index receives the object. A live fragment must exist at index beforehand.
	 */
	boolean replaceItem(int index, Class<?> fragmentClass) {
		if (fragmentClass == mFragmentClasses[index])
			return false;

		BaseFragment fragment = mFragments[index];
		Object obj = fragment.onReplace(false, null);
		mFragmentClasses[index] = fragmentClass;
		notifyDataSetChanged();
		fragment = mFragments[index];
		fragment.onReplace(true, obj);
		return true;
	}

	private static class SavedState implements Parcelable {
		private final Class<?>[] mFragmentClasses;

		/**
		 * Reads two class names in write order; if one cannot be loaded the loop stops and the
		 * remaining slots stay null.
		 */
		private SavedState(Parcel source) {
			mFragmentClasses = new Class[2];
			ClassLoader loader = getClass().getClassLoader();
			if (loader != null) {
				for (int i = 0; i < 2; ++i) {
					String className = source.readString();
					try {
						mFragmentClasses[i] = loader.loadClass(className);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}

		private SavedState(Class<?>[] fragmentClasses) {
			mFragmentClasses = new Class[fragmentClasses.length];
			System.arraycopy(fragmentClasses, 0,
					 		 mFragmentClasses, 0,
					 		 fragmentClasses.length);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes one name per class, while the reading constructor always reads exactly two.
			for (final Class<?> fragmentClass : mFragmentClasses) {
				dest.writeString(fragmentClass.getName());
			}
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				@Override
				public SavedState createFromParcel(Parcel parcel) {
					return new SavedState(parcel);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}
}
