/*
 * Shows every news source as a checklist and saves the unchecked ones as a comma-separated
 * exclusion string on the F1Reader application object. onCreate pairs display names from
 * site_entries with ids from site_values by index. It checks each source whose id is absent from
 * the stored exclusion string. Source.setChecked keeps the shared mCountChecked in step, and the
 * checkbox listener uses it to stop the user unchecking below mMinSources. saveSources and
 * alertNotSaved rebuild the string with getExcludedList and compare it with the stored one.
 */
package org.telvonia.f1readerapp.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telvonia.f1readerapp.F1Reader;
import org.telvonia.f1readerapp.R;

public class SourcesFragment extends ListFragment {

	private SourceAdapter adapter;
	private ArrayList<Source> mSources;
	private F1Reader f1reader;
	private ArrayList<String> values;
	private int mMinSources;
	private int mCountChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		f1reader = (F1Reader) this.getActivity().getApplicationContext();

		mMinSources = getResources().getInteger(R.integer.minSources);

		// Reset before the loop, where each setChecked(true) adds one.
		mCountChecked = 0;

		ArrayList<String> entries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.site_entries)));
		values = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.site_values)));
		// Only exact matches against the comma-split parts mark a source as excluded.
		List<String> excl = Arrays.asList(f1reader.getExcluded().split(","));
		mSources = new ArrayList<Source>();

		for (int i = 0; i < entries.size(); i++) {
			Source s = new Source();
			// Row i relies on entries and values sharing order; getExcludedList later reads values
			// by adapter position.
			if (!excl.contains(values.get(i)))
				s.setChecked(true);
			s.name = entries.get(i);

			mSources.add(s);
		}

		adapter = new SourceAdapter(getActivity(), mSources);
		setListAdapter(adapter);
	}

	public void updateList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Checks each unchecked source through setChecked so the count stays right; rows redraw only
	 * after updateList or another notify.
	 */
	public void selectAll() {
		ListAdapter listAdapter = getListAdapter();
		int adapterCount = listAdapter.getCount();
		for (int i = 0; i < adapterCount; i++) {
			Source s = (Source) listAdapter.getItem(i);
			if (!s.isChecked())
				s.setChecked(true);
		}
	}

	/**
	 * Shows a toast if the new list hasn't been saved.
	 */
	public void alertNotSaved() {
		String excluded = getExcludedList();
		if (!f1reader.getExcluded().equals(excluded)) {
			Toast.makeText(getActivity(), "Changes not saved", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the new list of excluded sources.
	 */
	public void saveSources() {
		String excluded = getExcludedList();
		if (!f1reader.getExcluded().equals(excluded)) {
			Toast.makeText(getActivity(), "Changes saved", Toast.LENGTH_SHORT).show();
			f1reader.setExcluded(excluded);
			// Changing sources also raises the categories-changed flag on F1Reader.
			f1reader.setCategoriesChanged(true);
		}
	}

	/**
	 * Joins the ids of unchecked rows in list order with commas and no trailing comma. For
	 * example, values a,b,c with b and c unchecked give "b,c"; with none unchecked the result is
	 * an empty string.
	 */
	private String getExcludedList() {
		ListAdapter listAdapter = getListAdapter();
		int adapterCount = listAdapter.getCount();
		// Capacity hint only: the number of unchecked rows.
		ArrayList<String> excl = new ArrayList<String>(adapterCount
				- mCountChecked);
		String excluded = "";

		for (int i = 0; i < adapterCount; i++) {
			Source s = (Source) listAdapter.getItem(i);
			if (!s.isChecked()) {
				excl.add(values.get(i));
			}
		}
		if (excl.size() > 0) {
			for (int i = 0; i < excl.size(); i++) {
				excluded += excl.get(i);
				if (i < excl.size() - 1)
					excluded += ",";
			}
		}
		return excluded;
	}

	private class SourceAdapter extends ArrayAdapter<Source> {
		public SourceAdapter(Context context, List<Source> objects) {
			super(context, R.layout.sources_list_item, R.id.source_name,
					objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (position < 0) { // dragsort adapter fix
				position = 0;
			}
			v = super.getView(position, convertView, parent);

			TextView textView;
			CheckBox checkBox;
			final Source s = getItem(position);

			if (convertView == null) {
				textView = (TextView) v.findViewById(R.id.source_name);
				checkBox = (CheckBox) v.findViewById(R.id.source_checkBox);
				v.setTag(new SourceViewHolder(textView, checkBox));

				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox) v;
						Source s = (Source) checkBox.getTag();

						// The click has already flipped the box, so mCountChecked still holds the
						// old total. E.g. with a minimum of 3 and 3 checked, unchecking is refused
						// and the toggle reverted; checking is always accepted.
						if (mCountChecked <= mMinSources && !checkBox.isChecked()) {
							String noMoreExclude = getResources().getString(R.string.min_sources_reached, ((Integer)mMinSources).toString());
							Toast.makeText(getActivity(), noMoreExclude, Toast.LENGTH_SHORT).show();
							checkBox.toggle();
						}
						else
							s.setChecked(checkBox.isChecked());
						
						// Redraws so the bold typeface follows the new state.
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				SourceViewHolder viewHolder = (SourceViewHolder) convertView
						.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
				v = convertView;
			}

			checkBox.setTag(s);
			checkBox.setChecked(s.isChecked());
			textView.setText(s.getName());
			// Checked sources are shown bold, excluded ones normal.
			if (s.isChecked())
				textView.setTypeface(null, Typeface.BOLD);
			else
				textView.setTypeface(null, Typeface.NORMAL);

			return v;
		}
	}

	private class SourceViewHolder {
		private CheckBox checkBox;
		private TextView textView;

		public SourceViewHolder(TextView textView, CheckBox checkBox) {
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

	private class Source {
		private String name = "";
		private boolean checked = false;

		public String getName() {
			return name;
		}

		public boolean isChecked() {
			return checked;
		}

		/**
		 * Every call moves mCountChecked by one regardless of the previous value.
		 */
		public void setChecked(boolean checked) {
			if (checked)
				mCountChecked++;
			else
				mCountChecked--;
			this.checked = checked;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
