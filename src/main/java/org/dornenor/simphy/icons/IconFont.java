/*
 * Maps each constant to one character of a TrueType icon font bundled beside the class, and turns
 * that character into a Swing image icon. Class loading runs updateFontSize, which loads the font
 * once and sizes it from the application font size and the pixel scale. Later calls only rescale
 * the font. The font, the icon size and one JLabel are static and shared by every constant, so
 * getFont, getWidth and getHeight return the same values for all of them. createIcon sets the
 * label to the current font, the constant's character and a colour, then paints the label into an
 * ARGB image.
 */
package org.dornenor.simphy.icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.renderer.RenderUtilities;

@SuppressWarnings("javadoc")
public enum IconFont {

	/**
	 * The space character also stands for geometry_ruler, geometry_axis and geometry_impulse, so
	 * createIcon draws these four constants alike.
	 */
	empty(' '),
	body_arc('\u0030'),
	body_box('\u0031'),
	body_capsule('\u0032'),
	body_chain('\u0033'),
	body_circle('\u0034'),
	body_curve('\u0035'),
	body_ellipse('\u0036'),
	body_gear('\u0037'),
	body_parabola('\u0038'),
	body_polygon('\u0039'),
	body_polyline('\u003a'),
	body_protractor('\u003b'),
	/**
	 * body_ring shares its character with body_protractor, and joint_distance below shares one
	 * with body_rod, so createIcon draws the same glyph for each pair.
	 */
	body_ring('\u003b'),
	body_rod('\u003c'),
	body_slice('\u003d'),
	body_text('\u003e'),
	body_triangle('\u003f'),
	body_wall('\u0040'),
	joint_angle('\u0041'),
	joint_friction('\u0042'),
	joint_distance('\u003c'),
	joint_motor('\u0043'),
	joint_prismatic('\u0044'),
	joint_pulley('\u0045'),
	joint_revolute('\u0046'),
	joint_rope('\u0047'),
	joint_spring('\u0048'),
	joint_weld('\u0049'),
	joint_wheel('\u004a'),
	menu_about('\u004b'),
	menu_action('\u004c'),
	menu_bring_forward('\u004d'),
	menu_close('\u004e'),
	menu_console('\u004f'),
	menu_copy('\u0050'),
	menu_cut('\u0051'),
	menu_delete('\u0052'),
	menu_download('\u0053'),
	menu_edit('\u0054'),
	menu_more('\u0055'),
	menu_export('\u0056'),
	menu_fit('\u0057'),
	menu_flip_x('\u0058'),
	menu_flip_y('\u0059'),
	menu_group('\u005a'),
	menu_help('\u005b'),
	menu_home('\u0029'),
	menu_import('\u005d'),
	menu_liquify('\u005e'),
	menu_new('\u005f'),
	menu_open('\u0060'),
	menu_paste('\u0061'),
	menu_preferences('\u0062'),
	menu_printer('\u0063'),
	menu_redo('\u0064'),
	menu_resize('\u0065'),
	menu_save('\u0066'),
	menu_scripteditor('\u0067'),
	menu_select('\u0068'),
	menu_send_backward('\u0069'),
	menu_settings('\u006a'),
	menu_snapshot('\u006b'),
	menu_undo('\u006c'),
	menu_ungroup('\u006d'),
	menu_upload('\u006e'),
	menu_zoom_in('\u006f'),
	menu_zoom_out('\u0070'),
	sound_music('\u0071'),
	sound_pause('\u0072'),
	sound_play_pause('\u0073'),
	sound_play('\u0074'),
	sound_skip_backward('\u0075'),
	sound_skip_forward('\u0076'),
	sound_step_backward('\u0077'),
	sound_step_forward('\u0078'),
	sound_stop('\u0079'),
	sound_volume_medium('\u007a'),
	sound_volume_minus('\u007b'),
	sound_volume_mute('\u007c'),
	sound_volume_plus('\u007d'),
	tool_cag_difference('\u007e'),
	tool_cag_exclusiveor('\u007f'),
	tool_cag_intersection('\u0080'),
	tool_cag_union('\u0081'),
	tool_camera('\u0082'),
	tool_clearall('\u0083'),
	tool_colorpicker('\u0084'),
	tool_delete('\u0085'),
	tool_drag('\u0086'),
	tool_edit_world('\u0087'),
	tool_eraser('\u0088'),
	tool_fbd('\u0089'),
	tool_force('\u008a'),
	tool_graph('\u008b'),
	tool_gravity('\u008c'),
	tool_measure('\u008d'),
	tool_mouse('\u008e'),
	tool_move('\u008f'),
	tool_pen('\u0090'),
	tool_pencil('\u0091'),
	tool_shapes('\u0092'),
	tool_timer('\u0093'),
	tool_torque('\u0094'),
	tool_tracer('\u0095'),
	widget_button('\u0096'),
	widget_checkbox('\u0097'),
	widget_combobox('\u0098'),
	widget_dialog('\u0099'),
	widget_image('\u009a'),
	widget_label('\u009b'),
	widget_list('\u009c'),
	widget_panel('\u009d'),
	widget_slider('\u009e'),
	widget_spinner('\u009f'),
	widget_splitpane('\u00a0'),
	widget_statusbar('\u00a1'),
	widget_tab('\u00a2'),
	widget_table('\u00a3'),
	widget_textarea('\u00a4'),
	widget_textbox('\u00a5'),
	widget_treeview('\u00a6'),
	optics_beam('\u00a7'),
	optics_blocker('\u00a8'),
	optics_curved_mirror('\u00a9'),
	optics_geometry('\u00aa'),
	optics_lens('\u00ab'),
	optics_mirror('\u00ac'),
	optics_observer('\u00ad'),
	optics_plane_mirror('\u00ae'),
	optics_point_source('\u00af'),
	optics_prism('\u00b0'),
	optics_ray('\u00b1'),
	optics_surface('\u00b2'),
	optics_white_ray('\u00b3'),
	circuit_ac_source('\u00b4'),
	circuit_ammeter('\u00b5'),
	circuit_boolean('\u00b6'),
	circuit_bulb('\u00b7'),
	circuit_capacitor('\u00b8'),
	circuit_current_source('\u00b9'),
	circuit_dc_source('\u00ba'),
	circuit_diode_led('\u00bb'),
	circuit_diode_zener('\u00bc'),
	circuit_diode('\u00bd'),
	circuit_galvanometer('\u00be'),
	circuit_gate_and('\u00bf'),
	circuit_gate_nand('\u00c0'),
	circuit_gate_nor('\u00c1'),
	circuit_gate_not('\u00c2'),
	circuit_gate_or('\u00c3'),
	circuit_gate_xor('\u00c4'),
	circuit_ground('\u00c5'),
	circuit_inductor('\u00c6'),
	circuit_potentiometer('\u00c7'),
	circuit_resister('\u00c8'),
	circuit_switch_double('\u00c9'),
	circuit_switch_single('\u00ca'),
	circuit_transformer_tapped('\u00cb'),
	circuit_transformer('\u00cc'),
	circuit_transistor_npn('\u00cd'),
	circuit_transistor_pnp('\u00ce'),
	circuit_voltage_in('\u00cf'),
	circuit_voltage_out('\u00d0'),
	circuit_voltmeter('\u00d1'),
	circuit_wire('\u00d2'),
	geometry_angle_bisector_of_2_lines('\u00d3'),
	geometry_arc_3_points('\u00d4'),
	geometry_arc_center_2_points('\u00d5'),
	geometry_circle_2_points('\u00d6'),
	geometry_circle_3_points('\u00d7'),
	geometry_circle_center_radius('\u00d8'),
	geometry_circle_diameter('\u00d9'),
	geometry_common_tangents_to_2_conics('\u00da'),
	geometry_conic_from_cartesian_equation('\u00db'),
	geometry_conic_through_5_points('\u00dc'),
	geometry_conic_with_directrix_focus_and_e('\u00dd'),
	geometry_create_arbitrary_shape('\u00de'),
	geometry_create_cubic_bezier('\u00df'),
	geometry_create_parametric_curve('\u00e0'),
	geometry_create_point_locus('\u00e1'),
	geometry_create_polar_curve('\u00e2'),
	geometry_create_quadratic_bezier('\u00e3'),
	geometry_difference_2_vector('\u00e4'),
	geometry_divide_points_in_k1('\u00e5'),
	geometry_ellipse_from_2_foci_and_point('\u00e6'),
	geometry_ellipse_from_center_and_extremas('\u00e7'),
	geometry_evaluate_expression('\u00e8'),
	geometry_foci_and_center_of_conic('\u00e9'),
	geometry_free_point('\u00ea'),
	geometry_hyperbola_from_center_and_extrema('\u00eb'),
	geometry_hyperbola_from_foci_and_points('\u00ec'),
	geometry_insert_explicit_function('\u00ed'),
	geometry_insert_image_2_points('\u00ee'),
	geometry_insert_image_4_points('\u00ef'),
	geometry_insert_image('\u00f0'),
	geometry_insert_shape_info('\u00f1'),
	geometry_insert_text_2_points('\u00f2'),
	geometry_intersections_of_2_conics('\u00f3'),
	geometry_line_2_points('\u00f4'),
	geometry_line_at_angle_to_another_line('\u00f5'),
	geometry_line_at_angle_to_x_axis('\u00f6'),
	geometry_line_from_equation('\u00f7'),
	geometry_list_of_shapes('\u00f8'),
	geometry_measure_angle('\u00f9'),
	geometry_measure_length('\u00fa'),
	geometry_measure_point('\u00fb'),
	geometry_mid_point_chord('\u00fc'),
	geometry_normal_on_curve('\u00fd'),
	geometry_normals_from_ext_point('\u00fe'),
	geometry_normals_parallel_to_line('\u00ff'),
	geometry_osculating_circle('\u0100'),
	geometry_parabola_2_points('\u0101'),
	geometry_parabola_line_points('\u0102'),
	geometry_parallel_lines('\u0103'),
	geometry_parallel_vector('\u0104'),
	geometry_perpendicular_lines('\u0105'),
	geometry_perpendicular_vector('\u0106'),
	geometry_point_relative_to_a_point('\u0107'),
	geometry_points_from_coordinates('\u0108'),
	geometry_polar('\u0109'),
	geometry_pole('\u010a'),
	geometry_projection_point('\u010b'),
	geometry_ray_2_points('\u010c'),
	geometry_reflected_ray('\u010d'),
	geometry_reflection_of_a_shape('\u010e'),
	geometry_resultant_2_vector('\u010f'),
	geometry_segments_2_points('\u0110'),
	geometry_tangent_on_curve('\u0111'),
	geometry_tangents_from_external_point('\u0112'),
	geometry_tangents_parallel_to_line('\u0113'),
	geometry_unit_vector('\u0114'),
	geometry_vector_2_points('\u0115'),
	geometry_vector_from_equation('\u0116'),
	geometry_ruler(' '),
	geometry_axis(' '),
	geometry_impulse(' ');

