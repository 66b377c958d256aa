package com.quanebex.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * @功能描述: 微信分享客户端返回到此位置
 */
public class WXEntryActivity extends WXCallbackActivity {
}
