/*
 * Lets tests settle asynchronous work deterministically: each started service is created on first
 * use and fed its intents, and settle keeps cycling until a round starts no new service.
 */
package com.obneria.megamix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

// Android の役: 開始要求されたサービスを動かし、ブロードキャストを届ける
final class ServiceRunner {
	// Android と同じく、サービスはクラスごとに一つのインスタンスがすべての intent を受ける
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	// startService で要求されたサービスを、その intent で起動する
	boolean startServices() throws Exception {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = this.services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
				this.services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
			started = true;
		}
		return started;
	}

	// 何も起きなくなるまで、サービスの起動、ワーカーの処理、メインスレッドの処理を繰り返す
	void settle() throws Exception {
		do {
			// Idles every known looper, not only the main one, so work queued on background
			// loopers runs too.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			// A no-op task on the serial executor completes only after every AsyncTask queued
			// before it, such as a FileDeleteTask, has finished its background step.
			FutureTask<Void> asyncTasks = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(asyncTasks);
			asyncTasks.get();
			// The main looper is idled again to deliver onPostExecute results and any broadcasts
			// those tasks produced.
			shadowOf(Looper.getMainLooper()).idle();
		} while (this.startServices());
	}
}
