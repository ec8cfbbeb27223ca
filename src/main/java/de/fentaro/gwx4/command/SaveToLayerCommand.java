package de.fentaro.gwx4.command;

import android.os.Bundle;

/**
 * Command that writes data into the rebuild bundle of a layer. The layer hands
 * its bundle over with {@link #setFragmentSaveData(Bundle)} and then runs the command.
 */
public abstract class SaveToLayerCommand implements Command {

	/**
	 * The bundle of the layer the command currently works on.
	 */
	protected Bundle saveDataForRebuild;

	public void setFragmentSaveData(Bundle saveDataForRebuild) {
		this.saveDataForRebuild = saveDataForRebuild;
	}
}
