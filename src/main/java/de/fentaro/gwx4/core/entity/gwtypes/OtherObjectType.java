/*
 * Generic object type whose name is given by the caller rather than a fixed type code. Both name
 * resources are R.string.details, and details open through FragmentFactory.dossierDetails, which
 * receives the gguid, the holiday flag and this instance.
 */
package de.fentaro.gwx4.core.entity.gwtypes;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.syntax.MainFragmentBuilder;

public class OtherObjectType extends ObjectType {

    private static final long serialVersionUID = 595902966143480240L;

    public OtherObjectType(String name) {
        super(name);
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.details;
    }

    @Override
    public int getNameResourceId() {
        return R.string.details;
    }

    @Override
    public MainFragmentBuilder createDetailFragmentBuilder(Gguid gguid, boolean holiday, int position, Long startDate, Long endDate) {
        return FragmentFactory.dossierDetails(gguid, holiday, this);
    }


}
