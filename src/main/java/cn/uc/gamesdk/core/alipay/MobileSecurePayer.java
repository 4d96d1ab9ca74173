/*
 * Pays through the secure-pay plugin app's bound service. pay binds with an explicit package; once
 * connected, a worker thread sends one raw binder transaction with the order text, reads back a
 * result string, unbinds and posts the string to the caller's handler. The return value only
 * reports whether binding started, not whether payment succeeded.
 */
package cn.uc.gamesdk.core.alipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import cn.uc.gamesdk.lib.log.Logger;

/**
 * 通过支付宝安全支付插件的服务付款：绑定插件的服务，提交订单，把结果串发给调用方的Handler。
 */
public class MobileSecurePayer {
	private static final String TAG = "MobileSecurePayer";
	private static final String SERVICE_ACTION = "com.eg.android.AlixPay.IAlixPay";
	private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

	/**
	 * 付款，结果以Message(what, 结果串)发给handler
	 * 
	 * @return 已连接插件的服务
	 */
	public boolean pay(final String orderInfo, final Handler handler, final int what, final Activity activity) {
		// Binding on the application context keeps the connection independent of the activity's
		// lifecycle.
		final Context context = activity.getApplicationContext();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, final IBinder service) {
				final ServiceConnection self = this;
				// The transaction runs off the main thread because transact blocks until the
				// remote service replies, and onServiceConnected is called on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = null;
						Parcel data = Parcel.obtain();
						Parcel reply = Parcel.obtain();
						try {
							// The parcel is written as interface token then order string, and sent
							// with the first call code.
							data.writeInterfaceToken(DESCRIPTOR);
							data.writeString(orderInfo);
							service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
							// readException rethrows any exception the remote side wrote before
							// the string result.
							reply.readException();
							result = reply.readString();
						} catch (RemoteException e) {
							Logger.error(TAG, "pay", "调用安全支付插件失败", e);
						} finally {
							data.recycle();
							reply.recycle();
							context.unbindService(self);
						}
						// Sent even on failure; the message obj is then null, so the handler must
						// accept a null result.
						handler.sendMessage(Message.obtain(handler, what, result));
					}
				}).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION);
		// setPackage makes the intent explicit to the plugin's package, which bindService requires
		// on newer Android versions.
		intent.setPackage(MobileSecurePayHelper.PLUGIN_PACKAGE);
		return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
}
