package org.dornenor.simphy.utilities;

/**
 * {@link GreekLetter} provides facilities to determine which characters
 * represent Greek letters. It also allows defaulting down to the HTML or LaTeX
 * equivalent strings.
 */
public enum GreekLetter {
	alpha('\u03b1', false),
	beta('\u03b2', false),
	gamma('\u03b3', false),
	delta('\u03b4', false),
	epsilon('\u03b5', false),
	zeta('\u03b6', false),
	eta('\u03b7', false),
	theta('\u03b8', false),
	iota('\u03b9', false),
	kappa('\u03ba', false),
	lambda('\u03bb', false),
	mu('\u03bc', false),
	nu('\u03bd', false),
	xi('\u03be', false),
	omicron('\u03bf', false),
	pi('\u03c0', false),
	rho('\u03c1', false),
	sigma('\u03c3', false),
	tau('\u03c4', false),
	upsilon('\u03c5', false),
	phi('\u03c6', false),
	chi('\u03c7', false),
	psi('\u03c8', false),
	omega('\u03c9', false),

	Alpha('\u0391', true),
	Beta('\u0392', true),
	Gamma('\u0393', true),
	Delta('\u0394', true),
	Epsilon('\u0395', true),
	Zeta('\u0396', true),
	Eta('\u0397', true),
	Theta('\u0398', true),
	Iota('\u0399', true),
	Kappa('\u039a', true),
	Lambda('\u039b', true),
	Mu('\u039c', true),
	Nu('\u039d', true),
	Xi('\u039e', true),
	Omicron('\u039f', true),
	Pi('\u03a0', true),
	Rho('\u03a1', true),
	Sigma('\u03a3', true),
	Tau('\u03a4', true),
	Upsilon('\u03a5', true),
	Phi('\u03a6', true),
	Chi('\u03a7', true),
	Psi('\u03a8', true),
	Omega('\u03a9', true);

	public final char symbol;
	public final boolean uppercase;

	private static char[] lowerCaseSymbols, upperCaseSymbols;

	private GreekLetter(char symbol, boolean uppercase) {
		this.symbol = symbol;
		this.uppercase = uppercase;
	}

	public String latexName() {
		// Only lowercase phi becomes "varphi"; uppercase Phi keeps its constant name.
		if (equals(phi)) {
			// lowercase phi maps to the LaTeX name "varphi"
			return new StringBuilder("var").append(name()).toString();
		}

		return name();
	}

	/**
	 * Built from the constant name, e.g. "&alpha;" or "&Omega;".
	 */
	public String toHtmlEntity() {
		return new StringBuilder("&").append(name()).append(";").toString();
	}

	/**
	 * Compares the stored symbol, not getSymbol(), so U+03D5 matches nothing. Returns null when no
	 * letter matches.
	 */
	public static String latexNameFor(char symbol) {
		for (GreekLetter letter : values()) {
			if (letter.symbol == symbol) {
				return letter.latexName();
			}
		}
		return null;
	}

	/**
	 * Get an array of all lowercase Greek letters except pi.
	 * 
	 * @return all lower case Greek letters except pi
	 */
	public static char[] getLowerCaseSymbols() {
		if (lowerCaseSymbols == null) {
			// 23 is the 24 lowercase letters less pi. The one cached array is refilled and
			// returned on every call, so all callers share it.
			lowerCaseSymbols = new char[23];
		}
		int i = 0;
		for (GreekLetter letter : values()) {
			// Stores getSymbol(), so phi appears as the U+03D5 variant.
			if (!letter.uppercase && letter.symbol != '\u03c0') // not pi
				lowerCaseSymbols[i++] = letter.getSymbol();
		}

		return lowerCaseSymbols;
	}

	/**
	 * Get the symbol for this Greek letter. If the letter is lowercase phi,
	 * the phi symbol variant (U+03D5) is returned instead.
	 * 
	 * @return the symbol for this letter
	 */
	public char getSymbol() {
		// Only lowercase phi is swapped; every other letter returns its stored symbol.
		return (symbol == '\u03c6') ? '\u03d5' : symbol;
	}

	/**
	 * Get an array of all uppercase greek letters.
	 * 
	 * @return all upper case Greek letters
	 */
	public static char[] getUpperCaseSymbols() {
		if (upperCaseSymbols == null) {
			// All 24 uppercase letters; the cached array is shared in the same way.
			upperCaseSymbols = new char[24];
		}
		int i = 0;
		for (GreekLetter letter : values()) {
			if (letter.uppercase)
				upperCaseSymbols[i++] = letter.symbol;
		}

		return upperCaseSymbols;
	}
}
