/*
 * Static helpers that turn strings, colors and dates into escaped, measured, trimmed or parsed
 * forms, mostly for display and markup output. Several of them build on each other. stringWidth
 * strips simple italic and bold wrappers and hands off to estimateWidth, and abbreviate measures
 * with countNarrowChars. escapeXml delegates to appendXmlEscaped, stripTags finishes with
 * unescapeEntities, and splitInts sizes its array with countSeparated before parsing through
 * indexOfCharOrEnd. The range helpers share one convention: a search that finds nothing returns
 * the end bound instead of -1, and the single static date format is shared by parseDate and
 * formatDate.
 */
package org.dornenor.simphy.utilities;

import java.awt.Color;
import java.awt.Font;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.dornenor.simphy.logging2.TaggedLogger;

public class TextUtils {
	/**
	 * Logger used by appendXmlEscaped to warn about each private-use character it writes.
	 */
	static TaggedLogger log = TaggedLogger.forTag(TextUtils.class.getName());

	/**
	 * One pattern, "yyyy-MM-dd", is shared by parseDate and formatDate, so text written by
	 * formatDate parses back with parseDate.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Indexed by a 4-bit value from 0 to 15 to give the uppercase hex digit used by colorToHex.
     */
    private static char[] hexDigits = new char[] { '0',
            '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F' };

    /**
     * The first character must be an ASCII letter, '_' or '$', and later ones may also be digits;
     * non-ASCII letters never match, and reserved words such as "class" are not rejected.
     */
    static Pattern identifierPattern = Pattern.compile("^[a-zA-Z_$][0-9a-zA-Z_$]*$");
    
    /**
     * Matches any character that is not one of the narrow glyphs, so removing its matches leaves
     * only the narrow ones.
     */
    private static final String narrowCharRegex = "[^iIl1\\.,']";
  
    /**
     * Produces six uppercase hex digits, two per channel, with no leading '#', and ignores alpha.
     */
    public static final String colorToHex(Color color) {
        // The byte cast makes values above 127 negative, but the masks below keep only the low
        // eight bits after promotion. For example, red 200 becomes byte -56, then (0xC8 & 0xF0)
        // >>> 4 = 12 gives 'C' and 0xC8 & 0x0F = 8 gives '8', so "C8".
        byte red = (byte) color.getRed();
        byte green = (byte) color.getGreen();
        byte blue = (byte) color.getBlue();

        final StringBuilder builder = new StringBuilder(8);

        builder.append(hexDigits[(red & 0x00f0) >>> 4]);
        builder.append(hexDigits[red & 0x000f]);
        builder.append(hexDigits[(green & 0x00f0) >>> 4]);
        builder.append(hexDigits[green & 0x000f]);
        builder.append(hexDigits[(blue & 0x00f0) >>> 4]);
        builder.append(hexDigits[blue & 0x000f]);
        return builder.toString();
    }
    /**
     * Null and empty both return false before the pattern is consulted.
     */
    public static boolean isJavaIdentifier(String variableName) {
    	if (variableName == null || variableName.isEmpty()) return false;
    	return identifierPattern.matcher(variableName).matches();
    }

