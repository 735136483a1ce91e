/*
 * Maps a table of translated text with one row for each language and key pair, plus stamp,
 * modification time and disable flag columns.
 */
package org.torverio.datawrapper;

/**
 * TRANSLATE: one translated sentence per language and key.
 */
public class Translate extends Table {

    public Column<String> Language;
    public Column<String> TranslateKey;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> TranslateData;

    @Override
    public void defineColumns() {
        Language.setLength(32).setPrimaryKey(true).setAllowNull(false);
        // Language and TranslateKey together form the primary key, so one key can have a separate
        // row for each language.
        TranslateKey.setLength(2048).setPrimaryKey(true).setAllowNull(false);
        TranslateData.setLength(2048);
    }
}
