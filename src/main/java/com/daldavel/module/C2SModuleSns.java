package com.daldavel.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.OfferwallData;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

/**
 * Subclasses supply every Internal method and Initialize. The static front-end methods reach them
 * through sns, so sns has to be set before any of those methods is called.
 */
public abstract class C2SModuleSns extends C2SModule 
{
    // auto login type
    public static String GetLoginType() 
    {
        // Returns "" both when social is null and when its autoLoginType is null or empty, so
        // callers never receive null.
        String junback = "";
        if( null != social )
        {
            junback = (TextUtils.isEmpty(social.autoLoginType)) ? "" : social.autoLoginType;
        }
        return junback;
    }

    /** additional property */
    public String formalVid = null;
    public String sessionToken = null;
    public String selectUrl = null;
    public String usedVid_userid = null;
    public int newMessageCount = 0;
    public int newFriendCount = 0;
    public int newRequestCount = 0;

    public HashMap<String,String> vid2uid = new HashMap<String,String>();
    public HashMap<String,String> uid2vid = new HashMap<String,String>();

    /**
     * Session
     */
    public static C2SModuleError Session( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        // A null or empty string leaves arg null, and the next overload turns that into an empty
        // argument. Malformed JSON instead returns an InvalidJsonFormat error carrying the parser
        // message.
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                // The parse error is returned right away, and userHandler is never called on this
                // path.
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Session( arg, userHandler );
    }

    public static C2SModuleError Session( C2SModuleArgument arg )
    {
        // A null handler sends the outcome to delegate under SnsSession.
        return Session(arg, null);
    }

