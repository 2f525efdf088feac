/*
 * Bridges the game to the Weixin OpenSDK for sharing, subscribe messages, payment and mini-program
 * launches, and passes results back to native code. The entry points share, wxpay and
 * openMiniProgram post their work to the Android UI thread. There, the per-action methods build an
 * IWXAPI for the current AppActivity, check that Weixin is installed and send one SDK request.
 * Errors found locally go through triggerShareError into weixinCallback, which, like
 * weixinPayCallback, moves to the GL thread before calling the native callback. No state is kept
 * between calls: each action looks up the current activity and creates a fresh API object.
 */
package org.cocos2dx.cpp;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 微信的一系列操作 包括 分享 支付等
 *
 */
public class WeixinHelper {


   private static final String TAG = "cocos2d-WeixinHelper";

   // 微信开放平台的 AppID
   public static final String APP_ID = "YOUR_WEIXIN_APP_ID";

   /**
    * Values of share's type argument; each picks one branch of its dispatch, and any other value
    * does nothing.
    */
   public static final int WXShareWebpage = 0; // 分享链接
   public static final int WXShareImage = 1;   // 分享图片
   public static final int WXSubscribe = 2; //订阅消息
   public static final int WxShareMini = 3; // 小程序类型的 分享

   /**
    * Scene values are copied unchanged into the request's scene field by the share and subscribe
    * methods.
    */
   public static final int WXSceneSession = 0; // 会话
   public static final int WXSceneTimeline = 1; // 朋友圈
   public static final int WXSceneFavorite = 2; // 收藏

   /**
    * Codes passed as errCode to the native callback; the methods here raise only ERR_COMM,
    * ERR_CONTENT_ERROR and ERR_SEND_API_FAILED themselves.
    */
   public interface ErrCode {
      public static final int ERR_OK = 0;
      public static final int ERR_AUTH_DENIED = -4;
      public static final int ERR_CONTENT_ERROR = -101;
      public static final int ERR_COMM = -1;
      public static final int ERR_SEND_API_FAILED = -100;
      public static final int ERR_SENT_FAILED = -3;
      public static final int ERR_UNSUPPORT = -5;
      public static final int ERR_USER_CANCEL = -2;
   }
   
   // 出错时接口回调
   public static void triggerShareError(int errCode, String extra)
   {
       // The fixed type 2 is passed through to the native side as is, and no content key is set,
       // so weixinCallback reads content as null.
       Bundle bundle = new Bundle();
       bundle.putInt("type", 2);
       bundle.putInt("errCode", errCode);
       bundle.putString("extra", extra);
       weixinCallback(bundle);
   }
   
   // 微信回调结果
   public static String weixinCallback(final Bundle bundle) {

       // Bundle getters return 0 for a missing int key and null for a missing string key, so a
       // partly filled bundle still produces a callback.
       final int errCode = bundle.getInt("errCode");
       final int type = bundle.getInt("type");
       final String extra = bundle.getString("extra");
       final String content = bundle.getString("content");

       // The returned text only reports whether an activity was found; the native callback itself
       // runs later, on another thread.
       String ret = "";
       final AppActivity app =  AppActivity.getCurrentActivity();

       if (null != app) {
           ret += "app is not null";
           // The callback is posted to the GL thread instead of being called directly, and the
           // final locals carry the bundle's values into the Runnable.
           app.runOnGLThread(new Runnable() {

               @Override
               public void run() {
                   nativeExecuteCallback(errCode, type, extra, content);

               }
           });

       } else {
           // With no current activity, the result is dropped and native code is never told.
           ret += "app is null";
       }

       return ret;
   }

