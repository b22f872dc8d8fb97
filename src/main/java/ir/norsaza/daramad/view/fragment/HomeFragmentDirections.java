/*
 * Supplies the navigation action with id R.id.home from the home fragment; the action carries no
 * arguments.
 */
package ir.norsaza.daramad.view.fragment;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import ir.apptik.daramad.R;

public class HomeFragmentDirections {
  private HomeFragmentDirections() {
  }

  public static NavDirections home() {
    return new ActionOnlyNavDirections(R.id.home);
  }
}
