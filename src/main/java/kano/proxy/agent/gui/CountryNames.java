/*
 * Holds one shared table of country names, loaded once from a bundled properties resource, and
 * maps a code to its name, or returns the code itself.
 */
package kano.proxy.agent.gui;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CountryNames {
	
	private static CountryNames instance = new CountryNames();
	
	private Properties countries = new Properties();
	
	private CountryNames() {
		// If loading fails, the table stays empty, so every lookup returns its input code
		// unchanged.
		try (InputStream in = getClass().getResourceAsStream("/resources/countries.properties")) {
			countries.load(in);
		}
		catch(Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can't read countries" , e);
		}
	}
	
	public final String lookup(String code) {
		try {
			String name = countries.getProperty(code);
			
			if(name == null) {
				return code;
			}
			
			return name;
		}
		catch(Exception e) {
			return code;
		}
	}
	
	public final static CountryNames getInstance() {
		return instance;
	}

}
