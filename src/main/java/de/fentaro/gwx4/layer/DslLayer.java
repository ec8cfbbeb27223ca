/*
 * Layer whose panels are built by FragmentBuilderCommand objects passed in, one per AbstractLayer
 * hook, together with fixed phone and tablet titles and a link item. Each reload swaps one
 * builder, rebuilds just that panel, then chains to the superclass reload. The object type starts
 * from FragmentFactory's static value, and set writes it back there, so that static is shared
 * between this layer and the factory. Edit mode state lives in inherited flags that the main and
 * edit reloads toggle.
 */
package de.fentaro.gwx4.layer;

import android.content.Context;

import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.FragmentBuilderCommand;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.syntax.CalendarFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.DossierFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.EditFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.util.LinkItem;

public class DslLayer extends AbstractLayer {
    private final String layerNameOnPhone;
    private final String layerNameOnTablet;
    private final LinkItem linkTo;

    /**
     * Not final because reload replaces them; each must be non-null, since the hooks and
     * onSaveFragments call them without checks.
     */
    private FragmentBuilderCommand mainFragmentBuilder;
    private FragmentBuilderCommand leftFragmentBuilder;
    private FragmentBuilderCommand dossierFragmentBuilder;
    private FragmentBuilderCommand calendarFragmentBuilder;
    private FragmentBuilderCommand dashboardFragmentBuilder;

    /**
     * Copied from the static at construction, so a later set on another layer does not change this
     * field, though it does change the static that new layers read.
     */
    private ObjectType gwObjectType;

    public DslLayer(TabController tController, Context c,
                    FragmentBuilderCommand mainFragmentBuilder,
                    FragmentBuilderCommand leftFragmentBuilder,
                    FragmentBuilderCommand dossierFragmentBuilder,
                    FragmentBuilderCommand calendarFragmentBuilder,
                    FragmentBuilderCommand dashboardFragmentBuilder,

                    String layerNameOnPhone,
                    String layerNameOnTablet,

                    LinkItem linkTo) {
        super(tController, c);

        this.mainFragmentBuilder = mainFragmentBuilder;
        this.leftFragmentBuilder = leftFragmentBuilder;
        this.dossierFragmentBuilder = dossierFragmentBuilder;
        this.calendarFragmentBuilder = calendarFragmentBuilder;
        this.dashboardFragmentBuilder = dashboardFragmentBuilder;

        this.layerNameOnPhone = layerNameOnPhone;
        this.layerNameOnTablet = layerNameOnTablet;

        this.linkTo = linkTo;

        this.gwObjectType = FragmentFactory.gwObjectTypeForFragmentFactory;
    }

    /**
     * Factory that only forwards its arguments to the constructor.
     */
    public static DslLayer fromFragmentBuilders(TabController tController, Context c,
                        FragmentBuilderCommand mainFragmentBuilder,
                        FragmentBuilderCommand leftFragmentBuilder,
                        FragmentBuilderCommand dossierFragmentBuilder,
                        FragmentBuilderCommand calendarFragmentBuilder,
                        FragmentBuilderCommand dashboardFragmentBuilder,

                        String layerNameOnPhone,
                        String layerNameOnTablet,

                        LinkItem linkTo) {
        return new DslLayer(tController, c, mainFragmentBuilder, leftFragmentBuilder, dossierFragmentBuilder, calendarFragmentBuilder, dashboardFragmentBuilder, layerNameOnPhone, layerNameOnTablet, linkTo);
    }

    @Override
    protected String onSetLayerNamePhone() {
        return layerNameOnPhone;
    }

    @Override
    protected String onSetLayerNameTablet() {
        return layerNameOnTablet;
    }

    /**
     * Each hook builds a new fragment whenever AbstractLayer asks, both at creation and on every
     * replace.
     */
    @Override
    protected FragmentBase onSetLeftFragment() {
        return leftFragmentBuilder.build();
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return mainFragmentBuilder.build();
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return dossierFragmentBuilder.build();
    }

