/*
 * Builds a physics body from a registered brush image in a modal dialog. showDialog creates the
 * dialog, which copies the first brush, crops the brush's current region into sourceImage, traces
 * an outline into the shared vertices list and turns it into a SimphyBody. A 30 ms Swing timer
 * then repaints the canvas, and each paint first applies queued mouse input to vertices and then
 * draws them. Vertices are kept in brush-scaled pixels with the origin at the image centre and y
 * pointing down; buildBody converts them to meters with y up. Shape-combo, scale, flip and
 * auto-create actions edit vertices and rebuild the body, and showDialog returns the body only
 * when Add succeeds.
 */
package org.dornenor.simphy.contour;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldCamera;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.shapes.ShapeBodies;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gesture.GestureContext;
import org.dornenor.simphy.gesture.GestureRecognizer;
import org.dornenor.simphy.gesture.GestureRecognizer2;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.input.MouseTracker;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ImageUtilities;

/**
 * The dialog listens to its own buttons, checkboxes, combos and repaint timer, so actionPerformed
 * and itemStateChanged tell the events apart by source or by action command.
 */
public class ImageBodyDialog extends JDialog
		implements ActionListener, ItemListener, ChangeListener {
	private WorldSimulation simulation;
	private JPanel canvas;
	private SimphyBody body;
	/**
	 * Stays true unless Add produces a body with at least one fixture; showDialog reads it after
	 * the modal dialog is hidden to decide whether to return body.
	 */
	private boolean cancelled = true;
	private javax.swing.Timer repaintTimer;
	private int repaintDelay = 30;
	private Dimension canvasSize;
	private MouseTracker mouseTracker;
	/**
	 * The meaning of the list depends on shapeType: polygon points for 0; for 1, a centre, then a
	 * point on the horizontal radius, then a point on the vertical radius; for 2, two opposite
	 * corners. Both painting and buildBody read it in this layout.
	 */
	private ArrayList<Vector2> vertices = new ArrayList<Vector2>();
	/**
	 * False while points are still being placed (drawing branch of handleMouse). True once the
	 * outline is complete and vertices can be dragged, inserted or deleted; findVertexAt and
	 * findNearestEdge return -1 while it is false.
	 */
	private boolean shapeReady = false;
	/**
	 * Key colour handed to ContourTracer before each trace. It starts as fully transparent white
	 * and is replaced when a pixel is picked on the canvas.
	 */
	Color pickedColor = new Color(255, 255, 255, 0);
	private Brush brush;
	/**
	 * itemStateChanged sets it straight from the shape combo's selected index, and it also selects
	 * the branch taken in buildBody and in the canvas preview.
	 */
	private int shapeType = 0; // 0 = Polygon 1= Circle 2=Rectangle
	private File selectedFile;
	/**
	 * Index into vertices of the highlighted vertex, or -1 for none; it must be reset whenever
	 * vertices is cleared or rebuilt so it never points past the end.
	 */
	private int selectedVertex = -1;
	/**
	 * Set once a held left button has chosen a vertex, so later ticks keep moving that same vertex
	 * instead of picking again under the cursor.
	 */
	private boolean dragging = false;
	private JSpinner toleranceSpinner;
	private JCheckBox flipXBox;
	private JCheckBox flipYBox;
	private JToolBar optionsBar;
	private JComboBox shapeCombo;
	private BufferedImage sourceImage = null;
	private File sourceFile = null;
	TexturePaint backgroundPaint = null;
	private int scalePercent = 100;
	JButton scaleUpButton;
	JButton scaleDownButton;
	JButton autoCreateButton;
	private ColorSwatch colorChooser;
	private Border border;
	private boolean pickingColor = false;
	private TexturePaint iconPaint;
	JToolBar shapeBar;
	JComboBox<String> brushCombo;
	JLabel nameLabel;
	// for gesture recognition
	protected GestureRecognizer2 gestureRecognizer;

	/**
	 * Scratch buffers for recognizeGesture: gesturePoints holds the outline handed to the
	 * recognizer and resampledPoints the resampled copy; both are emptied after a recognition.
	 */
	protected GestureContext detectedGesture;
	protected Vector<Vector2> gesturePoints = new Vector<Vector2>();
	protected Vector<Vector2> resampledPoints = new Vector<Vector2>();

	private String hint = "Browse Image to create body from Image ..";

	private static File lastFile = null;

	/**
	 * The canvas and every control must exist before loadSourceImage runs, because it shows the
	 * tool bars, reads the tolerance spinner and may change the shape combo.
	 */
	public ImageBodyDialog(Window owner, WorldSimulation simulation) {
		super(owner, Messages.lookup("dialog.imagebody.title"),
				ModalityType.APPLICATION_MODAL);
		this.canvasSize = new Dimension(300, 200);
		this.simulation = simulation;
		// Templates are loaded before loadSourceImage, which runs recognizeGesture on the traced
		// outline.
		gestureRecognizer=new GestureRecognizer2(null);
		gestureRecognizer.loadTemplates();

		// ui initializations
		{
			// This replaces the 300x200 size set above, so the canvas prefers 400x260.
			this.canvasSize = new Dimension(400, 260);

			// canvas where we draw the image and its shape
			canvas = new JPanel() {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					paintCanvas((Graphics2D) g);
				}
			};
			canvas.setDoubleBuffered(true);
			canvas.setPreferredSize(canvasSize);
			canvas.setMinimumSize(new Dimension(100, 100));
			// Checkerboard tile repeated at the image's own size behind the picture, so
			// transparent pixels stand out.
			BufferedImage bgImage = ImageUtilities
					.loadImageQuietly("/org/dornenor/simphy/resources/checkerboard.png");

			if (bgImage != null)
				backgroundPaint = new TexturePaint(bgImage,
						new Rectangle2D.Double(0, 0, bgImage.getWidth(),
								bgImage.getHeight()));

			iconPaint = new TexturePaint((BufferedImage) Icons.toolColorpickerIcon
					.getImage(), new Rectangle2D.Double(0, 0,
							bgImage.getWidth(), bgImage.getHeight()));

			// brush starts as a copy of the first registered brush, the same name the brush combo
			// shows as selected; with no brushes it stays null and loadSourceImage does nothing.
			brush = null;
			ArrayList brushItems = new ArrayList();

			for (Brush brush : BrushRegistry.getBrushes())
				brushItems.add(brush.getName());
			brush = brushItems.size() > 0 ? BrushRegistry.findBrush((String) brushItems.get(0)).createCopy() : null;
			brushCombo = new JComboBox<String>((String[]) brushItems.toArray(new String[0]));
			brushCombo.addItemListener(this);
			nameLabel = new JLabel("Name:");

			JButton cancelButton = new JButton(Messages.lookup("button.cancel"));
			JButton addButton = new JButton(Messages.lookup("button.add"));
			JButton browseButton = new JButton(Messages.lookup("button.browseImage"));
			scaleUpButton = new JButton(Icons.zoomInIcon);
			scaleDownButton = new JButton(Icons.zoomOutIcon);
			autoCreateButton = new JButton(Messages.lookup("dialog.imagebody.autocreate"));

			cancelButton.setActionCommand("cancel");
			addButton.setActionCommand("add");
			scaleUpButton.setActionCommand("scale-up");
			scaleDownButton.setActionCommand("scale-down");
			browseButton.setActionCommand("browse");
			autoCreateButton.setActionCommand("auto-create");
			// The button is still wired to the "browse" command, but stays hidden.
			browseButton.setVisible(false);

			flipXBox = new JCheckBox("x-flip");
			flipXBox.setEnabled(true);
			flipXBox.setActionCommand("flipx");
			flipXBox.addActionListener(this);

			flipYBox = new JCheckBox("y-flip");
			flipYBox.setEnabled(true);
			flipYBox.setActionCommand("flipy");
			flipYBox.addActionListener(this);

			shapeCombo = new JComboBox<String>(new String[] {
					Messages.lookup("dialog.imagebody.combo.shape1"),
					Messages.lookup("dialog.imagebody.combo.shape2"),
					Messages.lookup("dialog.imagebody.combo.shape3") });
			shapeCombo.setPreferredSize(new Dimension(120, shapeCombo
					.getPreferredSize().height));
			shapeCombo.addItemListener(this);

			cancelButton.addActionListener(this);
			addButton.addActionListener(this);
			scaleUpButton.addActionListener(this);
			scaleDownButton.addActionListener(this);
			browseButton.addActionListener(this);
			autoCreateButton.addActionListener(this);

			JPanel optionPanel = new JPanel();
			optionPanel.setBorder(BorderFactory.createEtchedBorder());
			int size = 13;
			Dimension buttonSize = new Dimension(size, size);
			shapeBar = new JToolBar();
			browseButton.setText("Browse");
			shapeBar.setFloatable(false);

			shapeBar.add(scaleUpButton);
			shapeBar.add(scaleDownButton);
			shapeBar.setVisible(true);
			brushCombo.setVisible(true);
			nameLabel.setVisible(true);

			optionsBar = new JToolBar();
			optionsBar.setBorder(BorderFactory.createBevelBorder(0));
			optionsBar.setFloatable(false);
			optionsBar.setRollover(true);

			colorChooser = new ColorSwatch(new Color(1, 1, 1, 1));
			optionsBar.add(colorChooser);
			colorChooser.setToolTipText(Messages
					.lookup("panel.preferences.color.tooltip"));

			JLabel colorLabel = new JLabel(" "
					+ Messages.lookup("panel.preferences.transColor"), null,
					SwingConstants.LEFT);
			optionsBar.add(colorLabel);
			colorLabel
					.setToolTipText(Messages
							.lookup("panel.preferences.transColor.tooltip"));
			optionsBar.addSeparator();
			optionsBar.add(flipXBox);
			optionsBar.add(flipYBox);

			optionsBar.addSeparator();

			JLabel shapeLabel = new JLabel(" Shape: ");
			optionsBar.add(shapeLabel);
			optionsBar.add(shapeCombo);

			JLabel toleranceLabel = new JLabel(" "
					+ Messages.lookup("panel.preferences.tolerance"), null,
					SwingConstants.LEFT);
			optionsBar.add(toleranceLabel);
			toleranceLabel.setToolTipText(Messages
					.lookup("panel.preferences.tolerance.tooltip"));
			toleranceSpinner = new JSpinner();
			optionsBar.add(toleranceSpinner);
			// Tolerance starts at 15 within 1 to 100 in steps of 1; it is read again on every
			// trace, so a new value applies only on the next auto-create, preset or brush change.
			toleranceSpinner.setModel(new SpinnerNumberModel(
					Integer.valueOf(15), Integer.valueOf(1), Integer
							.valueOf(100), Integer.valueOf(1)));
			toleranceSpinner.setMaximumSize(toleranceSpinner
					.getPreferredSize());
			toleranceSpinner
					.setToolTipText(Messages
							.lookup("panel.preferences.tolerance.tooltip"));
			optionsBar.add(autoCreateButton);

			JPanel checkerPanel = new JPanel();

			GroupLayout gl_checkerPanel = new GroupLayout(checkerPanel);
			checkerPanel.setLayout(gl_checkerPanel);
			gl_checkerPanel
					.setHorizontalGroup(gl_checkerPanel
							.createParallelGroup(Alignment.LEADING)
							.addGroup(
									gl_checkerPanel
											.createSequentialGroup()
											.addComponent(browseButton)
											.addComponent(nameLabel)
											.addPreferredGap(
													ComponentPlacement.RELATED)
											.addComponent(brushCombo,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.PREFERRED_SIZE,
													Short.MAX_VALUE)
											.addPreferredGap(
													ComponentPlacement.RELATED)
											.addComponent(shapeBar,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.PREFERRED_SIZE,
													GroupLayout.PREFERRED_SIZE)));
			gl_checkerPanel
					.setVerticalGroup(gl_checkerPanel
							.createParallelGroup(Alignment.LEADING)
							.addGroup(
									gl_checkerPanel
											.createParallelGroup(
													Alignment.BASELINE)
											.addComponent(browseButton)
											.addComponent(
													brushCombo,
													GroupLayout.PREFERRED_SIZE,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.PREFERRED_SIZE)
											.addComponent(nameLabel))
							.addComponent(shapeBar,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE));
			GroupLayout gl_optionPanel = new GroupLayout(optionPanel);
			optionPanel.setLayout(gl_optionPanel);
			gl_optionPanel
					.setHorizontalGroup(gl_optionPanel
							.createParallelGroup(Alignment.LEADING)
							.addGroup(
									gl_optionPanel
											.createSequentialGroup()
											.addContainerGap()
											.addGroup(
													gl_optionPanel
															.createParallelGroup(
																	Alignment.LEADING)
															.addComponent(
																	checkerPanel,
																	GroupLayout.DEFAULT_SIZE,
																	GroupLayout.DEFAULT_SIZE,
																	Short.MAX_VALUE)
															.addComponent(
																	optionsBar,
																	GroupLayout.DEFAULT_SIZE,
																	GroupLayout.DEFAULT_SIZE,
																	Short.MAX_VALUE))
											.addContainerGap()));
			gl_optionPanel
					.setVerticalGroup(gl_optionPanel
							.createParallelGroup(Alignment.LEADING)
							.addGroup(
									gl_optionPanel
											.createSequentialGroup()
											.addContainerGap()
											.addComponent(
													checkerPanel,
													GroupLayout.PREFERRED_SIZE,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(
													ComponentPlacement.RELATED)
											.addComponent(optionsBar,
													GroupLayout.PREFERRED_SIZE,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.PREFERRED_SIZE)
											.addContainerGap()));

			// Hidden until loadSourceImage finds a brush and shows it again.
			optionsBar.setVisible(false);

			// add the cancel and add buttons to this panel
			JPanel buttonPanel = new TintedPanel();
			buttonPanel
					.setLayout(new FlowLayout(java.awt.FlowLayout.RIGHT));
			buttonPanel.add(cancelButton);
			buttonPanel.add(addButton);

			// finally add everything to our dialog
			Container pane = this.getContentPane();
			pane.setLayout(new BorderLayout());
			pane.add(this.canvas, BorderLayout.CENTER);
			pane.add(optionPanel, BorderLayout.NORTH);
			pane.add(buttonPanel, BorderLayout.SOUTH);

			// The tracker only collects events; handleMouse reads and resets it once per repaint,
			// so input is handled at the timer's pace.
			mouseTracker = new MouseTracker();
			mouseTracker.reset();
			this.canvas.addMouseListener(mouseTracker);
			this.canvas.addMouseMotionListener(mouseTracker);
			this.canvas.addMouseWheelListener(mouseTracker);

			// Initial body with a white fill; buildBody may later replace this object, so
			// showDialog returns whatever body holds when Add succeeds.
			body = new SimphyBody();
			body.setFillColor(new org.dornenor.simphy.gfx.Color(1F, 1F, 1F, 1F));

			// Runs after all components exist and before pack, so the first paint already has an
			// image and an outline.
			this.loadSourceImage();
			this.pack();
			// The timer uses this dialog as its listener; actionPerformed tells it apart by source
			// and repaints the canvas every 30 ms.
			repaintTimer = new javax.swing.Timer(repaintDelay, this);
			repaintTimer.start();
		}

	}

	/**
	 * Does nothing without a brush. Otherwise it shows the editing tools, rebuilds the vertices
	 * from a traced outline in brush-scaled pixels and builds the body. Before tracing, it replaces
	 * sourceImage with the brush's current region, cropped from its source file.
	 */
	private void loadSourceImage() {
		if (brush == null)
			return;
		optionsBar.setVisible(true);
		shapeBar.setVisible(true);
		scaleUpButton.setEnabled(true);
		scaleDownButton.setEnabled(true);
		shapeCombo.setEnabled(true);
		autoCreateButton.setEnabled(true);
		try {
			// The whole source file is read and the region cut out with getSubimage. On an
			// IOException only a message is shown, and tracing goes on with the previous
			// sourceImage.
			BufferedImage regionFileImage = ImageIO.read(brush.getCurrentRegion()
					.getSource().getResourceFile());
			sourceFile = brush.getCurrentRegion().getSource().getResourceFile();
			TextureRegion r = brush.getCurrentRegion();
			sourceImage = regionFileImage.getSubimage(r.getOffsetX(), r.getOffsetY(), r
					.getRegionWidth(), r.getRegionHeight());
		} catch (IOException ex) {
			JOptionPane
					.showMessageDialog(
							getOwner(),
							Messages
									.lookup("dialog.imagebody.errormessage.invlidImage"),
							Messages
									.lookup("dialog.imagebody.errormessage.invlidImageTitle"),
							JOptionPane.ERROR_MESSAGE);
		}
		// The old outline is discarded first, so a failed or empty trace leaves no vertices and
		// buildBody then returns with no fixtures.
		vertices.clear();
		ContourTracer outlineFinder = new ContourTracer(sourceImage, ((Number) toleranceSpinner
				.getValue()).floatValue());
		outlineFinder.setKeyColor(pickedColor);
		outlineFinder.computeOutline();
		if (outlineFinder.points.size() > 0)
			vertices.addAll(outlineFinder.points);
		// multiply scales both coordinates by scaleX in place; with scale 1.5, a traced point (10,
		// -4) becomes (15, -6).
		for (Vector2 p : vertices)
			p.multiply(brush.getScaleX());

		// The traced outline counts as finished, so handleMouse starts in editing mode rather than
		// drawing mode.
		shapeReady = true;
		selectedVertex = -1;
		// Recognition runs before buildBody because it may switch shapeType and replace the
		// vertices with an ellipse or rectangle layout.
		recognizeGesture();
		this.buildBody(vertices.toArray(new Vector2[0]));
		// Rounded percentage of the brush's x scale, e.g. 1.5 gives 150.
		scalePercent = (int) Math.round(brush.getScaleX() * 100);
	}

	/**
	 * Draws one frame in world units: the checkerboard, then the image centred on the canvas, then
	 * vertex markers and a preview of the current shape, then a zoom label in screen pixels.
	 */
	private void paintCanvas(Graphics2D g) {
		// Mouse input is applied first, so this frame already shows the vertices as just edited.
		handleMouse();
		g
				.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
		this.canvasSize = this.canvas.getSize();
		int width = this.canvas.getWidth();
		int height = this.canvas.getHeight();
		// The camera scale is in percent; 100 draws one world unit per pixel and 150 draws 1.5
		// pixels.
		double scale = this.simulation.getCamera().getScale() / 100.0;
		Paint p = g.getPaint();

		if (this.backgroundPaint != null) {

			g.setPaint(this.backgroundPaint);
			g.fillRect(0, 0, width, height);
			g.setPaint(p);
		} else
			g.clearRect(0, 0, width, height);
		// Without an image nothing is drawn after the background, so there is no outline and no
		// zoom label.
		if (sourceImage == null)
			return;
		// The origin moves to the canvas centre and is then scaled; screenToWorld undoes this same
		// transform for mouse positions.
		g.translate(width / 2, height / 2);
		g.scale(scale, scale);

		if (brush != null) {
			brush.update();
			TextureRegion r = brush.getCurrentRegion();

			// With both boxes clear and a brush of 100x60, tx = -50, ty = 50, tw = -30, th = 30,
			// so the image is drawn at (-50, -30) with size 100x60, centred on the origin. Ticking
			// x-flip swaps the x terms, giving start 50 and width -100.
			int tx = ((flipXBox.isSelected()) ? 1 : -1) * brush.getWidth() / 2;
			int ty = ((flipXBox.isSelected()) ? -1 : 1) * brush.getWidth() / 2;
			int tw = ((flipYBox.isSelected()) ? 1 : -1) * brush.getHeight() / 2;
			int th = ((flipYBox.isSelected()) ? -1 : 1) * brush.getHeight() / 2;
			g.drawImage(sourceImage, tx, tw, ty - tx, th - tw, null);
		}

		if (!vertices.isEmpty()) {
			double size = 5.0D;
			// The selected vertex gets a filled green square under the red outline squares drawn
			// next; all markers are 5 world units wide, so they grow with zoom.
			if (this.selectedVertex >= 0) {
				Vector2 p2 = (Vector2) vertices.get(this.selectedVertex);
				g.setColor(Color.GREEN);
				g.fill(new Rectangle2D.Double(p2.x - size / 2.0D, p2.y
						- size / 2.0D, size, size));
			}
			g.setColor(Color.RED);
			for (Vector2 p2 : vertices) {
				if (p2 == null)
					continue;
				g.draw(new Rectangle2D.Double(p2.x - size / 2.0D, p2.y
						- size / 2.0D, size, size));
			}
			// Previews need at least two vertices; the cases mirror the geometry buildBody uses
			// for the same shapeType.
			if (vertices.size() >= 2)
				switch (this.shapeType) {
				case 0:
					// lineTo visits every vertex, the first one included, and closePath joins the
					// last back to the first, so the preview is a closed polygon.
					GeneralPath path = new GeneralPath();
					path.moveTo(vertices.get(0).x, vertices.get(0).y);
					for (Vector2 p2 : vertices)
						path.lineTo(p2.x, p2.y);
					path.closePath();
					g.draw(path);
					break;
				case 1:
					// Vertex 0 is the centre, vertex 1 gives the horizontal radius and vertex 2
					// the vertical one; centre (0,0), (40,0) and (0,-25) draw an 80x50 ellipse.
					if (vertices.size() > 2) {
						double w = Math.abs(vertices.get(0).x
								- ((Vector2) vertices.get(1)).x);
						double h = Math.abs(vertices.get(0).y
								- ((Vector2) vertices.get(2)).y);
						Vector2 p2 = (Vector2) vertices.get(0);
						g.draw(new Ellipse2D.Double(p2.x - w, p2.y - h, w * 2.0D, h * 2.0D));
					}
					break;
				case 2:
					// Vertices 0 and 1 are opposite corners; corners (-50,30) and (50,-30) give a
					// 100x60 box centred on their midpoint (0,0). The box is skipped while either
					// side is zero.
					Vector2 s = vertices.get(0).difference(vertices.get(1));
					if ((s.x != 0) && (s.y != 0)) {
						double w = Math.abs(s.x);
						double h = Math.abs(s.y);
						Vector2 p2 = ((Vector2) vertices.get(0))
								.sum(vertices.get(1)).multiply(0.5D);
						g.draw(new Rectangle2D.Double(p2.x - w / 2.0D, p2.y - h / 2.0D, w, h));
					}
				}
		}
		if (iconPaint != null) 
			;	
		g.setColor(Color.black);
		// Resetting to the identity transform draws the label in plain canvas pixels in the
		// bottom-left corner, whatever the zoom; camera scale 150 gives " [zoom = 150%] ".
		g.setTransform(new AffineTransform());
		g.drawString(
				new StringBuilder().append(" [zoom = ")
				.append(Math.round(scale * 100.0D)).append("%] ")
						.toString(), 2, this.canvas.getHeight() - 5);
	}

	/**
	 * Reads what the tracker has collected since the last paint and applies it to the camera, the
	 * picked colour or vertices, then resets the tracker so each event is handled once.
	 */
	private void handleMouse() {
		WorldCamera camera = this.simulation.getCamera();
		this.canvasSize = this.canvas.getSize();

		// A positive wheel count zooms out and any other non-empty count zooms in, one camera step
		// per paint no matter how many ticks were collected.
		if (this.mouseTracker.hasWheelTicks())
			if (this.mouseTracker.getWheelTicks() > 0)
				camera.zoomOut();

			else
				camera.zoomIn();
		double scale = camera.getScale() / 100.0D;

		// With no known position the mouse is taken as the canvas's top-left corner.
		Point mousePos = this.mouseTracker.getPosition();
		if (mousePos == null) {
			mousePos = new Point();
		}
		// Example: canvas 400x260, zoom 2, mouse at (250,130) gives world point (25,0).
		Vector2 worldMousePos = screenToWorld(mousePos, this.canvasSize, scale);

		// Colour picking takes over all mouse handling while it is active; nothing is drawn or
		// edited until it ends.
		if (pickingColor) {
			if (mouseTracker.isClicked(1)) {

				// The hit test uses screen pixels around the canvas centre and the texture's size,
				// but the sample uses the world point plus half the image size. With canvas
				// 400x260, zoom 1 and a 100x60 image, a click at (210,140) samples pixel (60,40).
				if ((this.brush != null)
						&& (mousePos.x >= this.canvasSize.width / 2
								- this.brush.getTexture().getWidth() / 2)
						&& (mousePos.x <= this.canvasSize.width / 2
								+ this.brush.getTexture().getWidth() / 2)
						&& (mousePos.y >= this.canvasSize.height / 2
								- this.brush.getTexture().getHeight() / 2)
						&& (mousePos.y <= this.canvasSize.height / 2
								+ this.brush.getTexture().getHeight() / 2))
					this.pickedColor = new Color(this.sourceImage.getRGB(
							(int) worldMousePos.x + sourceImage.getWidth() / 2,
							(int) worldMousePos.y + sourceImage.getHeight() / 2));
				else {
					// A click outside the image falls back to transparent white.
					this.pickedColor = new Color(255, 255, 255, 0);
				}
				this.colorChooser.setColor(this.pickedColor);
			} else if (mouseTracker.isHeld(1)) {
				this.pickingColor = false;
				this.canvas.setCursor(Cursor.getDefaultCursor());
			}

			this.mouseTracker.reset();
			return;
		}
		// Drawing mode: the first left press adds two copies of the point, an anchor plus a
		// trailing point that follows the mouse.
		if (!this.shapeReady) {
			if (mouseTracker.isPressed(1)) {
				if (this.vertices.size() == 0) {
					this.vertices.add(worldMousePos.copy());
					this.vertices.add(worldMousePos.copy());
				} else if (!worldMousePos.equals(this.vertices
						.get(this.vertices.size() - 2))) {
					this.vertices.get(this.vertices.size() - 1).set(
							worldMousePos);
					// Ellipse and rectangle need no more points once two are fixed, so the shape
					// is complete at once.
					if (this.shapeType != 0) {
						if (this.vertices.size() >= 2)
							this.shapeReady = true;
					} else
						this.vertices.add(worldMousePos.copy());
				}
			} else if (mouseTracker.isPressed(3)) {
				// Right press finishes a polygon and drops the trailing point that was following
				// the mouse.
				if (this.shapeType == 0) {
					this.shapeReady = true;
					this.vertices.remove(this.vertices.size() - 1);
				}
			} else if ((mouseTracker.isDragging()) && (vertices.size() > 0)) {
				vertices.get(vertices.size() - 1).set(worldMousePos);
			}

		} else if (shapeReady) {
			// Editing mode: release on a vertex deletes it, but only while more than three remain.
			// Otherwise a new vertex is inserted at the nearest edge midpoint within 30 world
			// units and selected.
			if (mouseTracker.isReleased(1)) {
				this.selectedVertex = findVertexAt(worldMousePos);
				if ((this.selectedVertex >= 0) && (this.vertices.size() > 3)) {
					this.vertices.remove(this.selectedVertex);
					this.selectedVertex = -1;
				} else {
					int index = findNearestEdge(worldMousePos, 30.0D);
					if (index >= 0) {
						this.vertices.add(index, worldMousePos);
						this.selectedVertex = index;
					}
				}
			} else if (mouseTracker.isClicked(1)) {
				// Picking happens only on the first tick of a hold, so a fast drag keeps moving
				// the grabbed vertex even after the cursor leaves its 3-unit hit box.
				if (!this.dragging)
					this.selectedVertex = findVertexAt(worldMousePos);
				this.dragging = true;
				if ((this.selectedVertex >= 0)
						&& (this.mouseTracker.isDragging())) {
					this.vertices.get(this.selectedVertex).set(worldMousePos);
				}
			} else if (mouseTracker.isHeld(1)) {
				// Ends a drag: deselects and allows the next hold to pick again.
				this.selectedVertex = -1;
				this.dragging = false;
			}

		}

		this.mouseTracker.reset();
	}

	/**
	 * Inverse of the canvas transform in paintCanvas: subtract the canvas centre, then divide by
	 * the zoom factor.
	 */
	private Vector2 screenToWorld(Point screenPosition, Dimension viewportSize,
			double scale) {
		Vector2 pt = new Vector2();
		double x = (double) screenPosition.x;
		double y = (double) screenPosition.y;
		double w = viewportSize.getWidth();
		double h = viewportSize.getHeight();

		pt.x = ((x - w * 0.5D) / scale);
		pt.y = ((y - h * 0.5D) / scale);

		return pt;
	}

	private Vector2 worldToScreen(Vector2 worldPosition, Dimension viewportSize,
			double scale) {
		return new Vector2(viewportSize.getWidth() / 2.0D + worldPosition.x, viewportSize.getHeight() / 2.0D+ worldPosition.y);
	}

	/**
	 * Returns the first vertex in list order whose square of plus or minus 3 world units (bounds
	 * included) holds the point, or -1. With overlapping squares the lower index wins.
	 */
	private int findVertexAt(Vector2 position) {
		if ((!this.shapeReady) || (this.vertices.size() < 2))
			return -1;

		int i = -1;
		for (Vector2 v : this.vertices) {
			i++;
			if ((position.x < v.x - 3.0D) || (position.x > v.x + 3.0D)
					|| (position.y < v.y - 3.0D) || (position.y > v.y + 3.0D))
				continue;
			return i;
		}

		return -1;
	}

	/**
	 * Measures only to the midpoints of the edges between consecutive list entries and returns the
	 * index of the later endpoint, so inserting there places the new vertex between the two.
	 * Example: vertices (0,0), (10,0), (10,10) and point (5,1) give midpoint distances 1 and about
	 * 6.4, so it returns 1.
	 */
	private int findNearestEdge(Vector2 position, double maxRange) {
		if ((!this.shapeReady) || (this.vertices.size() < 2)) {
			return -1;
		}
		int index = -1;
		double nearestDistance = maxRange;
		Vector2 prevVertex = (Vector2) this.vertices.get(0);
		double distance = 0.0D;
		// The edge from the last vertex back to the first is not measured, and a distance equal to
		// maxRange does not count.
		for (int i = 1; i < this.vertices.size(); i++) {
			Vector2 m = prevVertex.sum(this.vertices.get(i)).product(0.5D);
			prevVertex = this.vertices.get(i);
			distance = position.distance(m);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				index = i;
			}
		}

		return index;
	}

	/**
	 * Turns the pixel vertices into fixtures of body for the current shapeType and attaches a
	 * brush copy. Fixtures are cleared first, so any early return leaves a body without fixtures,
	 * which Add rejects.
	 */
	private void buildBody(Vector2[] bodyVerts) {
		this.body.removeAllFixtures();

		if (bodyVerts.length < 2)
			return;
		// More than three vertices can only be a polygon, so shapeType is forced to 0; this also
		// changes the canvas preview.
		if (bodyVerts.length > 3)
			shapeType = 0;
		// flip if origin is top-left
		Vector2[] verts = new Vector2[bodyVerts.length];
		// product returns new vectors, so the pixel vertices in the list stay untouched. With
		// METER_TO_PIXEL = M, pixel point (M, 2M) becomes (1, -2) meters.
		for (int i = 0; i < bodyVerts.length; i++) {
			// invert y's sign to correct for dyn4j inverted axis
			verts[i] = bodyVerts[i]
					.product(1.0F / RenderUtilities.METER_TO_PIXEL);
			verts[i].y = (-verts[i].y);
		}

		// shapeType 0 has no case of its own and runs the default branch.
		switch (this.shapeType) {
		default:
			// NOTE: Every shape other then elipse/ellipse/rectangle uses this
			SimphyBody sb = ShapeBodies.toBody(verts, false);
			if (sb != null) {
				this.body = sb;
			} else if (SimphyFrame.debugMode)
				System.out.println("Image Importer: Error in creating Poly");
			this.body.setFillColor(
					new org.dornenor.simphy.gfx.Color(1F, 1F, 1F, 1F));
			break;
		case 1:
			Convex c = null;
			if (verts.length < 3)
				return;
			// Same layout as the preview: radii are measured from vertex 0 to vertex 1 in x and to
			// vertex 2 in y, and a zero radius builds nothing.
			double w = Math.abs(verts[0].x - verts[1].x);
			double h = Math.abs(verts[0].y - verts[2].y);
			if ((w == 0.0) || (h == 0.0))
				return;
			// Equal radii give a circle of that radius; otherwise the ellipse receives full
			// widths, e.g. radii 2 and 1 give a 4 x 2 ellipse centred on vertex 0.
			if (w == h) {
				c = Geometry.createCircle(w);
			} else
				c = Geometry.createEllipse(2.0D * w, 2.0D * h);
			c.translate(verts[0]);
			BodyFixture bf = new BodyFixture(c);
			bf.setFriction(0.5D);
			bf.setRestitution(0.5D);
			bf.setUserData("Ellipse");
			this.body.addFixture(bf);
			this.body.setName("Ellipse");
			break;
		case 2:
			// The rectangle spans the two corners and is moved to their midpoint; a zero side
			// builds nothing.
			Vector2 s = verts[0].difference(verts[1]);
			if ((s.x == 0) || (s.y == 0))
				return;
			c = Geometry.createRectangle(Math.abs(s.x), Math.abs(s.y));
			c.translate(verts[0].sum(verts[1]).product(0.5D));
			bf = new BodyFixture(c);
			bf.setFriction(0);
			bf.setRestitution(0);
			bf.setUserData("Rectangle");
			this.body.setName("Block");

			this.body.addFixture(bf);
			this.body.setMassData(MassType.NORMAL);
			break;
		case 4:
			try {
				// First clean up input points
				verts = Geometry.cleanse(verts);
				if (verts.length < 3)
					return;
				if (Geometry.getWinding(verts) < 0) {
					// swap the first two vertices when the winding is negative
					Vector2 temp = verts[0];
					verts[0] = verts[1];
					verts[1] = temp;
				}
				Polygon polygon = Geometry.createPolygon(verts);
				BodyFixture bf1 = new BodyFixture(polygon);
				bf1.setUserData("Polygon");
				this.body.addFixture(bf1);
			} catch (Exception ex) {
				if (SimphyFrame.debugMode)
					System.out.println("Error in creating Poly"
							+ verts.toString() + ex.getMessage());
				return;
			}
		}
		// Mass and centre come from the fixtures just added; the brush offset below depends on the
		// resulting local centre.
		this.body.setMassData(MassType.NORMAL);

		// The body gets its own brush copy, shifted by the opposite of its local centre converted
		// to whole pixels, so body and dialog do not share brush state.
		Brush b = brush.createCopy();
		b.setTranslation(
				-(int) (this.body.getLocalCenter().x * RenderUtilities.METER_TO_PIXEL),
				-(int) (this.body.getLocalCenter().y * RenderUtilities.METER_TO_PIXEL));
		this.body.setBrush(b);
		this.body.setBorderDrawn(false);
	}

	/**
	 * The repaint timer is checked first because it fires every 30 ms; all other events are
	 * matched by action command.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.repaintTimer)
		{
			this.canvas.validate();
			this.canvas.repaint();
		} else if ("cancel".equals(e.getActionCommand()))
		{
			// Hiding the modal dialog lets showDialog resume, and cancelled stays true, so no body
			// is returned.
			setVisible(false);
			this.cancelled = true;
		} else if ("flipx".equals(e.getActionCommand()))
		{
			// Each toggle mirrors the vertices about the image centre, so two toggles restore
			// them; the brush receives both checkbox states.
			for (Vector2 v : vertices)
				v.set(-v.x, v.y);
			brush.setFlip(flipXBox.isSelected(), flipYBox.isSelected());
		} else if ("flipy".equals(e.getActionCommand()))
		{
			for (Vector2 v : vertices)
				v.set(v.x, -v.y);
			brush.setFlip(flipXBox.isSelected(), flipYBox.isSelected());
		} else if ("add".equals(e.getActionCommand()))
		{
			// The body is rebuilt from the current vertices so edits since the last rebuild count;
			// with no fixtures an error is shown and the dialog stays open.
			this.buildBody(vertices.toArray(new Vector2[0]));
			if (this.body.getFixtureCount() == 0)
			{
				JOptionPane.showMessageDialog(this.getOwner(), Messages
						.lookup("dialog.imagebody.invalidbodymessage"),
						Messages.lookup("dialog.imagebody.errormessage.title"),
						0);
				return;
			}
			this.repaintTimer.stop();
			this.cancelled = false;
			setVisible(false);
		}

		else if ("scale-up".equals(e.getActionCommand())) {
			// Brush scale and vertices change by the same factor; two scale-ups give 1.1 x 1.1 =
			// 1.21, so a 100 px span becomes 121 px.
			brush.setScaleX(brush.getScaleX() * 1.1f);
			brush.setScaleY(brush.getScaleY() * 1.1f);
			for (Vector2 v : vertices)
				v.multiply(1.1);
			buildBody(vertices.toArray(new Vector2[0]));
		} else if ("scale-down".equals(e.getActionCommand())) {
			brush.setScaleX(brush.getScaleX() / 1.1f);
			brush.setScaleY(brush.getScaleY() / 1.1f);
			for (Vector2 v : vertices)
				v.multiply(1 / 1.1);
			buildBody(vertices.toArray(new Vector2[0]));
		} else if ("browse".equals(e.getActionCommand()))
		{
			// the browse button is hidden; nothing to do
		}

		else if ("auto-create".equals(e.getActionCommand())) {
			// Auto-create needs a brush with a texture; otherwise the invalid-body message is
			// shown and the vertices are kept.
			if ((brush == null) || (brush.getTexture() == null)) {
				JOptionPane.showMessageDialog(this.getOwner(), Messages
						.lookup("dialog.imagebody.invalidbodymessage"),
						Messages.lookup("dialog.imagebody.errormessage.title"),
						0);
				return;
			}
			vertices.clear();

			this.selectedVertex = -1;

			ContourTracer outlineFinder = new ContourTracer(sourceImage,
					((Number) toleranceSpinner.getValue()).floatValue());
			outlineFinder.setKeyColor(pickedColor);
			outlineFinder.computeOutline();
			if (outlineFinder.points.size() > 0)
				vertices.addAll(outlineFinder.points);

			// Unlike loadSourceImage, x is scaled by scaleX and y by scaleY separately.
			for (Vector2 p : vertices) {
				p.x *= brush.getScaleX();
				p.y *= brush.getScaleY();
			}

			this.recognizeGesture();

			this.buildBody(vertices.toArray(new Vector2[0]));
			this.shapeReady = true;
		}
	}

	/**
	 * Returns null without opening anything when no brush is registered. Otherwise it returns the
	 * built body after Add, or null after cancel or closing the window.
	 */
	public static final SimphyBody showDialog(Window owner, WorldSimulation ss) {
		if (BrushRegistry.getBrushes().size() == 0) {
			JOptionPane
					.showMessageDialog(
							owner,
							Messages
									.lookup("dialog.imagebody.errormessage.noImage"),
							Messages
									.lookup("dialog.imagebody.errormessage.invlidImageTitle"),
							0);
			return null;
		}

		ImageBodyDialog dialog = new ImageBodyDialog(owner, ss);
		dialog.setLocationRelativeTo(owner);
		dialog.setIconImage(Icons.sprite7x0.getImage());
		// The call blocks because the dialog is application-modal and returns once cancel, Add or
		// the window's close button hides it; the timer is stopped and the window disposed before
		// the result is read.
		dialog.setVisible(true);
		dialog.repaintTimer.stop();
		dialog.dispose();

		if (!dialog.cancelled) // Add button
		{
			return dialog.body;
		}
		if (dialog.brush != null) {
			dialog.brush.getTexture();
		}
		return null;
	}

	/**
	 * Reapplies the canvas's current size and revalidates it so the layout is recomputed.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		this.canvas.setSize(
				new Dimension(this.canvas.getWidth(), this.canvas.getHeight()));

		this.canvas.revalidate();
	}

	/**
	 * A JComboBox selection change fires one item event for the deselected entry and one for the
	 * selected entry, so each branch here runs twice per change and rebuilds from scratch each
	 * time.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == this.shapeCombo) {
			// Choosing a shape discards the current outline and starts from presetVertices, then
			// rebuilds the body right away.
			this.shapeType = shapeCombo.getSelectedIndex();
			vertices.clear();
			selectedVertex = -1;
			this.presetVertices();
			buildBody(vertices.toArray(new Vector2[0]));
		}

		if (e.getSource() == this.brushCombo) {
			brush = BrushRegistry.findBrush(String.valueOf(brushCombo.getSelectedItem()))
					.createCopy();
			// Translation and scale are reset before loadSourceImage multiplies the traced points
			// by getScaleX, so a newly chosen brush starts at 1:1.
			brush.setTranslation(0, 0);
			brush.setScale(1, 1);
			body.setBrush(brush);
			loadSourceImage();

		}
	}

	/**
	 * Starting outline for the chosen shape, sized from the brush: with a 100x60 brush the ellipse
	 * gets centre (0,0), (50,0) and (0,30), and the rectangle gets corners (-50,30) and (50,-30).
	 */
	private void presetVertices() {
		this.canvasSize = this.canvas.getSize();
		this.selectedVertex = -1;
		this.vertices.clear();
		double w = this.brush.getWidth();
		double h = this.brush.getHeight();
		double xstart = -w / 2.0D;
		double ystart = h / 2.0D;
		hint = "Drag Vertices to adjust ..";
		if (this.shapeType == 1) {
			this.vertices.add(new Vector2(xstart + w / 2.0D, ystart - h / 2.0D));
			this.vertices.add(new Vector2(xstart + w, ystart - h / 2.0D));
			this.vertices.add(new Vector2(xstart + w / 2.0D, ystart));
			this.shapeReady = true;
		} else if (this.shapeType == 2) {
			this.vertices.add(new Vector2(xstart, ystart));
			this.vertices.add(new Vector2(xstart + w, ystart - h));
			this.shapeReady = true;
		} else {
			// polygon
			hint = "Left Click to add Vertex, Drag to adjust and Right click to finish..";
			// A polygon starts from the traced outline instead of a box, scaled by the brush's x
			// and y scales, and is immediately editable.
			this.vertices.clear();
			ContourTracer outlineFinder = new ContourTracer(sourceImage,
					((Number) this.toleranceSpinner.getValue()).floatValue());
			outlineFinder.setKeyColor(this.pickedColor);
			outlineFinder.computeOutline();
			if (outlineFinder.points.size() > 0)
				this.vertices.addAll(outlineFinder.points);

			for (Vector2 p : this.vertices) {
				p.x *= brush.getScaleX();
				p.y *= brush.getScaleY();
			}
			this.shapeReady = true;
			this.selectedVertex = -1;
		}
	}

	/**
	 * Needs at least four vertices. It can turn a near-circle outline into the three-point ellipse
	 * layout or a short resampled outline into a rectangle or polygon, and sets shapeType and the
	 * combo to match.
	 */
	private void recognizeGesture() {
		if (vertices.size() < 4)
			return;
		gesturePoints.clear();
		resampledPoints.clear();
		gesturePoints.addAll(vertices);
		detectedGesture = gestureRecognizer.recognize(gesturePoints);
		if (detectedGesture != null) {
			new StringBuilder("New Gesture Detected : ").append(detectedGesture.template.name)
					.append(" score ").append(Math.round(detectedGesture.score * 100.0D))
					.append("%").append(" angle =").append(Math.toDegrees(detectedGesture.angle))
					.append(" degree in time ").toString();
			// Resampling decides the branch below; fewer than three resampled points leave
			// vertices and shapeType unchanged.
			resampledPoints = GestureRecognizer.resample(gesturePoints);
			if (resampledPoints.size() < 3)
				return;
			// Only a circle match scoring above 0.9 takes this branch; other matches are judged by
			// the resampled point count alone.
			if (detectedGesture.template.name.equalsIgnoreCase("circle")
					&& (detectedGesture.score > 0.9D)) {
				if (SimphyFrame.debugMode)
					System.out.println("Circle detected score="
							+ detectedGesture.score + " angle="
							+ detectedGesture.angle);
				shapeType = 1;
				// The temporary body supplies the centre of mass as the ellipse centre, and the
				// bounding ellipse supplies the half width and half height.
				Body b = ShapeBodies
						.toBody((Vector2[]) vertices.toArray(new Vector2[0]), true);
				if ((b != null) && (b.getFixtureCount() != 0)) {
					Ellipse ellipse = GeometryUtil.boundingEllipse(vertices.toArray(new Vector2[0]));
					b.setMass(MassType.NORMAL);
					Vector2 c = b.getWorldCenter().copy();
					double w = ellipse.getHalfWidth();
					double h = ellipse.getHalfHeight();
					// setSelectedIndex can run itemStateChanged, which presets and rebuilds
					// vertices, so the ellipse points are written only after the call in order to
					// win.
					shapeCombo.setSelectedIndex(1);
					vertices.clear();
					vertices.add(c);
					vertices.add(c.sum(w, 0.0D));
					vertices.add(c.sum(0.0D, -h));
					gesturePoints.clear();
					resampledPoints.clear();
					return;
				}
				return;
			} else if (resampledPoints.size() == 3) {
				shapeType = 2;
				shapeCombo.setSelectedIndex(2);
				vertices.clear();
				vertices.addAll(resampledPoints);
			} else if (resampledPoints.size() <= 4) {
				shapeType = 0;
				vertices.clear();
				shapeCombo.setSelectedIndex(0);
				vertices.clear();
				vertices.addAll(resampledPoints);
			} else {
				shapeType = 0;
				shapeCombo.setSelectedIndex(0);
			}
		}
		// Both buffers are emptied so the next recognition starts from an empty gesture.
		gesturePoints.clear();
		resampledPoints.clear();
	}
}
