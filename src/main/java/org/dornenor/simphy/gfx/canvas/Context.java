/*
 * Records 2D canvas-style drawing calls as a queue of commands and replays them through OpenGL
 * when paint() runs. Each drawing call captures the current DrawState and points already mapped
 * through the current transform, so the replay does not depend on state changes made after
 * queuing. With framebuffer-object support, the replay draws into a 4-sample framebuffer, blits it
 * into a single-sample texture and, for canvases that are not an OffscreenCanvas, draws that
 * texture as a quad. create() must run on the GL context before paint() can use the framebuffers,
 * and resize() only marks a rebuild that the next paint() performs before it replays anything.
 * Animations are kept outside the queue and drawn at the end of each paint() until their brush
 * stops animating.
 */
package org.dornenor.simphy.gfx.canvas;

import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.AWTUtils;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.DrawStyle;
import org.dornenor.simphy.gfx.FillPattern;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gfx.ImageData;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.TextMetrics;
import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.scripting.SimphyScriptException;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.ds.SnapshotArray;
import org.dornenor.simphy.utilities.GLFramebufferUtilities;

/**
 * Holds one canvas's drawing state, its queued commands and the GL objects it renders into; public
 * calls queue work, and paint() executes it with the GL instance it is given.
 */
public class Context {

	/**
	 * Single-sample resolve framebuffer whose color attachment is the texture below; the
	 * multisampled buffer is blitted into it after each replay.
	 */
	private int fboId;
	/**
	 * Multisampled framebuffer that receives all replayed drawing, with the color and stencil
	 * renderbuffers attached.
	 */
	private int fboMsaaId;
	/**
	 * Texture holding the resolved image; paint() draws it to the screen, and other contexts
	 * sample it through getTextureId() when this canvas is drawn into them.
	 */
	protected int textureId;
	/**
	 * Depth renderbuffer attached to the resolve framebuffer.
	 */
	private int rboId;
	private int rboColorId;
	private int rboDepthId;
	/**
	 * Multisampled stencil renderbuffer used by the clip routines to mask drawing.
	 */
	private int rboStencilId;

	/**
	 * Size of every buffer and of the orthographic projection; create() replaces the 2048
	 * defaults, and resize() can only enlarge it.
	 */
	private int TEXTURE_WIDTH = 2048;
	private int TEXTURE_HEIGHT = 2048;
	/**
	 * Sample count shared by the color and stencil renderbuffers, so both multisampled attachments
	 * stay compatible.
	 */
	private final int MSAA = 4;
	/**
	 * Cleared in create() when framebuffer objects are unavailable; paint() then replays straight
	 * into whatever framebuffer is bound.
	 */
	private boolean useFBO = true;
	/**
	 * Guards create() against running twice; destroy() and resize() clear it so GL objects are
	 * built again.
	 */
	protected boolean contextCreated = false;

	/**
	 * Snapshots pushed by save() and popped by restore(); the popped object becomes the live
	 * state.
	 */
	protected Stack<DrawState> stateStack = new Stack<DrawState>();
	/**
	 * Live state; queued commands keep a reference to the instance current when they were queued,
	 * so most setters swap in a copy instead of changing this one.
	 */
	private DrawState state = new DrawState();
	/**
	 * Set after a command captures the state or after save(); the next transform change then
	 * copies the Transform before changing it, so queued commands and saved states keep their
	 * matrix.
	 */
	private boolean transformDirty = false;

	/**
	 * Current path, stored in transformed coordinates because each point is mapped through the
	 * transform as it is added.
	 */
	Path2D path = new Path2D();;// by default
	/**
	 * Composite operation in force during replay; null stands for source-over.
	 */
	GlobalCompositeOperation globalCompositeOperation = null;

	/**
	 * Clip path active in the replay; it is set by CLIP and RESTORE_STATE and re-applied at the
	 * start of each replay because the stencil is rebuilt.
	 */
	private Path2D clip = null;
	protected ArrayList<Integer> pathFillDisplayList = new ArrayList<Integer>();

	/**
	 * Pending commands; paint() takes a snapshot of the items, clears the queue and replays the
	 * snapshot.
	 */
	protected SnapshotArray<RenderCommand> commands = new SnapshotArray<RenderCommand>();

	/**
	 * Set by resize(); the next paint() rebuilds the buffers and skips its replay.
	 */
	private boolean needsRebuild = false;
	/**
	 * Animated images keyed by their four transformed corners; keys are arrays, so map lookups
	 * compare by identity.
	 */
	private ConcurrentHashMap<Vector2[], Image> animations = new ConcurrentHashMap<Vector2[], Image>();
	/**
	 * Owning canvas; whether it is an OffscreenCanvas or a WorldCanvas decides buffer sizing,
	 * whether the texture is drawn to the screen and whether scissoring is re-enabled.
	 */
	public final Object canvas;

