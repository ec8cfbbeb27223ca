/*
 * Base class for the app's dialog fragments. It supplies a shared frame with a title, accept,
 * cancel, clear and calendar buttons and a content area, plus injected services for subclasses.
 * onCreateView inflates the frame and binds the widget fields. Subclasses call it first, then add
 * their own view into dialogContent and wire the buttons through the setter methods. onDestroyView
 * sets the widgets back to null, so the title and button setters only work between those two
 * callbacks. showDialog and showAlertDialog put this dialog or an alert on screen through a
 * FragmentManager transaction.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.util.FileLogger;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectExtra;

public abstract class DialogFragmentBase extends RoboDialogFragment {

  /**
   * One logger shared by all instances, used to trace the view lifecycle in onDestroyView.
   */
  private static FileLogger.Logger logger = FileLogger.getLogger(DialogFragmentBase.class
      .getSimpleName());

  /**
   * Tag that showDialog uses to look up and show this dialog. Subclass factory methods set it, and
   * it also appears in log output.
   */
  private String fragmentTag;

  /**
   * Frame widgets, bound in onCreateView and set back to null in onDestroyView.
   */
  protected ImageButton dialogAccept;
  protected ImageButton dialogCancel;
  protected ImageButton dialogClear;
  protected ImageButton dialogCalendar;
  protected TextView dialogTitle;
  protected FrameLayout dialogContent;

  protected ServerCalls serverCalls = ServerCalls.getInstance();

  /**
   * Filled by RoboGuice injection, so these fields are not yet available in the constructor.
   */
  @Inject
  protected Controller controller;
  @Inject
  protected DatabaseHelper databaseHelper;
  @Inject
  protected Entities entities;
  @Inject
  protected Context context;
  @Inject
  protected ContentResolver contentResolver;
  @Inject
  protected Resources resources;

  @Inject
  protected FragmentManager fragmentManager;

  @Inject
  protected NavigationController navigationController;

  /**
   * Flag to indicate, if we run on a phone.
   */
  @InjectExtra("IS_PHONE")
  protected boolean isPhone;

  public String getFragmentTag() {
    return fragmentTag;
  }

  public void setFragmentTag(String fragmentTag) {
    this.fragmentTag = fragmentTag;
  }

  /**
   * Sets the titles for the dialog
   * 
   * @param aText
   */
  public void setDialogTitle(String aText) {
    // Needs onCreateView to have run; before it, or after onDestroyView, dialogTitle is null.
    dialogTitle.setText(aText);
  }

  /**
   * Overload that takes a string resource id, which the TextView resolves.
   */
  public void setDialogTitle(int aTextRessource) {
    dialogTitle.setText(aTextRessource);
  }

  public String getDialogTitle() {
    return (String) dialogTitle.getText();
  }

  /**
   * Sets the dialog's ok-button icon.
   * 
   * @param aId
   *          The icons drawable resource id.
   */
  public void setAcceptIconResource(int aId) {
    dialogAccept.setImageResource(aId);
  }

  /**
   * Adds an onClickListener to the dialog's ok button.
   * 
   * @param listener
   */
  public void setAcceptOnClickListener(View.OnClickListener listener) {
    // The button is made visible here, so a subclass shows accept just by attaching a listener;
    // nothing in this class hides it again.
    dialogAccept.setVisibility(View.VISIBLE);
    dialogAccept.setOnClickListener(listener);
  }

  /**
   * Adds and onClickListener to the dialog's cancel button.
   * 
   * @param listener
   */
  public void setCancelOnClickListener(View.OnClickListener listener) {
    dialogCancel.setVisibility(View.VISIBLE);
    dialogCancel.setOnClickListener(listener);
  }

  /**
   * Sets the dismiss dialog funktion to the cancel button.
   */
  public void setCancelOnClickListener() {
    // Convenience form whose listener only dismisses this dialog.
    dialogCancel.setVisibility(View.VISIBLE);
    dialogCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        DialogFragmentBase.this.dismiss();
      }
    });
  }

  public void setClearOnClickListener(View.OnClickListener listener) {
    dialogClear.setVisibility(View.VISIBLE);
    dialogClear.setOnClickListener(listener);
  }

  public void setCalendarOnClickListener(View.OnClickListener listener) {
    // A null listener hides the calendar button with GONE, so it takes no layout space. Any other
    // listener shows the button and attaches to it.
    if (listener != null) {
      dialogCalendar.setVisibility(View.VISIBLE);
      dialogCalendar.setOnClickListener(listener);
    } else {
      dialogCalendar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No system title bar is needed, because the inflated frame carries its own title TextView.
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogHoloDark);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Inflated with attachToRoot false; the fragment framework attaches the returned view itself.
    View v = inflater.inflate(R.layout.fragment_dialog_base, container, false);
    dialogTitle = (TextView) v.findViewById(R.id.dialogTitle_tv);
    dialogAccept = (ImageButton) v.findViewById(R.id.dialogAccept_btn);
    dialogCancel = (ImageButton) v.findViewById(R.id.dialogCancel_btn);
    dialogClear = (ImageButton) v.findViewById(R.id.dialogClear_btn);
    dialogCalendar = (ImageButton) v.findViewById(R.id.dialogCalendar_btn);
    dialogContent = (FrameLayout) v.findViewById(R.id.dialogContent_fl);

    return v;
  }

  /**
   * Shows this dialog only when no fragment with the same tag is already registered, so repeated
   * calls don't stack duplicates. The null-named back-stack entry lets Back pop the dialog, and
   * show commits the transaction.
   */
  public void showDialog(Controller controller, FragmentManager fragmentManager) {
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Fragment prev = fragmentManager.findFragmentByTag(fragmentTag);
    if (prev == null) {
      fragmentTransaction.addToBackStack(null);
      show(fragmentTransaction, fragmentTag);
    }
  }

  public void showAlertDialog(String aTitle, String aMessage) {
    showAlertDialog(aTitle, aMessage, 0);
  }

  /**
   * Only one alert is kept under the tag "alertDialog". An earlier one is removed, its listener is
   * cleared so it can't call back, and it is dismissed. The new alert is then shown in the same
   * transaction. The two-argument form passes 0 as the result.
   */
  public void showAlertDialog(String aTitle, String aMessage, int aResult) {
    // Transaction anlegen, transaction type und anzuzeigenden Fragment festlegn
    FragmentTransaction ft = fragmentManager.beginTransaction();
    Fragment prev = fragmentManager.findFragmentByTag("alertDialog");
    if (prev != null) {
      ft.remove(prev);
      if (prev instanceof DialogFragment) {
        ((AlertDialogFragment) prev).setListener(null);
        ((AlertDialogFragment) prev).dismiss();
      }
    }
    // Dialog erzeugen und anzeigen
    AlertDialogFragment adf = AlertDialogFragment.newInstance(aTitle, aMessage, null, aResult);
    adf.show(ft, "alertDialog");
  }

  @Override
  public void onDestroyView() {
    // The widget references are dropped once the view is gone, so the fragment doesn't keep the
    // old view tree alive.
    super.onDestroyView();
    logger.d("onDestroyView() - " + getFragmentTag());
    // Unbind all controls
    dialogTitle = null;
    dialogAccept = null;
    dialogCancel = null;
    dialogClear = null;
    dialogCalendar = null;
    dialogContent = null;
  }

  /**
   * True while getActivity returns non-null, that is, while the fragment is attached.
   */
  protected boolean isAttachedToActivity() {
    if (getActivity() != null) {
      return true;
    }
    return false;
  }
}
