/*
 * Declares one contract: an implementer reports its layer name.
 */
package de.fentaro.gwx4.layer;

public interface UnderlayingLayer {

	public String getLayerName();

}
