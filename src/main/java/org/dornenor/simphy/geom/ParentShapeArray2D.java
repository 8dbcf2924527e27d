/*
 * Base for shapes made of indexed child shapes, which subclasses expose through getChildrenCount
 * and getChild. Style, visibility, touchability, label and name setters apply to the parent
 * through the superclass and then repeat the call on each non-null child. Rendering, snapping and
 * distance queries run over the children, skipping null, undefined or hidden ones, so the parent
 * acts as a single shape built from its parts.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

abstract public class ParentShapeArray2D extends Shape2D
{
	abstract public int getChildrenCount();

	abstract public Shape2D getChild(int n);

	/**
	 * By default every child index reports the parent's own description.
	 */
	public String  getChildInfo(int n) { return getShapeInfo(); }

	@Override
	public void onAddShapeToSimulation()   // children inherit the parent's display settings
	{
		Shape2D[] temp = new Shape2D[]{this};
		Shape2D child;
		int i = 0;
		// The loop stops at the first null from getChild, not at getChildrenCount, so subclasses
		// must return null past the last child.
		while ((child = getChild(i)) != null)
		{
			// Child ids derive from the parent id: a parent with id P gives children P:0, P:1 and
			// so on.
			child.id = id + ":" + i;
			++i;
			child.drawColor = drawColor;
			// Point children without a fill colour get one chosen by whether they can move freely.
			if (child instanceof Point2D && child.fillColor == null) child.fillColor = child.isFreeToMove() ? AppSettings.getVelocityColor() : AppSettings.getOverlayColor();

			child.showName = showName;
			child.showEqn = showEqn;
			// All children left without parents share one array holding just this shape.
			if (child.parents == null) child.parents = temp;
		}
		super.onAddShapeToSimulation();
	}

	@Override
	public String getEquation()
	{
		return null;
	}

	@Override
	public void setLineWidth(double w)
	{
		// Written as !(w > 0) so zero, negative and NaN widths are all ignored.
		if (!(w > 0)) return;
		super.setLineWidth(w);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child == null) continue;
			child.setLineWidth(w);
		}
	}

	@Override
	public void setFillColor(Color color)   // delegated
	{
		super.setFillColor(color);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child == null) continue;
			child.setFillColor(color);
		}
	}

	@Override
	public void setDrawColor(Color color)     // delegated
	{
		super.setDrawColor(color);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child == null) continue;
			child.setDrawColor(color);
		}
	}

	@Override
	public void setDrawPattern(DrawMode draw)   // delegated
	{
		super.setDrawPattern(draw);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child == null) continue;
			child.setDrawPattern(draw);
		}
	}

	@Override
	public void render(GL2 gl)
	{
		if (drawColor != null) RenderUtilities.setColor(gl, drawColor);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			// Only defined, visible children are drawn, each through ShapesManager.renderShape.
			if (child == null || !child.visible || !child.isDefined) continue;
			ShapesManager.renderShape(gl, child);
		}
	}

	@Override
	public boolean isVisible()
	{
		if (visibilityCondition != null)
		{
			// If evaluating the condition throws, the exception is dropped and the last visible
			// value is kept.
			try
			{
				// Any non-zero result makes the parent and all its children visible; zero hides
				// them.
				visible = MathUtils.evaluateExpression(visibilityCondition, null, null) != 0;

				// propagate to all children
				Shape2D child;
				for (int i = 0; i < getChildrenCount(); ++i)
				{
					child = getChild(i);
					if (child != null) child.visible = visible;
				}
			}
			catch (Exception e)
			{
			}
		}
		return visible;
	}

	@Override
	public void setVisible(boolean b)   // delegated
	{
		super.setVisible(b);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child != null) child.setVisible(b);
		}
		// Setting visibility explicitly drops any visibility condition, so isVisible stops
		// re-evaluating it.
		visibilityCondition = null;
	}

	@Override
	public void setTouchable(boolean b)
	{
		super.setTouchable(b);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child != null) child.setTouchable(b);
		}
	}

	@Override
	public void setShowEqn(boolean b)
	{
		super.setShowEqn(b);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child != null) child.setShowEqn(b);
		}
	}

	@Override
	public void setShowName(boolean b)
	{
		super.setShowName(b);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child != null) child.setShowName(b);
		}
	}

	@Override
	public void setName(String newName)
	{
		super.setName(newName);
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			// Only defined, touchable, visible children are renamed, as the parent name plus
			// index: a parent named poly gives child 2 the name poly[2].
			if (child != null && child.isDefined && child.touchable && child.visible)
				child.setName(name + "[" + i + "]");
		}
	}

	@Override
	public boolean isSnapped(Vector2 pt)
	{
		// An undefined parent never snaps, whatever its children.
		if (!isDefined()) return false;

		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);

			if (child == null || !child.isDefined || !child.touchable || !child.visible) continue;

			if (child.isSnapped(pt)) return true;
		}
		return false;
	}

	public Shape2D getSnappedShape(Vector2 pt, Class<?> type)
	{
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);

			// Unlike isSnapped, touchable is not checked here; the first matching child within
			// snapping range is returned.
			if (child == null || !type.isInstance(child) || !child.isDefined || !child.visible) continue;

			if (child.isSnapped(pt)) return child;
		}
		return null;
	}

	// collects children of the given type within snapping distance of pt
	public void getCloseShapes(Vector2 pt, Class<?> type, ArrayList<Shape2D> list)
	{
		Shape2D child;
		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);

			if (child == null || !child.isDefined || !child.visible) continue;

			// A nested composite is always searched, whatever its own type.
			if (child instanceof ParentShapeArray2D) ((ParentShapeArray2D) child).getCloseShapes(pt, type, list);
			else if (type.isInstance(child) && child.distance(pt) < Shape2D.SNAP_DISTANCE) list.add(child);
		}
	}

	@Override
	public double distance(Vector2 p)
	{
		double min = Double.POSITIVE_INFINITY;
		Shape2D child;

		for (int i = 0; i < getChildrenCount(); ++i)
		{
			child = getChild(i);
			if (child == null || !child.isDefined || !child.visible) continue;

			double d = child.distance(p);
			if (d < min) min = d;
		}
		// Stays positive infinity when no child is defined and visible.
		return min;
	}
}
