package org.torverio;

/**
 * Clearfy専用のControlの親クラス.
 *
 */
public abstract class TorverioControl extends TorverioSection {

    /**
     * Adds nothing to TorverioSection and passes id and page through.
     */
    public TorverioControl(String id, TorverioPage page) {
        super(id, page);
    }

}
