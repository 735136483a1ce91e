/*
 * Content holder that records itself in the CONTENT_HOLDER table when built, keeps named
 * attributes in a list and draws its content. The constructor registers the holder, creates the
 * attribute list, then calls drawContent, so drawContent runs before any subclass field
 * initializers. add links each child back to this holder through the "Parent" attribute.
 */
package org.torverio;

import java.util.ArrayList;

import org.apache.wicket.MarkupContainer;

/**
 * by supporting page class, you can construct your application.
 */
public abstract class TorverioContentHolder extends TorverioComponent {

    public static final String ATTRIB_PARENT = "Parent";

    private ArrayList<TorverioContentAttribute> attributes;

    /**
     *
     * @param id id of Component
     * @param page The page to which the component belongs
     */
    public TorverioContentHolder(String id, TorverioPage page) {
        super(id, page);
        this.registContentHolder(id);
        attributes = new ArrayList<>();
        this.drawContent();
    }

    /**
     * drawing contents.
     */
    public abstract void drawContent();

    private void registContentHolder(String id) {
        // The row is written only when the table exists; merging on the id means rebuilding a
        // holder with the same id updates its class name.
        if (getDataController().isExistTable("CONTENT_HOLDER")) {
            String cmd = "MERGE into CONTENT_HOLDER(CONTENT_HOLDER_ID, CONTENT_HOLDER_CLASS) values ('%s','%s');";
            cmd = String.format(cmd, getId(), this.getClass().getName());
            getDataController().execute(cmd);
        }
    }

    public void setTorverioContentAttribute(String name, Object data) {
        // Setting an existing name replaces its data, so names stay unique in the list.
        int idx = this.getTorverioContentAttributeIndex(name);
        if (idx > -1) {
            attributes.get(idx).setData(data);
        } else {
            attributes.add(new TorverioContentAttribute(name, data));
        }
    }

    public Object getTorverioContentAttribute(String propertyName) {
        // An unknown name gives index -1, and get(-1) throws.
        return this.attributes.get(this.getTorverioContentAttributeIndex(propertyName)).getData();
    }

    public int getTorverioContentAttributeIndex(String name) {
        int rvalue = -1;
        // Linear scan returning the first match, or -1.
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getKey().equals(name)) {
                rvalue = i;
                break;
            }
        }
        return rvalue;
    }

    public MarkupContainer add(TorverioContentHolder... children) {
        MarkupContainer rvalue = super.add(children);
        for (TorverioContentHolder child : children) {
            // Children are added first, then each gets this holder as its parent.
            child.setTorverioContentAttribute(ATTRIB_PARENT, this);
        }
        return rvalue;
    }

}
