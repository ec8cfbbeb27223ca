/*
 * Keeps a set of controls and applies one parametrized command to each: execute sets the command's
 * target, then runs it, once per distinct control, in HashSet order.
 */
package de.fentaro.gwx4.adapter.datas;

import de.fentaro.gwx4.command.ParametrizedCommand;

import java.util.HashSet;
import java.util.Set;

public class Holder<T> {

	private Set<T> valueControls = new HashSet<T>();
	
	public Holder() {
		
	}
	
	public void set(T control) {
		valueControls.add(control);
	}
	
	public void unset(T control) {
		valueControls.remove(control);
	}
	
	public void execute(ParametrizedCommand<T> command) {
		for (T control : valueControls) {
			command.set(control);
			command.execute();
		}		
	}
	
}
