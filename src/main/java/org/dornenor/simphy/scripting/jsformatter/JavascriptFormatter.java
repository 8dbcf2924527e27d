package org.dornenor.simphy.scripting.jsformatter;

/**
 * Re-indents JavaScript source: each line is indented by one tab per open bracket ({, [ or ( )
 * before it, lines starting with closing brackets step back, trailing blanks are dropped and runs
 * of empty lines shrink to one. Strings, template literals and comments are left as they are;
 * lines continuing a block comment or template literal keep their own indentation.
 */
public class JavascriptFormatter {

	private static final String INDENT = "\t";

	public String format(String source) {
		StringBuilder out = new StringBuilder();
		int depth = 0;
		boolean inBlockComment = false, inTemplate = false, lastBlank = false;
		String[] lines = source.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int n = 0; n < lines.length; n++) {
			String raw = lines[n];
			boolean keep = inBlockComment || inTemplate;
			String line = keep ? stripEnd(raw) : raw.trim();
			if (line.isEmpty() && !keep) {
				if (!lastBlank && out.length() > 0)
					out.append('\n');
				lastBlank = true;
				continue;
			}
			lastBlank = false;
			int closers = 0;
			if (!keep)
				while (closers < line.length() && "}])".indexOf(line.charAt(closers)) >= 0)
					closers++;
			if (!keep)
				out.append(INDENT.repeat(Math.max(0, depth - closers)));
			out.append(line).append('\n');
			// scan the line for brackets outside strings and comments
			char quote = inTemplate ? '`' : 0;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;
				if (inBlockComment) {
					if (c == '*' && next == '/') {
						inBlockComment = false;
						i++;
					}
				} else if (quote != 0) {
					if (c == '\\')
						i++;
					else if (c == quote)
						quote = 0;
				} else if (c == '/' && next == '/') {
					break;
				} else if (c == '/' && next == '*') {
					inBlockComment = true;
					i++;
				} else if (c == '"' || c == '\'' || c == '`') {
					quote = c;
				} else if (c == '{' || c == '[' || c == '(') {
					depth++;
				} else if (c == '}' || c == ']' || c == ')') {
					depth = Math.max(0, depth - 1);
				}
			}
			inTemplate = quote == '`';
		}
		// no trailing empty line
		int end = out.length();
		while (end > 0 && out.charAt(end - 1) == '\n')
			end--;
		return out.substring(0, end);
	}

	private static String stripEnd(String s) {
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}
}
