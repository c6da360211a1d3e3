/*
 * Applies a FileDeleteTask result for one uri: on success it clears the completed flag and sets
 * READY before broadcasting the deleted path; otherwise it reports an error for the path.
 */
package com.obneria.megamix;

// FileDeleteTask の結果をサービスに伝える
public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onResult(boolean deleted) {
		if (deleted) {
			this.service.setCompleted(this.fromUri, false);
			this.service.setStatus(this.fromUri, CacheStatus.READY);
			this.service.broadcastDeleted(this.fromUri, this.path);
		} else {
			this.service.broadcastErrorForFile(this.path);
		}
	}
}
