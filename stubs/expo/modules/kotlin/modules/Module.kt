// Stand-in for Expo's module runtime (expo-modules-core): Module, the ModuleDefinition DSL with the
// members the modules call, and the conversion of JavaScript values to the declared parameter
// types. The host (example/) calls the functions as JavaScript would.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Builds a module's definition from the DSL block and runs its functions when the host calls them.
 * Raw JavaScript values are converted by convertTo to the parameter types that typeOf reads off
 * each lambda. AsyncFunctionComponent.call then settles the promise on the main handler or on the
 * modules executor.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the JavaScript side's listener. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener?.invoke(definitionName, name, body)
  }

  internal var definitionName: String = javaClass.simpleName
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionComponent>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onUserLeavesActivity: (() -> Unit)?,
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build().also { definitionName = it.name }

/** A declared argument: its Kotlin type, read off the lambda's parameter. */
class ArgType(val type: KType) {
  val isPromise: Boolean get() = type.classifier == Promise::class

  @OptIn(ExperimentalStdlibApi::class)
  fun convert(value: Any?): Any? {
    if (value == null) {
      if (!type.isMarkedNullable) throw CodedException("ERR_NULL_ARGUMENT", "参数不能为空：$type", null)
      return null
    }
    return convertTo(type.javaType, value)
  }
}

/** JavaScript values (null, Boolean, Number, String, List, Map) to the declared Java type. */
internal fun convertTo(type: Type, value: Any?): Any? {
  if (value == null) return null
  val raw = when (type) {
    is ParameterizedType -> type.rawType as Class<*>
    is WildcardType -> return convertTo(type.upperBounds[0], value)
    else -> type as Class<*>
  }
  fun mismatch(): Nothing =
    throw CodedException("ERR_ARGUMENT_CAST", "$value 不能转成 ${raw.simpleName}", null)
  return when {
    raw == String::class.java -> value as? String ?: mismatch()
    raw == Double::class.javaPrimitiveType || raw == java.lang.Double::class.java ->
      (value as? Number ?: mismatch()).toDouble()
    raw == Int::class.javaPrimitiveType || raw == java.lang.Integer::class.java ->
      (value as? Number ?: mismatch()).toInt()
    raw == Long::class.javaPrimitiveType || raw == java.lang.Long::class.java ->
      (value as? Number ?: mismatch()).toLong()
    raw == Float::class.javaPrimitiveType || raw == java.lang.Float::class.java ->
      (value as? Number ?: mismatch()).toFloat()
    raw == Boolean::class.javaPrimitiveType || raw == java.lang.Boolean::class.java ->
      value as? Boolean ?: mismatch()
    List::class.java.isAssignableFrom(raw) -> {
      val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
      (value as? List<*> ?: mismatch()).map { convertTo(element, it) }
    }
    Record::class.java.isAssignableFrom(raw) -> {
      val map = value as? Map<*, *> ?: mismatch()
      val record = raw.getDeclaredConstructor().newInstance()
      var cls: Class<*>? = raw
      while (cls != null) {
        for (field in cls.declaredFields) {
          val marker = field.getAnnotation(Field::class.java) ?: continue
          val key = marker.key.ifEmpty { field.name }
          if (!map.containsKey(key) || map[key] == null) continue
          field.isAccessible = true
          field.set(record, convertTo(field.genericType, map[key]))
        }
        cls = cls.superclass
      }
      record
    }
    else -> value
  }
}

/** A Function or AsyncFunction as the runtime holds it. */
open class FunctionComponent(
  val name: String,
  val argTypes: List<ArgType>,
  private val body: (Array<Any?>) -> Any?,
) {
  /** Declared arguments that JavaScript passes (a trailing Promise is the runtime's). */
  val jsArgs: List<ArgType> get() = argTypes.filterNot { it.isPromise }

  /** Converts the JavaScript arguments; a missing trailing argument is undefined (null). */
  fun convertArgs(args: List<Any?>): Array<Any?> =
    jsArgs.mapIndexed { i, type -> type.convert(args.getOrNull(i)) }.toTypedArray()

  /** A synchronous Function: runs on the caller's thread and returns its result. */
  open fun callSync(args: List<Any?>): Any? = body(convertArgs(args))

  internal fun invoke(converted: Array<Any?>): Any? = body(converted)
}

class AsyncFunctionComponent(
  name: String,
  argTypes: List<ArgType>,
  body: (Array<Any?>) -> Any?,
) : FunctionComponent(name, argTypes, body) {
  private var queue: Queues = Queues.DEFAULT

  fun runOnQueue(queue: Queues): AsyncFunctionComponent = apply { this.queue = queue }

  /**
   * Runs the body on its queue. A body that takes a Promise settles it itself; otherwise its
   * result resolves the promise and what it throws rejects it. The future completes when the
   * body has run.
   */
  fun call(appContext: AppContext, args: List<Any?>, promise: Promise): Future<*> {
    val task = FutureTask(
      Callable {
        try {
          val converted = convertArgs(args)
          if (argTypes.lastOrNull()?.isPromise == true) {
            invoke(converted + promise)
          } else {
            promise.resolve(invoke(converted))
          }
        } catch (e: CodedException) {
          promise.reject(e.code, e.message, e)
        } catch (e: Throwable) {
          promise.reject("ERR_UNEXPECTED", e.toString(), e)
        }
      },
    )
    if (queue == Queues.MAIN) appContext.mainQueue.post(task) else appContext.modulesQueue.execute(task)
    return task
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  @PublishedApi internal val functions = LinkedHashMap<String, FunctionComponent>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onUserLeaves: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnUserLeavesActivity(body: () -> Unit) {
    onUserLeaves = body
  }

  @PublishedApi internal fun <T : FunctionComponent> add(component: T): T =
    component.also { functions[it.name] = it }

  inline fun Function(name: String, crossinline body: () -> Any?) =
    add(FunctionComponent(name, emptyList()) { body() })

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(FunctionComponent(name, listOf(ArgType(typeOf<P0>()))) { body(it[0] as P0) })

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(AsyncFunctionComponent(name, emptyList()) { body() })

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(AsyncFunctionComponent(name, listOf(ArgType(typeOf<P0>()))) { body(it[0] as P0) })

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(AsyncFunctionComponent(name, listOf(ArgType(typeOf<P0>()), ArgType(typeOf<P1>()))) {
      body(it[0] as P0, it[1] as P1)
    })

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(
    AsyncFunctionComponent(name, listOf(ArgType(typeOf<P0>()), ArgType(typeOf<P1>()), ArgType(typeOf<P2>()))) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    },
  )

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(
    AsyncFunctionComponent(
      name,
      listOf(
        ArgType(typeOf<P0>()), ArgType(typeOf<P1>()), ArgType(typeOf<P2>()), ArgType(typeOf<P3>()),
        ArgType(typeOf<P4>()),
      ),
    ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) },
  )

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), onCreate, onDestroy, onUserLeaves)
}
