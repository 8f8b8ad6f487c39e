// Small working replacement of Fragmentation's SupportFragment: a fragment that can take the back key.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

public class SupportFragment extends Fragment {
    /**
     * Called by SupportActivity when this is the top visible SupportFragment and back is pressed.
     * True means the back press was handled; false lets the activity's default back run.
     */
    public boolean onBackPressedSupport() {
        return false;
    }
}
