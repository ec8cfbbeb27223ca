/*
 * Placeholder fragment that inflates an empty layout into the base content area. When the darkener
 * flag is set, as the no-argument newInstance does, it hides the details header and switches the
 * darkener on. The flag survives recreation through saved state.
 */
package de.fentaro.gwx4.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public class EmptyFragment extends FragmentBase {

	private static FileLogger.Logger logger = FileLogger.getLogger(EmptyFragment.class.getSimpleName());
    private static String ENTRY_HAS_DARKENER = "has_darkener";
    private boolean hasDarkener;

	public static EmptyFragment newInstance() {
	    return newInstance(true);
	}

	public static EmptyFragment newInstance(boolean hasDarkener) {
		EmptyFragment newFragment = new EmptyFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(ENTRY_HAS_DARKENER, hasDarkener);
		newFragment.setArguments(bundle);
		newFragment.setActive(true);

		return newFragment;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ENTRY_HAS_DARKENER, hasDarkener);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments; a missing key reads as false, meaning no darkener.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        hasDarkener = bundle.getBoolean(ENTRY_HAS_DARKENER);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		final View v = inflater.inflate(R.layout.fragment_empty, container, false);
        // The header is hidden only in the freshly inflated view, before it is added to the
        // content area.
        if (hasDarkener) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
    		setDarkenerOn(true);
        }

		ViewGroup content = (ViewGroup) view.findViewById(R.id.fragmentContent);
		content.addView(v);

		return view;
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, final LinkItem linkTo) {
		throw new Defect();
	}
}
