/*
 * Distinguishes encryption of requests from encryption of responses.
 */
package com.evtevia.ebuild2.component.crypto.enums;

public enum TransferModeEnum {

    /**
     * 加密请求
     */
    REQUEST,

    /**
     * 加密响应
     */
    RESPONSE;

}
