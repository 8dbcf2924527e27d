/*
 * Keeps a static, name-keyed registry of TextureResource objects, a list of removed textures
 * waiting to be disposed, and one shared SVGUniverse for SVG diagrams. Adding, removing and
 * reloading only change names, map membership and LoadState. The GL work happens in
 * updateTextures, which loads, reloads or deletes each entry according to its state, drops every
 * entry that did not end up LOADED, and then disposes the queued textures. While a simulation is
 * opening, the same pass advances the opener's progress bar through its last tenth. The SVG
 * methods look diagrams up by the URI "/" + name.
 */
package org.dornenor.simphy.renderer;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGUniverse;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * Manages the Texture in the world.
 *
 */
public final class TextureManager {

    /**
     * The live map is handed out by getTexMap and getAllTextures.
     */
    private static ConcurrentHashMap<String, TextureResource> textures = new ConcurrentHashMap<String, TextureResource>();
    /**
     * Filled by removeTexture and removeAllTextures, and emptied at the end of updateTextures
     * after deleteResource has been called on each entry.
     */
    private static ArrayList<TextureResource> tobeDisposedTextures = new ArrayList<TextureResource>();	// code to remove textures lazyly, toBeDeleted
    /**
     * Holds every diagram loaded through loadSVG. clearAll and removeAllSVGs empty it.
     */
    private static SVGUniverse svgUniverse = new SVGUniverse();

    public static ConcurrentHashMap<String, TextureResource> getTexMap() {
        return textures;
    }

    public static Collection<TextureResource> getAllTextures() {
        return textures.values();
    }

    public static void addAllTextures(Collection<TextureResource> coll) {
        for (TextureResource tr : coll) {
            if (tr != null) {
                addTexture(tr);
            }
        }
    }

    public static TextureResource addTexture(TextureResource tex) {
        if (tex == null) {
            return null;
        }
        // Null is returned both for a rejected duplicate and for a new name that was free, so a
        // null result does not show which happened.
        if (textures.containsValue(tex)) { //avoid adding same texture more than once with diff names
            return null;
        }
        String potentialName = getNewTextureName(tex.getName(), tex);
        tex.setName(potentialName);
        return textures.put(potentialName, tex);
    }

    public static TextureResource getTexture(String name) {
        return textures.get(name);
    }

    public static TextureResource removeTexture(String name) {
        TextureResource tex = textures.get(name);
        if (tex == null) {
            return null;
        }
        textures.remove(name);
        // Unlike FilesManager.removeFile, the texture is queued so that its GL resource is deleted
        // on the next updateTextures.
        tobeDisposedTextures.add(tex);
        tex.state = ResourceState.LoadState.TO_BE_DELETED;
        return tex;
    }

    public static void removeAllTextures() {
        for (TextureResource tex : textures.values()) {
            if (tex != null) {
                tex.state = ResourceState.LoadState.TO_BE_DELETED;
            }
        }
        // Every entry is queued for disposal before the map is cleared.
        tobeDisposedTextures.addAll(textures.values());
        textures.clear();

    }

    public static void clearAll() {
        if (svgUniverse != null) {
            svgUniverse.clear();
        }
        // Clearing the universe also drops every diagram obtained through loadSVG.
        removeAllTextures();
    }

    public static void reloadAllTextures() {
        for (TextureResource tex : textures.values()) {
            if (tex != null) {
                // The textures are only marked here; the next updateTextures calls reload on each
                // one.
                tex.state = ResourceState.LoadState.INVALIDATED;
            }
        }
    }

    /**
     * Updates the textures: if a texture is set to load, it loads it, if
     * set to delete it removes it from gl context.
     */
    public static void updateTextures(Object glContext, WorldSimulation simw) {

        // Progress is reported only while the opener is visible and already past 89, which is the
        // band this pass fills from 90 to 100.
        boolean isLoading = SimphyFrame.instance.simulationOpener.isLoadingVisible()
                && SimphyFrame.instance.simulationOpener.getProgress() > 89;

        if (SimphyFrame.debugMode) {
            for (TextureResource tex : getAllTextures()) {
                System.out.println(tex);
            }
        }
        // Each processed texture advances the progress by an equal share of the last 10 percent.
        double progressStep = 10.0 / Math.max(textures.size(), 1);
        double progress = 90;
        for (TextureResource tex : textures.values()) {
            switch (tex.state) {
                case TO_BE_LOADED:
                    tex.loadResource(glContext, simw);
                    break;
                case INVALIDATED:
                    tex.reload(glContext, simw);
                    break;
                case LOADED:
                case ERR:
                    // This continue applies to the for loop, so LOADED and ERR textures do not
                    // advance the progress. For example, with 4 textures the step is 2.5, and if 2
                    // of them are LOADED the bar reaches only 95 before it is set to 100.
                    continue;
                case TO_BE_DELETED:
                    tex.deleteResource(glContext, simw);
                    break;
            }
            if (isLoading) {
                progress += progressStep;
                SimphyFrame.instance.simulationOpener.setProgress(progress, "Loading Textures ..");
            }
        }

        if (SimphyFrame.debugMode) {
            System.out.println("mid update texture");
            for (TextureResource tex : getAllTextures()) {
                System.out.println(tex);
            }
        }
        // Every entry that is not LOADED after the pass is removed, including ERR entries and
        // failed loads. These are not added to the disposal list.
        Iterator<Map.Entry<String, TextureResource>> itr = textures.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, TextureResource> entry = itr.next();
            TextureResource tex = entry.getValue();
            if (tex.state != ResourceState.LoadState.LOADED) {
                itr.remove();
            }
        }
        // Queued textures are disposed only after the pass, using the same context.
        for (TextureResource tex : tobeDisposedTextures) {
            tex.deleteResource(glContext, simw);
        }

