/*
 * Drives the brush, image body, controller, file and particle dialogs of one running frame, mostly
 * against one ball added to the world when the tests start. Each dialog is opened through later()
 * so its modal call runs on the event queue, found with shown(), edited through its components on
 * the event queue, closed by a button, and then the call is awaited. Tests that open a modal error
 * message press the button through later() and answer the message before continuing. Particle
 * tests fetch or create the world's particle system on the event queue.
 */
package org.dornenor.simphy.dialogs;

import static org.dornenor.simphy.dialogs.OpenDialogs.all;
import static org.dornenor.simphy.dialogs.OpenDialogs.answer;
import static org.dornenor.simphy.dialogs.OpenDialogs.button;
import static org.dornenor.simphy.dialogs.OpenDialogs.click;
import static org.dornenor.simphy.dialogs.OpenDialogs.later;
import static org.dornenor.simphy.dialogs.OpenDialogs.onEdt;
import static org.dornenor.simphy.dialogs.OpenDialogs.optionPane;
import static org.dornenor.simphy.dialogs.OpenDialogs.result;
import static org.dornenor.simphy.dialogs.OpenDialogs.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.JTextField;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.contour.ImageBodyDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.BodyControllerDialog;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.particle.ParticleEmitter;
import org.dyn4j.particle.ParticleGroupCreater;
import org.dyn4j.particle.ParticleSystem;
import org.dyn4j.particle.ParticleSystemDef;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * The brush, controller, file and particle dialogs of the running program: each is shown, edited
 * and applied, and the body, world or file list shows the change.
 */
class ToolDialogsUiJobTest {

	static SimphyFrame frame;
	/**
	 * Tests change this ball's fill, brush, controllers and particle emitters, and those changes
	 * carry over from one test to the next.
	 */
	static SimphyBody ball;

