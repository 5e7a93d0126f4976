package unnamed;

import androidx.core.app.JobIntentService;

/**
 * Base of the services that do background work (the home widget's update): androidx's
 * JobIntentService, whose enqueueWork(Context, Class, int, Intent) queues the work as a
 * JobScheduler job on Android 8+ (where an app in the background may not start services) and
 * starts the service before that, and whose onHandleWork runs off the main thread.
 */
public abstract class WorkIntentService extends JobIntentService {
}
