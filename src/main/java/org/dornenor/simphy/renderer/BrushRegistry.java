/*
 * Keeps two static name-to-brush maps: user brushes in a concurrent map, and brushes cut from a
 * bundled texture atlas. loadAtlas needs a live GL2 context and must run before findBrush or
 * getSubBrush can return atlas brushes; it destroys the textures of the previous atlas first.
 * Lookups prefer user brushes over atlas brushes of the same name. Each method that changes the
 * user map calls ImageFont.loadGlyphs afterwards. addBrush registers its texture with
 * TextureManager, and removeBrush drops that texture only when no remaining brush still points at
 * the same TextureResource.
 */
package org.dornenor.simphy.renderer;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gui.ImageFont;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class BrushRegistry {

    /**
     * User brushes keyed by name. uniqueName and isNameFree only check this map, not the atlas
     * map.
     */
    private static ConcurrentHashMap<String, Brush> brushes = new ConcurrentHashMap<>();
    /**
     * Atlas brushes keyed by region name; filled and replaced only by loadAtlas.
     */
    private static final Map<String, Brush> atlasBrushes = new HashMap<>();

    public static void loadAtlas(GL2 gl) {
        //Release textures of a previously loaded atlas
        for (Brush atlasBrush : atlasBrushes.values()) {
            atlasBrush.getTexture().destroy(gl);
        }
        atlasBrushes.clear();

        try (InputStream stream = FileUtilities.accessResource("simphy-tex.png")) {

            TextureAtlas atlas = new TextureAtlas("simphy-tex.atlas");
            com.jogamp.opengl.util.texture.Texture tex = TextureIO.newTexture(stream, true, "png");

            for (TextureAtlas.AtlasEntry regionEntry : atlas.getRegions()) {
                // Index -1 is a standalone region and index 0 starts a numbered sequence. Entries
                // with higher indices are not registered on their own; they reach the brush
                // through findRegions on the index-0 entry.
                if (regionEntry.index == -1 || regionEntry.index == 0) {
                    Brush brush = new Brush(regionEntry);
                    // Every atlas brush points at this one uploaded texture, so it is destroyed
                    // once per brush on the next loadAtlas.
                    brush.getCurrentRegion().getTextureResource().texture = tex;
                    if (regionEntry.index == 0) {
                        brush.setSubRegions(atlas.findRegions(regionEntry.name).toArray(new TextureAtlas.AtlasEntry[0]));
                    }
                    brush.setName(regionEntry.name);
                    atlasBrushes.put(regionEntry.name, brush);
                    if (SimphyFrame.debugMode) {
                        System.out.println(brush + regionEntry.toString());
                    }
                }
            }
            //Split GUI-used sprites
            atlasBrushes.get("gui-icons").split(7, 7);
            atlasBrushes.get("nav-icons").split(4, 4);
            atlasBrushes.get("app-icons").split(16, 15);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends an increasing counter until the name is free. For example, with "Brush" and "Brush1"
     * taken, the loop tries "Brush" and then "Brush1", and returns "Brush2". Passing the brush
     * itself skips it in the check, so a brush keeps its own current name.
     */
    public static String uniqueName(String name, Brush brush) {
        if (name == null || name.isEmpty()) {
            name = "Brush";
        }
        int counter = 0;
        String res = name;
        while (true) {
            if (isNameFree(res, brush)) {
                return res;
            }
            counter++;
            res = name + counter;
        }
    }

    private static boolean isNameFree(String name, Brush brush) {
        boolean unique = true;
        for (Brush b : brushes.values()) {
            if (b == brush) {
                continue;
            }
            if (name.equals(b.getName())) {
                unique = false;
                break;
            }
        }
        return unique;
    }

    public static Collection<Brush> getBrushes() {
        return brushes.values();
    }

    /**
     * A user brush shadows an atlas brush with the same id.
     */
    public static Brush findBrush(String id) {
        if (id == null) {
            return null;
        }
        Brush brush = brushes.get(id);
        return brush != null ? brush : atlasBrushes.get(id);
    }

    /**
     * Only atlas brushes with sub-regions qualify. The index is clamped, so with 5 regions an
     * index of 9 gives region 4 and -1 gives region 0. Each call builds a new Brush.
     */
    public static Brush getSubBrush(String id, int index) {
        if (id == null) {
            return null;
        }
        Brush brush = atlasBrushes.get(id);
        if (brush != null && brush.regions != null) {
            return new Brush(brush.regions[MathUtils.clamp(index, 0, brush.regions.length - 1)]);
        }
        return null;
    }

    /**
     * Finds the old key by identity rather than by name, so a brush renamed since it was stored is
     * re-keyed under its new name. Unlike addBrush, this does not register a texture.
     */
    public static void putBrush(Brush s) {
        if (s == null) {
            return;
        }
        String b = null;
        for (String name : brushes.keySet()) {
            if (brushes.get(name) == s) {
                b = name;
                break;
            }
        }
        if (b != null) {
            brushes.remove(b);
        }
        brushes.put(s.getName(), s);
        ImageFont.loadGlyphs();
    }

    /**
     * Overwrites any brush already stored under the same name, without calling uniqueName.
     */
    public static void addBrush(Brush brush) {
        if (brush == null || brush.getName() == null) {
            return;
        }
        brushes.put(brush.getName(), brush);
        TextureManager.addTexture(brush.getCurrentRegion().getTextureResource());
        ImageFont.loadGlyphs();
    }

    /**
     * addBrush already reloads glyphs for each brush, so this ends with one extra reload after the
     * last one.
     */
    public static void addBrushes(Collection<Brush> brushList) {
        for (Brush b : brushList) {
            if (b != null) {
                addBrush(b);
            }
        }
        ImageFont.loadGlyphs();
    }

    public static void removeBrush(Brush sprite) {
        if (sprite == null) {
            return;
        }
        // Removal is by the brush's current name, not by identity.
        brushes.remove(sprite.getName());

        TextureResource tex = sprite.getCurrentRegion().getTextureResource();
        if (tex == null) {
            return;
        }
        // The texture is kept while another brush still shares the same TextureResource instance.
        for (Brush s : brushes.values()) {
            if (s.getCurrentRegion().getTextureResource()
                    == tex) {
                ImageFont.loadGlyphs();
                return;
            }
        }
        TextureManager.removeTexture(tex.getName());
        ImageFont.loadGlyphs();
    }

    public static void clearBrushes() {
        brushes.clear();
        TextureManager.removeAllTextures();
        ImageFont.loadGlyphs();
    }

}
