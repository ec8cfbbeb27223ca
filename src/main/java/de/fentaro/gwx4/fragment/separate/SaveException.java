/*
 * Unchecked exception that NewGwObjectFragment.doSave throws when an insert fails.
 */
package de.fentaro.gwx4.fragment.separate;

public class SaveException extends RuntimeException {
}
