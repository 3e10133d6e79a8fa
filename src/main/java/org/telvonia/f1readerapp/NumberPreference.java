/*
 * Provides a dialog preference that stores a whole number of minutes from 0 to 60 as an int, with
 * 5 as the fallback default. The number picker is created for each dialog and set from the current
 * value when bound. On Set, the picked value is persisted only if the change listener accepts it.
 */
package org.telvonia.f1readerapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPreference extends DialogPreference {
	 /**
	  * In-memory value shown in the picker and updated when the dialog is confirmed.
	  */
	 private int minutes = 5;
	 private NumberPicker picker = null;

	 public NumberPreference(Context context, AttributeSet attributes) {
	  super(context, attributes);
      setTitle("Reminder Time"); // TODO move to XML
	  setPositiveButtonText("Set");
	  setNegativeButtonText("Cancel");
	 }

	 @Override
	 protected View onCreateDialogView() {
	  picker = new NumberPicker(getContext());

	  return(picker);
	 }

	 @Override
	 protected void onBindDialogView(View view) {
	  super.onBindDialogView(view);

	  // The picker allows values from 0 to 60.
	  picker.setMinValue(0);
	  picker.setMaxValue(60);
	  picker.setValue(minutes);
	 }

	 @Override
	 protected void onDialogClosed(boolean positiveResult) {
	  super.onDialogClosed(positiveResult);

	  // The assignment runs before the listener is asked, so minutes takes the picked value even
	  // when the listener rejects it; only persistInt depends on the answer.
	  if (positiveResult &&
          callChangeListener(minutes = picker.getValue())) {
	    persistInt(minutes);
	  }
	 }
	 
	 @Override
	 protected Object onGetDefaultValue(TypedArray a, int index) {
	  // Reads the XML default value and falls back to 5 when the attribute is missing.
	  return(a.getInt(index, 5));
	 }

	 @Override
	 protected void onSetInitialValue(boolean restore, Object defaultValue) {
	  // When restoring, the persisted int is used, with the given default or 5 as the fallback;
	  // otherwise the given default is used. For example, restore with nothing stored and default
	  // 10 gives 10.
	  minutes = restore ? defaultValue==null ? getPersistedInt(5) : getPersistedInt((Integer) defaultValue) : (Integer)defaultValue;
	 }
}
