/*
 * Handles what WeChat sends back to the app: requests from WeChat are ignored, and each response
 * is handed, on its main thread, to the WeChat module that owns the open session.
 */
package wxsupport;

import com.selsarix.mrPro.wechat.EmployeeWechatModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public final class IgnoringWXHandler implements IWXAPIEventHandler {
  @Override
  public void onReq(BaseReq request) {}

  @Override
  public void onResp(BaseResp response) {
    EmployeeWechatModule module = EmployeeWechatModule.getActive();
    if (module != null) {
      EmployeeWechatModule.mainHandler(module).post(() -> EmployeeWechatModule.response(module, response));
    }
  }
}
