package com.calsator.libs.service;

/**
 * 插屏广告的下载服务
 */
public class DialogService extends BaseFlashService {
}
