package org.dornenor.simphy;

import com.jogamp.opengl.GLEventListener;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import javax.swing.JFrame;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.panels.propertytable.PropertyTable;

@SuppressWarnings("serial")
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener
{
	public static SimphyFrame instance;
	public WorldSimulation simulation;
	public WorldCamera camera;
	public StatusBar statusBar;
	public WorldCanvas worldCanvas = new WorldCanvas();
	protected String title;
	// color applied to newly created tracers
	private ColorSwatch backgroundColorButton = new ColorSwatch(AppSettings.randomShadedColor().toAWTColor());
	private static Tracer tracer = new Tracer(null); // used to create dynamic tracer copies
	public SimphyBody cameraBody = null;  //body where the camera is attached to.
	public Vector2 mousePosition = new Vector2();
	private SimphyBody graphBody = null;
	public PropertyTable propertyTable;

	public final int ACTION_ATTACH = 26;
	public final int ACTION_DETACH = 29;

	public static boolean debugMode = false;

	/**
	 * Dispatches a numeric action code for a body at a world point. The body may be null, and
	 * codes not listed here do nothing.
	 */
	private void handleAction(SimphyBody body, int action, Vector2 point) {
		if (debugMode)
			System.out.println("action=" + action + "performed on Body " + body);
		switch (action) {
			case 0: //select a body
			{
				if (body == null)
					return;

				//select its COM if exists, else itself.
				SimphyBody comBody = simulation.findComBody(body);
				if (comBody != null)
					body = comBody;

				selectBody(body);

				break;
			}
			case 1: //attach the camera to a body, or to the ground when body is null
			{
				// Tracers are cleared before and after the frame change, so no trace mixes points
				// from the old and new reference frames.
				simulation.resetAllTracers();
				if (cameraBody != null)
				{
					camera.translation = point.getNegative();
				}
				//reattach with new body
				cameraBody = body;
				camera.setCameraBody(cameraBody); //new value for the camera body
				
				AppSettings.setSelectedBody(body);

				// mouse position is stored in the local frame of the new camera body
				if (body != null)
				{
					// With the minimap shown, this is the body's local center. Otherwise it is the
					// clicked point in the body's local frame.
					mousePosition = AppSettings.showMinimap ? cameraBody.getLocalCenter() : 
						(body != null) ? cameraBody.getLocalPoint(point) : point;

					AppSettings.showNormals = AppSettings.showRulers;
                    simulation.getCamera().toOrigin();
				}
				
				String target = (cameraBody == null) ? "ground" : 
					"COM of " + cameraBody.getName();
				statusBar.showMessage("Simulation is running in frame of " + target);
				NotificationManager.getInstance().info(SimphyFrame.instance, "Camera Target Changed", "Simulation is running in frame of " + target).setVisible(true);
				
				simulation.resetAllTracers();

				break;
			}
			case 2: //show a graph of the body
			{
				if (body != null && simulation.findComBody(body) != null)
					body = simulation.findComBody(body);
				// This is assigned even when body is null, which clears the previous graph body.
				graphBody = body;
				if (body != null)
        		{
        			GuiManager.addGraphWidget(graphBody);  //add a graph
    				propertyTable.setSelectedBody(body);
        		}
				break;
			}
			case 3: //toggle the free body diagram
			{
				if (body != null && simulation.findComBody(body) != null)
					body = simulation.findComBody(body);

				if(body != null)
				{
					// Toggling the diagram also wakes the body.
					body.setAsleep(false);
					body.setFbdDrawn(!body.isFbdDrawn());
					propertyTable.setSelectedBody(body);
				}
				break;
			}
			case 20: //attach a tracer to the body, at its center when the point is near it
			{
				if (body != null)
				{
					Vector2 worldPanPoint;
					// The snapped point is only used to test nearness to the center. Otherwise the
					// raw point is kept.
					Vector2 gridSnapAttempt = snapToGrid(point);
					if (isNear(gridSnapAttempt, body.getWorldCenter())) {
						worldPanPoint = body.getWorldCenter();
					}
					else {
						worldPanPoint = point;
					}

					// The color is set on the shared static template, so it carries over to later
					// copies. A null swatch keeps the last color.
					if(backgroundColorButton != null) {
						Color fillColor = Color.fromAWTColor(backgroundColorButton.getColor());
						tracer.setColor(fillColor);
					}
					// The point is stored in body-local coordinates so the tracer moves with the
					// body.
					Tracer t = tracer.createCopy(body, body.getLocalPoint(worldPanPoint));
					simulation.addTracer(body, t);
				}
				break;
			}
			case 25:
			{
				// This ignores the body and places the joint at the clicked point.
				createJointAt(simulation.getWorld(), point, 1);
				break;
			}
		}
	}
}
