/*
 * Adapts a hub client (libPeppermint) and a login-center server, called through
 * C2SModuleNetwork.processNetworkTask on worker threads, to the C2SModuleSns operations. Most hub
 * replies go to FnHubCallbackWithJSON, which dispatches on the reply's "type" and may issue the
 * next hub request with the same handler, so one call can span a chain such as auth, then
 * TryAuthLogin, then login-center login. Login-center replies fill the uid2vid and vid2uid maps,
 * which are locked on vid2uid. Guest, auth and hub session pairs persist in the activity's private
 * preferences, and a successful guest or auth login removes the other pair. The progressLogin and
 * progressShow flags reject overlapping login or show calls with OperationPending.
 */
package com.daldavel.module.internal.sns.hub;

import static android.content.Context.MODE_PRIVATE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleNetwork.RequestNetworkCmd;
import com.daldavel.module.C2SModuleNetwork.ResponseGetuidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGetvidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLogoutData;
import com.daldavel.module.C2SModuleNetwork.ResponsePreloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseUpdateData;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each *Internal override returns a C2SModuleError at once, which only says whether the request
 * could be started. The real result arrives later through C2SModuleCompletionHandlerList.Run,
 * often on a worker thread or from a hub callback. A caller must therefore treat an empty error
 * returned here as "started", not "done", and wait for the handler before relying on stored state
 * such as sessionToken.
 */
public class C2SModuleSnsHub extends C2SModuleSns {
    
    /**
     * The hub client is built in the constructor from the activity weakActivity refers to at that
     * moment. Hub calls below return an int, and the code treats a negative value as "request not
     * issued", so its callback will not be relied on and the error is reported right away.
     */
    private Peppermint libPeppermint = null;
    /**
     * Set to true when LoginInternal accepts a login, and reset to false on each finishing path of
     * the guest, select, hub-auth, TryAuthLogin and UpdateUser chains. While it stays true, a
     * further LoginInternal call returns OperationPending without touching the handler, so any new
     * exit path from a login chain has to clear it.
     */
    private boolean progressLogin = false;
    /**
     * Guards ShowInternal the same way progressLogin guards login: it is set before showDialog and
     * cleared either when showDialog returns a negative value or when FnHubDialogCallback receives
     * the dialog's reply.
     */
    private boolean progressShow = false;
    
    /**
     * Keys into the activity's private SharedPreferences. The hub uid and token come from hub auth
     * replies, the auth vid and session from a login-center login, and the guest vid and session
     * from a guest login. The key strings are opaque, and changing any of them orphans values
     * already stored on devices.
     */
    private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";
    private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
    private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
    private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
    private static final String LAST_GUEST_VID = "adjlkefjlsdf";
    private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
    /**
     * Written only by Initialize after a successful prelogin, holding whether the prelogin reply
     * named a vid, platform and uid. Once true, later Initialize calls skip the network request.
     * TryAuthLogout does not remove this key, so it survives logouts.
     */
    private static final String IS_REGISTERED = "akfiekslfkeifjalgr";
    
    /**
     * The activity behind weakActivity must be available here, because the hub client is bound to
     * it for the object's whole life.
     */
    public C2SModuleSnsHub() {
        libPeppermint = new Peppermint(weakActivity.get());
    }
    
