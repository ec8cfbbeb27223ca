package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;

/**
 * name(...) returns LayerBuilder, which exposes every step again; the phone and tablet variants
 * return NameSyntax so that both can be chained.
 */
public interface NameSyntax extends LayerBuilderSyntax {
	// mandatory

	/**
	 * sets the name of the layer. This will be the name visible on the layer on
	 * smartphones as well as on tablets.
	 */
	LayerBuilder name(String name);

	LayerBuilder name(int nameResourceId);

	/**
	 * sets the name of the layer when it is displayed on a smartphone
	 */
	NameSyntax nameOnPhone(String name);

	NameSyntax nameOnPhone(int nameResourceId);

	/**
	 * sets the name of the layer when it is displayed on a tablet
	 */
	NameSyntax nameOnTablet(String name);

	NameSyntax nameOnTablet(int nameResourceId);
}
