package net.norvatec.islamsobhianashid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of the app's services: hands the bound service to its clients. */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
