/*
 * Holds one entry's text per language, keyed by language string.
 */
package org.torverio.admin.l10n;

import java.util.HashMap;

public class CacheSentence extends HashMap<String, String> {

}
