package unnamed;

import java.io.ByteArrayOutputStream;

public final class Base64 {
	public final static char[] ALPHABET =
	    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
	    .toCharArray();

	/**
	 * One shared buffer for all calls, so concurrent decode calls would mix their output. Each
	 * call returns a copy made by toByteArray.
	 */
	private static ByteArrayOutputStream decodeBuffer =
	    new ByteArrayOutputStream();

	static public String encode(byte[] input) {
		// initial capacity for the output
		StringBuffer out= new StringBuffer(input.length * 3 / 2);

		// Full groups are taken while at least 3 bytes remain. For example, 7 bytes give two
		// groups, leaving i=6 and one trailing byte.
		int end = input.length - 3;
		int i = 0;
		int n = 0;
		for (; i <= end; ) {
			// pack next three unsigned bytes into 24 bit value
			int val=
		        (input[i++] & 0xff) << 16 |
        		(input[i++] & 0xff) << 8 |
        		(input[i++] & 0xff);

			// retrieve six bits blocks from this 24 bits of packed value from left to right.
			out.append(ALPHABET[ (val >> 18) & 0x3f]);
			out.append(ALPHABET[ (val >> 12) & 0x3f]);
			out.append(ALPHABET[ (val >>  6) & 0x3f]);
			out.append(ALPHABET[  val        & 0x3f]);

			// put in a line break after every 15 groups (60 symbols)
			if (n++ >= 14) {
				n= 0;
				out.append("\r\n");
			}
		}

		// byte array length not an exact multiple of 3 ?
		if ( i == input.length - 2 ) {
			// no, there are 2 trailing bytes
			int val=
			    ( input[i++] & 0xff ) << 16 |
			    ( input[i++] & 0xff ) << 8;
			// turn into three 6 bit blocks
			out.append(ALPHABET[ (val >> 18) & 0x3f] );
			out.append(ALPHABET[ (val >> 12) & 0x3f] );
			out.append(ALPHABET[ (val >> 6) & 0x3f] );
			// pad with one '='
			out.append("=");
		}
		else if ( i == input.length - 1 ) {
			// no, there is 1 trailing byte
			int val = (input[i++] & 0xff) << 16;

			// turn into two 6 bit blocks
			out.append(ALPHABET[ (val >> 18) & 0x3f] );
			out.append(ALPHABET[ (val >> 12) & 0x3f] );
			// pad with two '='
			out.append("==");
		}
		return out.toString();
	}

	static private int decodeChar(char c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}

		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 26;
		}

		if (c >= '0' && c <= '9') {
			return c - '0' + 26 + 26;
		}

		switch (c) {
		case '+':
			return 62;
		case '/':
			return 63;
		// '=' counts as 0 so a padded quad still decodes. decode stops at the padding.
		case '=':
			return 0;
		default:
			throw new RuntimeException("unexpected code: " + c);
		}
	}

	/**
	 * Decodes a BASE64 string. The implementation is not synchronized.
	 *
	 * @param encoded the BASE64-encoded string
	 * @return the decoded bytes
	 */
	public static byte[] decode(String encoded) {
		try {
			decodeBuffer.reset();
			int length = encoded.length();
			int index = 0;
			while (index < length) {
				if (encoded.charAt(index) <= ' ') {
					index++;

					continue;
				}

				// Expects four non-whitespace characters in a row. Truncated input throws and is
				// swallowed, returning the bytes decoded so far.
				int acc = (
					(decodeChar(encoded.charAt(index)) << 18) +
					(decodeChar(encoded.charAt(index + 1)) << 12) +
					(decodeChar(encoded.charAt(index + 2)) << 6) +
					decodeChar(encoded.charAt(index + 3)));

				decodeBuffer.write((acc >> 16) & 255);

				if (encoded.charAt(index + 2) == '=') {
					break;
				}

				decodeBuffer.write((acc >> 8) & 255);

				if (encoded.charAt(index + 3) == '=') {
					break;
				}

				decodeBuffer.write(acc & 255);

				index += 4;
			}
		}
		catch (Exception e) { }
		return decodeBuffer.toByteArray();
	}
}
