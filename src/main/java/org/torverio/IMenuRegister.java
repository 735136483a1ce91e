package org.torverio;

import org.torverio.datawrapper.IJdbcBinder;

public interface IMenuRegister extends IJdbcBinder {
	/**
	 * TorverioPage forwards both overloads unchanged to TorverioApplication. The ordinal separates
	 * entries within one contentHolderId, as with home at 0 and admin at 200.
	 */
	public void registMenu(final String MenuId,final String MenuCaptionKey,final int ordinal,final  String contentHolderId,final Class pageClass,final int AuthLevel,final int  allowUpperLevel,final Class targetClass,final Class sectionClass, boolean hasMenuImage);
	
	/**
	 * hasMenuImageを指定せずにメニューを登録する。
	 * @param MenuId
	 * @param MenuCaptionKey
	 * @param ordinal
	 * @param contentHolderId
	 * @param pageClass
	 * @param AuthLevel
	 * @param allowUpperLevel
	 * @param targetClass
	 * @param sectionClass 
	 */
	public void registMenu(final String MenuId,final String MenuCaptionKey,final int ordinal,final  String contentHolderId,final Class pageClass,final int AuthLevel,final int  allowUpperLevel,final Class targetClass,final Class sectionClass);
	}
