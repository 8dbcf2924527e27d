package org.dornenor.simphy.lab;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.knowm.xchart.pDiKw.d1YOD.f;

/**
 * Chart theme used by the lab plots.
 */
public class ChartTheme implements org.knowm.xchart.pDiKw.sr9vv.d {

	@Override
	public Font b() {
		return l;
	}
	
	@Override
	public Color c() {
		// Alpha 204 of 255 makes this grey about 80% opaque.
		return new Color(62, 63, 65, 204); // Dark Grey
	}
	
	@Override
	public Color d() {
		return new Color(187, 190, 192, 255);
	}
	
	@Override
	public int e() {
		return 10;
	}

	@Override
	public Color[] a() {
		// A new instance is built on every call, so each call returns that instance's array.
		return new org.knowm.xchart.pDiKw.HkXfe.a().a();
	}

	@Override
	public f[] l_() {
		return new org.knowm.xchart.pDiKw.d1YOD.a().l_();
	}
	
	@Override
	public BasicStroke[] m_() {
		return new org.knowm.xchart.pDiKw.pDiKw.a().m_();
	}

	@Override
	public Font f() {
		// The style is applied before the size, giving a bold 14-point copy of b().
		return b().deriveFont(Font.BOLD).deriveFont(14f);
	}

	@Override
	public boolean g() {
		return true;
	}

	@Override
	public boolean h() {
		return true;
	}

	@Override
	public Color i() {
		return org.knowm.xchart.pDiKw.HkXfe.b.WHITE.a();
	}

	@Override
	public Color j() {
		return org.knowm.xchart.pDiKw.HkXfe.b.WHITE.a();
	}

	@Override
	public int k() {
		return 5;
	}

	@Override
	public Font l() {
		// This is an 11-point copy of b() that keeps its style.
		return b().deriveFont(11f);
	}

	@Override
	public boolean m() {
		return true;
	}

	@Override
	public Color n() {
		// Alpha 170 of 255 is about 67% opaque.
		return new Color(80, 80, 80, 170);
	}

	@Override
	public Color o() {
		return org.knowm.xchart.pDiKw.HkXfe.b.DARK_GREY.a();
	}

	@Override
	public int p() {
		return 10;
	}

	@Override
	public int q() {
		return 24;
	}

	@Override
	public org.knowm.xchart.pDiKw.j.d r() {
		return org.knowm.xchart.pDiKw.j.d.OutsideE;
	}

	@Override
	public boolean s() {
		return true;
	}

	@Override
	public boolean t() {
		return true;
	}

	@Override
	public Font u() {
		// This is a bold 12-point copy of b(). x() returns this same font, so changing it changes
		// both.
		return b().deriveFont(Font.BOLD).deriveFont(12f);
	}

	@Override
	public boolean v() {
		return true;
	}

	@Override
	public boolean w() {
		return true;
	}

	@Override
	public Font x() {
		// This reuses u() rather than deriving its own font, so the two always match.
		return u();
	}

	@Override
	public int y() {
		return 4;
	}

	@Override
	public int z() {
		return 4;
	}

	@Override
	public Color A() {
		// Alpha 140 of 255 is about 55% opaque. C() uses the same RGB at 215, about 84%.
		return new Color(187, 182, 192, 140);
	}

	@Override
	public BasicStroke B() {
		return m;
	}

	@Override
	public Color C() {
		return new Color(187, 182, 192, 215);
	}

	@Override
	public boolean D() {
		return true;
	}	

	@Override
	public boolean E() {
		return true;
	}

	@Override
	public int F() {
		return 12;
	}

	@Override
	public int G() {
		return 90;
	}

	@Override
	public int H() {
		return 48;
	}

	@Override
	public boolean I() {
		return true;
	}

	@Override
	public boolean J() {
		return true;
	}

	@Override
	public boolean K() {
		return true;
	}

	@Override
	public Color L() {
		return new Color(0, 64, 84);
	}

	@Override
	public Color M() {
		return org.knowm.xchart.pDiKw.HkXfe.b.DARK_GREY.a();
	}

	@Override
	public boolean N() {
		return true;
	}

	@Override
	public boolean O() {
		return true;
	}

	@Override
	public Color P() {
		// Alpha 110 of 255 is about 43% opaque.
		return new Color(180, 180, 180, 110);
	}

	@Override
	public BasicStroke Q() {
		// Dash pattern {3, 5} draws 3 units and skips 5, starting at phase 0. The 10.0 miter limit
		// has no effect with JOIN_BEVEL.
		return new BasicStroke(1.0f,
				BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL,
				10.0f,
				new float[] { 3.0f, 5.0f },
				0.0f);
	}

	@Override
	public int R() {
		return 0;
	}

	@Override
	public boolean S() {
		return false;
	}

	@Override
	public Color T() {
		return Color.LIGHT_GRAY;
	}

	@Override
	public float U() {
		return 1.0f;
	}

	@Override
	public Font V() {
		// A fixed 16-point font that ignores changes to b().
		return new Font("SansSerif", Font.PLAIN, 16);
	}

	@Override
	public Color W() {
		return Color.WHITE;
	}

	@Override
	public Color X() {
		return Color.GRAY;
	}

	@Override
	public double Y() {
		return 0.9;
	}

	@Override
	public boolean Z() {
		return false;
	}

	@Override
	public boolean aa() {
		return true;
	}

	@Override
	public double ab() {
		return 0.0;
	}

	@Override
	public Font ac() {
		// This is a 15-point copy of b(). ai() builds the same font separately.
		return b().deriveFont(15f);
	}

	@Override
	public double ad() {
		return 0.67;
	}

	@Override
	public org.knowm.xchart.pDiKw.h.b ae() {
		return org.knowm.xchart.pDiKw.h.b.Percentage;
	}

	@Override
	public boolean af() {
		return false;
	}

	@Override
	public double ag() {
		return 0.33;
	}

	@Override
	public boolean ah() {
		return false;
	}

	@Override
	public Font ai() {
		return b().deriveFont(15f);
	}

	@Override
	public int aj() {
		return 8;
	}

	@Override
	public Color ak() {
		return org.knowm.xchart.pDiKw.HkXfe.b.BLACK.a();
	}

	@Override
	public boolean al() {
		return false;
	}
}
