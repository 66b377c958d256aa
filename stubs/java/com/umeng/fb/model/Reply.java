/*
 * Stand-in for Umeng feedback's Reply: a reply in a feedback conversation. The app only names the
 * type (IFeedbackPush.setDevRelpyList).
 */
package com.umeng.fb.model;

public class Reply {
}
