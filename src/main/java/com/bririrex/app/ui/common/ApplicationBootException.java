/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.bririrex.app.ui.common;

/**
 * 应用未经启动页初始化就进入其他页面时抛出
 */
public class ApplicationBootException extends RuntimeException {

    public ApplicationBootException(String message) {
        super(message);
    }
}
