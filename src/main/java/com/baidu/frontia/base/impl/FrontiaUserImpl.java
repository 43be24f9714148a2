/*
 * Holds a user's identity, login token and profile fields, and offers a static user search that
 * reports back through an Android Handler. ACL names and requester strings are built as "user:"
 * plus the id and "user:" plus the access token. findUsers hands the search to one shared
 * FrontiaRoleManagerImpl, created lazily with double-checked locking, and turns its listener
 * callbacks into Handler messages: resultType 0 for success, 1 for failure.
 */
package com.baidu.frontia.base.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.frontia.base.impl.FrontiaRoleManagerImplListener.FetchUserListener;

import java.util.Date;

public class FrontiaUserImpl extends FrontiaAccountImpl {

    /**
     * Key of the nested result bundle inside success messages.
     */
    public static final String Data = "data";

    private String socialId;
    private String accessToken;
    /**
     * Expiry in seconds since the epoch; isValid multiplies it by 1000 to compare it with the
     * current time in milliseconds.
     */
    private long expiresIn;

    private String name;
    private String platform;
    private String mediaUserId;
    private String birthday;
    private int sex;
    private String city;
    private String province;
    private String headUrl;

    /**
     * Declared volatile so that the double-checked locking in getRoleManager publishes a fully
     * configured manager.
     */
    private static volatile FrontiaRoleManagerImpl roleManager;

    public FrontiaUserImpl(String id) {
        socialId = id;
    }

    @Override
    public String getACLName() {
        return "user:" + getId();
    }

    @Override
    public String getRequester() {
        return "user:" + accessToken;
    }

    @Override
    public IFrontiaAccountImpl.Type getType() {
        return IFrontiaAccountImpl.Type.USER;
    }

    @Override
    public String getId() {
        return socialId;
    }

    @Override
    public boolean isValid() {
        // Valid only with a non-empty token and an expiry still in the future; for example,
        // expiresIn 100 means 100000 ms after the epoch, which is long past, so the user is
        // invalid.
        long expires = expiresIn * 1000L;
        long now = new Date().getTime();
        return !(null == accessToken || 0 == accessToken.length())
                && expires > now;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getMediaUserId() {
        return mediaUserId;
    }

    public void setMediaUserId(String mediaUserId) {
        this.mediaUserId = mediaUserId;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * The apiKey is applied only when the manager is first created; later calls with a different
     * key still get the first manager and its key.
     */
    private static FrontiaRoleManagerImpl getRoleManager(String apiKey) {
        if (null == roleManager) {
            synchronized (FrontiaUserImpl.class) {
                if (null == roleManager) {
                    // The key is set before the manager is assigned, so other threads never see a
                    // manager without it.
                    FrontiaRoleManagerImpl manager = new FrontiaRoleManagerImpl();
                    manager.setApiKey(apiKey);
                    roleManager = manager;
                }
            }
        }
        return roleManager;
    }

    /**
     * resultType 1 marks failure; errCode and errMsg carry the listener's values.
     */
    private static void sendError(Handler handler, int errCode, String errMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt("resultType", 1);
        bundle.putInt("errCode", errCode);
        bundle.putString("errMsg", errMsg);
        Message message = new Message();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * resultType 0 marks success; the Data bundle is left out when data is null.
     */
    private static void sendResult(Handler handler, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putInt("resultType", 0);
        if (data != null) {
            bundle.putBundle(Data, data);
        }
        Message message = new Message();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The listener is never null, so the task always runs; its callbacks arrive on the UI thread
     * and are relayed as messages, which leaves it to the handler's looper where results are
     * handled.
     */
    public static void findUsers(String apiKey, FrontiaAccountImpl fa,
                                 FrontiaUserQueryImpl query, final Handler handler) {
        FrontiaRoleManagerImpl rm = getRoleManager(apiKey);
        rm.findUsers(fa, query, new FetchUserListener() {
            @Override
            public void onSuccess(Bundle data) {
                sendResult(handler, data);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                sendError(handler, errCode, errMsg);
            }
        });
    }
}
