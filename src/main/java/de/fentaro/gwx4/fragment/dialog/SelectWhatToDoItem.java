package de.fentaro.gwx4.fragment.dialog;

import de.fentaro.gwx4.command.Command;

/**
 * Holds one action for SelectWhatToDoDialogFragment (a label resource id, an icon resource id, a
 * command and a sort weight) and orders actions by ascending weight.
 */
public class SelectWhatToDoItem implements Comparable<SelectWhatToDoItem> {
	private int labelId, resourceId, weight;
	private Command command;

	public SelectWhatToDoItem(int labelId, int resourceId, Command command, int weight) {
		this.labelId = labelId;
		this.resourceId = resourceId;
		this.command = command;
		this.weight = weight;
	}

	public int getLabelId() {
		return labelId;
	}

	public int getResourceId() {
		return resourceId;
	}


	public int getWeight() {
		return weight;
	}

	@Override
	public int compareTo(SelectWhatToDoItem another) {
		// A null argument returns 1, which sorts this item after null; otherwise the weight
		// difference is returned, e.g. weight 1 against 3 gives -2, so this item comes first.
		return (another == null) ? 1 : this.weight - another.weight;
	}

	public void execute() {
		command.execute();
	}
}
