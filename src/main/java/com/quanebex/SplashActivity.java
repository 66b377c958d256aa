/*
 * Shows a fading splash image while it prepares the first screen: it loads the stored user or asks
 * for a guest login, asks the server for version info, and only after the fade ends requests the
 * home data. Every answer comes back through onVisitSuccess or onVisitFailure and is told apart by
 * the requested URL. The two flags version_checked and index_loaded are shared by both callbacks,
 * and go2main runs when the second of the version and home answers arrives. go2main passes the ad
 * list, counts, new-event and new-message flags and update info to MainActivity, then closes this
 * screen.
 */
package com.quanebex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quanebex.application.MyApplication;
import com.quanebex.application.MyException;
import com.quanebex.bean.User;
import com.quanebex.bean.ViewPagerBean;
import com.quanebex.utils.JSONTools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 启动页
 */
public class SplashActivity extends BaseNetActivity {
    @ViewInject(R.id.splash_iv)
    private ImageView splash_iv;

    /**
     * Holds visit_num and visit_myMSG, which are written here, and event_id and msg_id, which are
     * only read here.
     */
    private SharedPreferences sp;// 用来存储一些临时数据
    private MyApplication application;// 全局变量
    /**
     * The first User row from the local database, or a guest created in saveDB; it stays null
     * until one of these succeeds.
     */
    private User user;
    /**
     * Ads parsed from the home answer and sorted by ad_order; it stays null if that answer fails
     * or breaks before the list is built, and is passed on as it is.
     */
    private ArrayList<ViewPagerBean> beans;

    /**
     * Set to true when v_limit is 2 and to false when it is 1; any other value keeps false.
     */
    private boolean updata;
    private String updata_url;
    private String new_version;

    /**
     * Read from the home answer; each stays 0 if parsing stops before it is reached.
     */
    private int teacher_count;
    private int coures_count;
    private int event_count;// 活动数量

    private boolean has_newEvent = false;// 检测是否有新的活动
    private boolean has_newMsg = false;// 检测是否有新的消息
    // The main screen takes the update extras too, so it opens once both answers are in.
    private boolean version_checked, index_loaded;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        application = ((MyApplication) getApplication());
        // ViewUtils.inject runs after setContentView so the annotated views can be found in the
        // layout.
        ViewUtils.inject(this);
        // init sp
        sp = getSharedPreferences("quanebex_sp", Context.MODE_PRIVATE);
        // Resets the visit_myMSG flag on every launch; commit writes it before moving on.
        sp.edit().putBoolean("visit_myMSG", false).commit();

