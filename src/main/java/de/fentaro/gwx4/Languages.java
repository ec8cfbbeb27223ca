/*
 * Maps a device language code to a supported code and a locale tag. Any unsupported code falls
 * back to "en" and then to "en-GB", so countryCodeFor always returns a tag. For example, "fr"
 * gives "fr-FR", while "pt" gives "en-GB".
 */
package de.fentaro.gwx4;

import java.util.HashMap;

public class Languages {
	
	private static final String defaultLanguageCode = "en";
	
	private HashMap<String, String> supportedLanguages = new HashMap<String, String>() {
		{
        	put("en", "en-GB");
        	put("de", "de-DE");
        	put("hu", "hu-HU");
        	put("cs", "cs-CZ");
        	put("es", "es-ES");
        	put("fr", "fr-FR");
        	put("it", "it-IT");
        	put("nl", "nl-NL");
        	put("ro", "ro-RO");
        	put("tr", "tr-TR");
        }
    };
	
	
	private boolean have(String deviceLang) {
		return supportedLanguages.keySet().contains(deviceLang);
	}
	
	public String countryCodeFor(String deviceLang) {
		String genLang = languageCodeFor(deviceLang);
		String loc = supportedLanguages.get(genLang);
		return loc;
	}
	
	/**
	 * The match is exact and case-sensitive, so "DE", "de-DE" or null all fall back to "en".
	 */
	public String languageCodeFor (String deviceLang) {
		String lang = have(deviceLang) ? deviceLang : defaultLanguageCode;
		return lang;
	}
}
