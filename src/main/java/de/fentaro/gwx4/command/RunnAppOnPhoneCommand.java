package de.fentaro.gwx4.command;

import android.content.Context;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;

import java.util.concurrent.Callable;

/**
 * Opens an app on a smartphone: the app's fragment gets a new layer on top of the
 * tab, named after the app.
 */
public class RunnAppOnPhoneCommand extends RunAppCommand {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final transient MainFragmentBuilder fragmentBuilder;

	/**
	 * @param name name of the app, used as the layer name
	 * @param fragmentCreator creates the app's fragment
	 */
	public RunnAppOnPhoneCommand(String name, final Callable<FragmentBase> fragmentCreator) {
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
	public RunnAppOnPhoneCommand(String name, MainFragmentBuilder fragmentBuilder) {
		this.name = name;
		this.fragmentBuilder = fragmentBuilder;
	}

	@Override
	protected void execute(TabController tabController, Context context) {
		LayerBuilder
				.aNewLayer(tabController, context)
				.with(fragmentBuilder)
				.name(name)
				.build()
				.create()
				.open();
	}

	@Override
	public FragmentBase createFragment(TabController tabController) throws Exception {
		return fragmentBuilder.build();
	}
}