        // 是否第一次进入应用
        firstVisit();
        // 检测版本更新
        checkVersion();
        // The home request waits for the fade animation, so the main screen cannot open before the
        // splash has been shown.
        initViews();
    }

    /**
     * 检测版本更新问题
     */
    private void checkVersion() {
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // With no user, or a user without a name, "0" is sent; on a first visit the user is
            // still null here, so the id is 0.
            if (user != null && user.getName() != null) {
                pairs.add(new BasicNameValuePair("u_id", user.getuID() + ""));
            } else {
                pairs.add(new BasicNameValuePair("u_id", "0"));
            }

            xUtilsTools.visitServerOnGet("check_appver.php", false, pairs);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        splash_iv.startAnimation(anim);

        // When the fade ends, the only action is the home-data request; its answer arrives in
        // onVisitSuccess or onVisitFailure.
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束后请求首页数据
                go2Net("app_index.php", null);
            }
        });
    }

    /**
     * 主要判断是否是第一次进入应用
     */
    private void firstVisit() {
        // Only zero versus non-zero matters; the count goes from 0 to 1 once and is not raised
        // again here.
        int visit_num = sp.getInt("visit_num", 0);
        if (visit_num == 0) {// 第一次访问
            // 通过网络获取guest登陆信息并保存到本地
            go2Net("guest_login.php", null);
            // The counter is written as soon as the request is sent, not on success. If the guest
            // login fails, the next launch takes the else branch, where finding no stored user
            // sends guest_login again.
            visit_num++;
            sp.edit().putInt("visit_num", visit_num).commit();
        } else {
            try {
                // findFirst gives the first stored User, or null when the table is empty.
                user = dbUtils.findFirst(Selector.from(User.class));
                if (user == null) {
                    go2Net("guest_login.php", null);
                }

            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Sends a GET for url_post with optional parameters (every caller here passes null); the
     * result arrives later through the visit callbacks.
     */
    private void go2Net(String url_post, List<NameValuePair> pair) {
        try {
            xUtilsTools.visitServerOnGet(url_post, false, pair);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description 保存guest登陆信息到本地
     * @param json
     */
    private void saveDB(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = JSONTools.getObject(json);
            // A guest is created only when no user was loaded, and only its guest name is stored,
            // taken from guest_id. Any parse or database error is printed and user is left as it
            // was.
            if (user == null) {
                user = new User();
                user.setGuest_name(jsonObject.getString("guest_id"));
                dbUtils.save(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /***
     * 更新版本信息
     * 
     * @param json
     */
    private void initNetVersion(String json) {
        JSONObject response;
        try {
            response = new JSONObject(json);
            int status = response.getInt("status");
            // Only status 1 fills the fields; otherwise the update URL and version stay null and
            // updata stays false.
            if (status == 1) {
                JSONObject object = response.getJSONObject("data");
                int type = object.getInt("v_limit");
                if (type == 2) {// 强制升级
                    updata = true;
                } else if (type == 1) {// 不强制升级
                    updata = false;
                }
                new_version = object.getString("v_num");
                updata_url = object.getString("v_url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 跳转到主界面
     */
    private void go2main() {
        // Everything gathered so far goes out as extras, including nulls and zeros from answers
        // that failed.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putParcelableArrayListExtra("viewpagerbeans", beans);// 跳转到主界面的Bean对象
        intent.putExtra("teacher_count", teacher_count);
        intent.putExtra("coures_count", coures_count);
        intent.putExtra("has_newEvent", has_newEvent);
        intent.putExtra("has_newMsg", has_newMsg);
        intent.putExtra("event_count", event_count);
        intent.putExtra("updata_url", updata_url);
        intent.putExtra("updata_num", new_version);
        intent.putExtra("updata", updata);
        startActivity(intent);
        // finish removes the splash from the back stack, so pressing back in the main screen does
        // not return here.
        finish();
    }

    @Override
    public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
        super.onVisitSuccess(url_post, info);
        if ("app_index.php".equals(url_post)) {// 访问启动页数据
            JSONObject object;
            try {
                object = JSONTools.getObject(info.result);
                JSONObject object2 = object.getJSONObject("ad_list");// 广告列表
                // The key order of a JSONObject is not defined, which is why the list is sorted
                // afterwards.
                Iterator<?> iter = object2.keys();
                // 初始化广告bean
                beans = new ArrayList<ViewPagerBean>();
                while (iter.hasNext()) {
                    String keyString = iter.next().toString();
                    JSONObject itemJson = object2.getJSONObject(keyString);
                    ViewPagerBean bean = new ViewPagerBean();
                    bean.setId(itemJson.getInt("ad_id"));
                    bean.setLoad_url(itemJson.getString("ad_img"));
                    bean.setOrder(itemJson.getInt("ad_order"));
                    bean.setType(itemJson.getInt("ad_type"));
                    bean.setObj_id(itemJson.getInt("obj_id"));
                    bean.setWap_url(itemJson.getString("ad_url"));
                    beans.add(bean);
                }
                // The list is sorted ascending by ad_order. For orders 3 and 1, 3 - 1 = 2 is
                // positive, so the ad with order 1 comes first.
                Collections.sort(beans, new Comparator<ViewPagerBean>() {
                    @Override
                    public int compare(ViewPagerBean arg0, ViewPagerBean arg1) {
                        return arg0.getOrder() - arg1.getOrder();
                    }

                });
                // 进行一些其他东西的判断:是否有新活动，是否有新消息
                // 判断是否有新的活动
                int event_id = object.getInt("activity_id");
                // A stored id of 0 is the default. For example, stored 5 and server 7 means 5 < 7,
                // so has_newEvent becomes true and 7 goes to the application object.
                int old_event_id = sp.getInt("event_id", 0);
                if (old_event_id < event_id) {// 说明有新的活动
                    has_newEvent = true;
                    application.setNew_event_id(event_id);// 写入进系统全局变量
                }

                // 判断是否有新消息
                int msg_id = object.getInt("msg_id");
                int old_msg_id = sp.getInt("msg_id", 0);
                if (old_msg_id < msg_id) {
                    has_newMsg = true;
                    application.setNew_msg_id(msg_id);// 写入进系统全局变量
                }

                // The counts are read last, so a missing field above leaves all three at 0.
                teacher_count = object.getInt("tutor_count");
                coures_count = object.getInt("course_count");
                event_count = object.getInt("activity_count");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MyException e) {
                e.printStackTrace();
            }
            // The main screen opens also when a field above is missing or the answer is not
            // parsed: it then shows what was read, with the counts left at 0.
            index_loaded = true;
            // If the version answer has not arrived yet, versionChecked opens the main screen
            // later.
            if (version_checked) {
                go2main();// 跳转到主界面
            }

        } else if ("guest_login.php".equals(url_post)) {// 第一次获取guest登陆信息
            // The guest answer only fills the user; it does not affect when the main screen opens.
            saveDB(info.result);
        } else if ("check_appver.php".equals(url_post)) {// 检测版本更新
            initNetVersion(info.result);
            // It counts as answered even when status is not 1.
            versionChecked();
        }
    }

    @Override
    public void onVisitFailure(String url_post, String msg) {
        super.onVisitFailure(url_post, msg);
        // A failed version check still counts as answered, so startup is not blocked waiting for
        // version info. A failed guest login is not handled.
        if ("check_appver.php".equals(url_post)) {
            versionChecked();
        } else if ("app_index.php".equals(url_post)) {// 启动页数据没有取到，同样进入主界面
            index_loaded = true;
            if (version_checked) {
                go2main();
            }
        }
    }

    /**
     * Marks the version answer as in and opens the main screen if the home answer already arrived;
     * whichever of the two comes second triggers go2main.
     */
    private void versionChecked() {
        version_checked = true;
        if (index_loaded) {
            go2main();
        }
    }

}
