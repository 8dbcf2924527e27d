/*
 * Holds char and String constants for display symbols, superscript and subscript digits and Greek
 * letters, plus helpers that build text from them. toSuperscript and isSuperscript rely on the
 * SUPERSCRIPT_ constants, whose values do not form one contiguous run. decodeGreek computes its
 * replacement chars by offset from base values that match SUBSCRIPT_ZERO, ALPHA and ALPHA_CAP.
 * charRange turns a run of consecutive code values into one-char strings. Every member is static,
 * so the class is used without creating instances.
 */
package org.dornenor.simphy.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convenience constants for various symbols.
 * 
 */
public class SymbolUtils {

	/**
	 * Each symbol string holds one char, made by casting a hex code value to char and wrapping it
	 * with Character.toString.
	 */
	public static final String PLAY_SYMBOL = Character.toString((char) 0x25b6);

	public static final String PAUSE_SYMBOL = Character.toString((char) 0x23f8);

	public static final String REPEAT_SYMBOL = Character.toString((char) 0x21ba);

	public static final String SQUARE_SYMBOL = Character.toString((char) 0x25fb);

	public static final String CIRCLE_SYMBOL = Character.toString((char) 0x25cb);

	public static final String DOWN_TRIANGLE = Character.toString((char) 0x25bc);

	public static final String RELOAD_SYMBOL = Character.toString((char) 0x27f3);

	/**
	 * Returns String representing superscript decimal representation of value.
	 * @param value Integer value
	 * @return Returns String representing superscript decimal representation 
	 * of value.
	 */
	public static final String toSuperscript(int value) {

		// Digits come out least significant first through value % 10 and value /= 10, and each is
		// inserted at index 0, so the builder ends with the most significant digit leftmost.
		StringBuilder builder = new StringBuilder();
		// The sign is recorded first and value made positive, because the loop below only runs
		// while value is positive and so a negative remainder never reaches the switch.
		boolean negative = value < 0;
		if (negative) {
			value = -value;
		}
		// Zero needs its own branch: the digit loop would not run for it and the result would be
		// empty.
		if (value != 0) {
			while (value > 0) {
				switch (value % 10) {
				case 0:
					builder.insert(0, SUPERSCRIPT_ZERO);
					break;
				case 1:
					builder.insert(0, SUPERSCRIPT_ONE);
					break;
				case 2:
					builder.insert(0, SUPERSCRIPT_TWO);
					break;
				case 3:
					builder.insert(0, SUPERSCRIPT_THREE);
					break;
				case 4:
					builder.insert(0, SUPERSCRIPT_FOUR);
					break;
				case 5:
					builder.insert(0, SUPERSCRIPT_FIVE);
					break;
				case 6:
					builder.insert(0, SUPERSCRIPT_SIX);
					break;
				case 7:
					builder.insert(0, SUPERSCRIPT_SEVEN);
					break;
				case 8:
					builder.insert(0, SUPERSCRIPT_EIGHT);
					break;
				case 9:
					builder.insert(0, SUPERSCRIPT_NINE);
					break;
				}
				value /= 10;
			}
		}
		else {
			builder.append(SUPERSCRIPT_ZERO);
		}
		// The minus sign goes in last, in front of all digits. For -305, value becomes 305 and
		// yields FIVE, then ZERO, then THREE, each inserted at the front, giving THREE ZERO FIVE,
		// and SUPERSCRIPT_MINUS is then placed before them.
		if (negative) {
			builder.insert(0, SUPERSCRIPT_MINUS);
		}

		return builder.toString();

	}

