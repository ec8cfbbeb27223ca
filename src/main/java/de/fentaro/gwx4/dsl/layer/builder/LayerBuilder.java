/*
 * Collects fragment builder commands, layer names and an optional link, then hands them all to
 * DslLayer.fromFragmentBuilders in build(). Each step returns this, typed as a narrower syntax
 * interface, so the compiler restricts which call may come next. The chain runs from an optional
 * object type, to a main fragment, to optional left, dossier or cockpit parts, to names, and then
 * to build. Every fragment slot starts as a NullFragmentBuilder, so slots that are never set still
 * reach build as non-null commands. Setting an object type also writes the static
 * FragmentFactory.gwObjectTypeForFragmentFactory field, which is shared across all builders.
 */
package de.fentaro.gwx4.dsl.layer.builder;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;

import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.FragmentBuilderCommand;
import de.fentaro.gwx4.dsl.NullFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.CalendarFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.CockpitFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.CockpitFragmentSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.DashboardFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.DossierFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.DossierFragmentSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.EditFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LayerBuilderSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.NameSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentSyntax;
import de.fentaro.gwx4.dsl.layer.syntax.NoDossierFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.ObjectTypeFragmentSyntax;
import de.fentaro.gwx4.layer.DslLayer;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.util.LinkItem;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

/**
 * This is the entry class for the Layer builder. It handles the state of the
 * creation and implements the building of a layer.
 * 
 */
