/*
 * Lets the user pick and reorder news categories in a drag-sortable checklist, then writes the
 * chosen order back to the shared F1Reader application object. onCreate builds one Category per
 * default category, with the currently saved ones first and checked, and hands the list to
 * CategoryAdapter. onCreateView wires the DragSortListView's drop, scroll and float-view callbacks
 * to that same adapter. Each Category's setChecked updates the fragment's mCountChecked, which the
 * checkbox listener reads to enforce the mMaxCategories cap. saveCategories and alertNotSaved both
 * rebuild the menu from the current adapter order through getMenu and compare it with the stored
 * list.
 */
package org.telvonia.f1readerapp.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telvonia.f1readerapp.F1Reader;
import org.telvonia.f1readerapp.R;

public class CategorySettingsFragment extends ListFragment {

	private CategoryAdapter adapter;
	private DragSortListView lv;
	private ArrayList<Category> mCategories;
	private F1Reader f1reader;
	private int mMaxCategories;
	/**
	 * Number of checked categories; only Category.setChecked changes it, so it matches the
	 * Category objects built in onCreate.
	 */
	private int mCountChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		F1Reader.setTheme(getActivity());

		mMaxCategories = getResources().getInteger(R.integer.maxCategories);

		// Reset before the loops below, where each setChecked(true) adds one.
		mCountChecked = 0;

		f1reader = (F1Reader) this.getActivity().getApplicationContext();

		ArrayList<String> defaultCategories = new ArrayList<String>(
				Arrays.asList(getResources().getStringArray(
						R.array.category_items)));
		ArrayList<String> currentCategories = new ArrayList<String>(
				f1reader.getCategories());

		mCategories = new ArrayList<Category>();
		// Currently selected categories come first; the first one can't be unchecked
		for (int i = 0; i < currentCategories.size(); i++) {
			// Saved names missing from the resource array are skipped, so they never become rows.
			if (defaultCategories.contains(currentCategories.get(i))) {
				Category c = new Category();
				c.name = currentCategories.get(i);
				c.setChecked(true);
				// Only index 0 of the saved list is made unclickable; if that entry was skipped
				// above, every row stays clickable.
				c.setClickable(i != 0);
				mCategories.add(c);
			}
		}

		// Appends each default not already saved, unchecked, in resource order; e.g. defaults
		// A,B,C,D with saved C,A give rows C(checked), A(checked), B, D.
		for (int i = 0; i < defaultCategories.size(); i++) {
			Category c = new Category();
			c.name = defaultCategories.get(i);
			if (!currentCategories.contains(c.name))
				mCategories.add(c);
		}

		adapter = new CategoryAdapter(getActivity(), mCategories);
		setListAdapter(adapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.category_list, container, false);

		lv = (DragSortListView) v;
		lv.setDropListener(onDrop);
		lv.setDragScrollProfile(ssProfile);
		lv.setFloatViewManager(fvm);

