package com.calrovia.cloud;

/**
 * 服务器配置。
 *
 */
public class ServerConfig {
	/**
	 * 设备服务地址。
	 */
	public static String baseUrl = "https://203.0.113.10/healthcenter-personal";
}
