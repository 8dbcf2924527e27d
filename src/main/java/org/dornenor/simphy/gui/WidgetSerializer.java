package org.dornenor.simphy.gui;

import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.TextUtils;

/**
 * Class used to serialize GUI objects into an XML format
 * 
 */
public class WidgetSerializer
{
	private static final Logger LOGGER = Logger.getLogger("thing");
	
	/**
	 * Unused helper that reports whether FINE logging is on for this logger.
	 */
	private static final boolean isFineLoggable(){
		return LOGGER.isLoggable(Level.FINE);
	}
	
	private Gui gui;
	
	public WidgetSerializer(Gui gui)
	{
		this.gui = gui;
	}
	
	/**
	 * Dumps GUI object as XML text.
	 */
	public String dump(Object root, int indent, char indentChar, String line)
	{
		//set the text mode, it have to be reset after dump
		PropertyHelper.textMode = true;
		
		// The buffer starts with the given line, so the caller chooses what precedes the root
		// element.
		StringBuffer buffer = new StringBuffer(line);
		ComponentTraverser ct =	new ComponentTraverser();
		// Static flag read by PropertyHelper; while set, property values come back as text for
		// every caller, so it must be cleared once the dump finishes.
		ComponentTraverser.Visitor xmlWriter = new XmlWriter(buffer, indent, indentChar);
		try {
			ct.traverse(gui, root, xmlWriter);
		} finally {
			//reset the text mode
			PropertyHelper.textMode = false;
		}
		
		return buffer.toString();
	}

	private class XmlWriter implements ComponentTraverser.Visitor
	{
		private StringBuffer buffer;
		private int indent;
		private char indentChar;
		
		public XmlWriter(StringBuffer buffer, int indent, char indentChar)
		{
			this.buffer = buffer;
			this.indent = indent;
			this.indentChar = indentChar;
		}

		public boolean enter(Object widget, int level)
		{
			//dont serialize special widgets
			if (gui.getProperty(widget, "skip_traversing") != null) return false;
			String wclass = Gui.getClass(widget);
			AttributeRegistry.Attribute[] attrs = AttributeRegistry.getAttributes(wclass);

			//if no attribute found, the widget class is untouchable
			if (attrs == null) return true;

			indentTo(level, buffer);			
			buffer.append('<');
			buffer.append(wclass);
			
			//serialize properties
			String value;
			for (int i = 0; i < attrs.length; i++)
			{
				value = PropertyHelper.getPropertyText(widget, attrs[i]);
				//skip default values
				if (value == null || value.equals(PropertyHelper.getDefaultText(attrs[i]))) continue;
				
				//escape xml special chars for 'text' property
				if (attrs[i].getName().equals("text"))  {
					value = TextUtils.escapeXml(value);
				}		
				buffer.append(' ').append(attrs[i].getName()).append("=\"").append(value).append('\"');
			}
			
			//serialize bounds for widgets placed directly on the desktop
			if (gui.getParent(widget) != null && Gui.getClass(gui.getParent(widget)) == "desktop")
			{
				Rectangle rect = gui.getRectangle(widget, "bounds");
				// Bounds are stored unscaled: with scale 2, x = 100 becomes 50.
				float scale = RenderUtilities.PIXEL_SCALE_FACTOR;
				if (rect != null)
				{
					int height = (int)rect.height;
					//serialize the original dialog height if it is minimzed
					if (wclass == "dialog" && gui.getBoolean(widget, "minimized"))
					{
						// A minimized dialog's bounds hold the collapsed height, so the height
						// saved separately is written instead.
						Object h = Gui.get(widget, "height");
						if (h != null) height = (Integer)h;
					}
					buffer.append(' ').append("rectbounds").append("=\"").
					append(	((int)(rect.x/scale)) +","+ ((int)(rect.y/scale))+","+ 
							((int)(rect.width/scale))+","+ ((int)(height/scale))).
							append('\"');
				}
			}
			// enter and leave must apply the same test, or open and close tags will not pair.
			if (hasContent(widget))
			{
				buffer.append('>');
			}else{
				buffer.append("/>");
			}				
			buffer.append(System.getProperty("line.separator"));
			
			//add subelements
			return true;
		}
		public void exit(Object widget, int level)
		{
			//leave for untouchable widgets
			if (gui.getProperty(widget, "skip_traversing") != null) 
			{
				return;
			}
			if (AttributeRegistry.getAttributes(Gui.getClass(widget)) == null) return;
			
			if (hasContent(widget))
			{
				indentTo(level, buffer).append("</").append(Gui.getClass(widget)).append(
						'>').append(System.getProperty("line.separator"));
			}	
		}
		
		/** Checks whether the widget has sub-elements */
		private boolean hasContent(Object widget)
		{
			if (gui.getWidget(widget, "popupmenu") != null) return true;
			if (gui.getWidget(widget, "header") != null) return true;
			if (gui.getCount(widget) > 0) return true;
			return false;
		}
		
		private StringBuffer indentTo(int level, StringBuffer buffer)
		{
			// Writes indent × level characters; indent 2 at level 3 gives 6.
			for (int i = indent * level; i > 0; i--)
			{
				buffer.append(indentChar);			
			}
			return buffer;
		}
	}

}
