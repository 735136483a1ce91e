/*
 * Two-level text cache from an entry key to a per-language map; lookups give null when either
 * level is missing.
 */
package org.torverio.admin.l10n;

import java.util.HashMap;

public class CacheTranslate extends HashMap<String, CacheSentence> {

    /**
     * Returns null for an unknown key and for a known key that lacks this language alike.
     */
    public String get(String key, String lang){
        String rvalue = null;
        CacheSentence sentence = this.get(key);
        if(sentence != null){
            String szvalue = sentence.get(lang);
            if(szvalue != null){
                rvalue = szvalue;
            }
        }
        return rvalue;
    }

    public void set(String key, String lang, String data){
        CacheSentence sentence = null;
        // Builds the inner map on first write, so later languages for that key land in it.
        if(!this.containsKey(key)){
            sentence = new CacheSentence();
            this.put(key, sentence);
        }else{
            sentence = this.get(key);
        }
        sentence.put(lang, data);
    }

}
