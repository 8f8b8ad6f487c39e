/*
 * A single callback through which fragments hand a Bundle of data to their host.
 */
package browser.fast.light.interfaces;

import android.os.Bundle;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Bundle data);
}
