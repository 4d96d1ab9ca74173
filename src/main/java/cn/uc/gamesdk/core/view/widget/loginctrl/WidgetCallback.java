package cn.uc.gamesdk.core.view.widget.loginctrl;

/**
 * 界面控件把用户操作的结果交给控制器的回调。
 * 
 * @param <T> 结果码的类型
 */
public interface WidgetCallback<T> {
	/**
	 * code names the action, and data's type depends on it, e.g. a QqLoginRecord for
	 * HistoryLoginView.CMD_SELECT.
	 */
	void onResult(T code, Object data);
}
