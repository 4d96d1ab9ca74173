/*
 * Presents a single untitled, non-cancelable dialog that is reused across update states.
 * applyConfig sets window size, background and layout content, and forwards close, main and assist
 * clicks to one listener as BUTTON_CLOSE, BUTTON_MAIN or BUTTON_ASSIST. While the config shows a
 * progress bar, a receiver registered on GlobalVars.context turns update-rate broadcasts into
 * title updates; it is unregistered when the bar is hidden or the dialog leaves its window.
 */
package cn.uc.gamesdk.core.view.updategame;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.config.UpdateGameDialogConfig;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 更新游戏对话框类
 * 
 * 负责与上层控制器进行对接，接收配置文件及指令，根据配置与指令创建布局，并将布局与按钮事件回传  
 */
public class UpdateGameDialog extends Dialog {
	
	private static final String TAG = "UpdateGameDialog";

	// 更新对话框内的关闭按钮 
	public final static int BUTTON_CLOSE = 1;
	// 更新对话框内的主按钮
	public final static int BUTTON_MAIN = 2;
	// 更新对话框内的辅助按钮
	public final static int BUTTON_ASSIST = 3;


	// 界面控件
	private UpdateGameDialogLayout contentView = null;

	// 更新进度监听器
	private UpdateReceiver receiver = null;

	// 更新游戏配置
	private UpdateGameDialogConfig config = null;
	
	private Activity activity=null;
	
	public UpdateGameDialog(Activity activity) {
		
		super(activity);
		this.activity=activity;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// The layout reports a new height through this callback, and the window keeps the
		// configured width; it reads config, so applyConfig must have run before the layout
		// reports.
		contentView = new UpdateGameDialogLayout(activity, 
				new UniversalCallback<Integer>(){
					public void updateLayout(final Integer width,final Integer height){
						getWindow().setLayout(config.width,height);
					}
					@Override
					public void callback(Integer type, Integer data) {
						this.updateLayout(type, data);
					}
				});
		setContentView(contentView);
	}

	public UpdateGameDialogConfig getConfig(){
		return this.config;
	}
	/**
	 * 对话框配置应用函数，<br />
	 * 将UpdateGameDialogConfig对象映射成具体参数
	 * 
	 * @param config 更新游戏对话框配置对象
	 * @param listener 按钮监听器
	 */
	public void applyConfig(UpdateGameDialogConfig config,final DialogInterface.OnClickListener listener) {

		// The config is kept so the controller can read it back through getConfig and restore it
		// later.
		this.config = config;

		// 初始化窗口大小
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = config.width;
		lp.height = config.height;

		
		// 初始化背景图片
		getWindow().setBackgroundDrawable(
				DrawableUtil.loadDrawable(activity, config.bgNormalPath));
		// 填充配置信息布局
		contentView.setConfig(config);

		// 初始化关闭按钮监听事件
		contentView.setCloseListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 通知外部事件
						listener.onClick(UpdateGameDialog.this,
								BUTTON_CLOSE);
					}
				});

		// 初始化主按钮监听事件
		contentView.setMainButtonListener(
				 new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onClick(UpdateGameDialog.this,
								BUTTON_MAIN);
					}
				});

		// 初始化辅助按钮监听事件
		contentView.setAssistButtonListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onClick(UpdateGameDialog.this,
								BUTTON_ASSIST);
					}
				});
		// 显示进度条时注册进度广播，否则注销
		if(config.progressBarConfig.visibile){
			// Registered at most once and kept across config changes while the progress bar stays
			// visible.
			if(receiver==null){
				Logger.debug(TAG, "registerReceiver", "注册更新进度广播");
				IntentFilter intentFilter = new IntentFilter();  
				intentFilter.addAction("cn.uc.gamesdk.lib.util.net.updaterate");  
				receiver =new UpdateReceiver();
				GlobalVars.context.registerReceiver(receiver, intentFilter); 
			}
			// Each apply with a progress bar starts the title at 0 before broadcasts arrive.
			contentView.updateTitle(0);
		}else{
			if(receiver!=null)
			{
				Logger.debug(TAG, "registerReceiver", "注销更新进度广播");
				GlobalVars.context.unregisterReceiver(receiver);
				receiver = null;
			}
		}
	}

	// 对话框关闭或随Activity销毁时注销进度广播
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering here keeps the app-context receiver from outliving the dialog when it
		// closes or its activity is destroyed.
		if (receiver != null) {
			GlobalVars.context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// 对话框网络通信广播接收器
	private class UpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(StringUtils.isEqual(intent.getAction(), "cn.uc.gamesdk.lib.util.net.updaterate")){
				Bundle bundle=intent.getExtras();
				// The rate comes from the controller's downloadCallback progress branch, which
				// puts it as an Integer extra.
				int rate=bundle.getInt("rate");
				Logger.debug(TAG, "receiver", "更新进度:"+rate);
				contentView.updateTitle(rate);

			}
		}
	}

}
