package de.fentaro.gwx4.util;

import android.view.View;

import de.fentaro.gwx4.controller.Controller;

import roboguice.RoboGuice;

/**
 * Klick Listener welcher die Aktion nur ausführt, wenn die Event-Sperre des
 * Controllers erhalten wird, und die Sperre danach wieder freigibt.
 *
 */
public abstract class SpecialOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    	Controller controller = RoboGuice.getInjector(v.getContext()).getInstance(Controller.class);
        // When the lock is not obtained the click is dropped. The finally block frees the lock
        // even if the action throws.
        if (controller.getEventLock(2)) {
            try{
                onClickPreventBrowserEventAnd(v);
            } finally {
            	controller.freeEventLock();
        	}
        }
    }

    public abstract void onClickPreventBrowserEventAnd(View v);
}
