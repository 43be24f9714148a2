package com.baidu.frontia.base.impl;

import android.os.Bundle;

/**
 * FrontiaRoleManagerImpl 回调接口的定义。
 *
 * <p>
 * FrontiaRoleManagerImpl 中的部份接口采用异步回调的方式，
 * 调用方需要实现相应的 *Listener。
 * </p>
 *
 */
public class FrontiaRoleManagerImplListener {

	/**
     * 创建角色，修改角色，删除角色时，使用该 Listener。
     *
     */
	public interface RoleOperationListener {
		/**
         * 成功回调。
         *
         */
		public void onSuccess();

		/**
         * 失败回调。
         *
         * @param errCode 失败代码
         * @param errMsg  错误详细描述
         */
		public void onFailure(int errCode, String errMsg);
	}

	/**
     * 查询角色信息时，使用该 Listener。
     *
     */
	public interface FetchRoleListener {
		/**
         * 成功回调。
         *
         * @param data 角色信息。
         */
		public void onSuccess(Bundle data);

		/**
         * 失败回调。
         *
         * @param errCode 失败代码
         * @param errMsg  错误详细描述
         */
		void onFailure(int errCode, String errMsg);
	}

	/**
     * 检索用户时，使用该 Listener。
     *
     */
	public interface FetchUserListener {
		/**
         * 成功回调。
         *
         * @param data 用户信息。
         */
		public void onSuccess(Bundle data);

		/**
         * 失败回调。
         *
         * @param errCode 失败代码
         * @param errMsg  错误详细描述
         */
		void onFailure(int errCode, String errMsg);
	}
}
