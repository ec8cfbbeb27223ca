/*
 * Concrete last-five entity whose table layout and behaviour are inherited unchanged from the base
 * class.
 */
package de.fentaro.gwx4.provider.entity.lastfive;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class VoucherLastFive extends BaseLastFiveEntity {

    public VoucherLastFive(BaseDetailsEntity parent) {
        super(parent);
    }

}
