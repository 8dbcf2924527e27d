/*
 * Holds how a texture is painted: either one TextureRegion or an array of sub-regions used as
 * animation frames, plus scale, pixel translation, flips and rotation. update, when called
 * repeatedly, measures wall-clock time and calls setNextFrame once per elapsed interval, and
 * setNextFrame moves currentFrame between firstIndex and lastIndex according to animMode, with
 * setCurrentFrame clamping every result. Splitting or assigning sub-regions resets the frame
 * range. set and createCopy share region references, while createDeepCopy copies each region.
 * getParams and setParams pack the settings into a fixed twelve-float order.
 */
package org.dornenor.simphy.renderer;

import java.util.Objects;

import com.jogamp.opengl.util.texture.Texture;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.utilities.MathUtils;

public class Brush {
	public enum AnimationMode {
		NONE,
		OSCILLATING,
		INCREASING,
		DECREASING,
		INCREASINGONCE,
		RANDOM
	}
	
	private String name = null;
	
	protected TextureRegion region;
	protected float sx = 1, sy = 1;
	protected boolean flipX = false, flipY = false;
	protected int tx = 0, ty = 0;
	protected double rotation = 0;
	
	public TextureRegion[] regions;
	
	/**
	 * Frame animation only runs when regions is non-null; with a single region the mode is stored
	 * but has no effect.
	 */
	AnimationMode animMode = AnimationMode.NONE; //only for sub-images
	private int firstIndex = 0, lastIndex = 0, currentFrame;
	/**
	 * Stored in seconds but exposed in milliseconds: setAnimInterval(250) stores 0.25f and
	 * getAnimInterval returns 250.
	 */
	private float animInterval = 0.1f; // seconds
	private boolean animateOnlyOnPlay = false;
	/**
	 * -1 means the next update only records a timestamp; timeElapsed carries the part of an
	 * interval left over between updates.
	 */
	private long lastUpdateTime = 0;
	private double timeElapsed = 0;
	
	private boolean repeat = false;
	/**
	 * Direction for OSCILLATING mode, true while stepping down toward firstIndex.
	 */
	private boolean oscillateBack = false;
	
	/* Constructors */
	public Brush(TextureRegion texture) {
		this.region = texture;
	}
	
	public boolean isAnimatible() {
		if(regions == null) return false;
		else if(animMode == AnimationMode.NONE) return false;
		else return true;
	}
	
			
	public boolean isFlipX() {
		return flipX;
	}

	public void flipX() {
		flipX = !flipX;
	}

	public boolean isFlipY() {
		return flipY;
	}

	public void flipY() {
		flipY = !flipY;
	}
	
	public void setFlip(boolean flipX, boolean flipY) {
		this.flipX = flipX;
		this.flipY = flipY;
	}
	
	public void setRegion(TextureRegion texture) {
		if(texture == null)
			throw new IllegalArgumentException("TextureRegion cannot be null.");
		
		if(texture!= null)	this.region = texture;
		// A plain region drops any frames and resets the range to the single frame 0.
		this.regions = null;
		firstIndex = 0;
		lastIndex = 0;
		currentFrame = 0;
	}
	
	public void setSubRegions ( TextureRegion[] regions) {
		if(regions == null || regions.length == 0 || regions[0] == null)
			throw new IllegalArgumentException("TextureRegion array cannot be null or empty");
		
		// A one-element array is stored as the plain region with no frames, so the brush is then
		// not animatable.
		if(regions.length == 1) {
			this.region = regions[0];
			this.regions = null;
		} else this.regions = regions;
		
		// The existing range is only trimmed to fit the new array, not widened; for example a
		// lastIndex of 0 stays 0 when four frames are set.
		if(firstIndex > regions.length-1) firstIndex = 0;
		if(lastIndex > regions.length-1) lastIndex = regions.length-1;
		currentFrame = 0;
		
	}
	
	// Getters
	public Texture getTexture() {
		if(region == null)
			return null;
		// Returns the atlas texture behind the current frame, or null when there is no base
		// region.
		return getCurrentRegion().getAtlas().texture;
	}
	
	public TextureRegion getCurrentRegion() {
		return regions!=null?regions[currentFrame]:region;
	}
	
	public TextureRegion[] getRegions() {
		return regions;
	}

