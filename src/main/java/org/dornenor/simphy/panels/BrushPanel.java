/*
 * Lets the user adjust how a body's brush texture is placed, scaled, repeated and animated, and
 * shows a live preview of the result. The constructor takes the body's brush through createCopy,
 * builds every control in buildLayout, creates a Timer that calls back into actionPerformed, then
 * calls setBrush to load the texture image and fit the spinner ranges to it. User input arrives
 * through the listener methods: stateChanged and itemStateChanged write control values into the
 * brush or the body, and mouse drags shift the brush translation. These handlers share the brush,
 * brushImage, body and zoomFactor fields. paintPreview reads that shared state on every repaint
 * and draws the checkerboard, the texture and the body outline, centred in the preview.
 */
package org.dornenor.simphy.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dyn4j.geometry.AABB;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.Shape2D.DrawMode;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.ShapeRenderer;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;
import org.dornenor.simphy.utilities.ImageUtilities;

/**
 * This panel allows user to change actual TEXTURE properties of a brush, without changing properties of it's template.
 * <p>
 * Thus using this dialog you can change the texture paramters such as, scaling offsetting and rotating the texture,
 * as well as associating the texture to a body.
 * 
 */
@SuppressWarnings("serial")
public class BrushPanel extends JPanel
		implements
		  ActionListener, ItemListener, MouseListener, MouseMotionListener, MouseWheelListener, ChangeListener {

	private JButton           browseButton;
	private JComboBox<String> brushCombo;
	private JComboBox<String> drawPatternCombo;
	private JSpinner          strokeWidthSpinner;
	private JPanel            adjustPanel;
	private JPanel            animationPanel;
	private JLabel            patternLabel;
	private JSlider           rotationSlider;
	private JSpinner          translationXSpinner;
	private JSpinner          scaleXSpinner;
	private JSpinner          translationYSpinner;
	private JSpinner          scaleYSpinner;

	private JCheckBox repeatCheckBox;
	private JButton   autoAdjustButton;

	private JCheckBox animatePlayCheckBox;
	private JSpinner  firstFrameSpinner;

	private JSpinner lastFrameSpinner;

	private JSpinner                   currentFrameSpinner;
	private JComboBox<String>          animModeCombo;
	private JSpinner                   intervalSpinner;
	/**
	 * Tiles the preview background. It stays null when the checkerboard resource cannot be loaded,
	 * and paintPreview then clears the area with clearRect instead.
	 */
	TexturePaint                       checkerboardPaint      = null;
	/**
	 * Decoded pixels of the current region's texture file. It is null when there is no texture or
	 * loading failed, and then paintPreview skips the texture and setBrush does not start the
	 * timer.
	 */
	private BufferedImage              brushImage             = null;
	/**
	 * Path of the file that brushImage was last read from. setBrush compares against it so that a
	 * brush using the same file does not decode the image again.
	 */
	private String                     imagePath              = null;

	/**
	 * Brush that the controls edit. After a brush combo change it holds whatever body.getBrush()
	 * returns, so it can be null.
	 */
	private Brush brush = null;

	public Brush getBrush() {
		return brush;
	}

	/**
	 * Sets the currently active {@link Brush} and updates the controls to match it.
	 * 
	 * @param value
	 */

	public void setBrush(Brush value) {
		// The tabs are shown only when there is a brush with a current region, because every tab
		// control edits region-dependent values.
		tabbedPane.setVisible((value != null) && (value.getCurrentRegion() != null));
		// On null the image, imagePath and spinner models are left as they are; only the brush is
		// cleared and the timer stopped, so a later non-null brush with the same file reuses the
		// decoded image.
		if (value == null) {
			this.brush = null;
			if (timer.isRunning()) {
				timer.stop();
			}
			return;
		}
		// The animation tab is attached only for a brush that has a regions array; a single-region
		// brush gets the adjust tab alone.
		if (value.getRegions() != null) {
			tabbedPane.add(Messages.lookup("panel.brush.animationTab"), animationPanel);
		}
		else {
			tabbedPane.remove(animationPanel);
		}

		// The old image is held so it can be flushed once a replacement has been read.
		BufferedImage previousImage = this.brushImage;
		String newImagePath = null;
		if ((value.getCurrentRegion() != null) && (value.getCurrentRegion().getTexture().getResourceFile() != null)) {
			newImagePath = value.getCurrentRegion().getTexture().getResourceFile().getPath();
		}

		// The file is read again only when the new path is non-null and differs from imagePath. A
		// null path leaves the previous image in place.
		if (!(newImagePath == null) && (!newImagePath.equals(imagePath))) {

			imagePath = newImagePath;
			try {
				// ImageIO.read returns null when no reader is registered for the format. In that
				// case the code falls back to the TGA or SVG loaders, chosen by a case-sensitive
				// check on how the path ends.
				brushImage = ImageIO.read(value.getCurrentRegion().getTexture().getResourceFile());
				if (brushImage == null) {
					if (imagePath.endsWith("tga")) {
						brushImage = ImageUtilities.loadTga(value.getCurrentRegion().getTexture().getResourceFile());
					}
					if (imagePath.endsWith("svg")) {
						brushImage = ImageUtilities.renderSvg(value.getCurrentRegion().getTexture().getResourceFile());
					}
				}
			}
			catch (IOException e) {
				// On a read error brushImage becomes null, so the panel keeps working without a
				// texture and the timer is not started below.
				e.printStackTrace();
				LoggingSetup.logError(e);
				this.brushImage = null;
			}
			// The previous image is flushed even when the new read failed, because brushImage no
			// longer refers to it.
			if (previousImage != null) {
				previousImage.flush();
			}
		}

		TextureRegion currentRegion = value.getCurrentRegion();
		if (currentRegion != null) {
			// Offsets may move the texture up to one full region size either way. For example, a
			// region 64 pixels wide gives a range of -64 to 64 in steps of 1.
			translationXSpinner.setModel(
					new SpinnerNumberModel(value.getTranslationX(), -currentRegion.getRegionWidth(),
							currentRegion.getRegionWidth(), 1));
			translationYSpinner.setModel(
					new SpinnerNumberModel(value.getTranslationY(), -currentRegion.getRegionHeight(),
							currentRegion.getRegionHeight(), 1));
			// The bounds widen to include the brush's current scale, because SpinnerNumberModel
			// rejects an initial value outside its range. A scale of 0.02 gives a minimum of 0.02;
			// a scale of 12 gives a maximum of 12.
			scaleXSpinner.setModel(new SpinnerNumberModel(value.getScaleX(), Math.min(0.1, value.getScaleX()),
					Math.max(10.0f, value.getScaleX()), 0.05));
			scaleYSpinner.setModel(new SpinnerNumberModel(value.getScaleY(), Math.min(0.1, value.getScaleY()),
					Math.max(10.0f, value.getScaleY()), 0.05));
			repeatCheckBox.setSelected(value.isRepeat());

			// A brush without a regions array counts as one frame, which pins all three frame
			// spinners to the range 0 to 0.
			int frameCount = (value.regions == null) ? 1 : value.regions.length;
			strokeWidthSpinner.setModel(new SpinnerNumberModel(body.getStrokeWidth(), 1.0, 10.0, 0.5));
			currentFrameSpinner.setModel(new SpinnerNumberModel(value.getCurrentFrame(), 0, frameCount - 1, 1));
			// Index 0 of getIndices is the first frame of the animation range and index 1 the
			// last.
			firstFrameSpinner.setModel(new SpinnerNumberModel(value.getIndices()[0], 0, frameCount - 1, 1));
			lastFrameSpinner.setModel(new SpinnerNumberModel(value.getIndices()[1], 0, frameCount - 1, 1));
			intervalSpinner.setValue(value.getAnimInterval());
		}

		// The field is assigned only after the controls are refreshed, and the timer starts only
		// when an image was decoded. Each timer tick repaints the preview, and paintPreview
		// advances the animation through brush.update.
		brush = value;
		if (brushImage != null) {
			timer.start();
		}
	}

	/**
	 * Copies translation and scale from the brush into the spinners on the event thread. Each
	 * setValue fires stateChanged, which writes the same numbers back into the brush. Scale is
	 * cast to double to match the Double-valued models.
	 */
	private void syncSpinnersWithBrush() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				translationXSpinner.setValue(brush.getTranslationX());
				translationYSpinner.setValue(brush.getTranslationY());
				scaleXSpinner.setValue((double) (brush.getScaleX()));
				scaleYSpinner.setValue((double) (brush.getScaleY()));
			}

		});
	}

	private Timer     timer;
	/**
	 * 50 ms between timer ticks gives about 20 repaints per second.
	 */
	private int       animationDelay = 50;         // 20FPS
	private Dimension previewSize;
	private JPanel    previewPanel;
	/**
	 * Fitted zoom, recomputed on every paint from the panel and body sizes and capped at 100
	 * before zoomFactor is applied. The preview label shows it as a percentage.
	 */
	private double    baseZoom       = 100;
	/**
	 * User zoom multiplier set by the mouse wheel and reset to 1 by auto-adjust. Drag distances
	 * are divided by it so that texture moves track the zoom.
	 */
	private double    zoomFactor     = 1.0;
	/**
	 * Last mouse position used as the origin for drag deltas. It is set on press and advanced by
	 * mouseDragged.
	 */
	private Point     dragAnchor     = null;
	private SimphyBody  body;
	private JTabbedPane tabbedPane;

	/**
	 * The body must be non-null because it is read immediately. The brush always ends up non-null
	 * here: either the result of createCopy or a new Brush built with a null argument.
	 */
	public BrushPanel(SimphyBody body) {
		if (body.getBrush() != null) {
			this.brush = body.getBrush().createCopy();
		}
		else {
			this.brush = new Brush(null);
		}

		this.body = body;

		previewSize = new Dimension(260, 180);

		// The preview keeps its default painting, then draws the brush and body over it through
		// paintPreview.
		previewPanel = new JPanel() {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				paintPreview((Graphics2D) g);
			}
		};
		previewPanel.setPreferredSize(previewSize);
		previewPanel.setMinimumSize(new Dimension(260, 160));
		previewPanel.setDoubleBuffered(true);
		// Mouse handling is registered on the preview only, so drags and wheel zoom work inside
		// the preview area alone.
		previewPanel.addMouseListener(this);
		previewPanel.addMouseMotionListener(this);
		previewPanel.addMouseWheelListener(this);

		// The image may be null. In that case checkerboardPaint stays null.
		BufferedImage checkerboard = ImageUtilities.loadImageQuietly("/org/dornenor/simphy/resources/checkerboard.png");
		if (checkerboard != null) {
			// The anchor rectangle matches the image size, so the checkerboard tiles at its native
			// resolution from the panel origin.
			checkerboardPaint = new TexturePaint(checkerboard,
					new Rectangle2D.Double(0, 0, checkerboard.getWidth(), checkerboard.getHeight()));
		}

		// The order matters. buildLayout creates the spinners and tabbedPane that setBrush reads,
		// and the timer must exist before setBrush, which may start it.
		buildLayout();

		timer = new Timer(animationDelay, this);
		// imagePath is still null at this point, so this first call always reads the texture file
		// when the brush has one.
		setBrush(brush);
	}

	private void buildLayout() { // This external layout manager manages the panels within this panel
		/* Outline */
		JLabel lblDrawingOutline = new JLabel(Messages.lookup("panel.brush.outline"));

		patternLabel = new JLabel(Messages.lookup("panel.brush.pattern"));

		// Combo entries are DrawMode constant names, so itemStateChanged and paintPreview can turn
		// the selection back into a DrawMode with valueOf.
		drawPatternCombo = new JComboBox<String>();
		drawPatternCombo.addItemListener(this);
		String[] drawPatterns = { DrawMode.SOLID.name(), DrawMode.DOTTED.name(), DrawMode.DASHED.name(),
		  DrawMode.DASH_DOT.name() };
		drawPatternCombo.setModel(new DefaultComboBoxModel<String>(drawPatterns));

		JLabel lblOutlineWidth = new JLabel(Messages.lookup("panel.brush.borderWidth"));

		// Selecting by ordinal works only while these four names are the first four DrawMode
		// constants, in declaration order. Because the listener is already attached, a selection
		// other than the first entry passes through itemStateChanged and writes the same pattern
		// back to the body.
		drawPatternCombo.setSelectedIndex(body.getDrawPattern().ordinal());

		strokeWidthSpinner = new JSpinner();
		strokeWidthSpinner.setModel(new SpinnerNumberModel(body.getStrokeWidth(), 1.0, 10.0, 0.5));

		/* Brush */
		brushCombo = new JComboBox<String>();
		// The brush combo is filled before its item listener is added near the end of buildLayout,
		// so this initial selection does not replace the body's brush.
		populateBrushChoices();

		browseButton = new JButton();
		browseButton.setEnabled(false);

		/* Adjust tab */
		autoAdjustButton = new JButton();

		adjustPanel = new JPanel();
		JLabel scaleXLabel = new JLabel();
		JLabel scaleYLabel = new JLabel();
		JLabel offsetXLabel = new JLabel();
		JLabel offsetYLabel = new JLabel();
		JLabel rotationLabel = new JLabel();
		JLabel repeatLabel = new JLabel();
		scaleXSpinner = new JSpinner();
		// These are placeholder models. setBrush replaces them with ranges taken from the brush
		// whenever it has a current region.
		scaleXSpinner.setModel(new SpinnerNumberModel(1.0, 0.01, 10.0, 0.005));
		scaleYSpinner = new JSpinner();
		scaleYSpinner.setModel(new SpinnerNumberModel(1.0, 0.01, 10.0, 0.005));
		translationXSpinner = new JSpinner();
		translationXSpinner.setModel(new SpinnerNumberModel(0, (-100), 100, 1));
		translationYSpinner = new JSpinner();
		translationYSpinner.setModel(new SpinnerNumberModel(0, (-100), 100, 1));
		// The arguments give a range of 0 to 360 with an initial value of 1. stateChanged passes
		// the value to the brush as the rotation.
		rotationSlider = new JSlider(JSlider.HORIZONTAL, 0, 360, 1);
		repeatCheckBox = new JCheckBox();

		browseButton.setText(Messages.lookup("button.browse"));
		autoAdjustButton.setText(Messages.lookup("panel.brush.autoadjust"));

		scaleXLabel.setText(Messages.lookup("panel.brush.scalex"));
		scaleYLabel.setText(Messages.lookup("panel.brush.scaley"));
		offsetXLabel.setText(Messages.lookup("panel.brush.offsetx"));
		offsetYLabel.setText(Messages.lookup("panel.brush.offsety"));
		rotationLabel.setText(Messages.lookup("panel.brush.rotation"));

		rotationLabel.setText(Messages.lookup("panel.brush.rotation"));
		repeatLabel.setText(Messages.lookup("panel.brush.repeat"));

		rotationSlider.setPreferredSize(autoAdjustButton.getPreferredSize());

		/* Animation options */
		animationPanel = new JPanel();
		JLabel animatePlayLabel = new JLabel(Messages.lookup("panel.brush.animatePlay"));
		JLabel currentFrameLabel = new JLabel(Messages.lookup("panel.brush.currFrame"));
		JLabel animModeLabel = new JLabel(Messages.lookup("panel.brush.animMode"));
		JLabel animIntervalLabel = new JLabel(Messages.lookup("panel.brush.animInterval"));
		JLabel firstFrameLabel = new JLabel(Messages.lookup("panel.brush.firstFrame"));
		JLabel lastFrameLabel = new JLabel(Messages.lookup("panel.brush.lastFrame"));
		animatePlayCheckBox = new JCheckBox();
		animatePlayCheckBox.setBorder(null);

		// Frame spinners start at the range 0 to 0 until setBrush supplies the real frame count.
		firstFrameSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
		lastFrameSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
		currentFrameSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));

		animModeCombo = new JComboBox<String>();
		// The action listener only repaints the preview. The anim mode itself is written by the
		// item listener added at the end of buildLayout.
		animModeCombo.addActionListener(this);
		animModeCombo.addItem(Messages.lookup("dialog.widget.slider.animmode0"));
		animModeCombo.addItem("⇔ " + Messages.lookup("dialog.widget.slider.animmode1"));
		animModeCombo.addItem("⇒ " + Messages.lookup("dialog.widget.slider.animmode2"));
		animModeCombo.addItem("⇐ " + Messages.lookup("dialog.widget.slider.animmode3"));
		animModeCombo.addItem("⇒ " + Messages.lookup("dialog.widget.slider.animmode4"));
		animModeCombo.addItem(" ... " + Messages.lookup("dialog.widget.slider.animmode5"));
		// The combo index is the value passed to brush.setAnimMode, so the item order here is the
		// mode numbering. The brush is always non-null during construction, so this selects the
		// brush's mode, and no item listener is attached yet to echo it back.
		animModeCombo.setSelectedIndex(brush != null ? brush.getAnimMode() : (body.isFilled() ? 1 : 0));
		// The default interval is 100, with a range of 5 to 1000 in steps of 5. setBrush
		// overwrites the value from the brush.
		intervalSpinner = new JSpinner(new SpinnerNumberModel(100, 5, 1000, 5));

		GroupLayout animCardLayout = new GroupLayout(animationPanel);
		animationPanel.setLayout(animCardLayout);

		// This overrides the preferred size set earlier from the auto-adjust button with the anim
		// mode combo's size.
		rotationSlider.setPreferredSize(animModeCombo.getPreferredSize());

		JLabel spacerLabel = new JLabel();
		GroupLayout adjustCardLayout = new GroupLayout(adjustPanel);
		adjustCardLayout.setAutoCreateGaps(true);
		adjustCardLayout.setAutoCreateContainerGaps(true);

		adjustPanel.setLayout(adjustCardLayout);

		// The adjust tab has a label column and a field column separated by a stretchable gap. The
		// field column is not resizable (false), so the fields keep their preferred widths.
		adjustCardLayout.setHorizontalGroup(adjustCardLayout.createParallelGroup(Alignment.LEADING).addGroup(

		  adjustCardLayout.createSequentialGroup()
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.LEADING)
		      .addComponent(offsetYLabel)
		      .addComponent(scaleXLabel)
		      .addComponent(scaleYLabel)
		      .addComponent(offsetXLabel)
		      .addComponent(repeatLabel)
		      .addComponent(spacerLabel))
		    .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.LEADING, false)
		      .addComponent(translationYSpinner)
		      .addComponent(translationXSpinner)
		      .addComponent(scaleYSpinner)
		      .addComponent(scaleXSpinner)
		      .addComponent(repeatCheckBox)
		      .addComponent(autoAdjustButton))));

		// Each label and its control sit on one baseline row. The auto-adjust button shares the
		// last row with an empty spacer label.
		adjustCardLayout.setVerticalGroup(adjustCardLayout.createParallelGroup(Alignment.LEADING).addGroup(
		  adjustCardLayout.createSequentialGroup()
		    .addContainerGap()
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(scaleXLabel)
		      .addComponent(scaleXSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
		        GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(scaleYLabel)
		      .addComponent(scaleYSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
		        GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(offsetXLabel)
		      .addComponent(translationXSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
		        GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(offsetYLabel)
		      .addComponent(translationYSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
		        GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(repeatLabel)
		      .addComponent(repeatCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
		        GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(adjustCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(spacerLabel)
		      .addComponent(autoAdjustButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.PREFERRED_SIZE))));

		animCardLayout.setAutoCreateGaps(true);
		animCardLayout.setAutoCreateContainerGaps(true);

		// The animation tab uses the same two-column arrangement as the adjust tab.
		animCardLayout.setHorizontalGroup(
		  animCardLayout.createParallelGroup()
		    .addGroup(animCardLayout.createSequentialGroup()
		      .addGroup(animCardLayout.createParallelGroup(Alignment.LEADING)
		        .addComponent(animatePlayLabel)
		        .addComponent(currentFrameLabel)
		        .addComponent(firstFrameLabel)
		        .addComponent(lastFrameLabel)
		        .addComponent(animIntervalLabel)
		        .addComponent(animModeLabel))
		      .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		      .addGroup(animCardLayout.createParallelGroup(Alignment.LEADING, false)
		        .addComponent(animatePlayCheckBox)
		        .addComponent(currentFrameSpinner)
		        .addComponent(firstFrameSpinner)
		        .addComponent(lastFrameSpinner)
		        .addComponent(animModeCombo)
		        .addComponent(intervalSpinner))));

		animCardLayout.setVerticalGroup(animCardLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
		  .addGroup(animCardLayout.createSequentialGroup()
		    .addContainerGap()
		    .addGroup(animCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(animatePlayLabel)
		      .addComponent(animatePlayCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(animCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(currentFrameLabel)
		      .addComponent(currentFrameSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(animCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(firstFrameLabel)
		      .addComponent(firstFrameSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(animCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(lastFrameLabel)
		      .addComponent(lastFrameSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(animCardLayout.createParallelGroup(Alignment.LEADING)
		      .addComponent(animIntervalLabel)
		      .addComponent(intervalSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(animCardLayout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(animModeLabel)
		      .addComponent(animModeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));

		/* Tabbed panels */
		tabbedPane = new JTabbedPane();
		// Both tabs are added up front. setBrush later removes or re-adds the animation tab
		// depending on whether the brush has regions.
		tabbedPane.addTab(Messages.lookup("panel.brush.adjusttextureTab"), adjustPanel);
		tabbedPane.addTab(Messages.lookup("panel.brush.animationTab"), animationPanel);

		/* Outer panel */

		JPanel container = new JPanel();
		container.setLayout(new BorderLayout());
		container.add(previewPanel);
		// The preview sits in a bordered container that fills the space left below the tabs.
		container.setBorder(BorderFactory.createTitledBorder("Preview"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the outline rows, tabs and preview all span the full width, and the brush
		// combo stretches to fill its row.
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
		  .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
		    .addContainerGap()
		    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
		      .addComponent(container, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		      .addComponent(tabbedPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		      .addGroup(Alignment.LEADING, layout.createSequentialGroup()
		        .addGroup(layout.createParallelGroup(Alignment.LEADING)
		          .addComponent(lblDrawingOutline)
		          .addComponent(lblOutlineWidth)
		          .addComponent(patternLabel))
		        .addGap(18, 18, 18)
		        .addGroup(layout.createParallelGroup(Alignment.LEADING)
		          .addComponent(drawPatternCombo)
		          .addComponent(strokeWidthSpinner)
		          .addComponent(brushCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
		    .addContainerGap()));

		// Vertically the order is pattern, stroke width, brush combo, then the tabs at preferred
		// height, and finally the preview, whose Short.MAX_VALUE maximum lets it take any extra
		// height.
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
		  .addGroup(layout.createSequentialGroup()
		    .addContainerGap()

		    .addGroup(
		      layout.createParallelGroup(Alignment.BASELINE)
		        .addComponent(lblDrawingOutline)
		        .addComponent(drawPatternCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(lblOutlineWidth)
		      .addComponent(strokeWidthSpinner, GroupLayout.PREFERRED_SIZE,
		        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
		      .addComponent(patternLabel)
		      .addComponent(brushCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		    .addPreferredGap(ComponentPlacement.UNRELATED)
		    .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		    .addPreferredGap(ComponentPlacement.RELATED)
		    .addComponent(container, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		    .addContainerGap()));

		/* Add listeners */
		browseButton.addActionListener(this);
		// Listeners are attached only after every control has its initial model, so building the
		// layout does not push placeholder values into the brush.
		autoAdjustButton.addActionListener(this);
		rotationSlider.addChangeListener(this);
		strokeWidthSpinner.addChangeListener(this);
		translationYSpinner.addChangeListener(this);
		translationXSpinner.addChangeListener(this);
		scaleYSpinner.addChangeListener(this);
		scaleXSpinner.addChangeListener(this);
		repeatCheckBox.addChangeListener(this);
		
		brushCombo.addItemListener(this);
		
		animatePlayCheckBox.addChangeListener(this);
		firstFrameSpinner.addChangeListener(this);
		lastFrameSpinner.addChangeListener(this);
		currentFrameSpinner.addChangeListener(this);
		strokeWidthSpinner.addChangeListener(this);
		animModeCombo.addItemListener(this);
		intervalSpinner.addChangeListener(this);
		browseButton.setPreferredSize(animModeCombo.getPreferredSize());
	}

	/**
	 * The handler reads each combo's current selection rather than the event's item, so the
	 * deselect and select events of one change give the same result.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == brushCombo) {
			int idx = brushCombo.getSelectedIndex();
			// Index 0 is the solid colour entry and index 1 the empty one; both clear the body's
			// brush and differ only in the filled flag. Higher indices name registry brushes,
			// following the order populateBrushChoices uses.
			if(idx == 0){
				body.setFilled(true);
				body.setBrush(null);
			}  else if(idx == 1){
				body.setFilled(false);
				body.setBrush(null);
			}else {
				String item = brushCombo.getItemAt(idx);
				body.setBrush(BrushRegistry.findBrush(item).createCopy());
			}

			// The panel then edits whatever the body now holds, and setBrush refits the controls
			// and tabs to it.
			brush = body.getBrush();
			setBrush(brush); // update the controls for the new brush
			
			// resize the enclosing window to fit the changed controls
			ComponentUtilities.findParentWindow(this).pack();
			ComponentUtilities.findParentWindow(this).setLocationRelativeTo(null);
			
		}  else if (e.getSource() == animModeCombo) {
			// The selected index is used directly as the anim mode number.
			brush.setAnimMode(animModeCombo.getSelectedIndex());
		} else if(e.getSource() == brushCombo){
			brushCombo.getSelectedIndex();
			body.setDrawPattern(DrawMode.valueOf(brushCombo.getSelectedItem()+""));
			
		} else if(e.getSource() == drawPatternCombo){
			drawPatternCombo.getSelectedIndex();
			// The selected name is mapped back to its DrawMode constant and applied to the body's
			// outline.
			body.setDrawPattern(DrawMode.valueOf(drawPatternCombo.getSelectedItem()+""));
			
		}
		previewPanel.repaint();
	}

	/**
	 * Releases image memory and stops the repaint timer. Call it once the panel is no longer
	 * shown.
	 */
	public void releaseResources() {
		if (brushImage != null) {
			brushImage.flush();
		}
		checkerboardPaint.getImage().flush();
		timer.stop();
		previewPanel.getGraphics().dispose();
	}

	/**
	 * Called by the {@link Timer} to repaint the preview, and also by the
	 * buttons and combo box of this panel.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Timer ticks repaint the preview so that paintPreview can advance animated frames.
		if (e.getSource() == timer) {
			previewPanel.validate();
			previewPanel.repaint();
		}
		else if (e.getSource() == autoAdjustButton) {
			if (brush != null) {
				// The brush is reset and the spinners zeroed before fitting. Each setValue fires
				// stateChanged, which writes the same value back into the brush.
				brush.reset();
				translationXSpinner.setValue(0);
				translationYSpinner.setValue(0);
				scaleXSpinner.setValue(1.0);
				scaleYSpinner.setValue(1.0);
				// A body without fixtures has nothing to measure, so only the reset is applied.
				if (body == null || body.getFixtureCount() == 0) {
					return;
				}
				double regionWidth = brush.getCurrentRegion().getRegionWidth(),
						ogAngle = body.getTransform().getRotationAngle();
				// The body is rotated to angle zero so the AABB measures its unrotated width and
				// height, then rotated back by the same angle. Any other code reading the body in
				// between sees it unrotated.
				body.rotate(-ogAngle);
				AABB aabb = body.createAABB();
				double w = aabb.getWidth();
				// The scale makes one region span the body. For a body 2 units wide and a region
				// 100 pixels wide, scaleX becomes 2 × METER_TO_PIXEL / 100.
				brush.setScaleX((float) (RenderUtilities.METER_TO_PIXEL * w / regionWidth));
				double regionHeight = brush.getCurrentRegion().getRegionHeight();
				double h = aabb.getHeight();
				brush.setScaleY((float) (RenderUtilities.METER_TO_PIXEL * h / regionHeight));
				body.rotate(ogAngle);
				translationXSpinner.setValue(0);
				translationYSpinner.setValue(0);
				// The spinners are refreshed from the computed scales, and zoomFactor is reset so
				// the fitted result shows at base zoom.
				scaleXSpinner.setValue((double) (brush.getScaleX()));
				scaleYSpinner.setValue((double) (brush.getScaleY()));
				zoomFactor = 1.0;
			}

		}
		previewPanel.repaint();

	}

	/**
	 * Paints the Preview panel.
	 * 
	 * @param g
	 */

	public void paintPreview(Graphics2D g) {

		/* Checker board */
		int previewPanelWidth = previewPanel.getWidth();
		int previewPanelHeight = previewPanel.getHeight();
		Paint oldPaint = g.getPaint();
		// The previous paint is restored after the checkerboard fill so the texture and outline
		// are drawn with the caller's paint.
		if (checkerboardPaint != null) {
			g.setPaint(checkerboardPaint);
			g.fillRect(0, 0, previewPanelWidth, previewPanelHeight);
			g.setPaint(oldPaint);
		}
		else {
			g.clearRect(0, 0, previewPanelWidth, previewPanelHeight);
		}

		// The result divides the panel's width-to-height ratio by the body's. Above 1 the panel is
		// relatively wider, so height limits the fit. For a 260×180 panel and a 2×1 body, the
		// ratio is about 0.72, so the else branch runs, baseZoom = 0.95 × 260 / 2 = 123.5, and the
		// cap below lowers it to 100.
		AABB aabb = body.createAABB();
		double aspectRatio = (((double) previewPanelWidth) / (double) previewPanelHeight)
		  / ((aabb.getWidth()) / (aabb.getHeight()));
		double bodyWidth = 0;
		double bodyHeight = 0;
		if (aspectRatio > 1) {
			bodyWidth = aabb.getWidth() * aspectRatio * 1.00;
			bodyHeight = (aabb.getHeight());
			baseZoom = 0.95 * previewPanelHeight / bodyHeight;
		}
		else {

			bodyWidth = (aabb.getWidth());
			bodyHeight = (aabb.getHeight() / aspectRatio) * 1.00;
			baseZoom = 0.95 * previewPanelWidth / bodyWidth;
		}
		if (baseZoom > 100) {
			baseZoom = 100;
		}
		// The user's wheel zoom is applied after the cap, so it can take the preview past 100%.
		baseZoom *= zoomFactor;
		// apply padding
		bodyWidth = bodyWidth * 1.03;
		bodyHeight = bodyHeight * 1.03;

		// The origin moves to the panel centre. The texture and body are drawn around it, and the
		// tiling loops measure panel edges as ± half the width and height.
		g.translate(previewPanelWidth / 2, previewPanelHeight / 2);

		// The texture is drawn only when there is both a brush and a decoded image. update is
		// called before getCurrentRegion, so the region drawn is the one current after the update.
		if (brush != null && brushImage != null) { // If a brush is present:
			brush.update();
			TextureRegion texture = brush.getCurrentRegion();
			// w and h are screen pixels per texture pixel. Translation y is negated because screen
			// y grows downward.
			double w = (brush.getScaleX()) * baseZoom / 100;
			double h = (brush.getScaleY()) * baseZoom / 100;
			double tx = brush.getTranslationX();
			double ty = -brush.getTranslationY();
			// The region is centred on the origin and shifted by the translation. With a region
			// 100 pixels wide, scaleX 1, baseZoom 100 and tx 10: w = 1, x1 = -(−10 + 50) = −40 and
			// x2 = 60.
			int x1 = -(int) (w * (-tx + (texture.getRegionWidth() / 2)));
			int y1 = -(int) (h * (-ty + (texture.getRegionHeight() / 2)));
			int x2 = x1 + (int) (w * texture.getRegionWidth()), y2 = y1 + (int) (h * texture.getRegionHeight());
			// Without repeat, one copy of the source region is stretched onto the destination
			// rectangle.
			if (!brush.isRepeat()) {
				g.drawImage(brushImage, x1, y1, x2, y2, texture.getSourceX1(), texture.getSourceY1(),
				  texture.getSourceX2(), texture.getSourceY2(), null, null);
			}
			else {
				// dx and dy are the tile size in pixels. The zero check matters because a zero
				// step would never advance the loops.
				int dx = x2 - x1, dy = y2 - y1;
				// draw regular pattern over covered area
				if (dx != 0 && dy != 0) {
					// Columns run from the base tile to the right edge. In each column, rows are
					// drawn downward and then upward from y1, each loop going one tile past the
					// edge so partial tiles cover the border.
					for (int x = x1; x < previewPanelWidth / 2; x += dx) {
						for (int y = y1; y < previewPanelHeight / 2 + dy; y += dy) {
							g.drawImage(brushImage, x, y, x + dx, y + dy, texture.getSourceX1(), texture.getSourceY1(),
							  texture.getSourceX2(), texture.getSourceY2(), null, null);
						}
						for (int y = y1; y > -previewPanelHeight / 2 - dy; y -= dy) {
							g.drawImage(brushImage, x, y, x + dx, y + dy, texture.getSourceX1(), texture.getSourceY1(),
							  texture.getSourceX2(), texture.getSourceY2(), null, null);
						}
					}
					// The same pass fills the columns to the left of the base tile, starting one
					// tile left of x1.
					for (int x = x1 - dx; x > -previewPanelWidth / 2 - dx; x -= dx) {
						for (int y = y1; y < previewPanelHeight / 2 + dy; y += dy) {
							g.drawImage(brushImage, x, y, x + dx, y + dy, texture.getSourceX1(), texture.getSourceY1(),
							  texture.getSourceX2(), texture.getSourceY2(), null, null);
						}
						for (int y = y1; y > -previewPanelHeight / 2 - dy; y -= dy) {
							g.drawImage(brushImage, x, y, x + dx, y + dy, texture.getSourceX1(), texture.getSourceY1(),
							  texture.getSourceX2(), texture.getSourceY2(), null, null);
						}
					}
				} // check for valid size

				// The base tile is drawn last, with blue as the background colour for its
				// transparent pixels, so it stands out from the repeated copies.
				g.drawImage(brushImage, x1, y1, x2, y2, texture.getSourceX1(), texture.getSourceY1(),
				  texture.getSourceX2(), texture.getSourceY2(), Color.blue, null);
			}

			Color color = body.getFillColor().toAWTColor();
			Color shadowColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 70);
		}

		// The y axis is flipped so drawBody's y-up coordinates appear the right way up. It is
		// flipped back before the text so the label is not mirrored.
		g.scale(1.0, -1.0);

		// Stroke width and dash pattern come from the controls, not the body, and the fill flag
		// passed is true only when no texture image is loaded.
		ShapeRenderer.drawBody(g, body, ((Number) strokeWidthSpinner.getValue()).floatValue(),
		  DrawMode.valueOf(drawPatternCombo.getSelectedItem() + "").getDashedArray(), baseZoom,
		  brushImage == null ? true : false, true, false);
		g.scale(1.0, -1.0);

		// The label shows the zoom after the wheel factor is applied, rounded, at the bottom-left
		// of the preview.
		g.drawString("zoom = " + Math.round(baseZoom) + "%", (-previewPanelWidth / 2) + 10,
		  (previewPanelHeight / 2) - 2);
	}

	/**
	 * During any state change event, this method is called, and it sets the
	 * angle, repeat, scale and translation to brush based on the GUI.
	 * 
	 * @param e
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// The repaint happens before the null check. With no brush, no control value reaches the
		// brush or the body, including the stroke width.
		previewPanel.repaint();

		/* If brush is not initialized. */
		if (brush == null) {
			return;
		}
		if (e.getSource() == rotationSlider) {
			brush.setRotation(rotationSlider.getValue());
		}
		else if (e.getSource() == repeatCheckBox) {
			brush.setRepeat(repeatCheckBox.isSelected());
		}
		else if (e.getSource() == scaleYSpinner) {
			brush.setScaleY(((Number) scaleYSpinner.getValue()).floatValue());
		}
		else if (e.getSource() == scaleXSpinner) {
			brush.setScaleX(((Number) scaleXSpinner.getValue()).floatValue());
		}
		else if (e.getSource() == translationYSpinner) {
			// Translations are truncated to int before being stored.
			brush.setTranslationY(((Number) translationYSpinner.getValue()).intValue());
		}
		else if (e.getSource() == translationXSpinner) {
			brush.setTranslationX(((Number) translationXSpinner.getValue()).intValue());
		}
		else if (e.getSource() == intervalSpinner) {
			brush.setAnimInterval(((Number) intervalSpinner.getValue()).intValue());
		}
		else if (e.getSource() == currentFrameSpinner) {
			brush.setCurrentFrame(((Number) currentFrameSpinner.getValue()).intValue());
		}
		else if (e.getSource() == firstFrameSpinner) {
			// Keeps first ≤ last by raising the last frame to match. For example, first 5 with
			// last 3 sets last to 5 and indices (5, 5). That setValue fires another change for the
			// last spinner, which then finds the pair already ordered.
			int s = ((Number) firstFrameSpinner.getValue()).intValue();
			int end = ((Number) lastFrameSpinner.getValue()).intValue();
			if (end < s) {
				end = s;
				lastFrameSpinner.setValue(end);
			}
			brush.setIndices(s, end);
			// The current-frame spinner is limited to the new range. This relies on setIndices
			// leaving the brush's current frame inside s..end, because SpinnerNumberModel rejects
			// an initial value outside its bounds.
			currentFrameSpinner.setModel(new SpinnerNumberModel(brush.getCurrentFrame(), s, end, 1));
		}
		else if (e.getSource() == lastFrameSpinner) {
			// Mirror of the case above: lowering the last frame below the first pulls the first
			// frame down to match.
			int s = ((Number) firstFrameSpinner.getValue()).intValue();
			int end = ((Number) lastFrameSpinner.getValue()).intValue();
			if (s > end) {
				s = end;
				firstFrameSpinner.setValue(s);
			}
			brush.setIndices(s, end);
			currentFrameSpinner.setModel(new SpinnerNumberModel(brush.getCurrentFrame(), s, end, 1));
		}
		else if (e.getSource() == animatePlayCheckBox) {
			brush.setAnimateOnlyOnPlay(animatePlayCheckBox.isSelected());
		} else if (e.getSource() == strokeWidthSpinner) {
			double sw = (double) ((Number)strokeWidthSpinner.getValue()).doubleValue();
			body.setStrokeWidth(sw);
		}
		
		previewPanel.revalidate();
	}

	/**
	 * Populates the brush combo box and selects the entry matching the
	 * current brush.
	 */

	public void populateBrushChoices() {
		// Two fixed entries come first, then one per registry brush in iteration order.
		// itemStateChanged relies on index 2 onward matching that order.
		String items[] = new String[BrushRegistry.getBrushes().size() + 2];

		items[0] = "Solid Color";
		items[1] = "None";
		int i = 2;

		String oldName = (brush != null) ? brush.getName() : null;
		// The default is the first entry for a filled body and the second otherwise. A registry
		// brush whose name equals the current brush's name overrides it, and with duplicate names
		// the last match wins. For a registry of Wood and Stone with the brush named Stone, the
		// items are the two fixed entries, Wood, Stone, and the index is 3.
		int j = body.isFilled() ? 0 : 1;
		for (Brush b : BrushRegistry.getBrushes()) {
			items[i] = b.getName();
			// find selected index
			if (b.getName().equals(oldName)) {
				j = i;
			}
			i++;
		}
		// Once the item listener is attached, these calls also trigger itemStateChanged, which
		// replaces the body's brush.
		brushCombo.setModel(new DefaultComboBoxModel<String>(items));
		brushCombo.setSelectedIndex(j);

	}

	/**
	 * Zooms onto Preview panel by wheel scroll.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Each scroll event applies the factor twice: positive units multiply zoomFactor by about
		// 1.1025, and negative units divide by the same. No repaint is requested here, so the
		// change shows at the next timer tick or other repaint.
		if (this.brush == null) {
			return;
		}
		// zoom in or out by a fixed factor
		if (e.getUnitsToScroll() > 0) {
			zoomFactor *= 1.05f;
			zoomFactor *= 1.05f;
		}
		else {
			zoomFactor *= 1.0f / 1.05f;
			zoomFactor *= 1.0f / 1.05f;
		}

	}

	/**
	 * Moves the brush texture by pressing the mouse and dragging in the Preview panel.
	 * 
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		if (this.brush == null) {
			return; // no brush is focused, nothing is set to undergo any change
		}
		Point current = e.getPoint();
		if (dragAnchor == null) {

			dragAnchor.setLocation(current);
		}

		// Pixel movement is divided by zoomFactor and truncated. At zoomFactor 2, a 1-pixel move
		// gives 0.
		int dx = (int) ((current.x - dragAnchor.x) / zoomFactor);
		int dy = (int) ((current.y - dragAnchor.y) / zoomFactor);
		// A move smaller than one unit returns without touching the anchor, so small moves add up
		// until they reach one whole unit.
		if (dx == 0 && dy == 0) {
			return; // if no change made, make no change...
		}
		if (dx == 0) {
			dragAnchor.setLocation(dragAnchor.x, current.y);
		}
		else if (dy == 0) {
			dragAnchor.setLocation(current.x, dragAnchor.y);
		}
		else {
			dragAnchor.setLocation(current);
		}

		// Screen y grows downward, so dy is subtracted to make the texture follow the pointer,
		// matching the negated translationY in paintPreview.
		brush.setTranslation(brush.getTranslationX() + dx, brush.getTranslationY() - dy);
		// The spinners are updated later on the event thread, and their change events store the
		// same values back.
		syncSpinnersWithBrush();
		dragAnchor = current;
	}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// The drag origin is the press point, so the first drag event measures from where the
		// button went down.
		dragAnchor = e.getPoint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

}
