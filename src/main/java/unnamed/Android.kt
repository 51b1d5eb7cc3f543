/*
 * Provides a small lifecycle and observation layer: LifecycleHost carries an integer state and
 * notifies its listeners on every change, ObservableData delivers versioned values only to
 * observers whose host is STARTED, and ModelStore keeps one view model per class. ActivityBase
 * creates fragments from layout tags, drives their view lifecycle from onStart, onStop and
 * onDestroy, clears its models on destroy and routes back presses through BackDispatcher. Reaching
 * DESTROYED is the signal every helper listens for: observers and back callbacks are dropped and
 * LifecycleScope coroutines are cancelled.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * States are compared numerically. Dispatch treats any value at or above STARTED as active, and
 * DESTROYED is negative, so it sits below both the initial 0 and CREATED.
 */
const val CREATED = 1
const val STARTED = 2
const val DESTROYED = -1

open class LifecycleHost {
    var state = 0
    /**
     * Copy-on-write, so a listener may add listeners while moveTo iterates; listeners added during
     * a pass run from the next change on.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Sets the state before notifying, so every listener reads the new value.
     */
    fun moveTo(newState: Int) {
        state = newState
        listeners.forEach { it() }
    }
}

class ObserverAdapter(@JvmField val callback: (Any?) -> Unit, variant: Int) {
    /**
     * Version of the last value delivered to this observer. It starts at 0, so nothing is
     * delivered before the first assignment.
     */
    var version = 0
}

class ObservableData {
    private var version = 0
    /**
     * Keeps registration order, so observers are called in the order they subscribed.
     */
    private val observers = LinkedHashMap<ObserverAdapter, LifecycleHost>()

    var value: Any? = null
        set(v) {
            // Delivery runs synchronously on the calling thread, and every assignment, even of an
            // equal value, bumps the version and is delivered again.
            field = v
            version++
            dispatch()
        }

    fun postValue(v: Any?) {
        // Hops to the main thread. Two posts in a row both reach started observers in order,
        // because each one runs the setter.
        Handler(Looper.getMainLooper()).post { value = v }
    }

    /**
     * Re-dispatches on every owner state change and drops the observer once the owner is
     * DESTROYED. Example: if the value is set twice while the owner is CREATED, the version is 2;
     * when the owner reaches STARTED, the observer at version 0 receives only the latest value,
     * once.
     */
    fun observe(owner: LifecycleHost, observer: ObserverAdapter) {
        observers[observer] = owner
        owner.listeners += {
            if (owner.state == DESTROYED) observers.remove(observer)
            dispatch()
        }
        // Delivers the current value at once if the owner is already started.
        dispatch()
    }

    private fun dispatch() {
        // Iterates a snapshot, so callbacks may observe or be removed without breaking the loop.
        for ((observer, owner) in observers.entries.toList()) {
            if (owner.state >= STARTED && observer.version < version) {
                // Recorded before the callback, so a value set inside the callback is delivered by
                // the nested dispatch and this value is not repeated.
                observer.version = version
                observer.callback(value)
            }
        }
    }
}

open class BaseViewModel {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; ModelStore.clear cancels
     * this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

object ViewModelCreation {
    /**
     * Needs a no-argument constructor; a class that is not a BaseViewModel fails the cast with
     * ClassCastException.
     */
    fun instantiate(modelClass: Class<*>) = modelClass.getDeclaredConstructor().newInstance() as BaseViewModel
}

open class TypeRef(@JvmField val jClass: Class<*>) {
    /**
     * canonicalName is null for local and anonymous classes.
     */
    fun qualifiedName(): String? = jClass.canonicalName
}

typealias ClassRef = TypeRef

object TypeRefs {
    @JvmStatic
    fun of(type: Class<*>) = TypeRef(type)
}

class ModelExtras : HashMap<String, Any?>()

interface ModelFactory {
    fun create(modelClass: Class<*>): BaseViewModel

    fun create(modelClass: Class<*>, extras: ModelExtras): BaseViewModel

    fun create(modelClass: ClassRef, extras: ModelExtras): BaseViewModel
}

/**
 * Every create overload is delegated to NewsFetcher.DEFAULT.
 */
class NewsViewModelFactory : ModelFactory by NewsFetcher.DEFAULT

/**
 * The constructor arguments are not kept; every call goes to NewsFetcher.DEFAULT.
 */
class SavedStateModelFactory(application: Application?, owner: BaseFragment, args: Bundle?) : ModelFactory by NewsFetcher.DEFAULT

class ModelProvider(private val store: ModelStore, private val factory: ModelFactory, private val extras: ModelExtras) {
    /**
     * Creates at most one model per key in a store; later calls return the stored instance without
     * calling the factory.
     */
    fun get(type: TypeRef, key: String) = store.getOrPut(key) { factory.create(type, extras) }
}

class ModelStore : HashMap<String, BaseViewModel>() {
    override fun clear() {
        // Cancels each model's coroutines before forgetting the models, so work launched in their
        // scopes stops with the owner.
        values.forEach { it.scope.cancel() }
        super.clear()
    }

