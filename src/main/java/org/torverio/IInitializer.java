package org.torverio;

import org.torverio.datawrapper.IJdbcBinder;

/**
 * 初期状態のデータを投入する機能を有することを表すインタフェース。
 *
 */
public interface IInitializer extends IJdbcBinder {

	/**
	 * このIntializerの名前を返す。
	 * @return Intializerの名前。
	 */
	public abstract String getPluginName();

	/**
	 * このInitializerのバージョンを返す。
	 * @return バージョン。
	 */
	public abstract String getVersion();

	/**
	 * DBバインダーをセットする。
	 */
	public abstract void setJdbcBinder(final IJdbcBinder jdbcBinder);

	/**
	 * DB各テーブルの初期化を行う。
	 */
	public abstract void initDb();

	/**
	 * 初期状態のデータをインサートする。
	 */
	public abstract void mergeInitialData();

	/**
	 * 構築したDB関連のテーブルなどを削除する。
	 */
	public abstract void removeDb();

	/**
	 * Menuの登録をまとめて行う。
	 */
	public abstract void registMenus();

	/**
	 * Menuの削除をまとめて行う。
	 */
	public abstract void removeMenus();

}
