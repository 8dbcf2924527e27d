package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.beans.PropertyChangeListener;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Link;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Triangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.resources.Messages;
import org.dornenor.simphy.shapes.AreaBodyConverter;
import org.dornenor.simphy.shapes.ShapeBodies;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.StrokedGeom;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.mouseactions.BodyDragAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.renderer.RenderUtilities;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener,
		FocusListener, WindowListener,PropertyChangeListener {

	private static TaggedLogger log = TaggedLogger.forTag(SimphyFrame.class.getName());

	public WorldSimulation simulation;//Simulation abstraction
	public StatusBar statusBar;//statusBar abstraction
	public final GestureListener inputState2;//Keyboard

	protected String title;

	public ControlPanel sidePanel;

	private JSpinner fontSizeSpinner;
	private JCheckBox curveCheckBox=new JCheckBox();
	private JCheckBox smoothCurveCheck;
	private JComboBox<String> fontCombo;
	private JTextField textField;
	private JToggleButton boldToggle;
	private JToggleButton italicToggle;

	/**
	 * {@link GLCanvas} whose surface size is scaled by the pixel scale factor.
	 */
	public class ScaledGLCanvas extends GLCanvas {

		/**
		 * Creates the canvas.
		 * 
		 * @param capabilities
		 *            the {@link GLCapabilities}
		 */
		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		@Override
		public int getSurfaceWidth() {
			// A native surface already wider than the component is treated as already scaled and
			// returned as is; otherwise the logical width is scaled, e.g. 800 at factor 2 gives
			// 1600.
			int width = super.getSurfaceWidth();
			if (width > this.getWidth())
				return width;
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			// Same rule as the width: a taller native surface is returned unchanged, otherwise
			// height times PIXEL_SCALE_FACTOR.
			int height = super.getSurfaceHeight();
			if (height > this.getHeight())
				return height;
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

	}

	public int activeTool=-1;//which tool is currently active
	private int activeTool2;//used as temporary active tool
	private SimphyBody hoveredBody=null;//body currently mouse hovered over
	private SimphyBody snapBody;
	public Color backgroundColor;
	private Vector2[] curvePoints;
	public SimphyBody selectedBody2;//fallback body used when no body is found at a point
	private SimphyBody createShapeBody(Vector2[] vectors2) {
		int zorder=0;
		// New bodies go one zOrder above the last body in the world, so they draw on top; every
		// world body must be a SimphyBody.
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		switch (vectors2.length) {
		case 0 :
		case 1 : return null;//not yet defined
		case 2 : {
			Vector2 delta=vectors2[1].difference(vectors2[0]);
			Convex cx=Geometry.createSegment(vectors2[0], vectors2[1]);
			// The segment is built around the origin and the body moved to the midpoint, e.g.
			// (0,0),(4,2) gives centre (2,1).
			Vector2 center=vectors2[0].sum(vectors2[1]).multiply(0.5);
			cx.translate(center.getNegative());
			BodyFixture bfx=new BodyFixture(cx);
			bfx.setFriction(0);
			bfx.setRestitution(0);
			bfx.setUserData("Segment");
			hoveredBody=new SimphyBody();
			hoveredBody.addFixture(bfx);
			// While simulating, the body is filled with the background colour and outlined
			// slightly brighter or darker to suit the theme.
			hoveredBody.setFillColor(AppSettings.isSimulating()?backgroundColor:AppSettings.getVelocityColor());
			hoveredBody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?backgroundColor.brighter():backgroundColor.darker()):AppSettings.getForceColor());
			hoveredBody.setMassData(MassType.NORMAL);
			hoveredBody.setName("Rod");
			hoveredBody.translate(center);
			hoveredBody.setzOrder(zorder);
			return hoveredBody;
		}
		case 3 : {
			try {
				// Cleansing can drop duplicate or collinear points; with fewer than 3 left the
				// call recurses and yields a rod or null.
				vectors2=Geometry.cleanse(vectors2);
				if(vectors2.length<3){
					return createShapeBody(vectors2);//now not count as triangle
				}
				// dyn4j polygons need counter-clockwise winding; swapping two points reverses a
				// clockwise triangle.
				if(Geometry.getWinding(vectors2)<0){
					Vector2 tmp=vectors2[0];
					vectors2[0]=vectors2[1];
					vectors2[1]=tmp;
				}
				Convex cx=Geometry.createPolygon(vectors2);
				Vector2 center=cx.getCenter().copy();
				cx.translate(center.getNegative());
				BodyFixture bfx=new BodyFixture(cx);
				bfx.setUserData("Polygon");
				hoveredBody=new SimphyBody();
				hoveredBody.addFixture(bfx);
				hoveredBody.setFillColor(AppSettings.isSimulating()?backgroundColor:AppSettings.getVelocityColor());
				hoveredBody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?backgroundColor.brighter():backgroundColor.darker()):AppSettings.getForceColor());
				hoveredBody.translate(center);
				hoveredBody.setzOrder(zorder);

				return hoveredBody;
			} catch (Exception e) {//catch any exception in creation of a fixture from vectors
				log.error("Error in creating Poly"+vectors2.toString(), e);
			}
			return null;
		}
		default : { // Use Area Based operations
			hoveredBody=ShapeBodies.toBody(vectors2,true);
			if(hoveredBody==null)
				return null;
			hoveredBody.setFillColor(AppSettings.isSimulating()?backgroundColor:AppSettings.getVelocityColor());
			hoveredBody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?backgroundColor.brighter():backgroundColor.darker()):AppSettings.getForceColor());
			hoveredBody.setzOrder(zorder);

			return hoveredBody;
		}
		}
	}
	public SimphyBody createStrokeBody(Vector2[] vectors2) {
		int zorder=0;
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		SimphyBody sb=null;//the final resulting body
		if(curveCheckBox.isSelected()&&(activeTool==26)) {
			if(vectors2.length==0||vectors2.length==1){
				//single point ignore
				return null;
			}else if(vectors2.length==2){
				//single line add a segment
				Vector2 delta=vectors2[1].difference(vectors2[0]);
				Convex cx=Geometry.createSegment(vectors2[0], vectors2[1]);
				Vector2 center=vectors2[0].sum(vectors2[1]).multiply(0.5);
				cx.translate(center.getNegative());
				BodyFixture bfx=new BodyFixture(cx);
				bfx.setFriction(0);
				bfx.setRestitution(0);
				bfx.setUserData("Segment");
				SimphyBody sbody=new SimphyBody();
				sbody.addFixture(bfx);
				sbody.setFillColor(AppSettings.isSimulating()?backgroundColor:AppSettings.getVelocityColor());
				sbody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?backgroundColor.brighter():backgroundColor.darker()):AppSettings.getForceColor());
				sbody.setMassData(MassType.NORMAL);
				sbody.setName("Rod");
				sbody.translate(center);
				return sbody;
			}
			//create a link for each two vectors
			sb=new SimphyBody();
			sb.setName("CurveBody");
			List linksVect;
			if(smoothCurveCheck!=null&&smoothCurveCheck.isSelected()){
				// Links are built from the curvePoints field, not from vectors2.
				linksVect=(List<Link>) Geometry.createSplineLinks(curvePoints);
			}else{
				linksVect=(List<Link>) Geometry.createLinks(curvePoints, false);
			}
			for(Object o:linksVect){
				Link lnk=(Link)o;
				BodyFixture bfx=new BodyFixture(lnk);
				sb.addFixture(bfx);
				bfx.setUserData("Edge");
			}
			sb.setMassData(MassType.NORMAL);
			Vector2 center=sb.getWorldCenter().getNegative();
			for(Object o:linksVect){
			}
		}else if(activeTool==26){//fill area mode
			//cleanse vectors
			Vector2[] cleans=Geometry.cleanse(vectors2);
			// The freehand stroke is widened by half the cursor step on each side before being cut
			// into triangles.
			List<Vector2> outline=StrokedGeom.getStrokeGeometry(cleans, (float)(AppSettings.cursorStep/2.0));
			Vector2[] ostroke=outline.toArray(new Vector2[0]);
			if(ostroke==null||ostroke.length==0)
				return null;
			sb=new SimphyBody();
			sb.setName("FreeHandBody");
			// Outline points are taken three at a time; j<length-2 keeps j+2 in range, so with 7
			// points triangles start at 0 and 3 and the last point is left over.
			for(int j=0;j<ostroke.length-2;j+=3){
				Vector2[] tri=Geometry.cleanse(ostroke[j], ostroke[j+1], ostroke[j+2]);
				// Triangles that collapse when cleansed are skipped.
				if(tri.length!=3)
					continue;
				Triangle tr=new Triangle(tri[0], tri[1], tri[2]);
				BodyFixture bfx=new BodyFixture(tr);
				sb.addFixture(bfx);
			}
			sb.setMassData(MassType.NORMAL);
		}
		// sb stays null unless activeTool is 26.
		if(sb==null){
			return null;
		}
		sb.setFillColor(AppSettings.isSimulating()?backgroundColor:AppSettings.getVelocityColor());
		sb.setOutlineColor(AppSettings.isSimulating()?backgroundColor.darker():AppSettings.getForceColor());
		sb.setzOrder(zorder);
		return sb;
	}

	private SimphyBody createTextBody(Vector2 vector2, String txt) {
		// Blank or null text creates no body.
		if(txt==null||txt.trim().isEmpty()){
			return null;
		}
		int zorder=0;
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		String fName=(String) fontCombo.getModel().getSelectedItem();
		int fWeight=0;
		if(boldToggle.isSelected()){
			// Style flags are ORed, so bold plus italic gives Font.BOLD|Font.ITALIC.
			fWeight|=Font.BOLD;
		}
		if(italicToggle.isSelected()){
			fWeight|=Font.ITALIC;
		}
		int fSize=((Number)fontSizeSpinner.getValue()).intValue();
		// Scales 10 font units to 1 world unit and flips y, since Java2D y grows downward; size 20
		// text ends up about 2 units tall.
		AffineTransform atx=AffineTransform.getScaleInstance(0.1, -0.1);
		Font font=new Font(fName, fWeight, fSize);
		String ss = txt.trim();
		FontMetrics metrics = getFontMetrics(font);
		FontRenderContext frc = metrics.getFontRenderContext();
		GlyphVector v = font.createGlyphVector(frc, ss);
		Shape outline = v.getOutline();
		//as text shape could have its own internal coord,we need to move text to vector2 later
		SimphyBody sb=AreaBodyConverter.createBody(atx.createTransformedShape(outline),true);
		if(sb==null||sb.getFixtureCount()<=0){
			return null;
		}
		sb.setName("Text:"+textField.getText());
		sb.translate(vector2);//Align the text to drawn vector
		sb.setFillColor(AppSettings.isSimulating()?backgroundColor:AppSettings.getVelocityColor());
		sb.setOutlineColor(AppSettings.isSimulating()?backgroundColor.darker():AppSettings.getForceColor());
		sb.setzOrder(zorder);
		return sb;
	}


	private boolean combineBodiesAt(World w, Vector2 location, boolean actual) {
		int zorder=0;
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		hoveredBody=null;//to cleanse previous
		int bCount=w.getBodyCount();
		// Combining needs at least two bodies in the world.
		if(bCount<=1){
			return false;
		}
		SimphyBody top=null;
		SimphyBody bottom=null;
		int count=0;
		// Scans from the last body backwards and keeps the first two visible bodies under the
		// point; top is the first one found.
		for(int j=bCount-1;j>=0;j--) {
			SimphyBody sb=(SimphyBody) w.getBody(j);
			if(sb==null||!sb.isVisible()){
				continue;
			}
			if(bodyContainsPoint(sb, location)){
				if(count==0){
					top=sb;
					count++;
				}else if(count==1){
					bottom=sb;
					count++;
					break;
				}
			}
		}
		if(count<=1){
			return false;
		}
		Area a1=AreaBodyConverter.bodyToArea(top);
		if(a1==null){
			return false;
		}
		Area a2=AreaBodyConverter.bodyToArea(bottom);
		if(a2==null){
			return false;
		}

		if(a1.isEmpty()||a2.isEmpty()){
			return false;
		}
		// Perform CAG operation
		if(activeTool2==2){
			//call special intersect
			hoveredBody=AreaBodyConverter.intersectBody(bottom,a1);
		}else{
			// Make top the body with the higher zOrder before combining; the result takes top's
			// zOrder and bottom's colours.
			if(top.getzOrder()<bottom.getzOrder()){
				SimphyBody tmp;
				tmp=top;
				top=bottom;
				bottom=tmp;
			}
			hoveredBody=AreaBodyConverter.combineBodies(top,bottom,a1,a2,activeTool2);
		}
		if(hoveredBody==null){
			return false;
		}
		hoveredBody.setFillColor(bottom.getFillColor());
		hoveredBody.setOutlineColor(bottom.getOutlineColor());
		// With actual false this is only a preview: hoveredBody holds the result but the world is
		// not changed.
		if(actual) {
			hoveredBody.setName("CAG["+activeTool2+"]");
			hoveredBody.setMassData(MassType.NORMAL);
			hoveredBody.setOpacity(100);
			hoveredBody.setzOrder(top.getzOrder());
			// History is recorded before the world changes so the state before combining can be
			// restored.
			recordHistory();
			addBody(hoveredBody);
			//Transfer all joints from bottom to given body
			AreaBodyConverter.transferJoints(w,bottom,hoveredBody);
			// Joints are moved to the new body before the originals are removed, since dyn4j drops
			// the joints of a removed body.
			removeBody(top);
			removeBody(bottom);
			sidePanel.setSimulation(simulation);
		}
		return true;
	}

	private synchronized Joint createJoint(SimphyBody ba,SimphyBody bb, Vector2 p1, Vector2 p2,int jointCode) {
		if(p2.equals(p1))
			return null;
		if((ba==null)||(bb==null)){
			statusBar.showMessage("Can't  create joint with undefined body !", true);
			return null;
		}
		if(ba==bb){
			statusBar.showMessage(Messages.getString("dynamics.joint.sameBody"),true);
			return null;
		}
		// Keep ba as the body with the lower zOrder; the anchors swap too so each stays with its
		// body.
		if(ba.getzOrder()>bb.getzOrder()){
			SimphyBody tmp=ba;
			ba=bb;
			bb=tmp;
			Vector2 vtmp=p1;
			p1=p2;
			p2=vtmp;
		}
		//snap anchors: to snapBody center with Ctrl, axis aligned with Shift, else to body centers
		if(inputState2.isCtrlDown()){
			if(snapBody!=null&&snapBody.contains(p1)){
				p1=snapBody.getWorldCenter();
				// Keeps the first curve point on the snapped centre; needs curvePoints to hold at
				// least one point.
				curvePoints[0].set(p1);
			}
			else if(snapBody!=null&&snapBody.contains(p2)){
				p2=snapBody.getWorldCenter();
			}
		}else if(inputState2.isShiftDown()){
			// Shift keeps only the larger axis of the drag, e.g. p1 (0,0), p2 (5,2) gives p2
			// (5,0).
			Vector2 delta=p2.difference(p1);
			if(Math.abs(delta.x)>Math.abs(delta.y)){
				delta.set(delta.x, 0);
			}else{
				delta.set(0, delta.y);
			}
			p2=p1.sum(delta);
			// The straightened p2 may leave bb, in which case selectedBody2 is used as the other
			// body.
			if(!bb.contains(p2)){
				bb=selectedBody2;
			}
		}else{
			//Move anchors near center of bodies to center
			if(isNear(p1, ba.getWorldCenter())){
				p1=ba.getWorldCenter();
			}
			if(isNear(p2, bb.getWorldCenter())){
				p2=bb.getWorldCenter();
			}
		}
		Joint j=null;
		switch (jointCode) {
		case 11:
			DistanceJoint dj=new DistanceJoint(ba, bb, p1, p2);
			// A frequency of 0 makes the distance joint rigid rather than springy.
			dj.setFrequency(0);//hard joint
			dj.setDampingRatio(0.1);
			dj.setName("Distance_Joint");
			j=dj;
			break;
		case 17:
			//Don't create pulley joint between two infinite bodies
			if((ba==selectedBody2)&&(bb==selectedBody2)){
				statusBar.showMessage("Pulley joint can be created only between 2 infinite bodies !", true);
				return null;
			}
			//join spindles of same radius
			if(ba.getFixtureCount()>0&&ba.getFixture(p1)!=null&&ba.getFixture(p1).getShape() instanceof Circle){
				// Only the first SpindleJoint on the body is used to size the anchor.
				for (Joint joint : ((Iterable<Joint>)ba.getJoints())) {
					if(joint instanceof SpindleJoint){
						// find perpendicular distance join centerLine from p1
						Vector2 jdelta=(p1.difference(p2));
						Vector2 jnorm=jdelta.getRightHandOrthogonalVector().getNormalized();
						double jdist=-jnorm.dot(p1.difference(ba.getWorldCenter()));

						double radius=0;
						if(((SpindleJoint) joint).getBody1()==ba){
							radius=((SpindleJoint) joint).getRadius1();
						}else{
							radius = ((SpindleJoint) joint).getRadius2();
						}
						double ratio=1;
						double ratio2 = radius/jdist;

						double ddelta=10.0f*RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor;
						double jlen=Math.abs(radius/jdist);
						if(jlen>0.8&&jlen<1.25){
							if((jlen-1.0)*jdist < ddelta){
								jlen*=1.0;
							}
						}else if(jlen>0.3&&jlen<0.5){
							if((jlen-0.5)*jdist < ddelta){
								jlen*=0.5;
							}
						}else if(jlen>1.6&&jlen<2.5){
							if((jlen-2.0)*jdist < ddelta){
								jlen*=2.0;
							}
						}else{
							jlen=1.0;
						}
						// p1 is rescaled radially about ba's centre by jlen; outside the listed
						// bands jlen is 1 and p1 stays put.
						p1=(p1.difference(ba.getWorldCenter())).multiply(jlen).add(ba.getWorldCenter());
						break;
					}
				}
			}
			if(bb.getFixtureCount()>0&&bb.getFixture(p2)!=null&&bb.getFixture(p2).getShape() instanceof Circle){
				for (Joint joint : ((Iterable<Joint>)bb.getJoints())) {
					if(joint instanceof SpindleJoint){
						// find perpendicular distance join centerLine from p2
						Vector2 jdelta=(p2.difference(p1));
						Vector2 jnorm=jdelta.getRightHandOrthogonalVector().getNormalized();
						double jdist=-jnorm.dot(p2.difference(bb.getWorldCenter()));

						double radius=0;
						if(((SpindleJoint) joint).getBody1()==bb){
							radius=((SpindleJoint) joint).getRadius1();
						}else{
							radius = ((SpindleJoint) joint).getRadius2();
						}
						double ratio=1;
						double ratio2 = Math.abs(jdist);

						// Only if |jdist| is within 20% of the spindle radius is p2 moved
						// radially; e.g. radius 1, jdist 0.9 gives ratio about 1.11.
						if(Math.max(ratio2, radius)>0&&(Math.abs(ratio2-radius)/Math.max(ratio2, radius))<0.2){
							ratio=radius/ratio2;//assuming ratio2>0
						}
						p2=(p2.difference(bb.getWorldCenter())).multiply(ratio).add(bb.getWorldCenter());
						break;
					}
				}
			}
			SpindleJoint sj=new SpindleJoint(ba, bb, p1, p2);
			sj.setName("Pulley_Joint");
			j=sj;
			break;
		case 15:
			PrismaticJoint pj=new PrismaticJoint(ba, bb, p1, p2,p1.difference(p2), 0);
			// Slide limits are 0.8 to 1.5 times the drawn length, e.g. 10 gives 8 to 15.
			pj.setLimits(p1.distance(p2)*0.8f,p1.distance(p2)*1.5f);
			pj.setLimitEnabled(true);
			pj.setName("Prismatic Joint");
			j=pj;
			break;
		case 14:
			RopeJoint rpj= new RopeJoint(ba, bb, p1, p2);
			// The drawn length is the maximum rope length; with no lower limit the rope can
			// slacken.
			rpj.setLimits(0, ((Vector2)p1).distance(p2));
			rpj.setUpperLimitEnabled(true);
			rpj.setLowerLimitEnabled(false);
			rpj.setName("Rope_Joint");
			rpj.setCollisionAllowed(true);
			j=rpj;
			break;
		case 13:
			SpringJoint spj = new SpringJoint(ba, bb, p1, p2, 30, 0);
			spj.setName("Spring_Joint");
			spj.setCollisionAllowed(true);
			j=spj;
			break;

		case 27:
			//Don't create wheel joint to infinite body
			if((ba==selectedBody2)||(bb==selectedBody2)){
				statusBar.showMessage("Wheel joint can be created only between 2 different bodies !", true);
				return null;
			}
			// Anchored at p2 with its axis pointing from p2 toward p1.
			WheelJoint wj = new WheelJoint(ba,bb,p2,(p1.difference(p2)));
			wj.setName("Wheel_Joint");
			wj.setFrequency(8);
			wj.setDampingRatio(0.4);
			j=wj;
			break;
		default:
			return null;
		}
		j.setColor(AppSettings.snapToGrid?(AppSettings.darkTheme?backgroundColor.brighter():backgroundColor.darker())
				:AppSettings.defaultColor);
		return j;
	}

	private Joint createPulleyJoint(BodyDragAction pathAction) {
		// An empty path means nothing was drawn yet.
		if (pathAction.getPath().size() == 0) {
			return null;
		}
		Vector2 sAnchor =(Vector2) pathAction.getCurrentAnchor();
		Vector2 eAnchor = (Vector2) pathAction.getPointerWorld();
		if(isNear(sAnchor,eAnchor)) {
			return null;
		}
		hoveredBody = new SimphyBody();
		Vector2 stp;
		Vector2 edp;
		// One path point uses the two anchors as pulley points, two use the second path point and
		// the pointer, and more use path points 1 and 2, ignoring the rest.
		if (pathAction.getPath().size() == 1) {
			stp = sAnchor;
			edp = eAnchor;
		} else if (pathAction.getPath().size() == 2) {
			stp = (Vector2) pathAction.getPath().get(1);
			edp = eAnchor;
		} else {
			stp = (Vector2) pathAction.getPath().get(1);
			edp = (Vector2) pathAction.getPath().get(2);
		}
		SimphyBody selectedBody = pathAction.getBody();
		if (selectedBody == null) {
			selectedBody = (SimphyBody) selectedBody2;
		}
		SimphyBody spareBody = createTextBodyPlaceholder(simulation.world, (Vector2) eAnchor);
		if (spareBody == null) {
			spareBody = (SimphyBody) selectedBody2;
		}
		if (selectedBody == spareBody) {
			statusBar.showMessage("Pulley joint can be created only between 2 different bodies !", true);
			return null;
		}
		// Bodies and anchors swap by zOrder, but the pulley points keep their order.
		if(selectedBody.getzOrder() > spareBody.getzOrder()){
			SimphyBody stmp= selectedBody;
			selectedBody=spareBody;
			spareBody=stmp;
			Vector2 vtmp=sAnchor;
			sAnchor=eAnchor;
			eAnchor=vtmp;
		}
		//Snap it
		if(isNear(sAnchor, selectedBody.getWorldCenter())){
			sAnchor=selectedBody.getWorldCenter();
		}
		if(isNear(eAnchor, spareBody.getWorldCenter())){
			eAnchor=spareBody.getWorldCenter();
		}
		PulleyJoint sj = new PulleyJoint(selectedBody,spareBody, stp, edp, sAnchor, eAnchor);
		// Slack disabled keeps the combined rope length fixed.
		sj.setSlackEnabled(false);//ideal pulley
		sj.setName("Ideal Pulley Joint");
		return sj;
	}

}
