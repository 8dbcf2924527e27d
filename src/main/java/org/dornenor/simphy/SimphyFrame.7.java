package org.dornenor.simphy;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JFrame;
import javax.swing.Timer;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleSystem;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.ImageFont;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.mouseactions.DragAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.particles.ParticlesRenderer;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.tests.TestSimulation;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener,
        ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
    public WorldSimulation simulation;
    public WorldCamera camera;
    public GLCanvas glCanvas;
    
    private Dimension canvasSize;
    
    public WorldCanvas worldCanvas = new WorldCanvas();
    FPSAnimator animator;
    AWTGLReadBufferUtil readBufferUtil;
        
    long frameTimestamp;
    private int stepCount;
    protected String title;
    

    public ControlPanel sidePanel;
    
    private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<>();
    private PinJoint mouseJoint;
    private DragAction mouseActionHandler = new DragAction();
    public SimphyBody selectedBody2;
    public SimphyBody cameraBody = null;
    public Vector2 mousePosition = new Vector2();
    
    public PropertyPanel propertyTable;
    
    public final int MODE_DRAW_PLANE = 1;
    public final int MODE_THREE = 3;
    private boolean bodyPicked = false;    
    public int activeTool = -1;

    private boolean autoRefresh2 = true;
    private boolean axesVisible = true;
    private boolean antialiasing = false;
    private boolean actionBusy = false;
    private boolean canvasReady = false;

    public SimulationOpener animationController;
    
    // Timer that resumes the animator when it fires.
    private Timer repaintTimer;
    
    public class ScaledGLCanvas extends GLCanvas {

        public ScaledGLCanvas(GLCapabilities glCaps) {
            super(glCaps);
        }

        /**
         * If the native surface is already wider than the component, that width is returned as is.
         * Otherwise the logical width is scaled, so 800 at a factor of 1.5 becomes 1200.
         */
        @Override
        public int getSurfaceWidth() {
            int surfW = super.getSurfaceWidth();
            if (surfW > getWidth())
                return surfW;

            return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            int surfH = super.getSurfaceHeight();
            if (surfH > getWidth())
                return surfH;

            return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        // The repaint timer is one-shot. It is stopped and dropped before the animator resumes,
        // and the event is not passed on as an action command.
        if (ae.getSource() == repaintTimer) {
            repaintTimer.stop();
            repaintTimer  = null;
            animator.resume();
            return;
        }
        String actionCommand = ae.getActionCommand();
        try {
            handleAction(ae, actionCommand);
        } catch (Exception exception) {
            exception.printStackTrace();
            actionBusy = false;
        }
    }
       
    private void clearState() {

    }
    
    /**
     * The order of steps matters. PIXEL_SCALE_FACTOR has to be set before any font size is
     * computed from it. The text renderers have to exist before updateFonts compares against them.
     * The GUI viewport has to be set before GuiManager.initGL.
     */
    @Override
    public void init(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        
        // Hi-dpi screens introduce an unexpected scaling that must be
        // compensated for.
        RenderUtilities.PIXEL_SCALE_FACTOR = (float) ((Graphics2D) getGraphics()).getTransform().getScaleX();
        if (RenderUtilities.PIXEL_SCALE_FACTOR == 1)
            RenderUtilities.PIXEL_SCALE_FACTOR = drawable.getSurfaceWidth() / glCanvas.getWidth();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // coordinate system origin at the center
        gl.glOrtho(-400, 400, -300, 300, 0, 1);
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glClearColor(1f, 1f, 1f, 1f);
        
        // Check if stencil buffering is supported. Disable grid if not.
        int[] temp = new int[1];
        // The grid needs a stencil buffer, so a context with zero stencil bits switches the grid
        // setting off.
        gl.glGetIntegerv(GL2.GL_STENCIL_BITS, temp, 0);
        if (temp[0] <= 0)
            AppSettings.setShowGrid(false);
        gl.glClearStencil(0);
   
        gl.glDepthMask(false);
        gl.glDisable(GL.GL_DEPTH_TEST); 
        gl.glDisable(GL2.GL_LIGHTING); 
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);        
        
        gl.glDisable(GL.GL_MULTISAMPLE);
        gl.glEnable(GL2.GL_LINE_SMOOTH);

        gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
        gl.setSwapInterval(1);
        
        IconFont.updateFontSize();

        boolean useDistanceField = AppSettings.isShowContacts();
        // With fontSize 12 and a scale factor of 2, this gives normal 24, small 19 (24 × 0.8
        // truncated), large 38 (24 × 3 / 2 + 2), bold 24 and italic 24.
        int fontSize = (int) (RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize);
        // Create text renderers
        AppSettings.fontName="Dialog";
        RenderUtilities.normalTextRenderer = new FontResource("default-normal", 
                new Font(AppSettings.fontName, Font.PLAIN, fontSize), useDistanceField);
        RenderUtilities.smallTextRenderer = new FontResource("default-small", 
                new Font(AppSettings.fontName, Font.PLAIN, (int) (fontSize * 0.8)), useDistanceField);
        RenderUtilities.largeTextRenderer = new FontResource("default-large", 
                new Font(AppSettings.fontName, Font.BOLD, fontSize * 3 / 2 + 2), useDistanceField);
        RenderUtilities.boldTextRenderer = new FontResource("default-bold", 
                new Font(AppSettings.fontName, Font.BOLD, fontSize), useDistanceField);
        RenderUtilities.italicTextRenderer = new FontResource("default-italic", 
                new Font(AppSettings.fontName, Font.ITALIC, fontSize), useDistanceField);
        IconFont.updateFontSize();

        RenderUtilities.initialize(gl);
        RenderUtilities.iconFontRenderer = new FontResource("icon-font", IconFont.font, true);
                        
        // Set initial state.
        axesVisible = true;
        autoRefresh2 = true;
        
        BrushRegistry.loadAtlas(gl);
         
        GuiManager.setViewPort(drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        updateFonts(gl);
        loadTextures(gl);
        
        GuiManager.initGL(gl);
        
        GuiManager.setSimulation(simulation);

        // Fonts and textures are loaded a second time once the simulation has been handed to the
        // GUI, because both reload calls take the simulation as an argument.
        updateFonts(gl);
        loadTextures(gl);
        initGuiState();
                
        worldCanvas.createContext(gl, drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        readBufferUtil = new AWTGLReadBufferUtil(gl.getGLProfile(), true);
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        // Line width follows the pixel scale, so one logical pixel stays one logical pixel on
        // scaled displays.
        RenderUtilities.setLineWidth(gl, RenderUtilities.PIXEL_SCALE_FACTOR);
        if (AppSettings.isShowJoints())
            gl.setSwapInterval (1);
        else
            gl.setSwapInterval (0);
        // glClear only clears stencil bits that the stencil write mask allows, so the mask is
        // opened before the clear.
        gl.glStencilMask(0xFF); // Allow clearing of stencil buffer
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);        
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Hide the loading indicator once loading is complete.
        if (animationController.isLoadingVisible() && animationController.getProgress() > 99.0) {
            animationController.setLoadingVisible(false);
            GuiManager.reValidateGui();
            if (title != null)
                reloadWorld(true);
        }
        
        if (autoRefresh2) {
            loadTextures(gl);
        }
        if (axesVisible) {
            updateFonts(gl);
        }
        
        // antialiasing acts as a one-shot trigger for a GUI render plus a script recompile, and it
        // is cleared as soon as both have run.
        if (antialiasing) {
            GuiManager.render(gl);
            ScriptManager.recompileScript();
            antialiasing = false;
        }
        // While the loading overlay is visible, only the scene is drawn. Input, physics and sound
        // are all skipped.
        if (animationController.isLoadingVisible()) {

            renderScene(gl);
            return;
        }
        try {
            processInput();
        } catch (Exception e) {
            e.printStackTrace();
            LoggingSetup.logException(e);
            actionBusy = false;
        }
        
        updateSimulation();
        renderScene(gl);     
       
        SoundManager.update();
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        worldCanvas.getContext().destroy(drawable.getGL().getGL2());
        GuiManager.getGui().dispose(drawable.getGL().getGL2());
        SoundManager.dispose();
    }

    @Override
    public void reshape(GLAutoDrawable drawable,
                        int x,
                        int y,
                        int canvasWidth,
                        int canvasHeight) {
        
        // An unchanged size returns at once, so canvasSize must already be non-null when the first
        // reshape arrives.
        if (canvasWidth == canvasSize.width && canvasHeight == canvasSize.height) return;
        
        RenderUtilities.PIXEL_SCALE_FACTOR = (float) drawable.getSurfaceWidth() / glCanvas.getWidth();
        RenderUtilities.METER_TO_PIXEL = 100f;
        canvasSize = new Dimension(canvasWidth, canvasHeight);
        RenderUtilities.canvasHeight = canvasHeight;
        RenderUtilities.canvasWidth = canvasWidth;
        GL2 gl = drawable.getGL().getGL2();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity(); 
        // The origin sits at the canvas centre with one unit per pixel, so a 1024 by 768 canvas
        // spans -512..512 by -384..384.
        gl.glOrtho(-canvasWidth / 2.0, canvasWidth / 2.0, -canvasHeight / 2.0, canvasHeight / 2.0, 0, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        RenderUtilities.resize(gl, canvasWidth, canvasHeight);
     
        GuiManager.setViewPort(canvasWidth, canvasHeight);
        // The world canvas is resized only once canvasReady is set.
        if (canvasReady && worldCanvas != null) {
            worldCanvas.handleResize(canvasWidth, canvasHeight);
        }

        GuiManager.getGui().handleWorldCamera();
       
    }
    
    /**
     * This method is synchronized, so the read-and-reset of stepCount cannot interleave with
     * another synchronized caller on this frame.
     */
    synchronized void updateSimulation() {           
        long nanoTime = System.nanoTime();
        long frameTime = nanoTime - frameTimestamp;
        frameTimestamp = nanoTime;
        // Pending manual steps are read and zeroed in one place, so each request is consumed by
        // exactly one frame.
        int steps = stepCount;
        stepCount = 0;
        double bodyUpdateTime = 0;
        
        prepareFrame();
        // Update physics engine.
        if (!isPaused()) {
            double tempTime = this.simulation.getTime();
            // Nanoseconds to seconds.
            double frameTimeSeconds = frameTime / 1000000000.0;
            boolean updateSuccessful = false;
            double stepFrequency = this.simulation.getWorld().getSettings().getStepFrequency();
            double stepTime = frameTimeSeconds * this.simulation.zoom;
            int max = (int) Math.ceil(this.simulation.zoom);
            // Step frequency is used here as seconds per step. The elapsed frame time is scaled by
            // zoom. For example, at 1/60 s per step, a 0.05 s frame, zoom 1 and nothing
            // accumulated, floor(0.05 / 0.01667) gives 3 steps, which the ceil(zoom) cap then cuts
            // to 1.
            if (stepTime >= stepFrequency){
                // Run the required number of steps. 
                int stepsToRun = (int)Math.floor((stepTime + this.simulation.getWorld().getAccumulatedTime()) / stepFrequency);
                if (stepsToRun > max) {
                    stepsToRun = max;
                    stepTime = stepsToRun * stepFrequency;
                }
                simulation.getWorld().step(stepsToRun);
            }
            else {
                // Simulation step is larger than the frame time.
                // Scale original frequency by time factor.
                double tempFreq = simulation.getWorld().getSettings().getStepFrequency();
                double tempStep = tempFreq * this.simulation.zoom;
                simulation.getWorld().getSettings().setStepFrequency(tempStep);
                simulation.getWorld().step(1);
                stepTime = 0.0;
                
                // Reset the original time step.
                simulation.getWorld().getSettings().setStepFrequency(tempFreq);
            }
            
            // bodyUpdateTime is the simulated time actually advanced. Scripts, circuits and body
            // actions all receive this value rather than the wall-clock frame time.
            bodyUpdateTime = this.simulation.getTime() - tempTime;
        
            if (ScriptManager.isActive()) {
                ScriptManager.wordUpdatePerformed(simulation.getTime(), bodyUpdateTime);
                if (worldCanvas.isCanvasActive)
                    worldCanvas.update((float)bodyUpdateTime, false);
            }
            if (CircuitManager.isActive()) {
                CircuitManager.update(bodyUpdateTime);                           
            }

            if (simulation instanceof TestSimulation) {
                TestSimulation tp = (TestSimulation)simulation;
                tp.onStep(stepTime, updateSuccessful);           
            }
       
        }
        else if (steps > 0) {
            // Paused with pending steps.
            double tempTime = this.simulation.getTime();
            double stepFrequency = this.simulation.getWorld().getSettings().getStepFrequency();
            double stepTime = stepFrequency*this.simulation.zoom;
            // Each sub-step is a fifth of the scaled step frequency.
            double subStep = stepTime / 5d;
            boolean updateSuccessful = false;
            double successfulUpdateTime = 0.0d;
            // Clearing the accumulator and setting the step frequency to subStep makes each update
            // consume exactly its own subStep, with no time left over from earlier frames.
            simulation.getWorld().setAccumulatedTime(0);
            simulation.getWorld().getSettings().setStepFrequency(subStep);
            for (int i = 0; i < steps; i++) {
                updateSuccessful = simulation.getWorld().update(subStep);
                if (updateSuccessful)
                    successfulUpdateTime += subStep;
            }
            
            // Run an extra step if the last step's delta time ratio is low.
            boolean extraStep = simulation.getWorld().getStep().getDeltaTimeRatio() < 0.9;
            if (extraStep) {            
                simulation.getWorld().update(subStep);
                if (updateSuccessful)
                    successfulUpdateTime += subStep;
            }
            
            // The normal step frequency and an empty accumulator must be restored before anything
            // else reads the world settings, including the onStep call below.
            simulation.getWorld().getSettings().setStepFrequency(stepFrequency);
            simulation.getWorld().setAccumulatedTime(0.0);
            bodyUpdateTime = this.simulation.getTime() - tempTime;
            
            if (CircuitManager.isActive()) {
                CircuitManager.update(bodyUpdateTime);                    
            }
            if (ScriptManager.isActive()) {
                ScriptManager.wordUpdatePerformed(simulation.getTime(), bodyUpdateTime);            
                if (worldCanvas.isCanvasActive)
                    worldCanvas.update((float)bodyUpdateTime, false);
            }
            
            if (simulation instanceof TestSimulation) {
                TestSimulation tp = (TestSimulation)simulation;
                tp.onStep(steps*simulation.getWorld().getSettings().getStepFrequency(), true);            
            }              
        }
        // While a test simulation records, the picked body may have been removed from the world.
        // If it is no longer found, the picker, the property table and the mouse joint are all
        // cleared.
        if (simulation instanceof TestSimulation) {
            TestSimulation tp = (TestSimulation)simulation;
            if (tp.isRecording()) {
                sidePanel.setSimulation(tp);
                
                // Verify if the selected body is still present in the world.
                if (bodyPicker.isActive()) {
                    Body temp = bodyPicker.get();
                    boolean present = false;
                    int count = tp.getWorld().getBodyCount();
                    for (int i = 0; i < count; i++) {
                        Body b = tp.getWorld().getBody(i);
                        if (b != null && temp == b) {
                            present = true;
                            break;
                        }
                    }
                    if (!present) {
                        bodyPicker.clear();
                        bodyPicked = false;
                        propertyTable.setSelectedBody((SimphyBody)null);
                        mouseJoint = null;
                    }
                }               
            }
        }
        
        updateFrame(frameTime);
        
        // Update COM bodies and drop the invalid ones.
        for (COMBody body : simulation.getComBodies())
            body.update();
        
        // The list is walked backwards so that remove(i) does not shift entries that are still to
        // be visited.
        for (int i = simulation.getComBodies().size()-1; i >= 0 ; i--) {
            simulation.getComBodies().get(i).update();
            if (!simulation.getComBodies().get(i).isValid())
                simulation.getComBodies().remove(i);
        }
        
        // Run the update actions
        if (!isPaused() || steps > 0) {
            int tempSize = simulation.getWorld().getBodyCount();
            for (int i = 0; i < tempSize; i++) {
                SimphyBody body = (SimphyBody)simulation.getWorld().getBody(i);
                if (body != null)
                    body.act(bodyUpdateTime);
            }
            for (SimphyBody body : simulation.getComBodies()) {
                body.act(bodyUpdateTime);
            }
        }
        else if (steps == 0){
            // Update controllers on bodies.
            for (CopyOnWriteArrayList<AbstractBodyController> tempList : simulation.getControllerLists()) {
                for (AbstractBodyController controller : tempList) {
                    controller.update();
                }
            }            
        }
        
        if (ShapesManager.isActive()) {
            try {
                ShapesManager.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The GUI receives the frame time in milliseconds, and only on frames with no pending
        // manual step.
        if (steps == 0 && GuiManager.isActive()) {
            GuiManager.updateGUI(frameTime / 1000000.0f);
        }
        TextureManager.updateTime(simulation.getTime());
        // Update coordinate of selected point if needed.
        if (AppSettings.getSelectedBody() != null && AppSettings.hasSelection()) {
            // The selection point maps mousePosition from the selected body's local frame into
            // world space. This is skipped while tool 36 is active with a drag in progress.
            if (activeTool != 36 || !mouseActionHandler.isActive()) {
                AppSettings.selectionCenter = AppSettings.getSelectedBody().getWorldPoint(mousePosition);
                if (AppSettings.showNormals)
                    AppSettings.selectionAngle = AppSettings.selectionOffset 
                        + AppSettings.getSelectedBody().getTransform().getRotationAngle();
            }
        }
        // Update general camera movement        
        camera.update(frameTime / 1000000000.0);
        
    }
    
    /**
     * Clearing autoRefresh2 means textures reload again only when something sets the flag.
     */
    private void loadTextures(GL2 gl) {
        autoRefresh2 = false;
        // The progress label changes only when progress is already above 89.
        if (animationController.isLoadingVisible() && animationController.getProgress() > 89.0) {
            animationController.setProgress(90.0, "Loading textures");
        }      
        TextureManager.updateTextures(gl, simulation);
    }
    
    /**
     * axesVisible is the request flag for font reloading, and this call clears it.
     */
    private void updateFonts(GL2 gl) {
        axesVisible = false; // Cleared once the text renderers are updated. 
        
        boolean useDistanceField = AppSettings.isShowContacts();
        int defaultFontSize = (int) (RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize);
        boolean fontsRecreated = false;
        // Fonts are rebuilt only when the scaled size or the family name (compared ignoring case)
        // has changed. With fontSize 12 and factor 2, normal is 24, small is round(18) = 18, large
        // is 38 and bold is 25.
        if (defaultFontSize != RenderUtilities.normalTextRenderer.getFont().getSize() ||
                !AppSettings.fontName.equalsIgnoreCase(RenderUtilities.normalTextRenderer.getFont().getFamily())) {
            RenderUtilities.normalTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.PLAIN, defaultFontSize), useDistanceField);
            RenderUtilities.smallTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.PLAIN, (int) Math.round(defaultFontSize * 0.75)), useDistanceField);
 
            RenderUtilities.largeTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.BOLD, defaultFontSize * 3 / 2 + 2), useDistanceField);
            RenderUtilities.boldTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.BOLD, defaultFontSize + 1), useDistanceField);
            RenderUtilities.italicTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.ITALIC, defaultFontSize), useDistanceField);
            fontsRecreated = true;
        }
        // The icon font follows 1.5 × scale × fontSize, truncated. At scale 2 and fontSize 12 that
        // is 36, and any other ICON_HEIGHT triggers a rebuild.
        if ((int)(1.5d*RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize) != IconFont.ICON_HEIGHT) {
            // gui size is different.
            IconFont.updateFontSize();
            RenderUtilities.iconFontRenderer.set(IconFont.font, useDistanceField);
            ImageFont.loadGlyphs();
        }
        
        // Every renderer reloads on each call, even when no font object changed.
        RenderUtilities.normalTextRenderer.reload(gl, simulation);
        RenderUtilities.smallTextRenderer.reload(gl, simulation);
        RenderUtilities.largeTextRenderer.reload(gl, simulation);
        RenderUtilities.boldTextRenderer.reload(gl, simulation);
        RenderUtilities.italicTextRenderer.reload(gl, simulation);
        RenderUtilities.iconFontRenderer.reload(gl, simulation);
        FontRegistry.refreshFonts(gl, simulation);
        
        // Rebuild the GUI with the new fonts.
        if (fontsRecreated) {
            GuiManager.setDefaultFont(org.dornenor.simphy.gfx.Font.DEFAULT_FONT);
            GuiManager.updateState("reload");
            System.out.println("Fonts updated in updateTextRenderer ");
        }       
    }
    
    /**
     * Renders the body and other associated graphics such as velocity
     * vectors, controllers and tracers.
     *
     * @param gl
     * @param body
     */
    private void renderBody(GL2 gl, SimphyBody body) {
        // Shape, normals, rotation disc, centre and charge are drawn in body-local coordinates.
        // Velocity, controllers and tracers come after the pop and use world coordinates.
        RenderUtilities.pushTransform(gl);
        RenderUtilities.applyTransform(gl, body.getTransform());
        body.render(gl);

        if (AppSettings.isShowMarkers()) {
            body.renderNormals(gl);
        }
        if (AppSettings.isShowHighlights()) {
            body.renderRotationDisc(gl);
        }
        if (AppSettings.isShowAxisLabels()) {
            // The centre marker is drawn 6 units wide, and the previous width is restored
            // afterwards.
            float lineWidth = RenderUtilities.setLineWidth(gl, 6f);
            body.renderCenter(gl);
            RenderUtilities.setLineWidth(gl, lineWidth);
        }

        if (body.getCharge() != 0) {
            body.renderCharge(gl);
        }
        RenderUtilities.popTransform(gl);

        if (AppSettings.isShowShadows()) {
            body.renderVelocity(gl);
        }

        // Show controller graphics if present.
        if (simulation.getControllers(body) != null) {
            // The caller's line width is saved and then restored once all controllers are drawn.
            float lineWidth = RenderUtilities.getLineWidth(gl);
            RenderUtilities.setLineWidth(gl, 1.5f);
            RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));

            for (AbstractBodyController controller : simulation.getControllers(body)) {
                if (!controller.isEnabled())
                    continue;
                if (!controller.isVisible()) 
                    continue;
                Vector2 center = body.getWorldCenter();
                if (controller instanceof TorqueController) {
                    double angle = ((TorqueController) controller).getTorque() ;
                    // Render only for large amounts of torque.
                    angle *=2d*AppSettings.getMinimumSpeed();
                    if (Math.abs(angle) > 5.0 / RenderUtilities.scaleFactor) {
                        RenderUtilities.drawArc(gl, center.x, center.y, 0.15, 0, angle, true);
                    }
                } else if (controller instanceof ForceController) {
                    ForceController controller2 = (ForceController) controller;
                    Vector2 relPosition = controller2.getPoint();
                    // In mode 2 a circle is drawn around the world centre, with the radius equal
                    // to the application point's distance from the body origin.
                    if (controller2.getMode() == 2) {
                        RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));
                        RenderUtilities.drawCircleFromCenter(gl, relPosition.getMagnitude(), center.x, center.y, false, false);
                    }
                    Vector2 point = body.getWorldPoint(relPosition);
                    drawForceArrow(gl, body, simulation.world, point, controller2.getForce(), 7, 
                            controller.getName(), 0);
                } else if (controller instanceof PathController) {
                    PathController pathController = (PathController) controller;
                    Vector2 vectorCenter = body.getWorldCenter();
                    // The path force arrow appears only when the body's FBD is drawn and label 2
                    // is visible.
                    if (body.isFbdDrawn() && AppSettings.isLabelVisible(2)) {
                        drawForceArrow(gl, body, simulation.world, 
                                vectorCenter, pathController.getForce(), 7,
                                controller.getName(), 0);
                    }                    
                    if (pathController.isVisible()) {
                        pathController.getCurve().render(gl);
                    }
                }
            }
            RenderUtilities.setLineWidth(gl, lineWidth);
        }

        // Draw tracer trail.
        if (simulation.getTracers(body) != null) {
            for (Tracer trail : simulation.getTracers(body)) {
                if (!trail.isVisible())
                    continue;
                trail.renderPoints(gl, cameraBody, mousePosition);
            }
        }
    }
    
    private void renderParticles(GL2 gl, ParticleSystem system) {
        // Particle systems form a chain through m_next, and each system in it is drawn. A null
        // start draws nothing.
        while (system != null) {
            ParticlesRenderer.render(gl, system, camera);            
            system = system.m_next;       
        }
    }
}
