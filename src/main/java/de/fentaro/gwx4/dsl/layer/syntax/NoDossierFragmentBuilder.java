/*
 * Selects the without dossier overload; LayerBuilder ignores this argument.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class NoDossierFragmentBuilder extends FragmentBuilderCommand {

}