    /**
     * Convert a string to a string legal in an HTML page. Converts non-ASCII
     * characters, in particular.
     *
     * @param aString
     *            String to convert
     * @return A copy of the string with non-ASCII characters and HTML
     *         metacharacters escaped.
     */
    public static final String toHtml(final String aString) {
        if (aString == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        final int length = aString.length();
        for (int i = 0; i < length; i++) {
            final char ch = aString.charAt(i);
            // Printable ASCII 32..126 is copied except for the three markup characters; double and
            // single quotes pass through unchanged here, unlike in appendXmlEscaped.
            if (ch >= 32 && ch <= 126) {
                switch (ch) {
                // Less than sign: convert to HTML
                case '<': {
                    builder.append("&lt;");
                    break;
                }
                // Greater than sign: convert to HTML
                case '>': {
                    builder.append("&gt;");
                    break;
                }
                // Ampersand: convert to HTML
                case '&': {
                    builder.append("&amp;");
                    break;
                }
                // All others: copy through
                default: {
                    builder.append(aString.charAt(i));
                    break;
                }
                }
            } else {
                // Everything outside printable ASCII lands here: line feed and carriage return
                // each become a break, tab becomes one non-breaking space, and anything else
                // becomes a decimal reference, e.g. 'é' (233) becomes "&#233;" and DEL (127)
                // becomes "&#127;".
                switch (ch) {
                // Newline: replace with line break
                case 10:
                case 13: {
                    builder.append("<br/>\n");
                    break;
                }
                // Tab: replace with a non-breaking space
                case 9: {
                    builder.append("&nbsp;");
                    break;
                }

                // All other invalid characters: convert to numeric HTML
                default: {
                    builder.append("&#");
                    builder.append((int) ch);
                    builder.append(';');
                }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Sizes the buffer to the input length, which is the least the output can be, because every
     * character appends at least one character.
     */
    public static String escapeXml(final String data) {
        final StringBuilder buffer = new StringBuilder(data.length());
        appendXmlEscaped(buffer, data);
        return buffer.toString();
    }

    /**
     * Appends to the caller's builder so several values can be escaped into one buffer without
     * intermediate strings; a null string appends nothing.
     */
    public static void appendXmlEscaped(final StringBuilder builder, final String string) {
        if (string == null) {
            return;
        }
        final int length = string.length();
        for (int i = 0; i < length; i++) {
            final char ch = string.charAt(i);
            // Characters from U+F000 up to but not including U+F3FF are written as decimal
            // references, e.g. U+F000 becomes "&#61440;", and each one is logged as a warning.
            if (ch >= '\uF000' && ch < '\uF3FF') {
                builder.append("&#");
                builder.append((int) ch);
                builder.append(';');
                if (ch != '\n') {
                    log.warn("Control character being written to XML: " + (int) ch);
                }
            } else {
                // Outside that range, the five XML special characters become named entities and
                // every other character is copied, including other control and non-ASCII
                // characters.
                switch (ch) {
                case '<': {
                    builder.append("&lt;");
                    break;
                }
                case '>': {
                    builder.append("&gt;");
                    break;
                }
                case '"': {
                    builder.append("&quot;");
                    break;
                }
                case '\'': {
                    builder.append("&apos;");
                    break;
                }
                // Existing entities are escaped again: "&amp;" becomes "&amp;amp;".
                case '&': {
                    builder.append("&amp;");
                    break;
                }
                default: {
                    builder.append(ch);
                }
                }
            }
        }
    }


	/**
	 * Removes only the plain space U+0020 and keeps tabs, newlines and other whitespace; null and
	 * empty input both give "".
	 */
	public static String stripSpaces(String original) {
    	StringBuilder buf = new StringBuilder();
    	if (original == null || original.length() == 0) {
    		return "";
    	}
    	buf.setLength(0);
    	for (int i = 0; i < original.length() ; ++i) {
    		char ch = original.charAt(i);
    		if (ch != ' ') {
    			buf.append(ch);
    		}
    	}
    	return buf.toString();
	}
	/**
	 * Trims only plain spaces from both ends, and null input throws. An all-space string such as "
	 * " stops ini at len-1, then fin walks back to ini, and ini == fin returns "".
	 */
	public static String trimSpaces(String original) {
		int len = original.length();
		if (len == 0) { return ""; }
		int ini = 0, fin = len;
		// The bound ini < len - 1 keeps ini on a valid index, so the scan never reads past the end
		// even when every character is a space.
		while (original.charAt(ini) == ' ' && ini < len - 1) {
			ini++;
		}
		while (original.charAt(fin-1) == ' ' && fin > ini) {
			fin--;
		}
		if (ini == fin) { return ""; }
		return original.substring(ini, fin);
	}

	/**
     * Calculates the width of a string in a given font by using the approximate
     * dimensions of each character.
     * This should only be used on simple text.
     */
	public static double estimateWidth(String text, final Font font) {
		boolean isBold = font.isBold();

		// Each ordinary character counts 1 unit, or 0.7 inside a braced subscript "_{...}", while
		// '_', '{' and '}' themselves add nothing. A lone '_' subtracts 0.3, so the single
		// character after it nets 0.7. Example: "x_{ab}" gives 1 + 0.7 + 0.7 = 2.4 units.
		double factor = 1;
		double narrowFactor = 0.7;
        double textWidth = 0;
        boolean isNarrowText = false;
        for (int i=0; i<text.length(); ++i) {
            if (text.charAt(i) == '_') {
                // check for brackets
                if (i < text.length()-1 && text.charAt(i+1) == '{') {
                    isNarrowText = true;
                    i++;
                } else {
                    // a single subscript.
                    textWidth -= factor - narrowFactor;
                }
            } else if (text.charAt(i) == '}') {
                isNarrowText = false;
            } else {
            	textWidth += isNarrowText ? narrowFactor: factor;
            }
        }

		// Units become points at half the font size per unit, or 0.6 when bold, so "x_{ab}" at
		// size 10 gives 2.4 * 0.5 * 10 = 12.
		if (isBold) {
			return textWidth*(0.6) * font.getSize();
		}

		return textWidth*(0.5) * font.getSize();
	}
	
    public static double stringWidth(String text, final Font font) {
        // special treatment of "<i>str</i>", "<b>str</b>" types

    	boolean isBold = false;
        // The italic check runs both before and after the bold check, so "<i><b>x</b></i>" and
        // "<b><i>x</i></b>" both reduce to bold "x". Only these whole-string wrappers are removed,
        // and any other markup is measured as text.
        if (text.startsWith("<i>") && text.endsWith("</i>")) {
            text = text.substring(3, text.length()-4);
        } 
        if (text.startsWith("<b>") && text.endsWith("</b>")) {
            isBold = true;
            text = text.substring(3, text.length()-4);
        }    
        if (text.startsWith("<i>") && text.endsWith("</i>")) {
            text = text.substring(3, text.length()-4);
        }

        // Bold is passed on by deriving a bold font, because estimateWidth reads boldness only
        // from the font.
        final Font f = isBold ? font.deriveFont(Font.BOLD) : font; 
        
        return estimateWidth(text, f);
    }

	/**
	 * Text containing an underscore, the same subscript marker estimateWidth reads, gets 1.8 times
	 * the font size instead of 1.4, e.g. size 10 gives 18 instead of 14; a null font yields 0.
	 */
	public static double lineHeight(String text, Font font) {
        if (font == null) {
            return 0;
        }
        double height;
        if (text.indexOf('_') > -1) {
        	height = 1.8*font.getSize();
        } else {
        	height = 1.4*font.getSize();
        }
        return height;
	}
    
    /**
     * replaces:
     * %0 with val0
     * %1 with val1
     * etc.
     * 
     * @param format format string
     * @param val0
     * @param val1
     * @param val2
     * @param val3
     * @return 
     */
    public static Object formatTemplate(String format, double val0, double val1, double val2, double val3) {
        // Placeholders are replaced in order %0..%3 with each double's decimal form, e.g. "%0 m"
        // with 2 gives "2.0 m"; the result is always a String despite the Object return type.
        String s = format.replaceAll("%0", "" + val0); 
        s = s.replaceAll("%1", "" + val1);
        s = s.replaceAll("%2", "" + val2);
        s = s.replace("%3", "" + val3);
        return s;
    }
    
    /**
     * Puts '#' before the six digits from colorToHex, e.g. pure red gives "#FF0000".
     */
    public static String toHexColor(Color color) {
        return "#" + colorToHex(color); 
    }
    
    /**
     * gets the effective width of a string by discounting for narrow letters like l and i.
     * @param str
     * @return
     */
    private static int countNarrowChars(String str) {
        // Subtracts half the narrow-glyph count, rounded down, from the length, e.g. "ill" has 3
        // narrow glyphs, so 3 - 3/2 = 3 - 1 = 2.
        return str.length()-str.replaceAll(narrowCharRegex,"").length()/2;
    }

    /**
     * abbreviate the string to a maximum allowed width without cutting across whole words.
     * @param str
     * @param maxWidth
     * @return abbreviated string if larger than maxWidth.
     */
    public static String abbreviate(String str, int maxWidth) {
        // Width here is countNarrowChars, so narrow glyphs let slightly longer strings through
        // untouched.
        if (countNarrowChars(str) <= maxWidth) {
            return str;
        }
        // Looks for a word break that leaves room for the three-character "...", and with none the
        // string is cut mid-word at maxWidth-3. A maxWidth below 3 makes the cut index negative
        // and substring throws.
        int seek = str.lastIndexOf(' ', maxWidth-3);
        if (seek == -1) {
            return str.substring(0, maxWidth-3) + "...";
        }
        int prev;
        // Extends the cut one word at a time while the prefix plus "..." stays narrower than
        // maxWidth, then keeps the last break before the one that failed. Example: "the quick
        // brown fox" with maxWidth 12 (width 19) starts at the space at index 9; "the quick
        // brown..." measures 18 - 4/2 = 16, which is not under 12, so the result is "the
        // quick...".
        do {
            prev = seek;
            seek = str.indexOf(' ', prev+1);
            if (seek == -1)
                seek = str.length();
        } while (countNarrowChars(str.substring(0, seek) + "...") < maxWidth);   
        return str.substring(0,prev) + "...";
    }   
    
    /**
     * replaces all subscripts in a string  with X. subscripts can be a single character or enclosed in {}.
     * @param str
     * @return
     */
    public static String maskSubscripts(String str) {
        if (str == null) return null;
        
        StringBuilder out = new StringBuilder(80);
        
        // Each input character yields exactly one output character, so positions in the result
        // line up with the input. Text inside braces after '_' becomes 'X' while the braces stay,
        // e.g. "x_{ab}" becomes "x_{XX}".
        boolean inSubscript = false;
        boolean expectSubScript = false;
        boolean inQuotes = false;
        for (int pos = 0; pos < str.length(); pos++) {
            char ch = str.charAt(pos);
            
            // handle quotes.
            if (inQuotes && ch != '"') {
                out.append(ch);
                continue;
            }
            // A double quote toggles quoted mode only when it does not directly follow '_'; quoted
            // text is copied unchanged, so underscores inside quotes never start a subscript.
            if (ch == '"' && !expectSubScript) {
                out.append(ch);
                inQuotes = !inQuotes;
                continue;                
            }
            
            if (inSubscript && ch == '}') 
                inSubscript = false;
            
            if (!inSubscript)
                out.append(ch);
            else 
                out.append('X');
                
            // A '{' right after '_' opens a subscript. Outside a subscript, expectSubScript
            // records whether the last character was '_'; inside one, it is left unchanged.
            if (expectSubScript && ch == '{') {
                inSubscript = true;
            } else if (!inSubscript)
                expectSubScript = ch == '_';
        }
        return out.toString();
    }    

    
    /**
     * Scans right to left, pushing each closing bracket's index and letting each opening bracket
     * consume the nearest pushed one, while text between double quotes is skipped. An opener whose
     * own counter drops below zero is returned at once, e.g. "((a)" returns 0. Otherwise a
     * leftover closer is returned, e.g. "(a))" returns 3, and -1 means everything balanced.
     */
    public static int findUnmatchedBracket(String str) {
        int braces = 0;
        int square = 0;
        int parens = 0;
        Stack<Integer> stack = new Stack<Integer>();
        
        boolean inQuotes = false;
        
        for (int i = str.length()-1; i >= 0; --i) {
            char ch = str.charAt(i);

            if (inQuotes && ch != '"')
                continue;
            
            switch (ch) {
            case '"':inQuotes = !inQuotes; break;
            case '(':if (--parens < 0) return i;
                stack.pop();
                break;
            case ')':stack.add(i); parens++; break;
            case '{':if (--braces < 0) return i;
                stack.pop();
                break;
            case '}':stack.add(i); braces++; break;
            case '[':if (--square < 0) return i;
                stack.pop();
                break;
            case ']':stack.add(i); square++; break;
            }
        }
        // The top of the stack is the leftmost closer still unconsumed.
        if (!stack.isEmpty()) {
            return stack.pop();
        }
        return -1;
    }

    /**
     * '&' is replaced first so the ampersands introduced by the other entities are not escaped a
     * second time.
     */
    public static String escapeEntities(String s) {
        if (s == null) return s;
        return s.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&apos;");
    }
    
    /**
     * "&amp;" is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than '<';
     * "&nbsp;" becomes a plain space, which escapeEntities never produces.
     */
    public static String unescapeEntities(String s) {
        if (s == null) return s;
        return s.replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&quot;","\"").replaceAll("&apos;","'").replaceAll("&nbsp;", " ").replaceAll("&amp;","&");
    }

    public static String stripTags(String s) {
        if (s == null) return null;
        // Script, style, applet and object elements matched here are dropped along with their
        // content, because the tag scan below removes only the tags and would keep their content
        // as text.
        String strValue = s.replaceAll("(<script.+?</script>)+", "");
        strValue = strValue.replaceAll("(<style.+?</style>)+", "");
        strValue = strValue.replaceAll("(<applet.+?</applet>)+", "");
        strValue = strValue.replaceAll("(<object.+?</object>)+", "");
        StringBuffer v = new StringBuffer("");
        // Depth counts nested '<' so all text inside tags is dropped, and a stray '>' clamps the
        // depth at 0. Entities are unescaped only after tag removal, so an escaped "&lt;" in the
        // text comes out as '<' without being taken for a tag.
        int depth = 0;
        for (int i=0; i < strValue.length(); ++i) {
          if (strValue.charAt(i) == '<') {
            ++depth;
          } else if (strValue.charAt(i) == '>') {
            if (--depth < 0) depth = 0; // malformed html
          } else if (depth == 0) {
              v.append(strValue.charAt(i));
          }
        }
        return unescapeEntities(v.toString());
      }

    /**
     * @param text
     * @return integer number of lines.
     */
    public static int countLines(CharSequence text) {
        // Empty text has 0 lines; otherwise the count is newlines plus one, so "a\n" counts 2.
        // Only '\n' counts, unlike countLineBreaks, which also accepts "\r" and "\r\n".
        int len = text.length();
        int count = 0;
        if (len > 0) {
            count++;
            for (int i = 0; i < len; ++i) {
                if (text.charAt(i) == '\n') {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Deletes every '\n' working backwards from the last one, so each deletion shifts only
     * characters already visited and the remaining indexes stay valid; '\r' is kept.
     */
    public static String removeNewlines(String text) {
        int i = text.lastIndexOf('\n');
        if (i < 0) return text;

        StringBuilder buf = new StringBuilder(text);
        do {
            if (buf.charAt(i) == '\n') {
                buf.deleteCharAt(i);
            }
        } while (--i >= 0);

        return buf.toString();
    }

    /**
     * A len at or above the length returns str itself, and a negative len throws.
     */
    public static String prefix(String str, int len) {
        if (str.length() > len) return str.substring(0, len);
        else return str;
    }   
    
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static int indexOfChar(CharSequence text, char ch, int from) {
        return indexOfCharInRange(text, ch, from, text.length());
    }

    /**
     * Returns the index of the first ch in [from, to), or to itself when ch is absent, never -1,
     * so the result can serve directly as the end of the next range.
     */
    public static int indexOfCharInRange(CharSequence text, char ch, int from, int to) {
        for (; from < to; from ++) {
            if (text.charAt(from) == ch) {
                return from;
            }
        }
        return to;
    }

    /**
     * Same convention as indexOfCharInRange but over the whole String, returning its length when
     * ch is absent.
     */
    public static int indexOfCharOrEnd(String text, char ch, int from) {
        int i = text.indexOf(ch, from);
        return i < 0 ? text.length() : i;
    }



    public static int skipWhitespace(CharSequence text, int from) {
        return skipWhitespaceInRange(text, from, text.length());
    }

    /**
     * Returns to when the whole range is whitespace, and from unchanged when from >= to.
     */
    public static int skipWhitespaceInRange(CharSequence text, int from, int to) {
        for (; from < to && Character.isWhitespace(text.charAt(from)); from ++) {
        }
        return from;
    }

    /**
     * Gets substring from {@code text} starting at {@code from}, skipping and trimming whitespaces. 
     * @param text
     * @param from
     * @return
     */
    public static String trimFrom(CharSequence text, int from) {
        return trimRange(text, from, text.length());
    }

    /**
     * Skips whitespace at the start, then backs off trailing whitespace without going below from,
     * so an all-whitespace range gives "". Whitespace follows Character.isWhitespace, so tabs and
     * newlines count, unlike in trimSpaces.
     */
    public static String trimRange(CharSequence text, int from, int to) {
        from = skipWhitespaceInRange(text, from, to);
        while (to > from && Character.isWhitespace(text.charAt(to-1))) {
            to--;
        }
        if (text instanceof String) return ((String) text).substring(from, to);
        if (text instanceof StringBuilder) return ((StringBuilder) text).substring(from, to);
        return text
                .subSequence(from, to)
                .toString();
    }
    
    /**
     * A negative count throws NegativeArraySizeException, and zero gives "".
     */
    public static String repeatChar(char ch, int times) {
        char[] data = new char[times];
        for (int i = 0; i < times; i++) {
            data[i] = ch;
        }
        return new String(data);
    }

    public static int[] parseIntList(String input) throws NumberFormatException {
        return splitInts(input, ',');
    }

    /**
     * Counts the items first so the array is sized exactly, then parses each separator-delimited
     * piece. "1,2,3" gives [1,2,3], "" gives an empty array and a trailing separator adds no item,
     * but an empty middle piece as in "1,,2" or a space as in "1, 2" makes Integer.parseInt throw.
     */
    public static int[] splitInts(String input, char separator) throws NumberFormatException {
        final int N = countSeparated(input, separator);
        int[] parsed = new int[N];
        int from = 0;
        for (int i = 0; i < N;) {
            int next = indexOfCharOrEnd(input, separator, from);
            parsed[i++] = Integer.parseInt(input.substring(from, next));
            from = next+1;
        }
        return parsed;
    }

    /**
     * Accepts an optional leading '-' followed by one or more ASCII digits, so "", "-" and "+5"
     * are false. Only the form is checked, so "99999999999" is true although it exceeds int; null
     * throws.
     */
    public static boolean isInteger(String str) {
        int i = 0;
        int len = str.length();
        
        // Check for a sign.
        char num;
        if(len > 0) {
            num = str.charAt(0);
            if(num == '-') {
                i++;
            }
        }
        // Check for all positive digits.
        if (i == len) return false;
        do {
            num = str.charAt(i++);
            if(num < '0' || num > '9') return false; 
        } while(i<len);
        return true; // string passed the test!
    }

    public static int countItems(String input) {
        return countSeparated(input, ',');
    }

    /**
     * Each pass jumps past the next separator, or to length+1 at the end, and counts one item, so
     * "a,b" gives 2, "a,b," gives 2, ",a" gives 2 and "" gives 0.
     */
    public static int countSeparated(String input, char separator) {
        int from = 0;
        int nItems = 0;
        while (from < input.length()) {
            from = indexOfCharOrEnd(input, separator, from) + 1;
            nItems++;
        }
        return nItems;
    }
    
    /**
     * ISO control characters are shown as a backslash and their octal code, e.g. tab (9) becomes
     * "\11", a form unescapeJava reads back as 9.
     */
    public static String charToDisplay(char ch) {
        if (Character.isISOControl(ch)) {
            return new StringBuilder(String.valueOf('\\'))
                .append(Integer.toOctalString(ch))
                .toString();
        } else {
            return Character.toString(ch);
        }
    }    
    
    public static String unescapeJava(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i=0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '\\') {
                // A backslash at the very end is treated as an escaped backslash, so a trailing
                // lone '\' is kept.
                char next = (i == input.length() - 1) ? '\\' : input.charAt(i + 1);
                switch (next) {
                case '0': // octal escapes are up to 3 chars.
                case '1': // octal escapes are up to 3 chars.
                case '2': // octal escapes are up to 3 chars.
                case '3': // octal escapes are up to 3 chars.
                case '4': // octal escapes are up to 3 chars.
                case '5': // octal escapes are up to 3 chars.
                case '6': // octal escapes are up to 3 chars.
                case '7':
                    // Up to two more octal digits are taken, so "\101" decodes to 65, 'A', while
                    // "\1019" stops after three digits and leaves the '9' as text.
                    String octal = "" + next;  
                    i++;
                    if (i < input.length() -1 && input.charAt(i+1) >= '0' && input.charAt(i+1) <= '7') {
                        octal += input.charAt(i+1);
                        i++;
                        if (i < input.length() -1 && input.charAt(i+1) >= '0' && input.charAt(i+1) <= '7') {
                            octal += input.charAt(i+1);
                            i++;
                        }
                    }
                    out.append((char) Integer.parseInt(octal, 8));
                    continue;
                case 'b':
                    ch = '\b';
                    break;
                case 'f':
                    ch = '\f';
                    break;
                case 'n':
                    ch = '\n';
                    break;
                case 'r':
                    ch = '\r';
                    break;
                case 't':
                    ch = '\t';
                    break;
                case '\"':
                    ch = '\"';
                    break;
                case '\'':
                    ch = '\'';
                    break;
                case 'u':
                    if (i >= input.length() - 5) {
                        ch = 'u';
                        break;
                    }
                    int code = Integer.parseInt(
                          "" + input.charAt(i + 2) + input.charAt(i + 3)
                        + input.charAt(i + 4) + input.charAt(i + 5), 16);
                    out.append(Character.toChars(code));
                    i += 5;
                    continue;
                case '\\':
                    ch = '\\';
                    break;
                }
                // Skips the escape letter so that only its decoded character is appended below.
                ++i;
            }
            out.append(ch);               
        }
        return out.toString();
    }
    
    /**
     * Counts "\r\n" as one break and starts at 1, so "" gives 1 and "a\r\nb" gives 2, unlike
     * countLines, which returns 0 for empty text.
     */
    public static int countLineBreaks(String text) {
        Matcher m = Pattern.compile("\r\n|\r|\n").matcher(text);
        int lines = 1;
        while (m.find())  
            lines++;       
        return lines;
    }

	public static boolean isEmailAddress(String email) {
		if (email == null || email.isEmpty()) {
			return false;
		}	
		Pattern p = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\."+
				"[a-zA-Z0-9_+&*-]+)*@" +
				"(?:[a-zA-Z0-9-]+\\.)+[a-z" +
				"A-Z]{2,7}$");
		
		Matcher m = p.matcher(email);
		return m.find();
	}
	
	/**
	 * Returns null both for null input and for text the shared "yyyy-MM-dd" format cannot parse.
	 */
	public static Date parseDate(String string) {
		if (string == null) {
			return null;
		}
		Date date;
		try {
			date = dateFormat.parse(string);
		} catch (ParseException e) {
			return null;
		}
		return date;
	}

	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Takes the text after the first occurrence of open, cuts it at the first close after that
	 * point and trims it, e.g. ("a [ b ] c", "[", "]") gives "b". A missing close makes indexOf
	 * return -1, and substring throws.
	 */
	public static String substringBetween(String input, String open, String close) {
		input = input.substring(input.indexOf(open) + open.length(), input.length());
		input = input.substring(0, input.indexOf(close));
		return input.trim();
	}

	/**
	 * True only for the strong right-to-left directionality class; characters in other
	 * bidirectional classes give false.
	 */
	protected static boolean isRightToLeft(char ch) {
		if (Character.getDirectionality(ch) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
			return true;
		}
		return false;

	}

	/**
	 * Copies the text, reversing each run of right-to-left characters and escaping each '%' not
	 * already preceded by a backslash; with addMathModeToGreek, Greek letters become LaTeX
	 * commands.
	 */
	public static synchronized String escapeLatex(String rawString, boolean addMathModeToGreek) {
		String string = rawString;
		final int len = string.length();

		StringBuilder builder = new StringBuilder();
		builder.setLength(0);
		char lastChar = 0;
		for (int k = 0; k < len; ++k) {
			char precedingChar = lastChar;
			char ch = string.charAt(k);
			// check if RTL
			if (isRightToLeft(ch)) {
				// find RTL block
				int ini = k;
				// A run continues through right-to-left characters and no-break spaces (U+00A0),
				// and is written in reverse followed by one space; k is set to the run's last
				// index so the loop resumes just after it.
				int fin = ini ;
				while (fin < len) {
					final char c = string.charAt(fin);
					if (isRightToLeft(c) || c == '\u00A0') {
						fin++;
					} else {
						break;
					}
				}
				//write out the block
				for (int j = fin - 1; j >= ini; j--) {
					builder.append(string.charAt(j));
				}
				builder.append(' ');
				k = fin - 1;
			} else {
				switch (ch) {
				case '%':
					// A '%' already preceded by a backslash gets no extra backslash, so "5\%"
					// stays "5\%" while "5%" becomes "5\%".
					if (precedingChar != '\\') {
						builder.append("\\");
					}
					builder.append("%");
					break;
				default:
					if (!addMathModeToGreek) {
						builder.append(ch);
					} else if (ch == 'ϕ') {
						builder.append("\\phi");
					} else if ((ch >= 'α' && ch <= 'ω') || (ch >= 'Α' && ch <= 'Ω')) {
						String code = GreekLetter.latexNameFor(ch);
						if (code != null) {
							builder.append("\\");
							builder.append(code);
						} else {
							builder.append(ch);
						}
					} else {
						builder.append(ch);
					}
				}
	
			}
			lastChar = ch;
		}
		return builder.toString();
	}

}
