/*
 * Clears the activity's pendingTab, records where as lastSelectedTab, then highlights tab through
 * updateTabState.
 */
package com.quanebex;

/**
 * 在当前UI线程任务之后切换底部菜单的状态：记下来源页，高亮tab。
 */
public class TabChangeRunnable implements Runnable {
	private NewMainActivity activity;
	private int tab;
	private int where;

	public TabChangeRunnable(NewMainActivity activity, int tab, int where) {
		this.activity = activity;
		this.tab = tab;
		this.where = where;
	}

	@Override
	public void run() {
		activity.pendingTab = null;
		activity.lastSelectedTab = where;
		activity.updateTabState(tab);
	}
}