		return v;
	}

	/**
	 * Moves the dragged Category from its old index to the drop index. The adapter wraps
	 * mCategories, so this reorder is what getMenu later reads.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Category item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);
		}
	};

	/**
	 * Drag-scroll speed: above 0.8 it returns the item count times 3000, otherwise w times 1.5 (w
	 * = 0.5 gives 0.75).
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				return ((float) adapter.getCount()) * 3.0f / 0.001f;
			} else {
				return w * 1.5f;
			}
		}
	};
	
	/**
	 * mDivPos stays 0, so the row at index 0 is the divider that dragged rows are clamped against.
	 */
	DragSortListView.FloatViewManager fvm = new DragSortListView.FloatViewManager() {

        private int mPos;
        private int mDivPos = 0;

        @Override
        public View onCreateFloatView(int position) {
            View v = adapter.getView(position, null, lv);
            mPos = position;

            // With mDivPos at 0 this holds for every position, so every float view gets the blue
            // background.
            if (position >= mDivPos) {
                v.setBackgroundDrawable(getResources().getDrawable(R.color.blue));
            }
            return v;
        }

        @Override
        public void onDragFloatView(View floatView, Point location, Point touch) {
            int first = lv.getFirstVisiblePosition();
            // Converts the divider's adapter index to a child index; getChildAt returns null when
            // that row is scrolled off screen, and then no clamp is applied.
            int divFirst = mDivPos - first;
            int divider = lv.getDividerHeight();
            View divView = lv.getChildAt(divFirst);
            if (divView != null) {
                // A row dragged from below the divider cannot rise above the divider's bottom plus
                // one divider height. Otherwise it is held above the divider's top by its own
                // height. With mDivPos 0, a row dragged from position 0 takes the else branch.
                if (mPos > mDivPos) {
                    int limit = divView.getBottom() + divider;
                    if (location.y < limit) {
                        location.y = limit;
                    }
                } else {
                    int limit = divView.getTop() - divider - floatView.getHeight();
                    if (location.y > limit) {
                        location.y = limit;
                    }
                }
            }
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            //do nothing
        }
    };

	/**
	 * Shows a toast if the new list hasn't been saved.
	 */
	public void alertNotSaved() {
		ArrayList<String> menu = getMenu();
		if (!f1reader.getCategories().equals(menu)) {
			Toast.makeText(getActivity(), "Changes not saved", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the new category list.
	 */
	public void saveCategories() {
		ArrayList<String> menu = getMenu();
		if (!f1reader.getCategories().equals(menu)) {
			Toast.makeText(getActivity(), "Changes saved", Toast.LENGTH_SHORT).show();
			f1reader.setCategoriesChanged(true);
			f1reader.setCategories(menu);
		}
	}

	/**
	 * Collects checked names in current adapter order, keeping at most mMaxCategories; e.g. with a
	 * cap of 5 and 7 checked rows, the five topmost win.
	 */
	private ArrayList<String> getMenu() {
		ListAdapter listAdapter = getListAdapter();
		int adapterCount = listAdapter.getCount();
		int checkedCount = 0;
		ArrayList<String> menu = new ArrayList<String>(mMaxCategories);
		for (int i = 0; i < adapterCount; i++) {
			Category c = (Category) listAdapter.getItem(i);
			if (c.isChecked() && checkedCount < mMaxCategories) {
				menu.add(c.name);
				checkedCount++;
			}
		}
		return menu;
	}

	private class CategoryAdapter extends ArrayAdapter<Category> {
		public CategoryAdapter(Context context, List<Category> objects) {
			super(context, R.layout.category_list_item, R.id.category_text,
					objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// Clamps a negative position to 0 before the superclass and getItem use it.
			if (position < 0) { // dragsort adapter fix
				position = 0;
			}
			v = super.getView(position, convertView, parent);

			TextView textView;
			CheckBox checkBox;
			final Category c = getItem(position);

			// A fresh row gets its holder and listener once; recycled rows reuse both. The
			// listener finds its Category through the checkbox tag reset below, so it acts on the
			// row's current item.
			if (convertView == null) {
				textView = (TextView) v.findViewById(R.id.category_text);
				checkBox = (CheckBox) v.findViewById(R.id.category_checkBox);
				v.setTag(new CategoryViewHolder(textView, checkBox));

				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The CheckBox has already toggled when onClick runs, so isChecked is the
						// new state.
						CheckBox checkBox = (CheckBox) v;
						Category c = (Category) checkBox.getTag();
						
						// && binds before ||, so unchecking is always accepted. Checking needs the
						// row clickable and fewer than mMaxCategories checked. A refused check is
						// undone with toggle(), leaving the Category and mCountChecked unchanged.
						if (c.isClickable() && mCountChecked < mMaxCategories || !checkBox.isChecked())
							c.setChecked(checkBox.isChecked());
						else {
							Toast.makeText(getActivity(), R.string.max_categories_reached, Toast.LENGTH_SHORT).show();
							checkBox.toggle();
						}
					}
				});
			} else {
				CategoryViewHolder viewHolder = (CategoryViewHolder) convertView
						.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
				v = convertView;
			}

			checkBox.setTag(c);
			checkBox.setChecked(c.isChecked());
			textView.setText(c.getName());
			// Non-clickable rows keep their checkbox from taking clicks at all.
			checkBox.setClickable(c.isClickable());

			return v;
		}
	}

	private class CategoryViewHolder {
		private CheckBox checkBox;
		private TextView textView;

		public CategoryViewHolder(TextView textView, CheckBox checkBox) {
			this.checkBox = checkBox;
			this.textView = textView;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public TextView getTextView() {
			return textView;
		}
	}

	/**
	 * Row model for the list. Its setChecked is the only place mCountChecked changes, so flags
	 * must go through it rather than the field.
	 */
	private class Category {
		private String name = "";
		private boolean checked = false;
		private boolean clickable = true;

		public String getName() {
			return name;
		}

		public boolean isClickable() {
			return clickable;
		}

		public void setClickable(boolean clickable) {
			this.clickable = clickable;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			// Every call moves the count by one, whatever the previous state.
			if (checked)
				mCountChecked++;
			else
				mCountChecked--;
			
			this.checked = checked;
		}

		@Override
		public String toString() {
			// ArrayAdapter's default getView fills the text view from toString.
			return name;
		}

	}

}
