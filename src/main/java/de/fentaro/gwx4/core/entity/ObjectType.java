/*
 * Defines the base for the app's object kinds and keeps a static registry holding one instance per
 * known kind, filled as the class initialises. Callers turn a type text into its instance through
 * fromString, which falls back to a new, unregistered OtherObjectType when the text is unknown.
 * Subclasses override the hook methods to supply fragment builders, adapters, loaders, resource
 * ids and the details entity. The defaults here produce builders that build null, return null,
 * false, -1 or an empty string, or, for getNewDetailsResourceId, throw. Equality and hashing
 * depend only on asText, and a plain String equal to asText also counts as equal.
 */
package de.fentaro.gwx4.core.entity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.adapter.typed.TypedAdapter;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.gwtypes.AddressObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.AppointmentObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.CampusExamObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.DocumentObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.EmailObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.HVReceiptObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.HVReportObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.HVShorthandObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.HVTransactionVolumeObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.HolidayObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.JobObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.OpportunityObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.OtherObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.PhonecallObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.ProductObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.ProjectObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.QuestionaireObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.ReportObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.TaskObjectType;
import de.fentaro.gwx4.core.entity.gwtypes.VoucherObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.LeftFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;
import de.fentaro.gwx4.dsl.layer.syntax.NewFragmentBuilder;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.separate.GwObjectFragment;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.entity.PositionEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.LinkItem;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class ObjectType implements Serializable {
	public abstract int getNameResourceId();
	public abstract int getNamePluralResourceId();

	/**
	 * Declared before the register calls on purpose. Static fields initialise in textual order, so
	 * moving this list below them would leave it null when register runs. The list's order is the
	 * order fromString searches.
	 */
	private final static ArrayList<ObjectType> types = new ArrayList<>();
	public final static ObjectType objectTypeAddress = register(new AddressObjectType());
	public final static ObjectType objectTypeAppointment = register(new AppointmentObjectType());
	public final static ObjectType objectTypeHoliday = register(new HolidayObjectType());
	public final static ObjectType objectTypeDocument = register(new DocumentObjectType());
	public final static ObjectType objectTypeJob = register(new JobObjectType());
	public final static ObjectType objectTypeTask = register(new TaskObjectType());
	public final static ObjectType objectTypeOpportunity = register(new OpportunityObjectType());
	public final static ObjectType objectTypePhonecall = register(new PhonecallObjectType());
	public final static ObjectType objectTypeProject = register(new ProjectObjectType());
	public final static ObjectType objectTypeQuestionaire = register(new QuestionaireObjectType());
	public final static ObjectType objectTypeReport = register(new ReportObjectType());
	public final static ObjectType objectTypeVoucher = register(new VoucherObjectType());
	public final static ObjectType objectTypeEmail = register(new EmailObjectType());
	public final static ObjectType objectTypeProduct = register(new ProductObjectType());

	public final static ObjectType objectTypeHVReport = register(new HVReportObjectType());
	public final static ObjectType objectTypeHVTransactionVolume = register(new HVTransactionVolumeObjectType());
	public final static ObjectType objectTypeHVReceipt = register(new HVReceiptObjectType());
	public final static ObjectType objectTypeHVShorthand = register(new HVShorthandObjectType());

	public final static ObjectType objectTypeCampusExam = register(new CampusExamObjectType());

	/**
	 * Adds the instance to the registry and hands it back, so each constant above is created,
	 * stored and registered in one expression.
	 */
	private static ObjectType register(ObjectType theNewType) {
		types.add(theNewType);
		return theNewType;
	}
	
	/**
	 * asText is the only value that equals, hashCode and fromString compare against.
	 */
	protected ObjectType(String objectType) {
		this.asText = objectType;
	}

	@Override
	public int hashCode() {
		// Only asText feeds the hash, which keeps it in step with equals. A null asText gives 31;
		// otherwise the result is 31 plus asText.hashCode().
		final int prime = 31;
		int result = 1;
		result = prime * result + ((asText == null) ? 0 : asText.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// a plain type string compares equal to its registered type
		Class c = obj.getClass();
		if (String.class == c) {
			String other = (String) obj;
			return other.equals(this.asText);
		}
		// An exact class match is required, so a subclass instance with the same asText is not
		// equal to an instance of its parent class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ObjectType other = (ObjectType) obj;
		if (asText == null) {
			if (other.asText != null)
				return false;
		} else if (!asText.equals(other.asText))
			return false;
		return true;
	}

	/**
	 * Scans the registry in registration order and returns the first type whose asText equals the
	 * string, through the String branch of equals. Text that matches no registered type, including
	 * null, yields a new OtherObjectType on each call, and that instance is never added to the
	 * registry.
	 */
	public static ObjectType fromString(String objectTypeString) {
		for(ObjectType type : types) {
			if(type.equals(objectTypeString)) {
				return type;
			}
		}
		ObjectType type = new OtherObjectType(objectTypeString);
		return type;
	}

	public final String asText;

	/**
	 * The default hooks from here on return builders whose build yields null. A type that can show
	 * that kind of fragment overrides the matching method.
	 */
	public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean isHoliday,
														   int contactType, Long startTimestamp, Long endTimestamp) {
		return new MainFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}

	public MainFragmentBuilder createCategoryFragmentBuilder(final GguidOrAll viewId, final String layerName, final String hintText) {
		return new MainFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}

	public LeftFragmentBuilder createCategoriesFragmentBuilder(final GguidOrAll viewId, final int selectedPosition, final String hintText, final boolean left) {
		return new LeftFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}
	
	public LeftFragmentBuilder createCategoriesFragmentBuilder(final Gguid gguid, final String hintText, final String searchExp, final int selectedPosition) {
		return new LeftFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}

	public NewFragmentBuilder createNewDetailsFragmentBuilder() {
		return new NewFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}

	public NewFragmentBuilder createEditDetailsFragmentBuilder(Gguid mTargetGguid) {
		return new NewFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}

	/**
	 * Throws Defect unless a subclass overrides it, so call it only for types that offer a
	 * new-entity dialog.
	 */
	public int getNewDetailsResourceId() {
		throw new Defect();
	}

	public LeftFragmentBuilder createCategoryFragmentBuilder(final Gguid gguid, final String hintText, final String searchExp,
			final int selectedPosition, final GguidOrAll viewID, final String viewName, final int visiblePage, final int visiblePage2) {
		return new LeftFragmentBuilder() {
			@Override
			public FragmentBase build() {
				return null;
			}
		};
	}

	/**
	 * Returns false whatever the controller; types that allow creating entities override this.
	 */
	public boolean canCreateNewEntity(Controller controller) {
		return false;
	}

	public String getDossierObjectType() {
		return asText;
	}

	public String getListOrder() {
		return null;
	}

	public BaseDetailsEntity getDetailsEntity() {
		return null;
	}

	public CategoriesCursorAdapter createCategoriesAdapter(Context c) {
		return null;
	}

	public CategoryCursorAdapter createCategoryAdapter(Context context, Gguid gguid) {
		return null;
	}

	/**
	 * Default new-button flow: opens a new layer holding this type's new-entity details fragment,
	 * linked to linkedTo and named with FragmentFactory.newEntity(). The chain ends by building
	 * the layer, creating it and then opening it.
	 */
	public void doNewButtonCommand(TabController tabController, Context context, LinkItem linkedTo) {
		LayerBuilder.aNewLayer(tabController, context).with(this).with(FragmentFactory.newEntityDetails())
				.linktTo(linkedTo)
				.name(FragmentFactory.newEntity())
				.build().create().open();
	}

	/**
	 * Needs a subclass that returns a details entity. With the default null from getDetailsEntity,
	 * this call, getContentUri and getFormSchemaKey all throw NullPointerException.
	 */
	public String getDataObjectType() {
		return getDetailsEntity().getDataObjectType();
	}

	public Uri getContentUri() {
		return getDetailsEntity().getContentUri();
	}

	public String getFormSchemaXMLParseCondition() {
		return null;
	}

	/**
	 * Form schemas are keyed by the data object type unless a subclass overrides this.
	 */
	public String getFormSchemaKey() {
		return getDataObjectType();
	}

	public PositionEntity getPositionEntity() {
		return null;
	}

	public int getPositionTitleResourceId() {
		return -1;
	}

	public Loader<Cursor> onCreateLoader(int id, Context context, Bundle args) {
		return null;
	}

	public boolean doProcessCursor(int id, Cursor cursor, TypedAdapter aAdapter) {
		return false;
	}

	public boolean afterLoaderProcessed(int id, GwObjectFragment gwObjectFragment) {
		return false;
	}

	public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		return null;
	}
	public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		return null;
	}
	public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
		return null;
	}

	public String getLinkedContactListAttribute() {
		return "";
	}

	public FormSchema createFormSchema(Context mContext) {
		return null;
	}

	public int getUnknownResourceId() {
		return -1;
	}

	/**
	 * Assigned only after every registered constant above has been constructed, so code running
	 * inside those constructors would still see it null. Methods called later see the shared
	 * Entities instance.
	 */
	protected static Entities entities = Entities.getInstance();

	public String getFragmentTitle(Cursor info) {
		return "";
	}

	public int getTabIconResourceId() {
		return -1;
	}
}
