package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * Texts and fonts: the strings of the chosen language by id, the arguments
 * and overrides the game sets, the number formats, and the system fonts with
 * their colours, metrics and line breaking.
 * 
 * Resource configId (69): {fontTableId, languageTableId}.
 * Font table: one row a font {glyphBlobId, fontImageId, colour, face, style, size};
 * a glyph blob id >= 0 names a bitmap font (BitmapFont).
 * Language table: one row a language {stringBlobId, locale code as packed chars}.
 * String blob: short count, then count texts written with writeUTF; "%n" in a
 * text stands for the argument n.
 */
public final class FontSupport {
	private static int fontTable = -1;
	private static int languageTable = -1;

	private static Font[] fonts;
	private static String[] texts = new String[0];
	private static final String[] arguments = new String[10];

	public static void loadConfig(int configId) {
		fontTable = ResourceManager.getValueAt(configId, 0, 0);
		languageTable = ResourceManager.getValueAt(configId, 0, 1);

		int count = ResourceManager.getHeight(fontTable);
		fonts = new Font[count];
		boolean bitmap = false;
		for (int i = 0; i < count; i++) {
			// A row with a glyph blob id >= 0 leaves fonts[i] null, and isSystemFont relies on
			// that null.
			if (ResourceManager.getValueAt(fontTable, i, 0) >= 0) {
				bitmap = true;
			} else {
				fonts[i] = Font.getFont(ResourceManager.getValueAt(fontTable, i, 3),
						ResourceManager.getValueAt(fontTable, i, 4), ResourceManager.getValueAt(fontTable, i, 5));
			}
		}
		// If any row is a bitmap font, BitmapFont loads the whole table once.
		if (bitmap) {
			BitmapFont.load(fontTable);
		}
	}

	public static String[] getLocale() {
		String[] locales = new String[ResourceManager.getHeight(languageTable)];
		for (int i = 0; i < locales.length; i++) {
			int code = ResourceManager.getValueAt(languageTable, i, 1);
			StringBuffer sb = new StringBuffer();
			// The code holds up to four chars, high byte first, and ends at the first zero byte:
			// 0x656E0000 gives "en".
			for (int shift = 24; shift >= 0 && ((code >> shift) & 0xff) != 0; shift -= 8) {
				sb.append((char) ((code >> shift) & 0xff));
			}
			locales[i] = sb.toString();
		}
		return locales;
	}

	/** Makes the language of the given row of the language table the current one. */
	public static void selectLanguage(int unused, int language, int tableId) {
		languageTable = tableId;
		showLanguage(language);
	}

