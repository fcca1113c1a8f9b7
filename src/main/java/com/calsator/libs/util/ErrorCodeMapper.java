/*
 * Maps numeric result codes from ad requests to the SDK's ErrorCode values. It is a pure switch:
 * several codes share one value, and every branch assigns, so the result is never null.
 */
package com.calsator.libs.util;

import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.request.AdRequest;

/**
 * ErrorCode映射表
 */
public class ErrorCodeMapper {
    /**
     * msg is not consulted; the code alone decides. For example, 407 gives PARAMS_ERROR and 408
     * gives SERVICE_TIMEOUT.
     */
    public static ErrorCode toErrorCode(int code, String msg) {

        ErrorCode errCode = null;
        switch (code) {

            case 1:
                errCode = ErrorCode.SERVICE_ERROR;
                break;
            case 2:
                errCode = ErrorCode.SERVICE_ILLEGAL_ACCESS;
                break;
            case 4:
                errCode = ErrorCode.SERVICE_ERROR;
                break;
            case 100:
                errCode = ErrorCode.SERVICE_ERROR;
                break;

            case 403:
                errCode = ErrorCode.SERVICE_SIGN_ERROR;
                break;
            case 405:
                errCode = ErrorCode.SERVICE_INIT_ERROR;
                break;

            case 406:
                errCode = ErrorCode.NETWORK_ERROR;
                break;
            case 400:
                errCode = ErrorCode.PARAMS_ERROR;
                break;
            case 407:
                errCode = ErrorCode.PARAMS_ERROR;
                break;
            case 408:
                errCode = ErrorCode.SERVICE_TIMEOUT;
                break;

            case 409:
                errCode = ErrorCode.PARAMS_ERROR;
                break;

            case -1:
                errCode = ErrorCode.SERVICE_SYSTEM_BUSY;
                break;
            case -99:
                errCode = ErrorCode.SERVICE_CROWDING;
                break;
            // These AdRequest constants must differ from the literal cases above, or the switch
            // does not compile.
            case AdRequest.CODE_NETWORK_ERROR:
                errCode = ErrorCode.NETWORK_ERROR;
                break;
            case AdRequest.CODE_JSON_ERROR:
                errCode = ErrorCode.JSON_ERROR;
                break;

            // Any unlisted code, for example 500, is reported as NETWORK_ERROR.
            default:
                errCode = ErrorCode.NETWORK_ERROR;
        }

        return errCode;
    }
}