	public static final boolean isSuperscript(char character) {

		// True for the digit chars toSuperscript emits. SUPERSCRIPT_MINUS is not counted, so a
		// char that toSuperscript places before a negative number returns false here.
		if ((character >= SUPERSCRIPT_ZERO && character <= SUPERSCRIPT_NINE) 
				|| character == SUPERSCRIPT_ONE 
				|| character == SUPERSCRIPT_TWO 
				|| character == SUPERSCRIPT_THREE) {
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * Returns an array of String objects whose value starts at baseCharacter
	 * and has a length of sizeOfRange. For example, a call with (65, 4)
	 * will return an array of Strings whose toString() value will be:
	 * [A, B, C, D].
	 * @param baseCharacter Starting character code
	 * @param sizeOfRange Number of characters to return
	 * @return String array containing unicode characters
	 */
	public static String[] charRange(int baseCharacter, int sizeOfRange) {
		
		// Each element is one char long. baseCharacter + index is cast to char, so values past
		// 0xFFFF keep only their low 16 bits. A size of zero gives an empty array, and a negative
		// size makes the allocation throw NegativeArraySizeException.
		String[] range = new String[sizeOfRange];
		for(int index = 0; index < sizeOfRange; index++) {
			range[index] = String.valueOf((char)(baseCharacter + index));
		}
		return range;
		
	}

	/**
	 * Compiled once and shared by every decodeGreek call; decodeGreek rewrites its input only when
	 * find on this pattern returns true.
	 */
	static Pattern subscriptPattern = Pattern.compile("");

	/**
	 * Replaces the character following the first underscore with a subscript
	 * digit or a Greek letter and drops the underscore.
	 */
	public static String decodeGreek(final String keyColumn) {

		// Null comes back as null and text without an underscore comes back unchanged, both before
		// any matching is done.
		if (keyColumn == null) {
			return null;
		}
		// Only the first underscore counts; any later underscores stay in the text.
		int subScriptIndex = keyColumn.indexOf('_');
		if (subScriptIndex < 0) {
			return keyColumn;
		}
		Matcher matcher = subscriptPattern.matcher(keyColumn);
		if (matcher.find()) {
			char subscript = keyColumn.charAt(subScriptIndex + 1);
			// The replacement is computed by offset from a base. Digits '0' to '9' start at
			// 0x2080, the value of SUBSCRIPT_ZERO, so "x_2" yields x followed by char 0x2082.
			if (subscript >= '0' && subscript <= '9') {
				subscript = (char) (0x2080 + (subscript - (int) '0'));
			}
			else if (subscript >= 'a' && subscript <= 'z') {
				// Lowercase letters map by alphabet position onto consecutive chars from 0x3b1,
				// which equals ALPHA. So 'b' gives 0x3b2, which is BETA, and 'c' gives GAMMA.
				subscript = (char) (0x3b1 + (subscript - (int) 'a'));
			}
			else if (subscript >= 'A' && subscript <= 'Z') {
				// Uppercase letters likewise start at 0x391, the value of ALPHA_CAP, so 'A' gives
				// ALPHA_CAP and 'D' gives DELTA_CAP.
				subscript = (char) (0x391 + (subscript - (int) 'A'));
			}
			else {
				// Any other character after the underscore leaves the whole input unchanged,
				// underscore included.
				return keyColumn;
			}
			// The underscore and the one char after it are replaced by the single computed char,
			// and the rest of the text follows as it was, so "v_a1" becomes v, ALPHA, 1.
			return keyColumn.substring(0, subScriptIndex) + subscript
					+ keyColumn.substring(subScriptIndex + 2);
		}
		else {
			return keyColumn;
		}

	}

	public final static char MINUS = (char) 8722;

	public final static char LESS_EQUAL = (char) 8804;

	public final static char GREATER_EQUAL = (char) 8805;

	public final static char INFINITY = (char) 8734;

	public final static String BLANK_INFINITY = "";

	public final static char SUPERSCRIPT_MINUS = (char) 8315;

	public final static char SUPERSCRIPT_ZERO = (char) 8304;

	/**
	 * ONE, TWO and THREE are the only superscript digits below 256, at 185, 178 and 179. The
	 * others sit at 8304 and 8308 to 8313, which is why isSuperscript tests these three one by
	 * one.
	 */
	public final static char SUPERSCRIPT_ONE = (char) 185;

	public final static char SUPERSCRIPT_TWO = (char) 178;

	public final static char SUPERSCRIPT_THREE = (char) 179;

	public final static char SUPERSCRIPT_FOUR = (char) 8308;

	public final static char SUPERSCRIPT_FIVE = (char) 8309;

	public final static char SUPERSCRIPT_SIX = (char) 8310;

	public final static char SUPERSCRIPT_SEVEN = (char) 8311;

	public final static char SUPERSCRIPT_EIGHT = (char) 8312;

	public final static char SUPERSCRIPT_NINE = (char) 8313;

	/**
	 * SUBSCRIPT_ZERO is 0x2080, the base decodeGreek adds a digit's offset to, so SUBSCRIPT_FOUR
	 * to NINE equal what decodeGreek makes for '4' to '9'.
	 */
	public final static char SUBSCRIPT_ZERO = (char) 8320;

	public final static char CONTROL_81 = '\u0081';

	public final static char CONTROL_82 = '\u0082';

	public final static char CONTROL_83 = '\u0083';

	public final static char SUBSCRIPT_FOUR = (char) 8324;

	public final static char SUBSCRIPT_FIVE = (char) 8325;

	public final static char SUBSCRIPT_SIX = (char) 8326;

	public final static char SUBSCRIPT_SEVEN = (char) 8327;

	public final static char SUBSCRIPT_EIGHT = (char) 8328;

	public final static char SUBSCRIPT_NINE = (char) 8329;

	public final static char LETTER_X = 'x';

	public final static char LETTER_Y = 'y';

	public final static char SCRIPT_SMALL_E = (char) 8495;

	/**
	 * Int literals such as 8207 can be assigned to char without a cast because they are
	 * compile-time constants within the char range.
	 */
	public final static char RIGHT_TO_LEFT_MARK = 8207;
	public final static String BLANK_RIGHT_TO_LEFT = "";
	public final static char LEFT_TO_RIGHT_MARK = 8206;
	public final static String BLANK_LEFT_TO_RIGHT = "";

	public final static char DEGREE = 176;

	/**
	 * Built from DEGREE, declared just above. DEGREE is a compile-time constant, so its value is
	 * available when this static field is initialized.
	 */
	public final static String DEGREE_STRING = Character.toString(DEGREE);

	public final static char LETTER_E_GRAVE = 232;
	public final static char LETTER_E_ACUTE = 233;

	public final static char PI_CHAR = (char) 960;

	public final static String PI_STRING = Character.toString(PI_CHAR);

	public final static String BLANK_PI = "";

	/**
	 * Lowercase letters run consecutively from ALPHA at 945, which decodeGreek's lowercase mapping
	 * depends on. FINAL_SIGMA at 962 sits between RHO and SIGMA, so 'r' maps to FINAL_SIGMA and
	 * 's' to SIGMA.
	 */
	public final static char ALPHA = 945;

	public final static char BETA = 946;

	public final static char GAMMA = 947;

	public final static char DELTA = 948;

	public final static char EPSILON = 949;

	public final static char ZETA = 950;

	public final static char ETA = 951;

	public final static char THETA = 952;

	public final static char IOTA = 953;

	public final static char KAPPA = 954;

	public final static char LAMBDA = 955;

	public final static char MU = 956;

	public final static char NU = 957;

	public final static char XI = 958;

	public final static char OMICRON = 959;

	/**
	 * Same value as PI_CHAR.
	 */
	public final static char PI_GREEK = 960;

	public final static char RHO = 961;

	public final static char FINAL_SIGMA = 962;

	public final static char SIGMA = 963;

	public final static char TAU = 964;

	public final static char UPSILON = 965;

	public final static char PHI = 966;

	/**
	 * PHI_VARIANT lies outside the 945 to 970 span that 'a' to 'z' map onto, so decodeGreek never
	 * produces it.
	 */
	public final static char PHI_VARIANT = 981;

	public final static char CHI = 967;

	public final static char PSI = 968;

	public final static char OMEGA = 969;

	/**
	 * Capital letters start at ALPHA_CAP, 913, and there is no constant for 930 between RHO_CAP
	 * and SIGMA_CAP, so SIGMA_CAP is 931; decodeGreek maps 'S' to it.
	 */
	public final static char ALPHA_CAP = 913;

	public final static char BETA_CAP = 914;

	public final static char GAMMA_CAP = 915;

	public final static char DELTA_CAP = 916;

	public final static char EPSILON_CAP = 917;

	public final static char ZETA_CAP = 918;

	public final static char ETA_CAP = 919;

	public final static char THETA_CAP = 920;

	public final static char IOTA_CAP = 921;

	public final static char KAPPA_CAP = 922;

	public final static char LAMBDA_CAP = 923;

	public final static char MU_CAP = 924;

	public final static char NU_CAP = 925;

	public final static char XI_CAP = 926;

	public final static char OMICRON_CAP = 927;

	public final static char PI_CAP = 928;

	public final static char RHO_CAP = 929;

	public final static char SIGMA_CAP = 931;

	public final static char TAU_CAP = 932;

	public final static char UPSILON_CAP = 933;

	public final static char PHI_CAP = 934;

	public final static char CHI_CAP = 935;

	public final static char PSI_CAP = 936;

	public final static char OMEGA_CAP = 937;

	public final static char INTEGRAL = 8747;

	public final static String BLANK_INTEGRAL_FIRST = "";

	public final static String BLANK_INTEGRAL_SECOND = "";

	public final static String BLANK_INTEGRAL_THIRD = "";

	public final static String BLANK_INTEGRAL_FOURTH = "";

	public final static char FEMININE_ORDINAL = (char) 170;

	public final static String BLANK_ORDINAL_FIRST = "";

	public final static String BLANK_ORDINAL_SECOND = "";

	public final static String BLANK_ORDINAL_THIRD = "";

	public final static String BLANK_ORDINAL_FOURTH = "";

	public final static String BLANK_ORDINAL_FIFTH = "";

	public final static String BLANK_ORDINAL_SIXTH = "";

	public final static String BLANK_ORDINAL_SEVENTH = "";

	public final static String BLANK_ORDINAL_EIGHTH = "";

	public final static String BLANK_ORDINAL_NINTH = "";

	public final static String BLANK_ORDINAL_TENTH = "";

	public final static String BLANK_ORDINAL_ELEVENTH = "";

	public final static String BLANK_ORDINAL_TWELFTH = "";

	public final static String BLANK_ORDINAL_THIRTEENTH = "";

	public final static String BLANK_ORDINAL_FOURTEENTH = "";

	public final static char MULTIPLY = 215;

	public final static String BLANK_MULTIPLY_FIRST = "";

	public final static String BLANK_MULTIPLY_SECOND = "";

	public final static char EN_DASH = 0x2013;

	public final static char ARABIC_DECIMAL_SEPARATOR = 1643;
	
	public final static char ELLIPSIS = 0x2026;
	
	public final static char CIRCLED_TIMES = 0x2297;
	
	public final static char LEFT_DOUBLE_QUOTE = 0x201c;
	
	public final static char RIGHT_DOUBLE_QUOTE = 0x201d;
	
	public final static char COMBINING_VECTOR_ARROW = '\u20D7';
	
	public final static char COMBINING_CIRCUMFLEX = '\u0302'; 
	
	public final static char ANGLE = '\u2220';
	
	public final static char MEASURED_ANGLE = '\u2221';

	public final static String BLANK_ANGLE_FIRST = "";

	public final static String BLANK_ANGLE_SECOND = "";

	public final static String BLANK_ANGLE_THIRD = "";

	public final static String BLANK_SCRIPT_E_FIRST = "";

	public final static String BLANK_SCRIPT_E_SECOND = "";

	public static String BLANK_QUOTE_FIRST = "";
	public static String BLANK_QUOTE_SECOND = "";
	public static String BLANK_QUOTE_THIRD = "";

}
