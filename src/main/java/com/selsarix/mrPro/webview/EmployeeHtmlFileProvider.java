/*
 * Declares a FileProvider subclass that adds no behaviour.
 */
package com.selsarix.mrPro.webview;

import androidx.core.content.FileProvider;

public final class EmployeeHtmlFileProvider extends FileProvider {}
