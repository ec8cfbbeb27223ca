/*
 * Stores a key and a boolean at construction, and execute writes them into the inherited
 * saveDataForRebuild store with putBoolean.
 */
package de.fentaro.gwx4.fragment;

import de.fentaro.gwx4.command.SaveToLayerCommand;

public final class SaveBooleanToLayerCommand extends SaveToLayerCommand {
	private String key;
	private boolean value;
	    
	public SaveBooleanToLayerCommand(String key, boolean value) {
		this.key = key;
		this.value = value;
	}
	    
	@Override
	public void execute() {
		saveDataForRebuild.putBoolean(key, value);    	
	}
}
