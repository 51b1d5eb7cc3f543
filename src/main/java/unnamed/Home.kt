/*
 * Builds the home news screen's behaviour out of small callbacks. NewsRecyclerAdapter shows
 * article titles and, on a tap, fills and expands the sliding panel and refreshes the article's
 * counter. NewsItemsCallback feeds it the lists posted by NewsItemViewModel and ends a
 * pull-to-refresh, which NewsRefreshListener starts. HomePanelListener ties the panel state to the
 * back callback and the refresh gesture, so back collapses an open panel and refresh is off while
 * the panel is open. LoadingAdapter and the holders are flags shared between these callbacks, and
 * TitleRotationTask cycles the greeting text.
 */
package unnamed

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cydevik.buzzline.MainActivity
import com.cydevik.buzzline.R
import com.cydevik.buzzline.enums.LambdaCounterAction
import com.cydevik.buzzline.fragments.home.NewsFragment
import com.cydevik.buzzline.viewmodels.NewsItemViewModel
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeNewsBinding(root: View) {
    @JvmField
    val newsRecyclerView: RecyclerView = root.findViewById(R.id.newsRecyclerView)

    @JvmField
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipeRefresh)

    @JvmField
    val slidingUpPanel: SlidingUpPanelLayout = root.findViewById(R.id.slidingUpPanel)

    @JvmField
    val helloTitle: TextView = root.findViewById(R.id.helloTitle)

    @JvmField
    val progress: ProgressBar = root.findViewById(R.id.progress)

    @JvmField
    val panelTitle: TextView = root.findViewById(R.id.panelTitle)

    @JvmField
    val panelCount: TextView = root.findViewById(R.id.panelCount)

    @JvmField
    val panelContent: TextView = root.findViewById(R.id.panelContent)

    companion object {
        const val BINDING_ID = R.layout.fragment_home_news
    }
}

object BindingUtil {
    /**
     * Only the home news layout has a binding; any other id throws IllegalArgumentException.
     */
    fun bind(view: View, layoutId: Int): Any =
        if (layoutId == HomeNewsBinding.BINDING_ID) HomeNewsBinding(view) else Errors.illegalArgument("No binding for layout $layoutId")
}

/**
 * True from a pull-to-refresh until the next list arrives in NewsItemsCallback.
 */
class LoadingAdapter(variant: Int) {
    @JvmField
    var value = false
}

abstract class RecyclerAdapterBase : BaseAdapter() {
    @JvmField
    val observable = DataSetObservable()

