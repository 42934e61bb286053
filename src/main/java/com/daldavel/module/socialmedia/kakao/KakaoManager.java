/*
 * Connects an Android activity to the Kakao SDK for login, logout, unregister, profile and friend
 * queries, message sending and story posting, and turns every SDK reply into one shared result
 * format. Each SDK request is started on the UI thread with a response handler. The handler calls
 * sendCallback, which normalises the status code, updates the login flags and passes a result to
 * resultPostSocialMedia. A single static Kakao client is built once by createKakao and is loaded
 * with tokens that are stored encrypted in a property file. A Hashtable of profile-image bytes
 * keyed by URL is kept in memory and saved to a private file so that images are not downloaded
 * again. Story posting finishes in onActivityResumed, which reads the static postCallback to build
 * the final POSTSTORY result.
 */
package com.daldavel.module.socialmedia.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;

import com.daldavel.module.crypt.Crypt;
import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.ImageFromUrlListner;
import com.daldavel.module.socialmedia.SocialMediaCallback;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoManager extends DefaultMedia {
    /**
     * Static, so every KakaoManager in the process shares one client; getKakao and the token
     * listener use this same reference.
     */
    private static Kakao kakao = null;

    /**
     * Shared handler for the login flow. Whether a reply comes from login, localUser or
     * onActivityResult, it is reported as LOGIN.
     */
    private KakaoResponseHandler mRegisterListener;

    /**
     * Set from outside through setPostCallback and read once in onActivityResumed to build the
     * POSTSTORY result, then reset to null there or in the story error handler.
     */
    private static SocialMediaCallback.PostCallback postCallback = null;

    /**
     * Raw initialize arguments kept so login() can rebuild the client if it is still null; the
     * redirect is stored before the default scheme is filled in.
     */
    private String clientId = null;
    private String clientSecret = null;
    private String redirectUrl = null;

    /**
     * Chooses the branch in sendMessages: plain text with per-OS meta info, or a template link
     * message.
     */
    private static enum SendMessageType {
        SENDMESSAGE, SENDLINKMESSAGE
    }

    /**
     * Image bytes keyed by profile URL, filled by downloads and replaced wholesale when loaded
     * from disk. Being a Hashtable, it rejects null keys and null values.
     */
    private Map<String, byte[]> imgMap = new Hashtable<String, byte[]>();
    /**
     * Private app file that holds the serialised imgMap between runs; clearRegistration deletes
     * it.
     */
    private final String fileName = "imgMap.dat";

    /**
     * Last known login result, changed only inside sendCallback; ONRESUME and ONACTIVITYRESULT
     * report LOGIN only when the new result differs from it.
     */
    private volatile boolean isLogin = false;
    /**
     * True from login() until a LOGIN reply arrives; while it is set, onActivityResult forwards
     * results to the SDK.
     */
    private boolean isRequestLoging = false;
    /**
     * Guards the background image prefetch in setFriendsMapFromJson; set when a successful friends
     * reply starts the prefetch.
     */
    private volatile boolean isFastLoadingLOCK = false;
    /**
     * Stops overlapping friends() requests; cleared in every FRIENDS path of sendCallback after
     * the result is posted.
     */
    private volatile boolean friendsThreadLOCK = false;
    /**
     * Set while the story activity is open, so the next onActivityResumed posts exactly one
     * POSTSTORY result and then clears it.
     */
    private boolean isPosting = false;

    /**
     * Builds the shared login handler; the SDK client itself is not created until initialize or
     * login.
     */
    public KakaoManager(final Activity activity, String logTag) {
        super(activity, logTag);

        SDKVersion = "1.2.5c";

        // When the constructor runs on the UI thread, runOnUiThread runs this block at once. From
        // any other thread it is queued, and mRegisterListener stays null until the UI thread
        // reaches it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mRegisterListener = new KakaoResponseHandler(activity) {
                    protected void onComplete(int httpStatus, int kakaoStatus,
                            JSONObject result) {
                        sendCallback(SocialMediaListnerType.LOGIN, true,
                                httpStatus, kakaoStatus, result);
                    }

                    protected void onError(int httpStatus, int kakaoStatus,
                            JSONObject result) {
                        sendCallback(SocialMediaListnerType.LOGIN, false,
                                httpStatus, kakaoStatus, result);
                    }
                };
            }
        });
    }

    /**
     * Exposes the shared client, which is null until createKakao succeeds.
     */
    public static Kakao getKakao() {
        return kakao;
    }

    /**
     * Stores the credentials, builds the client and restores saved tokens. It returns true only
     * when a client exists and holds tokens, which means a stored session is available without a
     * new login.
     */
    @Override
    protected boolean initialize(String _clientId, String _clientSecret,
            String _redirectUrl) {
        LogI("kakaoInitialize");

        clientId = _clientId;
        clientSecret = _clientSecret;
        redirectUrl = _redirectUrl;

        if (TextUtils.isEmpty(_redirectUrl))
            _redirectUrl = "kakao" + _clientId + "://exec";

        LogI("ClientID : " + _clientId + ", Url : " + _redirectUrl);

        // createKakao reports failure only by leaving kakao null, so the null check below is the
        // only way to detect it.
        createKakao(activity, _clientId, _clientSecret, _redirectUrl);
        if (kakao == null)
            return false;

        // Must come after createKakao so the stored tokens are in the client before hasTokens is
        // asked.
        setToken();

        // With tokens present, the image cache is restored from disk. The return value only says
        // whether a client was made and tokens exist; a failed cache load does not change it.
        if (kakao.hasTokens()) {
            @SuppressWarnings("unused")
            boolean isComplete = loadingFriendsData();

            return true;
        } else
            return false;
    }

    /**
     * Builds the static client only when none exists yet; once one exists, later calls return at
     * once and keep the first client with its id, secret and URL. A constructor exception is
     * logged and leaves kakao null.
     */
    private static void createKakao(final Activity activity, final String id,
            final String secret, final String url) {
        LogI("createKakao");

        if (kakao == null) {
            try {
                kakao = new Kakao(activity, id, secret, url);
            } catch (Exception e) {
                e.printStackTrace();
                LogI("createKakao : " + e.toString());
                return;
            }

            // Applied only when the client is first made, because the whole block is skipped once
            // kakao is set.
            kakao.setLogLevel(Kakao.LogLevel.Release);

            // Runs whenever the SDK issues new tokens. It saves the client id and both tokens to
            // the property file, then hands the tokens back to the client, so the file and the
            // client hold the same pair.
            Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
                public void onSetTokens(String access_token,
                        String refresh_token) {
                    LogI("onSetTokens");

                    PropertyUtil propertyUtil = PropertyUtil
                            .getInstance(activity);
                    propertyUtil.loadProperty();
                    propertyUtil.setProperty("clientId", id);

                    // Tokens are saved only as a pair; if either one is empty, both stored values
                    // are blanked, and setToken will then give the client nulls on the next start.
                    if (!TextUtils.isEmpty(access_token)
                            && !TextUtils.isEmpty(refresh_token)) {
                        // Each token is encrypted with the device ANDROID_ID bytes as key and
                        // stored as hex; setToken and getAccessToken reverse this with the same
                        // key, so the stored values only decrypt on the same device.
                        propertyUtil
                                .setProperty(
                                        "accessToken",
                                        Crypt.byteArrayToHex(Crypt
                                                .Encrypt(
                                                        Crypt.str2byt(access_token),
                                                        Settings.Secure
                                                                .getString(
                                                                        activity.getContentResolver(),
                                                                        Settings.Secure.ANDROID_ID)
                                                                .getBytes())));
                        propertyUtil
                                .setProperty(
                                        "refreshToken",
                                        Crypt.byteArrayToHex(Crypt
                                                .Encrypt(
                                                        Crypt.str2byt(refresh_token),
                                                        Settings.Secure
                                                                .getString(
                                                                        activity.getContentResolver(),
                                                                        Settings.Secure.ANDROID_ID)
                                                                .getBytes())));
                    } else {
                        // Empty strings mark "no token"; readers test them with TextUtils.isEmpty
                        // and turn them into null.
                        propertyUtil.setProperty("accessToken", "");
                        propertyUtil
                                .setProperty("refreshToken", "");
                    }

                    // Writes the file after both tokens are set, so a reader never sees a new
                    // client id with old token values from this listener.
                    propertyUtil.storeProperty(null);

                    // Passes the original plain-text tokens, not the encrypted form, to the
                    // client.
                    kakao.setTokens(access_token, refresh_token);
                }
            };

            kakao.setTokenListener(tokenListener);
        }
    }

    /**
     * Loads the encrypted tokens from the property file, decrypts them with the ANDROID_ID key and
     * installs them in the client. Callers must ensure kakao is non-null first.
     */
    private void setToken() {
        propertyUtil = PropertyUtil.getInstance(activity);
        propertyUtil.loadProperty();

        String Encrypt_accessToken = propertyUtil
                .getProperty("accessToken");
        String Encrypt_refreshToken = propertyUtil
                .getProperty("refreshToken");

        LogI("Encrypt accessToken : "
                + ((TextUtils.isEmpty(Encrypt_accessToken)) ? null
                        : Encrypt_accessToken));
        LogI("Encrypt refreshToken : "
                + ((TextUtils.isEmpty(Encrypt_accessToken)) ? null
                        : Encrypt_refreshToken));

        // An empty stored value becomes null rather than being decrypted, so a blanked
        // registration leaves the client with no tokens and hasTokens can report false.
        kakao.setTokens(((TextUtils.isEmpty(Encrypt_accessToken)) ? null : Crypt
                .byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_accessToken),
                        Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID).getBytes()))),

        (!TextUtils.isEmpty(Encrypt_refreshToken)) ? Crypt
                .byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_refreshToken),
                        Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID).getBytes())) : null);
    }

    /**
     * Starts the login flow. With tokens already in the client it only fetches the local user to
     * check the session; otherwise it opens the SDK login. Both replies go to mRegisterListener
     * and come back as LOGIN.
     */
    @Override
    protected void login() {
        LogI("kakaoLogin");

        // Set before any request so that the activity result from the SDK login screen is
        // forwarded in onActivityResult.
        isRequestLoging = true;

        // The client can still be missing if initialize was never called or failed; one rebuild is
        // tried using the stored credentials.
        if (kakao == null) {
            LogI("kakao is null");

            createKakao(activity, clientId, clientSecret, redirectUrl);
            if (kakao == null) {
                // Status -500 with null JSON is the failure code here; sendCallback keeps it
                // because it is negative.
                sendCallback(SocialMediaListnerType.LOGIN, false, 0, -500, null);
                return;
            }

            // A freshly built client has no tokens until the property file is read, so this must
            // run before hasTokens below.
            setToken();
        }

        // A localUser call with stored tokens checks whether the session is still valid without
        // showing a login screen.
        if (kakao.hasTokens()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.localUser(mRegisterListener);
                }
            });
        } else {
            LogI("call Login");

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.login(activity, mRegisterListener);
                }
            });
        }
    }

    /**
     * Clears the stored registration and image cache first, then asks the server to log out. The
     * local state is wiped even if the client is missing or the server call fails.
     */
    @Override
    protected void logout() {
        LogI("kakaoLogout");

        // Wiping locally first means a later initialize will not find tokens, whatever the server
        // answers.
        clearRegistration();

        if (kakao == null) {
            LogI("kakao is null");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.logout(new KakaoResponseHandler(activity) {
                        protected void onComplete(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            sendCallback(SocialMediaListnerType.LOGOUT, true,
                                    httpStatus, kakaoStatus, result);
                        }

                        protected void onError(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            // On a failed server logout the tokens are also cleared from the
                            // client, so it matches the already-blanked property file.
                            kakao.setTokens(null, null);

                            sendCallback(SocialMediaListnerType.LOGOUT, false,
                                    httpStatus, kakaoStatus, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Same order as logout: local registration and image cache are wiped first, then the SDK
     * unregister request is sent.
     */
    @Override
    protected void unregister() {
        LogI("kakaoUnregister");

        clearRegistration();

        if (kakao == null) {
            LogI("kakao is null");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.unregister(new KakaoResponseHandler(activity) {
                        protected void onComplete(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            sendCallback(SocialMediaListnerType.UNREGISTER,
                                    true, httpStatus, kakaoStatus, result);
                        }

                        protected void onError(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            // As in logout, a failed request still leaves the client without
                            // tokens.
                            kakao.setTokens(null, null);

                            sendCallback(SocialMediaListnerType.UNREGISTER,
                                    false, httpStatus, kakaoStatus, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the current user's profile; the reply is turned into a User object by the LOCALUSER
     * branch of sendCallback.
     */
    @Override
    protected void localUser() {
        LogI("kakaoLocalUser");

        if (kakao == null) {
            LogI("kakao is null");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.localUser(new KakaoResponseHandler(activity) {
                        protected void onComplete(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            sendCallback(SocialMediaListnerType.LOCALUSER, true,
                                    httpStatus, kakaoStatus, result);
                        }

                        protected void onError(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            sendCallback(SocialMediaListnerType.LOCALUSER,
                                    false, httpStatus, kakaoStatus, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Requests the friend list; only one request may be in flight, and overlapping calls are
     * dropped with a log line and get no callback.
     */
    @Override
    protected void friends() {
        LogI("kakaoFriends");

        // The lock is checked before the client, so a missing client does not set the lock.
        if (friendsThreadLOCK) {
            LogI("kakaoFriends is running");
        } else if (kakao == null) {
            LogI("kakao is null");
        } else {
            // Set before posting to the UI thread so that a second call made in the meantime is
            // rejected.
            friendsThreadLOCK = true;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.friends(new KakaoResponseHandler(activity) {
                        protected void onComplete(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            sendCallback(SocialMediaListnerType.FRIENDS, true,
                                    httpStatus, kakaoStatus, result);
                        }

                        protected void onError(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            sendCallback(SocialMediaListnerType.FRIENDS, false,
                                    httpStatus, kakaoStatus, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends plain text without an image; the image arguments of sendMessages are left empty.
     */
    @Override
    protected void sendMessage(String user_id, String msg, String executeUrl) {
        LogI("kakaoSendMessage");

        sendMessages(SendMessageType.SENDMESSAGE, user_id, msg, null, null, 0,
                0, 0, null, executeUrl);
    }

    /**
     * Sends a template link message; msg is expected to be empty or a JSON object whose fields
     * become template values.
     */
    @Override
    protected void sendLinkMessage(String user_id, String msg, Bitmap image,
            byte[] imageData, int imageDataSize, int width, int height,
            String templateId, String executeUrl) {
        LogI("kakaoSendLinkMessage");

        sendMessages(SendMessageType.SENDLINKMESSAGE, user_id, msg, image,
                imageData, imageDataSize, width, height, templateId, executeUrl);
    }

    /**
     * Shared sender for both message kinds. It fills a null executeUrl with "", prefers raw pixel
     * data over a Bitmap, builds the meta info for the chosen kind and posts the SDK call on the
     * UI thread.
     */
    private void sendMessages(final SendMessageType messageType,
            final String user_id, final String msg, Bitmap image,
            byte[] imageData, int imageDataSize, int width, int height,
            final String templateId, String executeUrl) {
        LogI("sendMessages : " + messageType.name());

        if (kakao == null) {
            LogI("kakao is null");
        } else {
            // Both the per-OS meta maps and the link meta info carry this value, so null never
            // reaches the SDK.
            final String fixedexecuteUrl = (executeUrl == null) ? "" : executeUrl;

            LogI("user_id : " + user_id + ", msg : " + msg + ", url : "
                    + fixedexecuteUrl + ", templateId : " + templateId);

            // Raw RGBA data takes priority over the passed Bitmap; if the data is empty or a size
            // is not positive, byteArrayToBitmap returns null and the Bitmap is dropped too.
            if (imageData != null) {
                image = byteArrayToBitmap(imageData, width, height);
            }

            final Bitmap fixed_image = image;

            // The converted image is used only by SENDLINKMESSAGE; SENDMESSAGE ignores it.
            switch (messageType) {
            case SENDMESSAGE:
                // Two entries that differ only in "os", so the same execute URL is sent for
                // Android and iOS phones.
                final ArrayList<Map<String, String>> mMetaInfo = new ArrayList<Map<String, String>>();

                Map<String, String> metaInfoAndroid = new HashMap<String, String>();
                metaInfoAndroid.put("os", "android");
                metaInfoAndroid.put("devicetype", "phone");
                metaInfoAndroid.put("executeurl", fixedexecuteUrl);
                mMetaInfo.add(metaInfoAndroid);

                Map<String, String> metaInfoIos = new HashMap<String, String>();
                metaInfoIos.put("os", "ios");
                metaInfoIos.put("devicetype", "phone");
                metaInfoIos.put("executeurl", fixedexecuteUrl);
                mMetaInfo.add(metaInfoIos);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        kakao.sendMessage(activity, new KakaoResponseHandler(
                                activity) {
                            protected void onComplete(int httpStatus,
                                    int kakaoStatus, JSONObject result) {
                                sendCallback(SocialMediaListnerType.SENDMESSAGE,
                                        true, httpStatus, kakaoStatus, result);
                            }

                            protected void onError(int httpStatus,
                                    int kakaoStatus, JSONObject result) {
                                sendCallback(SocialMediaListnerType.SENDMESSAGE,
                                        false, httpStatus, kakaoStatus, result);
                            }
                        }, user_id, false, msg, mMetaInfo);
                    }
                });

                break;

            case SENDLINKMESSAGE:
                final HashMap<String, Object> linkMessageMetaInfo = new HashMap<String, Object>();

                // An empty or null msg is put in as-is under "message" and no JSON parsing is
                // tried.
                if (TextUtils.isEmpty(msg)) {
                    linkMessageMetaInfo.put("message", msg);
                } else {
                    JSONObject jsonMsg = null;
                    Iterator<?> keys = null;

                    try {
                        // A msg that is not a JSON object ends the call here with a -99997
                        // SENDLINKMESSAGE failure, and nothing is sent.
                        jsonMsg = new JSONObject(msg);
                        keys = jsonMsg.keys();

                    } catch (Exception e) {
                        LogI("convert json exception : " + e.toString());

                        JSONObject resulErrorMessage = new JSONObject();

                        try {
                            resulErrorMessage
                                    .put("status", -99997);
                            resulErrorMessage.put("message",
                                    "Json Message Error.");
                        } catch (JSONException ex) {
                            e.printStackTrace();
                        }

                        // The -99997 status is put into the JSON as well, so sendCallback reads
                        // the same code back from the "status" field.
                        sendCallback(SocialMediaListnerType.SENDLINKMESSAGE,
                                false, -99997, -99997, resulErrorMessage);
                        return;
                    }

                    // Every top-level field is copied as a string using optString, so nested
                    // objects or numbers arrive in their text form.
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        String value = jsonMsg.optString(key);
                        LogI("key : " + key + ", value : " + value);

                        linkMessageMetaInfo.put(key, value);
                    }
                }

                // Added after the msg fields, so an "executeurl" key inside msg is overwritten;
                // for example, {"title":"hi","executeurl":"x"} is sent with title "hi" and the
                // method's URL.
                linkMessageMetaInfo.put("executeurl", fixedexecuteUrl);

                // The Bitmap object itself goes into the map, so the map mixes String and Bitmap
                // values.
                if (fixed_image != null) {
                    linkMessageMetaInfo.put("image", fixed_image);
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        KakaoResponseHandler kakaoResponseHandler = new KakaoResponseHandler(
                                activity) {
                            public void onComplete(int httpStatus,
                                    int kakaoStatus, JSONObject result) {
                                sendCallback(
                                        SocialMediaListnerType.SENDLINKMESSAGE,
                                        true, httpStatus, kakaoStatus, result);
                            }

                            public void onError(int httpStatus,
                                    int kakaoStatus, JSONObject result) {
                                sendCallback(
                                        SocialMediaListnerType.SENDLINKMESSAGE,
                                        false, httpStatus, kakaoStatus, result);
                            }
                        };

                        // The image decides the SDK call: with an image, sendLinkMessage is used;
                        // without one, sendInviteLinkMessage is used. Both share the same handler
                        // and template id.
                        if (fixed_image != null) {
                            LogI("request sendLinkMessage");

                            kakao.sendLinkMessage(activity,
                                    kakaoResponseHandler, user_id, templateId,
                                    linkMessageMetaInfo);
                        } else {
                            LogI("request sendInviteLinkMessage");

                            kakao.sendInviteLinkMessage(activity,
                                    kakaoResponseHandler, user_id, templateId,
                                    linkMessageMetaInfo);
                        }
                    }
                });

                break;

            default:
                break;
            }
        }
    }

    /**
     * Kept only to satisfy the base class; it logs and sends no callback.
     */
    @Override
    @Deprecated
    protected void sendPaymentInfo(String ProductId, float Price,
            String Currency) {
        LogI("sendPaymentInfo");
    }

    @Override
    @Deprecated
    protected void checkBanner() {
        LogI("checkBanner");
    }

    @Override
    @Deprecated
    protected boolean clickBanner(String url) {
        LogI("clickBanner");

        return false;
    }

    /**
     * No guest login here; the call does nothing and sends no callback.
     */
    @Override
    protected void guestLogin() {
    }

    @Override
    protected void oldUser() {
    }

    /**
     * Opens the SDK story activity with an image and message. The result is not delivered here but
     * by onActivityResumed, or at once by the handler on error.
     */
    @Override
    protected void postStory(Bitmap bitmapPostImg, byte[] bytePostImg,
            int width, int height, String _msg) {
        LogI("kakaoPostStory");

        // postMsg is a shared field and not a parameter of the SDK call below, so it has to be set
        // before the activity starts.
        postMsg = convertUTF8(_msg);
        LogI("postMsg : " + postMsg);

        Bitmap postBitmap = null;

        // Pixel bytes take priority over the Bitmap; only when no bytes are given is bitmapPostImg
        // used.
        if (bytePostImg != null) {
            postBitmap = byteArrayToBitmap(bytePostImg, width, height);
        } else {
            postBitmap = bitmapPostImg;
        }

        if (bitmapPostImg == null) {
            LogI("bitmapPostImg is null. now, bytePostImg process");
        }

        // No image means no activity is opened; a -99998 failure is reported immediately, and
        // isPosting stays false so onActivityResumed adds nothing.
        if (postBitmap == null) {
            LogI("postBitmap is null");

            JSONObject resulErrorMessage = new JSONObject();

            try {
                resulErrorMessage.put("status", -99998);
                resulErrorMessage.put("message", "Image is nothing.");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendCallback(SocialMediaListnerType.POSTSTORY, false,
                    -99998, -99998, resulErrorMessage);
        } else {
            // Set before the activity starts, so the resume that follows its closing reports the
            // outcome.
            isPosting = true;
            final Bitmap bitmap = postBitmap;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.startPostStoryActivity(
                            new KakaoResponseHandler(activity) {
                                // On error the posting state and any pending postCallback are
                                // cleared first, so the next resume does not report a second
                                // POSTSTORY result.
                                protected void onError(int httpStatus,
                                        int kakaoStatus, JSONObject result) {
                                    isPosting = false;
                                    postCallback = null;

                                    sendCallback(SocialMediaListnerType.POSTSTORY,
                                            false, httpStatus, kakaoStatus,
                                            result);
                                }

                                // Success here only means the activity opened; isPosting stays
                                // true so onActivityResumed produces the final result.
                                protected void onComplete(int httpStatus,
                                        int kakaoStatus, JSONObject result) {
                                    isPosting = true;
                                }
                            }, activity, ThirdPartyPostStoryActivity.class,
                            bitmap);
                }
            });
        }
    }

    /**
     * Reads the access token fresh from the property file on each call, so it reflects the latest
     * onSetTokens or clearRegistration rather than the client's copy.
     */
    @Override
    protected String getAccessToken() {
        LogI("getAccessToken");

        propertyUtil = PropertyUtil.getInstance(activity);
        propertyUtil.loadProperty();

        String Encrypt_accessToken = propertyUtil
                .getProperty("accessToken");

        LogI("Encrypt_accessToken : " + Encrypt_accessToken);
        LogI("Decrypt_accessToken : "
                + ((TextUtils.isEmpty(Encrypt_accessToken)) ? null : "****"));

        // Returns null when no token is stored; otherwise it decrypts the hex value with the
        // ANDROID_ID key, as written by the token listener.
        return (!TextUtils.isEmpty(Encrypt_accessToken)) ? Crypt
                .byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_accessToken),
                        Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID).getBytes()))
                : null;
    }

    @Override
    @Deprecated
    protected boolean canGiveItem() {
        LogI("canGiveItem");

        return false;
    }

    /**
     * Returns a user image through resultPostImageFromUrl on a new thread, using cached bytes when
     * the URL is already in imgMap and otherwise downloading and caching them.
     */
    @Override
    protected void getUserImgFromUrl(final int imgType, final String imgSender, final String url,
            final int cbRef, final ImageFromUrlListner listner, final int width, final int height) {
        LogI("getUserImgFromUrl");
        LogI("imgType : " + imgType);
        LogI("url : " + url);
        LogI("width : " + width);
        LogI("height : " + height);

        // The cache is read on the calling thread; Hashtable.get throws NullPointerException for a
        // null url before any thread starts.
        final byte[] originalData = imgMap.get(url);

        // Downloads run off the caller's thread, so a cache miss does not block it; the result is
        // always posted from this thread.
        Thread thread = new Thread() {
            public void run() {
                if (originalData != null) {
                    resultPostImageFromUrl(imgType, imgSender, originalData, cbRef, listner, width, height);
                } else {
                    LogI("imgData is null");
                    try {
                        byte[] newImgData = getByteFromUrl(url);

                        // The result is posted before caching, and it is posted even when the
                        // download returned null, so the listener always gets exactly one answer.
                        resultPostImageFromUrl(imgType, imgSender, newImgData, cbRef, listner, width, height);

                        // Only non-null data is stored, since Hashtable rejects null values.
                        if (newImgData != null) {
                            imgMap.put(url, newImgData);

                            // The whole map is written again after every new image, so the saved
                            // file follows the in-memory cache.
                            savingFriendsData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Any failure in the download or save still produces one answer with null
                        // data; if the failure was in the save, an earlier result was already
                        // posted.
                        resultPostImageFromUrl(imgType, imgSender, null, cbRef, listner, width, height);
                    }

                }
            }
        };
        thread.start();
    }

    @Override
    protected void uninitialize() {
        LogI("uninitialize");
    }

    /**
     * Builds an ARGB_8888 Bitmap from packed 4-byte RGBA pixels in row order. It returns null for
     * null or empty data or for a width or height that is not positive.
     */
    private Bitmap byteArrayToBitmap(byte[] byteBitmapData,
            int width, int height) {
        LogI("byteArrayToBitmap");

        Bitmap bmp = null;

        // The data must hold at least width*height*4 bytes; otherwise getInt throws
        // IndexOutOfBoundsException.
        if (byteBitmapData != null && byteBitmapData.length > 0) {
            if (width > 0 && height > 0) {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                ByteBuffer rgbaBuffer = ByteBuffer.wrap(byteBitmapData);
                rgbaBuffer.order(ByteOrder.BIG_ENDIAN);
                // One int per pixel in Android's ARGB layout, filled from the buffer with absolute
                // reads, so the buffer position never moves.
                int[] pixels = new int[width * height];

                // RGBA -> ARGB
                for (int i = 0; i < pixels.length; i++) {
                    // The big-endian read gives R<<24|G<<16|B<<8|A. The left shift moves A to the
                    // top byte and the unsigned right shift moves RGB down, so bytes 11 22 33 44
                    // become 0x44112233.
                    pixels[i] = (rgbaBuffer.getInt(i * 4) << 24)
                            | (rgbaBuffer.getInt(i * 4) >>> 8);
                }

                // A stride equal to width means the rows are packed with no padding.
                bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        }

        return bmp;
    }

    /**
     * Static, so the post-story activity can set the outcome without an instance; it stays set
     * until onActivityResumed or the story error handler clears it.
     */
    public static void setPostCallback(SocialMediaCallback.PostCallback _postCallback) {
        postCallback = _postCallback;
    }

    /**
     * Blanks the stored client id and both tokens in the property file and drops the image cache
     * with its file. It does not touch the tokens held by the client; callers that need that clear
     * them separately.
     */
    private void clearRegistration() {
        LogI("clearRegistration");

        propertyUtil = PropertyUtil.getInstance(activity);
        propertyUtil.loadProperty();
        propertyUtil.setProperty("clientId", "");
        propertyUtil.setProperty("accessToken", "");
        propertyUtil.setProperty("refreshToken", "");
        propertyUtil.storeProperty(null);

        // The log shows false when the file was absent, because deleteFile returns false in that
        // case.
        LogI("deleteFriendsData : " + deleteFriendsData());
    }

    /**
     * Encodes to UTF-8 and decodes again, which gives an equal string for well-formed text. A null
     * input throws inside the try and is returned unchanged as null.
     */
    private String convertUTF8(String _msg) {
        String convertUtf8 = _msg;

        try {
            // String.getBytes replaces unpaired surrogates with '?', so malformed text may come
            // back with question marks.
            convertUtf8 = new String(_msg.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            LogI("convertUTF8 : " + e.toString());
        }

        return convertUtf8;
    }

    /**
     * Single sink for every SDK reply. It clears the registration on status -400, derives a
     * failure status and message from the JSON, updates the login flags, and posts the result for
     * the listener type, parsing users and friends on background threads.
     */
    private void sendCallback(SocialMediaListnerType listnerType,
            boolean isSuccess, int httpStatus, int _kakaoStatus, final JSONObject json) {
        int kakaoStatus = _kakaoStatus;

        LogI("sendCallback : " + listnerType + ", isSuccess : " + isSuccess
                + ", json : " + ((json != null) ? json.toString() : null));
        LogI("sendCallback httpStatus : " + httpStatus + ", kakaoStatus : "
                + kakaoStatus);

        // Checked on the incoming status before any rewriting and for both success and failure, so
        // a -400 always wipes the stored registration and the client's tokens.
        if (kakaoStatus == -400) {
            clearRegistration();

            if (kakao != null) {
                kakao.setTokens(null, null);
            }
        }

        String message = "";

        // On failure the status in the JSON replaces the SDK one; for example, {"status":"-99997"}
        // gives -99997, while a missing or non-numeric status gives -500.
        if (!isSuccess) {
            if (json != null) {
                message = ((json.optString("message") != null) ?
                        json.optString("message") : "");

                try {
                    // optString returns "" for a missing key, so an absent status falls into the
                    // -500 branch and does not throw.
                    if (TextUtils.isEmpty(json.optString("status")))
                        kakaoStatus = -500;
                    else
                        kakaoStatus = Integer.valueOf(json
                                .optString("status"));
                } catch (Exception e) {
                    LogI(e.toString());

                    kakaoStatus = -500;
                }

                LogI("Error Message : " + message);
            } else {
                // Without JSON, a non-negative failure code becomes -500, while codes already
                // negative such as -500 or -400 are kept.
                if (kakaoStatus >= 0)
                    kakaoStatus = -500;
            }
        }

        // Copied into a final local so the background threads below can read it.
        final int inKakaoStatus = kakaoStatus;

        switch (listnerType) {
        // Clears isRequestLoging so onActivityResult stops forwarding, and attaches the stored
        // access token to the result whether or not login succeeded.
        case LOGIN:
            isLogin = isSuccess;
            isRequestLoging = false;

            resultPostSocialMedia(SocialMediaListnerType.LOGIN, inKakaoStatus,
                    message, json, null, getAccessToken());
            break;

        case LOGOUT:
            isLogin = false;

            resultPostSocialMedia(SocialMediaListnerType.LOGOUT, inKakaoStatus,
                    message, json, null, null);
            break;

        case UNREGISTER:
            isLogin = false;

            resultPostSocialMedia(SocialMediaListnerType.UNREGISTER,
                    inKakaoStatus, message, json, null, null);
            break;

        // On success the profile fields are read on a new thread; if reading throws, for example
        // when json is null, the result is -500 "Receive Data Error".
        case LOCALUSER:
            if (!isSuccess) {
                resultPostSocialMedia(SocialMediaListnerType.LOCALUSER,
                        inKakaoStatus, message, json, null, null);
            } else {
                // The status passed on success is the one from the SDK, because the failure
                // rewrite above is skipped.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            SocialMediaCallback.User localUser = new SocialMediaCallback.User();
                            localUser.user_id = json.optString("user_id");

                            localUser.hashed_talk_user_id = json
                                    .optString("hashed_talk_user_id");
                            localUser.nickname = convertUTF8(json
                                    .optString("nickname"));
                            localUser.profile_image_url = json
                                    .optString("profile_image_url");
                            localUser.message_blocked = json
                                    .optBoolean("message_blocked");

                            resultPostSocialMedia(
                                    SocialMediaListnerType.LOCALUSER,
                                    inKakaoStatus, (json != null) ? json
                                            .optString("message") : "", json,
                                    localUser, null);
                        } catch (Exception e) {
                            e.printStackTrace();

                            resultPostSocialMedia(
                                    SocialMediaListnerType.LOCALUSER,
                                    -500,
                                    "Receive Data Error", json, null, null);
                        }
                    }
                };

                thread.start();
            }
            break;

        // The friends lock is released on each path here: right after the failure result, or
        // inside the parser thread after its success or error result.
        case FRIENDS:
            if (!isSuccess) {
                resultPostSocialMedia(SocialMediaListnerType.FRIENDS,
                        inKakaoStatus, message, json, null, null);

                friendsThreadLOCK = false;
            } else {
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            JSONArray appFriendArray = json
                                    .optJSONArray("app_friends_info");
                            JSONArray friendArray = json
                                    .optJSONArray("friends_info");
                            // getInt throws when friends_count is missing, which sends the whole
                            // reply to the -500 error result.
                            int allFiendsCount = json.getInt("friends_count");
                            int appFriendsCount = appFriendArray.length();
                            int friendsCount = friendArray.length();

                            LogI("allFiendsCount : " + allFiendsCount
                                    + ", appFriendsCount : " + appFriendsCount
                                    + ", friendsCount : " + friendsCount);

                            // The array is sized from friends_count. App friends fill it first and
                            // then other friends, so slots left past both lists stay null, and
                            // more entries than that count throw, which is reported as -500.
                            SocialMediaCallback.User[] friendsUser = new SocialMediaCallback.User[allFiendsCount];
                            int sequence = 0;

                            // App friends are marked appFriend=true and non-app friends false;
                            // both loops advance the same sequence index.
                            for (int i = 0; i < appFriendsCount; i++) {
                                friendsUser[sequence] = new SocialMediaCallback.User();
                                friendsUser[sequence].appFriend = true;
                                friendsUser[sequence].user_id = appFriendArray
                                        .optJSONObject(i).optString("user_id");
                                friendsUser[sequence].hashed_talk_user_id = appFriendArray
                                        .optJSONObject(i).optString(
                                                "hashed_talk_user_id");
                                friendsUser[sequence].nickname = convertUTF8(appFriendArray
                                        .optJSONObject(i).optString(
                                                "nickname"));
                                friendsUser[sequence].friend_nickname = convertUTF8(appFriendArray
                                        .optJSONObject(i).optString(
                                                "friend_nickname"));
                                friendsUser[sequence].profile_image_url = appFriendArray
                                        .optJSONObject(i).optString(
                                                "profile_image_url");
                                friendsUser[sequence].message_blocked = appFriendArray
                                        .optJSONObject(i).optBoolean(
                                                "message_blocked");

                                sequence++;
                            }

                            // A missing friends_info array makes friendArray null; the length call
                            // above then throws before either loop runs.
                            for (int y = 0; y < friendsCount; y++) {
                                friendsUser[sequence] = new SocialMediaCallback.User();
                                friendsUser[sequence].appFriend = false;
                                friendsUser[sequence].user_id = friendArray
                                        .optJSONObject(y).optString("user_id");
                                friendsUser[sequence].hashed_talk_user_id = friendArray
                                        .optJSONObject(y).optString(
                                                "hashed_talk_user_id");
                                friendsUser[sequence].nickname = convertUTF8(friendArray
                                        .optJSONObject(y).optString(
                                                "nickname"));
                                friendsUser[sequence].friend_nickname = convertUTF8(friendArray
                                        .optJSONObject(y).optString(
                                                "friend_nickname"));
                                friendsUser[sequence].profile_image_url = friendArray
                                        .optJSONObject(y).optString(
                                                "profile_image_url");
                                friendsUser[sequence].message_blocked = friendArray
                                        .optJSONObject(y).optBoolean(
                                                "message_blocked");

                                sequence++;
                            }

                            // Posted before the lock is released, so a new friends() call cannot
                            // start before this result has gone out.
                            resultPostSocialMedia(
                                    SocialMediaListnerType.FRIENDS,
                                    inKakaoStatus, (json != null) ? json
                                            .optString("message") : "", json,
                                    friendsUser, null);

                            friendsThreadLOCK = false;
                        } catch (Exception e) {
                            // Parsing failures still release the lock, so a malformed reply does
                            // not block later friends() calls.
                            e.printStackTrace();

                            resultPostSocialMedia(
                                    SocialMediaListnerType.FRIENDS,
                                    -500,
                                    "Receive Data Error", json, null, null);

                            friendsThreadLOCK = false;
                        }
                    }
                };

                thread.start();
            }

            break;

        case SENDMESSAGE:
            resultPostSocialMedia(SocialMediaListnerType.SENDMESSAGE,
                    inKakaoStatus, message, json, null, null);
            break;

        case SENDLINKMESSAGE:
            resultPostSocialMedia(SocialMediaListnerType.SENDLINKMESSAGE,
                    inKakaoStatus, message, json, null, null);
            break;

        case POSTSTORY:
            resultPostSocialMedia(SocialMediaListnerType.POSTSTORY,
                    inKakaoStatus, message, json, null, null);
            break;

        case SENDPAYMENTINFO:
            resultPostSocialMedia(SocialMediaListnerType.SENDPAYMENTINFO,
                    inKakaoStatus, message, json, null, null);
            break;

        case CHECKBANNER:
            resultPostSocialMedia(SocialMediaListnerType.CHECKBANNER,
                    inKakaoStatus, message, json, null, null);
            break;

        // A resume or activity result is reported as LOGIN only when it changes the known login
        // state; for example, if isLogin is already true, a successful check only logs.
        case ONRESUME:
            if (isLogin != isSuccess) {
                isLogin = isSuccess;
                isRequestLoging = false;

                resultPostSocialMedia(SocialMediaListnerType.LOGIN,
                        inKakaoStatus, message, json, null, getAccessToken());
            } else
                LogI("ONRESUME isLogin == isSuccess");
            break;

        case ONACTIVITYRESULT:
            if (isLogin != isSuccess) {
                isLogin = isSuccess;
                isRequestLoging = false;

                resultPostSocialMedia(SocialMediaListnerType.LOGIN,
                        inKakaoStatus, message, json, null, getAccessToken());
            } else
                LogI("ONACTIVITYRESULT isLogin == isSuccess");
            break;

        default:
            break;
        }
    }

    /**
     * Fetches the friend list only to prefetch profile images; the reply feeds
     * setFriendsMapFromJson instead of sendCallback.
     */
    @SuppressWarnings("unused")
    private void fastLoadingFriends() {
        LogI("fastLoadingFriends");

        // The lock is only read here; setFriendsMapFromJson sets it once a successful reply
        // arrives.
        if (isFastLoadingLOCK) {
            LogI("fastLoading is running");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    kakao.friends(new KakaoResponseHandler(activity) {
                        protected void onComplete(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            setFriendsMapFromJson(true, result);
                        }

                        protected void onError(int httpStatus,
                                int kakaoStatus, JSONObject result) {
                            setFriendsMapFromJson(false, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * On success, downloads every profile image named in the friend reply on a new thread, stores
     * them in imgMap and saves the map; on failure it only releases the prefetch lock.
     */
    private void setFriendsMapFromJson(boolean isSuccess, final JSONObject json) {
        LogI("setFriendsMapFromJson");

        if (isSuccess) {
            // Set before the thread starts. Inside the thread it is cleared only on an exception,
            // so after a run without errors it stays set.
            isFastLoadingLOCK = true;

            Thread thread = new Thread() {
                public void run() {
                    try {
                        JSONArray appFriendArray = json
                                .optJSONArray("app_friends_info");
                        JSONArray friendArray = json
                                .optJSONArray("friends_info");
                        // A missing count or array throws here and ends the prefetch through the
                        // catch below.
                        int allFiendsCount = json.getInt("friends_count");
                        int appFriendsCount = appFriendArray.length();
                        int friendsCount = friendArray.length();

                        LogI("allFiendsCount : " + allFiendsCount
                                + ", appFriendsCount : " + appFriendsCount + ", friendsCount : "
                                + friendsCount);

                        // Every non-empty URL is downloaded, even one already cached, and
                        // overwrites the entry; a null download result throws from Hashtable.put
                        // and ends the loop.
                        for (int i = 0; i < appFriendsCount; i++) {
                            String url = appFriendArray.optJSONObject(i)
                                    .optString("profile_image_url");

                            if (!TextUtils.isEmpty(url)) {
                                imgMap.put(url, getByteFromUrl(url));
                            }
                        }

                        for (int y = 0; y < friendsCount; y++) {
                            String url = friendArray.optJSONObject(y)
                                    .optString("profile_image_url");

                            if (!TextUtils.isEmpty(url)) {
                                imgMap.put(url, getByteFromUrl(url));
                            }
                        }

                        // The map is saved once at the end, so images fetched before an exception
                        // are kept in memory but not written by this run.
                        savingFriendsData();
                    } catch (Exception e) {
                        e.printStackTrace();

                        isFastLoadingLOCK = false;
                    }
                }
            };

            thread.start();
        } else {
            isFastLoadingLOCK = false;
        }
    }

    /**
     * Writes the whole imgMap to the private file, replacing it; returns false on any error.
     * Synchronized with the load and delete methods so that they never overlap on the file.
     */
    private synchronized boolean savingFriendsData() {
        LogI("savingFriendsData");

        boolean isOK = false;
        ObjectOutputStream oos = null;

        try {
            // MODE_PRIVATE truncates any existing file, so a failed write can leave a partial file
            // that the next load rejects.
            oos = new ObjectOutputStream(activity.openFileOutput(fileName,
                    Context.MODE_PRIVATE));
            oos.writeObject(imgMap);

            LogI("savingFriendsData is true");

            isOK = true;
        } catch (Exception e) {
            e.printStackTrace();

            LogI("savingFriendsData is false");

        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isOK;
    }

    /**
     * Replaces imgMap with the map saved in the file. On any error, including a missing file or a
     * file holding another type, it returns false and leaves the current map unchanged.
     */
    @SuppressWarnings("unchecked")
    private synchronized boolean loadingFriendsData() {
        LogI("loadingFriendsData");

        boolean isOK = false;
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(activity.openFileInput(fileName));

            if (imgMap == null) {
                imgMap = new Hashtable<String, byte[]>();
            }

            // The cast requires the file to hold a Hashtable; anything else throws
            // ClassCastException, which is caught, and imgMap keeps its old value.
            imgMap = (Hashtable<String, byte[]>) ois.readObject();

            ois.close();
            LogI("loadingFriendsData is true");

            isOK = true;
        } catch (Exception e) {
            e.printStackTrace();

            LogI("loadingFriendsData is false");

        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isOK;
    }

    /**
     * Empties the in-memory cache and deletes the file; the result reports only whether the file
     * was deleted.
     */
    private synchronized boolean deleteFriendsData() {
        LogI("deleteFriendsData");

        boolean isOK = false;

        try {
            // The map is cleared even when the file does not exist, so the cache is empty after
            // any registration clear.
            imgMap.clear();
            isOK = activity.deleteFile(fileName);
        } catch (Exception e) {
        }

        return isOK;
    }

    @Override
    protected void destroy() {
        LogI("destroy");
    }

    /**
     * Finishes a pending story post. A result left in postCallback is forwarded as POSTSTORY; if
     * none was left, the post is reported as cancelled with -99999.
     */
    @Override
    protected void onActivityResumed() {
        LogI("onActivityResumed");

        if (kakao != null) {
            kakao.hasTokens();
        }

        // Only runs after postStory has opened the story activity; other resumes change nothing
        // here.
        if (isPosting) {
            if (postCallback != null) {
                sendCallback(SocialMediaListnerType.POSTSTORY,
                        postCallback.getIsSuccess(),
                        postCallback.getHttpStatus(),
                        postCallback.getKakaoStatus(), postCallback.getResult());
            } else {
                // The same -99999 code goes into the JSON so that sendCallback reads it back as
                // the status.
                JSONObject resulErrorMessage = new JSONObject();

                try {
                    resulErrorMessage.put("status", -99999);
                    resulErrorMessage.put("message", "User Canceled.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendCallback(SocialMediaListnerType.POSTSTORY, false,
                        -99999, -99999, resulErrorMessage);
            }

            // Reset after reporting, so each story post gives one POSTSTORY result and a stale
            // postCallback is not reused.
            isPosting = false;
            postCallback = null;
        }
    }

    /**
     * Passes activity results to the SDK only during a login request, so its login screen can
     * complete through mRegisterListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogI("onActivityResult");

        // isRequestLoging stays true until the LOGIN reply, so results that arrive before then are
        // forwarded.
        if (kakao != null && isRequestLoging) {
            kakao.onActivityResult(requestCode, resultCode, data, activity,
                    mRegisterListener);
        }
    }
}
