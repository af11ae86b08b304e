// Stand-in for the host platform's reactive library: signals, properties and lists that call their handlers until their lifetimes end.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  fun set(value: T)
}

/** Holds a value; a handler is called with the current value at once, then with each change. */
class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()

  override var value: T = initial
    private set

  override fun set(value: T) {
    if (this.value == value) return
    this.value = value
    change.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    handler(value)
  }
}

interface IOptPropertyView<out T : Any>

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(value: T)
}

/** A property that may have no value yet. */
class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  var valueOrNull: T? = initial
    private set

  override fun set(value: T) {
    valueOrNull = value
  }
}

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()

  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T? get() = (this as? Just<T>)?.value
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) {
    handler(prev, it)
    prev = Maybe.Just(it)
  }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

/**
 * The handler gets the outer lifetime here; rd's version gives one that ends when the value turns
 * false.
 */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = advise(lifetime) { if (it) action(lifetime) }

/** A list that tells its handlers of each element added, replaced or removed. */
class ViewableList<T> : AbstractMutableList<T>() {
  class Event<T>(val index: Int, val oldValue: T?, val newValue: T?)

  private val storage = ArrayList<T>()
  private val change = Signal<Event<T>>()

  override val size: Int get() = storage.size

  override fun get(index: Int): T = storage[index]

  override fun add(index: Int, element: T) {
    storage.add(index, element)
    change.fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T = storage.removeAt(index).also { change.fire(Event(index, it, null)) }

  override fun set(index: Int, element: T): T = storage.set(index, element).also { change.fire(Event(index, it, element)) }

  /**
   * Only later changes reach the handler here; rd's list first reports each element it already
   * holds as added.
   */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) = change.advise(lifetime, handler)
}