	public TextureRegion getRegion(int index) {
		// Indices above lastIndex return null even when the array holds more frames.
		if(regions == null || index < 0 || index > lastIndex)
			return null;
		
		return regions[index];
	}
	
	public void split(int hframes, int vframes) {
		// A 1x1 split removes the frames; otherwise the base region is cut into hframes*vframes
		// regions and the range spans them all, and with no base region nothing changes.
		if(hframes == 1 && vframes == 1){
			regions = null;
			firstIndex = 0;
			lastIndex = 0;
			currentFrame = 0;
		} else if(region != null){
			regions = region.split(hframes, vframes);
			firstIndex = 0;
			lastIndex = regions.length -1;
			currentFrame = 0;
		}
	}
	
	public int getAnimInterval() {
		return (int)(animInterval*1000);
	}

	public void setAnimInterval(int interval) {
		animInterval = interval/1000.f;
	}
	
	public int getCurrentFrame() {
		return currentFrame;
	}

	public void setCurrentFrame(int idx) {
		if(regions == null) return;
		
		// Index is clamped into the array, then anything past lastIndex resets to 0, not
		// firstIndex; with 8 frames and lastIndex 5, idx 6 gives 0.
		int sanitized = MathUtils.clamp(idx, 0, regions.length-1);
		if(sanitized < 0 || sanitized > lastIndex)
			sanitized =0;
		
		currentFrame = sanitized;
	}
	
	public void setNextFrame() {
		
		int frameIndex = currentFrame;
		
		switch(animMode){
		
		case OSCILLATING:
			// Direction flips at either end, so with range 0 to 2 the frames run 0,1,2,1,0,1; a
			// one-frame range stays put.
			if(currentFrame >= lastIndex) oscillateBack = true;
			else if(currentFrame <= firstIndex) oscillateBack = false;
			if(lastIndex > firstIndex) frameIndex += oscillateBack ? -1 : 1;
			break;
			
		case INCREASING:
			if(currentFrame < lastIndex) {
				frameIndex ++;
			} else {
				// INCREASING wraps to firstIndex after lastIndex, whereas INCREASINGONCE below
				// stops at lastIndex.
				frameIndex = firstIndex;
			}
			break;
			
		case DECREASING:
			if(currentFrame > firstIndex) {
				frameIndex --;
			} else {
				frameIndex = lastIndex;
			}
			break;
			
		case INCREASINGONCE:
			if(currentFrame < lastIndex) {
				frameIndex ++;
			}
			break;
			
		case RANDOM:
			// Picks a frame in the range by rounding, so each end is chosen about half as often as
			// an inner frame.
			frameIndex = firstIndex + (int)Math.round(Math.random()*(lastIndex - firstIndex));
			break;
			
		default:
				
		}
		
		setCurrentFrame(frameIndex);
	}
	
	public int getAnimMode() {
		return animMode.ordinal();
	}

	public void setAnimMode(int mode) {
		
		// Values outside the six enum ordinals fall back to NONE.
		if(mode < 0 || mode > 5)
			mode = 0;
		
		AnimationMode m = AnimationMode.values()[mode];
		
		// Setting the current mode again keeps the frame and timing untouched.
		if(m == animMode) return; //nothing to do
		
		animMode = m;
		
		// A real mode change restarts timing, so the following update only records the time, and
		// moves the frame to where that mode starts.
		timeElapsed = 0;
		lastUpdateTime = -1;
		
		switch(m){
		case NONE:
		case OSCILLATING:
		case INCREASING:
		case INCREASINGONCE:
			currentFrame = firstIndex;
			break;
		case DECREASING:
			currentFrame = lastIndex;
			break;
		case RANDOM:
			currentFrame = firstIndex + (int)Math.round(Math.random()*(lastIndex - firstIndex));
			break;
		default:
		}
	}
	
	/**
	 * Translation is specified in pixel
	 * 
	 * @param tx
	 * @param ty
	 */
	public void setTranslation(int tx, int ty) {
		TextureRegion tex = getCurrentRegion();
		if(tex == null)
			return;
		// Translation is clamped to plus or minus the current frame's size; the single-axis
		// setters below set it without clamping.
		this.tx = MathUtils.clamp(tx, -tex.getWidth(), tex.getWidth());
		this.ty = MathUtils.clamp(ty, -tex.getHeight(), tex.getHeight());
	}

