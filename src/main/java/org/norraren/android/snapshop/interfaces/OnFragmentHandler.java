/*
 * Callback contract for showing a given fragment, optionally adding it to the back stack.
 */
package org.norraren.android.snapshop.interfaces;

import android.support.v4.app.Fragment;

public interface OnFragmentHandler {

	public boolean changeFragmentScreen(Fragment fragment,
			boolean addToBackStack);

}
