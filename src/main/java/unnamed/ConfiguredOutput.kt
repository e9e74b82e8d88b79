/*
 * Holds a stream id, a surface handle and a graph session as one value, with equality and hashing
 * over all three. toString shows the id through StreamIds.describe.
 */
package unnamed

data class ConfiguredOutput(val streamId: Int, val deferrableSurface: SurfaceHandle, val graph: GraphSession) {
    override fun equals(other: Any?): Boolean =
        this === other ||
            (
                other is ConfiguredOutput &&
                    streamId == other.streamId &&
                    deferrableSurface == other.deferrableSurface &&
                    graph == other.graph
            )

    /**
     * Fields are combined as (id*31 + surface)*31 + graph, so equal outputs hash alike.
     */
    override fun hashCode(): Int = ((streamId.hashCode() * 31 + deferrableSurface.hashCode()) * 31) + graph.hashCode()

    override fun toString(): String =
        "ConfiguredOutput(streamId=${StreamIds.describe(streamId)}, deferrableSurface=$deferrableSurface, graph=$graph)"
}
