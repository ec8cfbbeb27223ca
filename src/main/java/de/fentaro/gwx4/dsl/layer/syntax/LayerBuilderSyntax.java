/*
 * Final step of the chain; build turns the collected state into a Layer.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.layer.Layer;

public interface LayerBuilderSyntax {

	// finished
	Layer build();

}