	/**
	 * Holds the loaded font, which each rescale replaces with a resized copy; it stays null if
	 * loading threw.
	 */
	public static Font font;
	/**
	 * One label is shared by every constant, and each createIcon call rewrites its font, text and
	 * colour, so its state reflects only the latest icon built.
	 */
	public static JLabel label;
	/**
	 * Icon width in pixels, always set equal to ICON_HEIGHT; both stay 0 until a font load
	 * succeeds.
	 */
	public static int ICON_WIDTH;
	public static int ICON_HEIGHT;
	/**
	 * The code point this constant draws from the icon font.
	 */
	private final char character;

	static {
		// Runs after every enum constant exists, so this first call finds font null and loads it.
		updateFontSize();
	}

	/**
	 * When font is null, reads the resource, sizes the font and creates the shared label;
	 * otherwise recomputes the icon width and resizes the font only if that width changed. For
	 * example, with AppSettings.fontSize 12 and PIXEL_SCALE_FACTOR 1, the width is (int) 18.0 =
	 * 18, and the font size is 1.4 * 12 = 16.8.
	 */
	public static void updateFontSize() {

		if (font != null) {
			int width = (int) (1.5f * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR);
			// A scale change that leaves the truncated width the same also leaves the font
			// untouched.
			if (width != ICON_WIDTH) {
				ICON_WIDTH = width;
				ICON_HEIGHT = ICON_WIDTH;

				// The rescale truncates the point size to an int, while the first load passes the
				// unrounded float, so 16.8 becomes 16 here.
				int fontSize = (int) (1.4f * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR);
				font = font.deriveFont(Font.PLAIN, fontSize);
			}
		} else {

			Font loadedFont = null;
			try (InputStream stream = IconFont.class.getResourceAsStream("icomoon.ttf");) {
				loadedFont = Font.createFont(Font.TRUETYPE_FONT, stream);
				// Font.createFont yields a 1-point font, so the font must be derived at the scaled
				// size before use.
				loadedFont = loadedFont.deriveFont(Font.PLAIN,
						(1.4f * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR));
				ICON_WIDTH = (int) (1.5f * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR);
				ICON_HEIGHT = ICON_WIDTH;

			} catch (Exception ex) {
				// A failed load is only printed. font stays null, the icon size keeps its previous
				// value (0 on the first call), and the next call tries the load again.
				ex.printStackTrace();
			}
			font = loadedFont;

			label = new JLabel("");
			// The label takes the icon family at the scaled size. createIcon gives it the font again,
			// so a later rescale by updateFontSize reaches the icons too.
			label.setFont(font);
		}
	}

