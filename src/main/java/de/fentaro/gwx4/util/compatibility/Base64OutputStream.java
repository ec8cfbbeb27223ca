package de.fentaro.gwx4.util.compatibility;

import java.io.OutputStream;

/**
 * An OutputStream that Base64 encodes (or, with encode false, decodes) the data
 * written to it and writes the result to the wrapped stream. The flags are those
 * of {@link android.util.Base64}.
 */
public class Base64OutputStream extends android.util.Base64OutputStream {

	/**
	 * @param out the stream the result is written to
	 * @param flags flags of {@link android.util.Base64}
	 * @param encode true to encode, false to decode
	 */
	public Base64OutputStream(OutputStream out, int flags, boolean encode) {
		super(out, flags, encode);
	}
}