	public void setTranslationX(int tx) {
		this.tx = tx;
	}

	public void setTranslationY(int ty) {
		this.ty = ty;
	}

	public int getTranslationX() {
		return tx;
	}

	public int getTranslationY() {
		return ty;
	}
	
	public Vector2 getTranslationUV() {
		if(region == null)
			return new Vector2();
		
		// Converts the pixel translation into texture coordinates by dividing by the atlas size.
		return new Vector2(tx/region.getAtlas().getWidth(), ty/region.getAtlas().getHeight());
	}
	
	/**
	 * It should be greater than 0
	 * 
	 * @param sx
	 * @param sy
	 */
	public void setScale(float sx, float sy) {
		// Non-positive values are ignored, keeping the previous scale.
		if(sx > 0.f) this.sx = sx;
		if(sy > 0.f) this.sy = sy;
	}

	public void setScaleX(float sx) {
		if(sx > 0.f) this.sx = sx;
	}

	public void setScaleY(float sy) {
		if(sy > 0.f) this.sy = sy;
	}

	public float getScaleX() {
		return sx;
	}

	public float getScaleY() {
		return sy;
	}
	
	public void set(Brush brush) {
		this.name = brush.name;
		this.tx = brush.tx;
		this.ty = brush.ty;
		this.sx = brush.sx;
		this.sy = brush.sy;
		this.firstIndex = brush.firstIndex;
		this.lastIndex = brush.lastIndex;
		this.currentFrame = brush.currentFrame;
		this.animMode = brush.animMode;
		this.lastUpdateTime = brush.lastUpdateTime;
		this.animInterval = brush.animInterval;
		this.animateOnlyOnPlay = brush.animateOnlyOnPlay;
		// Copies every setting and shares the same region objects; only timeElapsed restarts,
		// while lastUpdateTime is carried over.
		this.timeElapsed=0;
		this.regions = brush.regions;
		this.region = brush.region;
		this.currentFrame = brush.currentFrame;
		this.repeat = brush.repeat;
		this.flipX = brush.flipX;
		this.flipY = brush.flipY;
		this.rotation = brush.rotation;
		this.oscillateBack = brush.oscillateBack;
	}
	
	/**
	 * Returns a new instance of <code>Brush</code> with the same values.
	 * The new <code>Brush</code> doesn't have any TextureRegion, only references.
	 * 
	 * @return	A copy of this instance
	 */
	public Brush createCopy() {
		Brush clone = new Brush(this.region);
		clone.set(this);
		return clone;
	}
	
	/**
	 * Returns a new instance of <code>Brush</code> with the same values.
	 * The new <code>Brush</code> contains copies of all the TextureRegion.
	 * 
	 * @return	A copy of this instance
	 */
	protected Brush createDeepCopy() {
		TextureRegion clonedRegion = region==null ? null : region.copy();
		
		TextureRegion[] clonedRegions=null;
		if(regions != null) {
			clonedRegions = new TextureRegion[regions.length];
			
			int i=0;
			for(TextureRegion tr : regions) {
				clonedRegions[i++] = tr.copy();
			}
		}
		
		Brush clone  = new Brush(clonedRegion);
		clone.set(this);
		// set copies the source's region references, so they are replaced here by the copies made
		// above.
		clone.region = clonedRegion;
		clone.regions = clonedRegions;
		
		return clone;
	}
	
	/**
	 * Resets itself to the default state
	 */
	public void reset() {
		// Only translation, scale and timing are reset; frames, flips, rotation and animation mode
		// remain.
		this.tx = 0;
		this.ty = 0;
		this.sx = 1;
		this.sy = 1;
		timeElapsed = 0;
		lastUpdateTime = -1;
	}
	
