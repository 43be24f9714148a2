/*
 * Represents a role account named by its id, lists its member accounts, and carries out role
 * operations against the server through one shared FrontiaRoleManagerImpl. create, update, delete,
 * describe and the static fetch each pass a listener to the manager and turn its callback into an
 * Android Message for the given Handler. The Message data always holds "resultType", which is 0
 * for success and 1 for failure; failures add "errCode" and "errMsg", and a success that has a
 * result puts its Bundle under "data".
 */
package com.baidu.frontia.base.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

public class FrontiaRoleImpl extends FrontiaAccountImpl {
	/**
	 * Bundle key under which a successful fetch or describe places its result.
	 */
	public static final String Data = "data";

	private String roleId;
	/**
	 * Held in a HashSet, so accounts with the same id count as one member.
	 */
	private Set<FrontiaAccountImpl> members;

	private static volatile FrontiaRoleManagerImpl roleManager = null;

	/**
	 * Double-checked locking on a volatile field creates the manager once; the apiKey of the first
	 * call configures it, and later calls with any key get that same manager.
	 */
	private static FrontiaRoleManagerImpl getRoleManager(String apiKey){
		if (roleManager == null) {
			synchronized (FrontiaRoleImpl.class) {
				if (roleManager == null) {
					FrontiaRoleManagerImpl manager = new FrontiaRoleManagerImpl();
					manager.setApiKey(apiKey);
					// Published only after setApiKey, so another thread never sees a manager
					// without its key.
					roleManager = manager;
				}
			}
		}

		return roleManager;
	}

	private static void sendErrorMessage (Handler handler, int errCode, String errMsg) {
		Bundle data = new Bundle();
		data.putInt("resultType", 1);
		data.putInt("errCode", errCode);
		data.putString("errMsg", errMsg);
		Message msg = new Message();
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private static void sendSuccessMessage (Handler handler, Bundle info) {
		Bundle resultData = new Bundle();
		resultData.putInt("resultType", 0);
		if (info != null) {
			resultData.putBundle(Data, info);
		}
		Message msg = new Message();
		msg.setData(resultData);
		handler.sendMessage(msg);
	}

	public FrontiaRoleImpl(String roleId) {
		this.roleId = roleId;
		this.members = new HashSet<FrontiaAccountImpl>();
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String getACLName() {
		// Matches the "role:" prefix that FrontiaACLImpl.createFrom parses back into a role.
		return "role:" + getId();
	}

	@Override
	public String getRequester() {
		return getACLName();
	}

	@Override
	public Type getType() {
		return IFrontiaAccountImpl.Type.ROLE;
	}

	@Override
	public String getId() {
		return roleId;
	}

	public void addMember (FrontiaAccountImpl account) {
		members.add(account);
	}

	public Set<FrontiaAccountImpl> getMembers () {
		// Returns the live set, so changes to it change this role's members.
		return members;
	}

	public void create(final String apiKey, FrontiaAccountImpl creator, final Handler handler) {
		FrontiaRoleManagerImpl roleManager = getRoleManager(apiKey);

		// The success message for this operation carries no data Bundle.
		roleManager.create(creator,
				this,
				new FrontiaRoleManagerImplListener.RoleOperationListener() {

					@Override
					public void onSuccess() {
						// pass null
						sendSuccessMessage(handler, null);
					}

					@Override
					public void onFailure(int errCode, String errMsg) {
						sendErrorMessage(handler, errCode, errMsg);
					}
				});
	}

	public void update(final String apiKey, FrontiaAccountImpl requester, final Handler handler) {
		FrontiaRoleManagerImpl roleManager = getRoleManager(apiKey);

		roleManager.modify(requester,
				this,
				new FrontiaRoleManagerImplListener.RoleOperationListener() {

					@Override
					public void onSuccess() {
						// pass null
						sendSuccessMessage(handler, null);
					}

					@Override
					public void onFailure(int errCode, String errMsg) {
						sendErrorMessage(handler, errCode, errMsg);
					}
				});
	}

	public void delete(final String apiKey, FrontiaAccountImpl requester, final Handler handler) {
		FrontiaRoleManagerImpl roleManager = getRoleManager(apiKey);

		roleManager.delete(requester,
				this,
				new FrontiaRoleManagerImplListener.RoleOperationListener() {

					@Override
					public void onSuccess() {
						// pass null
						sendSuccessMessage(handler, null);
					}

					@Override
					public void onFailure(int errCode, String errMsg) {
						sendErrorMessage(handler, errCode, errMsg);
					}
				});
	}

	static public void fetch(final String apiKey, FrontiaAccountImpl requester, final Handler handler) {
		FrontiaRoleManagerImpl roleManager = getRoleManager(apiKey);

		// Static because it lists roles for the requester rather than acting on one role.
		roleManager.list(requester, new FrontiaRoleManagerImplListener.FetchRoleListener() {

			@Override
			public void onSuccess(Bundle info) {
				sendSuccessMessage(handler, info);
			}

			@Override
			public void onFailure(int errCode, String errMsg) {
				sendErrorMessage(handler, errCode, errMsg);
			}
		});
	}

	public void describe(final String apiKey, FrontiaAccountImpl requester, final Handler handler) {
		FrontiaRoleManagerImpl roleManager = getRoleManager(apiKey);

		roleManager.describe(requester, getId(), new FrontiaRoleManagerImplListener.FetchRoleListener() {

			@Override
			public void onSuccess(Bundle info) {
				sendSuccessMessage(handler, info);
			}

			@Override
			public void onFailure(int errCode, String errMsg) {
				sendErrorMessage(handler, errCode, errMsg);
			}
		});
	}

	@Override
	public boolean isValid () {
		return roleId != null && roleId.length() > 0;
	}
}
