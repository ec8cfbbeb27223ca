package de.fentaro.gwx4.adapter.dialog;

import java.text.Collator;
import java.util.Locale;

public class ListDialogItem implements Comparable<ListDialogItem> {
	private String code, label;

	static Collator collator = Collator.getInstance(Locale.getDefault());

	public ListDialogItem(String code, String label) {
		this.setCode(code);
		this.setLabel(label);
	}

	/**
	 * Returns the code, not the label.
	 */
	@Override
	public String toString() {
		return getCode();
	}

	/**
	 * Labels that both parse as integers compare by value, so "9" sorts before "10". Integer labels
	 * sort before all other labels, which the locale collator orders. A null item compares as equal.
	 */
	@Override
	public int compareTo(ListDialogItem another) {
		int result = 0;
		
		if (another != null) {
			try {
				Integer thisParsed = Integer.parseInt(getLabel());
				Integer otherParsed;
				try {
					otherParsed = Integer.parseInt(another.getLabel());
				} catch (NumberFormatException e) {
					// integer labels sort before the others
					return -1;
				}

				return thisParsed.compareTo(otherParsed);
			} catch (NumberFormatException e) {
				// label is no number, can occur
				try {
					Integer.parseInt(another.getLabel());
					return 1;
				} catch (NumberFormatException e2) {
					result = collator.compare(getLabel(), another.getLabel());
				}
				
			}
		}
		return result;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
}