    public static C2SModuleError Session( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // Because of this substitution, SessionInternal always receives a non-null argument even
        // when the caller passed null or an empty string.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        // The fallback handler reads delegate only when the callback fires, not when Session is
        // called.
        C2SModuleCompletionHandler realUserHandler = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, error);
            }
        }:userHandler;

        // The returned error covers only what SessionInternal reports synchronously; the
        // asynchronous outcome arrives through the handler.
        return sns.SessionInternal(realArg, realUserHandler);
    }    

    /**
     * Receives the non-null argument and handler prepared by Session.
     */
    abstract protected C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * Login. A returned uid marks a platform login, otherwise the login type becomes guest.
     */
    public static C2SModuleError Login( String jsonArgument ) {
        // Parses the JSON the same way as Session and then passes a null handler, so the result
        // goes to delegate under SnsLogin.
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Login( arg, null );
    }

    public static C2SModuleError Login( String jsonArgument, C2SModuleCompletionHandler userHandler ) 
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Login(arg, userHandler);
    }

    public static C2SModuleError Login( C2SModuleArgument arg )
    {
        return Login(arg, null);
    }

    public static C2SModuleError Login( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // An empty argument stands in for null so LoginInternal never sees null.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        C2SModuleCompletionHandler api = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsLogin, arg, error);
            }
        }:userHandler;
        // This handler runs before the caller's handler. On success it records vid and uid in
        // social first, so code inside the caller's callback already sees the new state.
        C2SModuleCompletionHandler internal = new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                // On error nothing in social changes, and the error is passed through unchanged.
                if( null == error )
                {
                    String vid = arg.getString("vid");
                    String uid = arg.getString("uid");

                    // A result without a vid keeps the previous social.vid.
                    if( null != vid ){
                        social.vid = vid;
                    }
                    // Example: a result with vid "v1" and uid "u1" sets the vid, marks the user
                    // authorized, stores the flag, sets the login type to "platform" and pushes
                    // "u1" to Mercury and OfferwallData. A result with vid "v1" only sets the
                    // login type to "guest" and leaves uid and the authorization flag as they
                    // were.
                    if( null != uid )
                    {
                        social.isAuthorized = true;
                        // This dereferences weakActivity.get(), so an activity has to still be
                        // held when the login callback arrives. The flag goes into that activity's
                        // private preferences.
                        SharedPreferences cfg = weakActivity.get().getPreferences( Context.MODE_PRIVATE );
                        SharedPreferences.Editor edit = cfg.edit();
                        edit.putBoolean(IS_AUTHORIZED, social.isAuthorized);
                        // commit writes synchronously, so the flag is stored before the caller's
                        // handler runs.
                        edit.commit();

                        social.autoLoginType = "platform";
                        social.uid = uid;
                        // Mercury and OfferwallData receive the same uid, keeping them in step
                        // with social.uid.
                        Mercury.setUid(uid);
                        OfferwallData.setUID(uid);
                    }
                    else
                        social.autoLoginType = "guest";
                }
                // The caller's handler is reached for success and failure alike.
                api.onComplete(arg, error);
            }            
        };

        // LoginInternal gets the wrapping handler, not the caller's, which is what makes the state
        // updates above happen.
        return sns.LoginInternal(realArg, internal);
    }    

    abstract protected C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * Logout
     */
    public static C2SModuleError Logout( String jsonArgument )
    {
        // Same parsing as the other JSON overloads; a null handler routes the result to delegate
        // under SnsLogout.
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Logout( arg, null );
    }

    public static C2SModuleError Logout( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Logout(arg, userHandler);
    }

    public static C2SModuleError Logout( C2SModuleArgument arg )
    {
        return Logout( arg, null );
    }

    public static C2SModuleError Logout( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // A null argument is replaced with an empty one before it reaches LogoutInternal.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;
        C2SModuleCompletionHandler api = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsLogout, arg, error);
            }
        }:userHandler;
        // This handler runs before the caller's handler, so the caller sees the cleared state.
        C2SModuleCompletionHandler internal = new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                // This runs whether or not the logout reported an error. With isAuthorized true,
                // the login type becomes "authorized"; otherwise it becomes "". In both cases vid
                // and uid are cleared and the user agreement is reset.
                social.autoLoginType = (social.isAuthorized)? "authorized" : "";
                social.vid = null;
                social.uid = null;
                social.libActiveUser.resetUserAgree();

                api.onComplete(arg, error);
            }
        };
        // LogoutInternal receives the wrapping handler, which in turn calls api.
        return sns.LogoutInternal(realArg, internal);
    }

    abstract protected C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 회원탈퇴
     */
    public static C2SModuleError Unregister( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        // Parses the JSON the same way as the other calls before delegating to the argument
        // overload.
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Unregister( arg, userHandler );
    }

    public static C2SModuleError Unregister( C2SModuleArgument arg )
    {
        return Unregister(arg, null);
    }

    public static C2SModuleError Unregister( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        C2SModuleCompletionHandler api = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsUnregister, arg, error);
            }
        }:userHandler;
        // Unlike Logout, this wrapper clears state only on success and leaves autoLoginType and
        // isAuthorized untouched.
        C2SModuleCompletionHandler internal = new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                // After a failed unregister, vid, uid and the user agreement stay as they were,
                // and only the error is passed on.
                if( null == error ){
                    social.vid = null;
                    social.uid = null;
                    social.libActiveUser.resetUserAgree();
                }
                api.onComplete(arg, error);
            }            
        };

        // UnregisterInternal receives the wrapping handler, never the caller's.
        return sns.UnregisterInternal(realArg, internal);
    }

    abstract protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 회원 정보
     */
    public static C2SModuleError User( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return User( arg, userHandler );
    }

    public static C2SModuleError User( C2SModuleArgument arg )
    {
        return User(arg, null);
    }

    public static C2SModuleError User( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // Null becomes an empty argument; no social state is read or written on this path.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        // Without a caller handler, the result goes to delegate under SnsUser.
        C2SModuleCompletionHandler realUserHandler = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsUser, arg, error);
            }
        }:userHandler;

        return sns.UserInternal(realArg, realUserHandler);
    }

    abstract protected C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 친구 목록
     */

    public static C2SModuleError Friends( String jsonArgument )
    {
        // Parses the JSON, then passes a null handler so the result goes to delegate under
        // SnsFriends.
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Friends( arg, null );
    }

    public static C2SModuleError Friends( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Friends(arg, userHandler);
    }

    public static C2SModuleError Friends( C2SModuleArgument arg )
    {
        return Friends(arg, null);
    }

    public static C2SModuleError Friends( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // The argument is passed straight through, and the handler is used without wrapping.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        C2SModuleCompletionHandler realUserHandler = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsFriends, arg, error);
            }
        }:userHandler;

        // FriendsInternal's return value is handed back unchanged to whichever overload called
        // this one.
        return sns.FriendsInternal(realArg,realUserHandler);
    }

    abstract protected C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 메시지 읽기
     */
    public static C2SModuleError Message( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Message( arg, userHandler );
    }

    public static C2SModuleError Message( C2SModuleArgument arg )
    {
        return Message(arg, null);
    }

    public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler)
    {
        // A null argument is replaced with an empty one; the result goes to delegate under
        // SnsMessage when no handler is given.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;
        
        C2SModuleCompletionHandler realUserHandler = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsMessage, arg, error);
            }
        }:userHandler;

        return sns.MessageInternal(realArg,realUserHandler);
    }

    abstract protected C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 피드 포스팅
     */

    public static C2SModuleError Post( String jsonArgument )
    {
        // Parses the JSON, then passes a null handler so the result goes to delegate under
        // SnsPost.
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Post( arg, null );
    }

    public static C2SModuleError Post( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Post(arg, userHandler);
    }

    public static C2SModuleError Post( C2SModuleArgument arg )
    {
        return Post( arg, null );
    }

    public static C2SModuleError Post( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // A null argument is replaced with an empty one; the caller's handler is used without
        // wrapping.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        C2SModuleCompletionHandler realUserHandler = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsPost, arg, error);
            }
        }:userHandler;

        return sns.PostInternal(realArg, realUserHandler);
    }

    abstract protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 유저 프로필 페이지 이동
     */
    public static C2SModuleError Show( String jsonArgument, C2SModuleCompletionHandler userHandler )
    {
        C2SModuleArgument arg = null;
        if( null != jsonArgument && !jsonArgument.isEmpty() )
        {
            try 
            {
                arg = gson.fromJson( jsonArgument, C2SModuleArgument.class );
            }
            catch( Exception e )
            {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Show( arg, userHandler );
    }

    public static C2SModuleError Show(C2SModuleArgument arg)
    {
        return Show(arg, null);
    }

    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler userHandler)
    {
        // A null argument is replaced with an empty one; without a handler, the result goes to
        // delegate under SnsShow.
        C2SModuleArgument realArg = (null == arg)? new C2SModuleArgument():arg;

        C2SModuleCompletionHandler realUserHandler = (null == userHandler)?new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) 
            {
                delegate.C2SModuleResult(C2SModuleApi.SnsShow, arg, error);
            }
        }:userHandler;

        return sns.ShowInternal(realArg, realUserHandler);
    }

    abstract protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 정보 저장
     */

    public static C2SModuleError SaveData( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {
        // There is no JSON overload and no delegate fallback here. Both arg and handler are
        // required, and if either is null an InvalidArg error is returned without calling
        // SaveDataInternal.
        if (null != userHandler && null != arg)
        {
            return sns.SaveDataInternal(arg, userHandler);
        }
        return new C2SModuleError("invalid arg", Code.InvalidArg);
    }

    abstract protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * 정보 로드
     */

    public static C2SModuleError LoadData( C2SModuleArgument arg, C2SModuleCompletionHandler userHandler )
    {

        // Only the handler is checked. A null arg is passed to LoadDataInternal as is, not
        // replaced with an empty argument as the other calls do.
        if (null == userHandler)
        {
            return new C2SModuleError("invalid arg", Code.InvalidArg);
        }

        return sns.LoadDataInternal(arg, userHandler);
    }

    abstract protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);



    /**
     * Initialize.
     */
    public interface C2SModuleSnsInitCompletionHandler {
        /**
         * Following the convention used throughout this class, a null error means success.
         */
        public void onComplete( C2SModuleError error );
    }

    /**
     * Subclasses perform their setup here and report the outcome through completionBlock.
     */
    public abstract void Initialize( C2SModuleArgument inputs, C2SModuleSnsInitCompletionHandler completionBlock );


    /**
     * Preference key under which Login stores social.isAuthorized in the activity's private
     * preferences.
     */
    public static final String IS_AUTHORIZED = "akfiekslfkeifjalgr";

    /**
     * As an inner class, each instance is created from a C2SModuleSns instance. launchView builds
     * the WebView and dialog on the UI thread. WebViewCallBack shows a progress dialog while
     * loading, swaps it for the web dialog when a page finishes, and dismisses the web dialog when
     * a logincenter link arrives. The cancel and dismiss listeners then report select.
     */
    public class PostWebView {

        private Activity activity = null;
        private Dialog webViewDialog = null;
        private IPostWebView IpostWebView = null;
        /**
         * Stays null unless a logincenter link was handled, so closing the dialog any other way
         * reports null.
         */
        private String select = null;

        /**
         * Without a listener, the dialog still works but the picked vid is reported to no one.
         */
        public PostWebView( Activity _activity ) {
            activity = _activity;
            IpostWebView = null;
        }

        public PostWebView( Activity _activity, IPostWebView _IpostWebView ) {
            activity = _activity;
            IpostWebView = _IpostWebView;
        }

        /**
         * Both views are built inside runOnUiThread. Loading starts inside createWebView, but the
         * WebViewClient callbacks run later on the same UI thread, so webViewDialog is already
         * assigned when they use it. The dialog is not shown here; onPageFinished shows it.
         */
        public void launchView( final String url, final String postData ) {
            activity.runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    webViewDialog = onCreateWebViewDialog( createWebView( url, postData ) );
                }
            } );
        }

        private Dialog onCreateWebViewDialog( View customizeView ) {
            // A translucent, full-screen, title-less theme lets the WebView cover the whole
            // screen.
            Dialog dialog = new Dialog( activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
            dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );

            // Cancelling a Dialog also dismisses it, so on the cancel path onWebViewFinish is
            // reached from both listeners with the same select.
            dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel( DialogInterface dialog ) {
                    if( IpostWebView != null )
                        IpostWebView.onWebViewFinish( select );
                }
            } );
            dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss( DialogInterface dialog ) {
                    if( IpostWebView != null )
                        IpostWebView.onWebViewFinish( select );
                }
            } );
            // FILL_PARENT has the same value as MATCH_PARENT, so the WebView fills the dialog. A
            // null view leaves the dialog with no content.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
            if( customizeView != null )
                dialog.setContentView( customizeView, lp );
            return dialog;
        }

        @SuppressLint("SetJavaScriptEnabled")
        private View createWebView( String strURL,String postData ) {
            // A null or empty body becomes "", so getBytes gets a string and postUrl sends an
            // empty body.
            if( TextUtils.isEmpty( postData ) ) {
                postData = "";
            }

            WebView webview = new WebView( activity );
            // Zoom controls and a wide viewport let a desktop-width page be scaled to fit the
            // screen.
            webview.getSettings().setBuiltInZoomControls( true );
            webview.getSettings().setUseWideViewPort( true );
            webview.setPadding( 0, 0, 0, 0 );
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT );
            webview.setLayoutParams( params );
            WebViewCallBack client = new WebViewCallBack();
            webview.setWebViewClient( client );
            webview.getSettings().setJavaScriptEnabled( true );
            // postUrl issues a POST with the body encoded as UTF-8. For example, "a=1&b=2" is sent
            // as those seven bytes.
            webview.postUrl( strURL, EncodingUtils.getBytes( postData, "UTF-8" ));
            return webview;

        }

        /**
         * Tied to one PostWebView: it reads that view's activity, webViewDialog and select fields.
         */
        class WebViewCallBack extends WebViewClient {
         
            ProgressDialog webProgressDialog = null;
            /**
             * Makes the logincenter link take effect once, so a later matching URL cannot
             * overwrite select after the dialog has been dismissed.
             */
            boolean isProgressingScheme = false;
            
            @Override
            public void onLoadResource( WebView view, String url ) {
                // A single progress dialog is created on the first resource load; later
                // onLoadResource calls reuse it. It is cancelable, so the user can close it before
                // the page finishes, which cancels the web dialog and reports no selection.
                if( webProgressDialog == null ) {
                    webProgressDialog = new ProgressDialog( activity );
                    webProgressDialog.setMessage( setLoadingText( activity ) );
                    webProgressDialog.setCancelable( true );
                    webProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            webViewDialog.cancel();
                        }
                    } );
                    webProgressDialog.show();
                }
                super.onLoadResource( view, url );
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Every path except the logincenter branch assigns ret from super's answer before
                // returning. The base WebViewClient answers false, so in those paths the WebView
                // loads the URL itself.
                boolean ret = true;

                try{
                    if( url != null ) {
                        Uri uriUrl = Uri.parse( url );

                        // c2s://logincenter?vid=... closes the dialog with the selected vid (handled once)
                        if( TextUtils.equals( "c2s", uriUrl.getScheme() ) && TextUtils.equals( "logincenter", uriUrl.getHost() )
                                && !isProgressingScheme ) {
                            isProgressingScheme = true;
                            select = uriUrl.getQueryParameter( "vid" );
                            // dismiss fires the dismiss listener set in onCreateWebViewDialog,
                            // which passes select to IPostWebView.
                            webViewDialog.dismiss();

                            return true;
                        }
                        else if( ret = super.shouldOverrideUrlLoading( view, url ) ) {
                            return ret;
                        }
                    }
                    else if( ret = super.shouldOverrideUrlLoading( view, url ) ) {
                        return ret;
                    }

                }
                catch( Exception e ){
                    // If parsing or dismissing throws, the exception is printed and the URL gets
                    // the default handling.
                    e.printStackTrace();
                    if( ret = super.shouldOverrideUrlLoading( view, url ) ) {
                        return ret;
                    }
                }

                return ret;
            }

            @Override
            public void onPageFinished( WebView view, String url ) {
                // For later pages, the progress dialog is already dismissed and onLoadResource
                // keeps the old non-null reference, so no new progress dialog appears and this
                // block is skipped.
                super.onPageFinished( view, url );
                if( webProgressDialog != null && webProgressDialog.isShowing() ) {
                    // The dialog is shown only after the first page finishes, while the progress
                    // dialog is still up. If the progress dialog was cancelled by the user first,
                    // isShowing is false and the web dialog, cancelled with it, is never shown.
                    webViewDialog.show();
                    webProgressDialog.dismiss();
                }
            }

            private String setLoadingText( Context context ) {
                // Both codes are lower-cased so the comparisons below match regardless of how the
                // locale reports them.
                String country_code_info = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
                String language_code_info = context.getResources().getConfiguration().locale.getLanguage().toLowerCase();

                // The order matters. Korean is checked by language first, then country tw, before
                // the zh language check. So zh with country TW gets "加載中...", while zh with
                // country CN reaches the zh branch and gets "加载中...". Other locales fall through
                // ja, de and fr to English.
                if( TextUtils.equals( "ko", language_code_info ) ) {
                    return "로딩 중...";
                }
                else if( TextUtils.equals( "tw", country_code_info ) ) {
                    return "加載中...";
                }
                else if( TextUtils.equals( "zh", language_code_info ) ) {
                    return "加载中...";
                }

                else if( TextUtils.equals( "ja", language_code_info ) ) {
                    return "荷重...";
                }
                else if( TextUtils.equals( "de", language_code_info ) ) {
                    return "Verladung...";
                }
                else if( TextUtils.equals( "fr", language_code_info ) ) {
                    return "Chargement...";
                }
                else {
                    return "Loading...";
                }
            }
        }
    }

    /**
     * Receives the vid from a logincenter link, or null when the dialog closes without one.
     */
    public interface IPostWebView {

        public void onWebViewFinish( String select );
    }    
}
