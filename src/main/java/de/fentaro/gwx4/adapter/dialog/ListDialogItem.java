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
	 * Labels that both parse as integers compare by value, so "9" sorts before "10". Otherwise the
	 * locale collator decides. A null item compares as equal.
	 */
	@Override
	public int compareTo(ListDialogItem another) {
		int result = 0;
		
		if (another != null) {
			try {
				Integer thisParsed = Integer.parseInt(getLabel());
				Integer otherParsed = Integer.parseInt(another.getLabel());

				return thisParsed.compareTo(otherParsed);
			} catch (NumberFormatException e) {
				// label is no number, can occur
				result = collator.compare(getLabel(), another.getLabel());
				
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
