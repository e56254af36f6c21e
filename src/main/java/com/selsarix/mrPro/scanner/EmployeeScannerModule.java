/*
 * Exposes a React Native module named EmployeeScanner that opens EmployeeScannerActivity and
 * settles one JavaScript promise with its outcome. A static owner, plus its pending promise and
 * requestId, make up the single active request; the activity joins it through attach and reports
 * back through result or fail. finish clears that state before resolving or rejecting.
 */
package com.selsarix.mrPro.scanner;

import runnables.PromiseTask;

import dispatch.DispatchTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.ref.WeakReference;

public final class EmployeeScannerModule extends ReactContextBaseJavaModule {
    /**
     * Static, so only one request can be pending across all module instances.
     */
    private static EmployeeScannerModule owner;
    private Promise pending;
    private String requestId;
    /**
     * Weak, so the module does not keep a destroyed activity alive.
     */
    private WeakReference<EmployeeScannerActivity> scanner=new WeakReference<>(null);
    private final Handler main=new Handler(Looper.getMainLooper());
    public EmployeeScannerModule(ReactApplicationContext c){super(c);}
    @Override public String getName(){return "EmployeeScanner";}

    @ReactMethod public void scan(final String id,final String placeholder,final boolean records,final Promise promise){
        main.post(() -> {
            if(owner!=null&&owner.pending!=null){promise.reject("busy","扫码页面已打开");return;}
            Activity activity=getReactApplicationContext().getCurrentActivity();
            if(activity==null){promise.reject("no_activity","应用尚未进入前台");return;}
            // State is set before startActivity so that attach in the new activity's onCreate
            // finds the pending request.
            pending=promise;
            requestId=id;
            owner=EmployeeScannerModule.this;
            try{
                Intent intent=new Intent(activity,EmployeeScannerActivity.class);
                intent.putExtra("request",id);
                intent.putExtra("placeholder",placeholder);
                intent.putExtra("records",records);
                activity.startActivity(intent);
            }catch(Exception e){finish(null,"无法打开扫码页面，请重新安装新版应用");}
        });
    }

    @ReactMethod public void cancel(final String id){
        main.post(new DispatchTask(16,this,id));
    }

    public static boolean attach(EmployeeScannerActivity activity,String id){
        // Returns false when nothing is pending or the id differs, for example an activity started
        // for an earlier request.
        if(owner==null||owner.pending==null||!id.equals(owner.requestId))return false;
        owner.scanner=new WeakReference<>(activity);
        return true;
    }

    public static void result(String id,String value){
        // A null or stale id is ignored: once cancel has cleared requestId, the activity's later
        // null report from onDestroy does nothing.
        if(owner!=null&&id!=null&&id.equals(owner.requestId))owner.finish(value,null);
    }

    @Override public void invalidate(){
        main.post(new PromiseTask(15,this));
        super.invalidate();
    }

    public static void cancelOnMain(EmployeeScannerModule module,String id){
        // Only the current request can be cancelled; the open page is closed and the promise
        // resolves with null.
        if(module.pending!=null&&id.equals(module.requestId)){
            EmployeeScannerActivity activity=module.scanner.get();
            if(activity!=null)activity.finishWithResult(null);
            module.finish(null,null);
        }
    }

    public static void invalidateOnMain(EmployeeScannerModule module){
        EmployeeScannerActivity activity=module.scanner.get();
        if(activity!=null)activity.finishWithResult(null);
        module.finish(null,null);
    }

    public static void fail(String id,String message){
        if(owner!=null&&id.equals(owner.requestId))owner.finish(null,message);
    }

    /**
     * Clears all request state before settling, so a second call finds pending null and returns; a
     * null error resolves with the value, which is null for a cancel, otherwise the promise is
     * rejected with code scanner_error.
     */
    private void finish(String value,String error){
        Promise p=pending;
        pending=null;
        requestId=null;
        scanner.clear();
        if(owner==this)owner=null;
        if(p==null)return;
        if(error==null)p.resolve(value);
        else p.reject("scanner_error",error);
    }
}
