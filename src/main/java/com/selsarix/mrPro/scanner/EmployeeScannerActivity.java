/*
 * Shows a full-screen scan page for one request opened by EmployeeScannerModule and hands the
 * typed or scanned text back to it. onCreate checks the request id with the module, builds the
 * whole view tree in code, creates the barcode detector and, once camera permission is granted,
 * waits on an asynchronous provider future whose completion is handled on the main thread. Manual
 * entry goes through submit, back presses and submit end through finishWithResult, and onDestroy
 * reports null to the module if no result was recorded. The records extra switches titles,
 * colours, input bar placement and preview scaling between two layouts.
 */
package com.selsarix.mrPro.scanner;

import dispatch.DispatchTask;

import ui.ResultRunnable;
import ui.FocusListener;
import ui.ScanOverlay;
import ui.TextWatcherImpl;
import ui.IconView;
import ui.FlashButton;
import ui.EditorActionListener;
import ui.ClickListener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.MultiFormatReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EmployeeScannerActivity extends ComponentActivity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Request id from the launching intent; it is passed back with the result, and the module
     * ignores ids that are not its current request.
     */
    public String request;
    public PreviewView scannerView;
    public MultiFormatReader barcodeScanner;
    public FrameLayout container;
    public FlashButton flashButton;
    public EditText inputField;
    public TextView hintView;
    public ScanOverlay overlay;
    /**
     * Single background thread; onDestroy calls shutdownNow on it, so queued work that has not
     * started is dropped.
     */
    public final ExecutorService executor= Executors.newSingleThreadExecutor();
    public final AtomicBoolean started=new AtomicBoolean(false);
    public ProcessCameraProvider cameraProvider;
    public Camera camera;
    public ImageAnalysis analysis;
    /**
     * Starts true and is flipped by onResume and onPause; volatile so reads from other threads see
     * the latest value.
     */
    public volatile boolean paused=true;
    public boolean recordMode;
    /**
     * onDestroy reports a null result only while this is still false, then sets it.
     */
    public volatile boolean finished;

    @Override public final void onCreate(Bundle bundle){
        super.onCreate(bundle);
        request=getIntent().getStringExtra("request");
        recordMode=getIntent().getBooleanExtra("records",false);
        // attach fails when no scan is pending or the id is not the pending one, so an activity
        // launched without a live request closes at once.
        if(request==null||!EmployeeScannerModule.attach(this,request)){finish();return;}
        // Keeps the soft keyboard hidden when the page opens and stops the window from resizing
        // when it does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
            LinearLayout root=new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            setContentView(root);
            // The page draws under the system bars, so the root is padded by their insets.
            ViewCompat.setOnApplyWindowInsetsListener(root,(view,insets)->{
                Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(bars.left,bars.top,bars.right,bars.bottom);
                return insets;
            });
            FrameLayout header=new FrameLayout(this);
            // Header is 56 dp tall; at density 3 that is 168 px.
            root.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(56)));
            header.addView(createTextView(18,0xDD000000,recordMode?"核销验券":"扫码"),new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            // Record mode uses an icon for back, normal mode a text glyph; both use ClickListener
            // code 2.
            View back=recordMode?new IconView(this,0):createTextView(34,0xDD000000,"‹");
            back.setContentDescription("返回");
            header.addView(back,new FrameLayout.LayoutParams(dpToPx(56),-1,Gravity.LEFT));
            back.setOnClickListener(new ClickListener(this,2));
            if(recordMode){
                TextView record=createTextView(16,0xFF5546FA,"核销记录");
                header.addView(record,new FrameLayout.LayoutParams(dpToPx(90),-1,Gravity.RIGHT));
                record.setOnClickListener(new ClickListener(this,3));
            }
            container=new FrameLayout(this);
            container.setBackgroundColor(Color.BLACK);
            // The input bar is built exactly once, here above the camera area in normal mode or
            // overlaid on it in record mode; createInputBar reassigns inputField on every call, so
            // a second bar would leave one field unread by submit.
            if(!recordMode)root.addView(createInputBar(),new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(42)));
            // Zero height with weight 1 makes the camera area take all vertical space left under
            // the header and bar.
            root.addView(container,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            scannerView=new PreviewView(this);
            scannerView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
            // Record mode uses FILL_CENTER, normal mode FIT_CENTER.
            scannerView.setScaleType(recordMode?PreviewView.ScaleType.FILL_CENTER:PreviewView.ScaleType.FIT_CENTER);
            container.addView(scannerView,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            if(recordMode){
                overlay=new ScanOverlay(this);
                container.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
                FrameLayout.LayoutParams input=new FrameLayout.LayoutParams(MATCH_PARENT,dpToPx(68),Gravity.TOP);
                container.addView(createInputBar(),input);
            }
            // Starts empty and GONE, centred in the camera area with a 110 dp tall box.
            hintView=createTextView(14,-1,"");
            hintView.setPadding(dpToPx(24),dpToPx(8),dpToPx(24),dpToPx(8));
            hintView.setVisibility(View.GONE);
            FrameLayout.LayoutParams hint=new FrameLayout.LayoutParams(MATCH_PARENT,dpToPx(110),Gravity.CENTER);
            container.addView(hintView,hint);
            flashButton=new FlashButton(this);
            flashButton.setContentDescription("开启闪光灯");
            flashButton.setVisibility(View.GONE);
            FrameLayout.LayoutParams flash=new FrameLayout.LayoutParams(dpToPx(56),dpToPx(56),Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
            // Flash button starts GONE; its bottom margin is 32 dp in record mode and 40 dp
            // otherwise.
            flash.bottomMargin=dpToPx(recordMode?32:40);
            container.addView(flashButton,flash);
            flashButton.setOnClickListener(new ClickListener(this,4));
            // Barcode detector setup
            // The detector is built before the permission check, so barcodeScanner is non-null in
            // onDestroy even when the camera never starts.
            this.barcodeScanner=new MultiFormatReader();
            // Without camera permission the message is posted with ResultRunnable code 0 and
            // onCreate returns before any camera setup, leaving analysis, cameraProvider and camera
            // null for releaseResources to skip.
            if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
                runOnUiThread(new ResultRunnable(this,"权限被拒绝，请返回应用设置开启相机权限",0));
                return;
            }
            // Obtain the camera provider future, then continue on the main thread once it completes
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture=ProcessCameraProvider.getInstance(this);
            // The listener runs on the main executor, so DispatchTask code 14 can work with views;
            // it is handed the finished future.
            cameraProviderFuture.addListener(new DispatchTask(14,this,cameraProviderFuture),ContextCompat.getMainExecutor(this));
    }

    /**
     * Posts ResultRunnable code 1 to the UI thread, so callers on any thread, such as the module's
     * cancel path, can end the page with a value or null.
     */
    public final void finishWithResult(String value){
        runOnUiThread(new ResultRunnable(this,value,1));
    }

    /**
     * Builds the manual-entry bar and assigns inputField as a side effect; record mode puts the
     * query button inside the rounded shell and adds a divider and auto-hiding clear icon, normal
     * mode puts the confirm text in the outer bar at 80 dp wide.
     */
    public final LinearLayout createInputBar(){
        LinearLayout bar=new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        // Record mode pads 10 dp on all sides; normal mode pads only the left, by 15 dp.
        bar.setPadding(dpToPx(recordMode?10:15),dpToPx(recordMode?10:0),dpToPx(recordMode?10:0),dpToPx(recordMode?10:0));
        LinearLayout inputShell=new LinearLayout(this);
        inputShell.setGravity(Gravity.CENTER_VERTICAL);
        inputShell.setBackground(createRoundedBackground(recordMode?0xFFF5F6FA:0xFFDDDDDD,recordMode?4:20));
        bar.addView(inputShell,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        IconView scanIcon=new IconView(this,2);
        LinearLayout.LayoutParams iconParams=new LinearLayout.LayoutParams(dpToPx(24),dpToPx(24));
        iconParams.leftMargin=dpToPx(10);
        iconParams.rightMargin=dpToPx(recordMode?10:3);
        inputShell.addView(scanIcon,iconParams);
        if(recordMode){
            View divider=new View(this);
            divider.setBackgroundColor(0xFFD8D8D8);
            LinearLayout.LayoutParams dividerParams=new LinearLayout.LayoutParams(dpToPx(1),dpToPx(16));
            dividerParams.rightMargin=dpToPx(4);
            inputShell.addView(divider,dividerParams);
        }
        inputField=new EditText(this);
        // Not saved, so text is not restored into a recreated activity.
        inputField.setSaveEnabled(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)inputField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputField.setSingleLine();
        inputField.setTextSize(recordMode?16:18);
        inputField.setTextColor(0xFF333333);
        inputField.setHintTextColor(0xFF999999);
        inputField.setHint(recordMode?"请输入券码":getIntent().getStringExtra("placeholder"));
        inputField.setBackgroundColor(Color.TRANSPARENT);
        inputField.setPadding(dpToPx(recordMode?6:4),0,dpToPx(recordMode?6:4),0);
        // The send action is handled by EditorActionListener; the no-personalised-learning flag
        // asks the keyboard not to learn typed codes.
        inputField.setImeOptions(EditorInfo.IME_ACTION_SEND|EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        inputShell.addView(inputField,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        inputField.setOnEditorActionListener(new EditorActionListener(this));
        View clear=recordMode?new IconView(this,1):createTextView(20,0xFF999999,"×");
        clear.setContentDescription("清除输入");
        inputShell.addView(clear,new LinearLayout.LayoutParams(dpToPx(32),-1));
        clear.setOnClickListener(new ClickListener(this,0));
        if(recordMode){
            // In record mode the clear icon starts hidden, and the focus and text listeners get a
            // reference to it.
            clear.setVisibility(View.GONE);
            inputField.setOnFocusChangeListener(new FocusListener(this,clear,0));
            inputField.addTextChangedListener(new TextWatcherImpl(this,clear));
        }
        TextView confirm=createTextView(recordMode?14:16,recordMode?Color.WHITE:0xFF007AFF,recordMode?"查询":"确定");
        confirm.setContentDescription(recordMode?"查询券码":"确定付款码");
        if(recordMode){
            confirm.setBackground(createRoundedBackground(0xFF5546FA,4));
            LinearLayout.LayoutParams query=new LinearLayout.LayoutParams(dpToPx(64),dpToPx(32));
            query.rightMargin=dpToPx(10);
            inputShell.addView(confirm,query);
        }else bar.addView(confirm,new LinearLayout.LayoutParams(dpToPx(80),-1));
        confirm.setOnClickListener(new ClickListener(this,1));
        return bar;
    }

    /**
     * The radius is given in dp and converted, for example 4 dp at density 2 becomes 8 px.
     */
    public final GradientDrawable createRoundedBackground(int color,int radiusDp){
        GradientDrawable rounded=new GradientDrawable();
        rounded.setColor(color);
        rounded.setCornerRadius(dpToPx(radiusDp));
        return rounded;
    }

    /**
     * The size is in sp, since setTextSize(float) uses scaled pixels.
     */
    public final TextView createTextView(int size,int color,String text){
        TextView view=new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Rounds to the nearest pixel: 56 dp at density 2.75 gives 154 px, and 1 dp at density 0.75
     * gives 0.75, rounded to 1.
     */
    public final int dpToPx(float value){
        return Math.round(value*getResources().getDisplayMetrics().density);
    }

    public final void submit(){
        // Trimmed first, so input of only spaces counts as empty.
        String value=inputField.getText().toString().trim();
        if(value.isEmpty()){
            // Record mode adds a temporary centred message view to the decor view and posts
            // DispatchTask code 15 with the decor and that view to run 1500 ms later.
            if(recordMode){
                TextView toast=createTextView(15,Color.WHITE,"请输入券码");
                toast.setPadding(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
                toast.setBackground(createRoundedBackground(0xE6000000,5));
                FrameLayout decor=(FrameLayout)getWindow().getDecorView();
                decor.addView(toast,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.CENTER));
                toast.postDelayed(new DispatchTask(15,decor,toast),1500);
            }
            else inputField.setError("请输入付款码");
            return;
        }
        finishWithResult(value);
    }

    /**
     * Called from onDestroy; each step checks for null, so it also works when the permission
     * branch left the camera unset.
     */
    public final void releaseResources(){
        if(overlay!=null)overlay.pause();
        if(analysis!=null)analysis.clearAnalyzer();
        if(cameraProvider!=null)cameraProvider.unbindAll();
    }

    @Override public final void onPause(){
        // The flag is set before the overlay and preview are paused and before super.onPause runs.
        paused=true;
        if(overlay!=null)overlay.pause();
        if(camera!=null)camera.getCameraControl().enableTorch(false);
        super.onPause();
    }
    @Override public final void onResume(){super.onResume();paused=false;if(overlay!=null)overlay.resume();}

    /**
     * Skips the default back handling and ends through finishWithResult with null.
     */
    @Override public final void onBackPressed(){finishWithResult(null);}

    @Override public final void onDestroy(){
        // Camera resources are released before the detector is closed and the executor stopped.
        releaseResources();
        if(barcodeScanner!=null)barcodeScanner.reset();
        executor.shutdownNow();
        // If no result was recorded, the module gets null for this request; result ignores it when
        // the request was already settled or replaced.
        if(!finished){finished=true;EmployeeScannerModule.result(request,null);}
        super.onDestroy();
    }
}
