package org.dornenor.simphy;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.controls.ToastWindow;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.dialogs.BodyEditDialog;
import org.dornenor.simphy.dialogs.FixtureEditDialog;
import org.dornenor.simphy.dialogs.SettingsDialog;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.ThresholdDragAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.xml.SimulationParser;
import org.dornenor.simphy.xml.SimulationSerializer;

public class SimphyFrame extends JFrame
    implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

    public static SimphyFrame instance;
    final static boolean debugMode3 = false;

    public WorldSimulation simulation;
    public StatusBar statusBar;
    public ControlPanel sidePanel;
    public ColorSwatch[] primarySwatches;
    public ColorSwatch[] secondarySwatches;
    private JButton undoButton;
    private JButton redoButton;
    public JToggleButton toggleButton;

    private MultiSelectAction selectionGroup = new MultiSelectAction();
    private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<SimphyBody>();
    private SelectionAction<Joint> jointSelection = new SelectionAction<Joint>();
    private SelectionAction<SimphyBody> bodyDragSet = new SelectionAction<SimphyBody>();
    private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<BodyFixture>();
    private ThresholdDragAction fixtureEditor = new ThresholdDragAction();

    public Color color;
    public SimphyBody selectedBody2;
    public SimphyBody cameraBody = null;
    public PropertyPanel propertyTable;

    public class ScaledGLCanvas extends GLCanvas {
        public ScaledGLCanvas(GLCapabilities capabilities) {
            super(capabilities);
        }

        @Override
        public int getSurfaceWidth() {
            // When the drawable surface already exceeds the component width, it is returned as is.
            // Otherwise the width is scaled by PIXEL_SCALE_FACTOR, so 800 becomes 1600 at a factor
            // of 2.
            final int n = super.getSurfaceWidth();
            if (n > getWidth()) return n; else return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            // The same rule applies to height.
            final int n = super.getSurfaceHeight();
            if (n > getHeight()) return n; else return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
    }

    public final int MENU_CODE_13 = 13;
    public final int MENU_CODE_14 = 14;
    public final int MENU_CODE_15 = 15;
    public final int MENU_CODE_16 = 16;
    public final int MENU_CODE_17 = 17;
    public final int MENU_CODE_18 = 18;
    public final int MENU_CODE_19 = 19;
    public final int ACTION_ATTACH = 26;

    Vector<String> recentPaths = new Vector<String>();
    Vector<String> recentNames = new Vector<String>();

    String clipboardXml = "";

    JMenuItem pasteItem;
    JMenuItem undoItem;
    JMenuItem redoItem;
    public SimphyBody selectedBody;
    private Joint contextJoint;

    Vector2 copyAnchor = new Vector2();
    Vector2 copyCentroid = new Vector2();

    /**
     * Registers a copy of the brush, sized by its texture, at the given position.
     * 
     * @param brush the brush to copy
     * @return false if the brush is null or has no texture
     */
    public boolean addBrushAt(Brush brush, double y, double z) {
        if (brush == null) return false;

        Brush copy = brush.createCopy();
        copy.setAnimMode(4);

        if (brush.getTexture() != null) {
            // The texture size is converted from pixels to meters. With METER_TO_PIXEL at 50, a
            // 100 by 40 pixel brush gives a 2 by 0.8 rectangle, centered on the origin and then
            // moved to (y, z).
            final double w = copy.getWidth() / RenderUtilities.METER_TO_PIXEL;
            final double h = copy.getHeight() / RenderUtilities.METER_TO_PIXEL;
            final Rectangle rect = new Rectangle(w, h);
            rect.translate(y, z);

            // The rectangle is the key, so a brush is looked up by its bounds.
            brushByBounds.put(rect, copy);
            return true;
        } else return false;
    }

    private ConcurrentHashMap<Rectangle, Brush> brushByBounds = new ConcurrentHashMap<Rectangle, Brush>();

    public static boolean debugMode = false;

    private void clearBrushes() {
        brushByBounds.clear();
    }

    private void stopSounds() {
        SoundManager.stopAllSounds();
    }

    // Revert to one step before current (if possible)
    public void undo() {

        if (recentPaths.size() == 0) return;

        // reset selections
        clearSelection();

        // The current world must be serialized before restoring, or it is lost and redo has
        // nothing to return to. recentPaths acts as the undo stack and recentNames as the redo
        // stack.
        recentNames.add(serializeWorld());
        restoreWorld(recentPaths.remove(recentPaths.size() - 1));

        refreshHistoryButtons();
    }

    // Re-apply the last undone state (if possible)
    public void redo() {
        if (recentNames.size() == 0) return;

        // reset selections
        clearSelection();

        // This mirrors undo: the current state goes onto the undo stack before the last redo
        // snapshot replaces the world.
        recentPaths.add(serializeWorld());
        restoreWorld(recentNames.remove(recentNames.size() - 1));

        refreshHistoryButtons();
    }

    private void refreshHistoryButtons() {
        redoButton.setEnabled(recentNames.size() > 0);
        undoButton.setEnabled(recentPaths.size() > 0);

        redoItem.setEnabled(recentNames.size() > 0);
        undoItem.setEnabled(recentPaths.size() > 0);
    }

    public boolean canUndo() {
        return recentPaths.size() > 0 ? true : false;
    }

    public boolean canRedo() {
        return recentNames.size() > 0 ? true : false;
    }

    // Saves current world state to the undo stack and
    // clears the redo stack.
    public void recordHistory() {
        recentNames.removeAllElements();
        String serial = serializeWorld();

        // A snapshot identical to the top of the undo stack is not pushed again, so repeated calls
        // with no edits add one entry, not several. The redo stack is still emptied above.
        if (recentPaths.size() > 0 && serial.compareTo(recentPaths.lastElement()) == 0) return;

        recentPaths.add(serial);
        // Undo history is capped at ten snapshots by dropping the oldest; after an eleventh call
        // the stack holds the second through eleventh.
        if (recentPaths.size() > 10) recentPaths.remove(0);
        refreshHistoryButtons();
    }

    // Clears both stacks (discard all history)
    private void clearHistory() {
        recentNames.removeAllElements();
        recentPaths.removeAllElements();
        refreshHistoryButtons();
    }

    private String serializeWorld() {
        String serial = "";
        synchronized (WorldSimulation.LOCK) {
            // cameraBody is pushed to the camera before serializing so it becomes part of the
            // snapshot.
            simulation.getCamera().setCameraBody(cameraBody);
            return SimulationSerializer.serialize(simulation);
        }
    }

    private void restoreWorld(String serial) {
        try {

            simulation.getCamera();

            // Load world in memory
            WorldSimulation world = SimulationParser.loadString(serial);
            // The restored world keeps the current source name rather than whatever the snapshot
            // holds.
            world.sourceName = simulation.sourceName;

            // Restore status bar text
            String defaultText = WorldSimulation.DEFAULT_NAME;
            defaultText = simulation.getWorld().getUserData().toString();

            // When the snapshot has no status text, the current world's user data text is used
            // instead.
            if (world.statusText == null) world.statusText = defaultText;

            // Use loaded world
            synchronized (WorldSimulation.LOCK) {
                setSimulation(world, false);
            }

        } catch (Exception e) {
            // A failure while parsing is logged and leaves the current world in place.
            LoggingSetup.logException(e);
        }
    }

    void openFixtureDialog() {

        synchronized (WorldSimulation.LOCK) {
            // Fixture editing needs both a body and one of its fixtures selected.
            if (!bodyDragSet.isActive() || bodyDragSet.getSelected() == null) return;

            final org.dyn4j.dynamics.BodyFixture fix = fixtureSelection.getSelected();
            final SimphyBody body = bodyDragSet.getSelected();

            if (!fixtureSelection.isActive() || fix == null || body == null) return;
            // The dialog opens later on the event thread, outside the lock; the final locals fix
            // which body and fixture it edits.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final Image img = Icons.bodyIcon(fix.getShape()).getImage();
                    FixtureEditDialog.editFixture(instance, img, body, fix);
                }
            });
        }
    }

    void openBodyProperties() {

        synchronized (WorldSimulation.LOCK) {
            SimphyBody body = null;
            // selectedBody takes precedence over the picker's selection.
            if (selectedBody != null) body = selectedBody;
            else body = bodyPicker.getSelected();

            if (body == null) return;
            final SimphyBody target = body;

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    BodyEditDialog.editBody(SimphyFrame.instance, target);
                    propertyTable.setSelectedBody(target);
                }
            });
        }
    }

    void openJointProperties() {
        synchronized (WorldSimulation.LOCK) {
            Joint joint = null;
            if (contextJoint != null) joint = contextJoint;
            else joint = jointSelection.getSelected();
            if (joint == null) return;

            final Joint selectedJoint = jointSelection.getSelected();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SettingsDialog.editJoint(instance, selectedJoint);
                    propertyTable.setSelectedJoint(selectedJoint);
                }
            });
        }
    }

    void clearPendingDialogs() {
    }

    void applyPopAction(String cmd) {
        if (selectedBody == null) {
            if (selectionGroup.getBodyCount() < 0) return;
            // apply the action to each body of the group in turn
            for (SimphyBody b : selectionGroup.getSelectedBodies()) {
                // selectedBody is set to each group member in turn so the single-body branches
                // below handle it, and is cleared afterwards.
                selectedBody = b;
                applyPopAction(cmd);
            }

            selectedBody = null;
            return;
        }

        if (cmd.equals("reset-pop-position")) {

            // Reset position
            if (AppSettings.hasSelection()) {
                // With an active selection the body moves to its center; otherwise it is moved to
                // the origin.
                selectedBody.setPosition(AppSettings.selectionCenter);
            } else {

                selectedBody.translateToOrigin();
            }
        } else if (cmd.equals("reset-pop-velocities")) {

            // Reset velocities
            selectedBody.setLinearVelocity(new Vector2(0, 0));
            selectedBody.setAngularVelocity(0.0);

        } else if (cmd.equals("reset-pop-forces")) {

            // Clear external forces

            sidePanel.removeForces(selectedBody);
            selectedBody.clearForce();
            selectedBody.clearTorque();

        } else if (cmd.equals("reset-pop-tracers")) {

            simulation.removeTracers(selectedBody);

        } else if (cmd.equals("reset-pop-resettracers")) {

            for (Object tracerList : simulation.getTracerLists()) {
                for (Tracer tracer : (ArrayList<Tracer>) tracerList) {
                    // For a composite body, tracers of any of its members are reset. For a plain
                    // body, its own tracers and those of composite bodies containing it are reset.
                    if (selectedBody instanceof COMBody) {
                        if (((COMBody) selectedBody).containsBody(tracer.getBody())) tracer.reset();
                    } else {
                        if (tracer.getBody() == selectedBody) tracer.reset();
                        else if (tracer.getBody() instanceof COMBody) {
                            if (((COMBody) tracer.getBody()).getBodies().contains(selectedBody)) tracer.reset();
                        }
                    }
                }

            }

        } else if (cmd.equals("reset-pop-joints")) {

            deleteJoints(selectedBody.getJoints());

        }
    }

    void dispatchPopCommand(String cmd) {

        // Commands are forwarded only when a single body is targeted.
        if (selectedBody == null) return;
        sidePanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
    }

    void cutSelection() {
        // Copy must run first because deleteSelection ends or deselects the selection it reads.
        copySelection();
        deleteSelection();
    }

    void deleteSelection() {

        int deletions = 0;

        // Only one kind of selection is deleted, checked in this order: group, joint, single body,
        // fixture, then any body flagged as selected.
        if (selectionGroup.isActive()) {

            deletions += selectionGroup.getBodyCount();

            // History is recorded before each change so undo brings the deleted items back.
            recordHistory();

            deleteBodies(selectionGroup.getSelectedBodies());

            selectionGroup.end();

        } else if (jointSelection.isActive()) {
            deletions++;

            recordHistory();
            if (jointSelection.getSelected() != null) deleteJoint(jointSelection.getSelected());
            jointSelection.deselect();

        } else if (bodyPicker.isActive()) {
            deletions++;

            recordHistory();
            if (bodyPicker.getSelected() != null) deleteBody(bodyPicker.getSelected());

            bodyPicker.deselect();
        } else if (bodyDragSet.isActive() && bodyDragSet.getSelected() != null) {
            if (fixtureSelection.isActive() && fixtureSelection.getSelected() != null) {

                recordHistory();
                deletions++;

                sidePanel.removeFixture(bodyDragSet.getSelected(), fixtureSelection.getSelected());
                // A body left with no fixtures drops out of the selection.
                if (bodyDragSet.getSelected().getFixtureCount() == 0) clearSelection();

                fixtureSelection.deselect();
                fixtureEditor.end();
            }
        } else {

            boolean firstDelete = false;
            // Bodies are walked from the end because deleting shifts later indices. History is
            // recorded once, before the first deletion.
            for (int i = simulation.world.getBodyCount() - 1; i >= 0; i--) {
                final SimphyBody b = (SimphyBody) simulation.world.getBody(i);
                if (b != null && b.isSelected()) {
                    if (!firstDelete) recordHistory();
                    firstDelete = true;

                    deleteBody(b);
                    deletions++;
                }
            }
        }

        if (deletions > 0) {
            statusBar.showMessage(deletions + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.delete"));
            ToastWindow window = NotificationManager.getInstance().info(instance,
                deletions + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.delete"), null);
            window.setCloseOnFocusLost(false);
            window.setDisplayTime(500);
            window.setVisible(true);
        }

        // Shape and circuit selections are deleted in addition to the physics selection, not
        // instead of it.
        if (ShapesManager.isActive()) {
            ShapesManager.deleteSelected();
        }
        if (CircuitManager.getSelectedElm() != null) {
            CircuitManager.deleteSelected();
        }
    }

    /**
     * Mirrors the selected body, group of bodies or fixture.
     * 
     * @param horizontal if true, mirror object horizontally
     * @param vertical if true, mirror object vertically
     */
    private void mirrorSelection(boolean horizontal, boolean vertical) {
        synchronized (WorldSimulation.LOCK) {

            recordHistory();

            if (bodyPicker.isActive()) {

                SimphyBody selected = bodyPicker.getSelected();

                mirrorBody(selected, horizontal, vertical, selected.getWorldCenter());

                for (Joint jo : selected.getJoints()) {
                    // Mirroring on exactly one axis reverses handedness. The reference angle,
                    // motor speed and limits are negated, and the limits are swapped to keep lower
                    // below upper, so limits of -0.5 and 1.2 become -1.2 and 0.5. Mirroring on
                    // both axes leaves them as they are.
                    if ((horizontal ^ vertical) && jo instanceof RevoluteJoint) {
                        ((RevoluteJoint) jo).setReferenceAngle(-((RevoluteJoint) jo).getReferenceAngle());
                        ((RevoluteJoint) jo).setMotorSpeed(-((RevoluteJoint) jo).getMotorSpeed());
                        ((RevoluteJoint) jo).setLimits(-((RevoluteJoint) jo).getUpperLimit(), -((RevoluteJoint) jo).getLowerLimit());
                    }
                }
            } else if (selectionGroup.isActive()) {

                ArrayList<SimphyBody> bodies = new ArrayList<SimphyBody>();
                bodies.addAll(selectionGroup.getSelectedBodies());
                mirrorBodies(bodies, horizontal, vertical);

                for (Joint jo : selectionGroup.getSelectedJoints()) {
                    if ((horizontal ^ vertical) && jo instanceof RevoluteJoint) {
                        ((RevoluteJoint) jo).setReferenceAngle(-((RevoluteJoint) jo).getReferenceAngle());
                        ((RevoluteJoint) jo).setMotorSpeed(-((RevoluteJoint) jo).getMotorSpeed());
                        ((RevoluteJoint) jo).setLimits(-((RevoluteJoint) jo).getUpperLimit(), -((RevoluteJoint) jo).getLowerLimit());
                    }

                    if (horizontal ^ vertical && jo instanceof SpindleJoint) {
                    }
                }

            } else if (bodyDragSet.isActive() && bodyDragSet.getSelected() != null) {
                if (fixtureSelection.isActive() && fixtureSelection.getSelected() != null) {
                    mirrorFixture(bodyDragSet.getSelected(), fixtureSelection.getSelected(), horizontal, vertical);
                }
            }
        }
        statusBar.showMessage("");

    }

    private void scaleSelection(double factor) {

        if (bodyPicker.isActive()) {

            SimphyBody selected = bodyPicker.getSelected();
            selected.scaleBy(factor, factor);

        } else if (selectionGroup.isActive() && isEditable()) {
            for (SimphyBody b : selectionGroup.getSelectedBodies())
                b.scaleBy(factor, factor);
            for (Joint jo : selectionGroup.getSelectedJoints()) {

                // Motor torque and prismatic motor force scale with the square of the factor;
                // distances, limits and the spring constant scale linearly. A factor of 2 turns a
                // distance of 1.5 into 3 and a torque of 10 into 40.
                if (jo instanceof RevoluteJoint) {
                    ((RevoluteJoint) jo).setMaximumMotorTorque(((RevoluteJoint) jo).getMaximumMotorTorque() * factor * factor);
                } else if (jo instanceof DistanceJoint) {
                    ((DistanceJoint) jo).setDistance(((DistanceJoint) jo).getDistance() * factor);
                } else if (jo instanceof SpringJoint) {
                    ((SpringJoint) jo).setSpringConstant(((SpringJoint) jo).getSpringConstant() * factor);
                } else if (jo instanceof RopeJoint) {
                    ((RopeJoint) jo).setUpperLimit(((RopeJoint) jo).getUpperLimit() * factor);
                } else if (jo instanceof PrismaticJoint) {
                    ((PrismaticJoint) jo).setLowerLimit(((PrismaticJoint) jo).getLowerLimit() * factor);
                    ((PrismaticJoint) jo).setUpperLimit(((PrismaticJoint) jo).getUpperLimit() * factor);
                    ((PrismaticJoint) jo).setMaximumMotorForce(((PrismaticJoint) jo).getMaximumMotorForce() * factor * factor);
                }
                jo.setSize((float) (jo.getSize() * factor));
            }
        } else if (bodyDragSet.isActive() && fixtureSelection.isActive()) {

            scaleFixture(bodyDragSet.getSelected(), fixtureSelection.getSelected(), factor);

        }
    }

    private void copySelection() {
        // serialize the selection to XML
        copyCentroid = new Vector2();
        clipboardXml = "";
        int elements = 0;
        synchronized (WorldSimulation.LOCK) {

            if (selectionGroup.isActive()) {
                if (selectionGroup.getSelectedBodies().size() > 0) {

                    ArrayList<Joint> copyJointList = new ArrayList<Joint>();

                    elements = selectionGroup.getSelectedBodies().size();
                    for (int i = 0; i < elements; i++) {

                        SimphyBody b = (SimphyBody) selectionGroup.getSelectedBodies().get(i);
                        copyCentroid.add(b.getWorldCenter());
                        for (Joint j : b.getJoints()) {
                            // A joint is copied only when both its ends are group members or
                            // selectedBody2. The contains check stops the same joint being added
                            // twice, once from each of its bodies.
                            if ((selectionGroup.getSelectedBodies().contains(j.getBody1()) || j.getBody1() == selectedBody2)
                                && (selectionGroup.getSelectedBodies().contains(j.getBody2()) || j.getBody2() == selectedBody2)
                                && copyJointList.contains(j) == false) copyJointList.add(j);
                        }
                    }

                    // selectedBody2 is added only while serializing, so joints ending on it are
                    // written with both ends, and is then removed to leave the live group
                    // unchanged. pasteSelection rebinds joints of invisible bodies to
                    // selectedBody2.
                    selectionGroup.addBody(selectedBody2);
                    clipboardXml = SimulationSerializer.serialize(selectionGroup.getSelectedBodies(), copyJointList);
                    selectionGroup.removeBody(selectedBody2);

                    // The centroid is the mean of the world centers: bodies at (0,0) and (4,2)
                    // give (2,1).
                    if (elements > 0) copyCentroid.multiply(1 / (double) elements);
                }

            } else if (bodyPicker.isActive() && bodyPicker.getSelected() != null) {

                List<Joint> jointList = null;
                ArrayList<SimphyBody> copyList = new ArrayList<SimphyBody>();

                if (bodyPicker.getSelected() instanceof COMBody) {
                    jointList = new ArrayList<Joint>();
                    jointList.addAll(((COMBody) bodyPicker.getSelected()).getInternalJoints());

                }

                copyList.add(bodyPicker.getSelected());
                copyCentroid.add(bodyPicker.getSelected().getWorldCenter());

                clipboardXml = SimulationSerializer.serialize(copyList, jointList);
                elements = copyList.size();

            }

            // This assigns the same Vector2 object, so copyAnchor and copyCentroid alias until
            // copyCentroid is replaced on the next copy. Until then the difference taken in
            // pasteSelection is zero.
            copyAnchor = copyCentroid;

            if (clipboardXml != "") {
                StringSelection stringSelection = new StringSelection(clipboardXml);
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(stringSelection, null);
                refreshPasteMenu();
            }
        }

        ToastWindow window = NotificationManager.getInstance().info(instance, null,
            elements + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.copy"));
        window.setCloseOnFocusLost(false);
        window.setDisplayTime(500);
        window.setVisible(true);
    }

    private void refreshPasteMenu() {
        boolean enabled = false;
        if (clipboardXml.length() > 0) enabled = true;
        else if (clipboardXml == "") {
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            try {
                String xmlString = (String) clpbrd.getData(DataFlavor.stringFlavor);
                // Only clipboard text starting with this simulation XML header is cached and
                // enables Paste. Other text, or a clipboard with no text flavor, leaves it
                // disabled.
                if (xmlString.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Simulation")) {
                    clipboardXml = xmlString;
                    enabled = true;
                }
            } catch (UnsupportedFlavorException e) {

            } catch (IOException e) {
            }
        }

        pasteItem.setEnabled(enabled);
    }

    private void pasteSelection() {
        WorldSimulation world;
        // With nothing cached, this call only loads simulation XML from the system clipboard and
        // returns; the paste itself happens on the next call.
        if (clipboardXml == "") {
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            try {
                String xmlString = (String) clpbrd.getData(DataFlavor.stringFlavor);
                if (xmlString.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Simulation")) {
                    clipboardXml = xmlString;
                }
            } catch (UnsupportedFlavorException e) {
                if (debugMode) e.printStackTrace();
            } catch (IOException e) {
                if (debugMode) e.printStackTrace();
            }

            return;
        }

        synchronized (WorldSimulation.LOCK) {

            recordHistory();
            clearSelection();

            Vector2 pasteCentroid = adjustOffset(copyAnchor.difference(copyCentroid));
            if (clipboardXml != "") {

                try {
                    // Preferences are switched off for this parse and switched back on once it
                    // succeeds.
                    SimulationParser.applyPreferences = false;
                    world = SimulationParser.loadString(clipboardXml);

                    SimulationParser.applyPreferences = true;
                } catch (Exception e) {
                    return;
                }

                selectionGroup.begin();

                List<Joint> jList = new ArrayList<Joint>();
                jList.addAll(world.getWorld().getJoints());
                List bList = new ArrayList<>();
                bList.addAll(world.getWorld().getBodies());

                int size = bList.size();

                // An empty parsed world returns after recordHistory and clearSelection have
                // already run, leaving a snapshot with nothing pasted.
                if (size == 0) return;

                // invisible bodies are dropped; their joints are reattached to selectedBody2
                for (int i = size - 1; i >= 0; i--) {

                    SimphyBody b = (SimphyBody) bList.get(i);
                    if (b.isVisible() == false) {

                        for (Joint j : b.getJoints()) {
                            if (j.getBody1() == b) {
                                j.setBody1(selectedBody2);
                                j.translateLocalAnchor1(pasteCentroid);
                            }
                            if (j.getBody2() == b) {
                                j.setBody2(selectedBody2);
                                j.translateLocalAnchor2(pasteCentroid);
                            }
                        }

                        // Bodies are read from bList, a separate list, so removing them from the
                        // parsed world does not shift the indices walked here.
                        world.getWorld().removeBody(b);
                    }
                }

                size = bList.size();
                int added = 0;
                for (int i = 0; i < size; i++) {
                    final SimphyBody b = (SimphyBody) bList.get(i);
                    // Plane bodies and invisible bodies are never pasted.
                    if (b.isVisible() && (b instanceof PlaneBody) == false) {

                        // Each body is removed from the parsed world before being added to the
                        // live one, so it belongs to only one world.
                        world.getWorld().removeBody(b);
                        b.translate(pasteCentroid);

                        addBody(b);

                        selectionGroup.addBody(b);

                        // The particle system attached in the parsed world is carried over to the
                        // live simulation.
                        simulation.setParticleSystem(b, world.getParticleSystem(b));

                        b.setActive(true);
                        b.setAsleep(false);

                        added++;
                    }
                }

                statusBar.showMessage(added + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.paste"));

                ToastWindow window = NotificationManager.getInstance().info(instance,
                    size + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.paste"), null);
                window.setCloseOnFocusLost(false);
                window.setDisplayTime(500);
                window.setVisible(true);

                size = jList.size();

                if (size == 0) return;

                // Joints are moved after the bodies, so both ends already exist in the live world
                // when addJoint runs.
                for (int i = 0; i < size; i++) {

                    final Joint joint = jList.get(i);
                    world.getWorld().removeJoint(joint);

                    addJoint(joint);

                    selectionGroup.addJoint(joint);

                }

                // Pasted bodies were appended at the end; sorting puts them back in z order.
                simulation.getWorld().sortBodiesList(WorldSimulation.zOrderComparator);

                // Composite bodies from the clipboard are registered with the live simulation.
                for (COMBody combody : world.getComBodies()) {
                    simulation.addComBody(combody);
                }

                // Anything left in the parsed world, such as plane bodies, is discarded.
                world.getWorld().removeAllBodies();
            }

        }
    }
}
