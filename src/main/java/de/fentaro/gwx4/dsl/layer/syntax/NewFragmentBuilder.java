/*
 * Edit subtype; its more specific overload makes linktTo available.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

public abstract class NewFragmentBuilder extends EditFragmentBuilder {
	// Marker class
}
