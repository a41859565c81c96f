package service;

import android.app.IntentService;
import android.content.Intent;

/** An IntentService with a no-argument constructor: each started intent reaches onHandleIntent on a worker thread. */
public abstract class IntentServiceBase extends IntentService {
    public IntentServiceBase() {
        super("IntentServiceBase");
    }

    @Override
    protected abstract void onHandleIntent(Intent intent);
}
