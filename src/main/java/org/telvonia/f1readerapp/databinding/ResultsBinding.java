/*
 * Gives typed access to the views of the results layout: four TableLayouts, three TextView
 * headlines and three LinearLayouts, one of which is the root itself. inflate builds the tree
 * detached, adds it to the parent only when asked, and calls bind. bind looks up nine children by
 * id in a fixed order and takes the resultsLayout field from the root by cast. It throws on the
 * first id it cannot find, so a returned binding never holds a null field. The fields are final
 * and public, so callers fill tables and headlines through them directly.
 */
package org.telvonia.f1readerapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.telvonia.f1readerapp.R;

public final class ResultsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TableLayout TableFLaps;

  @NonNull
  public final TableLayout TablePitstop;

  @NonNull
  public final TableLayout TablePractice;

  @NonNull
  public final TableLayout TableRace;

  @NonNull
  public final TextView flapsHeadline;

  @NonNull
  public final TextView pitstopHeadline;

  @NonNull
  public final TextView raceHeadline;

  /**
   * Same object as rootView; bind sets it from the root by cast rather than by id.
   */
  @NonNull
  public final LinearLayout resultsLayout;

  @NonNull
  public final LinearLayout resultsRoot;

  @NonNull
  public final LinearLayout resultsRootScrollable;

  private ResultsBinding(@NonNull LinearLayout rootView, @NonNull TableLayout TableFLaps,
      @NonNull TableLayout TablePitstop, @NonNull TableLayout TablePractice,
      @NonNull TableLayout TableRace, @NonNull TextView flapsHeadline,
      @NonNull TextView pitstopHeadline, @NonNull TextView raceHeadline,
      @NonNull LinearLayout resultsLayout, @NonNull LinearLayout resultsRoot,
      @NonNull LinearLayout resultsRootScrollable) {
    this.rootView = rootView;
    this.TableFLaps = TableFLaps;
    this.TablePitstop = TablePitstop;
    this.TablePractice = TablePractice;
    this.TableRace = TableRace;
    this.flapsHeadline = flapsHeadline;
    this.pitstopHeadline = pitstopHeadline;
    this.raceHeadline = raceHeadline;
    this.resultsLayout = resultsLayout;
    this.resultsRoot = resultsRoot;
    this.resultsRootScrollable = resultsRootScrollable;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResultsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResultsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      // The lookup order decides which id the error reports. With both TableRace and resultsRoot
      // absent, TableRace is named, because the break comes at the first failure.
      id = R.id.TableFLaps;
      TableLayout TableFLaps = ViewBindings.findChildViewById(rootView, id);
      if (TableFLaps == null) {
        break missingId;
      }

      id = R.id.TablePitstop;
      TableLayout TablePitstop = ViewBindings.findChildViewById(rootView, id);
      if (TablePitstop == null) {
        break missingId;
      }

      id = R.id.TablePractice;
      TableLayout TablePractice = ViewBindings.findChildViewById(rootView, id);
      if (TablePractice == null) {
        break missingId;
      }

      id = R.id.TableRace;
      TableLayout TableRace = ViewBindings.findChildViewById(rootView, id);
      if (TableRace == null) {
        break missingId;
      }

      id = R.id.flapsHeadline;
      TextView flapsHeadline = ViewBindings.findChildViewById(rootView, id);
      if (flapsHeadline == null) {
        break missingId;
      }

      id = R.id.pitstopHeadline;
      TextView pitstopHeadline = ViewBindings.findChildViewById(rootView, id);
      if (pitstopHeadline == null) {
        break missingId;
      }

      id = R.id.raceHeadline;
      TextView raceHeadline = ViewBindings.findChildViewById(rootView, id);
      if (raceHeadline == null) {
        break missingId;
      }

      // Placed between the headline and resultsRoot lookups, this cast throws ClassCastException
      // before resultsRoot is checked if the root is not a LinearLayout.
      LinearLayout resultsLayout = (LinearLayout) rootView;

      id = R.id.resultsRoot;
      LinearLayout resultsRoot = ViewBindings.findChildViewById(rootView, id);
      if (resultsRoot == null) {
        break missingId;
      }

      id = R.id.resultsRootScrollable;
      LinearLayout resultsRootScrollable = ViewBindings.findChildViewById(rootView, id);
      if (resultsRootScrollable == null) {
        break missingId;
      }

      // Argument order must match the private constructor, whose parameters come in groups of the
      // same type; swapping two TableLayouts would compile but bind the wrong tables.
      return new ResultsBinding((LinearLayout) rootView, TableFLaps, TablePitstop, TablePractice,
          TableRace, flapsHeadline, pitstopHeadline, raceHeadline, resultsLayout, resultsRoot,
          resultsRootScrollable);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
