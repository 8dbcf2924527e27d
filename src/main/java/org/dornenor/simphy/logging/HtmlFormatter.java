package org.dornenor.simphy.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes log records as the rows of an HTML table: one row per record with its level, time and
 * message. Records at WARNING or above are shown in bold red.
 */
public class HtmlFormatter extends Formatter {

	/**
	 * Formats one record as a table row. The message text is escaped, so markup in it is shown as
	 * text.
	 */
	@Override
	public String format(LogRecord rec) {
		StringBuilder buf = new StringBuilder(1000);
		buf.append("<tr>\n");

		// Severe records are highlighted
		if (rec.getLevel().intValue() >= Level.WARNING.intValue()) {
			buf.append("\t<td style=\"color:red\"><b>").append(rec.getLevel()).append("</b></td>\n");
		} else {
			buf.append("\t<td>").append(rec.getLevel()).append("</td>\n");
		}

		buf.append("\t<td>").append(calcDate(rec.getMillis())).append("</td>\n");
		buf.append("\t<td>").append(escape(formatMessage(rec))).append("</td>\n");
		buf.append("</tr>\n");
		return buf.toString();
	}

	private String calcDate(long millisecs) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
		return dateFormat.format(new Date(millisecs));
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Called when the handler that uses this formatter is opened.
	 */
	@Override
	public String getHead(Handler h) {
		return "<!DOCTYPE html>\n<html>\n<head>\n<style>\n"
				+ "table { width: 100% }\n"
				+ "th { font:bold 10pt Tahoma; }\n"
				+ "td { font:normal 10pt Tahoma; }\n"
				+ "h1 {font:normal 11pt Tahoma;}\n"
				+ "</style>\n</head>\n<body>\n"
				+ "<h1>" + new Date() + "</h1>\n"
				+ "<table border=\"0\" cellpadding=\"5\" cellspacing=\"3\">\n"
				+ "<tr align=\"left\">\n"
				+ "\t<th style=\"width:10%\">Loglevel</th>\n"
				+ "\t<th style=\"width:15%\">Time</th>\n"
				+ "\t<th style=\"width:75%\">Log Message</th>\n"
				+ "</tr>\n";
	}

	/**
	 * Called when the handler that uses this formatter is closed.
	 */
	@Override
	public String getTail(Handler h) {
		return "</table>\n</body>\n</html>";
	}
}
