/*
 * Keeps one static, name-keyed registry of FileResource objects that every caller shares. Adding a
 * file gives it a unique name by appending a counter and writes that name back into the resource,
 * so the key and the name match. updateFile re-keys an entry after its name has been changed.
 * removeFile only marks one entry TO_BE_DELETED and drops it, while removeAllFiles calls
 * deleteResource on every entry and then empties the map.
 */
package org.dornenor.simphy.renderer;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the static files in the world.
 *
 */
public class FilesManager {

    /**
     * The live map is handed out by getFileMap and getAllFiles, so those callers read and change
     * this same storage.
     */
    private static ConcurrentHashMap<String, FileResource> files = new ConcurrentHashMap<String, FileResource>();

    public static ConcurrentHashMap<String, FileResource> getFileMap() {
        return files;
    }

    public static Collection<FileResource> getAllFiles() {
        return files.values();
    }

    public static void addAllFiles(Collection<FileResource> coll) {
        for (FileResource mesh : coll) {
            if (mesh != null) {
                addFile(mesh);
            }
        }
    }

    public static FileResource addFile(FileResource fl) {
        if (fl == null) {
            return null;
        }
        String potentialName = getNewFileName(fl.getName(), fl);
        // The resource's own name is overwritten, so the name it holds is the key it is stored
        // under.
        fl.setName(potentialName);
        return files.put(potentialName, fl);
    }


    public static void updateFile(FileResource fl) {
        if (fl == null) {
            return;
        }

        // The old key is found by identity, because the resource's name may no longer equal the
        // key it was stored under.
        String oldKey = null;
        for (String key : files.keySet()) {
            if (files.get(key) == fl) {
                oldKey = key;
                break;
            }
        }
        if (oldKey != null) {
            files.remove(oldKey);
        }
        // The new name is used as given, with no uniqueness check, so an entry already under that
        // name is replaced.
        files.put(fl.getName(), fl);
    }

    public static FileResource getFile(String name) {
        return files.get(name);
    }

    public static FileResource removeFile(String name) {
        FileResource file = files.get(name);
        if (file == null) {
            return null;
        }

        // The file is only marked and unlisted here; unlike removeAllFiles, deleteResource is not
        // called.
        file.state = ResourceState.LoadState.TO_BE_DELETED;
        files.remove(name);
        return file;
    }

    public static void removeAllFiles() {
        for (FileResource file : files.values()) {
            if (file != null) {
                // A null context and a null simulation are passed.
                file.deleteResource(null, null);
            }
        }
        files.clear();

    }

    public static void clearAll() {
        removeAllFiles();

    }

    public static void reloadAllFiles() {
        for (FileResource file : files.values()) {
            if (file != null) {
                file.reload(null, null);
            }
        }
    }

    /**
     * An empty or null request falls back to the resource's name field. Example: if other
     * resources hold "data" and "data1", the loop tries "data", then "data1", and returns "data2".
     */
    public static String getNewFileName(String requestedName, FileResource fl) {
        if (requestedName == null || requestedName.isEmpty()) {
            requestedName = fl.name;
        }

        int i = 0;
        String potentialName = requestedName;
        while (!isValidFileName(potentialName, fl)) {
            i++;
            potentialName = requestedName + i;
        }
        return potentialName;
    }

    private static boolean isValidFileName(String potentialName, FileResource newFile) {
        for (FileResource fl : files.values()) {
            // The resource itself is skipped, so keeping its current name is not counted as a
            // clash.
            if (fl == newFile) {
                continue;
            }

            if (potentialName.equals(fl.getName())) {
                return false;
            }
        }
        return true;
    }
}
