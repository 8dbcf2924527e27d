package org.dornenor.simphy.resources;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

import org.dornenor.simphy.utilities.FileUtilities;

public final class Messages {
	
	/**
	 * Loaded once at class initialization, so a missing bundle makes every use of Messages fail.
	 */
	private static ResourceBundle bundle =
            ResourceBundle.getBundle("org.dornenor.simphy.resources.messages");

    // Constructor is prevented
    private Messages() {}

    /**
     * Returns the resource string corresponding to the given key.
     *
     * @param key
     *            a non-null key
     * @return a String corresponding to the given key
     */
    public static final String lookup(String key) {
         // Throws MissingResourceException for an unknown key instead of returning null.
         return bundle.getString(key);
    }
    
    /**
     * Reloads the bundle for the given language code, for example "en" or "hi". An empty or null
     * code keeps the default locale. A language without its own bundle falls back to the base one,
     * not to the default locale's bundle (so "en" gives English on a Hindi system).
     *
     * @param language
     *            the language code, or null
     */
    public static void setLanguage(String language) {
        Locale locale = (language == null || language.isEmpty()) ? Locale.getDefault()
                : Locale.forLanguageTag(language.replace('_', '-'));
        bundle = ResourceBundle.getBundle("org.dornenor.simphy.resources.messages", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    /**
     * Returns the code of the language in use, "en" for the base bundle.
     */
    public static String getLanguage() {
        String language = bundle.getLocale().getLanguage();
        return language.isEmpty() ? "en" : language;
    }

    public static void doNothing(String s){

    }
    
    public static void main(String args[])
	{
    	bundle.keySet();
    	for(String key : bundle.keySet()){
    		System.out.println(bundle.getString(key)+"!$");
    	}
    	
    	//Set Values
    	String values = FileUtilities.loadResource("properties_values.txt");
    	values.getBytes(StandardCharsets.UTF_8);
    	String[] valueKeys = values.split("~");
    	int i=0;
    	// Pairs keys with "~"-separated values by position, so there must be at least as many
    	// values as keys.
    	for(String key:bundle.keySet()){
    		System.out.println(key+"="+valueKeys[i++].trim());
    	}
    	for(String s : valueKeys){
    		
    	}
    }
}
