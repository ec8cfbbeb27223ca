package de.fentaro.gwx4.util.compatibility;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that Base64 encodes (or, with encode false, decodes) the data
 * written to it and writes the result to the wrapped stream. The flags are those
 * of {@link android.util.Base64}. Decoding goes on in whole groups of four
 * characters as they arrive; encoding takes place on close.
 */
public class Base64OutputStream extends FilterOutputStream {

	private final int flags;

	private final boolean encode;

	/** Written data not coded yet. */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * @param out the stream the result is written to
	 * @param flags flags of {@link android.util.Base64}
	 * @param encode true to encode, false to decode
	 */
	public Base64OutputStream(OutputStream out, int flags, boolean encode) {
		super(out);
		this.flags = flags;
		this.encode = encode;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		pending.write(b, off, len);
		if (!encode) {
			// Line ends and other characters outside the alphabet are skipped by the decoder, so
			// the data is cut after the last complete group of four alphabet characters.
			String signs = (flags & Base64.URL_SAFE) != 0 ? "-_=" : "+/=";
			byte[] data = pending.toByteArray();
			int count = 0, end = 0;
			for (int i = 0; i < data.length; i++) {
				if (Character.isLetterOrDigit(data[i]) || signs.indexOf(data[i]) >= 0) {
					if (++count % 4 == 0) {
						end = i + 1;
					}
				}
			}
			if (end > 0) {
				out.write(code(data, 0, end));
				pending.reset();
				pending.write(data, end, data.length - end);
			}
		}
	}

	@Override
	public void close() throws IOException {
		byte[] data = pending.toByteArray();
		pending.reset();
		try {
			out.write(code(data, 0, data.length));
		} finally {
			super.close();
		}
	}

	private byte[] code(byte[] data, int off, int len) throws IOException {
		try {
			return encode ? Base64.encode(data, off, len, flags) : Base64.decode(data, off, len, flags);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad base-64", e);
		}
	}
}
