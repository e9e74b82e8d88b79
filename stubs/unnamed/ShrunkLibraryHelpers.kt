// Stand-ins for the shortened library types the analytics bridge (PostHogBridge) implements or calls:
// its callback interfaces, a component container, an Okio-style watchdog queue, a Gson-style JSON
// reader, an emoji-delete input connection and span, a camera retry duration, and small wrappers.
package unnamed

import android.content.Intent
import java.io.IOException
import java.nio.ByteBuffer
import java.security.Provider
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

interface o30 { fun configure(jd: jd0) }
interface w20 { fun create(container: u20): Any }
interface gj2 { fun e(byteBuffer: ByteBuffer, callback: a60?) }
interface tq2 { fun f(algorithm: String, provider: Provider?): Any }
interface qd1 { fun g(algorithm: String?, provider: Provider?): Any }
interface qm { fun get(): Any }
interface kk1 { fun h(); fun k(code: Int, t: Any?) }
interface qk { fun a(src: ByteArray, offset: Int, length: Int): ByteArray }
interface jf0 { fun b(value: xc1?, z: Boolean); fun o(value: xc1?): Boolean }
interface di0 { fun c(key: b72?): Map<*, *> }
interface m21 { fun m(): Boolean }
interface a12 { fun p(): Any }
interface w43

class w50
class xc1
class b72
class a60

/** A component container. */
interface u20

/** A container that answers the component registered under a key, and throws for a missing one. */
class s12 : u20 {
    @JvmField val components: MutableMap<v32, Any> = HashMap()

    fun f(key: v32): Any = components[key] ?: throw IllegalArgumentException("No component for $key")
}

/** A component key: qualifier and type. */
data class v32(val qualifier: Class<*>, val type: Class<*>)

/** The qualifier of the light-work executor. */
annotation class ij

/** Takes a binary message; nothing answers it here. */
object mg2 {
    @JvmStatic fun c(message: ByteBuffer) {
        message.position(message.limit())
    }
}

/** An executor that hands each task to the service it wraps. */
class u31(@JvmField val a: ExecutorService, @JvmField val kind: Int) : Executor {
    override fun execute(command: Runnable) = a.execute(command)
}

class e10(@JvmField val a: Intent)

/** A node of the watchdog's timeout list; l is the list's head. */
open class pc {
    @JvmField var e = 0
    @JvmField var f: pc? = null
    @JvmField var g = 0L
    /** The deadline in nanoTime, when one is set. */
    @JvmField var deadline = 0L

    fun c(): Long = deadline

    open fun timedOut() {
    }

    companion object {
        @JvmField val h = ReentrantLock()
        @JvmField val i: Condition = h.newCondition()
        @JvmField val j = 60_000L
        @JvmField val k = TimeUnit.MILLISECONDS.toNanos(j)
        @JvmField var l: pc? = null
    }
}

/** The watchdog: takes expired nodes off the list and times them out; ends once the list stays empty. */
class mc(name: String) : Thread(name) {
    override fun run() {
        while (true) {
            val node: pc?
            pc.h.lock()
            try {
                node = PostHogBridge.awaitNext()
                if (node === pc.l) {
                    pc.l = null
                    return
                }
            } catch (e: InterruptedException) {
                continue
            } finally {
                pc.h.unlock()
            }
            node?.timedOut()
        }
    }
}

/** JSON tokens. */
enum class i51 { BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT }

/**
 * A JSON reader over text: o is the peeked state (0 = none), m() peeks the token at the position.
 * States: 1-4 braces and brackets, 5-7 true/false/null, 8-10 single/double/un-quoted strings,
 * 12-14 the same as names, 15 long, 16 number, 17 end.
 */
open class e51(private val text: String = "", @JvmField var pos: Int = 0) {
    @JvmField var o = 0

    fun m(): Int {
        var i = pos
        while (i < text.length && text[i].isWhitespace()) i++
        if (i == text.length) return 17.also { o = it }
        val ch = text[i]
        var end = i + 1
        val state = when (ch) {
            '{' -> 1
            '}' -> 2
            '[' -> 3
            ']' -> 4
            '"', '\'' -> {
                while (end < text.length && text[end] != ch) end += if (text[end] == '\\') 2 else 1
                end++
                if (ch == '"') 9 else 8
            }
            else -> {
                while (end < text.length && text[end] !in " \t\r\n,:{}[]\"'") end++
                val word = text.substring(i, end)
                when {
                    word == "true" -> 5
                    word == "false" -> 6
                    word == "null" -> 7
                    word.toLongOrNull() != null -> 15
                    word.toDoubleOrNull() != null -> 16
                    else -> 10
                }
            }
        }
        while (end < text.length && text[end].isWhitespace()) end++
        val isName = state in 8..10 && end < text.length && text[end] == ':'
        return (if (isName) state + 4 else state).also { o = it }
    }

    open fun N(): i51 = when (o) {
        1 -> i51.BEGIN_OBJECT
        2 -> i51.END_OBJECT
        3 -> i51.BEGIN_ARRAY
        4 -> i51.END_ARRAY
        5, 6 -> i51.BOOLEAN
        7 -> i51.NULL
        8, 9, 10 -> i51.STRING
        12, 13, 14 -> i51.NAME
        15, 16 -> i51.NUMBER
        else -> i51.END_DOCUMENT
    }

    fun C(): String {
        val before = text.substring(0, minOf(pos, text.length))
        return " at line ${before.count { it == '\n' } + 1} column ${pos - before.lastIndexOf('\n')} path $"
    }
}

/** A JSON reader over a tree of maps and lists: a stack, with an entry iterator on top while at a name. */
class l51(root: Any?) : e51() {
    @JvmField val stack = arrayListOf(root)

    override fun N(): i51 = when (val top = stack.lastOrNull()) {
        null -> if (stack.isEmpty()) i51.END_DOCUMENT else i51.NULL
        is Iterator<*> -> if (top.hasNext()) i51.NAME else i51.END_OBJECT
        is Map<*, *> -> i51.BEGIN_OBJECT
        is Collection<*> -> i51.BEGIN_ARRAY
        is Number -> i51.NUMBER
        is Boolean -> i51.BOOLEAN
        else -> i51.STRING
    }

    fun y0(expected: i51) {
        val actual = N()
        if (actual != expected) throw IllegalStateException("Expected $expected but was $actual" + C())
    }

    fun D0(): Any? = stack.last()

    fun F0(value: Any?) {
        stack.add(value)
    }
}

/** A JSON primitive. */
data class d51(val a: String)

object ay2 {
    @JvmStatic fun h(message: StringBuilder, location: String): Nothing = throw IllegalStateException(message.append(location).toString())
}

/** A malformed-JSON error. */
class tb1(message: String? = null) : IOException(message)

/** An input connection that counts its batch edits. */
open class rc0 {
    @JvmField var depth = 0
    @JvmField var batches = 0

    fun beginBatchEdit(): Boolean {
        depth++
        return true
    }

    fun endBatchEdit(): Boolean {
        if (depth > 0 && --depth == 0) batches++
        return depth > 0
    }
}

/** An emoji span. */
open class cn2

/** A duration in nanoseconds. */
class lb0(@JvmField val a: Long) {
    companion object {
        @JvmStatic fun a(x: Long, y: Long): Int = java.lang.Long.compare(x, y)
    }
}

/** Camera errors; i names the type in logs. */
object p82 {
    @JvmField val i = "CameraError"
}