	/**
	 * Updates the animation status
	 */
	public void update() {
		// When animateOnlyOnPlay is set, frames hold still while the simulation is paused.
		if(!isAnimatible() || (animateOnlyOnPlay && SimphyFrame.instance.isPaused())) return;
		
		long now = System.currentTimeMillis();
		if(lastUpdateTime == -1) {
			lastUpdateTime = now;
			return;
		}
		
		float elapsed  = (now-lastUpdateTime)/1000.f;		
		lastUpdateTime = now;
		
		timeElapsed += elapsed;
		// Runs one step per whole interval and keeps the remainder; with a 0.1 s interval, 0.35 s
		// gives 3 steps and leaves about 0.05 s, while exactly 0.1 s does not step yet.
		if(timeElapsed>animInterval) {
			
			int steps = (int)(timeElapsed/animInterval);
			timeElapsed -= steps*animInterval;
			while(steps-- > 0)
				setNextFrame();
		}
	}

	public boolean isAnimateOnlyOnPlay() {
		return animateOnlyOnPlay;
	}

	public void setAnimateOnlyOnPlay(boolean animateOnlyOnPlay) {
		this.animateOnlyOnPlay = animateOnlyOnPlay;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isAnimating() {
		if(!isAnimatible())
			return false;
		// A play-once animation counts as finished once it reaches lastIndex.
		if(animMode == AnimationMode.INCREASINGONCE)
			return currentFrame != lastIndex;
		
		return true;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(!(obj instanceof Brush)) return false;
		if(this == obj) return true;
		
		Brush other = (Brush)obj;
		
		// Regions are compared by identity, and scale, flips, rotation and animation mode are not
		// compared.
		boolean result = Objects.equals(name, other.name) && region == other.region && regions == other.regions
				&& tx == other.tx && ty == other.ty;

		if(!result) return false;
		
		result = currentFrame == other.currentFrame && firstIndex == other.firstIndex && lastIndex == other.lastIndex &&
				animInterval == other.animInterval && repeat == other.repeat;
		
		if(!result) return false;
		
		return true;
	}
	
	@Override
	public String toString() {
		return "Brush[name=" + getName() + ", Region= " + region + 
				"CurrrentRegion=" + getCurrentRegion() + " ]";
	}
	
	
	public int getWidth() {
		// Size of the current frame times the scale, truncated to int; 0 with no base region.
		return (region == null) ? 0 : (int)(getCurrentRegion().getWidth()*sx);
	}
	
	public int getHeight() {
		return (region == null) ? 0 : (int)(getCurrentRegion().getHeight()*sy);
	}
	
	public void setRotation(int degree) {
		// Stored in radians, taken and returned in degrees.
		this.rotation = Math.toRadians(degree);
	}

	public double getRotation() {
		return Math.toDegrees(rotation);
	}

	/**
	 * 
	 * @return a two elements indices array
	 */
	public int[] getIndices() {
		return new int[]{firstIndex, lastIndex};
	}

	/**
	 * 
	 * @param first>=0
	 * @param last <= regions.length-1
	 */
	public void setIndices(int first, int last) {
		// Without frames the upper bound is last itself; lastIndex is never below first, so with
		// four frames setIndices(1, 9) gives 1 and 3.
		int maxIndex = (regions != null) ? regions.length -1 : last;
		
		firstIndex = MathUtils.clamp(first, 0, maxIndex);
		lastIndex = MathUtils.clamp(last, first, maxIndex);
		currentFrame = first;
	}
	
	public float[] getParams() {
		// Order: scale x and y, translation x and y, first and last index, current frame, interval
		// in seconds, mode ordinal, then repeat and flips as 1 or 0.
		return new float[] {
			sx, sy, tx, ty, 
			firstIndex, lastIndex, currentFrame, animInterval, getAnimMode(), 
			repeat?1:0, flipX?1:0, flipY?1:0
		};
	}

	public void setParams(float[] params) {
		setScale(params[0], params[1]);
		setTranslation((int)params[2],(int) params[3]);
		// Indices are applied before the current frame so it is clamped against the new range.
		setIndices((int)params[4], (int)params[5]);
		setCurrentFrame((int)params[6]);
		setAnimInterval((int)(params[7] * 1000) );
		// Runs after setCurrentFrame, so when the mode differs from the current one its reset of
		// the frame replaces the value from params[6].
		setAnimMode((int)params[8]);
		// At least nine entries are required; a missing repeat or flip entry counts as false.
		setRepeat(params.length>9?(params[9]>0):false);
		setFlip(params.length>10?(params[10]>0):false,params.length>11?(params[11]>0):false);
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
