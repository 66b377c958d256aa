/*
 * Stand-in for Umeng feedback's FBMessage: a pushed feedback message. The app only names the type
 * (IFeedbackPush.dealFBMessage).
 */
package com.umeng.fb.push;

public class FBMessage {
}
