/*
 * Holds one cell of a FlexTable row. drawContent puts an empty placeholder holder under the id
 * "flexContent". setContent removes that child by id and adds the given holder in its place.
 */
package org.torverio.components.flexible;

import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

/**
 * 柔軟レイアウトテーブルクラス「FlexTable」の「列」コンポーネントです。
 * <br>
 * setContent() で列に表示するコンテンツを差し替えます。
 */
public class FlexColumn extends TorverioContentHolder {

    private TorverioContentHolder flexContent;

    /**
     * コンストラクタです。
     * 
     * @param id    Wicket component id
     * @param page  当コンポーネントを配置するClearfyPageです。
     */
    public FlexColumn(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        flexContent = new TorverioContentHolder("flexContent", page) {
            @Override
            public void drawContent() {
                // Do nothing here
            }
            @Override
            public String getTitle() {
                return this.getClass().getCanonicalName();
            }
        };
        flexContent.setOutputMarkupId(true);
        // The placeholder tag lets the empty holder be hidden and later shown again in Ajax
        // updates.
        flexContent.setOutputMarkupPlaceholderTag(true);
        add(flexContent);
    }

    @Override
    public String getTitle() {
        return this.getClass().getCanonicalName();
    }

    /**
     * カラムに所属するコンテンツを設定します。
     * @param content 追加するコンテンツ
     */
    public void setContent(TorverioContentHolder content) {
        // Removal is by id, so this method needs drawContent to have added the "flexContent" child
        // first.
        remove("flexContent");
        add(content);
    }

}
