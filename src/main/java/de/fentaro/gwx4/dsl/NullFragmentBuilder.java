/*
 * Builder command whose build() yields no fragment.
 */
package de.fentaro.gwx4.dsl;

import de.fentaro.gwx4.fragment.FragmentBase;

public class NullFragmentBuilder extends FragmentBuilderCommand
{
    @Override
    public FragmentBase build()
    {
	return null;
    }
}
