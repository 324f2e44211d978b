package ad.runtime;

// Splits text at a delimiter character; a doubled delimiter stands for the character itself
final class Tokenizer {

	public char delimiter;
	private final String text;
	private int position;

	Tokenizer(String text, char delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		this.position = 0;
	}

	// Returns the next piece with doubled delimiters undone, or null when the text is used up.
	// A text that ends with a delimiter ends with an empty piece.
	public final String nextToken() {
		if (this.text == null) {
			return null;
		}
		int length = this.text.length();
		// An empty text gives null at once. A text ending in the delimiter leaves position ==
		// length, so one empty piece follows. Example: "a;" → "a", "", null.
		if (this.position > length || length == 0) {
			return null;
		}
		StringBuffer token = new StringBuffer();
		int i = this.position;
		while (i < length) {
			char c = this.text.charAt(i);
			if (c == this.delimiter) {
				// Example with ';': "a;;b;c" → "a;b", "c".
				if (i + 1 < length && this.text.charAt(i + 1) == this.delimiter) {
					token.append(c);
					i += 2;
					continue;
				}
				break;
			}
			token.append(c);
			i++;
		}
		this.position = i + 1;
		return token.toString();
	}

	// A value of a "name#value|" pair, read back by a '|' Tokenizer and then a '#' one
	static String encodeValue(String value) {
		// Readers undo '|' first, then '#', so '#' must be doubled first.
		return encodeField(encodeField(value, '#'), '|');
	}

	// Doubles each delimiter in the value so that a Tokenizer reads it back as one piece
	public static String encodeField(String value, char delimiter) {
		if (value == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			out.append(c);
			if (c == delimiter) {
				out.append(c);
			}
		}
		return out.toString();
	}
}
