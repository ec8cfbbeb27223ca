/*
 * Callbacks from questionnaire template selection that clear a darkener and close the dialog.
 */
package de.fentaro.gwx4.interfaces;

public interface QuestionnaireTemplateSelectListener {
	void onSetDarkenerFalse();

	void onCloseQuestionnaireDialog();
}
