/*
 * A ServiceCacheListener bound to the service held by the loader receiver.
 */
package com.obneria.megamix;

// 読み込んだキャッシュ用のリスナー
public class ReceiverCacheListener extends ServiceCacheListener {
	public ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