	@BeforeAll
	static void startProgram() throws Exception {
		frame = RunningProgram.start();
		ball = new SimphyBody();
		ball.setName("tool ball");
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		// the world is changed on the event queue, where the canvas draws it
		onEdt(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.simulation.getWorld().addBody(ball);
			}
		});
	}

	@Test
	void noFillChosenInTheBrushDialogIsSavedOnTheBody() throws Exception {
		// The body starts filled so that choosing no fill visibly changes it.
		ball.setFilled(true);
		CompletableFuture<Object> edit = later(() -> BrushDialog.editBrush(frame, ball));
		BrushDialog dialog = shown(BrushDialog.class, null);
		onEdt(() -> {
			for (JComboBox<?> box : all(dialog, JComboBox.class)) {
				// The fill combo is told apart from the others by its first item and by having
				// more than one item.
				if (box.getItemCount() > 1 && "Solid Color".equals(box.getItemAt(0)))
					box.setSelectedIndex(1); // "None"
			}
		});
		// click() waits on the event queue until the save has run, and the editing call then
		// returns.
		click(dialog, "save"); // a save with no brush chosen threw before
		result(edit);
		assertTrue(!ball.isFilled());
		// Choosing no fill must clear both the fill flag and the brush.
		assertNull(ball.getBrush());
	}

	@Test
	void imageBodyDialogTracesTheImageAndAddsItsBody(@TempDir Path dir) throws Exception {
		File png = dir.resolve("block.png").toFile();
		// A new ARGB image starts fully transparent, so the red 48 by 16 rectangle at (8, 8) is
		// the only opaque area.
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(8, 8, 48, 16);
		g.dispose();
		ImageIO.write(image, "png", png);
		// The texture is given the same 64 by 32 size as the image file.
		Brush brush = new Brush(new TextureRegion(new TextureResource(png, 64, 32)));
		brush.setName("block");
		// The brush registry is changed on the event queue like the rest of the interface state.
		onEdt(() -> BrushRegistry.addBrush(brush));
		// The count is taken before the dialog opens, so bodies left by other tests do not affect
		// the check.
		int bodies = frame.simulation.getWorld().getBodyCount();
		CompletableFuture<Object> add = later(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "addimagebody")));
		ImageBodyDialog dialog = shown(ImageBodyDialog.class, null);
		// Add is pressed on the event queue; the dialog is modal, so the command opened with
		// later() returns only after it closes.
		onEdt(() -> button(dialog, "add").doClick());
		result(add);
		RunningProgram.until(() -> frame.simulation.getWorld().getBodyCount() == bodies + 1, "the image body is added");
	}

	@Test
	void controllerMadeInTheControllerDialogIsAddedToTheBody() throws Exception {
		// By the check below, the dialog's first picker field holds the x expression of the
		// velocity controller.
		CompletableFuture<Object> add = later(() -> frame.sidePanel.addController(ball, VelocityController.class));
		BodyControllerDialog dialog = shown(BodyControllerDialog.class, null);
		onEdt(() -> all(dialog, PickerField.class).get(0).setText("2"));
		click(dialog, "apply");
		result(add);
		boolean added = false;
		// All of the ball's controllers are scanned, because controllers added by other tests may
		// also be attached; |= keeps any match found.
		for (AbstractBodyController c : frame.simulation.getControllers(ball))
			added |= c instanceof VelocityController && "2".equals(c.getxExpr());
		assertTrue(added);
	}

	@Test
	void controllerWithABrokenExpressionIsRefusedAndCancelAddsNothing() throws Exception {
		// This body is never added to the world, and the check at the end expects no controller
		// list for it at all.
		SimphyBody other = new SimphyBody();
		other.addFixture(Geometry.createSquare(1));
		CompletableFuture<Object> add = later(() -> frame.sidePanel.addController(other, VelocityController.class));
		BodyControllerDialog dialog = shown(BodyControllerDialog.class, null);
		// "2+" cannot be parsed, so apply shows a modal error and the dialog stays open.
		onEdt(() -> all(dialog, PickerField.class).get(0).setText("2+"));
		CompletableFuture<Object> apply = later(() -> button(dialog, "apply").doClick());
		assertEquals(JOptionPane.ERROR_MESSAGE, optionPane().getMessageType());
		answer(JOptionPane.OK_OPTION);
		result(apply);
		assertTrue(dialog.isShowing(), "the dialog stays open");
		click(dialog, "cancel");
		result(add);
		assertNull(frame.simulation.getControllers(other));
	}

	@Test
	void fileDialogAddsANewFileAndRefusesAReservedName() throws Exception {
		// The nano time makes the name unique, so it cannot clash with a file added by an earlier
		// run.
		String name = "notes-" + System.nanoTime() + ".txt";
		CompletableFuture<FileResource> edit = later(() -> FileEditDialog.showFileDialog(frame, null));
		FileEditDialog dialog = shown(FileEditDialog.class, null);
		JTextField nameField = all(dialog, JTextField.class).get(0);
		onEdt(() -> {
			// This name is refused with an error while the content stays typed, and only the name
			// is changed for the second try.
			nameField.setText("simulation.xml");
			all(dialog, RSyntaxTextArea.class).get(0).setText("g = 9.8");
		});
		CompletableFuture<Object> refused = later(() -> button(dialog, "add").doClick());
		assertEquals(JOptionPane.ERROR_MESSAGE, optionPane().getMessageType());
		answer(JOptionPane.OK_OPTION);
		result(refused);
		assertTrue(dialog.isShowing(), "a reserved name keeps the dialog open");
		onEdt(() -> nameField.setText(name));
		click(dialog, "add");
		// The dialog's call returns the added file, and the file manager then holds the typed
		// content under its name.
		FileResource file = result(edit);
		assertEquals(name, file.getName());
		assertEquals("g = 9.8", FilesManager.getFile(name).getFileContent());
	}

	@Test
	void fileDialogCancelledGivesNoFile() throws Exception {
		CompletableFuture<FileResource> edit = later(() -> FileEditDialog.showFileDialog(frame, null));
		click(shown(FileEditDialog.class, null), "cancel");
		// Cancel ends the dialog's call with null.
		assertNull(result(edit));
	}

	/** The dialog's number spinner with the given bounds. */
	static JSpinner spinner(java.awt.Container dialog, double min, double max) {
		// Spinners are told apart only by their bounds; only number models are checked, the bounds
		// are compared as exact doubles, and no match fails the test.
		for (JSpinner s : all(dialog, JSpinner.class)) {
			if (s.getModel() instanceof SpinnerNumberModel) {
				SpinnerNumberModel m = (SpinnerNumberModel) s.getModel();
				if (((Number) m.getMinimum()).doubleValue() == min && ((Number) m.getMaximum()).doubleValue() == max)
					return s;
			}
		}
		throw new AssertionError("no spinner " + min + ".." + max);
	}

	/**
	 * Reuses the world's particle system if it has one and creates one with default settings
	 * otherwise; tests call it on the event queue.
	 */
	static ParticleSystem particles() {
		ParticleSystem ps = frame.simulation.getWorld().getParticleSystemList();
		return ps != null ? ps : frame.simulation.getWorld().createParticleSystem(new ParticleSystemDef());
	}

	@Test
	void particleSystemDialogAppliesItsSettingsToTheSystem() throws Exception {
		// result(later(...)) runs the call on the event queue and waits up to 10 s for its value.
		ParticleSystem ps = result(later(() -> particles()));
		CompletableFuture<Object> edit = later(() -> EditParticleSystemDialog.showEditDialog(frame, ps));
		EditParticleSystemDialog dialog = shown(EditParticleSystemDialog.class, null);
		onEdt(() -> {
			spinner(dialog, 0.1, 5).setValue(0.5); // density
			spinner(dialog, 0, 20000).setValue(321); // most particles
		});
		click(dialog, "apply");
		result(edit);
		// The settings are stored as floats, so they are compared with float literals; 0.5 is
		// exact in both types.
		assertEquals(0.5f, ps.getParticleSystemDef().density);
		assertEquals(321, ps.getParticleSystemDef().maxCount);
	}

	@Test
	void particleSystemDialogOpensAgainAfterItsSmallestSettingsAreApplied() throws Exception {
		ParticleSystem ps = result(later(() -> particles()));
		CompletableFuture<Object> edit = later(() -> EditParticleSystemDialog.showEditDialog(frame, ps));
		EditParticleSystemDialog dialog = shown(EditParticleSystemDialog.class, null);
		onEdt(() -> {
			for (JSpinner s : all(dialog, JSpinner.class)) {
				Object min = ((SpinnerNumberModel) s.getModel()).getMinimum();
				// A minimum above 0 but below 0.05 picks out the spinners with tiny lower bounds
				// and skips those starting at 0.
				if (((Number) min).doubleValue() > 0 && ((Number) min).doubleValue() < 0.05)
					s.setValue(min); // radius and strengths at their lowest, 0.01
			}
		});
		click(dialog, "apply");
		result(edit);
		// Reopening after the lowest values were applied must bring the dialog up again; shown()
		// fails the test if it does not show within 10 s.
		edit = later(() -> EditParticleSystemDialog.showEditDialog(frame, ps));
		click(shown(EditParticleSystemDialog.class, null), "cancel");
		result(edit);
	}

	@Test
	void emitterDialogSetsTheEmitterAndCancelLeavesIt() throws Exception {
		// The emitter is created on the event queue and attached to the shared ball.
		ParticleEmitter emitter = result(later(() -> particles().createParticleEmitter(ball)));
		CompletableFuture<Object> edit = later(() -> EditParticleEmitterDialog.editEmitter(frame, emitter));
		EditParticleEmitterDialog dialog = shown(EditParticleEmitterDialog.class, null);
		onEdt(() -> {
			spinner(dialog, 1, 3000).setValue(37); // emit rate
			spinner(dialog, 0, 1000).setValue(2.5); // life time
		});
		click(dialog, "apply");
		result(edit);
		// Emit rate and life time are stored as floats, so 37 and 2.5 come back exactly.
		assertEquals(37f, emitter.getEmitRate());
		assertEquals(2.5f, emitter.getLifeTime());

		edit = later(() -> EditParticleEmitterDialog.editEmitter(frame, emitter));
		EditParticleEmitterDialog again = shown(EditParticleEmitterDialog.class, null);
		// The second edit is cancelled, so its rate of 5 must not reach the emitter.
		onEdt(() -> spinner(again, 1, 3000).setValue(5));
		click(again, "cancel");
		result(edit);
		assertEquals(37f, emitter.getEmitRate());
	}

	@Test
	void particleGroupDialogSetsTheGroupDefinition() throws Exception {
		ParticleGroupCreater group = result(later(() -> particles().createParticleGroup(ball, 0, 0)));
		CompletableFuture<Object> edit = later(() -> EditParticleGroupDialog.editGroup(frame, group));
		EditParticleGroupDialog dialog = shown(EditParticleGroupDialog.class, null);
		onEdt(() -> {
			spinner(dialog, 0, 5).setValue(1.25); // stride
			// The strength spinner is taken by its position, the second spinner in the dialog.
			all(dialog, JSpinner.class).get(1).setValue(2.5); // strength
		});
		click(dialog, "apply");
		result(edit);
		assertEquals(1.25f, group.getGroupDefinition().stride);
		assertEquals(2.5f, group.getGroupDefinition().strength);
		assertEquals(group.getGroupDefinition().lifetime, group.getLifeTime()); // the dialog has no lifetime field
	}

	@Test
	void anOffsetStepsAfterAutoAdjustInTheBrushDialog(@TempDir Path dir) throws Exception {
		File png = dir.resolve("tile.png").toFile();
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
		SimphyBody box = new SimphyBody();
		// This box is never added to the world; it only carries the brush the dialog edits.
		box.addFixture(Geometry.createSquare(1));
		box.setBrush(new Brush(new TextureRegion(new TextureResource(png, 64, 32))));
		CompletableFuture<Object> edit = later(() -> BrushDialog.editBrush(frame, box));
		BrushDialog dialog = shown(BrushDialog.class, null);
		// The button label is looked up from the message table, so it matches the text the dialog
		// shows.
		click(dialog, Messages.lookup("panel.brush.autoadjust"));
		JSpinner offsetX = all(dialog, JSpinner.class).stream()
				.filter(s -> Integer.valueOf(-64).equals(((SpinnerNumberModel) s.getModel()).getMinimum())).findFirst().get();
		// getNextValue returns the value plus the model's step, and the assertion expects that sum
		// to be 1 after auto adjust.
		onEdt(() -> offsetX.setValue(offsetX.getNextValue())); // as the spinner's up arrow does
		assertEquals(1, ((Number) offsetX.getValue()).intValue());
		// Cancel closes the dialog and lets the editing call return.
		click(dialog, "cancel");
		result(edit);
	}
}
