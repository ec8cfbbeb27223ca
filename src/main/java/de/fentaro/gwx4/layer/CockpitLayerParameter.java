/*
 * Immutable pair of a time and an object id, handed to the CockpitLayer constructor.
 */
package de.fentaro.gwx4.layer;

import de.fentaro.gwx4.core.entity.Gguid;

public class CockpitLayerParameter {
    public final long time;

    public final Gguid gguid;

    public CockpitLayerParameter(long time, Gguid gguid) {
        this.time = time;
        this.gguid = gguid;
    }
}
