import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * GIF's LZW codec.
 */

public final class LzwCodec {

	private LzwCodec() {
	}

	/**
	 * Decodes GIF image data.
	 * 
	 * @param	inputStream		GIF image codes.
	 * 
	 * @return	Raw image data.
	 * 
	 * @exception	IOException		Thrown on error reading data.
	 */
	public static byte[] decode(final InputStream inputStream) throws IOException {

		// The first byte is the LZW minimum code size. After it come sub-blocks, each prefixed by
		// a length byte, ending at a zero-length block or at end of stream.
		final int minCodeSize = inputStream.read();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] data;
		int len;
		byte[] b;
		while ((len = inputStream.read()) != 0 && len != -1) {
			b = new byte[len];
			// readFully either fills all len bytes or throws EOFException.
			new DataInputStream(inputStream).readFully(b);
			baos.write(b);
		}
		baos.close();
		data = baos.toByteArray();
		final BitInputStream bis = new BitInputStream(data, minCodeSize + 1);
		return decodeStream(bis, minCodeSize);
	}

	private static byte[] decodeStream(final BitInputStream inputStream, final int minCodeSize) {

		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int CLEAR_CODE;
		int END_CODE;
		int previousCode;
		int code;
		// Each pass handles the codes up to the next clear code with a fresh dictionary.
		while (true) {
			inputStream.bitsPerValue = minCodeSize + 1;
			// For example, a minimum code size of 8 gives 256 single-byte entries, clear code 256,
			// end code 257 and 9-bit codes.
			final int DICTIONARY_INITIAL_SIZE = BitMath.powerOfTwo(minCodeSize);
			// With an increment of 0, Vector doubles its capacity. size == capacity is therefore
			// reached at 512, 1024, 2048 and so on, adding one bit each time.
			final Vector dictionary = new Vector(DICTIONARY_INITIAL_SIZE << 1, 0);
			for (int i = 0; i < DICTIONARY_INITIAL_SIZE; i++) {
				dictionary.addElement(new byte[] { (byte) (i & 0xFF) });
			}
			CLEAR_CODE = DICTIONARY_INITIAL_SIZE;
			END_CODE = DICTIONARY_INITIAL_SIZE + 1;
			// These placeholders keep later entries at their code numbers.
			dictionary.addElement(new Integer(CLEAR_CODE));
			dictionary.addElement(new Integer(END_CODE));

			/* Read the values */
			previousCode = inputStream.read();
			// A leading clear code is skipped. The first real code is a root code, so its value is
			// the output byte.
			if (previousCode == CLEAR_CODE) {
				previousCode = inputStream.read();
			}
			byteArrayOutputStream.write(previousCode);
			while ((code = inputStream.read()) != CLEAR_CODE) {
				if (code == END_CODE || code == -1) {
					/* Write the output data */
					return byteArrayOutputStream.toByteArray();
				}

				// elementAt throws ArrayIndexOutOfBoundsException for a code one past the last
				// entry, and the catch below handles that case.
				try {
					final byte[] transmission = (byte[]) dictionary.elementAt(code);

					try {
						byteArrayOutputStream.write(transmission);
					} catch (final IOException e) {
						e.printStackTrace();
					}

					// The new entry is the previous string followed by the first byte of the
					// current one.
					byte[] entry1 = (byte[]) dictionary.elementAt(previousCode);
					byte[] entry = new byte[entry1.length + 1];
					System.arraycopy(entry1, 0, entry, 0, entry1.length);
					entry[entry.length - 1] = transmission[0];

					dictionary.addElement(entry);
					if (dictionary.size() == dictionary.capacity()) {
						/* Increase input bits */
						inputStream.bitsPerValue++;
					}
					previousCode = code;
				} catch (final ArrayIndexOutOfBoundsException e) {
					/* Code not yet in the dictionary: previous entry plus its own first byte */
					final byte[] previous = (byte[]) dictionary.elementAt(previousCode);
					final byte[] entry = new byte[previous.length + 1];
					System.arraycopy(previous, 0, entry, 0, previous.length);
					entry[entry.length - 1] = previous[0];

					try {
						byteArrayOutputStream.write(entry);
					} catch (final IOException e1) {
						e1.printStackTrace();
					}

					dictionary.addElement(entry);
					if (dictionary.size() == dictionary.capacity()) {
						/* Increase input bits */
						inputStream.bitsPerValue++;
					}
					previousCode = code;
				}
			}

		}
	}

	/**
	 * Encodes raw image data.
	 * 
	 * @param outputStream
	 *            Target for GIF image encoded codes.
	 * @param data
	 *            Raw image data to encode.
	 * @param minCodeSize
	 *            Minimum code size for LZW.
	 * @throws IOException
	 *             Thrown on error writting data.
	 */
	public static void encode(final OutputStream outputStream, final byte[] data, final byte minCodeSize)
			throws IOException {
		/* Write minimum code size */
		outputStream.write(minCodeSize);

		final byte[] lzwCompressed = encodeStream(data, minCodeSize);
		final ByteArrayInputStream bais = new ByteArrayInputStream(lzwCompressed);
		byte[] b;
		while (bais.available() > 0) {
			// Output is split into sub-blocks of at most 255 bytes, each preceded by its length;
			// 600 bytes become 255, 255 and 90.
			b = new byte[(bais.available() > 0xFF) ? 0xFF : bais.available()];
			bais.read(b);
			outputStream.write(b.length);
			outputStream.write(b);
		}
		outputStream.write(0); // block terminator
	}

	private static byte[] encodeStream(final byte[] data, final byte minCodeSize) {
		System.gc();
		final ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		final BitOutputStream bos = new BitOutputStream(minCodeSize + 1);
		byte[] currentElement = null;
		while (true) {

			final int DICTIONARY_INITIAL_SIZE = BitMath.powerOfTwo(minCodeSize);

			final ByteArrayVector dictionary = new ByteArrayVector(DICTIONARY_INITIAL_SIZE << 1);

			for (int i = 0; i < DICTIONARY_INITIAL_SIZE; i++) {
				System.gc();
				dictionary.addChecked(new byte[] { (byte) (i & 0xFF) });
			}

			final int CLEAR_CODE = DICTIONARY_INITIAL_SIZE;
			dictionary.addElement(new Integer(CLEAR_CODE));
			final int END_CODE = CLEAR_CODE + 1;
			dictionary.addElement(new Integer(END_CODE));

			// The clear code is written at the old width before the reset, which is the width the
			// decoder is still reading at.
			bos.write(CLEAR_CODE); // Write the CLEAR signal

			bos.bitWidth = minCodeSize + 1; // Reset the output bits

			// After a restart, the byte that ended the previous pass carries over as the start of
			// the next one.
			if (currentElement == null) {
				currentElement = new byte[1];
				currentElement[0] = (byte) (inputStream.read() & 0xFF);
			}

			int readByte;
			while (true) { // Loop until "endCode"

				readByte = inputStream.read();
				if (readByte == -1) {
					/* The stream has finished... */

					/* Push value of the current element */
					bos.write(dictionary.indexOf(currentElement));

					/* and the end signal */
					bos.write(END_CODE);

					return bos.toByteArray();

				} else {
					/* Still data to process */
					byte[] currentElementPlusChar = new byte[currentElement.length + 1];
					System.arraycopy(currentElement, 0, currentElementPlusChar, 0, currentElement.length);
					currentElementPlusChar[currentElementPlusChar.length - 1] = (byte) (readByte & 0xFF);
					// This extends the match greedily while the longer string is already known.
					if (dictionary.contains(currentElementPlusChar)) {
						// ((current++) -> (current+char))
						currentElement = currentElementPlusChar;
						continue;
					} else {

						/* Garbage collecting */
						if (Runtime.getRuntime().freeMemory() < 50000) {
							System.gc();
						}
						// ((current++) -> char)

						/* First write the current (without char) value */
						bos.write(dictionary.indexOf(currentElement));

						/* The read char becomes the new current element */
						currentElement = new byte[1];
						currentElement[0] = (byte) (readByte & 0xFF);

						// Restarting before 4096 entries keeps every code within 12 bits; the
						// outer loop then writes a clear code.
						if (dictionary.size() == 4093) { // Dictionary full, start over with a fresh one
							System.gc();
							break;

						} else {
							boolean newEntry = dictionary.addChecked(currentElementPlusChar);
							if (newEntry) {
								// Indicate the output stream to work
								// with one more
								// bit than before
								bos.bitWidth++;
							}

						}
					}
				}
			}
		}
	}

}