    /**
     * The key holds the canonical class name, so every lookup of one class in one store returns
     * the same instance, while the activity and each fragment have separate stores. The cast is
     * unchecked, so a factory that returns another type fails at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> model(type: Class<T>) = ModelProvider(this, NewsViewModelFactory(), ModelExtras())
        .get(TypeRefs.of(type), "androidx.lifecycle.ViewModelProvider.DefaultKey:" + type.canonicalName) as T
}

/**
 * Returning Nothing lets these be used after an elvis operator, as requireActivity does.
 */
object Errors {
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object FragmentHostManager {
    /**
     * True when the FragmentManager log tag is enabled at the given level.
     */
    @JvmStatic
    fun isLoggingEnabled(level: Int) = Log.isLoggable("FragmentManager", level)
}

open class BaseFragment {
    @JvmField
    var contentLayoutId = 0

    /**
     * Set by ActivityBase.onCreateView; null until the fragment is inflated.
     */
    @JvmField
    var host: ActivityBase? = null

    @JvmField
    var defaultFactory: SavedStateModelFactory? = null

    @JvmField
    var arguments: Bundle? = null

    val viewModelStore = ModelStore()
    /**
     * Returns a new empty map on every read.
     */
    val defaultViewModelCreationExtras get() = ModelExtras()
    /**
     * Driven by the owning activity's onStart, onStop and onDestroy.
     */
    val viewLifecycleOwner = LifecycleHost()

    open fun onViewCreated(view: View) {}

    /**
     * Throws IllegalStateException while host is still null.
     */
    fun requireActivity() = host ?: Errors.illegalState("Fragment $this not attached to an activity.")

    fun requireContext(): Context = requireActivity()
}

open class ActivityBase : Activity() {
    val viewModelStore = ModelStore()
    val defaultViewModelProviderFactory: ModelFactory get() = NewsViewModelFactory()
    val defaultViewModelCreationExtras get() = ModelExtras()
    val onBackPressedDispatcher = BackDispatcher()
    val fragments = ArrayList<BaseFragment>()

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // Only fragment tags are handled here; the class named in the tag's class attribute needs
        // a no-argument constructor.
        if (name != "fragment") return super.onCreateView(parent, name, context, attrs)
        val fragment = classLoader.loadClass(attrs.getAttributeValue(null, "class")).getDeclaredConstructor().newInstance() as BaseFragment
        fragment.host = this
        fragments += fragment
        // Moving to CREATED before onViewCreated means observers registered there get nothing
        // until onStart moves the fragment to STARTED.
        fragment.viewLifecycleOwner.moveTo(CREATED)
        // Inflated without attaching, so the inflater adds the returned view in place of the tag.
        // Fragments are listed in layout order, which fragments[0] relies on.
        return layoutInflater.inflate(fragment.contentLayoutId, parent as ViewGroup?, false).also(fragment::onViewCreated)
    }

    private fun moveFragments(state: Int) = fragments.forEach { it.viewLifecycleOwner.moveTo(state) }

    override fun onStart() {
        super.onStart()
        moveFragments(STARTED)
    }

    override fun onStop() {
        // Fragments move back to CREATED before the platform call, so their observers stop
        // receiving values.
        moveFragments(CREATED)
        super.onStop()
    }

    override fun onDestroy() {
        // DESTROYED first removes observers and back callbacks and cancels lifecycle scopes; the
        // model scopes are cancelled after that.
        moveFragments(DESTROYED)
        viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Back goes through onBackPressedDispatcher first")
    override fun onBackPressed() {
        // Falls back to the default behaviour, which finishes the activity, only when no enabled
        // callback handled the press.
        if (!onBackPressedDispatcher.onBackPressed()) super.onBackPressed()
    }
}

class BackDispatcher {
    private val callbacks = CopyOnWriteArrayList<NewsBackCallback>()

    fun addCallback(owner: LifecycleHost, callback: NewsBackCallback) {
        callbacks += callback
        // The callback is dropped when its owner is destroyed.
        owner.listeners += { if (owner.state == DESTROYED) callbacks -= callback }
    }

    fun onBackPressed(): Boolean {
        // The most recently added enabled callback wins; returns false when none is enabled.
        val callback = callbacks.lastOrNull { it.isEnabled } ?: return false
        callback.handleOnBackPressed()
        return true
    }
}

class LifecycleScope(lifecycle: LifecycleHost) : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.Main

    init {
        // Coroutines in this scope run until the lifecycle reaches DESTROYED; stopping does not
        // cancel them.
        lifecycle.listeners += { if (lifecycle.state == DESTROYED) cancel() }
    }
}

object LifecycleScopes {
    @JvmStatic
    fun of(lifecycle: LifecycleHost) = LifecycleScope(lifecycle)
}

/**
 * Mutable boxes let several callbacks share one flag or value.
 */
class BooleanHolder {
    @JvmField
    var value = false
}

class ObjectHolder {
    @JvmField
    var value: Any? = null
}
