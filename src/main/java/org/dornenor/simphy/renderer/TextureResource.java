/*
 * Wraps an OpenGL texture together with its source file, size, wrap modes and filters, and uses
 * the inherited state to drive its lifecycle. One constructor takes an existing texture and starts
 * LOADED; the other takes a file and starts TO_BE_LOADED. loadResource, which needs a GL2 passed
 * as the context, decodes the file with ImageIO, falling back to TGA and SVG loaders. It flips the
 * image, uploads it with mipmaps and applies the wrap and filter settings. reload reapplies those
 * settings, and deleteResource frees the texture and leaves the resource in ERR.
 */
package org.dornenor.simphy.renderer;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.ImageUtil;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.ImageUtilities;

public class TextureResource extends ResourceState {

    protected Texture texture;
    /**
     * Taken from the constructor until a texture is loaded, then replaced by the texture's own
     * size.
     */
    private int width;
    private int height;
    protected TextureFilter minFilter = TextureFilter.Linear;
    protected TextureFilter magFilter = TextureFilter.Linear;
    protected TextureWrap uWrap = TextureWrap.Repeat;
    protected TextureWrap vWrap = TextureWrap.Repeat;
    protected boolean mipmap = false;

    /**
     * texImage must be non-null, since its size is read at once.
     */
    public TextureResource(Texture texImage) {
        texture = texImage;
        width = texImage.getWidth();
        height = texImage.getHeight();
        state = LoadState.LOADED;
    }

    /**
     * The size given here is provisional; a successful load overwrites it.
     */
    public TextureResource(File resource, int width, int height) {
        this.width = width;
        this.height = height;
        this.resourceFile = resource;
        this.name = resource == null ? null : FileUtilities.fileNameWithExtension(resource.getPath());
        state = LoadState.TO_BE_LOADED;
    }

    /**
     * The copy shares no texture and must be loaded on its own. setName runs after the constructor
     * so a custom name replaces the one derived from the file.
     */
    public TextureResource createCopy() {
        TextureResource result = new TextureResource(resourceFile, width, height);
        result.setFilter(minFilter, magFilter);
        result.setWrap(uWrap, vWrap);
        result.setName(name);
        result.state = LoadState.TO_BE_LOADED;
        return result;
    }

    public TextureFilter getMinFilter() {
        return minFilter;
    }

    public TextureFilter getMagFilter() {
        return magFilter;
    }

    public TextureWrap getUWrap() {
        return uWrap;
    }

    public TextureWrap getVWrap() {
        return vWrap;
    }

    public void setWrap(TextureWrap U, TextureWrap V) {
        uWrap = U;
        vWrap = V;
    }

