package org.torverio;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

/**
 * フッタ領域に表示するPanel
 *
 */
public class FooterPanel extends Panel{

    /**
     * シリアルバージョンナンバー
     */
    private static final long serialVersionUID = 8709529117131679979L;
            
    /**
     * コピーライトを表示するラベルオブジェクト
     */
    private final Label copyRight;

    /**
     * コンストラクタ
     *
     * @param id Wicketの流儀に公開して、これを通じて外部からのアプリケーションはPanel内部を操作する
     */
    public FooterPanel(String id) {
        super(id);
        copyRight = new Label("copyRight",Model.of("(c)Torverio Business Team."));
        add(copyRight);
    }
}
