/*
 * Shows one record of a given object type read-only and decides whether to offer editing. Loader
 * 19 loads the record. When it finishes, edit permission comes from the first source that gives an
 * answer: the record's writable column, then the type permission cached in the user profile, then
 * the type description (loader 56), then the per-record permission rows (loader 15). Each result
 * sets hasEditPermission and refreshes the edit button on tablets or the navigation bar on phones.
 * The overflow menu also offers report and questionnaire actions, depending on apps in the user
 * profile.
 */
package de.fentaro.gwx4.fragment.separate;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;
import de.fentaro.gwx4.interfaces.QuestionnaireTemplateSelectListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.Description;
import de.fentaro.gwx4.provider.entity.Permission;
import de.fentaro.gwx4.provider.entity.PositionEntity;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public class ViewGwObjectFragment extends GwObjectFragment implements QuestionnaireTemplateSelectListener{

	private static FileLogger.Logger logger = FileLogger.getLogger(ViewGwObjectFragment.class.getSimpleName());
	
	/**
	 * Access rights at or above this value grant editing, both for type permissions and per-record
	 * rights; for example 2048 allows editing and 2047 does not.
	 */
	public static final int EDIT_PERMISSION_THRESHOLD = 2048;
	/**
	 * Right-owner id of the group whose access right is used when the current user has no
	 * permission row of their own.
	 */
	protected static final String GROUP_ALL_GGUID = "00000000000000000000000000000000";
	
	private ImageButton editButton;
	/**
	 * Starts false, so editing stays hidden until a loader grants it; several loaders write it and
	 * the last one to finish wins.
	 */
	private boolean hasEditPermission = false;
	/**
	 * Null until processDescription reads a description row; 0 when the type is user-sensitive;
	 * otherwise the type's permission value.
	 */
	private Integer typePermission = null;

	public static ViewGwObjectFragment newInstance(Gguid gguid, ObjectType gwObject) {
		ViewGwObjectFragment newFragment = new ViewGwObjectFragment();
		// initFragment stores the record id and object type that every loader and command here
		// reads.
		newFragment.initFragment(gguid, gwObject);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initButtons(view);
		editButton = ((ImageButton) view.findViewById(R.id.btnEdit));
		// Phones get a footer button that opens the dossier drawer and offer editing through the
		// overflow menu. Tablets wire the edit button here, showing it only if permission is
		// already known, which at creation is normally false.
		if (isPhone) {
			final View footer = inflater.inflate(R.layout.include_dossier_button, null);
			Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getParentTabController().requestDrawerOpen();
				}
			});
			((ListView) view.findViewById(R.id.listDetails)).addFooterView(footer);
			
		} else {
			editButton.setVisibility(hasEditPermission ? View.VISIBLE : View.GONE);
			editButton.setOnClickListener(new CommandClickListener(createEditCommand()));
		}
		


		return view;
	}
	
	public Command createEditCommand() {
		return new CommandWithEventLock(controller) {
			
			@Override
			public void executePreventBrowserEvent() {
				// Editing needs a connection; when offline only an alert is shown. When online,
				// the current layer is reloaded with the edit fragment for the same record.
				if (isOnline()) {
					FragmentBase.layerOf(ViewGwObjectFragment.this).set(gwObjectType)
							.reload(FragmentFactory.editEntityDetails(gguid));
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The details load starts at most once and only after the form schema exists; otherwise
		// the loader-8 case in afterLoaderProcessed starts it.
		if (!initialLoaderStarted && isFormSchemaLoaded()) {
			getLoaderManager().initLoader(19, null, this);
			setLoaderWithDarkenerOn(true);
			
			initialLoaderStarted = true;
		}
	}

	@Override
	protected BaseDetailsAdapter createAdapter() {
		return gwObjectType.createViewGwObjectAdapter(context, getFormSchema(), gguid);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Args are made non-null so the record id can always be added for the object type's own
		// loaders.
		if (args == null) {
			args = new Bundle();
		}
		args.putSerializable("ENTRY_GGUID", gguid);

		// The object type may supply a loader for any id; only when it returns null do the local
		// ids or the superclass apply.
		Loader<Cursor> cursor = gwObjectType.onCreateLoader(id, context, args);
		if (cursor == null) {
			switch (id) {
			case 15:
				cursor = createPermissionLoader();
				break;

			case 19: // details
				cursor = createDetailsLoader();
				break;

			 case 56: // get permission by description:
				 cursor = createDescriptionLoader();
				 break;

			case 54: // load position list
				cursor = createPositionListLoader();
				break;

			default:
				cursor = super.onCreateLoader(id, args);
				break;
			}
		}
		return cursor;
	}

	private CursorLoader createPositionListLoader() {
		PositionEntity pe = gwObjectType.getPositionEntity();
		// Selects position rows whose parent field equals this record's id, sorted ascending by
		// the position field when the entity has one, else in provider order.
		return new CursorLoader(getActivity(), pe.getListUriFor(gguid.idAsText), pe.getFieldNamesShortWithId(),
				pe.getParentIdField().name + " = ?", new String[] { gguid.idAsText },
				pe.getPositionField() != null ? pe.getPositionField().name + " ASC" : null);
	}

	private CursorLoader createPermissionLoader() {
		// Queries the permission rows for this type and record, returning only the owner id and
		// access right that processPermission reads.
		return new CursorLoader(getActivity(), Uri.withAppendedPath(Uri.withAppendedPath(gwObjectType.getContentUri(),
				gguid.idAsText), entities.permission.getDataObjectType()), new String[] { Permission.RIGHTOWNERGGUID.name,
				Permission.ACCESSRIGHT.name }, Permission.OBJECT_TYPE.name + " = ? AND " + Permission.OBJECT_GGUID.name
				+ " = ?", new String[] { gwObjectType.getDataObjectType(), gguid.idAsText }, null);
	}

	private Loader<Cursor> createDescriptionLoader() {
		// Reads the description row for this object type; a null projection returns all columns.
		return new CursorLoader(getActivity(), Uri.withAppendedPath(entities.description.getContentUri(),
				gwObjectType.getDataObjectType()), null, Description.DATA_OBJECT.name + "=?",
				new String[] { gwObjectType.getDataObjectType() }, null);
	}

	private Loader<Cursor> createDetailsLoader() {
		// Loads the single record by its id with all columns.
		return new CursorLoader(getActivity(), Uri.withAppendedPath(gwObjectType.getContentUri(), gguid.idAsText),
				null, ProviderEntity.GGUID.name + " = ?", new String[] { gguid.idAsText }, null);
	}

	@Override
	protected boolean beforeProcessCursor(int loaderID, Cursor cursor) {
		// Returns false for any error cursor so no processing follows. Errors from other loaders
		// only return false.
		boolean ok = true;
		super.beforeProcessCursor(loaderID, cursor);
		
		if (hasError(cursor)) {
			// A failed permission load just turns editing off. A failed details load closes the
			// view when the record is missing or access is denied, and otherwise flags a
			// connection error. In both cases it hides the loading overlay.
			if (loaderID == 15) {
				hasEditPermission = false;
			} else if (loaderID == 19) {
				if (getErrorCode(cursor).equals("not-found") || getErrorCode(cursor).equals("access-denied")) {
					hasEditPermission = false;
					setDataRecordNotExistsError(true);
					displayCloseDialog();
				} else {
					setConnectionError(true);
				}
				setLoaderWithDarkenerOn(false);
			}
			
			ok = false;
		}
		
		return ok;
	}

	@Override
	protected void doProcessCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case 15: // get_permission
			processPermission(cursor);
			break;

		case 19: // details
			processDetails(cursor);
			break;

		case 54: // position list
			processPositionList(cursor);
			break;

		 case 56: // description in processDescription:
		 processDescription(cursor);
		 break;

		default:
			super.doProcessCursor(loaderID, cursor);
			break;
		}
	}

	@Override
	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case 8:
			// Starts the details load that onActivityCreated skipped while the form schema was
			// missing.
			getLoaderManager().initLoader(19, null, this);
			break;

		case 19:
			// Permission is resolved only for types the user can create; otherwise
			// hasEditPermission keeps its current value.
			if (gwObjectType.canCreateNewEntity(controller)) {
				checkDetailsIsWritable(cursor);
			}

			break;

		 case 56:
		 // typePermission here is the field, holding the value computed in processDescription.
		 if (typePermission == null || typePermission == 0) {
		 getLoaderManager().initLoader(15, null, this);
		 }
		 break;
		default:
			super.afterLoaderProcessed(loaderID, cursor);
			break;
		}
	}

	private void processPositionList(Cursor cursor) {
		mAdapter.addPositionList(cursor, gwObjectType.getPositionEntity(), gwObjectType.getPositionTitleResourceId());
	}

	private void processPermission(Cursor cursor) {
        String self_gguid = controller.getUserProfile().getGGUID();
		// This local shadows the field, which is set only after the scan completes.
		boolean hasEditPermission = false;

        // The loop stops at the current user's row, whose right alone decides. Until then it
        // remembers the last row seen for the "all" group. For example, rows (all, 4096), (self,
        // 1024) deny editing, while (other, 4096), (all, 2048) grant it through the fallback. A
        // null or empty cursor denies.
        if (cursor != null && cursor.getCount() > 0) {
            int dataCount = cursor.getCount();
            if (cursor.moveToFirst() && dataCount > 0) {
                int defaultAccessRight = 0;
                boolean foundSelf = false;
                do {
                    String rightowner = CursorUtility.getString(cursor, Permission.RIGHTOWNERGGUID.name);
                    int accessright = CursorUtility.getInt(cursor, Permission.ACCESSRIGHT.name, 0);

                    if (rightowner.equals(self_gguid)){
                        foundSelf = true;
                        if (accessright >= EDIT_PERMISSION_THRESHOLD) {
                            hasEditPermission = true;
                        } else {
                            hasEditPermission = false;
                        }
                        break;
                    } else {
                        if (rightowner.equals(GROUP_ALL_GGUID)){
                            defaultAccessRight = accessright;
                        }
                    }
                } while (cursor.moveToNext());

                // no entry for the current user: fall back to the "all" group
                if (!foundSelf) {
                    if (defaultAccessRight >= EDIT_PERMISSION_THRESHOLD) {
                        hasEditPermission = true;
                    } else {
                        hasEditPermission = false;
                    }
                }
            }
        }
		this.hasEditPermission = hasEditPermission;
		enableEditButtonIfHasPermission();
	}

	private void processDescription(Cursor cursor) {
		// Reset first, so an empty cursor leaves null and the button is not touched.
		typePermission = null;
		if (cursor.moveToFirst()) {
			String userSensitive = CursorUtility.getString(cursor, Description.USER_SENSITIVE.name);
			// Only an explicit "false" marks the type as not user-sensitive; any other value,
			// including a missing one, gives 0.
			if (userSensitive != null && userSensitive.equalsIgnoreCase("false")) {
				typePermission = CursorUtility.getInt(cursor, Description.OBJECT_TYPE_PERMISSION.name);
			} else {
				typePermission = 0;
			}
			// Caches the value, including 0, in the user profile so checkDetailsIsWritable can
			// skip loader 56 for this type later.
			controller.getUserProfile().setTypePermission(gwObjectType.getDataObjectType(), typePermission);
		}

		// a non-zero type permission decides edit permission directly
		if (typePermission != null && typePermission != 0) {
			hasEditPermission = (typePermission >= EDIT_PERMISSION_THRESHOLD);
			enableEditButtonIfHasPermission();
		}
	}

	private void enableEditButtonIfHasPermission() {
		if(isPhone){
			// The navigation bar is rebuilt only when this fragment is the active one in the top
			// layer.
			if (getParentTabController().getTopLayer().getActiveFragment() == this) {
				setupPhoneNavigationBar();
			}
		} else {
			editButton.setEnabled(hasEditPermission);
			editButton.setVisibility(hasEditPermission ? View.VISIBLE : View.GONE);
		}
	}


	/**
	 * Order of resolution: the record's writable column first, where any non-null value other than
	 * 1 denies. Then the cached type permission: if it is unknown, loader 56 fetches it; if it is
	 * 0, loader 15 fetches the per-record rights.
	 */
	public void checkDetailsIsWritable(Cursor cursor) {
		if (cursor.moveToFirst()) {
			Integer writable = CursorUtility.getInt(cursor, Contact.WRITABLE.name);
			// writable == 1 means the record is editable
			if (writable != null) {
				hasEditPermission = (writable == 1);
				enableEditButtonIfHasPermission();
				return;
			}
		}

		Integer type = controller.getUserProfile().getTypePermission(gwObjectType.getDataObjectType());
		if (type == null) {
			// type permission not found, load it
			getLoaderManager().initLoader(56, null, this);
		} else {
			if (type == 0) {
				// special case: type permission is 0x0, do not trust it, load
				// the actual permission
				getLoaderManager().initLoader(15, null, this);
			} else {
				// process actual type permission
				hasEditPermission = (type >= EDIT_PERMISSION_THRESHOLD);
				enableEditButtonIfHasPermission();
			}
		}
	}

	@Override
	protected void populateMoreOverflow() {
		super.populateMoreOverflow();
		// The edit entry appears only on phones, because tablets have the edit button.
		if (hasEditPermission && isPhone) {
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.option_dialog_edit, R.drawable.toolbar_edit, createEditCommand(),0));
		}
		if (hasReport()) {
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.report_moreoverflow, R.drawable.toolbar_report, createReportCommand(),50));
		}
		if(hasQuestionnaire()){
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.questionnaire, R.drawable.toolbar_questionnaire, createQuestionnaireCommand(),60));
		}
	}

	private boolean hasReport() {
		return controller.getUserProfile().hasApp(9);
	}

	public Command createReportCommand() {
		return new Command() {

			@Override
			public void execute() {

				showReportDialog(gwObjectType.getDataObjectType(), gguid.idAsText);

			}
		};
	}

	private boolean hasQuestionnaire() {
		// Questionnaire records cannot get a questionnaire themselves.
		if(gwObjectType.equals(ObjectType.objectTypeQuestionaire)){
			return false;
		} else {
			return controller.getUserProfile().hasApp(11);
		}
	}

	public Command createQuestionnaireCommand() {
		return new Command() {
			@Override
			public void execute() {
				// The link ties the new questionnaire to this record's id and type. This fragment
				// receives the dialog callbacks that switch the loading text.
				LinkItem linkTargetItem = new LinkItem(gguid, gwObjectType.getDataObjectType());
				showQuestionnaireDialog(linkTargetItem, ViewGwObjectFragment.this);
			}
		};
	}

	@Override
	protected String getLoaderText() {
		String loaderText;
		// The flag is set by onCloseQuestionnaireDialog and cleared by onSetDarkenerFalse. While
		// it is set, the overlay shows the questionnaire-creation message instead of the loading
		// text.
		if(isQuestionnaireLoaderText){
			loaderText = getString(R.string.creating_questionnaire);
		} else {
			loaderText = getString(R.string.loading_with_param_singular, getFragmentTitle());
		}
		return loaderText;
	}

	private boolean isQuestionnaireLoaderText = false;

	@Override
	public void onCloseQuestionnaireDialog() {
		isQuestionnaireLoaderText = true;
		setLoaderWithDarkenerOn(true);
	}

	@Override
	public void onSetDarkenerFalse(){
		isQuestionnaireLoaderText = false;
		setLoaderWithDarkenerOn(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows tagged with a Data whose data id is 1 react; all other clicks are ignored.
		if(view.getTag() != null && view.getTag() instanceof Data){
			Data data = (Data)view.getTag();
			if(data.getDataId() == 1){
				openContactDetails(new Gguid(data.getGguid()));
			}
		}
	}

	private void openContactDetails(Gguid gguid) {
		final TabController tabController = getParentTabController();
		// Opens a new layer for the address type with details, categories and dossier fragments
		// for the clicked id.
		LayerBuilder.aNewLayer(tabController, context)
				.with(ObjectType.objectTypeAddress)
				.with(FragmentFactory.details(gguid))
				.with(FragmentFactory.categories(gguid, "", "", -1))
				.with(FragmentFactory.dossier(gguid))
				.build()
				.create()
				.open();
	}
}
