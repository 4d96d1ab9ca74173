package cn.uc.gamesdk.core.view.menu;

/**
 * 菜单项被选中（由消息转来，而非点击视图）时的监听。
 */
public interface DialogClickListener {
	/**
	 * @param data 菜单项的业务
	 * @param view 菜单视图
	 */
	void onItemClick(String data, MenuView view);
}
