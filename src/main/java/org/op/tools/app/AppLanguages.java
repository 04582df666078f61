/*
 * Keeps languages in insertion order. Both lookups scan the list linearly and return the first
 * match, or null.
 */
package org.op.tools.app;

import java.util.ArrayList;
import java.util.List;

public class AppLanguages {
	private final List<AppLanguage> langs = new ArrayList<>();
	
	public void add(AppLanguage l) {
		langs.add(l);
	}
	
	public AppLanguage getByLoc(String loc) {
		for(AppLanguage l:langs) {
			// Only the stored locale has '-' turned into '_'. So "pt-BR" matches "pt_br", but the
			// argument "pt-br" does not.
			if(l.locale.replace("-", "_").equalsIgnoreCase(loc)) return l;
		}
		
		return null;
	}

	public AppLanguage getByName(String n) {
		for(AppLanguage l:langs) {
			if(l.dispName.equalsIgnoreCase(n)) return l;
		}
		
		return null;
	}
	
	public List<AppLanguage> getList() {
		// The live backing list is returned, so callers can change it.
		return langs;
	}
}
