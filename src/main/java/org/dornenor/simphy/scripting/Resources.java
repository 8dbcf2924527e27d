/*
 * Gives scripts one shared entry point to the program's files, fonts, animations and sounds, and
 * wraps registry entries in script-facing objects. Each name lookup throws SimphyScriptException
 * when its registry has no match. The list methods build a fresh array from the registries on
 * every call.
 */
package org.dornenor.simphy.scripting;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.gfx.Animation;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gfx.canvas.Context;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;

public class Resources {

	private static Resources instance = null;
	
	private Resources() {
	}
	
	/**
	 * Lazily creates the single instance on the first call and returns that same one afterwards.
	 */
	protected static Resources getInstance() {
		if (instance==null) {
			instance = new Resources();
		}
		return instance;
	}

	public File[] getAllFiles() {
		int filesCount = FilesManager.getAllFiles().size();
		if (filesCount == 0)
			return new File[0];
		// The array is sized from one read of the file list and filled from a second read, so the
		// list must not change between the two.
		File[] files = new File[filesCount];
		int i = 0;
		for (FileResource file : FilesManager.getAllFiles()) {
			files[i++] = new File(file);
		}
		return files;
	}

	public File getFile(String name) throws SimphyScriptException {
		FileResource file = FilesManager.getFile(name);
		if (file == null)	throw new SimphyScriptException("Ther does't exist file with name " + name);
		return new File(file);
	}
	
	public Font[] getAllFonts() {
		int fontCount = FontRegistry.getFontList().size();
		if (fontCount == 0)
			return new Font[0];
		Font[] fonts = new Font[fontCount];
		int i = 0;
		for (FontResource font : FontRegistry.getFontList()) {
			// Each Font is created from the registered entry's name alone.
			fonts[i++] = new Font(font.getName());
		}
		return fonts;
	}
	
	public Font getFont(String name) throws SimphyScriptException {
		if (FontRegistry.findFont(name) == null)	throw new SimphyScriptException("Ther does't exist font with name " + name);
		return new Font(name);
	}

	public Image[] getAllAnimations() {		
		// A zero-size brush list simply gives an empty array here. The declared Image[] result
		// holds Animation objects.
		Animation[] anims = new Animation[BrushRegistry.getBrushes().size()]; 
		int i = 0;
		for(Brush brush : BrushRegistry.getBrushes()) {
			anims[i] = new Animation();
			// Binds each new animation directly to its brush object rather than looking it up by
			// name.
			anims[i].setBrush(brush, -1);
			i++;
		}
		return anims;
	}
	
	public Animation getAnimation(String name) throws SimphyScriptException {
		if (BrushRegistry.findBrush(name) == null)	throw new SimphyScriptException("Ther does't exist animation with name " + name);
		return new Animation(name);
	}
	
	public void playAnimation(String name, Vector2 pos) throws SimphyScriptException {
		 // The brush lookup result goes straight to the main frame, which places it at the given
		 // world position.
		 SimphyFrame.instance.addBrushAt(BrushRegistry.findBrush(name),pos.x, pos.y);
	}
	
	public void playAnimation(String name, double x, double y) throws SimphyScriptException {
		 SimphyFrame.instance.addBrushAt(BrushRegistry.findBrush(name),x, y);
	}
	
	public void playAnimation(Context context, String name, float x, float y) throws SimphyScriptException {
		// Draws on the given canvas context rather than in the world; getAnimation throws first if
		// the name is unknown.
		context.drawAnimation(getAnimation(name), x, y);
	}
	
	public Audio[] getAllSounds() {
		// Passing an empty array lets toArray allocate an Audio array of the right size.
		return SoundManager.getAllSounds().toArray(new Audio[0]);
	}
	
	public Audio getSound(String name) throws SimphyScriptException {
		Audio sound = SoundManager.getSound(name);
		if (sound == null) throw new SimphyScriptException("Ther does't exist sound with name " + name);
		return sound;
	}
	
	/**
	 * Creates a new tone from frequency, duration and volume rather than looking up a stored
	 * sound.
	 */
	public Audio getSound(float frequency, float duration, float volume) {
		return SoundManager.createNewTone(frequency, duration, volume);
	}
	
	public void playSound(String name) throws SimphyScriptException {
		Audio sound = getSound(name);
		if (sound == null) throw new SimphyScriptException("Ther does't exist sound with name " + name);
		sound.play();
	}
	
	public void playSound(String name, boolean loop) throws SimphyScriptException {
		Audio sound = getSound(name);
		// Looping is set on the looked-up sound before it starts playing.
		sound.setLooping(loop);
		sound.play();
	}
	
	public void stopAllSounds() {
		SoundManager.stopAllSounds();
	}
}
