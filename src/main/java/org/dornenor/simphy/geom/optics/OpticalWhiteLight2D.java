/*
 * White-light source: every ray runs from the segment start toward its end, and each ray carries
 * its own wavelength and colour. setEditValue rebuilds the ray list for the requested count and
 * calls update, which re-aims each ray along p1 to p2. A single ray uses 500 nm and the shape's
 * draw colour. With more rays, the wavelengths spread across 380 to 780 nm. shootRays traces every
 * ray.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.renderer.RenderUtilities;

public class OpticalWhiteLight2D extends Segment2Points2D implements OpticalSource {

	private ArrayList<OpticalRay2D>	rays		= new ArrayList<OpticalRay2D>();
	private int	rayCount 		= 5;

	public OpticalWhiteLight2D(Point2D start, Point2D end) {
		this(start, end, "7");
	}

	public OpticalWhiteLight2D(Point2D start, Point2D end, String rayCount) {
		super(start, end);
		params = new String[] { rayCount };
		this.rayCount = Integer.parseInt(rayCount);

		// Building the rays here depends on params being assigned first, because setEditValue
		// writes into params[0].
		setEditValue(0, this.rayCount);

		drawColor = OpticalSettings.defaultStrokeColor.copy();
		update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		// The editor limits the count to 1..25.
		if (n == 0) { return editInfo.set("Ray Count", rayCount, 1, 25); }
		return null;
	}

	@Override
	public void setEditValue(int n, Object v) {
		if (n == 0) {
			this.params[0] = v + "";
			rayCount = Integer.parseInt(this.params[0]);

			rays = new ArrayList<OpticalRay2D>(rayCount);
			double waveLength = 500.0;
			OpticalRay2D ray;
			if (this.rayCount == 1) {
				ray = new OpticalRay2D(this);
				ray.waveLength = waveLength;
				ray.setDrawColor(drawColor);
				ray.source = this;
				rays.add(ray);
			}
			else {
				// spread wavelengths evenly over the visible spectrum (380-780 nm)
				for (int i = 0; i < rayCount; ++i) {
					ray = new OpticalRay2D(this);
					// Integer arithmetic truncates. For 7 rays this gives 380, 446, 513, 580, 646,
					// 713 and 780 nm.
					waveLength = 380 + 400 * i / (rayCount - 1);
					ray.waveLength = waveLength;
					ray.setDrawColor(OpticsUtils.waveLengthToColor((float) waveLength));
					ray.source = this;
					rays.add(ray);
				}
			}

			update();
		}
	}

	@Override
	public void update() {
		super.update();
		// p1 and p2 are read only after the segment update, and only when it left the shape
		// defined.
		if (!isDefined) { return; }

		// Looping to rayCount relies on setEditValue having built exactly rayCount rays.
		for (int i = 0; i < rayCount; ++i) {
			rays.get(i).set(p1, p2);
		}

		isDefined = true;
	}

	@Override
	public String getShapeInfo() {
		return "WhiteLight from " + parents[0].getName() + " to " + parents[1].getName();
	}

	@Override
	public void render(GL2 gl) {
		// With several rays, each ray is drawn in its own spectral colour; a lone ray uses the
		// shape's draw colour instead.
		if (rayCount != 1) {
			for (OpticalRay2D ray : rays) {
				RenderUtilities.setColor(gl, ray.getDrawColor());
				ray.render(gl);
			}
		}
		else {
			if (drawColor != null) RenderUtilities.setColor(gl, drawColor);
			rays.get(0).render(gl);
		}
	}

	@Override
	public void shootRays() {
		if (!visible || !isDefined) { return; }

		for (OpticalRay2D ray : rays) {
			OpticalRay2D.processRay(ray);
		}
	}

}
