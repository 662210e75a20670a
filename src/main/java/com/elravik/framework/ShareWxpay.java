/*
 * Share plugin that turns a key-value request into an OpenSDK message and sends it through the
 * IWXAPI held by the WxpayWrapper singleton. The constructor reads options from PluginHelper and,
 * on the main thread, creates and registers that API only if WxpayWrapper has none yet, so the
 * first instance's WXAppId is the one used. share parses the request on the main thread and
 * dispatches by mediaType to one of five wxshare methods. Each builds a WXMediaMessage, derives a
 * thumbnail via getimage and compressImage, maps shareType to a scene and calls sendReq. Results
 * go to ShareWrapper through the static mAdapter.
 */
package com.elravik.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class ShareWxpay implements InterfaceShare {
    /**
     * Set to the most recently constructed instance; shareResult reports on its behalf and does
     * nothing while it is null.
     */
    private static InterfaceShare mAdapter = null;
    private Context mContext = null;
    private static final String LOG_TAG = "ShareWxpay";
    private static final String PLUGIN_VERSION = "2.1.3_4.0.2";
    private static final String SDK_VERSION = "4.0.2";
    private static final String PLUGIN_ID = "387";
    private boolean mDebug = false;

    private static String appId = null;
    /**
     * Assigned only when this instance creates the API; the send methods always read the API from
     * WxpayWrapper instead.
     */
    private IWXAPI api;

    /**
     * A 127 by 127 default, used when a thumbnail is scaled from the main image. share overwrites
     * these fields, and the new size persists into later calls that give no size.
     */
    private int thumbSizeX = 127;
    private int thumbSizeY = 127;

    /**
     * When false, getimage decodes files at full size with no downsampling or JPEG recompression.
     */
    private boolean isCompress = true;

    //分享图片方法，默认为1
    private String shareImageMethod = "1";

    public ShareWxpay(Context context) {
        mContext = context;
        mAdapter = this;
        mDebug = PluginHelper.getDebugModeStatus();
        configDeveloperInfo(PluginHelper.getParamsInfo());
    }

    protected void LogE(String msg, Exception e) {
        if (e == null)
            PluginHelper.LogE(LOG_TAG, msg);
        else
            PluginHelper.LogE(LOG_TAG, msg, e);
    }

    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }
    }

    /**
     * Any WXPayCompress value other than "true" turns compression off, and a missing key keeps the
     * default. WXPayShareImageMethod "1" sends the bitmap itself; any other value sends the file
     * path.
     */
    private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");
        if (cpInfo.get("WXPayCompress") != null)
            isCompress = cpInfo.get("WXPayCompress").equals("true");
        if (cpInfo.get("WXPayShareImageMethod") != null)
            shareImageMethod = cpInfo.get("WXPayShareImageMethod"); //分享图片方法，默认为1
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                // Because the shared holder is checked first, only the first instance to reach
                // this point creates and registers the API. Later ones keep the existing API and
                // appId.
                if (WxpayWrapper.getInstance().getApi() == null) {

                    appId = cpInfo.get("WXAppId");
                    LogD("appID=" + appId);

                    api = WXAPIFactory.createWXAPI(mContext, appId, true);
                    api.registerApp(appId);

                    WxpayWrapper.getInstance().setApi(api);
                    WxpayWrapper.getInstance().setAppId(appId);

                    LogD("初始化appID=" + appId);
                }
            }
        });

    }

    @Override
    public void share(Hashtable<String, String> shareInfo) {

        LogD("share(" + shareInfo.toString() + ") invoked!");

        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {

                LogD("分享开始1111111111111");
                // shareTo and mediaType must be present as decimal strings, since parseInt throws
                // on null or non-numeric text.
                int shareTo = Integer.parseInt(shareInfo.get("shareTo"));
                int mediaType = Integer.parseInt(shareInfo.get("mediaType"));

                //thumbSize同时设置缩略图宽高，thumbSizeX、thumbSizeY字段优先
                if (shareInfo.get("thumbSize") != null) {
                    thumbSizeX = Integer.parseInt(shareInfo.get("thumbSize"));
                    thumbSizeY = Integer.parseInt(shareInfo.get("thumbSize"));
                }

                // thumbSizeX and thumbSizeY override thumbSize only when both are given:
                // thumbSize=100 with only thumbSizeX=200 still yields 100 by 100.
                if (shareInfo.get("thumbSizeX") != null && shareInfo.get("thumbSizeY") != null) {
                    thumbSizeX = Integer.parseInt(shareInfo.get("thumbSizeX"));
                    thumbSizeY = Integer.parseInt(shareInfo.get("thumbSizeY"));
                }
                LogD("shareTo=" + shareTo + "mediaType=" + mediaType + "thumbSizeX=" + thumbSizeX + "thumbSizeY=" + thumbSizeY);

                // mediaType values other than 0 to 4 match no branch, so nothing is sent and no
                // result is reported.
                if (mediaType == 0)  // 发送文本消息
                    wxsharetext(shareInfo.get("text"), shareTo);

                if (mediaType == 1)  // 分享图片消息
                    wxsharebitmap(shareInfo.get("imagePath"), shareInfo.get("thumbImage"), shareTo);

                if (mediaType == 3)  // 音乐分享
                    wxsharemusic(shareInfo.get("url"), shareInfo.get("title"), shareInfo.get("text"), shareInfo.get("imagePath"), shareInfo.get("thumbImage"), shareTo);
                if (mediaType == 4)  //视频分享
                    wxsharevideo(shareInfo.get("url"), shareInfo.get("title"), shareInfo.get("text"), shareInfo.get("imagePath"), shareInfo.get("thumbImage"), shareTo);
                if (mediaType == 2)  //网页消息
                    wxsharewebpage(shareInfo.get("url"), shareInfo.get("title"), shareInfo.get("text"), shareInfo.get("imagePath"), shareInfo.get("thumbImage"), shareTo);
            }
        });
    }

    //分享文字到微信,text：代表分享文本值，shareType：0: 会话  1：朋友圈  2:收藏
    public void wxsharetext(String text, final int shareType) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msgText = new WXMediaMessage();
        msgText.mediaObject = textObj;
        msgText.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msgText;
        // A shareType outside 0 to 2 leaves req.scene at whatever the Req constructor set.
        if (shareType == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        if (shareType == 1)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (shareType == 2)
            req.scene = SendMessageToWX.Req.WXSceneFavorite;

        WxpayWrapper.getInstance().getApi().sendReq(req);
    }


    public void wxsharebitmap(final String imagePath, final String thumbImagePath, final int shareType) {
        // The main image is loaded without thumbnail downsampling, but is still JPEG-recompressed
        // when isCompress is on. A missing or undecodable file ends the share with result code 1.
        Bitmap bmp = getimage(imagePath, false);
        if (bmp == null) {
            shareResult(1, "image file is not exist");
            return;
        }
        WXImageObject imgObj;
        if (shareImageMethod.equals("1")) {
            LogD("method 1");
            imgObj = new WXImageObject(bmp);
        } else {
            LogD("method 2");
            imgObj = new WXImageObject();
            imgObj.setImagePath(imagePath);
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumbBmp = getimage(thumbImagePath, true);
        // Without a usable thumbnail file, the thumbnail is scaled from the main image to
        // thumbSizeX by thumbSizeY.
        if (thumbBmp == null)
            thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSizeX, thumbSizeY, true);

        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        if (shareType == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        if (shareType == 1)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (shareType == 2)
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        WxpayWrapper.getInstance().getApi().sendReq(req);

        // Both bitmaps are recycled only after sendReq, once the request has been built from them.
        if (bmp != null) {
            bmp.recycle();
        }
        if (thumbBmp != null) {
            thumbBmp.recycle();
        }

    }

    /**
     * isThumbnail requests thumbnail-sized downsampling. Returns null for a null or empty path, a
     * missing file, or any decoding exception.
     */
    private Bitmap getimage(String srcPath, boolean isThumbnail) {
        Bitmap bitmap = null;
        if (srcPath == null || srcPath.isEmpty())
            return null;
        try {

            File imageFile = new File(srcPath);
            if (imageFile.exists()) {
                if (!isCompress) {
                    bitmap = BitmapFactory.decodeFile(srcPath);

                    return bitmap;
                }
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                //开始读入图片，此时把options.inJustDecodeBounds 设为true
                newOpts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight; the
                // flag is reset before the real decode.
                BitmapFactory.decodeFile(srcPath, newOpts);//此时返回bm为空

                newOpts.inJustDecodeBounds = false;
                int be = 1;

                if (isThumbnail) {
                    //计算压缩比
                    int w = newOpts.outWidth;
                    int h = newOpts.outHeight;
                    float hh = 127.0f;
                    float ww = 127.0f;
                    // The longer side is divided by 127 and truncated: 1000 by 500 gives 1000/127
                    // = 7.87, so be = 7, and 300 by 900 also gives 7. A square image falls into
                    // neither branch and keeps be = 1.
                    if (w > h && w > ww) {
                        be = (int) (newOpts.outWidth / ww);
                    } else if (w < h && h > hh) {
                        be = (int) (newOpts.outHeight / hh);
                    }
                    if (be <= 0) be = 1;
                }

                newOpts.inSampleSize = be;//设置缩放比例
                //压缩好比例大小后再进行质量压缩
                bitmap = compressImage(BitmapFactory.decodeFile(srcPath, newOpts));
            }

        } catch (Exception e) {
            LogD("无法读取到图片" + e.getMessage());
            return null;
        }

        return bitmap;
    }

    /**
     * Lowers JPEG quality in steps of 10 until the output is at most 100 KB or quality 0 has been
     * tried. The first loop pass repeats quality 100.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int quality = 100;

        // The size test uses integer kilobytes, so the loop continues only while the output is at
        // least 103424 bytes. Quality runs 100, 90 and so on down to 0, at most 11 passes, after
        // which it is -10 and the loop ends.
        while (baos.toByteArray().length / 1024 > 100 && quality >= 0) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
            quality -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        // The bitmap returned is decoded from the final JPEG bytes, so it carries the quality
        // loss; it is not the input bitmap.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    //音乐分享
    public void wxsharemusic(String musicUrl, String musicTitle, String musicDescription, String imagePath, String thumbImagePath, final int shareType) {

        LogD("wwwwwwwwwwwwwwwww" + musicUrl);
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = musicUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = musicTitle;
        msg.description = musicDescription;

        Bitmap bmp = null;
        // The thumbnail file is tried first. Only if it yields nothing is the main image loaded,
        // itself thumbnail-downsampled, and scaled to thumbSizeX by thumbSizeY. If both fail, the
        // message goes out without thumbData.
        Bitmap thumbBmp = getimage(thumbImagePath, true);
        if (thumbBmp != null) {
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
        } else {
            bmp = getimage(imagePath, true);
            if (bmp != null) {
                thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSizeX, thumbSizeY, true);
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        if (shareType == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        if (shareType == 1)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (shareType == 2)
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        WxpayWrapper.getInstance().getApi().sendReq(req);

        // bmp is set only in the fallback branch, so when the thumbnail file succeeded only
        // thumbBmp is recycled.
        if (bmp != null) {
            bmp.recycle();
        }
        if (thumbBmp != null) {
            thumbBmp.recycle();
        }
    }


    //视频分享
    public void wxsharevideo(String videoUrl, String videoTitle, String videoDescription, String imagePath, String thumbImagePath, final int shareType) {

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;

        WXMediaMessage msg = new WXMediaMessage(video);

        msg.title = videoTitle;
        msg.description = videoDescription;

        Bitmap bmp = null;
        // Same thumbnail order as wxsharemusic: the thumbnail file first, then the main image
        // scaled to thumbSizeX by thumbSizeY, otherwise no thumbData.
        Bitmap thumbBmp = getimage(thumbImagePath, true);
        if (thumbBmp != null) {
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
        } else {
            bmp = getimage(imagePath, true);
            if (bmp != null) {
                thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSizeX, thumbSizeY, true);
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        if (shareType == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        if (shareType == 1)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (shareType == 2)
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        WxpayWrapper.getInstance().getApi().sendReq(req);

        if (bmp != null) {
            bmp.recycle();
        }
        if (thumbBmp != null) {
            thumbBmp.recycle();
        }
    }


    //网页分享
    public void wxsharewebpage(String webpageUrl, String webpageTitle, String webpageDescription, String imagePath, String thumbImagePath, final int shareType) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;


        WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.title = webpageTitle;
        msg.description = webpageDescription;


        Bitmap bmp = null;
        // Same thumbnail fallback as the music and video shares.
        Bitmap thumbBmp = getimage(thumbImagePath, true);
        if (thumbBmp != null) {
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
        } else {
            bmp = getimage(imagePath, true);
            if (bmp != null) {
                thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSizeX, thumbSizeY, true);
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }
        }


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        if (shareType == 0)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        if (shareType == 1)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        if (shareType == 2)
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        WxpayWrapper.getInstance().getApi().sendReq(req);

        if (bmp != null) {
            bmp.recycle();
        }
        if (thumbBmp != null) {
            thumbBmp.recycle();
        }
    }

    /**
     * The ternary's else branch is the whole concatenation, so "webpage" gives "webpage" followed
     * by the current millisecond count, and a null type gives only the count.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    public boolean isFunctionSupported(String functionName) {
        LogD("isFunctionSupported(" + functionName + ") invoked!");
        boolean ret = false;
        // getMethods lists public methods including inherited ones, so names such as share,
        // wxsharetext or toString return true, while private ones such as getimage return false.
        // Parameters are not compared.
        Method[] methods = ShareWxpay.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(functionName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public void setDebugMode(boolean bDebug) {
        LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
    }

    @Override
    public String getPluginVersion() {
        LogD("getPluginVersion() invoked!");
        return PLUGIN_VERSION;
    }

    @Override
    public String getSDKVersion() {
        LogD("getSDKVersion() invoked!");
        return SDK_VERSION;
    }

    /**
     * Callable without an instance. It forwards ret and msg to ShareWrapper with the last
     * constructed adapter, and does nothing before any instance exists.
     */
    public static void shareResult(final int ret, final String msg) {

        if (mAdapter != null) {
            ShareWrapper.onShareResult(mAdapter, ret, msg);
        }
    }
}
