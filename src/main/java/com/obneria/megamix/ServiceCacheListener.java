/*
 * The status-change broadcast goes out first; the service's listener field is read on every call,
 * so a client set or cleared later is honoured.
 */
package com.obneria.megamix;

// 状態変化をブロードキャストし、クライアントのリスナーにも伝える
public class ServiceCacheListener implements AudioCacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		this.service.broadcastStatusChange(uri, status);
		if (this.service.listener != null) {
			this.service.listener.onStatusChanged(uri, status);
		}
	}
}
