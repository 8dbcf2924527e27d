package org.dornenor.simphy.gui;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Style runs over a text widget's characters. Each run covers the half-open range [start, end)
 * with its own colors and font.
 */
public class StyledText {
	public StyledText(Gui gui, Object widget) {
		this.gui = gui;
		this.widget = widget;
		runs = new ArrayList<StyleRun>();
		tags = new ArrayList<StyleTag>();
		defaultStyle = new StyleRun(0, 0, null, null, 'n');
	}

	/**
	 * A null color or a style of 0 in the new item means "keep the existing value". Nothing is
	 * applied while the widget text is empty.
	 */
	public void applyStyle(Object textArea, int start, int end, Color foreGround, Color backGround, char style) {
		int length = gui.getString(textArea, "text", "").length();// current length
		if (length == 0) {
			return;
		}

		StyleRun item = new StyleRun(start, end, foreGround, backGround, style);
		boolean wasTaken = false;
		ArrayList<StyleRun> newRuns = new ArrayList<StyleRun>();
		for (StyleRun r : runs) {// now loop through all existing runs of style
			if (r.start == start && r.end == end) {
				// a existing element
				if (item.background != null)
					r.background = item.background;
				if (item.foreground != null)
					r.foreground = item.foreground;
				if (item.style != 0)
					r.style = item.style;
				return;
			}

			if (r.end < start) {
				// block ends before this item
				newRuns.add(r);
			}
			// case one
			else if (r.start <= start && r.end >= start && r.end <= end) {
				// start of this item lies
				// within the style range
				// Let's crop it
				r.end = start;
				if (r.end > r.start)
					newRuns.add(r);
				if (!wasTaken) {
					newRuns.add(item);
					wasTaken = true;
				}
			}
			// case two
			else if (r.start <= start && r.end > end) {
				int oldEnd = r.end;
				r.end = start;
				if (r.end > r.start)
					newRuns.add(r);
				if (!wasTaken) {
					if (item.background == null)
						item.background = r.background;
					if (item.foreground == null)
						item.foreground = r.foreground;
					if (item.style == 0)
						item.style = r.style;
					newRuns.add(item);

				}
				wasTaken = true;
				newRuns.add(new StyleRun(end, oldEnd, r.foreground, r.background, r.style));

			} else if (r.start >= start && r.start <= end && r.end <= end) {
				if (!wasTaken) {
					newRuns.add(item);
				}
				wasTaken = true;
				// the existing block lies completely within the new range
			} else if (r.start >= start && r.start <= end && r.end > end) {
				// start of this item is within style
				// range, cut off start of this one...

				if (!wasTaken) {
					newRuns.add(item);
				}
				wasTaken = true;
				// The run starts inside the new range and extends past it, so its front is trimmed
				// to end.
				r.start = end;
				newRuns.add(r);
			} else if (r.start > end && r.start < length) {
				// block starts after this item ends
				// keep it after the item
				if (!wasTaken) {
					newRuns.add(item);
				}
				wasTaken = true;
				newRuns.add(r);

			}
		}// end of for each
		if (!wasTaken) {
			newRuns.add(item);

		}
		runs.clear();
		runs.addAll(newRuns);
		resetDefaults();

	}// end of function

	public void resetDefaults() {// reset default attributes of style Run
		defaultStyle = new StyleRun(0, 0, null, null, 'n');
		defaultStyle.font = gui.getFont(widget);
	}

	/**
	 * Shifts runs after a change at startAt. A run starting at or after startAt moves whole. A run
	 * straddling startAt only grows at its end. Example: with startAt=5 and shift=3, [2,8) becomes
	 * [2,11) and [6,9) becomes [9,12). shift is added as is, so a negative value moves runs back.
	 */
	public void shiftStyles(Object textArea, int startAt, int shift) {
		StyleRun[] all = (StyleRun[]) gui.getProperty(textArea, "drawstyle");
		if (all == null)
			return;
		for (StyleRun r : all) {
			if (r.end > startAt) {
				if (r.start >= startAt) {
					r.start += shift;
					r.end += shift;
				} else {
					r.end += shift;
				}
			}
		}

	}

	/**
	 * index matches a run when start <= index < end. Unstyled characters get the default style.
	 */
	public StyleRun findRun(int index, StyleRun[] runs) {
		if (runs == null)
			return defaultStyle;
		for (StyleRun r : runs) {
			if (r.start <= index && r.end > index) {
				return r;
			}
		}
		return defaultStyle;
	}

	public int measureWidth(final char[] chars, final int start, final int length, StyleRun[] runs) {
		if (runs == null)
			return defaultStyle.font.charsWidth(chars, start, length);// just use the default stuff
		int width = 0;
		for (int i = start; i < start + length; i++)
			width += findRun(i, runs).font.charWidth(chars[i]);
		return width;
	}

	/**
	 * The result is never below the default font's height, even for length 0.
	 */
	public int measureHeight(final char[] chars, final int start, final int length, StyleRun[] runs) {
		if (runs == null)
			return defaultStyle.font.getHeight();// just use the default stuff
		int height = defaultStyle.font.getHeight();
		for (int i = start; i < start + length; i++) {
			height = Math.max(height, findRun(i, runs).font.getHeight());
		}

		return height;
	}

	Gui gui;
	Object widget;
	ArrayList<StyleRun> runs;
	ArrayList<StyleTag> tags;
	StyleRun defaultStyle;

	// Internal Structural Class
	class StyleRun {
		StyleRun(int start, int end, Color foreground, Color background, char style) {
			this.start = start;
			this.end = end;
			this.foreground = foreground;
			this.background = background;
			this.style = style;
			// Unknown style characters fall back to the widget font, like 'n'.
			switch (style) {
			case 'n':
				font = gui.getFont(widget);
				break;
			case 'b':
				font = new org.dornenor.simphy.gfx.Font("default-bold");
				break;
			case 'i':
				font = new org.dornenor.simphy.gfx.Font("default-italic");
				break;
			case 'l':
				font = new org.dornenor.simphy.gfx.Font("default-large");
				break;
			default:
				font = gui.getFont(widget);
				break;
			}
		}

		Color foreground = null;
		Color background = null;
		char style = 0x00; // type of style
		int start = 0; // where does this block begins
		int end = 0;// where does this block end
		org.dornenor.simphy.gfx.Font font;
	}

	class StyleTag {
		int id; // id of tag
		String label;
		int from;
		int to;
	}
}
