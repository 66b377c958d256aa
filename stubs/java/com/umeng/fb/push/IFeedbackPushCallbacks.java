/*
 * Stand-in for Umeng feedback's IFeedbackPushCallbacks. The app only names the type
 * (IFeedbackPush.setFBPushCallbacks).
 */
package com.umeng.fb.push;

public interface IFeedbackPushCallbacks {
}
