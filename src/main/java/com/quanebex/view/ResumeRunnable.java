/*
 * Sends search_index.php when the discovery page has no schools yet or pendingRefresh is set. The
 * flag is cleared before the request is sent, so one flagged run issues only one request.
 */
package com.quanebex.view;

/**
 * 发现页显示后的数据加载：还没有数据或标记了需要刷新时，请求search_index.php（带用户信息，点赞状态因人而异）。
 */
public class ResumeRunnable implements Runnable {
	private NewMainFindFragment fragment;

	public ResumeRunnable(NewMainFindFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.schools == null || fragment.pendingRefresh) {
			fragment.pendingRefresh = false;
			fragment.sendUserRequest("search_index.php", null, false);
		}
	}
}
