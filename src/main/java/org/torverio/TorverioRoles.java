package org.torverio;

import org.apache.wicket.authroles.authorization.strategies.role.Roles;

public class TorverioRoles extends Roles {

	public static final String SYSTEM = "SYSTEM";
	public static final String MANAGEMENT_USER = "MANAGEMENT_USER";
	public static final String GUEST = "GUEST";

	/**
	 * Levels run from 1 (system) to 5 (guest). TorverioPage registers home at 5 and admin at
	 * AUTH_LEVEL_MANAGEMENT_USER.
	 */
	public static final int AUTH_LEVEL_SYSTEM = 1;
	public static final int AUTH_LEVEL_ADMIN = 2;
	public static final int AUTH_LEVEL_MANAGEMENT_USER = 3;
	public static final int AUTH_LEVEL_USER = 4;
	public static final int AUTH_LEVEL_GUEST = 5;

	/**
	 * コンストラクタ。
	 */
	public TorverioRoles(String[] roles) {
		super(roles);
	}
	/**
	 * コンストラクタ（デフォルトコンストラクタ）
	 */
	public TorverioRoles() {
		super();
	}

}