    public void setFilter(TextureFilter min, TextureFilter mag) {
        minFilter = min;
        magFilter = mag;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Passing null keeps the previous size but still sets LOADED.
     */
    public void setTexture(Texture texImage) {
        texture = texImage;
        if (texImage != null) {
            width = texImage.getWidth();
            height = texImage.getHeight();
        }
        state = LoadState.LOADED;
    }

    @Override
    public boolean deleteResource(Object context, WorldSimulation env) {
        GL2 gl = (GL2) context;
        if (texture != null) {
            texture.destroy(gl);
        }
        width = 0;
        height = 0;
        texture = null;
        state = LoadState.ERR;
        return false;
    }

    /**
     * Reapplies settings to the current texture, loading first only when there is none; a mipmap
     * mag filter becomes Linear, as in load.
     */
    @Override
    public void reload(Object context, WorldSimulation env) {
        if (texture == null) {
            loadResource(context, env);
        }
        // The load above can fail and leave the texture null, so the state is checked again.
        if (texture == null) {
            state = LoadState.ERR;
            return;
        }
        GL2 gl = (GL2) context;
        texture.setTexParameteri(gl, GL.GL_TEXTURE_WRAP_S, uWrap.value);
        texture.setTexParameteri(gl, GL.GL_TEXTURE_WRAP_T, vWrap.value);
        texture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, magFilter == TextureFilter.Nearest ? TextureFilter.Nearest.value
                : TextureFilter.Linear.value);
        texture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, minFilter.value);
        state = LoadState.LOADED;
    }

    @Override
    public boolean loadResource(Object context, WorldSimulation env) {
        GL2 gl = (GL2) context;
        if (texture != null) {
            texture.destroy(gl);
            texture = null;
        }
        if (resourceFile != null && resourceFile.exists()) {
            try {
                BufferedImage img = ImageIO.read(resourceFile);
                // ImageIO returns null when no reader handles the format. The extension checks
                // that follow are case-sensitive.
                if (img == null) {
                    if (resourceFile.getName().endsWith("tga")) {
                        img = ImageUtilities.loadTga(resourceFile);
                    }
                    if (resourceFile.getName().endsWith("svg")) {
                        img = ImageUtilities.renderSvg(resourceFile);
                    }
                    if (img == null) {
                        state = LoadState.ERR;
                        return false;
                    }
                }
                // Image rows run top-down while OpenGL texture coordinates start at the bottom,
                // hence the flip.
                ImageUtil.flipImageVertically(img);
                // The third argument requests mipmap generation, so mipmap min filters have levels
                // to sample.
                texture = AWTTextureIO.newTexture(gl.getGLProfile(), img, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                texture = null;
                state = LoadState.ERR;
                return false;
            }
        } else {
            texture = null;
            state = LoadState.ERR;
            return false;
        }
        if (texture != null) {
            state = LoadState.LOADED;
            width = texture.getWidth();
            height = texture.getHeight();
            texture.setTexParameteri(gl, GL.GL_TEXTURE_WRAP_S, uWrap.value);
            texture.setTexParameteri(gl, GL.GL_TEXTURE_WRAP_T, vWrap.value);
            // OpenGL accepts only NEAREST or LINEAR for magnification, so every other filter is
            // sent as LINEAR.
            texture.setTexParameteri(gl, GL.GL_TEXTURE_MAG_FILTER, magFilter == TextureFilter.Nearest ? TextureFilter.Nearest.value
                    : TextureFilter.Linear.value);
            texture.setTexParameteri(gl, GL.GL_TEXTURE_MIN_FILTER, minFilter.value);
        }
        // Every path that reaches this line has a texture, so true means loaded.
        return true;
    }

    @Override
    public String toString() {
        return "TextureResource [" + "Name:" + name + " State:" + state + " Path:"
                + (resourceFile == null ? null : resourceFile.getPath()) + "]";
    }

    /**
     * Each constant carries the GL enum value passed to setTexParameteri for the S and T wrap
     * modes.
     */
    public enum TextureWrap {

        Repeat(GL.GL_REPEAT), MirroredRepeat(GL.GL_MIRRORED_REPEAT), ClampToEdge(GL.GL_CLAMP_TO_EDGE), ClampToBorder(GL2.GL_CLAMP_TO_BORDER);
        final int value;

        private TextureWrap(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * MipMap and MipMapLinearLinear share the same GL value.
     */
    public enum TextureFilter {

        Nearest(GL.GL_NEAREST), Linear(GL.GL_LINEAR), MipMap(GL.GL_LINEAR_MIPMAP_LINEAR), MipMapNearestNearest(GL.GL_NEAREST_MIPMAP_NEAREST),
        MipMapLinearNearest(GL.GL_LINEAR_MIPMAP_NEAREST), MipMapNearestLinear(GL.GL_NEAREST_MIPMAP_LINEAR), MipMapLinearLinear(GL.GL_LINEAR_MIPMAP_LINEAR);
        final int value;

        private TextureFilter(int val) {
            value = val;
        }

        /**
         * Any value other than plain NEAREST or LINEAR counts as a mipmap filter.
         */
        public boolean isMipmap() {
            return !(this.value == GL.GL_NEAREST || this.value == GL.GL_LINEAR);
        }

        public int getValue() {
            return value;
        }
    }

    public enum TextureFormat {

        Alpha(2), RGBA8888(6), RGB888(1);
        final int value;

        private TextureFormat(int val) {
            value = val;
        }
    }
}