	public static void showLanguage(int language) {
		// A row outside the table falls back to row 0.
		if (language < 0 || language >= ResourceManager.getHeight(languageTable)) {
			language = 0;
		}
		int blobId = ResourceManager.getValueAt(languageTable, language, 0);
		ResourceManager.preload(blobId);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(blobId)));
		try {
			String[] loaded = new String[in.readShort()];
			for (int i = 0; i < loaded.length; i++) {
				loaded[i] = in.readUTF();
			}
			// Texts are swapped only after the whole blob is read, so a failed read keeps the
			// previous language.
			texts = loaded;
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	public static String getText(int textId) {
		// Unknown or unset ids read as "".
		if (textId < 0 || textId >= texts.length || texts[textId] == null) {
			return "";
		}
		String text = texts[textId];
		int mark = text.indexOf('%');
		if (mark < 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only one digit after '%' counts, matching the ten argument slots. A '%' before
			// anything else stays as is, and an unset argument becomes "".
			if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
				String argument = arguments[text.charAt(++i) - '0'];
				sb.append(argument == null ? "" : argument);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void setText(int textId, String text) {
		// Ids past the end grow the table, and the gaps read as "". showLanguage replaces the
		// whole table, so texts set here are lost on a language change.
		if (textId >= texts.length) {
			String[] grown = new String[textId + 1];
			System.arraycopy(texts, 0, grown, 0, texts.length);
			texts = grown;
		}
		texts[textId] = text;
	}

	public static void setArgument(int index, String text) {
		arguments[index] = text;
	}

	/** Gives text textId the current text of sourceId, with its arguments filled in. */
	public static void linkText(int textId, int sourceId) {
		// The text is expanded once, here; later argument changes do not reach textId.
		setText(textId, getText(sourceId));
	}

	public static String formatTime(int millis) {
		// 83456 ms gives 8345 hundredths and 83 s, shown as "1:23.45".
		int hundredths = millis / 10;
		int seconds = hundredths / 100;
		return (seconds / 60) + ":" + twoDigits(seconds % 60) + "." + twoDigits(hundredths % 100);
	}

	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + value;
	}

	public static String formatDistance(int meters) {
		// From 10000 m on the value is shown in whole, truncated kilometres: 12345 gives "12 km".
		// Below that it stays in metres: 9999 gives "9,999 m".
		if (meters >= 10000) {
			return formatNumber(meters / 1000) + " km";
		}
		return formatNumber(meters) + " m";
	}

	public static String formatNumber(int value) {
		String digits = String.valueOf(Math.abs(value));
		StringBuffer sb = new StringBuffer(value < 0 ? "-" : "");
		for (int i = 0; i < digits.length(); i++) {
			// A comma goes before each group of three digits counted from the right: 1234567 gives
			// "1,234,567".
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				sb.append(',');
			}
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	public static String formatProgress(int current, int goal) {
		// current is capped at goal, so 7 of 5 shows "5/5".
		return Math.min(current, goal) + "/" + goal;
	}

	public static boolean isSystemFont(int font) {
		return fonts[font] != null;
	}

	public static int getFontColor(int font) {
		return ResourceManager.getValueAt(fontTable, font, 2);
	}

	public static Font getFont(int font) {
		return fonts[font];
	}

	public static int getFontHeight(int font) {
		return isSystemFont(font) ? fonts[font].getHeight() : BitmapFont.getHeight(font);
	}

	public static int getTextWidth(int textId, int font) {
		return width(font, getText(textId), 0, -1);
	}

	private static int width(int font, String text, int start, int length) {
		// A length of -1 means up to the end of the text.
		if (length < 0) {
			length = text.length() - start;
		}
		if (isSystemFont(font)) {
			return fonts[font].substringWidth(text, start, length);
		}
		return BitmapFont.getWidthRange(font, text, start, length);
	}

	/**
	 * Breaks the text into lines no wider than maxWidth, at spaces and new lines:
	 * {line count, font, then start and length of each line}.
	 */
	public static short[] wrapText(int textId, int font, int maxWidth) {
		String text = getText(textId);
		// The worst case is one line per character plus one, hence text.length() + 1 pairs.
		short[] lines = new short[2 + 2 * (text.length() + 1)];
		int count = 0;
		int start = 0;
		int length = text.length();
		// An empty text still yields one empty line, and a trailing newline adds an empty last
		// line.
		while (start <= length) {
			int end = start;
			int lastBreak = -1;
			while (end < length && text.charAt(end) != '\n') {
				if (text.charAt(end) == ' ') {
					lastBreak = end;
				}
				// end > start keeps at least one character per line, even one wider than maxWidth,
				// so the loop always moves on.
				if (width(font, text, start, end + 1 - start) > maxWidth && end > start) {
					// The line breaks at the last space after its start. With no such space, the
					// word is cut at the character that overflows.
					if (lastBreak > start) {
						end = lastBreak;
					}
					break;
				}
				end++;
			}
			lines[2 + 2 * count] = (short) start;
			lines[3 + 2 * count] = (short) (end - start);
			count++;
			start = end + 1;
			// The space or newline that ended the line is skipped. After a cut mid-word, the next
			// line starts at the overflowing character.
			if (end < length && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				start = end;
			}
			if (end >= length) {
				break;
			}
		}
		short[] result = new short[2 + 2 * count];
		System.arraycopy(lines, 0, result, 0, result.length);
		// Count and font overwrite the two header slots of the copied buffer.
		result[0] = (short) count;
		result[1] = (short) font;
		return result;
	}

	public static int wrapWidth(int textId, short[] lines, int font) {
		String text = getText(textId);
		int widest = 0;
		// lines must come from wrapText on the same text with the same arguments, or the ranges
		// may not fit.
		for (int i = 0; i < lines[0]; i++) {
			widest = Math.max(widest, width(font, text, lines[2 + 2 * i], lines[3 + 2 * i]));
		}
		return widest;
	}

	public static int heightOf(short[] lines, int font) {
		return lines[0] * getFontHeight(font);
	}
}