    /**
     * Runs three steps: hub initialization, then either a local decision from stored preferences
     * or a prelogin request on a worker thread. Each branch ends in a single
     * completionHandler.onComplete call posted to the UI thread, with an empty C2SModuleError on
     * success. Besides completing, the success branches set social.isAuthorized and
     * social.autoLoginType, which callers read to choose the next login type.
     */
    @Override
    public void Initialize(C2SModuleArgument arg, final C2SModuleSnsInitCompletionHandler completionHandler) {
        // step 1. hub 초기화.
        String appId = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
        // Initialization uses the game index, while the prelogin payload below uses getGameId; the
        // two are separate values of AppInfo and are not interchangeable.
        String gameIndex = AppInfo.getInstance().getGameIndex();
        boolean useStaging = arg.getBoolean("useStaging");
        // Any nonzero result is treated as failure and reported as FailInitialization with the
        // code in the message, for example "initialize error(-3)". The result is copied into a
        // final local so the UI runnable can capture it.
        final int ret = libPeppermint.initialize(appId, gameIndex, useStaging);
        if(ret != 0) {
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completionHandler.onComplete(new C2SModuleError("initialize error(" + ret + ")", Code.FailInitialization));
                }
            });
        // step2. gm prelogin.
        } else {
            // The payload is built before the registered check so the worker thread below can
            // capture it as an effectively final local. On the local branch it is simply unused.
            JSONObject sendData = new JSONObject();
            String appid = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
            String gameid = AppInfo.getInstance().getGameId();
            String did = ActiveUser.getDID();
            try {
                sendData.put("appid", appid);
                sendData.put("gameid", gameid);
                sendData.put("did", did);
            } catch (JSONException e) {
                e.printStackTrace();
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleError error = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", Code.FailConvertToJsonFormat);
                        completionHandler.onComplete(error);
                    }
                });
                return;
            }
            
            // 로컬에 저장된 값을 체크해서 이미 가입된 계정이면 gm server에 prelogin할 필요 없음.
            SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
            // A stored true flag means an earlier prelogin already confirmed an authorized account
            // on this device, so no server round trip is made. Absent or false flags fall to the
            // prelogin request.
            final boolean is_authorized = preferences.getBoolean(IS_REGISTERED, false);
            String guestSessionToken = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
            String authSessionToken = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
            // The auto-login type is chosen by precedence: a stored guest session token wins over
            // a stored auth session token. For example, with both tokens present the type is
            // "guest". Because isAuthorized was set to true just above, the final fallback here
            // always yields "authorized".
            if(is_authorized) {
                social.isAuthorized = true;
                if(!TextUtils.isEmpty(guestSessionToken)) {
                    social.autoLoginType = "guest";
                }
                else if(!TextUtils.isEmpty(authSessionToken)) {
                    social.autoLoginType = "platform";
                }
                else {
                    social.autoLoginType = social.isAuthorized ? "authorized" : "";
                }
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.onComplete(new C2SModuleError());
                    }
                });
            }
            // 로컬에 저장된 값이 없으면 gm prelogin 요청.
            else {
                // The login-center call blocks until the reply is parsed, so it runs on a new
                // thread. Every completion is posted back to the UI thread, which keeps
                // Initialize's handler on the UI thread whichever branch ran.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // sendData에 prelogin을 위해 보내는 데이터가 들어 있다.
                        ResponsePreloginData responsePreLogin = (ResponsePreloginData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_preLogin, sendData);
                        // step3. prelogin으로 받아온 데이터가 없는 경우.
                        if(responsePreLogin == null) {
                            weakActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModuleError error = new C2SModuleError("logincenter prelogin error(response nothing)", Code.FailOperation);
                                    completionHandler.onComplete(error);
                                }
                            });
                        }
                        else {
                            // errno 0 means the prelogin succeeded. Any other errno is reported as
                            // FailOperation with the number in the message, and no preference is
                            // written.
                            switch(responsePreLogin.errno) {
                            // step3. prelogin 0(성공) 인 경우.
                            case 0: {
                                String vid = responsePreLogin.vid;
                                String platform = responsePreLogin.platform;
                                String uid = responsePreLogin.uid;
                                // vid, platform, uid가 비어 있지 않으면 인증된 사용자이다.
                                social.isAuthorized = !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid) ? true : false;
                                
                                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                                String guestSessionToken = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
                                String authSessionToken = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
                                Editor editor = preferences.edit();
                                // The flag is stored whether true or false. A stored false behaves
                                // like no flag at all, so the next Initialize performs prelogin
                                // again.
                                editor.putBoolean(IS_REGISTERED, social.isAuthorized);
                                editor.commit();
                                // The same precedence as the local branch applies, but here
                                // isAuthorized can be false, so with no stored tokens an
                                // unauthorized device gets an empty autoLoginType.
                                if(!TextUtils.isEmpty(guestSessionToken)) {
                                    social.autoLoginType = "guest";
                                }
                                else if(!TextUtils.isEmpty(authSessionToken)) {
                                    social.autoLoginType = "platform";
                                }
                                else {
                                    social.autoLoginType = social.isAuthorized ? "authorized" : "";
                                }
                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        completionHandler.onComplete(new C2SModuleError());
                                    }
                                });
                                break;
                            }
                            // step3. prelogin 실패 인 경우.
                            default: {
                                // The error is built on the worker thread and captured by the UI
                                // runnable; the message carries the errno, for example
                                // "logincenter prelogin error(7)".
                                C2SModuleError error = new C2SModuleError("logincenter prelogin error(" + responsePreLogin.errno + ")", Code.FailOperation);
                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        completionHandler.onComplete(error);
                                    }
                                });
                                break;
                            }
                            }
                        }

                    }
                }).start();
            }
        }
    }

    /**
     * Succeeds only when a sessionToken is held. That token is set by guest login, TryAuthLogin
     * and UpdateUser, and cleared by TryAuthLogout. With no token, NeedLogin is returned and the
     * handler is not run. Otherwise the handler runs synchronously with the token before the
     * method returns.
     */
    @Override
    protected C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e;
        if (sessionToken == null) {
            e = new C2SModuleError("session token is missing", Code.NeedLogin);
        } else {
            C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("sessionToken", sessionToken);

            C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
            e = new C2SModuleError();
        }

        return e;
    }

    /**
     * Dispatches on arg "type": "guest" does a login-center guest login, "select" finishes an
     * account choice begun by TryAuthLogin, and anything else, including null, starts hub auth
     * through TryHubLogin. The do/while(false) lets each failure break out with e already set,
     * while started requests fall through to the empty error at the end.
     */
    @Override
    protected C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e;
        // Only one login chain may run at a time. A second call is rejected synchronously, without
        // a handler call, until the running chain resets the flag.
        if (progressLogin == true) {
            e = new C2SModuleError("login proceed", Code.OperationPending);
        } else {
            // The flag is raised before branching, so every early failure below must lower it
            // again before reporting.
            progressLogin = true;
            String type = arg.getString("type");

            do {
                // On the guest error paths below, the handler is run and the same error is also
                // returned, so a caller may see the failure twice.
                if ("guest".equals(type)) {
                    JSONObject sendData = new JSONObject();

                    SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                    String auth_vid = preferences.getString(LAST_AUTH_VID, null);
                    
                    // A stored auth vid means a full account has already logged in on this device.
                    // Guest login is then refused with NeedLogin until that account is logged out
                    // and TryAuthLogout has cleared it.
                    if(!TextUtils.isEmpty(auth_vid)) {
                        progressLogin = false;
                        
                        String _type = "guest";
                        String _error = "logincenter error(need auth login)";
                        Code _err_code = Code.NeedLogin;
                        
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", _type);
                        
                        e = new C2SModuleError(_error, _err_code);
                        
                        C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);

                        break;
                    }
                    
                    // The previous guest vid and session key are included only when stored. On a
                    // first guest login neither exists, so the request carries only appid, gameid
                    // and did.
                    try {
                        String guest_vid = preferences.getString(LAST_GUEST_VID, null);
                        String guest_sessionkey = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);

                        sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
                        sendData.put("gameid", AppInfo.getInstance().getGameId());
                        sendData.put("did", ActiveUser.getDID());
                        
                        if(!TextUtils.isEmpty(guest_vid) ) {
                            sendData.put("vid", guest_vid);
                        }
                        if(!TextUtils.isEmpty(guest_sessionkey)) {
                            sendData.put("sessionkey", guest_sessionkey);
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();

                        progressLogin = false;

                        String _type = "guest";
                        String _error = "logincenter error(guestlogin sendData JSONException)";
                        Code _err_code = Code.FailOperation;

                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", _type);

                        e = new C2SModuleError(_error, _err_code);
                        C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);

                        break;
                    }

                    // The guest request blocks, so it runs on its own thread. The completion
                    // handler is then run from that worker thread, not from the UI thread.
                    new Thread(new Runnable() {
    
                        @Override
                        public void run() {
                            ResponseGuestloginData responseGuestLogin = (ResponseGuestloginData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GuestLogin, sendData);

                            if (responseGuestLogin == null) {
                                progressLogin = false;

                                String _error = "logincenter error(guestlogin response nothing)";
                                Code _err_code = Code.FailOperation;

                                C2SModuleArgument delegateArg = new C2SModuleArgument();
                                delegateArg.put("type", "guest");

                                C2SModuleError e = new C2SModuleError(_error, _err_code);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
                            } else {
                                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);

                                // errno 0 stores the new guest identity and finishes. errno 10
                                // drops the stored guest session token and then falls through to
                                // the generic failure, so the next guest login sends only the vid.
                                // Any other errno fails directly with the reply's error text.
                                switch (responseGuestLogin.errno) {
                                case 0:
                                    // The session token lives in the shared sessionToken field.
                                    // The UI runnable below reads that field when it runs, not a
                                    // copy taken now.
                                    sessionToken = responseGuestLogin.sessionkey;

                                    Editor editor = preferences.edit();
                                    // Auth entries are removed so that guest and auth identities
                                    // never both sit in preferences. UserInternal, MessageInternal
                                    // and TryAuthLogout prefer the auth pair when it is present,
                                    // so a leftover pair would be picked instead of this guest.
                                    editor.remove(LAST_AUTH_VID);
                                    editor.remove(LAST_AUTH_SESSION_TOKEN);
                                    editor.putString(LAST_GUEST_VID, responseGuestLogin.vid);
                                    editor.putString(LAST_GUEST_SESSION_TOKEN, sessionToken);
                                    editor.commit();

                                    // The delegate's SnsSession notification is posted to the UI
                                    // thread, while the completion handler below runs on this
                                    // worker thread, so the handler may run before the delegate is
                                    // told.
                                    weakActivity.get().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            C2SModuleArgument arg = new C2SModuleArgument();
                                            arg.put("sessionToken", sessionToken);

                                            delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                                        }

                                    });

                                    // The flag is cleared before the handler runs, so a handler
                                    // that starts another login is not rejected with
                                    // OperationPending.
                                    progressLogin = false;

                                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                                    delegateArg.put("type", "guest");
                                    delegateArg.put("vid", responseGuestLogin.vid);
                                    delegateArg.put("sessionToken", sessionToken);

                                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

                                    // The return skips the generic failure below; only errno 10
                                    // and unknown errnos reach it.
                                    return;
                                case 10:
                                    Editor edit = preferences.edit();
                                    edit.remove(LAST_GUEST_SESSION_TOKEN);
                                    edit.commit();
                                    break;
                                }

                                // Reached after a case 10 break or for any other nonzero errno.
                                // The error text comes from the reply's error field, not from
                                // errno.
                                progressLogin = false;

                                String _type = "guest";
                                String _error = "logincenter error(guestlogin " + responseGuestLogin.error + ")";
                                Code _err_code = Code.FailOperation;

                                C2SModuleArgument delegateArg = new C2SModuleArgument();
                                delegateArg.put("type", _type);

                                C2SModuleError e = new C2SModuleError(_error, _err_code);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, e);
                            }
                        }

                    }).start();
                } else if ("select".equals(type)) {
                    // Completes the account choice begun when TryAuthLogin got a reply without a
                    // session key: it stored selectUrl and reported type "select". All four stored
                    // values are needed. A missing one returns InvalidArg synchronously without
                    // running the handler.
                    SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                    final String hubUID = preferences.getString(LAST_HUB_UID, null);
                    String hubSessionToken = preferences.getString(LAST_HUB_SESSION_TOKEN, null);
                    String vid = preferences.getString(LAST_GUEST_VID, null);
                    String sessionkey = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);

                    if (TextUtils.isEmpty(hubUID) || TextUtils.isEmpty(hubSessionToken) || TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionkey)) {
                        progressLogin = false;
                        e = new C2SModuleError("invalid arg", Code.InvalidArg);
                        break;
                    }

                    // Asks the hub for the stored hub user's record. Only its "id" is used, as the
                    // official account's userid in the web view post data.
                    int ret = libPeppermint.asyncRequest("user/" + hubUID, null, new PeppermintCallback() {

                        @Override
                        public void run(JSONObject jsonObject) {
                            // A reply without error_code yields -1, so it counts as a failure.
                            int error_code = jsonObject.optInt("error_code", -1);

                            // Any other error_code (−1 when the field is missing) ends the login
                            // with FailOperation.
                            if (error_code == 0) {
                                // Kept in a shared field for the post data built below. A
                                // concurrent select login would overwrite it, but progressLogin
                                // rejects overlapping logins.
                                usedVid_userid = jsonObject.optString("id");

                                // The web view returns the user's choice. An empty choice means
                                // cancel: the hub uid and token are removed, the hub session is
                                // logged out with its reply ignored, and UpdateUser finishes the
                                // chain with InvalidArg. A non-empty choice is added to arg as
                                // "select", and UpdateUser sends it to the login center as
                                // update_vid.
                                final PostWebView updateWebView = new PostWebView(weakActivity.get(), new IPostWebView() {
                                    @Override
                                    public void onWebViewFinish(String select) {
                                        // select가 전달되지 않았다면 login 취소
                                        if (TextUtils.isEmpty(select)) {
                                            SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);

                                            Editor editor = preferences.edit();
                                            editor.remove(LAST_HUB_UID);
                                            editor.remove(LAST_HUB_SESSION_TOKEN);
                                            editor.commit();
                                            
                                            // The empty callback means the hub logout's outcome is
                                            // not reported; the local hub entries were already
                                            // removed above.
                                            libPeppermint.logout(new PeppermintCallback() {
                                                @Override
                                                public void run(JSONObject jsonObject) {
                                                }
                                            });

                                            C2SModuleError error = new C2SModuleError("webView select error(select : " + select + ")", Code.InvalidArg);
                                            UpdateUser(arg, error, completionHandler);
                                        }
                                        // 정상적으로 select가 전달됨.
                                        else {
                                            // 자동로그인으로 hub 로그인 성공 후, 업데이트할 여부를 선택하는 창에 대한 응답값 전달.
                                            arg.put("select", select);
                                            UpdateUser(arg, null, completionHandler);
                                        }
                                    }
                                });
                                
                                // The caller's arg must carry "currentVidData" and "usedVidData"
                                // as C2SModuleArgument values. If either is missing, the call on
                                // null throws, and the broad catch below turns that into
                                // FailConvertToJsonFormat. A wrong type ends the same way through
                                // ClassCastException.
                                JSONObject jsonPostData = new JSONObject();

                                try {
                                    JSONObject currentVidData = ((C2SModuleArgument)arg.getObject("currentVidData")).toJSONObject();
                                    JSONObject usedVidData = ((C2SModuleArgument)arg.getObject("usedVidData")).toJSONObject();
                                    
                                    if(currentVidData == null || usedVidData == null) {
                                        throw new JSONException("Vid data is null");
                                    }
                                    
                                    jsonPostData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
                                    jsonPostData.put("gameid", AppInfo.getInstance().getGameId());
                                    jsonPostData.put("guest_account", currentVidData);
                                    // The hub id from the reply above is added to the caller's
                                    // used-vid data before it is posted as the official account.
                                    usedVidData.put("userid",usedVid_userid);
                                    jsonPostData.put("official_account", usedVidData);
                                } catch (Exception err) {
                                    // webView display에 사용될 post를 위한 data 생성 중
                                    // Exception이 발생한 경우
                                    progressLogin = false;
                                    C2SModuleError error = new C2SModuleError("invalid post data", Code.FailConvertToJsonFormat);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                    return;
                                }
                                
                                // selectUrl comes from TryAuthLogin's reply, so a select login is
                                // only meaningful after a TryAuthLogin that reported type "select"
                                // in the same session.
                                String postData = jsonPostData.toString();
                                updateWebView.launchView(selectUrl, postData);
                            } else {
                                progressLogin = false;
                                C2SModuleError error = new C2SModuleError("select user/me error(" + error_code + ")", Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            }
                        }

                    });

                    // A negative result means the user request was never issued and its callback
                    // will not come. The flag is cleared, the handler is run, and the same error
                    // is returned.
                    if (ret < 0) {
                        progressLogin = false;

                        e = new C2SModuleError("select user/me error(" + ret + ")", Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, e);

                        break;
                    }
                } else {
                    // The hub auth result is returned directly. On success the reply, usually of
                    // type "auth", reaches FnHubCallbackWithJSON, which stores the hub uid and
                    // token and continues with TryAuthLogin.
                    e = TryHubLogin(null, completionHandler);
                    break;
                }

                // Reached only by the guest and select branches once their asynchronous work has
                // started.
                e = new C2SModuleError();
            } while (false);
        }

        return e;
    }

    /**
     * The hub logout reply comes back with type "logout", and the dispatcher then calls
     * TryAuthLogout, which wipes the stored pairs and logs out of the login center. When the hub
     * logout cannot be issued, TryAuthLogout is called directly, so local state is cleared either
     * way. An empty error is always returned.
     */
    @Override
    protected C2SModuleError LogoutInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e = null;
        
        int ret = libPeppermint.logout(new PeppermintCallback() {
            @Override
            public void run(JSONObject jsonObject) {
                FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
        });
        if (ret < 0) {
            // 오류가 나더라도 로컬에 저장된 hub 계정 정보 지움.
            TryAuthLogout(arg, completionHandler);
        }
        
        e = new C2SModuleError();

        return e;
    }

    /**
     * Always refuses with NotSupported; no request is made and the handler is not run.
     */
    @Override
    protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        return new C2SModuleError("deprecated", Code.NotSupported);
    }

    /**
     * With a "vid" argument, each vid is first mapped to a hub uid through the login center's
     * GetUid request on a worker thread. The hub is then asked for "users" when more than one uid
     * comes back, or "user/<uid>" for a single one. With no vid, the hub is asked for
     * "user/me/notifications", and the dispatcher follows that with "user/me". Replies end in the
     * dispatcher's user branch.
     */
    @Override
    protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        final Object vid = arg.getObject("vid");

        final JSONArray vidList = new JSONArray();

        if (vid != null) {
            // An array must hold only strings. Any other element throws ClassCastException, which
            // becomes InvalidArg before a request is made.
            if (vid instanceof Object[]) {
                try {
                    Object[] vidArray = (Object[]) vid;
                    for (Object iter : vidArray) {
                        vidList.put((String) iter);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    return new C2SModuleError("InvalidArg Exception", Code.InvalidArg);
                }
            } else {
                try {
                    // A single vid value is wrapped into a one-element list, so the pairing by
                    // index below works the same way for both input forms.
                    vidList.put(vid);
                } catch (Exception err) {
                    err.printStackTrace();
                    return new C2SModuleError("InvalidArg Exception", Code.InvalidArg);
                }
            }

            final JSONObject sendData = new JSONObject();

            SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
            // auth 계정 정보가 없으면 guest 계정 정보를 사용
            String lastVid = preferences.getString(LAST_AUTH_VID, null);
            String lastSession = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
            if(TextUtils.isEmpty(lastVid) || TextUtils.isEmpty(lastSession)) {
                lastVid = preferences.getString(LAST_GUEST_VID, null);
                lastSession = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
            }

            try {
                sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
                sendData.put("gameid", AppInfo.getInstance().getGameId());
                sendData.put("did", ActiveUser.getDID());
                sendData.put("vid", lastVid);
                sendData.put("sessionkey", lastSession);
                sendData.put("platform", "hub");
                sendData.put("vid_list", vidList);
            } catch (JSONException e) {
                e.printStackTrace();
                C2SModuleError error = new C2SModuleError("logincenter user error(user sendData JSONException)", Code.FailConvertToJsonFormat);
                return error;
            }

            // GetUid blocks, so it runs on a new thread. Its failures run the handler from that
            // thread, with the caller's arg passed back.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ResponseGetuidData responseGetUid = (ResponseGetuidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetUid, sendData);

                    if (responseGetUid == null) {
                        C2SModuleError error = new C2SModuleError("logincenter user error(response nothing)", Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                    } else {
                        switch (responseGetUid.errno) {
                        case 0:
                            final JSONArray uidList = responseGetUid.uid_list;

                            // The reply's uid list must line up one to one with the sent vids,
                            // because entries are paired by index. A length mismatch is reported
                            // as Unknown.
                            if (vidList.length() != uidList.length()) {
                                C2SModuleError error = new C2SModuleError("logincenter user error(unknown error)", Code.Unknown);
                                C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                                break;
                            }
                            // The maps are updated under the vid2uid lock shared with the
                            // dispatcher and the login paths. For example, sent vids ["a","b"]
                            // with uids ["10","0"] store a↔10 in both maps and remove b from
                            // vid2uid, but any older uid2vid entry for b stays.
                            synchronized (vid2uid) {
                                for (int i = 0; i < uidList.length(); i++) {
                                    String uid = uidList.optString(i, "0");
                                    String vid = vidList.optString(i, "0");

                                    if (TextUtils.equals(uid, "0")) {
                                        // 탈퇴한 경우 uid가 "0" 이라고 응답이 옴.
                                        vid2uid.remove(vid);
                                    } else {
                                        uid2vid.put(uid, vid);
                                        vid2uid.put(vid, uid);
                                    }
                                }
                            }

                            // Several uids go to the hub's "users" request in one call. The reply
                            // then carries a user_list, which the dispatcher turns into an array.
                            if (uidList.length() > 1) {
                                JSONObject json = new JSONObject();

                                try {
                                    json.put("uid_list", uidList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    C2SModuleError error = new C2SModuleError("logincenter user error(JSONException)", Code.FailConvertToJsonFormat);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                                    break;
                                }

                                int ret = libPeppermint.asyncRequest("users", json, new PeppermintCallback() {

                                    @Override
                                    public void run(JSONObject jsonObject) {
                                        FnHubCallbackWithJSON(jsonObject, completionHandler);
                                    }

                                });

                                if (ret < 0) {
                                    C2SModuleError error = new C2SModuleError("user asyncRequest error(" + ret + ")", Code.FailOperation);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                                }
                            } else {
                                // One uid, or none, takes this path. An empty vid array gives
                                // empty lists of equal length, optString(0) returns "", and the
                                // call fails with "not exist uid".
                                String uid = uidList.optString(0);
                                
                                if(TextUtils.isEmpty(uid)) {
                                    C2SModuleError error = new C2SModuleError("logincenter user error(not exist uid)", Code.Fail);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                                    break;
                                }

                                int ret = libPeppermint.asyncRequest("user/" + uid, null, new PeppermintCallback() {

                                    @Override
                                    public void run(JSONObject jsonObject) {
                                        FnHubCallbackWithJSON(jsonObject, completionHandler);
                                    }

                                });

                                if (ret < 0) {
                                    C2SModuleError error = new C2SModuleError("user asyncRequest error(" + ret + ")", Code.FailOperation);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                                }
                            }
                            break;
                        // Nonzero errno values report Unknown with the number in the message, and
                        // no map is changed.
                        default:
                            C2SModuleError error = new C2SModuleError("logincenter user error(" + responseGetUid.errno + ")", Code.Unknown);
                            C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                            break;
                        }
                    }

                }

            }).start();

        } else {
            // The notifications reply is handled in two steps: the dispatcher saves its three
            // counters, then requests "user/me" and adds the counters to that user's result.
            int ret = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });

            if (ret < 0) {
                return new C2SModuleError("user error(" + ret + ")", Code.FailOperation);
            }
        }

        return new C2SModuleError();
    }

    /**
     * A null "service" selects a hub friends list by "type"; "facebook", "googleplus" and
     * "sinaweibo" request that service's invitation list; any other service is InvalidArg. Hub
     * friend replies are mapped to vids in the dispatcher's friends branch, and service replies go
     * through FnHubFacebookCallback.
     */
    @Override
    protected C2SModuleError FriendsInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        String service = arg.getString("service");
        if (service == null) {
            String requestType;

            String type = arg.getString("type");

            do {
                // A null or "all" type requests every friend, and the reply is later split into
                // "game" and "other"; "other" and "game" request one list each. Any other type
                // returns InvalidArg before a request is sent.
                if (type == null || "all".equals(type))
                    requestType = "friends";
                else if ("other".equals(type))
                    requestType = "friends/other";
                else if ("game".equals(type))
                    requestType = "friends/game";
                else
                    return new C2SModuleError("invalid type", Code.InvalidArg);

                int ret = libPeppermint.asyncRequest(requestType, null, new PeppermintCallback() {

                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubCallbackWithJSON(jsonObject, completionHandler);
                    }

                });

                if (ret < 0) {
                    return new C2SModuleError("friends error(" + ret + ")", Code.FailOperation);
                }
            } while (false);
        } else if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            // The service name is passed to the hub client as given, and FnHubFacebookCallback
            // later echoes the reply's service back to the handler.
            int ret = libPeppermint.socialRequest(service, "social/request_invitation_list", null, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }
            });

            if (ret < 0) {
                return new C2SModuleError("friends error(" + ret + ")", Code.FailOperation);
            }
        } else {
            return new C2SModuleError("invalid service", Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    /**
     * Without "vid" and "uid", sends a service app invitation to exactly one of facebookId,
     * googleplusId or sinaweiboId. Otherwise it posts a hub "message/write" to the uids gathered
     * from both arguments, after mapping vids to uids through the login center on a worker thread.
     * A missing "message" is InvalidArg in both modes.
     */
    @Override
    protected C2SModuleError MessageInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        final Object vid = arg.getObject("vid");
        final Object uid = arg.getObject("uid");
        String facebookId = arg.getString("facebookId");
        String googleplusId = arg.getString("googleplusId");
        String sinaweiboId = arg.getString("sinaweiboId");

        final String text;
        if (vid == null && uid == null) {
            do {
                if ((facebookId == null) && (googleplusId == null) && (sinaweiboId == null)) {
                    return new C2SModuleError("invalid argument", Code.InvalidArg);
                } else {
                    // Only one service id may be given. For example, facebookId and sinaweiboId
                    // together give count 2 and fail with "service detection" before any request.
                    int count = 0;
                    if (facebookId != null)
                        count++;
                    if (googleplusId != null)
                        count++;
                    if (sinaweiboId != null)
                        count++;

                    if (1 < count) {
                        return new C2SModuleError("service detection", Code.InvalidArg);
                    }

                    String message = arg.getString("message");
                    if (message == null) {
                        return new C2SModuleError("invalid argument", Code.InvalidArg);
                    }

                    JSONObject json = new JSONObject();
                    final Object sendUid;
                    final String service;
                    
                    // Exactly one id is non-null here, so this order only picks the matching
                    // service name.
                    if (facebookId != null){
                        sendUid = facebookId;
                        service = "facebook";
                    }
                    else if (googleplusId != null){
                        sendUid = googleplusId;
                        service = "googleplus";
                    }
                    else{
                        sendUid = sinaweiboId;
                        service = "sinaweibo";
                    }
                    
                    Object uidObject = sendUid;
                    // Array recipients are joined with commas. For example, ["a","b","c"] becomes
                    // "a,b,c": first is false before the first element, so no comma leads, and
                    // true afterwards.
                    if (sendUid instanceof Object[]) {
                        String joinedUid = "";
                        boolean first = false;
                        Object[] userIdArray = (Object[]) sendUid;
                        for (Object iter : userIdArray) {
                            if (first) {
                                joinedUid += ",";
                            }
                            joinedUid += iter;
                            if (!first) {
                                first = true;
                            }
                        }
                        uidObject = joinedUid;
                    }
                    
                    try {
                        json.put("message", message);
                        json.put("to", uidObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                    }

                    int ret = libPeppermint.socialRequest(service, "social/send_app_invitation", json, new PeppermintCallback() {

                        @Override
                        public void run(JSONObject jsonObject) {
                            FnHubFacebookCallback(jsonObject, completionHandler);
                        }

                    });

                    if (ret < 0) {
                        return new C2SModuleError("message write error(" + ret + ")", Code.FailOperation);
                    }

                    break;
                }
            } while (false);
        } else {
            // The message is checked before the thread starts, so a missing message is returned
            // synchronously rather than through the handler.
            text = arg.getString("message");
            if (text == null) {
                return new C2SModuleError("invalid argument", Code.InvalidArg);
            }

            // The vid-to-uid lookup blocks, so the whole message request is built and sent from
            // this worker thread; every error from here on reaches the caller only through the
            // handler.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final JSONObject json = new JSONObject();

                    try {
                        json.put("text", text);
                        
                        String hubUidList = "";
                        
                         ArrayList<String> uidList = new ArrayList<String>();
                         JSONArray vidList = new JSONArray();
                         // This repeats UserInternal's GetUid lookup so that vid2uid holds fresh
                         // uids before the collection step below reads it. A withdrawn user's vid
                         // is removed, so it adds no recipient.
                         if (vid != null) {
                         if (vid instanceof Object[]) {
                         try {
                         Object[] vidArray = (Object[]) vid;
                         for (Object iter : vidArray) {
                         vidList.put((String) iter);
                         }
                         } catch (Exception err) {
                            err.printStackTrace();
                            C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception)", Code.InvalidArg);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            return;
                         }
                         } else {
                         try {
                         vidList.put(vid);
                         } catch (Exception err) {
                         err.printStackTrace();
                         C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception)", Code.InvalidArg);
                         C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                         }
                         }
                         
                         JSONObject sendData = new JSONObject();
                         
                         SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                         // auth 계정 정보가 없으면 guest 계정 정보를 사용
                         String lastVid = preferences.getString(LAST_AUTH_VID, null);
                         String lastSession = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
                         if(TextUtils.isEmpty(lastVid) || TextUtils.isEmpty(lastSession)) {
                         lastVid = preferences.getString(LAST_GUEST_VID, null);
                         lastSession = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
                         }
                         
                         try {
                         sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
                         sendData.put("gameid", AppInfo.getInstance().getGameId());
                         sendData.put("did", ActiveUser.getDID());
                         sendData.put("vid", lastVid);
                         sendData.put("sessionkey", lastSession);
                         sendData.put("platform", "hub");
                         sendData.put("vid_list", vidList);
                         } catch (JSONException e) {
                         e.printStackTrace();
                         C2SModuleError error = new C2SModuleError("logincenter message error(sendData JSONException)", Code.FailConvertToJsonFormat);
                         C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                         }
                         
                         ResponseGetuidData responseGetUid = (ResponseGetuidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetUid, sendData);
                         
                         if (responseGetUid == null) {
                         C2SModuleError error = new C2SModuleError("logincenter message error(response nothing)", Code.FailOperation);
                         C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                         return;
                         } else {
                         switch (responseGetUid.errno) {
                         case 0:
                         JSONArray responseUidList = responseGetUid.uid_list;
                         
                         if (vidList.length() != responseUidList.length()) {
                         C2SModuleError error = new C2SModuleError("logincenter message error(unknown error)", Code.Unknown);
                         C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                         return;
                         }
                         synchronized (vid2uid) {
                         for (int i = 0; i < responseUidList.length(); i++) {
                         String responseUid = responseUidList.optString(i, "0");
                         String listVid = vidList.optString(i, "0");
                         
                         if (TextUtils.equals(responseUid, "0")) {
                         // 탈퇴한 경우 uid가 "0" 이라고 응답이 옴.
                         vid2uid.remove(listVid);
                         } else {
                         uid2vid.put(responseUid, listVid);
                         vid2uid.put(listVid, responseUid);
                         }
                         }
                         }
                         break;
                         default:
                         C2SModuleError error = new C2SModuleError("logincenter message error(" + responseGetUid.errno + ")", Code.Unknown);
                         C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                         return;
                         }
                         }
                         }
                        // Each vid is looked up in vid2uid. An unknown vid adds a null entry,
                        // which the comma join below skips when there is more than one entry.
                        if (vid instanceof Object[]) {
                            synchronized (vid2uid) {
                                Object[] vidArray = (Object[]) vid;
                                for (Object iter : vidArray) {
                                    String tmpUid = vid2uid.get(iter);
                                    uidList.add(tmpUid);
                                }
                            }
                        } else {
                            if (!TextUtils.isEmpty((String) vid)) {
                                uidList.add(vid2uid.get(vid));
                            }
                        }
                        
                        // Uids given directly are added after the vid-derived ones, so a call can
                        // mix both kinds of recipient.
                        if (uid instanceof Object[]) {
                            Object[] uidArray = (Object[]) uid;
                            for (Object iter : uidArray) {
                                uidList.add((String) iter);
                            }
                        } else {
                            if (!TextUtils.isEmpty((String) uid)) {
                                uidList.add((String) uid);
                            }
                        }
                        
                        // Empty entries are dropped only when two or more were gathered. For
                        // example, ["10", null, "12"] becomes "10,12". A single entry is used as
                        // it stands.
                        if (uidList != null && uidList.size() > 0) {
                            if (uidList.size() == 1) {
                                hubUidList = uidList.get(0);
                            } else {
                                boolean first = false;
                                for (String iter : uidList) {
                                    if (!TextUtils.isEmpty(iter)) {
                                        if (first) {
                                            hubUidList += ",";
                                        }
                                        hubUidList += iter;
                                        if (!first) {
                                            first = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Neither vids nor uids produced a recipient, so nothing is sent.
                            C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception)", Code.InvalidArg);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            return;
                        }
                        json.put("uid", hubUidList);
                        
                        // Optional fields are copied only when present, under the hub's names:
                        // imageURL becomes "picture", thumbnailURL "thumbnail", usePush "push" and
                        // invite "invite".
                        String picture = arg.getString("imageURL");
                        if (picture != null) {
                            json.put("picture", picture);
                        }

                        String thumbnail = arg.getString("thumbnailURL");
                        if (thumbnail != null) {
                            json.put("thumbnail", thumbnail);
                        }

                        String push = arg.getString("usePush");
                        if (push != null) {
                            json.put("push", push);
                        }

                        String invite = arg.getString("invite");
                        if (invite != null) {
                            json.put("invite", invite);
                        }

                        int ret = libPeppermint.asyncRequest("message/write", json, new PeppermintCallback() {

                            @Override
                            public void run(JSONObject jsonObject) {
                                FnHubCallbackWithJSON(jsonObject, completionHandler);
                            }

                        });

                        if (ret < 0) {
                            C2SModuleError error = new C2SModuleError("message write error(" + ret + ")", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        C2SModuleError error = new C2SModuleError("logincenter message error(JSONException)", Code.FailConvertToJsonFormat);
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                    }
                }

            }).start();
        }

        // The thread path returns success at once; its errors and the hub reply reach the caller
        // only through the handler.
        return new C2SModuleError();
    }

    /**
     * The "message" argument is always required; "facebook" and "sinaweibo" posts also need
     * "title", "image" and "appLinkURL". When "image" is present it is uploaded first, and the
     * dispatcher's upload branch then calls PostInternalNext with the returned URL as "imageURL".
     * Without an image, PostInternalNext runs directly.
     */
    @Override
    protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e = null;

        Object imageObject = null;
        String message = arg.getString("message");
        if (message == null) {
            return new C2SModuleError("invalid argument", Code.InvalidArg);
        }

        String service = arg.getString("service");
        if ("facebook".equals(service) || "sinaweibo".equals(service)) {
            do {
                String name = arg.getString("title");
                String picture = arg.getString("image");
                String link = arg.getString("appLinkURL");
                if (name == null || picture == null || link == null) {
                    return new C2SModuleError("invalid argument", Code.InvalidArg);
                }
            } while (false);
        }

        String dataString = null;
        // "image" is read a second time here, as an object, because it may be a Bitmap, a byte
        // array or a string; the check above only tested it as a string.
        imageObject = arg.getObject("image");
        if (imageObject != null) {
            // Bitmaps are encoded as PNG, where the quality value 0 has no effect because PNG is
            // lossless, and then Base64 with DEFAULT flags, which adds line breaks.
            if (imageObject instanceof Bitmap) {
                Bitmap image = (Bitmap) imageObject;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 0, stream);
                dataString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } else if (imageObject instanceof byte[]) {
                // Raw bytes are Base64-encoded as they are, with no check of their image format.
                dataString = Base64.encodeToString((byte[]) imageObject, Base64.DEFAULT);
            } else if (imageObject instanceof String) {
                // A string is sent unchanged, so it must already be in the form the upload
                // endpoint accepts.
                dataString = (String) imageObject;
            } else {
                return new C2SModuleError("invalid argument", Code.InvalidArg);
            }
        }

        if (dataString != null) {
            JSONObject json = new JSONObject();

            try {
                json.put("image", dataString);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            // The upload reply has to resume the post, so the original arg and handler travel
            // together as the callback's param. The dispatcher's upload branch unpacks them.
            C2SModuleSnsImageUploadParameter param = new C2SModuleSnsImageUploadParameter();
            param.arg = arg;
            param.completionHandler = completionHandler;

            int ret = libPeppermint.asyncRequest("upload/image_with_json", json, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, param);
                }

            });

            if (ret < 0) {
                e = new C2SModuleError("post error(" + ret + ")", Code.FailOperation);
            } else {
                e = new C2SModuleError();
            }
        } else {
            // With no image there is nothing to upload, so the post goes straight to its final
            // request.
            e = PostInternalNext(arg, completionHandler);
        }

        return e;
    }

    /**
     * Sends the final post. "facebook", "googleplus" and "sinaweibo" go to the service share
     * request, with googleplus taking only the text and the other two taking name, description,
     * picture and link. Any other service, including null, writes to the hub wall with the text
     * and optional video and picture links.
     */
    private C2SModuleError PostInternalNext(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e = null;

        String message = arg.getString("message");

        String service = arg.getString("service");

        if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            JSONObject json = new JSONObject();

            try {
                // googleplus gets only the message as "text"; title, imageURL and appLinkURL are
                // not sent for it.
                if ("googleplus".equals(service)) {
                    json.put("text", message);
                } else {
                    json.put("name", arg.getString("title"));
                    json.put("description", message);
                    json.put("picture", arg.getString("imageURL"));
                    json.put("link", arg.getString("appLinkURL"));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            int ret = libPeppermint.socialRequest(service, "social/share_app_activity", json, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }

            });

            if (ret < 0) {
                e = new C2SModuleError("post error(" + ret + ")", Code.FailOperation);
            } else {
                e = new C2SModuleError();
            }
        } else {
            // imageURL here may be the caller's own value or the URL put in by the upload branch
            // after an image upload.
            String videoURL = arg.getString("videoURL");
            String imageURL = arg.getString("imageURL");

            JSONObject json = new JSONObject();

            try {
                json.put("text", message);
                if (videoURL != null) {
                    json.put("video_link", videoURL);
                }
                if (imageURL != null) {
                    json.put("picture", imageURL);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            int ret = libPeppermint.asyncRequest("wall/write", json, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }

            });

            if (ret < 0) {
                e = new C2SModuleError("post error(" + ret + ")", Code.FailOperation);
            } else {
                e = new C2SModuleError();
            }
        }

        return e;
    }

    @Override
    protected C2SModuleError ShowInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e;

        String type = arg.getString("type");

        // A null type fails first, so a call without a type is rejected even while no dialog is
        // open.
        if (type == null) {
            e = new C2SModuleError("invalid type", Code.InvalidArg);
        } else if (progressShow == true) {
            e = new C2SModuleError("show proceed", Code.OperationPending);
        } else {
            // The flag stays set until FnHubDialogCallback runs; a second ShowInternal before then
            // returns OperationPending.
            progressShow = true;

            int ret = libPeppermint.showDialog(type, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubDialogCallback(jsonObject, completionHandler);
                }

            });

            // No dialog was opened, so no callback will clear the flag; it is cleared here
            // instead.
            if (ret < 0) {
                progressShow = false;
                e = new C2SModuleError("show dialog error(" + ret + ")", Code.FailOperation);
            } else {
                e = new C2SModuleError();
            }
        }

        return e;
    }

    @Override
    protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e;

        String dataString = arg.getString("data");

        String hashString = arg.getString("hash");

        // Both data and hash are required, and they are sent as given to "savedata/upload". The
        // upload reply only reports success or failure to the handler.
        if (dataString == null || hashString == null) {
            e = new C2SModuleError("invalid arg", Code.InvalidArg);
        } else {
            JSONObject json = new JSONObject();

            try {
                json.put("data", dataString);
                json.put("hash", hashString);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            int ret = libPeppermint.asyncRequest("savedata/upload", json, new PeppermintCallback() {

                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });

            if (ret < 0) {
                e = new C2SModuleError("save data error(" + ret + ")", Code.FailOperation);
            } else {
                e = new C2SModuleError();
            }
        }
        return e;
    }

    @Override
    protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleError e;

        // The download reply is interpreted by the dispatcher: data and hash are returned, or
        // OperationPending is reported when the hub asks for a retry.
        int ret = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {

            @Override
            public void run(JSONObject jsonObject) {
                FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
        });

        if (ret < 0) {
            e = new C2SModuleError("load data error(" + ret + ")", Code.FailOperation);
        } else {
            e = new C2SModuleError();
        }

        return e;
    }
    
    /**
     * Routes a hub reply by its "type" field. param is usually the caller's completion handler,
     * but it is a C2SModuleSnsImageUploadParameter for image uploads and an init handler for
     * "device/registered". Several branches issue the next hub request with the same param and
     * this method as callback, forming chains such as guest/create then guest/auth, notifications
     * then user/me, and acquire_uid then bind then auth. A nonzero error_code marks the reply as
     * failed.
     */
    private void FnHubCallbackWithJSON(JSONObject jsonObject, Object param) {
        // Every reply is logged in full at error level, including any tokens or session keys it
        // carries.
        Log.e("hub log", jsonObject.toString());
        
        C2SModuleArgument arg = null;
        C2SModuleError error = null;
        
        try {
            arg = new C2SModuleArgument(jsonObject);
        } catch (JSONException err) {
            err.printStackTrace();
            error = new C2SModuleError("JSONException", Code.InvalidJsonFormat);
        }
        
        String type = arg.getString("type");
        // error_code decides failure for all branches; a nonzero value becomes FailOperation
        // carrying the code, for example "hub error(401)".
        int error_code = arg.getInteger("error_code");
        
        if(error_code != 0) {
            error = new C2SModuleError("hub error(" + error_code + ")", Code.FailOperation);
        }
        
        // A new hub guest was created. Its guest_uid is stored as the hub uid and then
        // authenticated with "guest/auth", whose reply comes back here with the same handler.
        if ("guest/create".equals(type)) {
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            if(error != null) {
                progressLogin = false;
                
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
            else {
                final String uid = arg.getString("guest_uid");
                
                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                Editor editor = preferences.edit();
                // The uid is stored before guest/auth runs, because the guest/auth branch reads it
                // back from preferences to report the vid.
                editor.putString(LAST_HUB_UID, uid);
                editor.commit();
                
                JSONObject json = new JSONObject();
                
                try {
                    json.put("guest_uid", uid);
                }
                catch (JSONException err) {
                    err.printStackTrace();
                    progressLogin = false;
                    
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("type", "guest");
                    
                    error = new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                    
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                    return;
                }
                
                // The reply of this request comes back to the guest/auth branch below, which ends
                // the login chain.
                int ret = libPeppermint.asyncRequest("guest/auth", json, new PeppermintCallback() {

                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubCallbackWithJSON(jsonObject, param);
                    }
                
                });
                
                if(ret < 0) {
                    progressLogin = false;
                    
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("type", "guest");
                    
                    error = new C2SModuleError("fail guest auth", Code.FailOperation);
    
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                }
            }
        }
        else if ("guest/auth".equals(type)) {
            // Ends the hub guest chain and clears progressLogin whatever the outcome.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            progressLogin = false;
            
            if(error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
            else {
                // A reply without the is_auth flag set counts as a failure: Unknown is reported,
                // yet the stored hub uid is still passed to the handler as "vid".
                boolean is_auth = arg.getBoolean("is_auth");
                if(is_auth == false) {
                    error = new C2SModuleError("is auth:false", Code.Unknown);
                }
                
                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                String lastVid = preferences.getString(LAST_HUB_UID, null);
                
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                delegateArg.put("vid", lastVid);
                
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        }
        else if ("auth".equals(type)) {
            // Hub auth finished. On failure every hub and auth entry is removed, so the next login
            // starts from nothing. On success the hub uid and token are stored, and TryAuthLogin
            // exchanges them with the login center for a vid and session.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            progressLogin = false;
            
            if(error != null) {
                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                Editor editor = preferences.edit();
                editor.remove(LAST_HUB_SESSION_TOKEN);
                editor.remove(LAST_HUB_UID);
                editor.remove(LAST_AUTH_SESSION_TOKEN);
                editor.remove(LAST_AUTH_VID);
                editor.commit();
                
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                String hubSessionToken = arg.getString("sessionkey");
                final String hubUID = arg.getString("uid");
                
                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                Editor editor = preferences.edit();
                editor.putString(LAST_HUB_SESSION_TOKEN, hubSessionToken);
                editor.putString(LAST_HUB_UID, hubUID);
                editor.commit();
                
                // retry is false, so a 103 reply in TryAuthLogin ends with an error instead of
                // starting hub auth again, which could otherwise loop.
                TryAuthLogin(completionHandler, false);
            }
        }
        else if ("user/me/notifications".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            if(error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                // The counters are kept in fields because they belong to this reply, but the
                // handler receives them only with the "user/me" reply that follows.
                newMessageCount = arg.getInteger("new_messages");
                newFriendCount = arg.getInteger("new_friend_count");
                newRequestCount = arg.getInteger("new_friend_request");
                
                // The follow-up reply also comes back here, through the user branch, which adds
                // the saved counters to the "user/me" result.
                int ret = libPeppermint.asyncRequest("user/me", null, new PeppermintCallback() {
    
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubCallbackWithJSON(jsonObject, param);
                    }
    
                });

                if(ret < 0) {
                    error = new C2SModuleError("user error(" + ret + ")", Code.FailOperation);

                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                }
            }
        }
        else if ("user/me".equals(type) || "users".equals(type)
                || "user".equals(type) || type.startsWith("user/")) {
            // This branch serves single-user replies and "users" lists. A reply with user_list
            // produces a "list" array, and a reply without one produces a single entry. Vids come
            // from uid2vid, filled by UserInternal's GetUid step.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if(error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                Object userList[] = (Object[]) arg.getObject("user_list");

                C2SModuleArgument result = new C2SModuleArgument();

                synchronized(this.vid2uid) {
                    if (userList != null) {
                        // The array keeps the reply's length, and users with no known vid leave a
                        // null slot. For example, three users where only the second is unknown
                        // give [a, null, c].
                        Object array[] = new Object[userList.length];
                        int idx = 0;
                        for(Object iter : userList) {
                            C2SModuleArgument userArg = (C2SModuleArgument) iter;
                            
                            C2SModuleArgument uselessArg = ConvertUserInfoToDictionary(userArg);
                            
                            // The lookup runs under the vid2uid lock, so it cannot interleave with
                            // the map updates done on worker threads.
                            String vid  = uid2vid.get(uselessArg.get("uid"));
                            if(TextUtils.isEmpty(vid)) {
                                idx++;
                                continue;
                            }
                            
                            uselessArg.put("vid", vid);
                            
                            array[idx] = uselessArg;

                            idx++;
                        }


                        result.put("list", array);
                    } else {
                        C2SModuleArgument uselessArg = ConvertUserInfoToDictionary(arg);
                        
                        // Only "user/me" receives the counters saved from the notifications reply;
                        // other single-user replies omit them.
                        if ("user/me".equals(type)) {
                            uselessArg.put("newMessageCount", newMessageCount);
                            uselessArg.put("newFriendCount", newFriendCount);
                            uselessArg.put("newRequestCount", newRequestCount);
                        }
                        
                        // For a single user, an unknown uid leaves "vid" null rather than dropping
                        // the entry.
                        String vid = uid2vid.get(uselessArg.get("uid"));
                        uselessArg.put("vid", vid);
                        
                        result.put("list", uselessArg);
                    }
                }
                
                C2SModuleCompletionHandlerList.Run(completionHandler, result, error);
            }
        }
        else if ("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {
            // On success, every friend's uid is sent to the login center's GetVid on a worker
            // thread. The returned vids are stored in both maps and the friends are split into
            // "game" and "other" lists. On a hub error, empty arrays for the requested keys are
            // returned together with the error.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            if(error == null) {
                final JSONArray uidList = new JSONArray();
                final Object[] friendList = (Object[]) arg.getObject("friend_list");
                for(Object obj : friendList) {
                    C2SModuleArgument userArg = (C2SModuleArgument) obj;
                    String uid = userArg.getString("uid");
                    uidList.put(uid);
                }
                
                JSONObject sendData = new JSONObject();

                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                // auth 계정 정보가 없으면 guest 계정 정보를 사용
                String lastVid = preferences.getString(LAST_AUTH_VID, null);
                String lastSession = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
                if(TextUtils.isEmpty(lastVid) || TextUtils.isEmpty(lastSession)) {
                    lastVid = preferences.getString(LAST_GUEST_VID, null);
                    lastSession = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
                }

                try {
                    sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
                    sendData.put("gameid", AppInfo.getInstance().getGameId());
                    sendData.put("did", ActiveUser.getDID());
                    sendData.put("vid", lastVid);
                    sendData.put("sessionkey", lastSession);
                    sendData.put("platform", "hub");
                    sendData.put("uid_list", uidList);
                } catch (JSONException e) {
                    e.printStackTrace();

                    error = new C2SModuleError("logincenter friends error(friends sendData JSONException)", Code.FailConvertToJsonFormat);
                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                    
                    return;
                }
                
                // arg is copied into a final local so that the worker thread can return it with
                // the length-mismatch error.
                final C2SModuleArgument friendsArg = arg;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResponseGetvidData responseGetVid = (ResponseGetvidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetVid, sendData);
                        
                        if (responseGetVid == null) {
                            progressLogin = false;
                            
                            C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(response nothing)", Code.FailOperation);
                            
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                        }
                        else {
                            switch(responseGetVid.errno) {
                            case 0:
                                // "friends" requests both lists, while "friends/other" and
                                // "friends/game" request one each; only the requested keys appear
                                // in the result.
                                boolean requestOther = "friends/other".equals(type) ? true : false;
                                boolean requestGame = "friends/game".equals(type) ? true : false;
                                if("friends".equals(type)) {
                                    requestOther = requestGame = true;
                                }
                                LinkedList<C2SModuleArgument> gameFriend = new LinkedList<C2SModuleArgument>();
                                LinkedList<C2SModuleArgument> otherFriend = new LinkedList<C2SModuleArgument>();
                                
                                JSONArray vidList = responseGetVid.vid_list;
                                
                                // Vids are paired with uids by index, so a reply whose length
                                // differs from the sent uid list cannot be paired and is reported
                                // as Unknown.
                                if (uidList.length() != vidList.length()) {
                                    C2SModuleError error = new C2SModuleError("logincenter friends error(unknown error)", Code.Unknown);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, friendsArg, error);
                                    break;
                                }
                                
                                synchronized(vid2uid) {
                                    for (int i = 0; i < uidList.length(); i++) {
                                        String uid = uidList.optString(i, "0");
                                        String vid = vidList.optString(i, "0");
                                        
                                        // A vid of "0" removes the uid from uid2vid, so that
                                        // friend is reported below with vid "0".
                                        if(TextUtils.equals(vid, "0")) {
                                            // 탈퇴한 유저인 경우 여기로 response가 오네...
                                            uid2vid.remove(uid);
                                        }
                                        else {
                                            uid2vid.put(uid, vid);
                                            vid2uid.put(vid, uid);
                                        }
                                    }
                                    
                                    for(int k = 0; k < friendList.length; k++) {
                                        C2SModuleArgument friendArg = (C2SModuleArgument) friendList[k];
                                        
                                        String uid = friendArg.getString("uid");
                                        String vid = uid2vid.get(uid);
                                        if(TextUtils.isEmpty(vid)) {
                                            vid = "0";
                                        }
                                        String idName = friendArg.getString("id");
                                        String nickName = friendArg.getString("name");
                                        String facebookId = friendArg.getString("fbid");
                                        String profileImageURL = friendArg.getString("picture");
                                        String country = friendArg.getString("country");
                                        
                                        // The reply's game_friend flag decides the list when
                                        // present. Without it the request type decides, and for
                                        // "friends", where both are requested, the other list is
                                        // checked first and wins.
                                        Object tmp = friendArg.getObject("game_friend");
                                        
                                        LinkedList<C2SModuleArgument> target = null;
                                        
                                        if(tmp != null) {
                                            boolean isGameFriend = (Boolean) tmp;
                                            if(isGameFriend) target = gameFriend;
                                            else target = otherFriend;
                                        }
                                        else if(requestOther) {
                                            target = otherFriend;
                                        }
                                        else if(requestGame) {
                                            target = gameFriend;
                                        }
                                        
                                        C2SModuleArgument finalFriendArg = new C2SModuleArgument();
                                        finalFriendArg.put("vid", vid);
                                        finalFriendArg.put("uid", uid);
                                        // The reply's "id" becomes nickName and its "name" becomes
                                        // alias, the same mapping ConvertUserInfoToDictionary uses
                                        // for users.
                                        finalFriendArg.put("nickName", idName);
                                        finalFriendArg.put("alias", nickName);
                                        finalFriendArg.put("facebookId", facebookId);
                                        finalFriendArg.put("profileImageURL", profileImageURL);
                                        finalFriendArg.put("country", country);
                                        finalFriendArg.put("messageBlocked", false);
                                        
                                        target.add(finalFriendArg);
                                    }
                                }
                                
                                C2SModuleArgument result = new C2SModuleArgument();
                                if(requestGame) result.put("game", gameFriend.toArray(new Object[gameFriend.size()]));
                                if(requestOther) result.put("other", otherFriend.toArray(new Object[otherFriend.size()]));
                                
                                C2SModuleCompletionHandlerList.Run(completionHandler, result, null);
                                break;
                            default:
                                C2SModuleError error = new C2SModuleError("logincenter friends getvid error(" + responseGetVid.errno + ")", Code.FailOperation);
                                
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                break;
                            }
                        }
                    }
                }).start();
                
                return;
            }
            
            // A failed friends reply still returns the requested keys as empty arrays, so callers
            // can read them without null checks.
            C2SModuleArgument delegateArg = new C2SModuleArgument();
            
            if ("friends".equals(type)) {
                Object[] array = new Object[0];
                delegateArg.put("game", array);
                delegateArg.put("other", array);
            } else if ("friends/other".equals(type)) {
                Object[] array = new Object[0];
                delegateArg.put("other", array);
            } else {
                Object[] array = new Object[0];
                delegateArg.put("game", array);
            }
            
            C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
        }
        else if ("logout".equals(type)) {
            // The hub logout finished, successfully or not, and the local wipe and login-center
            // logout follow with the original handler.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
            
            TryAuthLogout(arg, completionHandler);
        }
        else if ("guest/acquire_uid".equals(type)) {
            // The acquired uid is kept in formalVid. After a one-second pause on a worker thread,
            // the hub client binds the stored hub uid to it on the UI thread, and that reply
            // returns as "guest/bind".
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            // This branch checks error_code, not error, so a reply that failed to parse is not
            // caught here.
            if(error_code != 0) {
                progressLogin = false;
                
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                final String uid = arg.getString("uid");
                
                formalVid = uid;
                
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The pause delays the bind by one second, off the UI thread; an
                            // interrupt only cuts the wait short.
                            Thread.sleep(1000);
                        } catch (InterruptedException err) {
                            err.printStackTrace();
                        }
                        
                        weakActivity.get().runOnUiThread(new Runnable() {
    
                            @Override
                            public void run() {
                                SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                                final String lastUid = preferences.getString(LAST_HUB_UID, null);
                                
                                int ret = libPeppermint.guestBind(lastUid, uid, new PeppermintCallback() {
    
                                    @Override
                                    public void run(JSONObject jsonObject) {
                                        FnHubCallbackWithJSON(jsonObject, param);
                                    }
                                    
                                });
                                
                                if(ret < 0) {
                                    progressLogin = false;
                                    
                                    C2SModuleError error = new C2SModuleError("guest bind error(" + ret + ")", Code.FailOperation);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                }
                            }
                            
                        });
                    }
                
                }).start();
                
            }
        }
        else if ("guest/bind".equals(type)) {
            // The bound uid becomes the stored hub uid. After a one-second pause, hub auth runs
            // again on the UI thread, and its "auth" reply continues through TryAuthLogin.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            if(error != null) {
                progressLogin = false;
                
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                final String uid = arg.getString("uid");
                
                // A bind reply without a uid ends the chain, since nothing could be authenticated.
                if(uid == null) {
                    progressLogin = false;
                    
                    C2SModuleError errorx = new C2SModuleError("vid is missing", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, errorx);
                }
                else {
                    SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
                    Editor editor = preferences.edit();
                    editor.putString(LAST_HUB_UID, uid);
                    editor.commit();
                    
                    new Thread(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException err) {
                                err.printStackTrace();
                            }
                            
                            weakActivity.get().runOnUiThread(new Runnable() {
        
                                @Override
                                public void run() {
                                    int ret = libPeppermint.auth(new PeppermintCallback() {
                                        @Override
                                        public void run(JSONObject jsonObject) {
                                            FnHubCallbackWithJSON(jsonObject, param);
                                        }
                                    });
                                    
                                    if(ret < 0) {
                                        progressLogin = false;
                                        
                                        C2SModuleError error = new C2SModuleError("auth error(" + ret + ")", Code.FailOperation);
                                        
                                        C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                    }
                                }
                                
                            });
                        }
                    
                    }).start();
                }
            }
        }
        else if ("message/write".equals(type)) {
            // The reply's "uid" is a comma-separated string. It is split into a uid array, and
            // each uid known in uid2vid adds its vid. Unknown uids are dropped from the vid array
            // only, so the arrays can differ in length. For example, "10,11" with only 10 known
            // gives uid ["10","11"] and vid ["v10"].
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            if(error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                Object list = arg.getObject("uid");
                
                if(list != null) {
                    // The value is cast to String, so the hub must send the recipients as one
                    // string.
                    StringTokenizer tokens = new StringTokenizer((String) list, ",");
                    String[] uidList = {};
                    uidList = new String[tokens.countTokens()];
                    ArrayList<String> tmpVidList = new ArrayList<String>();
                    int i = 0;
                    while(tokens.hasMoreElements()) {
                        String uid = tokens.nextToken();
                        uidList[i++] = uid;
                        
                        // 이쪽도 역시 uid->vid map에 없는놈들이 내려오네..
                        String vid = uid2vid.get(uid);
                        
                        if(!TextUtils.isEmpty(vid)) {
                            tmpVidList.add(vid);
                        }
                    }
                    String[] vidList = {};
                    vidList = new String[tmpVidList.size()];
                    for(int y = 0; y < vidList.length; y++)
                        vidList[y] = tmpVidList.get(y);
                    
                    boolean isArray = list instanceof Object[];
                    
                    if(!isArray) {
                        Object[] tmp = new Object[1];
                        tmp[0] = list;
                    }
                    
                    // Both arrays go to the handler. The vid array is not index-aligned with the
                    // uid array when some uids were unknown.
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("uid", uidList);
                    delegateArg.put("vid", vidList);
                    
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                }
                else {
                    C2SModuleError errorx = new C2SModuleError("vid or uid is missing", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, errorx);
                }
            }
        }
        else if ("wall/write".equals(type) || "wall/write_by_user".equals(type)) {
            // Wall writes only report success or the hub error; no reply data is passed on.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
        }
        else if ("upload/image_with_json".equals(type)) {
            // Resumes PostInternal after an image upload. The original arg is copied with "image"
            // replaced by the returned "img_url" under "imageURL", so PostInternalNext posts a URL
            // instead of image data.
            C2SModuleSnsImageUploadParameter pkParameter = (C2SModuleSnsImageUploadParameter) param;
            
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) pkParameter.completionHandler;
            
            if(error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            }
            else {
                String imageURL = arg.getString("img_url");
                
                // A copy is made so the caller's original arg keeps its "image" entry.
                C2SModuleArgument newArg = new C2SModuleArgument((C2SModuleArgument)pkParameter.arg);
                newArg.remove("image");
                newArg.put("imageURL", imageURL);
                PostInternalNext(newArg, completionHandler);
            }
        }
        else if ("device/registered".equals(type)) {
                // The handler here is an init handler, called directly without
                // C2SModuleCompletionHandlerList. On error isAuthorized becomes false; otherwise
                // it takes the reply's is_registered value.
                if(error != null) {
                    social.isAuthorized = false;
                }
                else {
                    social.isAuthorized = arg.getBoolean("is_registered");
                }
                
                final C2SModuleSnsInitCompletionHandler completionHandler = (C2SModuleSnsInitCompletionHandler)param;
                completionHandler.onComplete(error);
        }
        else if ("savedata/upload".equals(type)) {
            // Uploads only report success or the hub error; no reply data is passed on.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
        }
        else if ("savedata/download".equals(type)) {
            // A successful download either returns data and hash, or asks for a retry. With
            // retry_required set, OperationPending "retry" is reported and no data is returned, so
            // the caller should call LoadData again.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if(error == null) {
                boolean retryRequired = arg.getBoolean("retry_required");
                if(retryRequired == false) {
                    String dataString = arg.getString("data");
                    String hashString = arg.getString("hash");
        
                    // Missing fields become empty strings, so the handler always receives both
                    // keys on success.
                    if (dataString == null) {
                        dataString = "";
                    }
                    if (hashString == null) {
                        hashString = "";
                    }
        
                    C2SModuleArgument argx = new C2SModuleArgument();
        
                    argx.putData("data", dataString);
                    argx.putData("hash", hashString);
        
                    C2SModuleCompletionHandlerList.Run(completionHandler, argx, null);
                    return;
                }
                
                error = new C2SModuleError("retry", Code.OperationPending);
            }
            
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
        }
    }

    /**
     * Dispatcher for social-service replies (invitation lists, app invitations and shares). The reply's
     * "service" value is echoed back to the handler.
     */
    private void FnHubFacebookCallback(JSONObject jsonObject, Object param) {
        Log.e("hub log", jsonObject.toString());
        
        C2SModuleArgument arg = null;
        C2SModuleError error = null;
        
        try {
            arg = new C2SModuleArgument(jsonObject);
        } catch (JSONException err) {
            err.printStackTrace();
            error = new C2SModuleError("JSONException", Code.InvalidJsonFormat);
        }

        // service and type are read before any check, and service is passed back to the handler so
        // a caller can tell which service replied.
        String service = arg.getString("service");
        String type = arg.getString("type");

        // Each invited user is mapped into the module's keys: the service's "uid" becomes
        // facebookId and its "name" nickName. "country" is added only when present. The users
        // become the "other" array, while "game" is an empty C2SModuleArgument rather than an
        // array.
        if ("social/request_invitation_list".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error == null) {
                Object[] users = (Object[]) arg.getObject("users");

                LinkedList<C2SModuleArgument> input = new LinkedList<C2SModuleArgument>();

                for (int i = 0; i < users.length; i++) {
                    C2SModuleArgument iter = (C2SModuleArgument) users[i];

                    C2SModuleArgument other = new C2SModuleArgument();
                    other.put("facebookId", iter.getString("uid"));
                    other.put("nickName", iter.getString("name"));

                    if (iter.getString("country") != null) {
                        other.put("country", iter.getString("country"));
                    }

                    other.put("profileImageURL", iter.getString("picture"));

                    input.add(other);
                }

                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("game", new C2SModuleArgument());
                delegateArg.put("other", input.toArray(new Object[input.size()]));
                delegateArg.put("service", service);

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                // The failure result keeps the same keys as success, with empty C2SModuleArgument
                // values, plus the service.
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("other", new C2SModuleArgument());
                delegateArg.put("game", new C2SModuleArgument());

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("social/send_app_invitation".equals(type)) {
            // On success the reply's "receivers" is returned under "facebookId" whatever the
            // service, and the service key is included only on failure.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if(error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
            else {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("facebookId", arg.getString("receivers"));
    
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("social/share_app_activity".equals(type)) {
            // Shares only report success or the hub error to the handler.
            C2SModuleCompletionHandlerList.Run((C2SModuleCompletionHandler) param, null, error);
        }
    }

    private void FnHubDialogCallback(JSONObject jsonObject, Object param) {
        // The dialog's reply content is ignored; the flag is cleared and the handler runs with no
        // argument and no error, whatever the dialog returned.
        progressShow = false;
        final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
        C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
    }
    
    /**
     * Maps a hub user record onto the module's user keys: uid, nickName from "id", alias from
     * "name", profileImageURL, country and comment are always set, even when null. birthDay,
     * facebookId, e-mail and gender are added only when present.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument arg) {
        C2SModuleArgument ret = new C2SModuleArgument();

        ret.put("uid", arg.getObject("uid"));
        ret.put("nickName", arg.getObject("id"));
        ret.put("alias", arg.getObject("name"));
        ret.put("profileImageURL", arg.getObject("picture"));
        ret.put("country", arg.getObject("country"));
        ret.put("comment", arg.getObject("comment"));

        String birthday = arg.getString("birthday");
        if (birthday != null) {
            ret.put("birthDay", birthday);
        }

        String fbid = arg.getString("fbid");
        if (fbid != null) {
            ret.put("facebookId", fbid);
        }

        String email = arg.getString("email");
        if (email != null) {
            ret.put("e-mail", email);
        }

        String gender = arg.getString("gender");
        if (gender != null) {
            ret.put("gender", gender);
        }

        return ret;
    }
    
    /**
     * Exchanges the stored hub uid and token for a login-center vid and session. errno 0 with a
     * session key commits the auth pair and removes the guest pair. errno 0 without a key starts
     * the select flow. errno 10 drops the auth session. errno 103 wipes the hub and auth entries
     * and, when retry is true, restarts hub auth. Every ending except that retry clears
     * progressLogin.
     */
    private C2SModuleError TryAuthLogin(C2SModuleCompletionHandler completionHandler, boolean retry) {
        final C2SModuleCompletionHandler finalHandler = completionHandler;
        
        C2SModuleError error;
        
        final JSONObject sendData = new JSONObject();
        
        SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
        String hubSessionToken = preferences.getString(LAST_HUB_SESSION_TOKEN, null);
        final String hubUID = preferences.getString(LAST_HUB_UID, null);
        
        do {
            // Both hub values come from the "auth" and "guest/bind" branches of the dispatcher.
            // Without them no request is made, and the error is both reported to the handler and
            // returned.
            if (TextUtils.isEmpty(hubSessionToken) || TextUtils.isEmpty(hubUID)) {
                progressLogin = false;
                error = new C2SModuleError("logincenter TryAuthLogin error(hubSessionToken or hubUID is Empty)", Code.FailOperation);
                C2SModuleCompletionHandlerList.Run(finalHandler, null, error);
                break;
            }
    
            String appid = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
            String gameid = AppInfo.getInstance().getGameId();
            String did = ActiveUser.getDID();
            String platform = "hub";
            
            String lastAuthVid = preferences.getString(LAST_AUTH_VID, null);
            String lastAuthSession = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
            String lastGuestVid = preferences.getString(LAST_GUEST_VID, null);
            String lastGuestSession = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
    
            try {
                sendData.put("appid", appid);
                sendData.put("gameid", gameid);
                sendData.put("did", did);
                sendData.put("platform", platform);
                sendData.put("uid", hubUID);
                sendData.put("token", hubSessionToken);
    
                // The auth vid is preferred whenever it is non-empty, and its session is sent even
                // if empty. Otherwise the guest pair is sent, which lets the server link the guest
                // to the hub account.
                if (!TextUtils.isEmpty(lastAuthVid)) {
                    sendData.put("vid", lastAuthVid);
                    sendData.put("sessionkey", lastAuthSession);
                } else {
                    sendData.put("vid", lastGuestVid);
                    sendData.put("sessionkey", lastGuestSession);
                }
    
            } catch (JSONException e) {
                e.printStackTrace();
    
                progressLogin = false;
                error = new C2SModuleError("logincenter TryAuthLogin error(auth sendData JSONException)", Code.FailConvertToJsonFormat);
                C2SModuleCompletionHandlerList.Run(finalHandler, null, error);
                
                break;
            }
    
            // The login request blocks, so it runs on its own thread, and all its outcomes reach
            // the handler from there.
            new Thread(new Runnable() {
    
                @Override
                public void run() {
                    ResponseLoginData responseLogin = (ResponseLoginData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Login, sendData);
    
                    if (responseLogin == null) {
                        progressLogin = false;
                        C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(response nothing)", Code.FailOperation);
                        
                        C2SModuleCompletionHandlerList.Run(finalHandler, null, error);
                    } else {
                        SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
    
                        switch (responseLogin.errno) {
                        case 0: {
                            final String recvVID = responseLogin.vid;
                            sessionToken = responseLogin.sessionkey;
                            
                            // A success reply without a session key means the user must choose
                            // between the current guest and an existing account. The url is kept
                            // for the select login, and the handler gets type "select" with
                            // currentVid and usedVid and no error, so the caller should next call
                            // LoginInternal with type "select".
                            if (TextUtils.isEmpty(responseLogin.sessionkey)) {
                                selectUrl = responseLogin.url;
                                progressLogin = false;
    
                                C2SModuleArgument arg = new C2SModuleArgument();
                                arg.put("type", "select");
                                // lastGuestVid was read before the thread started, so it reflects
                                // preferences as they were when the request was built.
                                arg.put("currentVid", lastGuestVid);
                                arg.put("usedVid", recvVID);
    
                                C2SModuleCompletionHandlerList.Run(finalHandler, arg, null);
                                
                                break;
                            }
    
                            // The guest vid is removed before the new pair is stored, so the maps
                            // do not hold both the guest and the account vid for this user.
                            synchronized (vid2uid) {
                                vid2uid.remove(lastGuestVid);    // guest나 auth vid가 공존하지 않도록 하기 위해 지움.
                                vid2uid.put(recvVID, hubUID);
                                uid2vid.put(hubUID, recvVID);
                            }
    
                            // Guest entries are removed so guest login sees this auth vid and
                            // refuses, and so the other lookups pick the auth pair.
                            Editor edit = preferences.edit();
                            edit.remove(LAST_GUEST_VID);
                            edit.remove(LAST_GUEST_SESSION_TOKEN);
                            edit.putString(LAST_AUTH_VID, recvVID);
                            edit.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
                            edit.commit();
    
                            progressLogin = false;
    
                            // The delegate learns the new session on the UI thread, while the
                            // handler below runs on this worker thread.
                            weakActivity.get().runOnUiThread(new Runnable() {
    
                                @Override
                                public void run() {
                                    C2SModuleArgument arg = new C2SModuleArgument();
                                    arg.put("sessionToken", sessionToken);
    
                                    delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                                }
    
                            });
    
                            C2SModuleArgument arg = new C2SModuleArgument();
                            arg.put("vid", recvVID);
                            arg.put("uid", hubUID);
                            arg.put("sessionToken", sessionToken);
    
                            C2SModuleCompletionHandlerList.Run(finalHandler, arg, null);
                            
                            break;
                        }
                        // Only the auth session is dropped, so the auth vid stays. The next
                        // attempt therefore still sends that vid, but with no session.
                        case 10: {
                            Editor edit = preferences.edit();
                            edit.remove(LAST_AUTH_SESSION_TOKEN);
                            edit.commit();
    
                            progressLogin = false;
                            C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(" + responseLogin.errno + ")", Code.FailOperation);
            
                            C2SModuleCompletionHandlerList.Run(finalHandler, null, error);
                            break;
                        }
                        // Every hub and auth entry is removed and the hub session is logged out
                        // with its reply ignored, so that retrying hub auth starts fresh.
                        case 103: {
                            Editor edit = preferences.edit();
                            edit.remove(LAST_HUB_SESSION_TOKEN);
                            edit.remove(LAST_HUB_UID);
                            edit.remove(LAST_AUTH_SESSION_TOKEN);
                            edit.remove(LAST_AUTH_VID);
                            edit.commit();
    
                            libPeppermint.logout(new PeppermintCallback() {
                                @Override
                                public void run(JSONObject jsonObject) {
                                }
                            });
    
                            // progressLogin stays set on retry, because TryHubLogin continues the
                            // same login chain and the handler is called later by that chain.
                            if (retry) {
                                TryHubLogin(null, finalHandler);
                                break;
                            }
                            
                            progressLogin = false;
    
                            C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(" + responseLogin.errno + ")", Code.FailOperation);
    
                            C2SModuleCompletionHandlerList.Run(finalHandler, null, error);
                            break;
                        }
                        // Any errno other than 0, 10 and 103 fails with the number in the message,
                        // and preferences are left untouched.
                        default:
                            progressLogin = false;
                            C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth " + responseLogin.errno + ")", Code.FailOperation);
            
                            C2SModuleCompletionHandlerList.Run(finalHandler, null, error);
                            break;
                        }
                    }
                }
            }).start();

            error = new C2SModuleError();
        } while(false);
        
        return error;
    }
    
    /**
     * Starts hub auth and routes its reply to the dispatcher, usually as type "auth". The error
     * argument is returned when the auth call fails and the argument is non-null; callers in this
     * file pass null, so a failure yields FailOperation with the result code.
     */
    private C2SModuleError TryHubLogin(C2SModuleError error, final C2SModuleCompletionHandler completionHandler) {
        int ret = libPeppermint.auth(new PeppermintCallback() {

            @Override
            public void run(JSONObject jsonObject) {
                FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
        });

        // The chain could not start, so progressLogin is cleared here; the handler is not run, and
        // the caller gets the failure only from the returned value.
        if (ret < 0) {
            progressLogin = false;
            if (error == null) {
                error = new C2SModuleError("auth(" + ret + ")", Code.FailOperation);
            }
        } else {
            error = new C2SModuleError();
        }
        
        return error;
    }
    
    /**
     * Finishes the select flow. A non-null resultError ends the chain at once with the caller's
     * arg. Otherwise the guest pair, the hub uid and token, and the chosen "select" value as
     * update_vid go to the login center. On success the auth pair replaces the guest pair as in
     * TryAuthLogin.
     */
    private void UpdateUser(C2SModuleArgument resultArg, C2SModuleError resultError, final C2SModuleCompletionHandler completionHandler) {
        if(resultError != null) {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(completionHandler, resultArg, resultError);
            return;
        }
        
        // The guest pair is read here because a select login always starts from a guest identity;
        // LoginInternal checked that it was stored.
        SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
        final String lastHubUid = preferences.getString(LAST_HUB_UID, null);
        final String lastHubSession = preferences.getString(LAST_HUB_SESSION_TOKEN, null);
        final String lastGuestVid = preferences.getString(LAST_GUEST_VID, null);
        final String lastGuestSession = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
        final JSONObject sendData = new JSONObject();

        String appid = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
        String gameid = AppInfo.getInstance().getGameId();
        String did = ActiveUser.getDID();
        
        String vid = lastGuestVid;
        String sessionkey = lastGuestSession;
        String platform = "hub";
        String uid = lastHubUid;
        String token = lastHubSession;
        // update_vid is the value chosen in the web view, which LoginInternal put into the arg
        // before calling here.
        String update_vid = resultArg.getString("select");
        
        try {
            sendData.put("appid", appid);
            sendData.put("gameid", gameid);
            sendData.put("did", did);
            sendData.put("vid", vid);
            sendData.put("sessionkey", sessionkey);
            sendData.put("platform", platform);
            sendData.put("uid", uid);
            sendData.put("token", token);
            sendData.put("update_vid", update_vid);
        } catch (JSONException e) {
            e.printStackTrace();
            progressLogin = false;
            
            C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(UpdateUser sendData JSONException)", Code.FailConvertToJsonFormat);
            
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            
            return;
        }

        // The update request blocks, so it runs on its own thread, and every outcome clears
        // progressLogin before the handler runs.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ResponseUpdateData responseUpdate = (ResponseUpdateData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Update, sendData);

                if (responseUpdate == null) {
                    progressLogin = false;
                    C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(response nothing)", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                } else {
                    SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);

                    switch (responseUpdate.errno) {
                    case 0: {
                        String recvVID = responseUpdate.vid;
                        sessionToken = responseUpdate.sessionkey;

                        // As in TryAuthLogin, the guest vid is removed from the map before the
                        // returned vid is paired with the hub uid.
                        synchronized (vid2uid) {
                            vid2uid.remove(lastGuestVid);    // guest나 auth vid가 공존하지 않도록 하기 위해 지움.
                            vid2uid.put(recvVID, lastHubUid);
                            uid2vid.put(lastHubUid, recvVID);
                        }

                        Editor edit = preferences.edit();
                        edit.remove(LAST_GUEST_VID);
                        edit.remove(LAST_GUEST_SESSION_TOKEN);
                        edit.putString(LAST_AUTH_VID, recvVID);
                        edit.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
                        edit.commit();

                        progressLogin = false;

                        weakActivity.get().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                C2SModuleArgument arg = new C2SModuleArgument();
                                arg.put("sessionToken", sessionToken);

                                delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                            }

                        });

                        C2SModuleArgument arg = new C2SModuleArgument();
                        arg.put("vid", recvVID);
                        arg.put("uid", lastHubUid);
                        arg.put("sessionToken", sessionToken);

                        C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
                        
                        break;
                    }

                    default:
                        progressLogin = false;
                        C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(auth " + responseUpdate.errno + ")", Code.FailOperation);

                        C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                        break;
                    }
                }
            }
        }).start();
    }
    
    /**
     * Reads the current vid and session first, preferring the auth pair when both its values are
     * set. It then removes all six session keys and clears sessionToken before the login-center
     * logout is sent. The request still carries the old identity, while local state is already
     * logged out even if the server call fails. The registered flag is kept.
     */
    private void TryAuthLogout(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        // auth 계정 정보가 없으면 guest 계정 정보를 사용
        SharedPreferences preferences = weakActivity.get().getPreferences(MODE_PRIVATE);
        String lastVid = preferences.getString(LAST_AUTH_VID, null);
        String lastSession = preferences.getString(LAST_AUTH_SESSION_TOKEN, null);
        if(TextUtils.isEmpty(lastVid) || TextUtils.isEmpty(lastSession)) {
            lastVid = preferences.getString(LAST_GUEST_VID, null);
            lastSession = preferences.getString(LAST_GUEST_SESSION_TOKEN, null);
        }
        
        // The local wipe comes before the network call, so a failed or unanswered logout still
        // leaves the device logged out.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(LAST_HUB_UID);
        editor.remove(LAST_HUB_SESSION_TOKEN);
        editor.remove(LAST_AUTH_VID);
        editor.remove(LAST_AUTH_SESSION_TOKEN);
        editor.remove(LAST_GUEST_VID);
        editor.remove(LAST_GUEST_SESSION_TOKEN);
        editor.commit();
        // With the token cleared, SessionInternal returns NeedLogin until a new login succeeds.
        sessionToken = null;
        
        final JSONObject sendData = new JSONObject();
        try {
            sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
            sendData.put("gameid", AppInfo.getInstance().getGameId());
            sendData.put("did", ActiveUser.getDID());
            sendData.put("vid", lastVid);
            sendData.put("sessionkey", lastSession);
        } catch (JSONException e) {
            e.printStackTrace();
            C2SModuleError error = new C2SModuleError("logincenter logout error(logout sendData JSONException)", Code.FailConvertToJsonFormat);
            C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
            
            return;
        }
        
        // The logout request blocks, so it runs on its own thread. The handler gets the caller's
        // arg back on every outcome, with or without an error.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ResponseLogoutData responseLogout = (ResponseLogoutData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Logout, sendData);
                if (responseLogout == null) {
                    C2SModuleError error = new C2SModuleError("logincenter logout error(response nothing)", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                } else {
                    // Only errno 0 counts as success; other values report the reply's error text.
                    switch(responseLogout.errno) {
                    case 0:
                        C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
                        break;
                    default:
                        C2SModuleError error = new C2SModuleError("logincenter logout error(response " + responseLogout.error + ")", Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
                        break;
                    }
                }
            }
        
        }).start();
    }

    /**
     * The lifecycle hooks here do nothing; only the activity result is forwarded to the hub
     * client.
     */
    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onPauseInternal() {
    }

    /**
     * Results of activities the hub client launched are passed straight to it, for use by hub
     * flows that open another activity.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        libPeppermint.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStartInternal() {
    }

    @Override
    public void onStopInternal() {
    }

    @Override
    public void onRestartInternal() {
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
    }

    @Override
    public void onDestroyInternal() {
    }

    /**
     * Carries the original post arg and completion handler through the image upload, so the
     * dispatcher's upload branch can rebuild the post. Both fields are typed Object and cast back
     * there.
     */
    private class C2SModuleSnsImageUploadParameter {
        public Object arg;
        public Object completionHandler;
    }

}