	IconFont(char character) {

		this.character = character;
	}

	public char getUnicode() {
		return this.character;
	}

	/**
	 * Returns the shared static font, which is the same for every constant and null if loading
	 * failed.
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return ICON_WIDTH;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return ICON_HEIGHT;
	}

	/**
	 * Builds a fresh image of this constant's glyph in the given colour at the font's current
	 * size. It relies on updateFontSize having created the label, which class loading does. The
	 * returned icon wraps its own image, so later label changes leave it as it is.
	 */
	public ImageIcon createIcon(Color color) {
		// A rescale in updateFontSize, which runs inside the GL canvas's init, leaves the label
		// alone; the label takes the current font here.
		label.setFont(font);
		label.setText(character + "");
		label.setForeground(color);

		// Adds one pixel to each dimension of the preferred size; for example, a preferred 18 by
		// 21 gives a 19 by 22 image.
		Dimension preferredSize = label.getPreferredSize();
		int width = preferredSize.width + 1, height = preferredSize.height + 1;
		// A label that was never laid out has zero size, and its text is laid out within its
		// bounds, so the label is sized before printing.
		label.setSize(width, height);
		// ARGB leaves the pixels the label does not paint transparent, since a JLabel is not
		// opaque by default.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// Paints the label directly into the image without it being shown on screen, using the
		// text hints set just above.
		label.print(g);
		g.dispose();

		return new ImageIcon(image);
	}

}