    @Override
    protected FragmentBase onSetCalendarFragment() {
        return calendarFragmentBuilder.build();
    }

    @Override
    protected FragmentBase onSetDashboardFragment() {
        return dashboardFragmentBuilder.build();
    }

    @Override
    protected LinkItem onSetLinkItem() {
        return linkTo;
    }

    /**
     * After the superclass has saved its fragments, every builder adds what it needs to
     * saveDataForRebuild.
     */
    @Override
    public void onSaveFragments() {
        super.onSaveFragments();
        this.mainFragmentBuilder.onSaveForRebuild(this.saveDataForRebuild);
        this.leftFragmentBuilder.onSaveForRebuild(this.saveDataForRebuild);
        this.dossierFragmentBuilder.onSaveForRebuild(this.saveDataForRebuild);
        this.calendarFragmentBuilder.onSaveForRebuild(this.saveDataForRebuild);
        this.dashboardFragmentBuilder.onSaveForRebuild(this.saveDataForRebuild);
    }

    @Override
    public Layer reload(LeftFragmentBuilder fragmentBuilder) {
        // Only a tablet swaps the left builder and panel; on a phone the left panel normally holds
        // the main fragment, so the new builder is ignored there.
        if (!isPhone) {
            this.leftFragmentBuilder = fragmentBuilder;
            replaceLeftFragment();
        }
        return super.reload(fragmentBuilder);
    }

    /**
     * Edit mode ends after the main panel is rebuilt, and clearEditMode marks a change only if the
     * layer was editing.
     */
    @Override
    public Layer reload(MainFragmentBuilder fragmentBuilder) {
        this.mainFragmentBuilder = fragmentBuilder;
        replaceMainFragment();
        clearEditMode();
        return super.reload(fragmentBuilder);
    }

    @Override
    public Layer reload(DossierFragmentBuilder fragmentBuilder) {
        this.dossierFragmentBuilder = fragmentBuilder;
        replaceDossierFragment();
        return super.reload(fragmentBuilder);
    }


    /**
     * Stores the edit builder as the main builder, so later rebuilds and saves keep the edit form,
     * then enters edit mode.
     */
    @Override
    public Layer reload(EditFragmentBuilder fragmentBuilder) {
        this.mainFragmentBuilder = fragmentBuilder;
        replaceMainFragment();
        setEditMode();
        return super.reload(fragmentBuilder);
    }


    @Override
    public Layer reload(CalendarFragmentBuilder fragmentBuilder) {
        calendarFragmentBuilder = fragmentBuilder;
        replaceCalendarFragment();
        return super.reload(fragmentBuilder);
    }

    @Override
    public ObjectType getObjectType() {
        return gwObjectType;
    }

    /**
     * Writes both the field and the factory static, so fragments FragmentFactory builds afterwards
     * see this type; returns this for chaining.
     */
    @Override
    public Layer set(ObjectType gwObjectType) {
        this.gwObjectType = gwObjectType;
        FragmentFactory.gwObjectTypeForFragmentFactory = gwObjectType;
        return this;
    }

    /**
     * isEditModeChanging is true only when the mode flips. Example: while editing is already on, a
     * second setEditMode(true) sets changing to false.
     */
    private void setEditMode( boolean doSet ) {
        isEditModeChanging = (isInEditMode != doSet);

        isInEditMode = doSet;
    }

    @Override
    public void setEditMode() {
        setEditMode( true );
    }

    /**
     * When the layer is not editing, neither flag is touched, so isEditModeChanging keeps the
     * value from the previous call.
     */
    @Override
    public void clearEditMode() {
        if(isInEditMode) {
            setEditMode( false );
        }
    }

    /**
     * Unlike clearEditMode, this always reports a change, even if the layer was not in edit mode.
     */
    @Override
    public void forceClearEditMode() {
        isEditModeChanging = true;
        isInEditMode = false;
    }
}
