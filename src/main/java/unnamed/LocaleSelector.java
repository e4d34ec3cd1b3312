/*
 * Picks which entry of locales to use from a saved choice, the Force-Locale application property
 * and the device's microedition.locale. Unless there is only one locale, a saved index other than
 * -1 is returned unchanged. Otherwise the property selects a mode: system locale, "menu", "auto-"
 * with a fallback code, or a fixed code that falls back to the system locale. The locales array is
 * changed in place, since unique entries are shortened to two letters before matching. A result of
 * -1 means nothing matched.
 */
package unnamed;

import core.Tinlet;

public class LocaleSelector
{

	public int selectLocaleIndex( Tinlet tinlet, String[] locales, int savedLocaleIndex, boolean hasMenuLanguages )
	{
		if ( locales.length == 1 ) {
			return 0;
		}
		String force = tinlet.getAppProperty( "Force-Locale" );
		if ( savedLocaleIndex == -1 ) {
			int forcedMode = 0;
			if ( force == null ) {
				forcedMode = 2;
			} else {
				force = force.toLowerCase().trim();
				if ( force.length() < 2 ) {
					forcedMode = 2;
				} else {
					if ( force.equals( "menu" ) ) {
						forcedMode = 1;
					} else {
						if ( force.startsWith( "auto-" ) ) {
							forcedMode = 3;
							force = force.substring( 5 );
						} else {
							forcedMode = 4;
						}
					}
				}
			}
			// shorten locales like en-US to their language part when that part is unique
			for ( int i = 0; i < locales.length; i++ ) {
				if ( locales[i].length() > 2 ) {
					String short_ = locales[i].substring( 0, 2 );
					boolean safe = true;
					for ( int j = 0; j < locales.length; j++ ) {
						if ( i != j ) {
							if ( locales[j].startsWith( short_ ) ) {
								safe = false;
								break;
							}
						}
					}
					if ( safe ) {
						locales[i] = short_;
					}
				}
			}
			if ( forcedMode == 2 || forcedMode == 3 || forcedMode == 1 ) {
				savedLocaleIndex = findSystemLocale( locales );
				if ( forcedMode == 1 && savedLocaleIndex >= 0 ) {
					// encode the match as a negative index
					savedLocaleIndex = -1 - savedLocaleIndex;
				}
			}
			if ( forcedMode == 4 || ( forcedMode == 3 && savedLocaleIndex == -1 ) ) {
				if ( force != null ) {
					for ( int i = 0; i < locales.length; i++ ) {
						// Matches by prefix of the forced code, so "de-at" selects a "de" entry.
						if ( force.startsWith( locales[i].toLowerCase() ) ) {
							savedLocaleIndex = i;
							break;
						}
					}
				}
			}
			if ( forcedMode == 4 && savedLocaleIndex == -1 ) {
				savedLocaleIndex = findSystemLocale( locales );
			}
		}
		return savedLocaleIndex;
	}

	static int findSystemLocale( String[] locales )
	{
		// check if the language exists
		String jvmLang = System.getProperty( "microedition.locale" );
		if ( jvmLang != null ) {
			jvmLang = jvmLang.toLowerCase().trim();
			int len = jvmLang.length();
			if ( len >= 2 ) // xx   or  xx-YY
			{
				int matchLang = -1;
				for ( int i = 0; i < locales.length; i++ ) {
					// A locale longer than the device code that starts with it, such as "en-us"
					// for device "en", gives up with -1 instead of guessing a region; entries are
					// checked in order and the first match ends the loop.
					if ( locales[i].length() > len && locales[i].toLowerCase().startsWith( jvmLang ) )
						return -1;
					if ( jvmLang.startsWith( locales[i].toLowerCase() ) ) {
						matchLang = i;
						break;
					}
				}
				return matchLang;
			}
		}
		return -1;
	}

}
