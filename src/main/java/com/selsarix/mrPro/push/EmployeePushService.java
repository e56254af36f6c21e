/*
 * Subclasses JCommonService without adding or overriding any members.
 */
package com.selsarix.mrPro.push;

import cn.jpush.android.service.JCommonService;

public final class EmployeePushService extends JCommonService {}
