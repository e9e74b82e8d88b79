/*
 * One Observer class that plays several roles, chosen by kind. Kinds 0 to 3 forward a received
 * message, a refreshed token, a registration or an unregistration to the handler's channel under a
 * fixed method name. Any other kind treats target as an ObserverRegistry and passes the event to
 * every registered observer.
 */
package unnamed;

import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class MessagingObserver implements Observer {
	public final int kind;
	public final Object target;

	public MessagingObserver(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onChanged(Object o) {
		switch(this.kind) {
			case 0: {
				MessagingHandler handler = (MessagingHandler) this.target;
				PushMessage remoteMessage = (PushMessage) o;
				HashMap message = RemoteMessageMapper.toMap(remoteMessage);
				// The message is first turned into a map; null as the last argument means no reply
				// is awaited.
				handler.channel.invokeMethod("Messaging#onMessage", message, null);
				break;
			}
			case 1: {
				MessagingHandler handler = (MessagingHandler) this.target;
				String token = (String) o;
				handler.channel.invokeMethod("Messaging#onTokenRefresh", token, null);
				break;
			}
			case 2: {
				MessagingHandler handler = (MessagingHandler) this.target;
				String s = (String) o;
				handler.channel.invokeMethod("Messaging#onRegistered", s, null);
				break;
			}
			case 3: {
				MessagingHandler handler = (MessagingHandler) this.target;
				String s = (String) o;
				handler.channel.invokeMethod("Messaging#onUnregistered", s, null);
				break;
			}
			default: {
				ObserverRegistry registry = (ObserverRegistry) this.target;
				RegistryEvent event = (RegistryEvent) o;
				HashMap observers;

				// Copy the observers under lock, then notify each on its executor
				synchronized(registry.observers){
					// Copying under the map's lock lets the loop below run without holding it;
					// each observer's Executor then runs its own TaskRunnable.
					observers = new HashMap<>(registry.observers);
				}

				for (Map.Entry entry : (Set<Map.Entry>) observers.entrySet()) {
					((Executor) entry.getValue()).execute(new TaskRunnable(24, entry, event));
				}
			}
		}
	}
}
