/*
 * Shows one teacher's profile. onCreate reads teacher_id from the intent, requests
 * teacher_info.php for it, and prepares a bitmap loader. The answer hides the progress bar,
 * reveals the scroll view, fills the name, HTML intro, school, up to three labels and experience,
 * and last loads the avatar, which is redrawn as a circle. The back icon closes the screen.
 */
package com.quanebex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanebex.application.MyException;
import com.quanebex.utils.BitmapTools;
import com.quanebex.utils.Const;
import com.quanebex.utils.JSONTools;
import com.quanebex.view.MyScrollView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 老师的一些详细资料
 */
public class TeacherDefiniteActivity extends BaseNetActivity {
    @ViewInject(R.id.teacher_definite_back_iv)
    private ImageView back_iv;

    /**
     * Shows the loading image first, then the circular avatar set in loadIcon.
     */
    @ViewInject(R.id.teacher_definite_icon)
    private ImageView head_icon;

    @ViewInject(R.id.teacher_definite_name)
    private TextView teacher_name;

    /**
     * label_tv01 is always filled when labels exist; tv02 and tv03 are made visible only for two
     * or three parts.
     */
    @ViewInject(R.id.teacher_definite_label_ll)
    private LinearLayout label_ll;
    @ViewInject(R.id.teacher_definite_label_tv01)
    private TextView label_tv01;
    @ViewInject(R.id.teacher_definite_label_tv02)
    private TextView label_tv02;
    @ViewInject(R.id.teacher_definite_label_tv03)
    private TextView label_tv03;

    @ViewInject(R.id.teacher_definite_age)
    private TextView age_tv;

    /**
     * Hidden when exp comes back as the text "null".
     */
    @ViewInject(R.id.teacher_definite_age_ll)
    private LinearLayout teacher_age_ll;

    @ViewInject(R.id.teacher_definite_scope)
    private TextView school_tv;

    @ViewInject(R.id.teacher_definite_intro)
    private TextView teacher_intro;

    @ViewInject(R.id.teacher_definite_bar_id)
    private ProgressBar bar;

    /**
     * Made visible only once JSONTools.getObject returns an object.
     */
    @ViewInject(R.id.teacher_definite_scrollview)
    private MyScrollView myScrollView;

    /**
     * Created in onCreate and used only by loadIcon.
     */
    private BitmapUtils bitmapUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_definite);
        ViewUtils.inject(this);
        // Stays 0 when there is no intent or no teacher_id extra, so mt_id=0 is requested.
        int teacher_id = 0;
        // 获取老师的id
        Intent intent = getIntent();
        if (intent != null) {
            teacher_id = intent.getIntExtra("teacher_id", 0);
        }
        // 访问网络
        baseGo2NetOnGet("teacher_info.php?mt_id=" + teacher_id, true, null);
        bitmapUtils = new BitmapUtils(this);
        // This image is shown in head_icon while the avatar downloads.
        bitmapUtils.configDefaultLoadingImage(R.drawable.event_list_head_bg);

        initViews();
    }

    private void initViews() {
        // The activity itself handles the click in onClick.
        back_iv.setOnClickListener(this);
    }

    /**
     * @Description 加载老师头像
     * @param url
     *            地址
     */
    private void loadIcon(String url) {
        // url is a relative path joined to a fixed base, so "face/1.jpg" becomes the base followed
        // by face/1.jpg.
        bitmapUtils.display(head_icon, "http://www.tutor-app.example/" + url, new BitmapLoadCallBack<View>() {

            @Override
            public void onLoadFailed(View container, String uri, Drawable drawable) {
            }

            @Override
            public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                    BitmapLoadFrom from) {

                // Instead of the plain image, a round bitmap made by BitmapTools.getCircleBitmap
                // is put in the view.
                head_icon.setImageBitmap(BitmapTools.getCircleBitmap(bitmap, 40, 80));
            }
        });
    }

    @Override
    public void onVisitSuccess(String url_post, ResponseInfo<String> info) {
        super.onVisitSuccess(url_post, info);
        // The bar is hidden before parsing, so it is gone even when the answer cannot be read.
        bar.setVisibility(View.GONE);
        JSONObject object;
        try {
            object = JSONTools.getObject(info.result);
            myScrollView.setVisibility(View.VISIBLE);
            teacher_name.setText(object.getString("mt_name"));// 名字
            // memo may contain HTML tags, which Html.fromHtml turns into styled text.
            teacher_intro.setText(Html.fromHtml(object.getString("memo")));// 老师的简历
            school_tv.setText(object.getString("mechanism"));// 学校

            String label = object.getString("cc_name");// 获取所属标签
            // 加载老师的所属标签
            if (label == null || "".equals(label) || "null".equals(label)) {// 没有任何标签
            } else {
                initLabel(label);
            }

            String age = object.getString("exp");// 年龄
            // Only the text "null" hides the row; an empty string is shown as empty text.
            if ("null".equals(age)) {
                teacher_age_ll.setVisibility(View.GONE);
            } else {
                age_tv.setText(age);// 设置
            }

            // Loading the avatar comes last, so a missing field above throws and skips it.
            String head_url = object.getString("mt_face");
            // 加载头像
            loadIcon(head_url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description 初始化老师的所属标签
     * @param str
     */
    private void initLabel(String str) {
        String[] strs = Const.sqlitStr(str);
        label_tv01.setText(strs[0]);
        // For one part only tv01 is set. For two parts tv02 is also shown, and for three parts
        // both tv02 and tv03. With four or more parts neither branch matches, so only the first is
        // shown.
        if (strs.length == 2) {
            label_tv02.setText(strs[1]);
            label_tv02.setVisibility(View.VISIBLE);
        } else if (strs.length == 3) {
            label_tv03.setText(strs[2]);
            label_tv03.setVisibility(View.VISIBLE);
            label_tv02.setText(strs[1]);
            label_tv02.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled; other clicks do nothing.
        if (v == back_iv) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page-level analytics; onPageStart here is paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("TeacherDefiniteActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TeacherDefiniteActivity");
        MobclickAgent.onPause(this);
    }

}