        tobeDisposedTextures.clear();

        if (SimphyFrame.debugMode) {
            System.out.println("after update texture");
            for (TextureResource tex : getAllTextures()) {
                System.out.println(tex);
            }
        }
        if (isLoading) {
            SimphyFrame.instance.simulationOpener.setProgress(100, null);
        }
        // This runs on every call, whether or not any texture changed.
        GuiManager.setDefaultFont(Font.DEFAULT_FONT);
    }

    /**
     * With no requested name, the resource file's name is used, or "Latex" when there is none. The
     * counter goes before the extension: if another texture holds "wood.png", the loop yields
     * "wood1.png", then "wood2.png".
     */
    private static String getNewTextureName(String requestedName, TextureResource tex) {
        if (requestedName == null || requestedName.isEmpty()) {
            requestedName = tex.getResourceFile() == null ? "Latex" : tex.getResourceFile().getName();
        }

        String namePrefix = FileUtilities.fileNameWithoutExtension(requestedName);
        // dotIndex > 0 means a leading dot does not start an extension, and a trailing dot gives an
        // empty extension. With no extension no dot is appended.
        int dotIndex = requestedName.lastIndexOf('.');
        String extStr = "";
        if (dotIndex > 0 && dotIndex < requestedName.length() - 1) {
            extStr = requestedName.substring(dotIndex + 1);
        }

        int i = 0;
        String extPart = extStr.isEmpty() ? "" : "." + extStr;
        String potentialName = namePrefix + extPart;
        while (!isValidTextureName(potentialName, tex)) {
            i++;
            potentialName = namePrefix + i + extPart;
        }
        return potentialName;
    }

    private static boolean isValidTextureName(String potentialName, TextureResource newTex) {
        for (TextureResource tex : textures.values()) {
            if (tex == newTex) {
                continue;
            }

            if (potentialName.equals(tex.getName())) {
                return false;
            }
        }
        return true;
    }

    private static TextureResource getTextureFromPath(String filePath) {
        for (TextureResource tex : textures.values()) {
            // The paths are compared as exact strings, in map iteration order. Every texture needs
            // a resource file here, or getPath is called on null.
            String path = tex.getResourceFile().getPath();
            if (path.equals(filePath)) {
                return tex;
            }
        }
        return null;
    }

    public static SVGDiagram loadSVG(File f) {
        if (svgUniverse == null) {
            svgUniverse = new SVGUniverse();
        }
        try {
            URI loc = svgUniverse.loadSVG(f.toURI().toURL());
            return svgUniverse.getDiagram(loc);
        } catch (MalformedURLException ex) {
            // A malformed URL is printed and the method falls through to return null.
            ex.printStackTrace();
        }
        return null;
    }

    public static SVGDiagram loadSVG(String str, String name) {
        if (svgUniverse == null) {
            svgUniverse = new SVGUniverse();
        }
        // The name given here is what getSVG and removeSVG later look up, as "/" + name.
        URI loc = svgUniverse.loadSVG(new StringReader(str), name, true);
        return svgUniverse.getDiagram(loc);
    }

    public static boolean removeSVG(String name) {
        if (svgUniverse == null) {
            // With no universe there is nothing to remove, and this is reported as success.
            return true;
        }
        try {
            URI diagram = new URI("/" + name);
            svgUniverse.removeDocument(diagram);
            return true;
        } catch (URISyntaxException ex) {
        }
        return false;
    }

    public static void removeAllSVGs() {
        if (svgUniverse == null) {
            return;
        }
        svgUniverse.clear();
    }

    public static SVGDiagram getSVG(String name) {
        if (svgUniverse == null) {
            return null;
        }
        try {
            URI diagram = new URI("/" + name);
            return svgUniverse.getDiagram(diagram);

        } catch (URISyntaxException ex) {
            // A name that cannot form a URI gives null, the same as a missing diagram.
            return null;
        }
    }

    public static void updateTime(double time) {
        if (svgUniverse != null) {
            // Sets the current animation time for every diagram held by the universe.
            svgUniverse.setCurTime(time);
        }
    }
}
