package de.fentaro.gwx4.command;

import android.content.Context;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.Layer;

import java.util.concurrent.Callable;

/**
 * Opens an app on a tablet: the dashboard stays in the home layer of the tab, and
 * the app's fragment replaces the main panel next to it. The layer (and so the tab)
 * takes the app's name.
 */
public class RunAppOnTabletCommand extends RunAppCommand {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final transient MainFragmentBuilder fragmentBuilder;

	/**
	 * @param name name of the app, used as the layer name
	 * @param fragmentCreator creates the app's fragment
	 */
	public RunAppOnTabletCommand(String name, final Callable<FragmentBase> fragmentCreator) {
		this(name, new MainFragmentBuilder() {
			@Override
			public FragmentBase build() {
				try {
					return fragmentCreator.call();
				} catch (Exception e) {
					throw new Defect(e);
				}
			}
		});
	}

	/**
	 * @param name name of the app, used as the layer name
	 * @param fragmentBuilder builds the app's fragment
	 */
	public RunAppOnTabletCommand(String name, MainFragmentBuilder fragmentBuilder) {
		this.name = name;
		this.fragmentBuilder = fragmentBuilder;
	}

	@Override
	protected void execute(TabController tabController, Context context) {
		// The app always opens beside the dashboard, so layers above home are closed first.
		if (tabController.getCurrentLayerPosition() > 0) {
			tabController.showHome();
		}
		Layer home = FragmentBase.theTopLayerOf(tabController);
		home.reload(fragmentBuilder);
		home.setLayerName(name);
	}

	@Override
	public FragmentBase createFragment(TabController tabController) throws Exception {
		return fragmentBuilder.build();
	}
}
