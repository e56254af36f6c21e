/*
 * Bridges React Native calls to the WeChat SDK for login authorization, a phone-number mini
 * program launch that follows it, and share, mini program and customer-service actions, with only
 * one operation in flight at a time. Each request is posted to the main-thread handler, claims the
 * single pending promise through begin, sends an SDK request, and waits. The reply comes back
 * through the static response entry point, which matches it against the stored transaction id,
 * phase and OAuth state before settling the promise. A 120-second deadline, pause/resume tracking
 * and clear settle the promise when no reply arrives. After a successful auth the session stays
 * open in the "authorized" phase, so the mini program step can reuse the same transaction.
 */
package com.selsarix.mrPro.wechat;

import logging.QuietLog;

import wxsupport.IgnoringWXHandler;
import wxsupport.PreparedShare;
import wxsupport.ShareBuilder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/** 微信 SDK 桥接：原生挂起回调、验证透传事务并防重放和悬挂。 */
public final class EmployeeWechatModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * One log implementation shared by every IWXAPI this class creates, both the module's own and
     * the throwaway ones made in handle.
     */
    private static final ILog QUIET = new QuietLog(4);
    /**
     * Session fields are not synchronized, so they are read and written only in code posted to
     * this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs ShareBuilder off the main thread. After invalidate shuts it down, any later submit
     * throws RejectedExecutionException.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posted 120000 ms after begin and removed whenever the operation settles, so it rejects only
     * an operation that is still pending.
     */
    private final Runnable deadline = () -> clear("timeout", "微信操作超时，请重试", false);
    /**
     * Runs 1500 ms after the host resumes from a pause taken while an operation was pending. If no
     * callback has settled it by then, an auth is rejected, and any other phase resolves null as a
     * dismissal.
     */
    private final Runnable resume = () -> {
        if (this.pending != null && this.left && getReactApplicationContext().getLifecycleState() == LifecycleState.RESUMED) {
            if ("auth".equals(this.phase)) clear("no_auth_callback", "微信未返回授权结果，请重试或使用其他方式登录", false);
            else clear(null, null, true);
        }
    };
    /**
     * Set by begin and cleared by clear only while it still points at this instance, so getActive
     * finds the module that owns the open session.
     */
    private static EmployeeWechatModule active;
    private IWXAPI api;
    /**
     * A non-null value means an operation is in flight, and begin refuses new work.
     */
    private Promise pending;
    private Future<?> preparation;
    private PreparedShare prepared;
    private String id;
    /**
     * Holds "auth_" plus a random UUID, which the auth callback must echo back.
     */
    private String state;
    /**
     * Holds "auth", "mini", "authorized", "complete" or one of the performAction names.
     * businessResponse and dispatchResponse choose their handling by this value.
     */
    private String phase;
    /**
     * Set on pause while an operation is pending, so a resume means the user came back from
     * WeChat.
     */
    private boolean left;

    public EmployeeWechatModule(ReactApplicationContext context) { super(context); context.addLifecycleEventListener(this); }
    @Override public String getName() { return "EmployeeWechat"; }

    /**
     * Creates the API once on first use and registers APP_ID with it. Only main-thread code calls
     * this.
     */
    private IWXAPI api() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(getReactApplicationContext(), APP_ID, true);
            api.setLogImpl(QUIET);
            api.registerApp(APP_ID);
        }
        return api;
    }

    @ReactMethod public void isInstalled(Promise promise) { main.post(() -> promise.resolve(api().isWXAppInstalled())); }

    @ReactMethod
    public void requestAuth(String transaction, Promise promise) {
        main.post(() -> {
            // The state is generated only after begin succeeds, so a rejected request leaves the
            // current session's state untouched.
            if (!begin(transaction, "auth", promise)) return;
            state = "auth_" + UUID.randomUUID().toString();
            SendAuth.Req request = new SendAuth.Req(); request.scope = "snsapi_userinfo"; request.state = state;
            request.transaction = transaction;
            try { if (!api().sendReq(request)) clear("launch_failed", "无法启动微信授权", false); }
            catch (Exception ignored) { clear("launch_failed", "无法启动微信授权", false); }
        });
    }

    @ReactMethod
    public void launchMiniProgram(String transaction, Promise promise) {
        main.post(() -> {
            // Accepted only right after the same transaction finished auth. begin makes an
            // exception for "mini" in the authorized phase, and a second launch after "complete"
            // fails here.
            if (!transaction.equals(id) || !"authorized".equals(phase)) { promise.reject("invalid_session", "微信授权已失效，请重新登录"); return; }
            if (!begin(transaction, "mini", promise)) return;
            WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
            request.userName = "YOUR_MINI_PROGRAM_ID"; request.path = "/pages/auth/phone/index";
            request.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            request.transaction = transaction;
            try { if (!api().sendReq(request)) clear("launch_failed", "无法启动手机号授权小程序", false); }
            catch (Exception ignored) { clear("launch_failed", "无法启动手机号授权小程序", false); }
        });
    }

    @ReactMethod public void cancel(String transaction) {
        // A stale transaction is ignored. A matching one resolves any pending promise with null
        // and also ends an authorized session.
        main.post(() -> { if (transaction.equals(id)) clear(null, null, true); });
    }

    @ReactMethod
    public void performAction(String transaction, String action, ReadableMap data, Promise promise) {
        // toHashMap copies the data into a plain map before the post, so the lambdas never touch
        // the ReadableMap.
        Map<String, Object> values = data.toHashMap();
        main.post(() -> {
            // These names become the phase that businessResponse uses to recognize the matching
            // reply.
            if (!Arrays.asList("shareText", "shareImage", "shareMiniProgram", "openMiniProgram", "customerService").contains(action)) { promise.reject("invalid_data", "微信操作类型无效"); return; }
            if (getReactApplicationContext().getLifecycleState() != LifecycleState.RESUMED) { promise.reject("not_active", "应用尚未进入前台"); return; }
            if (!begin(transaction, action, promise)) return;
            // The future is kept so that clear can cancel and interrupt preparation that is still
            // running.
            try { preparation = worker.submit(() -> prepareAction(action, values, transaction)); }
            catch (RejectedExecutionException ignored) { clear("unavailable", "微信模块已关闭", false); }
        });
    }

    /** Runs on the worker thread; the prepared content is handed back to the main thread. */
    private void prepareAction(String action, Map<String, Object> values, String transaction) {
        PreparedShare shared;
        try { shared = ShareBuilder.build(getReactApplicationContext(), action, values, transaction); }
        catch (Exception ignored) {
            // The operation may have been cleared or replaced while the worker ran, so the failure
            // is reported only if this transaction still owns the pending slot.
            main.post(() -> { if (transaction.equals(id) && pending != null) clear("prepare_failed", "微信分享内容准备失败，请检查图片和链接", false); });
            return;
        }
        main.post(() -> sendPrepared(transaction, shared));
    }

    /**
     * Rechecks ownership on the main thread. A stale result is released at the end. If the app has
     * left the foreground, the result is released and the operation is dismissed.
     */
    private void sendPrepared(String transaction, PreparedShare shared) {
        if (transaction.equals(id) && pending != null) {
            if (getReactApplicationContext().getLifecycleState() != LifecycleState.RESUMED) { shared.release(getReactApplicationContext()); clear(null, null, true); return; }
            prepared = shared;
            try {
                Context context = getReactApplicationContext();
                Uri uri = shared.uri;
                // Gives the WeChat package read access to a content URI so it can open the
                // prepared file.
                if (uri != null) context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // prepared keeps the content alive until the reply or a clear releases it.
                if (!api().sendReq(shared.request)) clear("launch_failed", "微信未接受此次操作", false);
            } catch (Exception ignored) { clear("launch_failed", "无法启动微信操作", false); }
            return;
        }
        shared.release(getReactApplicationContext());
    }

    /**
     * Rejects when something is pending, or when the phase is authorized or complete unless next
     * is "mini". For example, after auth resolves, performAction gets "busy" while
     * launchMiniProgram proceeds. On success it records the session, resets left, drops any old
     * resume check and starts the 120 s deadline.
     */
    private boolean begin(String transaction, String next, Promise promise) {
        if (pending != null || ("authorized".equals(phase) || "complete".equals(phase)) && !"mini".equals(next)) {
            promise.reject("busy", "微信操作正在进行"); return false;
        }
        if (getReactApplicationContext().getCurrentActivity() == null) { promise.reject("no_activity", "应用尚未进入前台"); return false; }
        if (!api().isWXAppInstalled()) { promise.reject("not_installed", "微信应用未安装"); return false; }
        id = transaction; phase = next; pending = promise; left = false; active = this;
        main.removeCallbacks(resume); main.removeCallbacks(deadline); main.postDelayed(deadline, 120000);
        return true;
    }

    /**
     * Cancels preparation, releases prepared content, stops both timers and resets every session
     * field. It then settles the captured promise, resolving null when dismiss is set or rejecting
     * with the code, which defaults to "cancelled". With nothing pending, it still resets the
     * session and returns without settling anything.
     */
    private void clear(String code, String message, boolean dismiss) {
        if (preparation != null) { preparation.cancel(true); preparation = null; }
        if (prepared != null) { prepared.release(getReactApplicationContext()); prepared = null; }
        main.removeCallbacks(deadline); main.removeCallbacks(resume);
        Promise current = pending; pending = null; id = null; state = null; phase = null; left = false;
        if (active == this) active = null;
        if (current == null) return;
        if (dismiss) current.resolve(null); else current.reject(code == null ? "cancelled" : code, message == null ? "授权已取消" : message);
    }

    public static void handle(Context context, Intent intent) {
        // A fresh API instance handles each incoming intent and is detached in finally, so the
        // module's own instance is never touched here. Errors are swallowed.
        IWXAPI handler = WXAPIFactory.createWXAPI(context, APP_ID, true); handler.setLogImpl(QUIET);
        try { handler.handleIntent(intent, new IgnoringWXHandler()); } catch (Exception ignored) {} finally { handler.detach(); }
    }

    public static EmployeeWechatModule getActive() { return active; }

    /**
     * Gives outside code the thread on which session fields may be touched.
     */
    public static Handler mainHandler(EmployeeWechatModule module) { return module.main; }

    private static void dispatchResponse(EmployeeWechatModule module, BaseResp response) {
        // A reply whose transaction is null or empty is accepted. A non-empty transaction must
        // equal id.
        if (module.pending == null || response.transaction != null && !response.transaction.isEmpty() && !response.transaction.equals(module.id)) return;
        if (module.businessResponse(response)) return;
        boolean authPhase = "auth".equals(module.phase) && response instanceof SendAuth.Resp;
        boolean miniPhase = "mini".equals(module.phase) && response instanceof WXLaunchMiniProgram.Resp;
        if (!authPhase && !miniPhase) return;
        if (authPhase) {
            String expected = module.state, actual = ((SendAuth.Resp) response).state;
            // An auth reply is dropped when no state was stored, or when its state differs and it
            // either succeeded or carried a non-empty state. A failed reply with an empty state
            // still passes, so a cancel without a state resolves as a dismissal.
            if (expected == null || expected.isEmpty() || !expected.equals(actual) && (response.errCode == BaseResp.ErrCode.ERR_OK || actual != null && !actual.isEmpty())) return;
        }
        if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) { module.clear(null, null, true); return; }
        // Any other error rejects with auth_denied in both the auth and mini phases.
        if (response.errCode != BaseResp.ErrCode.ERR_OK) { module.clear("auth_denied", "微信授权未完成，请重试", false); return; }
        WritableMap payload = Arguments.createMap();
        if (authPhase) {
            String code = ((SendAuth.Resp) response).code;
            if (code == null || code.isEmpty()) { module.clear("invalid_callback", "微信授权缺少code", false); return; }
            payload.putString("kind", "auth"); payload.putString("code", code); payload.putString("state", module.state);
            // The promise is settled by hand below, without clear, so id and this phase survive
            // for launchMiniProgram.
            module.phase = "authorized";
        } else {
            String extra = ((WXLaunchMiniProgram.Resp) response).extMsg;
            // An empty extMsg counts as a dismissal, and one longer than 16384 characters is
            // rejected.
            if (extra == null || extra.isEmpty()) { module.clear(null, null, true); return; }
            if (extra.length() > 16384) { module.clear("invalid_callback", "手机号授权数据异常", false); return; }
            payload.putString("kind", "miniProgram"); payload.putString("extMsg", extra);
            module.phase = "complete";
        }
        Promise promise = module.pending; module.pending = null; module.left = false;
        module.main.removeCallbacks(module.resume); module.main.removeCallbacks(module.deadline);
        promise.resolve(payload);
    }

    /**
     * Returns true when the reply belongs to the current business action and has been fully
     * handled, so dispatchResponse stops there.
     */
    private boolean businessResponse(BaseResp response) {
        boolean share = ("shareText".equals(phase) || "shareImage".equals(phase) || "shareMiniProgram".equals(phase)) && response instanceof SendMessageToWX.Resp;
        boolean mini = "openMiniProgram".equals(phase) && response instanceof WXLaunchMiniProgram.Resp;
        boolean service = "customerService".equals(phase) && response instanceof WXOpenCustomerServiceChat.Resp;
        boolean matches = ("shareText".equals(phase) || "shareImage".equals(phase) || "shareMiniProgram".equals(phase)) && response instanceof SendMessageToWX.Resp
            || "openMiniProgram".equals(phase) && response instanceof WXLaunchMiniProgram.Resp
            || "customerService".equals(phase) && response instanceof WXOpenCustomerServiceChat.Resp;
        if (!matches) return false;
        if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) clear(null, null, true);
        else if (response.errCode != BaseResp.ErrCode.ERR_OK) clear("action_failed", "微信操作未完成，请重试", false);
        else {
            WritableMap payload = Arguments.createMap(); payload.putString("kind", phase); payload.putString("status", "completed");
            if (mini) {
                String extra = ((WXLaunchMiniProgram.Resp) response).extMsg;
                // For a mini program reply, an extMsg over 16384 characters is rejected, and a
                // null one becomes "".
                if (extra != null && extra.length() > 16384) { clear("invalid_callback", "小程序返回数据过长", false); return true; }
                payload.putString("extMsg", extra == null ? "" : extra);
            }
            // pending is nulled first so clear resets the session without settling it, and the
            // payload is resolved afterwards. The payload's kind was read before clear wiped the
            // phase.
            Promise current = pending; pending = null; clear(null, null, true); current.resolve(payload);
        }
        return true;
    }

    public static void response(EmployeeWechatModule module, BaseResp response) { dispatchResponse(module, response); }

    @Override public void onHostResume() {
        // The delay gives a WeChat callback that arrives just after resume time to settle the
        // operation before the resume check judges it abandoned.
        if (pending != null && left) { main.removeCallbacks(resume); main.postDelayed(resume, 1500); }
    }
    /**
     * Leaving again cancels a scheduled check, so only the last resume counts.
     */
    @Override public void onHostPause() { main.removeCallbacks(resume); if (pending != null) left = true; }
    @Override public void onHostDestroy() { clear(null, null, true); }
    @Override public void invalidate() {
        // clear and detach run on the main thread. The worker is shut down at once, which
        // interrupts running preparation and makes later submits fail.
        main.post(() -> { clear(null, null, true); if (api != null) { api.detach(); api = null; } });
        worker.shutdownNow(); getReactApplicationContext().removeLifecycleEventListener(this); super.invalidate();
    }

}
