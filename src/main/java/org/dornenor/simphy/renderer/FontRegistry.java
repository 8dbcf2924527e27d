/*
 * Tracks font resources by name, plus a list of fonts already taken out of the map whose resources
 * have not been freed yet. The mutating methods only rename, re-key or mark a font's state.
 * refreshFonts then acts on those states with the given context: it deletes, reloads or loads each
 * font, drops every entry that did not end up LOADED, frees the pending list and updates the
 * default font. A removal therefore frees resources only on the next refreshFonts call.
 */
package org.dornenor.simphy.renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.Font;

public class FontRegistry {

    private static ConcurrentHashMap<String, FontResource> fonts = new ConcurrentHashMap<>();
    /**
     * Fonts taken out by removeFont or removeAllFonts; emptied only at the end of refreshFonts.
     */
    private static ArrayList<FontResource> pendingDeletion = new ArrayList<FontResource>();

    public static ConcurrentHashMap<String, FontResource> getFonts() {
        return fonts;
    }

    public static Collection<FontResource> getFontList() {
        return fonts.values();
    }

    public static void addFonts(Collection<FontResource> list) {
        for (FontResource tr : list) {
            if (tr != null) {
                addFont(tr);
            }
        }
    }

    /**
     * Renames the font to a free name before storing it. Because isNameFree skips the font itself,
     * re-adding a font already stored under its name returns that same font from put. A new name
     * returns null.
     */
    public static FontResource addFont(FontResource res) {
        if (res == null) {
            return null;
        }
        String name = uniqueName(res.getName(), res);
        res.setName(name);
        return fonts.put(name, res);
    }

    /**
     * Re-keys a font after a rename, matching the old key by identity. The new name is not
     * checked, so it can replace another font stored under that name.
     */
    public static void updateFont(FontResource refFont) {
        if (refFont == null) {
            return;
        }
        String oldName = null;
        for (String name : fonts.keySet()) {
            if (fonts.get(name) == refFont) {
                oldName = name;
                break;
            }
        }
        if (oldName != null) {
            fonts.remove(oldName);
        }
        fonts.put(refFont.getName(), refFont);
    }

    /**
     * An empty or null name falls back to the field res.name. With "Arial" taken, the result is
     * "Arial1", then "Arial2", and so on.
     */
    private static String uniqueName(String name, FontResource res) {
        if (name == null || name.isEmpty()) {
            name = res.name;
        }
        int counter = 0;
        String result = name;
        while (true) {
            if (isNameFree(result, res)) {
                return result;
            }
            counter++;
            result = name + counter;
        }
    }

    private static boolean isNameFree(String name, FontResource res) {
        boolean unique = true;
        for (FontResource r : fonts.values()) {
            if (r == res) {
                continue;
            }
            if (name.equals(r.getName())) {
                unique = false;
                break;
            }
        }
        return unique;
    }

    /**
     * The six reserved names always resolve to the built-in renderers, so a font registered under
     * one of them is never returned here. The name must be non-null, since equals is called on it.
     */
    public static FontResource findFont(String name) {
        if (name.equals("default-normal")) {
            return RenderUtilities.normalTextRenderer;
        }
        if (name.equals("default-small")) {
            return RenderUtilities.smallTextRenderer;
        }
        if (name.equals("default-large")) {
            return RenderUtilities.largeTextRenderer;
        }
        if (name.equals("default-bold")) {
            return RenderUtilities.boldTextRenderer;
        }
        if (name.equals("default-italic")) {
            return RenderUtilities.italicTextRenderer;
        }
        if (name.equals("default-icons")) {
            return RenderUtilities.iconFontRenderer;
        }
        return fonts.get(name);
    }

    /**
     * Only marks the font and moves it to the pending list; its resources are freed in
     * refreshFonts.
     */
    public static FontResource removeFont(String name) {
        FontResource res = fonts.get(name);
        if (res == null) {
            return null;
        }
        res.state = ResourceState.LoadState.TO_BE_DELETED;
        fonts.remove(name);
        pendingDeletion.add(res);
        return res;
    }

    /**
     * Every stored font is marked and queued, so the next refreshFonts frees all of them.
     */
    public static void removeAllFonts() {
        for (FontResource r : fonts.values()) {
            if (r != null) {
                r.state = ResourceState.LoadState.TO_BE_DELETED;
            }
        }
        pendingDeletion.addAll(fonts.values());
        fonts.clear();
    }

    public static void clearFonts() {
        removeAllFonts();
    }

    /**
     * Marked fonts are reloaded by the next refreshFonts.
     */
    public static void invalidateFonts() {
        for (FontResource r : fonts.values()) {
            if (r != null) {
                r.state = ResourceState.LoadState.INVALIDATED;
            }
        }
    }

    public static void refreshFonts(Object context, WorldSimulation world) {
        for (FontResource r : FontRegistry.getFontList()) {
        }
        // Fonts with any other state, such as LOADED or ERR, are left untouched here.
        for (FontResource t : fonts.values()) {
            switch (t.state) {
                case TO_BE_DELETED:
                    t.deleteResource(context, world);
                    break;
                case INVALIDATED:
                    t.reload(context, world);
                    break;
                case TO_BE_LOADED:
                    t.loadResource(context, world);
                    break;
            }
        }
        for (FontResource r : FontRegistry.getFontList()) {
        }
        // Runs after the switch so that fonts which failed to load or were deleted above leave the
        // map. The iterator's remove is used so the map can change during the walk.
        Iterator<Map.Entry<String, FontResource>> itT = fonts.entrySet().iterator();
        while (itT.hasNext()) {
            Map.Entry<String, FontResource> e = itT.next();
            if (e.getValue().state != ResourceState.LoadState.LOADED) {
                itT.remove();
            }
        }
        // Removed fonts are freed only after the map is cleaned, then the list is emptied so none
        // is deleted twice.
        for (FontResource t : pendingDeletion) {
            t.deleteResource(context, world);
        }
        pendingDeletion.clear();
        for (FontResource r : FontRegistry.getFontList()) {
        }
        Font.DEFAULT_FONT.update();
    }

}
