/*
 * Drives the running program's world, preferences, fields, emitter and body-edit dialogs from the
 * test thread as a user would, then checks the values those dialogs write into the world, its
 * bodies and AppSettings. Every test shares the one frame started before the first test, so
 * bodies, fields and settings left by one test are still there for the next, and a test that
 * changes a global setting puts it back. Each test follows the same order: start a command or
 * dialog through later, find the pane or dialog it shows, change its controls inside onEdt, answer
 * or click it, then wait on the returned future with result before asserting.
 */
package org.dornenor.simphy.panels;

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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.dialogs.BodyEditDialog;
import org.dornenor.simphy.dialogs.EditParticleEmitterDialog;
import org.dornenor.simphy.dialogs.FieldDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;
import org.dyn4j.particle.ParticleEmitter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The world, preferences and fields panels and the side tree of the running program, each shown
 * as the program shows it, edited and accepted.
 */
class PanelsUiJobTest {

	/**
	 * Set once by startProgram and shared by every test, which all add bodies to and change
	 * settings of this same running program.
	 */
	static SimphyFrame frame;

	@BeforeAll
	static void startProgram() throws Exception {
		frame = RunningProgram.start();
	}

	/**
	 * Sends an action event carrying the given command id to the frame, as a menu or toolbar
	 * choice does. The work goes through later, so the caller gets a future back and can answer
	 * the dialog the command opens; waiting on that future with result then tells when the command
	 * has finished.
	 */
	static CompletableFuture<Object> command(String id) {
		return later(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, id)));
	}

	@Test
	void worldPanelRenamesTheWorldAndRefusesAFrequencyUnder30() throws Exception {
		// Gives the world a known name so that its name field can be picked out below by the text
		// it shows.
		frame.simulation.getWorld().setUserData("world");
		CompletableFuture<Object> edit = command("editworld_pop");
		JOptionPane pane = optionPane();
		WorldPanel panel = all(pane, WorldPanel.class).get(0);
		// The frequency field is found by its value, the inverse of the world's step setting: for
		// a step of 1/60 s the field shows about 60.
		double frequency = 1.0 / frame.simulation.getWorld().getSettings().getStepFrequency();
		// The one-element array lets the lambda that runs on the event queue hand the field it
		// finds back to the test thread.
		JFormattedTextField[] frequencyField = new JFormattedTextField[1];
		onEdt(() -> {
			for (JTextField f : all(panel, JTextField.class)) {
				if ("world".equals(f.getText()))
					f.setText("lab world");
				if (f instanceof JFormattedTextField && ((JFormattedTextField) f).getValue() instanceof Number
						&& ((Number) ((JFormattedTextField) f).getValue()).doubleValue() == frequency)
					frequencyField[0] = (JFormattedTextField) f;
			}
			// Twenty is under the limit of 30 named by the test, so OK should bring up the
			// invalid-frequency message instead of closing the pane.
			frequencyField[0].setValue(20.0);
		});
		answer(JOptionPane.OK_OPTION);
		// Polls every 30 ms, for up to ten seconds, until the pane in front is no longer the world
		// pane but the message shown over it.
		for (long end = System.currentTimeMillis() + 10000; optionPane() == pane && System.currentTimeMillis() < end;)
			Thread.sleep(30);
		assertEquals(Messages.lookup("panel.settings.invalidFrequency"), optionPane().getMessage());
		answer(JOptionPane.OK_OPTION);
		// Once the message is dismissed, the world pane is shown again, and it is answered here
		// with a valid value.
		JOptionPane again = optionPane();
		onEdt(() -> frequencyField[0].setValue(120.0));
		onEdt(() -> again.setValue(JOptionPane.OK_OPTION));
		result(edit);
		assertEquals("lab world", frame.simulation.getWorld().getUserData());
		// The entered 120 is stored as its inverse, the step length, so it is compared within
		// 1e-12 against 1/120.
		assertEquals(1.0 / 120, frame.simulation.getWorld().getSettings().getStepFrequency(), 1e-12);
	}

	@Test
	void preferencesSetTheDecimalPlacesTheProgramShows() throws Exception {
		CompletableFuture<Object> edit = command("preferences");
		JOptionPane pane = optionPane();
		onEdt(() -> {
			for (JSpinner s : all(all(pane, PreferencesPanel.class).get(0), JSpinner.class)) {
				// The decimal-places spinner is the number spinner whose maximum is 6. It is set
				// to 5 when the precision is 4 and to 4 otherwise, so the new value always differs
				// from the current one.
				if (s.getModel() instanceof SpinnerNumberModel && Integer.valueOf(6).equals(((SpinnerNumberModel) s.getModel()).getMaximum()))
					s.setValue(AppSettings.getPrecision() == 4 ? 5 : 4);
			}
		});
		// Reads back what the spinner holds after the change, and this becomes the precision
		// expected once OK is pressed.
		int chosen = (Integer) all(all(pane, PreferencesPanel.class).get(0), JSpinner.class).stream()
				.filter(s -> Integer.valueOf(6).equals(((SpinnerNumberModel) s.getModel()).getMaximum())).findFirst().get().getValue();
		answer(JOptionPane.OK_OPTION);
		result(edit);
		RunningProgram.idle(); // the command shows the dialog from the event queue
		assertEquals(chosen, AppSettings.getPrecision());
	}

	@Test
	void editWorldSetsGravityAndAddsAFieldThatActsOnTheRunningWorld() throws Exception {
		SimphyBody ball = RunningProgram.ball("ball", 0.5, 0);
		// The menu item is found by the same action command the command helper sends, so this test
		// reaches the world editor through a real menu click.
		JMenuItem editWorld = all(frame.getJMenuBar().getMenu(3).getPopupMenu(), JMenuItem.class).stream() // Window > Edit world
				.filter(i -> "editworld_pop".equals(i.getActionCommand())).findFirst().get();
		CompletableFuture<Object> edit = later(() -> editWorld.doClick());
		FieldsPanel panel = all(optionPane(), FieldsPanel.class).get(0);
		CompletableFuture<Object> add = later(() -> button(panel, "addField").doClick());
		FieldDialog dialog = shown(FieldDialog.class, null);
		List<PickerField> pickers = all(dialog, PickerField.class);
		// An unfinished expression such as "2*" has to make OK show an error message owned by the
		// field dialog and leave that dialog open.
		onEdt(() -> pickers.get(0).setText("2*"));
		CompletableFuture<Object> ok = later(() -> button(dialog, "ok").doClick());
		// Waits until the field dialog owns a window that is showing, which is the error message.
		RunningProgram.until(() -> dialog.getOwnedWindows().length > 0 && dialog.getOwnedWindows()[0].isShowing(), "an error shows");
		JOptionPane error = all(dialog.getOwnedWindows()[0], JOptionPane.class).get(0);
		assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
		onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
		result(ok);
		assertTrue(dialog.isShowing(), "an invalid expression keeps the dialog open");
		onEdt(() -> {
			// The later checks expect the ball to speed up along x with 5 in the first picker and
			// 0 in the second.
			all(dialog, JComboBox.class).get(0).setSelectedIndex(3); // gravitational
			pickers.get(0).setText("5");
			pickers.get(1).setText("0");
		});
		click(dialog, "ok");
		result(add);
		// Zeroes the first two number fields of the fields panel; the last assertion checks that
		// these set the world's gravity, since the ball's y speed must stay 0.
		onEdt(() -> all(panel, JFormattedTextField.class).subList(0, 2).forEach(f -> f.setValue(0.0)));
		answer(JOptionPane.OK_OPTION);
		result(edit);
		// The future of start is not waited on. Instead the test polls the ball until the field
		// has pushed its x speed past 0.5.
		command("start");
		RunningProgram.until(() -> ball.getLinearVelocity().x > 0.5, "the field pushes the ball along x");
		assertEquals(0, ball.getLinearVelocity().y, 1e-9, "the world's gravity is set to zero");
	}

	@Test
	void doubleClickOnAnEmitterInTheSideTreeEditsIt() throws Exception {
		SimphyBody source = RunningProgram.ball("source", 0.5, 0);
		onEdt(() -> frame.addParticles("liquify_emitter", source));
		JTree tree = all(frame.sidePanel, JTree.class).get(0);
		Object[] emitter = new Object[1];
		Rectangle r = new Rectangle();
		RunningProgram.until(() -> {
			for (int i = 0; i < tree.getRowCount(); i++)
				if (((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() instanceof ParticleEmitter) {
					emitter[0] = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
					r.setBounds(tree.getRowBounds(i));
				}
			return emitter[0] != null;
		}, "the emitter is listed");
		CompletableFuture<Object> edit = later(() -> {
			// Press, release and click, each with a click count of 2, are sent straight to the
			// tree 5 px in from the left edge of the emitter's row and at its middle height. This
			// gives a double click without moving the real mouse.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), 0, r.x + 5, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
		});
		EditParticleEmitterDialog dialog = shown(EditParticleEmitterDialog.class, null);
		// The spinner whose maximum is 20000 is the one the final check reads back as the
		// emitter's maximum particle count.
		onEdt(() -> all(dialog, JSpinner.class).stream().filter(s -> Integer.valueOf(20000).equals(((SpinnerNumberModel) s.getModel()).getMaximum()))
				.findFirst().get().setValue(730));
		click(dialog, "apply");
		result(edit);
		assertEquals(730, ((ParticleEmitter) emitter[0]).getMaxparticlesCount());
		// Besides opening the editor, the double click must select the emitter's body in the
		// property table.
		assertSame(source, frame.propertyTable.getSelectedBody(), "the click selects the emitter's body");
	}

	@Test
	void theFieldsTableOfAWorldWithoutFieldsSortsOnAHeaderClick() throws Exception {
		// Fields are cleared on the event queue and under the world lock, so that the fields table
		// opens with no rows.
		onEdt(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.simulation.clearFields();
			}
		});
		CompletableFuture<Object> edit = command("editworld_pop");
		JTable table = all(all(optionPane(), FieldsPanel.class).get(0), JTable.class).get(0);
		onEdt(() -> table.getRowSorter().toggleSortOrder(0)); // as a click on the column's header does
		// The test passes when sorting the empty table throws nothing and the pane can still be
		// cancelled.
		answer(JOptionPane.CANCEL_OPTION);
		result(edit);
	}

	@Test
	void preferencesShowAndSetTheChargeFieldAndKeepTheGuiFontSize() throws Exception {
		// Sets known starting values: redraw on change is on and glow is off. After OK, the first
		// must read false and the second must stay false.
		onEdt(() -> {
			AppSettings.setRedrawOnChange(true);
			AppSettings.setShowGlow(false);
		});
		// Picks a font size that always differs from the current one: 18 when the size is already
		// 20, and 20 otherwise.
		int size = AppSettings.labelFontSize == 20 ? 18 : 20;
		CompletableFuture<Object> edit = command("preferences");
		PreferencesPanel panel = all(optionPane(), PreferencesPanel.class).get(0);
		JCheckBox chargeField = (JCheckBox) control(panel, "showChargeField");
		JSpinner guiFontSize = (JSpinner) control(panel, "guiFontSizeSpinner");
		// The box starts ticked because redraw on change was switched on above.
		assertTrue(chargeField.isSelected(), "the box shows that the charge field is drawn");
		onEdt(() -> {
			chargeField.setSelected(false);
			guiFontSize.setValue(size);
		});
		answer(JOptionPane.OK_OPTION);
		result(edit);
		RunningProgram.idle(); // the command shows the dialog from the event queue
		// Only the charge box and the font spinner were changed, so the false read here comes from
		// unticking the charge box.
		assertFalse(AppSettings.isRedrawOnChange());
		assertFalse(AppSettings.isShowGlow(), "friction impulses stay hidden");
		assertEquals(size, AppSettings.labelFontSize);
		// Puts redraw on change back for the later tests that share this program.
		onEdt(() -> AppSettings.setRedrawOnChange(true));
	}

	@Test
	void materialPickedInHindiIsAppliedToEachBodyItIsPickedFor() throws Exception {
		// Saved so that the finally block can restore the global language for the other tests.
		String language = Messages.getLanguage();
		Messages.setLanguage("hi");
		try {
			// Two bodies, each edited in its own dialog, check that a material picked once is
			// applied again to the next body it is picked for.
			for (SimphyBody body : new SimphyBody[] { RunningProgram.ball("oak", 0.5, 0), RunningProgram.ball("pine", 0.5, 0) }) {
				CompletableFuture<Object> edit = later(() -> BodyEditDialog.editBody(frame, body));
				BodyEditDialog dialog = shown(BodyEditDialog.class, null);
				// The second icon-button panel of the dialog is the material picker.
				IconButtonPanel wood = all(dialog, IconButtonPanel.class).get(1);
				onEdt(() -> wood.setText(Messages.lookup("panel.body.material.materials").split(",")[1])); // the names are read once per JVM, maybe by an earlier English dialog
				// A mouse press at (5, 5) on the panel applies the name set on it; wood is
				// expected to give a density of 0.6.
				onEdt(() -> wood.dispatchEvent(new MouseEvent(wood, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
				click(dialog, "save");
				result(edit);
				assertEquals(0.6, body.getFixture(0).getDensity(), 1e-9, body.getName() + " is made of wood");
			}
		} finally {
			Messages.setLanguage(language);
		}
	}

	@Test
	void materialPanelSetsTheGravityScaleOfABodyWhoseLastFixtureWasDeleted() throws Exception {
		SimphyBody body = RunningProgram.ball("bare", 0.5, 0);
		onEdt(() -> frame.sidePanel.removeFixture(body, body.getFixture(0))); // as Delete on its last fixture while editing fixtures does
		// The mass is read after the last fixture is gone, and it must be unchanged once the
		// dialog is saved.
		double mass = body.getMass().getMass();
		CompletableFuture<Object> edit = later(() -> BodyEditDialog.editBody(frame, body));
		BodyEditDialog dialog = shown(BodyEditDialog.class, null);
		// The fourth slider of the material panel is the gravity-scale slider.
		SliderWithField gravityScale = all(all(dialog, BodyMaterialPanel.class).get(0), SliderWithField.class).get(3);
		JFormattedTextField field = all(gravityScale, JFormattedTextField.class).get(0);
		// Typing and committing run through later, and their future is waited on only after save
		// and after the dialog's own future.
		CompletableFuture<Object> typed = later(() -> {
			field.setText("3");
			field.commitEdit(); // as Enter in the field does
			return null;
		});
		click(dialog, "save");
		result(edit);
		result(typed);
		assertEquals(3, body.getGravityScale(), 1e-9);
		assertEquals(mass, body.getMass().getMass(), 1e-9, "a body without fixtures keeps its mass");
	}

	/**
	 * Reads a private field of PreferencesPanel by name through reflection. getDeclaredField
	 * throws NoSuchFieldException if that field is renamed.
	 */
	static Object control(PreferencesPanel panel, String name) throws Exception {
		Field field = PreferencesPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(panel);
	}
}
