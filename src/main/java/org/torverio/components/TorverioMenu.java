package org.torverio.components;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioPanel;
import org.torverio.TorverioSession;

/**
 * Builds one clickable menu entry: an Ajax link holding an icon and a caption label. Setters store
 * the target page class name, an optional section class name and a tag id. setTagId sets the
 * caption's id attribute and, if the icon flag is already on, loads "<tagId>.png" from the theme;
 * otherwise it hides the icon. Clicking loads the section and target classes by name, stores the
 * section in the session and navigates to the target. Subclasses supply getTitle.
 */
public abstract class TorverioMenu extends TorverioPanel {

    public static final int ORDINAL_WEIGHT_PRIMARY = 0;//簡素なログインボタンなど
    public static final int ORDINAL_WEIGHT_APPLICATION = 100;//アプリケーションごとのメニュー
    public static final int ORDINAL_WEIGHT_SYSTEM_SETTING = 200;//システム設定メニュー
    public static final int ORDINAL_WEIGHT_PLUGIN = 900;//プラグイン系は最後に
    public static final int ORDINAL_WEIGHT_LAST = 999;
    /**
     * Read by setTagId, so it must be set before the tag id for the icon to load.
     */
    private boolean _hasBackgroundImage = false;
    /**
     * Compared with the ALLOW_UPPER_LEVEL column when TorverioMenuHolder filters rows.
     */
    public static final int ALLOW_UPPER_LEVEL = 1;
    public static final int DISALLOW_UPPER_LEVEL = 0;
    /**
     * Every menu uses this same component id, so each must sit in its own parent, such as a list
     * item.
     */
    private static final String TORVERIO_MENU_ID = "torverioMenu";
    private static final String TORVERIO_MENU_LINK_ID = "torverioMenuLink";
    private static final String TORVERIO_MENU_CAPTION_ID = "torverioMenuCaption";
    private final AjaxLink torverioMenuLink;
    private final Label torverioMenuCaption;
    private final Image menuIcon;
    /**
     * Fully qualified class names; the empty defaults cause Class.forName to throw if a menu is
     * clicked before setTarget.
     */
    private String target = "";
    private String section = "";
    private String tagId = "";
    private String themePath = "";
    /**
     * Used only to resolve theme image references.
     */
    private TorverioPage page;

    public TorverioMenu(String caption, TorverioPage page) {
        super(TORVERIO_MENU_ID);
        this.page = page;
        this.torverioMenuLink = new AjaxLink(TORVERIO_MENU_LINK_ID) {
            @Override
            public void onClick(AjaxRequestTarget ajaxTarget) {
                onMenuClick(ajaxTarget);
            }
        };

        // The icon starts with an empty model; setTagId fills it or hides the icon.
        this.menuIcon = new Image("menuIcon", Model.of(""));
        this.torverioMenuLink.add(menuIcon);

        this.torverioMenuCaption = new Label(TORVERIO_MENU_CAPTION_ID, new Model(caption));
        this.torverioMenuLink.add(torverioMenuCaption);

        add(torverioMenuLink);
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setTagId(String id) {
        this.tagId = id;
        // Each call adds another id modifier to the caption, so the tag id is meant to be set
        // once.
        this.torverioMenuCaption.add(new AttributeModifier("id", this.tagId));
        if (hasBackgroundImage()) {
            // For example a tag id "home" loads the theme image "home.png".
            String imgFileName = String.format("%s.png", id);
            this.menuIcon.setDefaultModelObject(this.page.getThemeReference(imgFileName));
        } else {
            this.menuIcon.setVisible(false);
        }
    }

    public boolean hasBackgroundImage() {
        return _hasBackgroundImage;
    }

    public void setHasBackGroundImage(boolean value) {
        this._hasBackgroundImage = value;
    }

    public void onMenuClick(AjaxRequestTarget ajaxTarget) {

        try {
            // A null section clears the session's section class; otherwise the name must resolve
            // to a loadable class.
            if(this.section != null){
                 ((TorverioSession)getSession()).setSectionClass(Class.forName(this.section));
            }else{
                 ((TorverioSession)getSession()).setSectionClass(null);
            }          
            // The section is stored before the target is loaded, so a bad target name leaves the
            // new section in the session while no navigation happens.
            Class target = Class.forName(this.target);
            setResponsePage(target);
            
        } catch (ClassNotFoundException ex) {
            // A class that cannot be found is logged and the click does nothing else.
            Logger.getLogger(TorverioMenu.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public String getMenuKey() {
        // Returns the shared component id, so every menu gives the same key.
        return getId();
    }

    public String getMenuCaption() {
        return torverioMenuCaption.getDefaultModelObjectAsString();
    }

    public void setThemePath(String path) {
        this.themePath = path;
    }

    public String getThemePath() {
        return this.themePath;
    }
}
