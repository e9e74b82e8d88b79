/*
 * Accepts a DeliveryEvent and queues it for delivery. It checks the event and its priority, then
 * builds a transport context from the backend name, the priority and the context extras. It also
 * assembles an EventRecord from both clock readings, the transport name and the transformed,
 * encoded payload. Both are handed to a DispatchRunnable on the scheduler's work executor, so log
 * returns before delivery runs.
 */
package unnamed;

import java.util.HashMap;

public final class EventDispatcher {
	public final DeliveryContext context;
	public final String transportName;
	public final PayloadEncoding encoder;
	public final PayloadTransformer transformer;
	public final DeliveryRuntime scheduler;

	public EventDispatcher(DeliveryContext context,
                           String transportName,
                           PayloadEncoding encoder,
                           PayloadTransformer transformer,
                           DeliveryRuntime scheduler) {
		this.context = context;
		this.transportName = transportName;
		this.encoder = encoder;
		this.transformer = transformer;
		this.scheduler = scheduler;
	}

	public final void log(DeliveryEvent event) {
		ScheduleCallback complete = new ScheduleCallback(16);

		// A null event or a null priority is reported through ScheduleCallback.failNull, and
		// nothing is queued.
		if(event == null) {
			ScheduleCallback.failNull("Null event");
			return;
		}

		DeliveryRuntime scheduler = this.scheduler;
		TaskScheduler executor = scheduler.taskScheduler;
		// Events must be EventData; any other DeliveryEvent type fails this cast.
		EventData eventI = (EventData) event;
		DeliveryPriority priority = eventI.priority;

		DeliveryContext.Builder builder = DeliveryContext.builder();
		builder.setBackendName(context.backendName);
		if(priority != null) {
			builder.priority = priority;
			builder.extras = context.extras;

			DeliveryContext transportContext = builder.build();
			EventRecordBuilder eventInternalBuilder = new EventRecordBuilder();
			eventInternalBuilder.metadata = new HashMap<>();
			eventInternalBuilder.eventMillis = scheduler.eventClock.getTime();
			eventInternalBuilder.uptimeMillis = scheduler.uptimeClock.getTime();
			eventInternalBuilder.transportName = transportName;
			Object payload = eventI.payload;
			// The transformer must return a byte[], which is then paired with this dispatcher's
			// encoding.
			byte[] bytes = (byte[]) transformer.transform(payload);
			PayloadEncoding encoder = this.encoder;
			eventInternalBuilder.encodedPayload = new EncodedData(encoder, bytes);
			eventInternalBuilder.code = null;

			ProductData extras = eventI.productData;
			// productId is copied only when the event carries product data; otherwise it is left
			// unset.
			if(extras != null) {
				eventInternalBuilder.productId = extras.productId;
			}

			EventRecord internalEv = eventInternalBuilder.build();

			executor.workExecutor.execute(new DispatchRunnable(executor, transportContext, complete, internalEv));
			return;
		}

		ScheduleCallback.failNull("Null priority");
	}
}
