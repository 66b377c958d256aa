/*
 * Sends API requests through one xUtils HttpUtils per instance and reports them to an optional
 * OnVisitListener. Each request first passes checkNet; when the device is offline, that shows a
 * toast and nothing is sent, and the listener is not called. Otherwise the common signed
 * parameters from Const.createHttpList come first and the caller's values follow. POST bodies and
 * GET query strings go to BASE_URL plus the given path, and every callback passes that path back
 * so one listener can tell requests apart. A failure also shows a toast.
 */
package com.quanebex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.quanebex.inter.OnVisitListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;

public class XUtilsTools {
    
    public static final String BASE_URL = "http://www.app-server.example/api/kwb_api/";
    
    /**
     * Used for toasts, network checks and the package lookup inside createHttpList, so it is held
     * for this object's whole life.
     */
    private Context mContext;
    
    private HttpUtils httpUtils;
    
    /**
     * Optional for the plain POST and GET, which check it for null. Set it before calling
     * visitServerOnPost4Img, whose callbacks call it directly.
     */
    private OnVisitListener listener;
    
    public XUtilsTools(Context context) {
        this.mContext = context;
        httpUtils = new HttpUtils();
    }
    
    public void setListener(OnVisitListener listener) {
        this.listener = listener;
    }
    
    /**
     * values may be null or empty. Names that repeat a common parameter are not removed, so both
     * copies are sent.
     */
    public void visitServerOnPost (List<NameValuePair> values,final String url_post) throws PackageManager.NameNotFoundException {
        if (checkNet()) {
            List<NameValuePair> nameValuePairs = null;
            
                // A fresh list on each call, so appending caller values never changes another
                // request's parameters.
                nameValuePairs= Const.createHttpList(mContext);
            
             if(values != null && values.size() >0){
                for (int i = 0; i < values.size(); i++) {
                     nameValuePairs.add(values.get(i));
            }
             }
            RequestParams params1 = new RequestParams("utf_8"); 
            params1.addBodyParameter(nameValuePairs);
            // Asynchronous: the method returns once the request is queued, and the outcome arrives
            // only through the callbacks below.
            httpUtils.send(HttpRequest.HttpMethod.POST, BASE_URL + url_post, params1, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    if (listener != null) {
                        listener.onVisitStart(url_post);
                    }
                }
                
                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    // arg1 is the failure message; it reaches the listener before the toast is
                    // shown.
                    if (listener != null) {
                        listener.onVisitFailure(url_post, arg1);
                    }
                    Toast.makeText(mContext, "网络连接异常", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onSuccess(ResponseInfo<String> arg0) {
                    if (listener != null) {
                        listener.onVisitSuccess(url_post, arg0);
                    }
                }
            });
        }
    }
    
    
    /**
     * Same as visitServerOnPost plus a multipart user_pic field. The field holds the given file,
     * or an empty string when file is null, so it is always present.
     */
    public void visitServerOnPost4Img (List<NameValuePair> values,final String url_post,File file) throws PackageManager.NameNotFoundException {
        if (checkNet()) {
            List<NameValuePair> nameValuePairs = null;
            
                nameValuePairs= Const.createHttpList(mContext);
            
             if(values != null && values.size() >0){
                for (int i = 0; i < values.size(); i++) {
                     nameValuePairs.add(values.get(i));
            }
             }
            RequestParams params1 = new RequestParams("utf_8"); 
            params1.addBodyParameter(nameValuePairs);
            if (file != null) {
                params1.addBodyParameter("user_pic", file);
            }else {
                params1.addBodyParameter("user_pic", "");
            }
            httpUtils.send(HttpRequest.HttpMethod.POST, BASE_URL + url_post, params1, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    // Logs the request URL here, and below the failure message and the response
                    // body, all under MY_TAG.
                    Log.e("MY_TAG", "url == " + getRequestUrl());
                    listener.onVisitStart(url_post);
                }
                
                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    Log.e("MY_TAG", "访问失败  msg == " + arg1);
                    listener.onVisitFailure(url_post, arg1);
                    Toast.makeText(mContext, "网络连接异常", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onSuccess(ResponseInfo<String> arg0) {
                    Log.e("MY_TAG", "访问成功 result == " + arg0.result);
                    listener.onVisitSuccess(url_post, arg0);
                }
            });
        }
    }
    
    /**
     * mark tells whether url_post already has a query string: false appends '?', true appends '&'.
     * For url_post "list" with mark false, the URL becomes BASE_URL +
     * "list?phonemodel=...&...&strmd5=...". Values are escaped with Uri.encode; names are not.
     */
    public void visitServerOnGet(final String url_post,boolean mark,List<NameValuePair> values) throws PackageManager.NameNotFoundException {
        if (checkNet()) {
            List<NameValuePair> params = Const.createHttpList(mContext);
            if (values != null && values.size() >0 ) {
                for (int i = 0; i < values.size(); i++) {
                    params.add(values.get(i));
                }
            }
            //10秒内直接使用缓存
            httpUtils.configCurrentHttpCacheExpiry(10*1000);
            StringBuilder builder = new StringBuilder(BASE_URL + url_post);
            if (!mark) {
                builder.append('?');
            }else {
                builder.append('&');
            }
            for(NameValuePair nvp : params){
                builder.append(nvp.getName()).append('=')
                    .append(Uri.encode(nvp.getValue())).append('&');
            }
            // Removes the '&' left after the last pair. The list always holds at least the nine
            // common pairs, so the '?' or '&' separator is never what gets deleted.
            builder.deleteCharAt(builder.length()-1);
            httpUtils.send(HttpRequest.HttpMethod.GET, builder.toString(), new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    if (listener != null) {
                        listener.onVisitStart(url_post);
                    }
                }
                
                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    // Here the toast comes before the listener, the reverse of visitServerOnPost's
                    // order.
                    Toast.makeText(mContext, "网络连接异常", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onVisitFailure(url_post, arg1);
                    }
                }
                
                @Override
                public void onSuccess(ResponseInfo<String> arg0) {
                    if (listener != null) {
                        listener.onVisitSuccess(url_post, arg0);
                    }
                }
            });
        }
    }
    
    /**
     * 检查网络是否可用
     * 
     * @return 返回是否可用
     */
    public boolean checkNet() {
        // 当前网络是否连接可用
        boolean isConn = NetWorkConnectionUtil
                .connectionNetWork(mContext);
        // NetWorkConnectionUtil decides what counts as connected. On false, the toast below is the
        // only feedback, since all three request methods then send nothing.
        if (isConn) {// 有网
            return true;
        } else {// 没网
            
            Toast.makeText(mContext, "目前网络连接不可用", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