public class LayerBuilder implements ObjectTypeFragmentSyntax,
		MainFragmentSyntax, LeftFragmentSyntax, DossierFragmentSyntax,
		LayerBuilderSyntax, NameSyntax, NewFragmentSyntax, CockpitFragmentSyntax {

	/**
	 * Filled by RoboGuice inside the constructor; it is null until injectMembers runs.
	 */
	@Inject
	private Controller controller;

	private final Context context;

	@InjectExtra("IS_PHONE")
	protected boolean isPhone;

	private FragmentBuilderCommand mainFragmentBuilder;
	/**
	 * Left, dossier, calendar and dashboard keep these defaults unless a matching with call or
	 * withDarkener replaces them.
	 */
	private FragmentBuilderCommand leftFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilderCommand dossierFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilderCommand calendarFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilderCommand dashboardFragmentBuilder = new NullFragmentBuilder();

	private final TabController tabController;

	private Resources resources;

	/**
	 * Both names are filled from the object type and overwritten by the name calls; if neither
	 * step runs, they reach build as null.
	 */
	private String layerNameOnPhone;
	private String layerNameOnTablet;

	/**
	 * Stays null unless linktTo is called after choosing a NewFragmentBuilder.
	 */
	private LinkItem linkTo;

	/**
	 * Injection has to run before the resources lookup, because controller is only set by
	 * injectMembers.
	 */
	public LayerBuilder(TabController tabController, Context context) {
		this.tabController = tabController;
		this.context = context;
		mainFragmentBuilder = new NullFragmentBuilder();

		RoboGuice.getInjector(context).injectMembers(this);
		this.resources = controller.getCurrentActivity().getResources();
	}

	/**
	 * Returns the builder as the first-step interface only, so a chain must start with the object
	 * type or main fragment choices.
	 */
	public static ObjectTypeFragmentSyntax aNewLayer(
			TabController tabController, Context context) {
		ObjectTypeFragmentSyntax builder = new LayerBuilder(tabController,
				context);
		return builder;
	}

	/**
	 * Both names get the same string from the object type's resource id. The static
	 * FragmentFactory field is overwritten by every builder that calls this method.
	 */
	@Override
	public MainFragmentSyntax with(ObjectType objectType) {
		layerNameOnPhone = resources.getString(objectType.getNameResourceId());
		layerNameOnTablet = resources
				.getString(objectType.getNameResourceId());

		FragmentFactory.gwObjectTypeForFragmentFactory = objectType;

		return this;
	}

	@Override
	public LeftFragmentSyntax with(MainFragmentBuilder fragmentBuilder) {
		mainFragmentBuilder = fragmentBuilder;

		return this;
	}

	/**
	 * The edit fragment takes the main slot and returns NameSyntax, so the left and dossier steps
	 * are skipped.
	 */
	@Override
	public NameSyntax with(EditFragmentBuilder fragmentBuilder) {
		mainFragmentBuilder = fragmentBuilder;

		return this;
	}

	@Override
	public DossierFragmentSyntax with(LeftFragmentBuilder fragmentBuilder) {
		leftFragmentBuilder = fragmentBuilder;

		return this;
	}

	@Override
	public NameSyntax with(DossierFragmentBuilder fragmentBuilder) {
		dossierFragmentBuilder = fragmentBuilder;

		return this;
	}

	/**
	 * The argument is ignored.
	 */
	@Override
	public NameSyntax without(NoDossierFragmentBuilder fragmentBuilder) {
		// dossierFragmentBuilder already defaults to a NullFragmentBuilder
		return this;
	}
	
	/**
	 * Only the calendar slot is set here; the main slot stays a NullFragmentBuilder.
	 */
	@Override
	public NameSyntax with(CalendarFragmentBuilder fragmentBuilder) {
		calendarFragmentBuilder = fragmentBuilder;
		
		return this;
	}
	
	@Override
	public CockpitFragmentSyntax with(DashboardFragmentBuilder fragmentBuilder) {
		dashboardFragmentBuilder = fragmentBuilder;
		
		return this;
	}
	
	/**
	 * A cockpit is reached only after a dashboard, and it fills the main slot.
	 */
	@Override
	public NameSyntax with(CockpitFragmentBuilder fragmentBuilder) {
		mainFragmentBuilder = fragmentBuilder;
		
		return this;
	}
	
	/**
	 * NewFragmentBuilder is a subclass of EditFragmentBuilder, so overload resolution picks this
	 * more specific method for it. That choice opens linktTo before naming.
	 */
	@Override
	public NewFragmentSyntax with(NewFragmentBuilder fragmentBuilder) {
		mainFragmentBuilder = fragmentBuilder;

		return this;
	}

	/**
	 * Puts a darkener into both side slots by calling FragmentFactory.darkener() twice.
	 */
	@Override
	public LayerBuilder withDarkener() {
		leftFragmentBuilder = FragmentFactory.darkener();
		dossierFragmentBuilder = FragmentFactory.darkener();
		return this;
	}

	/**
	 * Sets both names; a later nameOnPhone or nameOnTablet call overrides just one of them.
	 */
	@Override
	public LayerBuilder name(String name) {
		nameOnPhone(name);
		nameOnTablet(name);
		return this;
	}

	/**
	 * Resolves the id through the current activity's resources that were captured in the
	 * constructor.
	 */
	@Override
	public LayerBuilder name(int nameResourceId) {
		nameOnPhone(nameResourceId);
		nameOnTablet(nameResourceId);
		return this;
	}

	@Override
	public NameSyntax nameOnPhone(String name) {
		layerNameOnPhone = name;
		return this;
	}

	@Override
	public NameSyntax nameOnPhone(int nameResourceId) {
		layerNameOnPhone = resources.getString(nameResourceId);
		return this;
	}

	@Override
	public NameSyntax nameOnTablet(String name) {
		layerNameOnTablet = name;
		return this;
	}

	@Override
	public NameSyntax nameOnTablet(int nameResourceId) {
		layerNameOnTablet = resources.getString(nameResourceId);
		return this;
	}

	@Override
	public NameSyntax linktTo(LinkItem linkTo) {
		this.linkTo = linkTo;
		return this;
	}

	/**
	 * Passes the builder's current state in this fixed argument order.
	 */
	@Override
	public Layer build() {
		return DslLayer.fromFragmentBuilders(tabController, context,
				mainFragmentBuilder, leftFragmentBuilder,
				dossierFragmentBuilder,
				calendarFragmentBuilder, dashboardFragmentBuilder,
				layerNameOnPhone, layerNameOnTablet, linkTo);
	}

}
