package com.calsator.libs.service;

/**
 * 横幅广告的下载服务
 */
public class BannerService extends BaseFlashService {
}