    /**
     * Registration and notification both go through this class's own observable, so
     * notifyDataSetChanged reaches exactly the observers registered here.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) = observable.registerObserver(observer)

    override fun notifyDataSetChanged() = observable.notifyChanged()
}

class NewsRecyclerAdapter(private val activity: MainActivity, private val binding: HomeNewsBinding) : RecyclerAdapterBase() {
    var items = emptyList<NewsArticle>()
        set(value) {
            field = value
            // Every assignment notifies, even when the new list is equal to the old one.
            notifyDataSetChanged()
        }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * A new TextView is built for every row and convertView is not reused; a tap opens the article
     * at that position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = TextView(activity).apply {
        text = items[position].title
        setOnClickListener { open(items[position]) }
    }

    fun open(article: NewsArticle) {
        binding.panelTitle.text = article.title
        binding.panelContent.text = article.content
        binding.slidingUpPanel.panelState = PanelState.EXPANDED
        val application = activity.application
        // Counting runs off the main thread. The counter call is made first, then the count held
        // in NewsCounterStore is read and shown on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            NewsFetcher.DEFAULT.getNewsCounter(application, article, LambdaCounterAction.INCREMENT)
            val count = NewsCounterStore(application).get(article.id)
            withContext(Dispatchers.Main) { binding.panelCount.text = count.toString() }
        }
    }
}

class NewsDataObserver(private val flag: BooleanHolder, private val fragment: NewsFragment) : DataSetObserver() {
    override fun onChanged() {
        val binding = fragment.binding
        // An empty list shows the progress bar; without a layout manager the count is null, so the
        // bar is hidden.
        flag.value = binding.newsRecyclerView.layoutManager?.itemCount == 0
        binding.progress.visibility = if (flag.value) View.VISIBLE else View.GONE
    }
}

class NavMenuItemModel(@JvmField val title: CharSequence)

class NewsFragmentViewModel : BaseViewModel() {
    @JvmField
    val navigationLiveData = ObservableData()
}

class ListCallback(adapter: RecyclerAdapterBase, variant: Int, private val fragment: NewsFragment) : (Any?) -> Unit {
    override fun invoke(model: Any?) {
        val menu = fragment.mainActivity.binding.navView.menu
        // Each menu item is passed to NewsFragment.handleNavMenuItem along with the posted model;
        // a value that is not a NavMenuItemModel throws ClassCastException.
        for (i in 0 until menu.size()) NewsFragment.handleNavMenuItem(fragment.mainActivity, menu.getItem(i), model as NavMenuItemModel)
    }
}

class NewsItemsCallback(
    private val holder: ObjectHolder,
    flag: BooleanHolder,
    private val fragment: NewsFragment,
    fragmentViewModel: NewsFragmentViewModel,
    private val loading: LoadingAdapter,
    activity: MainActivity,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(items: Any?) {
        // Keeps the latest list and hands it to the adapter, which must be a NewsRecyclerAdapter.
        holder.value = items
        (fragment.binding.newsRecyclerView.adapter as NewsRecyclerAdapter).items = items as List<NewsArticle>
        // Ends a pull-to-refresh only once a list arrives. Because a refresh loads without posting
        // stored rows first, that list is the one read after fetching.
        if (loading.value) {
            loading.value = false
            fragment.binding.swipeRefresh.isRefreshing = false
        }
    }
}

class ArticleCallback(fragment: NewsFragment, private val activity: MainActivity, flag: BooleanHolder, private val adapter: RecyclerAdapterBase, variant: Int) :
    (Any?) -> Unit {
    override fun invoke(articleId: Any?) {
        // A null id, or an id with no stored row, does nothing.
        val article = NewsArticleRepository(activity).dao.findById(articleId as String? ?: return) ?: return
        (adapter as NewsRecyclerAdapter).open(article)
    }
}

class NewsRefreshListener(
    private val viewModel: NewsItemViewModel,
    fragment: NewsFragment,
    private val loading: LoadingAdapter,
    private val activity: MainActivity,
) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        loading.value = true
        // Passing false skips posting the stored rows first, so the spinner keeps going until the
        // refreshed rows arrive.
        viewModel.load(activity, viewModel.category, false)
    }
}

class NewsBackCallback(activity: MainActivity, private val fragment: NewsFragment) {
    /**
     * Enabled only while the panel is expanded, as set by HomePanelListener.
     */
    var isEnabled = false

    fun handleOnBackPressed() {
        fragment.binding.slidingUpPanel.panelState = PanelState.COLLAPSED
    }
}

class HomePanelListener(activity: MainActivity, private val fragment: NewsFragment) : SlidingUpPanelLayout.PanelSlideListener {
    override fun onPanelSlide(panel: View, slideOffset: Float) {}

    override fun onPanelStateChanged(panel: View, previousState: PanelState, newState: PanelState) {
        // While the panel is expanded, back collapses it and the pull-to-refresh gesture is off;
        // any other state reverses both.
        fragment.backCallback.isEnabled = newState == PanelState.EXPANDED
        fragment.binding.swipeRefresh.isEnabled = newState != PanelState.EXPANDED
    }
}

class TitleRotationTask(private val titles: List<*>, private val textView: TextView, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var index = 0
        // Loops until its scope is cancelled; delay is the point where cancellation takes effect.
        while (true) {
            delay(3000)
            // Wraps around: with three titles the index goes 1, 2, 0, 1. titles must not be empty,
            // or the modulo throws.
            index = (index + 1) % titles.size
            // Text changes happen on the main thread.
            withContext(Dispatchers.Main) { textView.text = titles[index] as CharSequence }
        }
    }
}