   // 分享本地图片
   public static void shareLocalImage( int scene, String imgPath) {

        AppActivity context = AppActivity.getCurrentActivity();
        // Returns quietly, with no error callback, when no activity is current.
        if(context == null)
        {
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(context,
            APP_ID);

        // Unlike the other share paths, a missing Weixin app is reported through the error
        // callback rather than through a toast.
        if (!api.isWXAppInstalled()) {
            triggerShareError(ErrCode.ERR_COMM, "微信尚未安装");
        } else {

            // A missing or unreadable file is caught and logged, and BitmapFactory returns null
            // for data it cannot decode, so both cases reach the null check below.
            Bitmap bmp = null;
            try (FileInputStream fis = new FileInputStream(imgPath)) {
                bmp = BitmapFactory.decodeStream(fis);
            } catch (Exception e) {
                Log.e(TAG, "shareLocalImage: " + e.getMessage());
            }

            if(bmp == null)
            {
                triggerShareError(ErrCode.ERR_CONTENT_ERROR, "");
            }
            else
            {
                WXImageObject imgObj = new WXImageObject(bmp);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction string tags this request, for example img followed by the
                // millisecond clock.
                req.transaction = buildTransaction("img");
                req.message = msg;
                req.scene = scene;
                // False means the SDK did not hand the request to Weixin, which is reported back
                // as ERR_SEND_API_FAILED.
                boolean result = api.sendReq(req);
                if(!result)
                {
                    triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
                }
            }
            
        }

   }


   // 分享网页
    public static void shareWebpage( int scene, String webpageUrl,
          String title, String description, String imgPath) {

       AppActivity context = AppActivity.getCurrentActivity();
       if(context == null)
       {
           return;
       }

       IWXAPI api = WXAPIFactory.createWXAPI(context,
           APP_ID);

       if (!api.isWXAppInstalled()) {
           // This path only shows a toast, so native code gets no callback for a missing app.
           Toast.makeText(context, "微信尚未安装", Toast.LENGTH_LONG).show();
       } else {
           WXWebpageObject webpage = new WXWebpageObject();
           webpage.webpageUrl = webpageUrl ;

           WXMediaMessage msg = new WXMediaMessage();
           msg.mediaObject = webpage;

           msg.title = title ;
           msg.description = description ;

           // The thumbnail is optional: if the image cannot be read, the page is still shared
           // without thumbData.
           if(imgPath != "" ) {

               Bitmap bmp = null;
               try (FileInputStream fis = new FileInputStream(imgPath)) {
                   bmp = BitmapFactory.decodeStream(fis);
               } catch (Exception e) {
                   Log.e(TAG, "shareWebpage: " + e.getMessage());
               }

               if(bmp != null) {
                   // bmpToByteArray recycles bmp when given true, so the bitmap must not be used
                   // after this line.
                   msg.thumbData = bmpToByteArray(bmp, true);
               }
           }

           SendMessageToWX.Req req = new SendMessageToWX.Req();
           req.transaction = buildTransaction("webpage");
           req.message = msg;
           req.scene = scene;
           boolean result = api.sendReq(req);
           if(!result)
           {
               triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
           }
       }


    }

    // 分享小程序
   public static void shareMini( int scene, String webpageUrl, String title,
           String description, String imgPath, String username, String path) {

    AppActivity context = AppActivity.getCurrentActivity();
    if(context == null)
    {
        return;
    }

    IWXAPI api = WXAPIFactory.createWXAPI(context,
        APP_ID);

    if (!api.isWXAppInstalled()) {
        Toast.makeText(context, "微信尚未安装", Toast.LENGTH_LONG).show();
    } else {
        WXMiniProgramObject webpage = new WXMiniProgramObject();
        webpage.webpageUrl = webpageUrl ; // 不支持 小程序的低版本  显示的 链接
        webpage.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE; // 正式版:0，测试版:1，体验版:2
        webpage.userName = username; // 小程序原始ID
        webpage.path = path; //小程序页面路径；

        // This constructor sets the mini-program object as the message's media object, which
        // shareWebpage does by assignment.
        WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.title = title ;
        msg.description = description ;

        if(imgPath != "" ) {

            Bitmap bmp = null;
            try (FileInputStream fis = new FileInputStream(imgPath)) {
                bmp = BitmapFactory.decodeStream(fis);
            } catch (Exception e) {
                Log.e(TAG, "shareMini: " + e.getMessage());
            }

            if(bmp != null) {
                msg.thumbData = bmpToByteArray(bmp, true);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction prefix is webpage here as well, so mini-program and webpage requests
        // share the same id format.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = WXSceneSession;

        boolean result = api.sendReq(req);
        if(!result)
        {
            triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
        }
    }


}

    // 通过系统分享直接打开微信朋友圈的分享界面
    public static void shareText(int scene, String url, String title, String description, String imgPath) {
        AppActivity context = AppActivity.getCurrentActivity();
        if(context == null)
        {
            return;
        }

        // Bypasses the SDK: an explicit intent opens Weixin's timeline share screen directly, so
        // neither an IWXAPI nor an install check is involved.
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ArrayList<Uri> imageUris = new ArrayList<>();
        // When the file does not exist, the intent carries an empty image list instead of failing
        // here.
        File file = new File(imgPath);
        if (file.exists()) {
            imageUris.add(Uri.fromFile(file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // The caption joins description, title and a fixed address with no separators; for
        // example, description "Hi" and title "Game" give "HiGame" followed by the address.
        intent.putExtra("Kdescription", description + title + "https://www.sample-host.example");
        context.startActivity(intent);
    }

    /*
    orderId 订阅的消息
    reserved 自定义的数据
     */
    public static void subscribeMessage(int scene, String orderId, String reserved) {
        AppActivity context = AppActivity.getCurrentActivity();
        if(context == null)
        {
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(context,
                APP_ID);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "微信尚未安装", Toast.LENGTH_LONG).show();
        } else {

            // share passes its url argument here as orderId, stored as the template ID, and its
            // title as reserved.
            SubscribeMessage.Req req = new SubscribeMessage.Req();
            req.scene = scene;
            req.templateID = orderId;
            req.reserved = reserved;

            boolean result = api.sendReq(req);
            if(!result)
            {
                triggerShareError(ErrCode.ERR_SEND_API_FAILED, "");
            }
        }
    }


   // 分享微信消息
   public static void share(final int scene, final int type, final String url,
           final String title, final String description, final String imgPath, final String username, final String path) {

       AppActivity mActivity = AppActivity.getCurrentActivity();
       if (mActivity != null)
       {
        // All actions run on the UI thread because they may show toasts; with no current activity
        // the whole request is dropped.
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                if (type == WXShareWebpage) {
                 shareWebpage(scene, url, title, description, imgPath);
                }
                else if(type == WXShareImage)
                {
                 shareLocalImage(scene, imgPath);
                }
                else if(type == WXSubscribe)
                {
                    // Subscribe reuses share's parameters: url becomes the template ID and title
                    // becomes the reserved data.
                    subscribeMessage(scene, url, title);
                } else if (type == WxShareMini) {
                    shareMini(scene, url, title, description, imgPath, username, path);
                }
            }
        });
       }
   }
   
   // 生成请求的 transaction 标识
    private static String buildTransaction(final String type) {
        // With type "img" and a clock reading of 1712 this returns "img1712", and a null type
        // returns just the digits. Two calls in the same millisecond with the same type return
        // equal strings.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // Bitmap —> byte[]
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not reduce the output; the byte count
        // depends only on the bitmap's pixels.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens after compress, which has already copied the pixel data into output.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so this catch only satisfies the
            // declared exception.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * data must be a JSON string with the keys that realPay reads; parsing happens later, on the
     * UI thread.
     */
    public static void wxpay(final String data) {
        AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    realPay(data);
                }
            });
        }
    }

    public static void openWeixin() {
        AppActivity context = AppActivity.getCurrentActivity();
        if(context == null)
        {
            return;
        }
        // A null launch intent means the package is not installed or cannot be launched, and the
        // call returns without notice.
        Intent it = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (it == null) {
            return;
        }
        // CLEAR_TASK together with NEW_TASK clears any existing Weixin task, so the app opens at
        // its launch screen instead of resuming where it was.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(it);
    }

    public static void realPay(final String data) {
        AppActivity context = AppActivity.getCurrentActivity();
        if(context == null)
        {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context,
                APP_ID);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "微信尚未安装", Toast.LENGTH_LONG).show();
        } else {
            // The app ID is registered with the SDK before the pay request is built and sent.
            api.registerApp(APP_ID);
            try {
                // Every key is required: malformed JSON or a missing key throws, the empty catch
                // below absorbs it, and then no request is sent and no callback fires.
                JSONObject json = new JSONObject(data);
                if (null != json) {
                    PayReq req = new PayReq();
                    // The JSON keys are lowercase forms of the PayReq field names, except that
                    // package maps to packageValue.
                    req.appId = json.getString("appid");

                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");

                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.packageValue = json.getString("package");
                    req.sign = json.getString("sign");

                    api.sendReq(req);
                }
            } catch (Exception e) {
            }
        }

    }


   // 微信支付回调结果
   public static String weixinPayCallback(final Bundle bundle) {

       // Works like weixinCallback but carries no content and calls the pay callback instead.
       final int errCode = bundle.getInt("errCode");
       final int type = bundle.getInt("type");
       final String extra = bundle.getString("extra");

       String ret = "";
       final AppActivity app =  AppActivity.getCurrentActivity();

       if (null != app) {
           ret += "app is not null";
           app.runOnGLThread(new Runnable() {

               @Override
               public void run() {
                   nativeExecutePayCallback(errCode, type, extra);
               }
           });

       } else {
           ret += "app is null";
       }

       return ret;
   }

    /**
     * @param miniUsername   (user name of the Mini Program)
     * @param path           (path of the application)
     */
    public static void openMiniProgram(final String miniUsername, final String path) {
        AppActivity mActivity = AppActivity.getCurrentActivity();
        if (mActivity != null) {
            // The request is posted to the UI thread, so the toast and the SDK call run there.
            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // The current activity is looked up again when the Runnable runs; if it is
                    // null by then, the call ends quietly.
                    AppActivity context = AppActivity.getCurrentActivity();
                    if (context == null) {
                        return;
                    }
                    IWXAPI api = WXAPIFactory.createWXAPI(context,APP_ID);
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(context,"微信尚未安装", Toast.LENGTH_LONG).show();
                    } else {
                        // The app ID is registered before the launch request, as in realPay.
                        api.registerApp(APP_ID);
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName =miniUsername; // 填小程序原始id
                        req.path = path; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
                        // Always opens the release build; path may be empty, in which case the
                        // mini program opens at its home page.
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
                        api.sendReq(req);
                    }
                }
            });
        }
    }

    //-------------------native方法定义---------------------------------//

    // 执行微信分享回调
   public static native void nativeExecuteCallback(int errCode, int type, String extra,String content);

    // 执行微信支付回调
    public static native void nativeExecutePayCallback(int errCode, int type, String extra);
}
