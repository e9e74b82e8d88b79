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

		TaskScheduler taskScheduler = scheduler.taskScheduler;
		// Events must be EventData; any other DeliveryEvent type fails this cast.
		EventData eventData = (EventData) event;
		DeliveryPriority priority = eventData.priority;

		DeliveryContext.Builder builder = DeliveryContext.builder();
		builder.setBackendName(context.backendName);
		if(priority != null) {
			builder.priority = priority;
			builder.extras = context.extras;

			DeliveryContext transportContext = builder.build();
			EventRecordBuilder recordBuilder = new EventRecordBuilder();
			recordBuilder.metadata = new HashMap<>();
			recordBuilder.eventMillis = scheduler.eventClock.getTime();
			recordBuilder.uptimeMillis = scheduler.uptimeClock.getTime();
			recordBuilder.transportName = transportName;
			// The transformer must return a byte[], which is then paired with this dispatcher's
			// encoding.
			byte[] bytes = (byte[]) transformer.transform(eventData.payload);
			recordBuilder.encodedPayload = new EncodedData(encoder, bytes);
			recordBuilder.code = null;

			ProductData productData = eventData.productData;
			// productId is copied only when the event carries product data; otherwise it is left
			// unset.
			if(productData != null) {
				recordBuilder.productId = productData.productId;
			}

			EventRecord record = recordBuilder.build();

			taskScheduler.workExecutor.execute(new DispatchRunnable(taskScheduler, transportContext, complete, record));
			return;
		}

		ScheduleCallback.failNull("Null priority");
	}
}
