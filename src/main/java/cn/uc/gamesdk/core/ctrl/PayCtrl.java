/*
 * Starts payments and reports their outcome to the game through CpCallbackNotifier.
 * createWapPayOrder asks the server for a fixed-amount order and at once passes the resulting
 * PayOrder and response code to handlePayResult, which maps server codes to callback codes. The
 * two Alipay entry points only launch a payment and deliver results as Handler messages; they do
 * not call handlePayResult themselves.
 */
package cn.uc.gamesdk.core.ctrl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.uc.gamesdk.core.alipay.MobileSecurePayHelper;
import cn.uc.gamesdk.core.alipay.MobileSecurePayer;
import cn.uc.gamesdk.core.callback.CpCallbackNotifier;
import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.pay.PayOrder;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.net.request.CreateOrderRequest;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.PaymentInfo;

import com.alipay.sdk.app.PayTask;

/**
 * 充值相关逻辑控制器
 */
public class PayCtrl {

    /**
     * 固定金额支付订单的支付类型
     */
    public static final int FIXED_PAY_TYPE = 0;

    /**
     * 固定金额支付订单的支付类型名称
     */
    public static final String FIXED_PAY_TYPE_NAME = "\u56fa\u5b9a\u91d1\u989d\u652f\u4ed8";

    /**
     * 创建订单
     * 
     * @param amount
     *            充值金额
     * @return 创建订单接口的响应
     */
    public static HttpResponse createWapPayOrder(float amount) {
        CreateOrderRequest createOrder = new CreateOrderRequest();
        createOrder.setAmount(amount);
        createOrder.setPayType(FIXED_PAY_TYPE);
        createOrder.setSid(GlobalVars.currentSid);

        // 处理扩展参数
        PaymentInfo paymentInfo = GlobalVars.paymentInfo != null ? GlobalVars.paymentInfo
                : new PaymentInfo();
        createOrder.setGrade(paymentInfo.getGrade());
        createOrder.setRoleId(paymentInfo.getRoleId());
        createOrder.setRoleName(paymentInfo.getRoleName());
        createOrder.setCustomInfo(paymentInfo.getCustomInfo());

        HttpResponse response = ApiClient.request("pay.page.wap.create", createOrder,
                "core_3.4.17");
        int bizCode = response.getCode();
        // Stays null when the request failed, and is handed to handlePayResult as null in that
        // case.
        PayOrder payOrder = null;
        if (response.isSuccess()) {
            // 处理业务
            payOrder = new PayOrder();
            payOrder.setAmount(amount);
            payOrder.setPayAmount(amount);
            payOrder.setOrderId(response.getData().optString("orderId"));
            payOrder.setPayType(FIXED_PAY_TYPE);
            payOrder.setPayTypeName(FIXED_PAY_TYPE_NAME);
        }

        // 处理回调
        handlePayResult(payOrder, bizCode);
        // The raw response is returned so the caller can also inspect its code and data.
        return response;
    }

    /**
     * 支付宝快捷支付
     * 
     * @param activity
     *            发起支付的activity
     * @param orderInfo
     *            订单签名
     * @param handler
     *            支付结果处理器
     */
    public static void payWithAlipaySdk(final Activity activity,
            final String orderInfo, final Handler handler) {
        // PayTask.pay waits until the Alipay flow finishes, so it runs on a new thread; the result
        // string reaches the caller's handler as a Message with what set to 1.
        Thread payThread = new Thread() {
            public void run() {
                PayTask alipay = new PayTask(activity);
                String result = alipay.pay(orderInfo);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        payThread.start();
    }

    /**
     * 支付宝安全支付插件
     * 
     * @param strOrderInfo
     *            订单信息
     * @param payHandler
     *            支付结果处理器
     */
    public static void payWithSecurePlugin(Context context,
            String strOrderInfo, Handler payHandler) {
        MobileSecurePayHelper mobileSecurePayHelper = new MobileSecurePayHelper(
                context);

        boolean isMobile_spExist = mobileSecurePayHelper.detectMobile_sp();
        // If the plugin is not installed, the handler gets an empty message with what set to -1
        // and no payment starts.
        if (!isMobile_spExist) {
            // 支付宝插件不存在
            payHandler.sendEmptyMessage(-1);
            return;
        }
        try {
            MobileSecurePayer msp = new MobileSecurePayer();
            // The context must be an Activity: any other Context makes the cast throw, and the
            // catch below turns that into a toast.
            boolean bRet = msp.pay(strOrderInfo, payHandler, 1,
                    (Activity) context);
            // The toast and the stat event fire only when the plugin accepted the request.
            if (bRet) {
                AppContext.showToast("正在打开支付宝安全插件");
                Logger.stat("aliCallPlugin", "S", "");
            }
        } catch (Exception e) {
            AppContext.showToast("支付宝安全插件异常");
        }
    }

    /**
     * 处理充值结果的统一逻辑
     * 
     * @param payOrder
     *            充值信息
     * @param bizCode
     *            充值结果
     */
    public static void handlePayResult(PayOrder payOrder, int bizCode) {
        // Codes not listed below, failures included, are reported as -2; for example bizCode 11
        // becomes -11 and bizCode 1 becomes 0.
        int cpCode = -2;
        switch (bizCode) {
        case -4:
            cpCode = -10;
            break;
        case 1:
            // Together these two lines leave amount equal to payAmount.
            payOrder.setAmount(payOrder.getAmount());
            payOrder.setAmount(payOrder.getPayAmount());
            cpCode = 0;
            break;
        case 11:
            cpCode = -11;
            break;
        default:
            break;
        }

        // 回调充值结果
        CpCallbackNotifier.notifyPayResult(cpCode, payOrder);
    }
}
