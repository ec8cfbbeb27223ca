/*
 * Lets the user pick a questionnaire template for a parent item and then creates and links a
 * questionnaire from that template. onCreate rebuilds the parent item and hint text from the
 * arguments. It then starts a background thread that waits one second, asks the server for
 * templates and posts a runnable to the main-thread handler `refresh`, which either fills the list
 * or shows a message. A click starts CreateAndLinkQuestionnaireTask and closes the dialog at once;
 * when the task finishes it opens a new layer for the created questionnaire.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.dialog.TemplateDialogListAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.SaveBooleanToLayerCommand;
import de.fentaro.gwx4.interfaces.QuestionnaireTemplateSelectListener;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.JsonDataHolder;
import de.fentaro.gwx4.util.JsonUtility;
import de.fentaro.gwx4.util.LinkItem;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionnaireTemplateSelectFragment extends TemplateSelectFragment implements AdapterView.OnItemClickListener {
	/**
	 * Passed to setFragmentTag in newInstance.
	 */
	private static String FRAGMENT_TAG = QuestionnaireTemplateSelectFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(QuestionnaireTemplateSelectFragment.class.getSimpleName());
	/**
	 * Set only by newInstance as a plain field and not stored in the arguments, so a fragment
	 * built through the empty constructor has a null listener; both places that use it check for
	 * null.
	 */
	private QuestionnaireTemplateSelectListener listener;
	private String hintText;
	
	public QuestionnaireTemplateSelectFragment() {
	}

	/**
	 * Stores the parent's type and gguid text and the hint text as strings in the argument bundle
	 * so onCreate can rebuild them; parentItem must be non-null here.
	 */
	public static QuestionnaireTemplateSelectFragment newInstance(final LinkItem parentItem, final String hintText, final QuestionnaireTemplateSelectListener listener) {
		QuestionnaireTemplateSelectFragment obj = new QuestionnaireTemplateSelectFragment();
		Bundle args = new Bundle();
		args.putString(ENTRY_TEMPLATE_TYPE, parentItem.getType());
		args.putString(ENTRY_ITEM_GGUID, parentItem.getGguidAsText());
		args.putString(ENTRY_HINTTEXT, hintText);
		obj.listener = listener;
		obj.setArguments(args);
		obj.setFragmentTag(FRAGMENT_TAG);
		return obj;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			logger.d("Saved instance state recovered");
		}
		
		if (getArguments() != null) {
			String type = getArguments().getString(ENTRY_TEMPLATE_TYPE);
			String itemgguid = getArguments().getString(ENTRY_ITEM_GGUID);
			// Rebuilds the parent item from the gguid text and type that newInstance stored.
			parentItem = new LinkItem(new Gguid(itemgguid), type);
			hintText = getArguments().getString(ENTRY_HINTTEXT);
		}
		
		// get a list of all available questionnaire templates for the parent item
		Thread worker = new Thread() {	
			public void run() {
				try {
					// Delays the template request by one second before contacting the server.
					sleep(1000);
					
					// The calling process id is passed to the server call as its connection id.
					int iConnectionID = Binder.getCallingPid();
					JSONArray result = serverCalls.getQuestionnaireTemplateFromWebservice(iConnectionID, parentItem);
					// A null or empty array shows the "no templates" message; any exception in the
					// block shows the generic error instead.
					if (result != null && result.length() > 0)
						refresh.post(createFillListRunnable(result));
					else
						refresh.post(createErrorRunnable(R.string.no_questionnaire_templates_available));
				}
				catch(Exception ex) {
					refresh.post(createErrorRunnable(R.string.error));
				}
			}
		};
		worker.start();
		// Created on the calling thread right after the worker starts; the fill runnable later
		// gives it the sorted template list.
		adapter = new TemplateDialogListAdapter(XRMApplication.getAppContext(), parentItem.getGguidAsText(), this);
	}

	/**
	 * Returns null when the fragment is not attached; otherwise the runnable, run on the main
	 * thread through refresh, hides the progress bar, sets the sorted template data and attaches
	 * the adapter to the list.
	 */
	private Runnable createFillListRunnable(final JSONArray jsonArray) {
		if (!isAttachedToActivity()) {
			return null;
		}

		return new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				adapter.setData(JsonUtility.jsonArrayToSortedList(jsonArray));
				templateListView.setAdapter(adapter);
			}
		};
	}

	/**
	 * Same attach check as the fill runnable; the runnable shows the given string resource in the
	 * error view and hides the progress bar.
	 */
	private Runnable createErrorRunnable(final int errorMessageId) {
		if (!isAttachedToActivity()) {
			return null;
		}

		return new Runnable() {
			public void run() {
				errorTextView.setVisibility(View.VISIBLE);
				errorTextView.setText(errorMessageId);
				progressBar.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Reads the template gguid and keyword of the clicked entry, disables the adapter so no second
	 * template can be picked, and starts the task, which keeps running after the dialog is
	 * dismissed.
	 */
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		Gguid templateGguid = ((JsonDataHolder) adapter.getItem(position)).getGguid();
		String templateName = ((JsonDataHolder) adapter.getItem(position)).getKeyword();
		adapter.setEnabled(false);
		CreateAndLinkQuestionnaireTask task = new CreateAndLinkQuestionnaireTask(parentItem, templateName, templateGguid, hintText, entities); 
		task.execute();
		if (listener != null)
			listener.onCloseQuestionnaireDialog();
		dismiss();
	}
	
	/**
	 * execute() is called with no arguments, so the varargs parameter is empty and every input
	 * comes from the constructor fields.
	 */
	private class CreateAndLinkQuestionnaireTask extends AsyncTask<Gguid, Void, Gguid> {
		
		private LinkItem parentItem;
		private String templateName;
		private Gguid templateGguid;
		private String hintText;
		private Entities entities;

		public CreateAndLinkQuestionnaireTask(LinkItem parentItem, String templateName, Gguid templateGguid, String hintText, Entities entities) {
			super();
			this.parentItem = parentItem;
			this.templateName = templateName;
			this.templateGguid = templateGguid;
			this.hintText = hintText;
			this.entities = entities;
		}

		@Override
		protected Gguid doInBackground(Gguid... params) {
			Gguid resultGguid = null;
			try {
				// Asks the server to create a questionnaire from the chosen template under the
				// parent; the returned gguid identifies the new object.
				resultGguid = serverCalls.createQuestionnaireFromTemplate(Binder.getCallingPid(), templateGguid, parentItem.getGguid());
				final LinkItem resultItem = new LinkItem(resultGguid, entities.questionaire.getDataObjectType());
				// Only when the server returned a gguid: the new questionnaire is linked to the
				// parent, and every layer of the active tab gets forceReloadAtReopen set to true.
				if (resultGguid != null) {
					serverCalls.linkObjectsOnService(Binder.getCallingPid(), resultItem, parentItem, null);
					
					final TabController tabController = navigationController.getActiveTabController();
					tabController.saveToAllLayers(new SaveBooleanToLayerCommand("forceReloadAtReopen", true));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultGguid = null;
			} catch (IOException e) {
				e.printStackTrace();
				resultGguid = null;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				resultGguid = null;
			} catch (ServerException e) {
				e.printStackTrace();
				resultGguid = null;
			}
			// Null tells onPostExecute that creation or linking failed.
			return resultGguid;
		}
		
		@Override
		protected void onPostExecute(Gguid resultGguid) {
			// On success, a layer with details, categories (given the hint text, an empty string
			// and -1) and dossier fragments for the new gguid, named after the template, is built,
			// created and opened in the active tab; on failure a short error toast appears.
			if (resultGguid != null) {
				TabController tabController = navigationController.getActiveTabController();
				LayerBuilder.aNewLayer(tabController, context)
						.with(ObjectType.objectTypeQuestionaire)
						.with(FragmentFactory.details(resultGguid))
						.with(FragmentFactory.categories(resultGguid, hintText, "", -1))
						.with(FragmentFactory.dossier(resultGguid))
						.name(templateName)
						.build().create().open();
			} else {
				Toast.makeText(XRMApplication.getAppContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
			// The listener is told to clear the darkener whether creation succeeded or not.
			if (listener != null)
				listener.onSetDarkenerFalse();
		}

	}
}