	/**
	 * No GL work happens here; create() allocates the buffers once a GL instance is available.
	 */
	public Context(Object canvas) {
		this.canvas = canvas;
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------Lifecycle Methods-----------------------------------------------------
	// ----------------------------------------------------------------------------------------
	public void create(GL2 gl, int width, int height) {
		// A second call is ignored until destroy() or resize() clears the flag, so repeated calls
		// from a render loop are cheap.
		if (contextCreated) {
			return;
		}

		contextCreated = true;

		// Offscreen canvases get buffers of their exact size; other canvases round each side up,
		// for example 800 by 600 becomes 1024 by 1024.
		if (canvas instanceof OffscreenCanvas) {
			TEXTURE_WIDTH = width;
			TEXTURE_HEIGHT = height;
		} else {
			TEXTURE_WIDTH = MathUtils.nextPowerOfTwo(width);
			TEXTURE_HEIGHT = MathUtils.nextPowerOfTwo(height);
		}

		// Without this extension no GL objects are created and the flag stays set, so paint()
		// takes its direct-draw branch.
		if (!gl.isExtensionAvailable("GL_ARB_framebuffer_object")) {
			useFBO = false;
		}

		if (!useFBO) {
			return;
		}

		// / create texture
		if (gl.isExtensionAvailable("GL_ARB_multitexture")) {
			// Texture unit 0 is made active before binding so the new texture is set up on the
			// unit paint() later uses.
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		}
		gl.glEnable(GL2.GL_TEXTURE_2D);
		int[] textureIds = new int[1];
		gl.glGenTextures(textureIds.length, textureIds, 0);
		textureId = textureIds[0];
		gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureId());
		// Nearest filtering and edge clamping keep texels from being blended with neighbours or
		// wrapped from the opposite edge when the texture is drawn.
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

		// Storage is allocated with no initial pixels; the blit after each replay fills it.
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, TEXTURE_WIDTH, TEXTURE_HEIGHT, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, null);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);

		// /MSAA fbo
		int[] fboMsaaIds = new int[1];
		// The multisampled framebuffer stays bound while its renderbuffers are created and
		// attached below.
		gl.glGenFramebuffers(fboMsaaIds.length, fboMsaaIds, 0);
		fboMsaaId = fboMsaaIds[0];
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, fboMsaaId);

		if (GLFramebufferUtilities.hasGlError()) {
			System.out.println("Err on 390 line");
		}
		// Create the color buffer and attach it to the fbo
		int[] rboColorIds = new int[1];
		gl.glGenRenderbuffers(rboColorIds.length, rboColorIds, 0);
		rboColorId = rboColorIds[0];
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rboColorId);

		if (GLFramebufferUtilities.hasGlError()) {
			System.out.println("Create Context Err on 398 line");
		}
		// Color storage has the same size as the texture, so the resolve blit copies the same
		// rectangle one to one.
		gl.glRenderbufferStorageMultisample(GL2.GL_RENDERBUFFER, MSAA, GL2.GL_RGBA8, TEXTURE_WIDTH, TEXTURE_HEIGHT);

		if (GLFramebufferUtilities.hasGlError()) {
			System.out.println("Create Context Err on 402 line");
		}
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, 0);

		if (GLFramebufferUtilities.hasGlError()) {
			System.out.println("Create Context Err on 406 line");
		}
		if (!GLFramebufferUtilities.isFramebufferComplete(gl, fboMsaaId)) {
			System.out.println("Create Context  Error: Frame buffer failed id=" + fboMsaaId);
		}
		// Multisampled stencil buffer for clipping
		int[] rboStencilIds = new int[1];
		gl.glGenRenderbuffers(rboStencilIds.length, rboStencilIds, 0);
		rboStencilId = rboStencilIds[0];
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rboStencilId);
		// Stencil storage uses the same sample count as the color buffer, since a framebuffer's
		// attachments must agree on samples.
		gl.glRenderbufferStorageMultisample(GL2.GL_RENDERBUFFER, MSAA, GL2.GL_STENCIL_INDEX, TEXTURE_WIDTH, TEXTURE_HEIGHT);
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, 0);

		// Both multisampled renderbuffers are attached to the framebuffer bound earlier in this
		// method.
		gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_RENDERBUFFER, rboColorId);
		gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_STENCIL_ATTACHMENT, GL2.GL_RENDERBUFFER, rboStencilId);

		try {
			// Unbinding returns drawing to the default framebuffer before the resolve framebuffer
			// is built.
			gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// /RESOLVE fbo
		int[] fboIds = new int[1];
		// The resolve framebuffer is single-sampled so a blit into it averages the samples into
		// the texture.
		gl.glGenFramebuffers(fboIds.length, fboIds, 0);
		fboId = fboIds[0];
		// attach to it
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, fboId);

		int[] rboIds = new int[1];
		gl.glGenRenderbuffers(rboIds.length, rboIds, 0);
		rboId = rboIds[0];
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rboId);
		// The depth renderbuffer matches the texture size, as attachments of one framebuffer must
		// share dimensions.
		gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_DEPTH_COMPONENT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, 0);

		// Attach the texture to the FBO as its color destination
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, getTextureId(), 0);
		// Attach the depth render buffer to the FBO as it's depth destination
		gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_RENDERBUFFER, rboId);

		// Leaving framebuffer 0 bound means drawing outside paint() is not redirected into the
		// canvas buffers.
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);

	}

	public void destroy(GL2 gl) {
		// Nothing to release when create() never ran or destroy() already ran.
		if (!contextCreated) {
			return;
		}

		// cleanup fbos & textures
		if (fboId > 0) {
			// Both framebuffers are deleted together and only when the resolve framebuffer exists,
			// which is the case only on the framebuffer path.
			gl.glDeleteFramebuffers(2, new int[] { fboMsaaId, fboId }, 0);
		}
		if (rboId > 0) {
			// The three renderbuffers are released in one call.
			gl.glDeleteRenderbuffers(3, new int[] { rboStencilId, rboColorId, rboId }, 0);
		}

		if (getTextureId() > 0) {
			gl.glDeleteTextures(1, new int[] { getTextureId() }, 0);
		}

		// Ids are set to -1 so the positive-id checks here and in paint() skip them later.
		fboId = -1;
		fboMsaaId = -1;
		rboId = -1;
		rboStencilId = -1;
		rboColorId = -1;
		textureId = -1;

		contextCreated = false;
		System.out.println(" disposed context " + this);
		// Clearing the queued work and state as well leaves the context ready for a fresh
		// create().
		reset();
	}

	public void reset() {
		// Saved states are discarded, so a later restore() does nothing until save() is called
		// again.
		stateStack.clear();

		state = new DrawState();
		// The shared renderer is reset together with this context's own state.
		Context2DRenderer.reset();
		commands.clear();

		// Both paths are emptied before the current path is replaced, so a holder of the old
		// object also sees it empty.
		path.beginPath();
		tmp_path.beginPath();
		path = new Path2D();
		clip = null;
		animations.clear();
		globalCompositeOperation = null;

		// A CLEAR is queued so the next replay wipes the target to transparent.
		commands.add(new RenderCommand(RenderCommand.CLEAR, null));

		// The fresh state shares no Transform with any queued command, so no copy is needed before
		// the next transform change.
		transformDirty = false;
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------Render Staff-----------------------------------------------------
	// ----------------------------------------------------------------------------------------

	public void paint(GL2 gl) {
		// Runs once per frame: a pending rebuild consumes the call; otherwise queued commands are
		// replayed, the texture is drawn for on-screen canvases, and animations are drawn last.
		gl.glEnable(GL2.GL_MULTISAMPLE);

		// The line width is set from the live state and the previous width is put back at the end
		// of the method.
		float previousLineWidth = RenderUtilities.setLineWidth(gl, state.lineWidth);
		gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);

		// After resize(), old objects are deleted, create() builds them at the new size and both
		// framebuffers are cleared; the method then returns without replaying, so queued commands
		// wait for the next call.
		if (needsRebuild && !contextCreated) {
			if (!contextCreated) {
				// The objects made at the old size are deleted before create() replaces them.
				if (fboId > 0) {
					gl.glDeleteFramebuffers(2, new int[] { fboMsaaId, fboId }, 0);
					gl.glDeleteRenderbuffers(3, new int[] { rboStencilId, rboColorId, rboId }, 0);
					gl.glDeleteTextures(1, new int[] { getTextureId() }, 0);
				}
				// For on-screen canvases create() rounds the stored size up again, for example a
				// resize to 1500 wide gives 1500 here and a 2048-wide texture.
				create(gl, TEXTURE_WIDTH, TEXTURE_HEIGHT);
				if (useFBO) {
					boolean scissor = gl.glIsEnabled(GL2.GL_SCISSOR_TEST);
					// The scissor test would limit glClear, so it is turned off while the new
					// buffers are cleared to transparent and restored afterwards.
					gl.glDisable(GL2.GL_SCISSOR_TEST);
					gl.glClearColor(0, 0, 0, 0);
					gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, fboMsaaId);
					gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_STENCIL_BUFFER_BIT);
					gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, fboId);
					gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
					gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
					if (scissor) {
						gl.glEnable(GL2.GL_SCISSOR_TEST);
					}
				}
			}
			needsRebuild = false;
			return;
		}

		// Without framebuffers, the clip and composite operation are applied and the commands are
		// replayed directly into the bound framebuffer.
		if (!useFBO) {
			if (clip != null) {
				clip(gl, clip);
			} else {
				clearClip(gl);
			}
			if (globalCompositeOperation != null) {
				globalCompositeOperation.apply(gl);
			}
			Context2DRenderer.begin(gl, state.strokeStyle, state.fillStyle, state.globalAlpha, state.lineWidth, TEXTURE_WIDTH, TEXTURE_HEIGHT);
			// The item array and count are taken before the queue is cleared, so the loop replays
			// exactly the commands queued up to this point.
			Object[] items = commands.begin();
			int size = commands.size;
			commands.clear();
			for (int i = 0; i < size; i++) {
				render((RenderCommand) items[i], gl);
			}
			commands.end();
			Context2DRenderer.end();
			// The stencil test is switched off so drawing after the replay is not masked by a
			// clip.
			gl.glDisable(GL2.GL_STENCIL_TEST);
			if (globalCompositeOperation != null) {
				GlobalCompositeOperation.SOURCE_OVER.apply(gl);
			}

		} else {
			// The texture is redrawn only when something was queued; otherwise it keeps the
			// previous image and only the quad below is drawn.
			if (commands.size > 0) {
				GlobalCompositeOperation.SOURCE_OVER.apply(gl);
				Context2DRenderer.begin(gl, state.strokeStyle, state.fillStyle, state.globalAlpha, state.lineWidth, TEXTURE_WIDTH, TEXTURE_HEIGHT);
				// Color is blended with source alpha and alpha with one, so drawing onto a
				// transparent texture stores premultiplied color with the correct coverage.
				gl.glBlendFuncSeparate(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA, GL2.GL_ONE, GL2.GL_ONE_MINUS_SRC_ALPHA);
				renderToFBO(gl);
				Context2DRenderer.end();
			}

			// Offscreen canvases are not shown directly; their texture is drawn when another
			// context replays a DRAW_CANVAS command.
			if (!(canvas instanceof OffscreenCanvas)) {
				// draw to main fbo-texture
				gl.glActiveTexture(GL2.GL_TEXTURE0);
				gl.glEnable(GL2.GL_TEXTURE_2D);
				gl.glBindTexture(GL2.GL_TEXTURE_2D, getTextureId());
				// The texture holds premultiplied color, so the source factor is one rather than
				// source alpha.
				gl.glBlendFunc(GL2.GL_ONE, GL2.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColor4f(1, 1, 1, 1);
				gl.glBegin(GL2.GL_QUADS);
				// In renderToFBO canvas y = TEXTURE_HEIGHT lands on texture row 0, so v = 0 is
				// mapped back to y = TEXTURE_HEIGHT.
				gl.glTexCoord2d(0, 0);
				gl.glVertex2d(0, TEXTURE_HEIGHT);

				gl.glTexCoord2d(1, 0);
				gl.glVertex2d(TEXTURE_WIDTH, TEXTURE_HEIGHT);

				gl.glTexCoord2d(1, 1);
				gl.glVertex2d(TEXTURE_WIDTH, 0);

				gl.glTexCoord2d(0, 1);
				gl.glVertex2d(0, 0);
				gl.glEnd();

				gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
				gl.glDisable(GL2.GL_TEXTURE_2D);
				// The usual straight-alpha blend is restored for whatever the frame draws next.
				gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);

			}
		}

		// Animations bypass the queue and are drawn every frame on top, into whichever framebuffer
		// is bound; finished ones are removed, which ConcurrentHashMap allows while its key set is
		// being iterated.
		if (animations.size() > 0) {
			for (Vector2[] points : animations.keySet()) {
				Image image = animations.get(points);
				Context2DRenderer.drawImage(image, points[0], points[1], points[2], points[3]);
				if (!image.getBrush().isAnimating()) {
					animations.remove(points);
				}
			}
		}
		// Multisampling and line width are put back to what they were before paint().
		gl.glDisable(GL2.GL_MULTISAMPLE);
		RenderUtilities.setLineWidth(gl, previousLineWidth);
	}

	/**
	 * Replays the queue into the multisampled framebuffer, resolves it into the texture and
	 * restores the projection, modelview, viewport and scissor state that it changed.
	 */
	private void renderToFBO(GL2 gl) {
		// Only the draw binding changes; the read binding is set just before the blit.
		gl.glBindFramebuffer(GL2.GL_DRAW_FRAMEBUFFER, fboMsaaId);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Top is 0 and bottom is the texture height, so canvas y grows downward and one unit is
		// one texel.
		gl.glOrthof(0, TEXTURE_WIDTH, TEXTURE_HEIGHT, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// The scissor test and the viewport are set to cover the whole texture so nothing in the
		// frame's own clipping cuts off the canvas.
		gl.glDisable(GL2.GL_SCISSOR_TEST);
		gl.glViewport(0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT);
		gl.glDisable(GL2.GL_DEPTH_TEST);

		// The stencil mask is built again at the start of each replay so a clip set in an earlier
		// frame still applies.
		if (clip != null) {
			clip(gl, clip);
		} else {
			clearClip(gl);
		}
		if (globalCompositeOperation != null) {
			globalCompositeOperation.apply(gl);
		}

		// Same snapshot-then-clear replay as the direct branch in paint().
		Object[] items = commands.begin();
		int size = commands.size;
		commands.clear();
		for (int i = 0; i < size; i++) {
			render((RenderCommand) items[i], gl);
		}
		commands.end();

		// The stencil test and blend mode are reset so the blit and later drawing are not affected
		// by the canvas clip or composite mode.
		gl.glDisable(GL2.GL_STENCIL_TEST);
		if (globalCompositeOperation != null) {
			GlobalCompositeOperation.SOURCE_OVER.apply(gl);
		}

		// Resolve the multisampled buffer into the texture fbo
		gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, fboMsaaId);
		gl.glBindFramebuffer(GL2.GL_DRAW_FRAMEBUFFER, fboId);
		gl.glBlitFramebuffer(0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, 0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, GL2.GL_COLOR_BUFFER_BIT, GL2.GL_LINEAR);
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		// The viewport is returned to the size of the frame's GL surface.
		gl.glViewport(0, 0, SimphyFrame.instance.glCanvas.getSurfaceWidth(), SimphyFrame.instance.glCanvas.getSurfaceHeight());
		// Scissoring is re-enabled for every canvas type except WorldCanvas.
		if (!(canvas instanceof WorldCanvas)) {
			gl.glEnable(GL2.GL_SCISSOR_TEST);
		}
	}

	/**
	 * Clears a quadrilateral by drawing it with the CLEAR blend, whose zero factors write
	 * transparent black whatever the source color; corners are scaled by PIXEL_SCALE_FACTOR first.
	 */
	private void clearRect(Vector2 v1, Vector2 v2, Vector2 v3, Vector2 v4, GL2 gl) {
		GlobalCompositeOperation.CLEAR.apply(gl);
		gl.glBegin(GL2.GL_POLYGON);
		gl.glVertex2d(v1.x * RenderUtilities.PIXEL_SCALE_FACTOR, v1.y * RenderUtilities.PIXEL_SCALE_FACTOR);
		gl.glVertex2d(v2.x * RenderUtilities.PIXEL_SCALE_FACTOR, v2.y * RenderUtilities.PIXEL_SCALE_FACTOR);
		gl.glVertex2d(v3.x * RenderUtilities.PIXEL_SCALE_FACTOR, v3.y * RenderUtilities.PIXEL_SCALE_FACTOR);
		gl.glVertex2d(v4.x * RenderUtilities.PIXEL_SCALE_FACTOR, v4.y * RenderUtilities.PIXEL_SCALE_FACTOR);
		gl.glEnd();
		// Afterwards the active composite operation, or source-over when none is set, is applied
		// again.
		if (globalCompositeOperation != null) {
			globalCompositeOperation.apply(gl);
		} else {
			GlobalCompositeOperation.SOURCE_OVER.apply(gl);
		}
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------Public Methods-----------------------------------------------------
	// ----------------------------------------------------------------------------------------

	private boolean isInValid(float... values) {
		// Returns true when any value is NaN or infinite; a null array counts as valid, which lets
		// setLineDash pass null through to clear dashes.
		if (values == null)
			return false;
		for (float val : values) {
			if (!Float.isFinite(val))
				return true;
		}
		return false;
	}

	/**
	 * The copy is shallow, so the saved state shares its Transform with the live one until a
	 * transform change copies it.
	 */
	public void save() {
		DrawState s = new DrawState(state);
		stateStack.push(s);

		// Without this flag the next translate, scale or rotate would change the matrix that the
		// saved copy also holds.
		transformDirty = true;// marks transformDirty state
	}

	/**
	 * An empty stack makes the call a no-op, so extra restore() calls are harmless.
	 */
	public void restore() {
		if (stateStack.isEmpty()) {
			return;
		}

		state = stateStack.pop();
		// The restored state is also queued, so the replay can bring back its clip, composite
		// operation and styles on the GL side.
		commands.add(new RenderCommand(RenderCommand.RESTORE_STATE, new Object[] { state }));
		transformDirty = true;
	}

	/**
	 * The path is dropped now, while the pixels are cleared only when the queued CLEAR is
	 * replayed.
	 */
	public void clear() {
		commands.add(new RenderCommand(RenderCommand.CLEAR, null));
		path = new Path2D();
	}

	/**
	 * Non-finite values and zero or negative sizes queue nothing; the corners are transformed now,
	 * so with translate(10, 0) clearRect(0, 0, 5, 5) clears the square from (10, 0) to (15, 5).
	 */
	public void clearRect(float x, float y, float width, float height) {
		if (isInValid(x, y, width, height)) {
			return;
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 bl = transformPoint(x, y + height);
		Vector2 br = transformPoint(x + width, y + height);
		Vector2 tr = transformPoint(x + width, y);

		commands.add(new RenderCommand(RenderCommand.CLEAR_RECT, new Object[] { tl, bl, br, tr }));
		transformDirty = true;
	}

	/**
	 * The ellipse is sent as its transformed top-left corner, the lengths of its transformed top
	 * and left edges and the direction of the top edge; with the identity transform fillOval(0, 0,
	 * 40, 20) gives rx 40, ry 20 and angle 0.
	 */
	public void fillOval(float x, float y, float width, float height) {
		if (isInValid(x, y, width, height)) {
			return;
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 tr = transformPoint(x + width, y);
		Vector2 bl = transformPoint(x, y + height);
		float rx = tr.distance(tl);
		float ry = bl.distance(tl);
		float angle = tl.to(tr).getDirection();

		commands.add(new RenderCommand(RenderCommand.FILL_OVAL, new Object[] { state, tl, rx, ry, angle }));
		transformDirty = true;
	}

	/**
	 * Same geometry as fillOval, queued as a stroke so the replay uses the stroke style and line
	 * width.
	 */
	public void strokeOval(float x, float y, float width, float height) {
		if (isInValid(x, y, width, height)) {
			return;
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 tr = transformPoint(x + width, y);
		Vector2 bl = transformPoint(x, y + height);
		float rx = tr.distance(tl);
		float ry = bl.distance(tl);
		float angle = tl.to(tr).getDirection();

		commands.add(new RenderCommand(RenderCommand.STROKE_OVAL, new Object[] { state, tl, rx, ry, angle }));
		transformDirty = true;
	}

	/**
	 * Corners are queued in the order top-left, bottom-left, bottom-right, top-right, which the
	 * replay and the renderer rely on.
	 */
	public void fillRect(float x, float y, float width, float height) {
		if (isInValid(x, y, width, height)) {
			return;
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 bl = transformPoint(x, y + height);
		Vector2 br = transformPoint(x + width, y + height);
		Vector2 tr = transformPoint(x + width, y);

		commands.add(new RenderCommand(RenderCommand.FILL_RECT, new Object[] { state, tl, bl, br, tr }));
		transformDirty = true;
	}

	/**
	 * Same corner order as fillRect; the replay applies the stroke style captured with the state.
	 */
	public void strokeRect(float x, float y, float width, float height) {
		if (isInValid(x, y, width, height)) {
			return;
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 bl = transformPoint(x, y + height);
		Vector2 br = transformPoint(x + width, y + height);
		Vector2 tr = transformPoint(x + width, y);

		commands.add(new RenderCommand(RenderCommand.STROKE_RECT, new Object[] { state, tl, bl, br, tr }));
		transformDirty = true;
	}

	/**
	 * Both x values come before both y values, so fillLine(0, 10, 0, 5) runs from (0, 0) to (10,
	 * 5).
	 */
	public void fillLine(float startX, float endX, float startY, float endY) {
		if (isInValid(startX, startY, endX, endY)) {
			return;
		}
		Vector2 start = transformPoint(startX, startY);
		Vector2 end = transformPoint(endX, endY);

		commands.add(new RenderCommand(RenderCommand.FILL_LINE, new Object[] { state, start, end }));
		transformDirty = true;
	}

	/**
	 * Same argument order as fillLine: startX, endX, startY, endY.
	 */
	public void strokeLine(float startX, float endX, float startY, float endY) {
		if (isInValid(startX, startY, endX, endY)) {
			return;
		}
		Vector2 start = transformPoint(startX, startY);
		Vector2 end = transformPoint(endX, endY);

		commands.add(new RenderCommand(RenderCommand.STROKE_LINE, new Object[] { state, start, end }));
		transformDirty = true;
	}

	/**
	 * The path already carries the transform, so a copy is closed and queued while the live path
	 * stays open for more segments; bounds with zero area, such as a straight horizontal line,
	 * queue nothing.
	 */
	public void fill(String windingRule) {
		if (path.getBounds().area() == 0) {
			return;
		}
		Path2D p = new Path2D(path);
		p.closePath();
		// Only "evenodd", in any letter case, selects even-odd; any other string gives nonzero.
		p.setWindingRule("evenodd".equalsIgnoreCase(windingRule) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		commands.add(new RenderCommand(RenderCommand.FILL_PATH, new Object[] { state, p }));
		transformDirty = true;
	}

	/**
	 * A path whose bounds have zero perimeter, such as a lone moveTo, is skipped; the copy keeps
	 * later edits to the live path out of the queued command.
	 */
	public void stroke() {
		if (path.getBounds().perimeter() == 0) {
			return;
		}
		commands.add(new RenderCommand(RenderCommand.STROKE_PATH, new Object[] { state, new Path2D(path) }));
		transformDirty = true;
	}

	/**
	 * A user-supplied path is in user coordinates, so it is mapped through the transform in force
	 * at this call.
	 */
	public void stroke(Path2D p) {
		if (p.getBounds().perimeter() == 0) {
			return;
		}
		p = p.getTransformedPath(state.transform);
		commands.add(new RenderCommand(RenderCommand.STROKE_PATH, new Object[] { state, p }));
		transformDirty = true;
	}

	public void fill() {
		fill("nonzero");
	}

	public void fill(Path2D p) {
		fill(p, "nonzero");
	}

	/**
	 * The caller's path is closed in place before it is transformed, so the caller sees it closed
	 * afterwards.
	 */
	public void fill(Path2D p, String windingRule) {
		if (p == null || p.getBounds().area() < 0) {
			return;
		}
		p.closePath();
		p = p.getTransformedPath(state.transform);
		p.setWindingRule("evenodd".equalsIgnoreCase(windingRule) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		commands.add(new RenderCommand(RenderCommand.FILL_PATH, new Object[] { state, p }));
		transformDirty = true;
	}

	/**
	 * Null or empty text and non-finite positions are ignored; x and y are queued untransformed
	 * because the replay applies the captured transform to the text.
	 */
	public void fillText(String string, float x, float y) {
		if (string == null || string.isEmpty() || isInValid(x, y)) {
			return;
		}
		commands.add(new RenderCommand(RenderCommand.FILL_TEXT, new Object[] { state, string, x, y }));
		transformDirty = true;
	}

	public void strokeText(String string, float x, float y) {
		if (string == null || string.isEmpty() || isInValid(x, y)) {
			return;
		}
		commands.add(new RenderCommand(RenderCommand.STROKE_TEXT, new Object[] { state, string, x, y }));
		transformDirty = true;
	}

	/**
	 * The image is drawn at its own width and height; objects other than an Image or Canvas are
	 * rejected with an exception.
	 */
	public void drawImage(Object image, float x, float y) throws Exception {
		if (image instanceof Image) {
			Image img = (Image) image;
			drawImage(image, x, y, img.getWidth(), img.getHeight());
		} else if (image instanceof Canvas) {
			Canvas img = (Canvas) image;
			drawImage(image, x, y, img.getWidth(), img.getHeight());
		} else {
			throw new Exception("Invalid image !" + image);
		}
	}

	/**
	 * Unlike the shape methods, non-finite coordinates throw here; a Canvas source gets the
	 * normalized rectangle (0, 0, 1, 1), meaning its whole texture.
	 */
	public void drawImage(Object image, float x, float y, float width, float height) throws Exception {
		if (isInValid(x, y, width, height)) {
			throw new Exception("Invalid coordinates !" + image);
		}
		if (image == null) {
			throw new Exception("Invalid image !" + image);
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 bl = transformPoint(x, y + height);
		Vector2 br = transformPoint(x + width, y + height);
		Vector2 tr = transformPoint(x + width, y);
		if (image instanceof Image) {
			commands.add(new RenderCommand(RenderCommand.DRAW_IMAGE, new Object[] { state, image, tl, bl, br, tr }));
		} else if (image instanceof Canvas) {
			Canvas canvas = (Canvas) image;
			Rectangle rect = new Rectangle(0, 0, 1f, 1f);
			commands.add(new RenderCommand(RenderCommand.DRAW_CANVAS, new Object[] { state, canvas, tl, bl, br, tr, rect }));
		} else {
			throw new Exception("Invalid image !" + image);
		}
		transformDirty = true;
	}

	/**
	 * Non-finite values are silently ignored in this form, while a null or unsupported image
	 * throws.
	 */
	public void drawImage(Object image, float sx, float sy, float sWidth, float sHeight, float dx, float dy, float dWidth, float dHeight) throws Exception {
		if (isInValid(sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight)) {
			return;
		}

		if (image == null) {
			throw new Exception("Invalid image !" + image);
		}

		Vector2 tl = transformPoint(dx, dy);
		Vector2 bl = transformPoint(dx, dy + dHeight);
		Vector2 br = transformPoint(dx + dWidth, dy + dHeight);
		Vector2 tr = transformPoint(dx + dWidth, dy);

		if (image instanceof Image) {
			// For an Image, the source rectangle becomes a new texture region offset inside the
			// brush's current frame, with every value truncated to whole pixels.
			Brush brush = ((Image) image).brush;
			if (brush == null) {
				throw new Exception("Invalid image !" + image);
			}

			TextureRegion region = brush.getCurrentRegion();
			TextureRegion partialRegion = new TextureRegion(region.getTexture(), region.getRegionX() + (int) sx, region.getRegionY() + (int) sy, (int) sWidth, (int) sHeight);
			image = new Image("", new Brush(partialRegion));
			commands.add(new RenderCommand(RenderCommand.DRAW_IMAGE, new Object[] { state, image, tl, bl, br, tr }));

		} else if (image instanceof Canvas) {
			Canvas canvas = (Canvas) image;

			float canvasWidth = canvas.getWidth();
			float canvasHeight = canvas.getHeight();
			// A Canvas source is given in normalized texture coordinates; for a 200 by 100 canvas,
			// source (50, 25, 100, 50) becomes (0.25, 0.25, 0.5, 0.5).
			Rectangle rect = new Rectangle(sx / canvasWidth, sy / canvasHeight, sWidth / canvasWidth, sHeight / canvasHeight);
			commands.add(new RenderCommand(RenderCommand.DRAW_CANVAS, new Object[] { state, canvas, tl, bl, br, tr, rect }));
		} else {
			throw new Exception("Invalid image !" + image);
		}
		transformDirty = true;
	}

	public void drawAnimation(Image animation, float x, float y) throws SimphyScriptException {
		drawAnimation(animation, x, y, 0, 0);
	}

	/**
	 * Animations are not queued; they are stored and drawn by every paint() until the brush stops
	 * animating, and a width or height of zero or less means the image's own size.
	 */
	public void drawAnimation(Image animation, float x, float y, float width, float height) throws SimphyScriptException {
		if (animation == null || animation.brush == null || isInValid(x, y, width, height)) {
			throw new SimphyScriptException("Invalid image !");
		}

		if (width <= 0) {
			width = animation.getWidth();
		}

		if (height <= 0) {
			height = animation.getHeight();
		}

		Vector2 tl = transformPoint(x, y);
		Vector2 bl = transformPoint(x, y + height);
		Vector2 br = transformPoint(x + width, y + height);
		Vector2 tr = transformPoint(x + width, y);
		// Array keys compare by identity, so an earlier entry with the same rectangle is removed
		// before the new one is added.
		Vector2[] points = new Vector2[] { tl, bl, br, tr };
		for (Vector2[] key : animations.keySet()) {
			if (Arrays.equals(key, points)) {
				animations.remove(key);
			}
		}
		animations.put(points, animation);
		transformDirty = true;
	}

	/**
	 * The scene is drawn by the renderer during replay, and no state or transform is captured with
	 * it.
	 */
	public void drawScene(Scene scene) {
		// add to commands (Scene render command);
		commands.add(new RenderCommand(RenderCommand.DRAW_SCENE, new Object[] { scene }));
	}

	public void drawArrays(String mode, float[] data) {
	}

	/**
	 * With no argument the clip uses even-odd filling, whereas fill() defaults to nonzero.
	 */
	public void clip() {
		clip("evenodd");
	}

	/**
	 * The live path itself is closed here, unlike fill(), which closes a copy; bounds with zero
	 * area leave the clip unchanged.
	 */
	public void clip(String windingRule) {
		if (path.getBounds().area() == 0) {
			return;
		}

		// 1-clone path
		path.closePath();

		Path2D clippedPath = new Path2D(path);

		// 2-set.it as a clip :)
		state.clipPath = clippedPath;

		// Only "nonzero", in any letter case, selects nonzero; any other string gives even-odd,
		// the opposite default from fill().
		clippedPath.setWindingRule("nonzero".equalsIgnoreCase(windingRule) ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);

		commands.add(new RenderCommand(RenderCommand.CLIP, new Object[] { clippedPath }));
		transformDirty = true;
	}

	public void clip(Path2D p) {
		clip(p, "evenodd");
	}

	/**
	 * The path is closed in place and then transformed; the transformed copy becomes the state's
	 * clip and the queued CLIP.
	 */
	public void clip(Path2D p, String windingRule) {
		if (p.getBounds().area() == 0) {
			return;
		}
		p.closePath();

		p = p.getTransformedPath(state.transform);
		state.clipPath = p;
		state.clipPath.setWindingRule("nonzero".equalsIgnoreCase(windingRule) ? Path2D.WIND_NON_ZERO : Path2D.WIND_EVEN_ODD);

		commands.add(new RenderCommand(RenderCommand.CLIP, new Object[] { p }));
		transformDirty = true;
	}

	// ---STATE OF OUR CONTEXT WORPER
	public void setGlobalCompositeOperation(String value) throws SimphyScriptException {
		// Canvas names map to constants by swapping hyphens for underscores and upper-casing, so
		// "destination-out" becomes DESTINATION_OUT; an unknown name makes Enum.valueOf throw
		// IllegalArgumentException.
		GlobalCompositeOperation operation = null;

		if (value == null) {
			// Null restores source-over during replay and records no operation in the state, so a
			// later restore() also goes back to source-over.
			operation = GlobalCompositeOperation.SOURCE_OVER;
			state.compositeOperation = null;
			commands.add(new RenderCommand(RenderCommand.SET_COMPOSITE_OPERATION, new Object[] { operation }));
			return;// stop here !
		}

		value = value.replace("-", "_");
		operation = GlobalCompositeOperation.valueOf(value.toUpperCase());

		if (operation == null) {
			throw new SimphyScriptException("Invalid Composite Operation !");
		}

		state.compositeOperation = operation;
		commands.add(new RenderCommand(RenderCommand.SET_COMPOSITE_OPERATION, new Object[] { operation }));
	}

	/**
	 * Non-finite values are ignored and others are clamped to 0..1, so 1.5 becomes 1 and -0.2
	 * becomes 0; a new state is made so queued commands keep their alpha.
	 */
	public void setGlobalAlpha(float alpha) {
		if (isInValid(alpha)) {
			return;
		}
		alpha = MathUtils.clamp(alpha, 0, 1f);
		state = new DrawState(state);
		state.globalAlpha = alpha;
	}

	public float getGlobalAlpha() {
		return state.globalAlpha;
	}

	// ---GRADIENT*
	public FillPattern.LinearGradient createLinearGradient(float x0, float y0, float x1, float y1) throws SimphyScriptException {
		// The endpoints are mapped through the current transform now, so later transform changes
		// do not move a gradient already created.
		if (isInValid(x0, y0, x1, y1)) {
			throw new SimphyScriptException("Gradient can't be created with undefined numbers !");
		}
		if (x0 == x1 && y0 == y1) {
			throw new SimphyScriptException("Gradient can't be created with same start and end points !");
		}
		Vector2 tl = transformPoint(x0, y0);
		Vector2 br = transformPoint(x1, y1);
		return new FillPattern.LinearGradient(tl.x, tl.y, br.x, br.y);
	}

	/**
	 * Radii are scaled by the length of the transformed x direction only; after scale(2, 3) a
	 * radius of 10 becomes 20.
	 */
	public FillPattern.RadialGradient createRadialGradient(float x0, float y0, float r0, float x1, float y1, float r1) throws SimphyScriptException {
		if (isInValid(x0, y0, r0, r1, x1, y1)) {
			throw new SimphyScriptException("Gradient can't be created with undefined numbers !");
		}
		if (r0 < 0 || r1 < 0) {
			throw new SimphyScriptException("Gradient can't be created with non positive radius !");
		}
		Vector2 tl = transformPoint(x0, y0);
		Vector2 br = transformPoint(x1, y1);
		r0 = state.transform.transformDir(r0, 0).getMagnitude();
		r1 = state.transform.transformDir(r1, 0).getMagnitude();
		return new FillPattern.RadialGradient(tl.x, tl.y, r0, br.x, br.y, r1);
	}

	// ---Pattern*
	public FillPattern.ImagePattern createPattern(Image image, String repetition) throws SimphyScriptException {
		// An image without a brush has no texture to repeat, so it is rejected.
		if (image == null || image.brush == null) {
			throw new SimphyScriptException("Unable to create pattern: Invalid image!");
		}

		return new FillPattern.ImagePattern(image, repetition);
	}

	// ---STYLE*
	public void setFillStyle(float r, float g, float b, float a) {
		// Non-finite components are ignored; the rest go to the Color constructor unchanged.
		if (isInValid(r, g, b, a)) {
			return;
		}
		setFillStyle(new Color(r, g, b, a));
	}

	/**
	 * A DrawStyle is copied, a Color is wrapped, a FillPattern goes into an empty DrawStyle, and
	 * anything else is turned into a string and parsed as a CSS color, which throws when it fails;
	 * null is ignored.
	 */
	public void setFillStyle(Object style) throws IllegalArgumentException {
		if (style == null) {
			return;
		}
		Color color = null;
		DrawState newState = null;
		if (style instanceof DrawStyle) {
			newState = new DrawState(state);
			newState.fillStyle = ((DrawStyle) style).copy();
		} else if (style instanceof Color) {
			color = (Color) style;
			newState = new DrawState(state);
			newState.fillStyle = new DrawStyle(color);
		} else if (style instanceof FillPattern) {
			newState = new DrawState(state);
			newState.fillStyle = new DrawStyle();
			newState.fillStyle.pattern = (FillPattern) style;
		} else {
			color = Color.parseCSSColor(style + "");
			if (color == null) {
				throw new IllegalArgumentException("Invalid color " + style);
			} else {
				newState = new DrawState(state);
				newState.fillStyle = new DrawStyle(color);
			}
		}
		// Swapping in a new state object keeps queued commands drawing with their old fill.
		state = newState;
	}

	/**
	 * Returns the stored DrawStyle, not the object that was passed to the setter.
	 */
	public Object getFillStyle() {
		return state.fillStyle;
	}

	/**
	 * Unlike setFillStyle with components, the Color is wrapped in a DrawStyle here before
	 * delegating.
	 */
	public void setStrokeStyle(float r, float g, float b, float a) {
		if (isInValid(r, g, b, a)) {
			return;
		}
		setStrokeStyle(new DrawStyle(new Color(r, g, b, a)));
	}

	/**
	 * Accepts the same four kinds of value as setFillStyle and likewise replaces the state object.
	 */
	public void setStrokeStyle(Object style) throws IllegalArgumentException {
		if (style == null) {
			return;
		}
		Color color = null;
		DrawState newState = null;
		if (style instanceof DrawStyle) {
			newState = new DrawState(state);
			newState.strokeStyle = ((DrawStyle) style).copy();
		} else if (style instanceof Color) {
			color = (Color) style;
			newState = new DrawState(state);
			newState.strokeStyle = new DrawStyle(color);
		} else if (style instanceof FillPattern) {
			newState = new DrawState(state);
			newState.strokeStyle = new DrawStyle();
			newState.strokeStyle.pattern = (FillPattern) style;
		} else {
			color = Color.parseCSSColor(style + "");
			if (color == null) {
				throw new IllegalArgumentException("Invalid color " + style);
			} else {
				newState = new DrawState(state);
				newState.strokeStyle = new DrawStyle(color);
			}
		}
		state = newState;
	}

	public Object getStrokeStyle() {
		return state.strokeStyle;
	}

	// --
	public void setLineWidth(float value) throws SimphyScriptException {
		// Zero or negative widths throw instead of being ignored.
		if (value <= 0) {
			throw new SimphyScriptException("Line width must be positive !");
		}

		state = new DrawState(state);
		state.lineWidth = value;
	}

	public float getLineWidth() {
		return state.lineWidth;
	}

	// SHADOW
	public void setShadowOffsetX(float value) {
		// The shadow setters write into the current state object itself without making a copy,
		// unlike most other setters.
		if (isInValid(value)) {
			return;
		}

		state.shadowOffsetX = value;
	}

	public float getShadowOffsetX() {
		return state.shadowOffsetX;
	}

	public void setShadowOffsetY(float value) {
		if (isInValid(value)) {
			return;
		}

		state.shadowOffsetY = value;
	}

	public float getShadowOffsetY() {
		return state.shadowOffsetY;
	}

	public void setShadowBlur(float value) {
		if (isInValid(value)) {
			return;
		}

		state.shadowBlur = value;
	}

	public float getShadowBlur() {
		return state.shadowBlur;
	}

	/**
	 * Any value that is not a Color is turned into a string and parsed as CSS; a failed parse
	 * throws.
	 */
	public void setShadowColor(Object obj) throws IllegalArgumentException {
		Color color = null;
		if (obj instanceof Color) {
			color = (Color) obj;
		} else {
			color = Color.parseCSSColor(obj + "");
		}
		if (color == null) {
			throw new IllegalArgumentException("Invalid color !");
		}
		state.shadowColor = color;
	}

	public Color getShadowColor() {
		return state.shadowColor;
	}

	// --
	private enum TextAlign {
		/**
		 * The replay passes ordinals to the text renderers, so the declaration order is part of
		 * the contract with them.
		 */
		LEFT,/* 0 */CENTER,/* 1 */RIGHT,/* 2 */START,/* 3 */END/* 4 */
	};

	/**
	 * Ordinals are passed to the same text renderers as the alignment, so the order matters here
	 * too.
	 */
	private enum TextBaseline {
		ALPHABETIC, TOP, HANGING, MIDDLE, IDEOGRAPHIC, BOTTOM
	};

	public void setTextAlign(String value) {
		// The name is upper-cased before lookup, so "center" gives CENTER; an unknown name makes
		// valueOf throw.
		TextAlign align = TextAlign.valueOf(value.toUpperCase());
		if (align == null) {
			return; // invalid textAlign
		}
		state = new DrawState(state);
		state.textAlign = align;
	}

	public String getTextAlign() {
		// Gives the name in lower case, for example "center".
		return state.textAlign.toString().toLowerCase();
	}

	public void setTextBaseline(String value) {
		// Same lookup as setTextAlign; "middle" gives MIDDLE.
		TextBaseline baseline = TextBaseline.valueOf(value.toUpperCase());
		if (baseline == null) {
			return;
		}
		state = new DrawState(state);
		state.textBaseline = baseline;
	}

	public void setFont(String str) throws SimphyScriptException {
		// A name known to the registry becomes a registry font; otherwise the string is parsed as
		// an AWT font spec, and a failed parse falls back to the default font without an error.
		Font font;
		if (FontRegistry.findFont(str) != null) {
			font = new Font(str);
		} else {
			java.awt.Font f = AWTUtils.parseFont(str);
			if (f == null) {
				font = Font.DEFAULT_FONT;
			} else {
				font = new Font(str, f);
			}
		}

		state = new DrawState(state);
		state.font = font;
	}

	public String getFont() {
		// Returns the name the font was built with.
		return state.font.getName();
	}

	/**
	 * One instance shared by all contexts; every measureText call overwrites and returns it, so
	 * callers must read or copy the values before the next call.
	 */
	private static TextMetrics tmpTextMatrix = new TextMetrics(0, 0, 0);

	/**
	 * A null text gives zero metrics; otherwise the font's measurement is stored together with
	 * PIXEL_SCALE_FACTOR.
	 */
	public TextMetrics measureText(String text) {
		if (getFont() == null || text == null) {
			return tmpTextMatrix.set(0, 0, 0);
		}
		return tmpTextMatrix.set(state.font.measureText(text), RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	/**
	 * The ordinal is passed to the stroke outliner, so the order must match it.
	 */
	private enum LineJoin {
		MITER, ROUND, BEVEL
	};

	public void setLineJoin(String value) throws SimphyScriptException {
		// An unknown name makes valueOf throw before the null check is reached.
		LineJoin lineJoin = LineJoin.valueOf(value.toUpperCase());

		if (lineJoin == null) {
			throw new SimphyScriptException("Invalid lineJoin value");
		}

		state = new DrawState(state);
		state.lineJoin = lineJoin;
	}

	public String getLineJoin() {
		// Returns the upper-case constant name, for example "ROUND", unlike getTextAlign.
		return state.lineJoin.toString();
	}

	/**
	 * BUTT must stay at ordinal 0, because strokePath draws thin lines directly only for that cap.
	 */
	private enum LineCap {
		BUTT, ROUND, SQUARE
	};

	public void setLineCap(String value) throws SimphyScriptException {
		// Same lookup as setLineJoin, with upper-casing first.
		LineCap lineCap = LineCap.valueOf(value.toUpperCase());

		if (lineCap == null) {
			throw new SimphyScriptException("Invalid line cap !");
		}

		state = new DrawState(state);
		state.lineCap = lineCap;
	}

	public String getLineCap() {
		return state.lineCap.toString();
	}

	public void setMiterLimit(float value) throws SimphyScriptException {
		// Values below 1 throw.
		if (value < 1) {
			throw new SimphyScriptException("Miter limit can't be less than 1");
		}

		state = new DrawState(state);
		state.miterLimit = value;
	}

	public float getMiterLimit() {
		return state.miterLimit;
	}

	public void setLineDash(float[] value) throws SimphyScriptException {
		// Null or empty clears dashing; the array is stored as given, not copied, so changing it
		// afterwards changes the dash of every state that holds it.
		if (value == null || value.length == 0) {
			value = null;// clear
		}

		if (isInValid(value)) {
			return;
		}

		state = new DrawState(state);
		state.lineDash = value;
	}

	public float[] getLineDash() {
		return state.lineDash;
	}

	public void setLineDashOffset(float lineDashOffset) {
		// Non-finite offsets are ignored; the offset is wrapped into the dash length at replay.
		if (isInValid(lineDashOffset)) {
			return;
		}

		state = new DrawState(state);
		state.lineDashOffset = lineDashOffset;
	}

	public float getLineDashOffset() {
		return state.lineDashOffset;
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------Transformation Matrix-----------------------------------------------------
	// ----------------------------------------------------------------------------------------
	public void scale(float x, float y) {
		// A new state shares the old Transform; when a command or save() has captured it since the
		// last change, the matrix is copied first, so only later drawing sees the scale.
		if (isInValid(x, y)) {
			return;
		}
		state = new DrawState(state);// expensive!
		if (transformDirty) {
			state.transform = state.transform.copy(null);// expensive
			transformDirty = false;
		}
		state.transform.scale(x, y);
	}

	public void translate(float x, float y) {
		// Same copy-before-change rule as scale().
		if (isInValid(x, y)) {
			return;
		}
		state = new DrawState(state);// expensive!
		if (transformDirty) {
			state.transform = state.transform.copy(null);// expensive
			transformDirty = false;
		}
		state.transform.translate(x, y);
	}

	public void rotate(float angle) {
		// Same copy-before-change rule as scale().
		if (isInValid(angle)) {
			return;
		}
		state = new DrawState(state);// expensive!
		if (transformDirty) {
			state.transform = state.transform.copy(null);// expensive
			transformDirty = false;
		}
		state.transform.rotate(angle);
	}

	public void setTransform(float m00, float m01, float m10, float m11, float m12, float m20) throws SimphyScriptException {
		// The six values go to the Transform constructor in the order given.
		if (isInValid(m00, m01, m10, m11, m12, m20)) {
			return;
		}
		setTransform(new Transform(m00, m01, m10, m11, m12, m20));
	}

	public void setTransform(Transform transform) throws SimphyScriptException {
		// The passed object becomes the live matrix without a copy and the flag is cleared, so
		// scale, translate or rotate before any drawing change the caller's Transform.
		if (transform == null) {
			throw new SimphyScriptException("Transform can not be null!");
		}
		state = new DrawState(state);
		transformDirty = false;
		state.transform = transform;
	}

	public void transform(float m00, float m01, float m10, float m11, float m12, float m20) throws SimphyScriptException {
		if (isInValid(m00, m01, m10, m11, m12, m20)) {
			return;
		}
		transform(new Transform(m00, m01, m10, m11, m12, m20));
	}

	public void transform(Transform transform) throws SimphyScriptException {
		// Combines the given matrix with the current one, following the same copy-before-change
		// rule as scale().
		if (transform == null) {
			throw new SimphyScriptException("Transform can not be null!");
		}
		state = new DrawState(state);// expensive!
		if (transformDirty) {
			state.transform = state.transform.copy(null);// expensive
			transformDirty = false;
		}
		state.transform.transform(transform);
	}

	public void resetTransform() {
		// A fresh identity is never shared with a queued command, so the flag can be cleared.
		state = new DrawState(state);// expensive!
		state.transform = new Transform();
		transformDirty = false;
	}

	public Transform getTransform() {
		// Returns the live matrix, which later transform calls may change in place.
		return state.transform;
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------Path-----------------------------------------------------
	// ----------------------------------------------------------------------------------------
	protected Vector2 transformPoint(float x, float y) {
		// The result is cloned so each stored point is its own object.
		return state.transform.transform(x, y).clone(null);
	}

	public void beginPath() {
		// Replaces the path object, so copies already queued by fill or stroke are unaffected.
		path = new Path2D();
	}

	public void moveTo(float x, float y) throws SimphyScriptException {
		// The point is transformed before it enters the path, keeping the path in device
		// coordinates.
		if (isInValid(x, y)) {
			return;
		}
		Vector2 p = transformPoint(x, y);
		path.moveTo(p.x, p.y);
	}

	public void lineTo(float x, float y) {
		// Without a current point a subpath is started at the same point first, so the first
		// segment has zero length.
		if (isInValid(x, y)) {
			return;
		}
		if (path.getCurrentPoint() == null) {
			try {
				moveTo(x, y);
			} catch (SimphyScriptException e) {
				return;
			}
		}
		Vector2 t = transformPoint(x, y);
		path.lineTo(t.x, t.y);
	}

	public void rect(float x, float y, float width, float height) {
		// Adds a closed subpath through the four transformed corners in the order top-left,
		// top-right, bottom-right, bottom-left.
		if (isInValid(x, y, width, height)) {
			return;
		}
		Vector2 tl = transformPoint(x, y);
		Vector2 tr = transformPoint(x + width, y);
		Vector2 br = transformPoint(x + width, y + height);
		Vector2 bl = transformPoint(x, y + height);

		path.moveTo(tl.x, tl.y);
		path.lineTo(tr.x, tr.y);
		path.lineTo(br.x, br.y);
		path.lineTo(bl.x, bl.y);
		path.closePath();
	}

	public void arc(float x, float y, float radius, float startAngle, float endAngle) {
		// Defaults to clockwise.
		if (isInValid(x, y, radius, endAngle, startAngle)) {
			return;
		}
		arc(x, y, radius, startAngle, endAngle, false);
	}

	public void arc(float x, float y, float radius, float startAngle, float endAngle, boolean antiClockWise) {
		// Zero or negative radius and equal angles add nothing; the arc is built in user space in
		// the scratch path and transformed as a whole, so rotation and uneven scale shape it
		// correctly.
		if (isInValid(x, y, radius, startAngle, endAngle)) {
			return;
		}
		if (radius <= 0 || startAngle == endAngle) {
			return;
		}

		tmp_path.beginPath();
		tmp_path.arc(x, y, radius, startAngle, endAngle, antiClockWise);
		tmp_path.transform(state.transform);
		path.addPath(tmp_path, true);
	}

	/**
	 * Scratch path shared by arc, arcTo, ellipse and the text and stroke replay, so its contents
	 * are valid only until the next of those uses it.
	 */
	public Path2D tmp_path = new Path2D();

	public void arcTo(float x1, float y1, float x2, float y2, float radius) {
		// Without a current point there is nothing to join, so the call is ignored.
		if (isInValid(x1, y1, x2, y2, radius)) {
			return;
		}
		if (path.getCurrentPoint() == null) {
			return;
		}

		// The current point is kept transformed, so it is taken back to user space before the
		// scratch path is transformed as a whole.
		Vector2 p = state.transform.getInverse().transform(path.getCurrentPoint());
		tmp_path.beginPath();
		tmp_path.moveTo(p.x, p.y);
		tmp_path.arcTo(x1, y1, x2, y2, radius);
		tmp_path.transform(state.transform);
		path.addPath(tmp_path, true);
	}

	public void quadraticCurveTo(float cpX, float cpY, float x, float y) {
		// Control and end points are transformed before entering the path.
		if (isInValid(cpX, cpY, x, y)) {
			return;
		}
		Vector2 cp = transformPoint(cpX, cpY);
		Vector2 p = transformPoint(x, y);
		path.quadraticCurveTo(cp.x, cp.y, p.x, p.y);
	}

	public void bezierCurveTo(float cpX, float cpY, float cp2X, float cp2Y, float x, float y) {
		// All three points are transformed before entering the path.
		if (isInValid(cpX, cpY, cp2X, cp2Y, x, y)) {
			return;
		}
		Vector2 cp1 = transformPoint(cpX, cpY);
		Vector2 cp2 = transformPoint(cp2X, cp2Y);
		Vector2 p = transformPoint(x, y);
		path.bezierCurveTo(cp1.x, cp1.y, cp2.x, cp2.y, p.x, p.y);
	}

	public void ellipse(float x, float y, float rx, float ry, float angle) {
		// Draws the full turn from 0 to 2π, clockwise.
		ellipse(x, y, rx, ry, angle, 0, (float) (2 * Math.PI), false);
	}

	public void ellipse(float x, float y, float rx, float ry, float angle, float startAngle, float endAngle) {
		ellipse(x, y, rx, ry, angle, startAngle, endAngle, false);
	}

	public void ellipse(float x, float y, float rx, float ry, float angle, float startAngle, float endAngle, boolean antiClockWise) {
		// Like arc(), the ellipse is built in user space and transformed as a whole, but it is
		// added with false instead of true.
		if (isInValid(x, y, rx, ry, angle, startAngle, endAngle)) {
			return;
		}
		tmp_path.beginPath();
		tmp_path.ellipse(x, y, rx, ry, angle, startAngle, endAngle, antiClockWise);
		tmp_path.transform(state.transform);
		path.addPath(tmp_path, false);
	}

	public void closePath() {
		// Closing is skipped when the path has no current point.
		if (path.getCurrentPoint() != null) {
			path.closePath();
		}
	}

	public boolean isPointInPath(float x, float y) {
		// The path is stored with the transform applied, and x and y are tested against it as
		// passed.
		if (isInValid(x, y)) {
			return false;
		}
		return path.contains(x, y);
	}

	public boolean isPointInPath(Path2D p, float x, float y) {
		// The given path is transformed first and the point is tested as passed; a null path or
		// one with zero perimeter contains nothing.
		if (isInValid(x, y)) {
			return false;
		}
		if (p == null || p.getBounds().perimeter() == 0) {
			return false;
		}
		return p.getTransformedPath(state.transform).contains(x, y);
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------ImageData handlers---------------------------------------
	// ----------------------------------------------------------------------------------------
	public ImageData createImageData(int width, int height) {
		// The buffer is empty until a GET_IMAGE_DATA replay fills it.
		return new ImageData(width, height);
	}

	public ImageData getImageData(int x, int y, int width, int height) throws SimphyScriptException {
		// A negative origin shrinks the size, so x -10 with width 50 becomes x 0 with width 40;
		// sizes are capped at the texture size, and the pixels are read only when the queued
		// command is replayed.
		if (isInValid(x, y, width, height)) {
			throw new SimphyScriptException("Invalid bounds for Image data !");
		}

		if (x < 0) {
			width += x;
			x = 0;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		if (width < 0 || height < 0) {
			throw new SimphyScriptException("Out of bounds Image data !");
		}

		if (width > TEXTURE_WIDTH) {
			width = TEXTURE_WIDTH;
		}
		if (height > TEXTURE_HEIGHT) {
			height = TEXTURE_HEIGHT;
		}

		byte[] buffer = new byte[width * height * 4];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = buffer[i];
		}
		ImageData data = new ImageData(width, height);
		commands.add(new RenderCommand(RenderCommand.GET_IMAGE_DATA, new Object[] { data, x, y }));
		return data;
	}

	public void putImageData(ImageData imageData, int dx, int dy) {
		// The data is drawn only if it has been filled when the command is replayed.
		if (imageData == null || (isInValid(dx, dy))) {
			return;
		}
		commands.add(new RenderCommand(RenderCommand.PUT_IMAGE_DATA, new Object[] { imageData, dx, dy }));
	}

	/**
	 * Turns off masking but leaves the stencil contents; clip() clears them before building a new
	 * mask.
	 */
	void clearClip(GL2 gl) {
		gl.glDisable(GL2.GL_STENCIL_TEST);
	}

	// Writes the clip path into the stencil buffer and restricts drawing to it
	void clip(GL2 gl, Path2D clipPath) {
		// Color writes are off while the clip path is filled with stencil value 1; afterwards only
		// pixels whose stencil bit equals 1 pass, and an empty path removes the mask.
		if (clipPath != null && clipPath.getBounds().area() > 0) {
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glColorMask(false, false, false, false);
			gl.glEnable(GL2.GL_STENCIL_TEST);
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 1);
			gl.glStencilOp(GL2.GL_REPLACE, GL2.GL_REPLACE, GL2.GL_REPLACE);
			Context2DRenderer.fillPath(clipPath, false);
			gl.glColorMask(true, true, true, true);
			gl.glStencilFunc(GL2.GL_EQUAL, 1, 1);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
		} else {
			clearClip(gl);
		}
	}

	// Executes one queued command on the GL thread
	private void render(RenderCommand command, GL2 gl) {
		// Drawing commands carry their DrawState first; for other commands drawState stays null
		// and is not read.
		if (command == null) {
			return;
		}
		Object[] params = command.params;
		DrawState drawState = params != null && params[0] instanceof DrawState ? (DrawState) params[0] : null;
		switch (command.command) {
		case RenderCommand.CLEAR:
			// Queued animations are dropped as well, and only the color buffer is cleared, so the
			// stencil mask survives.
			commands.clear();
			animations.clear();
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			break;
		case RenderCommand.CLEAR_RECT: {
			Vector2 tl = (Vector2) params[0];
			Vector2 bl = (Vector2) params[1];
			Vector2 br = (Vector2) params[2];
			Vector2 tr = (Vector2) params[3];
			// Without a clip the rectangle is cleared directly.
			if (clip == null) {
				clearRect(tl, bl, br, tr, gl);
				break;
			}
			// mark the cleared area inside the clip in the stencil, then clear only there
			gl.glColorMask(false, false, false, false);
			// Reference 2 masked by 1 is 0, so pixels inside the clip (value 1) fail, and the fail
			// action raises them to 2; outside pixels pass and stay unchanged.
			gl.glStencilFunc(GL2.GL_EQUAL, 2, 1);
			gl.glStencilOp(GL2.GL_INCR, GL2.GL_KEEP, GL2.GL_KEEP);
			Context2DRenderer.fillRect(tl, bl, br, tr);
			gl.glColorMask(true, true, true, true);
			// Only pixels with bit 2 set pass, so the clear covers just the part of the rectangle
			// inside the clip.
			gl.glStencilFunc(GL2.GL_EQUAL, 2, 2);
			clearRect(tl, bl, br, tr, gl);
			// The mask is rebuilt from the clip path, wiping the temporary values.
			clip(gl, clip);
			break;
		}
		case RenderCommand.CLIP: {
			// The clip is kept for later replays and applied to the stencil immediately.
			Path2D clipPath = (Path2D) params[0];
			clip = clipPath;
			clip(gl, clipPath);
			break;
		}
		case RenderCommand.CLEAR_CLIP:
			clearClip(gl);
			clip = null;
			break;
		case RenderCommand.RESTORE_STATE: {
			// The current clip is dropped first, then the restored state's clip, composite
			// operation and styles are applied, so drawing matches the state at save().
			DrawState restored = (DrawState) params[0];
			if (clip != null) {
				clearClip(gl);
				clip = null;
			}
			if (restored.clipPath != null) {
				clip(gl, restored.clipPath);
				clip = restored.clipPath;
			}
			if (restored.compositeOperation != null) {
				restored.compositeOperation.apply(gl);
				globalCompositeOperation = restored.compositeOperation;
			} else {
				GlobalCompositeOperation.SOURCE_OVER.apply(gl);
				globalCompositeOperation = null;
			}
			Context2DRenderer.begin(gl, restored.strokeStyle, restored.fillStyle, restored.globalAlpha, restored.lineWidth, TEXTURE_WIDTH, TEXTURE_HEIGHT);
			break;
		}
		case RenderCommand.GET_IMAGE_DATA: {
			// Pixels come from the resolve framebuffer, so they reflect the texture from the last
			// resolve, not drawing earlier in this replay.
			ImageData data = (ImageData) params[0];
			int x = (Integer) params[1];
			int y = (Integer) params[2];
			int pixelCount = data.getWidth() * data.getHeight();
			ByteBuffer buffer = data.getbufferData();
			gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, fboId);
			// GL rows count from the bottom, so canvas y is flipped; with texture height 1024, y
			// 100 and height 50 the read starts at row 874.
			gl.glReadPixels(x, TEXTURE_HEIGHT - y - data.getHeight(), data.getWidth(), data.getHeight(), GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, buffer);
			buffer.rewind();
			gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, 0);
			data.setFilled(true);
			break;
		}
		case RenderCommand.PUT_IMAGE_DATA: {
			// glWindowPos2i sets the raster position in window coordinates with the same flip as
			// the read, so it replaces the glRasterPos2i position just before.
			ImageData data = (ImageData) params[0];
			int x = (Integer) params[1];
			int y = (Integer) params[2];
			if (data.isFilled()) {
				gl.glRasterPos2i(x, y);
				gl.glWindowPos2i(x, TEXTURE_HEIGHT - y - data.getHeight());
				gl.glDrawPixels(data.getWidth(), data.getHeight(), GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, data.getbufferData());
			}
			break;
		}
		case RenderCommand.SET_COMPOSITE_OPERATION:
			// The operation is applied at once and kept so later steps can return to it.
			globalCompositeOperation = (GlobalCompositeOperation) params[0];
			if (globalCompositeOperation != null) {
				globalCompositeOperation.apply(gl);
			}
			break;
		case RenderCommand.STROKE_RECT: {
			// Stroke style, line width and alpha come from the captured state, not the live one.
			Vector2 tl = (Vector2) params[1];
			Vector2 bl = (Vector2) params[2];
			Vector2 br = (Vector2) params[3];
			Vector2 tr = (Vector2) params[4];
			Context2DRenderer.setStrokeStyle(drawState.strokeStyle, drawState.lineWidth, drawState.globalAlpha);
			Context2DRenderer.strokeRect(tl, bl, br, tr);
			break;
		}
		case RenderCommand.FILL_RECT: {
			// Fill style and alpha are set from the captured state before the quad is drawn.
			Vector2 tl = (Vector2) params[1];
			Vector2 bl = (Vector2) params[2];
			Vector2 br = (Vector2) params[3];
			Vector2 tr = (Vector2) params[4];
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			Context2DRenderer.fillRect(tl, bl, br, tr);
			break;
		}
		case RenderCommand.STROKE_OVAL: {
			// Oval values come back boxed and are unboxed in the order they were queued.
			Vector2 tl = (Vector2) params[1];
			float rx = (Float) params[2];
			float ry = (Float) params[3];
			float angle = (Float) params[4];
			Context2DRenderer.setStrokeStyle(drawState.strokeStyle, drawState.lineWidth, drawState.globalAlpha);
			Context2DRenderer.strokeOval(tl, rx, ry, angle);
			break;
		}
		case RenderCommand.FILL_OVAL: {
			// Same layout as STROKE_OVAL, drawn with the fill style.
			Vector2 tl = (Vector2) params[1];
			float rx = (Float) params[2];
			float ry = (Float) params[3];
			float angle = (Float) params[4];
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			Context2DRenderer.fillOval(tl, rx, ry, angle);
			break;
		}
		case RenderCommand.STROKE_PATH:
			// Dashes, caps and joins are handled by strokePath.
			strokePath((Path2D) params[1], drawState);
			break;
		case RenderCommand.FILL_PATH: {
			// The path was already transformed and closed when it was queued.
			Path2D p = (Path2D) params[1];
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			Context2DRenderer.fillPath(p, false);
			break;
		}
		case RenderCommand.STROKE_TEXT:
		case RenderCommand.FILL_TEXT: {
			// Both text commands share this code; the flag picks the style and the draw mode.
			boolean stroke = command.command == RenderCommand.STROKE_TEXT;
			String text = ((String) params[1]).trim();
			// Bitmap fonts draw with the captured transform, which is set on the renderer only for
			// this call, and the method returns instead of breaking.
			drawState.font.update();
			if (drawState.font.getTextRenderer() != null) {
				if (stroke) {
					Context2DRenderer.setStrokeStyle(drawState.strokeStyle, drawState.lineWidth, drawState.globalAlpha);
				} else {
					Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
				}
				Context2DRenderer.setTransform(drawState.transform);
				Context2DRenderer.drawBitmapFont(text, drawState.font, (Float) params[2], (Float) params[3],
						drawState.textAlign.ordinal(), drawState.textBaseline.ordinal(), stroke, true);
				Context2DRenderer.setTransform(null);
				return;
			}
			// no bitmap font available: render the text outline as a path
			tmp_path.setFromText(text, drawState.font.getAwtFont(), drawState.textAlign.ordinal(), drawState.textBaseline.ordinal(),
					drawState.transform.copy(null).translate((Float) params[2], (Float) params[3]));
			if (stroke) {
				strokePath(tmp_path, drawState);
				break;
			}
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			Context2DRenderer.fillPath(tmp_path, false);
			break;
		}
		case RenderCommand.DRAW_IMAGE:
			// The image quad was transformed when it was queued.
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			Context2DRenderer.drawImage((Image) params[1], (Vector2) params[2], (Vector2) params[3],
					(Vector2) params[4], (Vector2) params[5]);
			break;
		case RenderCommand.DRAW_CANVAS:
			// An OffscreenCanvas replays its own queue first, which leaves framebuffer 0 bound, so
			// this context's multisampled framebuffer is bound again before the texture is drawn.
			if (params[1] instanceof OffscreenCanvas) {
				((OffscreenCanvas) params[1]).paintContext(gl);
				if (useFBO) {
					gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, fboMsaaId);
				}
			} else if (params[1] instanceof Canvas) {
				if (useFBO) {
					gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, fboMsaaId);
				}
			} else {
				break;
			}
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			// The source canvas's texture is drawn into the four corners using the normalized
			// source rectangle.
			Context2DRenderer.drawOffscreenCanvasTexture(((Canvas) params[1]).getContext().getTextureId(),
					(Vector2) params[2], (Vector2) params[3], (Vector2) params[4], (Vector2) params[5],
					(Rectangle) params[6]);
			break;
		case RenderCommand.DRAW_SCENE:
			// A null scene is skipped.
			if (params[0] != null) {
				Context2DRenderer.drawScene(gl, (Scene) params[0]);
			}
			break;
		case RenderCommand.FILL_LINE: {
			// Lines queued by fillLine use the fill style.
			Vector2 start = (Vector2) params[1];
			Vector2 end = (Vector2) params[2];
			Context2DRenderer.setFillStyle(drawState.fillStyle, drawState.globalAlpha);
			Context2DRenderer.fillLine(start, end);
			break;
		}
		case RenderCommand.STROKE_LINE: {
			// Lines queued by strokeLine use the stroke style and line width.
			Vector2 start = (Vector2) params[1];
			Vector2 end = (Vector2) params[2];
			Context2DRenderer.setStrokeStyle(drawState.strokeStyle, drawState.lineWidth, drawState.globalAlpha);
			Context2DRenderer.strokeLine(start, end);
			break;
		}
		default:
			break;
		}
	}

	// Thin plain strokes are drawn directly; wide, dashed or capped strokes are converted to a filled outline
	private void strokePath(Path2D p, DrawState drawState) {
		// The dash pattern is copied into a new array and summed to get the length of one cycle.
		float[] dashes = null;
		float dashLength = 0;
		if (drawState.lineDash != null) {
			dashes = new float[drawState.lineDash.length];
			int index = 0;
			float[] lineDash = drawState.lineDash;
			for (int i = 0; i < lineDash.length; i++) {
				dashes[index] = (float) (double) lineDash[i];
				dashLength += dashes[index];
				index++;
			}
		}
		Context2DRenderer.setStrokeStyle(drawState.strokeStyle, drawState.lineWidth, drawState.globalAlpha);
		// Widths up to 3, no positive dash total and a butt cap draw the path directly; anything
		// else is turned into a filled outline.
		if (!(drawState.lineWidth > 3) && !(dashLength > 0) && drawState.lineCap.ordinal() <= 0) {
			Context2DRenderer.strokePath(p);
		} else {
			tmp_path.setFromStroke(p, drawState.lineWidth, drawState.lineCap.ordinal(), drawState.lineJoin.ordinal(), drawState.miterLimit, dashes,
					(drawState.lineDashOffset % dashLength + dashLength) % dashLength);
			Context2DRenderer.fillPath(tmp_path, true);
		}
	}

	/**
	 * Buffers only grow: from 1024 by 1024, resize(1200, 800) gives 1200 by 1024 and marks a
	 * rebuild, while smaller sizes change nothing.
	 */
	public void resize(int width, int height) {
		if (width > TEXTURE_WIDTH || height > TEXTURE_HEIGHT) {
			TEXTURE_WIDTH = Math.max(width, TEXTURE_WIDTH);
			TEXTURE_HEIGHT = Math.max(height, TEXTURE_HEIGHT);
			needsRebuild = true;
			contextCreated = false;
		}
	}

	/**
	 * Returns -1 after destroy(), and 0 before create() or when framebuffers are unavailable.
	 */
	public int getTextureId() {
		return textureId;
	}

	// ----------------------------------------------------------------------------------------
	// --------------------------------Private(Inner Class)s-----------------------------------------------------
	// ----------------------------------------------------------------------------------------
	/**
	 * INNER CLASSES
	 */
	private static class RenderCommand {
		/**
		 * One of the codes below; params follow a layout fixed by the queuing method, with the
		 * DrawState first for drawing commands.
		 */
		public int command;
		public Object[] params;

		/**
		 * The codes must be distinct because render() dispatches on them with a switch.
		 */
		private static final int CLEAR = 0;
		private static final int CLEAR_RECT = 1;
		private static final int CLIP = 2;
		private static final int CLEAR_CLIP = 3;
		private static final int RESERVED_4 = 4;
		private static final int RESTORE_STATE = 5;
		private static final int GET_IMAGE_DATA = 6;
		private static final int PUT_IMAGE_DATA = 7;
		private static final int SET_COMPOSITE_OPERATION = 8;
		private static final int STROKE_RECT = 9;
		private static final int FILL_RECT = 10;
		private static final int STROKE_OVAL = 11;
		private static final int FILL_OVAL = 12;
		private static final int STROKE_PATH = 13;
		private static final int FILL_PATH = 14;
		private static final int STROKE_TEXT = 15;
		private static final int FILL_TEXT = 16;
		private static final int DRAW_IMAGE = 17;
		private static final int DRAW_CANVAS = 18;
		private static final int DRAW_SCENE = 19;
		private static final int FILL_LINE = 20;
		private static final int STROKE_LINE = 21;

		public RenderCommand(int command, Object[] params) {
			this.command = command;
			this.params = params;
		}

		@Override
		public String toString() {
			// Shows the code and its parameters in text.
			return " , Command:" + command + " , Params:" + Arrays.toString(params);
		}
	}

	private enum GlobalCompositeOperation {
		/**
		 * Names match the canvas composite values after hyphens become underscores; each constant
		 * holds an equation and separate color and alpha blend factors.
		 */
		SOURCE_OVER(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA, GL2.GL_ONE, GL2.GL_ONE_MINUS_SRC_ALPHA),
		SOURCE_IN(GL2.GL_FUNC_ADD, GL2.GL_DST_ALPHA, GL2.GL_ZERO),
		SOURCE_OUT(GL2.GL_FUNC_ADD, GL2.GL_ONE_MINUS_DST_ALPHA, GL2.GL_ZERO),
		SOURCE_ATOP(GL2.GL_FUNC_ADD, GL2.GL_DST_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA),
		DESTINATION_OVER(GL2.GL_FUNC_ADD, GL2.GL_ONE_MINUS_DST_ALPHA, GL2.GL_DST_ALPHA),
		DESTINATION_IN(GL2.GL_FUNC_ADD, GL2.GL_ZERO, GL2.GL_SRC_ALPHA),
		DESTINATION_OUT(GL2.GL_FUNC_ADD, GL2.GL_ZERO, GL2.GL_ONE_MINUS_SRC_ALPHA),
		DESTINATION_ATOP(GL2.GL_FUNC_ADD, GL2.GL_ONE_MINUS_DST_ALPHA, GL2.GL_SRC_ALPHA),
		LIGHTER(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_DST_ALPHA),
		COPY(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_ZERO),
		XOR(GL2.GL_FUNC_ADD, GL2.GL_ONE_MINUS_DST_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA),
		MULTIPLY(GL2.GL_FUNC_ADD, GL2.GL_DST_COLOR, GL2.GL_ZERO),
		/**
		 * All factors are zero, so whatever is drawn writes transparent black; clearRect uses
		 * this.
		 */
		CLEAR(GL2.GL_FUNC_ADD, GL2.GL_ZERO, GL2.GL_ZERO, GL2.GL_ZERO, GL2.GL_ZERO);

		private final int blendEquation;

		private final int srcRgbFactor;
		private final int dstRgbFactor;
		private final int srcAlphaFactor;
		private final int dstAlphaFactor;

		/**
		 * Alpha uses one and one minus source alpha, the same as source-over, so only the color
		 * blending differs.
		 */
		GlobalCompositeOperation(int blendEquation, int srcRgbFactor, int dstRgbFactor) {
			this.blendEquation = blendEquation;
			this.srcRgbFactor = srcRgbFactor;
			this.dstRgbFactor = dstRgbFactor;
			srcAlphaFactor = GL2.GL_ONE;
			dstAlphaFactor = GL2.GL_ONE_MINUS_SRC_ALPHA;
		}

		GlobalCompositeOperation(int blendEquation, int srcRgbFactor, int dstRgbFactor, int srcAlphaFactor, int dstAlphaFactor) {
			this.blendEquation = blendEquation;
			this.srcRgbFactor = srcRgbFactor;
			this.dstRgbFactor = dstRgbFactor;
			this.srcAlphaFactor = srcAlphaFactor;
			this.dstAlphaFactor = dstAlphaFactor;
		}

		/**
		 * Blending is enabled on every call, so the operation works even if something turned
		 * blending off.
		 */
		public void apply(GL2 gl) {
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFuncSeparate(srcRgbFactor, dstRgbFactor, srcAlphaFactor, dstAlphaFactor);
			gl.glBlendEquation(blendEquation);
		}
	}

	/**
	 * Snapshot of drawing settings; the copy constructor shares every reference, which is why
	 * Context copies the Transform before changing one that a command or saved state still holds.
	 */
	private static class DrawState {
		Transform transform = new Transform();
		/**
		 * Fill and stroke default to black.
		 */
		DrawStyle/* paintStyle */fillStyle = new DrawStyle(Color.BLACK);
		DrawStyle strokeStyle = new DrawStyle(Color.BLACK);

		/* font */
		Font font = Font.DEFAULT_FONT;
		float fontSize = 12;
		TextAlign textAlign = TextAlign.LEFT;
		TextBaseline textBaseline = TextBaseline.ALPHABETIC;

		/**
		 * Defaults are a bevel join, a butt cap and a miter limit of 10.
		 */
		LineJoin lineJoin = LineJoin.BEVEL;
		LineCap lineCap = LineCap.BUTT;
		float miterLimit = 10;

		/**
		 * Alpha stays in 0..1 because setGlobalAlpha clamps it.
		 */
		float globalAlpha = 1;
		float[] lineDash = null;// obj

		//
		float lineWidth = 1;
		float spareScale = 1;
		float lineDashOffset;
		//
		Path2D clipPath;

		// shadow
		Color shadowColor = Color.GRAY;
		float shadowOffsetX = 0, shadowOffsetY = 0;
		float shadowBlur = 1;

		/**
		 * Null means source-over, both in RESTORE_STATE and in setGlobalCompositeOperation.
		 */
		GlobalCompositeOperation compositeOperation = null;

		DrawState() {
		}

		/**
		 * A null source leaves every field at its default.
		 */
		DrawState(DrawState copy) {
			if (copy == null) {
				return;
			}
			transform = copy.transform;
			fillStyle = copy.fillStyle;
			strokeStyle = copy.strokeStyle;

			// font!
			font = copy.font;
			fontSize = copy.fontSize;
			textAlign = copy.textAlign;
			textBaseline = copy.textBaseline;
			lineJoin = copy.lineJoin;
			lineCap = copy.lineCap;
			miterLimit = copy.miterLimit;
			globalAlpha = copy.globalAlpha;
			lineDash = copy.lineDash;// obj
			lineWidth = copy.lineWidth;
			spareScale = copy.spareScale;
			lineDashOffset = copy.lineDashOffset;
			clipPath = copy.clipPath;

			// Shadow
			shadowColor = copy.shadowColor;
			shadowOffsetX = copy.shadowOffsetX;
			shadowOffsetY = copy.shadowOffsetY;
			shadowBlur = copy.shadowBlur;

			// composite operation
			compositeOperation = copy.compositeOperation;
		}
	}
}
