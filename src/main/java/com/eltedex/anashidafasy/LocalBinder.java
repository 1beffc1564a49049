package com.eltedex.anashidafasy;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to clients in this process; it gives them the service object itself.
 */
public final class LocalBinder extends Binder {
	private final Service service;

	public LocalBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
