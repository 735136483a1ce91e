/*
 * Base for main-area sections. The constructor copies getTitle() into the panel title and into a
 * "sectionTitle" label. That label renders its markup id and a placeholder tag even while hidden,
 * as Wicket needs for Ajax updates. Session access goes through the owning page.
 */
package org.torverio;

import org.apache.wicket.markup.html.basic.Label;

/**
 *
 * メインセクションに配置するコンポーネント用のフレームワーク
 * 
 */
public abstract class TorverioSection extends TorverioContentHolder {

    /**
     * セクションのタイトル部を所持するフィールド。 ただしアブストラクトメソッドとして実装していないため、書式をセクション間で揃えたい場合には使用しないこと
     */
    protected final Label sectionTitle;

    /**
     * コンストラクタ
     *
     * @param id 当コンポーネントのコンポーネントID
     * @param page 親となるページのインスタンス
     */
    public TorverioSection(String id, TorverioPage page) {
        super(id, page);
        setTitle(getTitle());
        sectionTitle = new Label("sectionTitle", getTitle());
        sectionTitle.setOutputMarkupId(true);
        sectionTitle.setOutputMarkupPlaceholderTag(true);
        add(sectionTitle);
    }

    @Override
    public void initializeMenu() {

    }
    
    /**
     * このセクションが持つ親Pageの現在のセッションを取得する
     *
     * @return このセクションと同じPageが持つセッション
     */
    public TorverioSession getCurrentSession() {
        return page.getCurrentSession();
    }

}
