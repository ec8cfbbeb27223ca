package de.fentaro.gwx4.command;

import android.content.Context;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;

import java.io.Serializable;

/**
 * Command that opens a dashboard app in a tab. The tab controller and the context
 * are set before each run, because one command object is reused for every launch.
 */
public abstract class RunAppCommand implements Command, Serializable {

	private static final long serialVersionUID = 1L;

	private transient TabController tabController;
	private transient Context context;

	public RunAppCommand setTabController(TabController tabController) {
		this.tabController = tabController;
		return this;
	}

	public RunAppCommand setContext(Context context) {
		this.context = context;
		return this;
	}

	@Override
	public void execute() {
		execute(tabController, context);
	}

	/**
	 * Opens the app in the given tab.
	 */
	protected abstract void execute(TabController tabController, Context context);

	/**
	 * Creates the main fragment of the app without opening it. Commands that open their
	 * layer on their own have no such fragment.
	 */
	public FragmentBase createFragment(TabController tabController) throws Exception {
		throw new Defect();
	}
}
