/*
 * Sets up the home news screen once its view exists. It binds the layout, attaches a news adapter
 * to the recycler view, and connects observers on one fragment-scoped view model and two
 * activity-scoped ones to callbacks that update the list. A single BooleanHolder for progress-bar
 * visibility and a single LoadingAdapter are handed to several of these callbacks, so they share
 * that state. Swipe refresh, the back button, the sliding panel and a rotating greeting are wired
 * up in the same pass. handleNavMenuItem selects a drawer entry when its title matches a model.
 */
package com.cydevik.buzzline.fragments.home;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cydevik.buzzline.MainActivity;
import com.cydevik.buzzline.R;
import com.cydevik.buzzline.viewmodels.NewsItemViewModel;
import com.cydevik.buzzline.viewmodels.NotificationViewModel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import unnamed.ActivityBase;
import unnamed.ArticleCallback;
import unnamed.BackDispatcher;
import unnamed.BaseFragment;
import unnamed.BindingUtil;
import unnamed.BooleanHolder;
import unnamed.Errors;
import unnamed.FragmentHostManager;
import unnamed.HomeNewsBinding;
import unnamed.HomePanelListener;
import unnamed.LifecycleScope;
import unnamed.LifecycleScopes;
import unnamed.ListCallback;
import unnamed.LoadingAdapter;
import unnamed.ModelExtras;
import unnamed.ModelFactory;
import unnamed.ModelProvider;
import unnamed.ModelStore;
import unnamed.NavMenuItemModel;
import unnamed.NewsBackCallback;
import unnamed.NewsDataObserver;
import unnamed.NewsFragmentViewModel;
import unnamed.NewsItemsCallback;
import unnamed.NewsRecyclerAdapter;
import unnamed.NewsRefreshListener;
import unnamed.NewsViewModelFactory;
import unnamed.ObjectHolder;
import unnamed.ObservableData;
import unnamed.ObserverAdapter;
import unnamed.RecyclerAdapterBase;
import unnamed.SavedStateModelFactory;
import unnamed.TitleRotationTask;
import unnamed.TypeRef;
import unnamed.TypeRefs;

public final class NewsFragment extends BaseFragment {
    public HomeNewsBinding binding;
    public NewsBackCallback backCallback;

    public NewsFragment() {
        // Must name the same layout that onViewCreated binds the view against.
        contentLayoutId = R.layout.fragment_home_news;
    }

    public MainActivity mainActivity;
    public NewsViewModelFactory viewModelFactory;

    public final LinkedHashSet observerSet = new LinkedHashSet<>();

    @Override
    public final void onViewCreated(View view) {
        HomeNewsBinding bind = (HomeNewsBinding) BindingUtil.INSTANCE.bind(view, R.layout.fragment_home_news);
        binding = bind;

        // The cast fails if any activity other than MainActivity hosts this fragment.
        MainActivity mainActivity = (MainActivity) requireActivity();
        this.mainActivity = mainActivity;
        LoadingAdapter loadingAdapter = new LoadingAdapter(0);
        RecyclerAdapterBase newsRecyclerViewAdapter = new NewsRecyclerAdapter(mainActivity, binding);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(1);
        linearLayoutManager.setReverseLayout(false);

        binding.newsRecyclerView.setLayoutManager(linearLayoutManager);
        binding.newsRecyclerView.setAdapter(newsRecyclerViewAdapter);

        // One mutable flag handed to NewsDataObserver, NewsItemsCallback and ArticleCallback, so a
        // change made by any of them is seen by the others.
        BooleanHolder newsLoadedProgressBarVisibility = new BooleanHolder();
        // The count is read after the adapter is attached to the recycler, so the flag starts true
        // when that adapter holds no items.
        newsLoadedProgressBarVisibility.value = linearLayoutManager.getItemCount() == 0;
        NewsDataObserver newsAdapterDataObserver = new NewsDataObserver(newsLoadedProgressBarVisibility, this);
        // Registered straight on the adapter's observable with no lifecycle owner, so it hears
        // every data change the adapter reports.
        newsRecyclerViewAdapter.observable.registerObserver(newsAdapterDataObserver);

        // Fragment-scoped view model, created through the default factory of the attached fragment
        ModelStore fragmentStore = getViewModelStore();
        SavedStateModelFactory factory;
        // host is non-null while the fragment is attached; the factory is built once and cached in
        // defaultFactory for later lookups.
        if (host != null) {
            if (this.defaultFactory == null) {
                Context applicationContext = requireContext().getApplicationContext();
                Application application;
                // Unwraps ContextWrapper layers until an Application turns up; a context that is
                // not a wrapper ends the search with application null. The application context is
                // usually the Application itself, which passes both checks and stops the loop on
                // its first pass.
                while (true) {
                    if (!(applicationContext instanceof ContextWrapper)) {
                        application = null;
                        break;
                    }
                    if (applicationContext instanceof Application) {
                        application = (Application) applicationContext;
                        break;
                    }
                    applicationContext = ((ContextWrapper) applicationContext).getBaseContext();
                }
                // A null application is tolerated: the factory is still built, and the debug log
                // is the only sign of it.
                if (application == null && FragmentHostManager.isLoggingEnabled(Log.DEBUG)) {
                    Log.d("FragmentManager",
                            "Could not find Application instance from Context " + requireContext().getApplicationContext()
                            + ", you will need CreationExtras to use AndroidViewModel with the default ViewModelProvider.Factory");
                }
                this.defaultFactory = new SavedStateModelFactory(application, this, this.arguments);
            }
            factory = this.defaultFactory;
        } else {
            // Reached when host is null, meaning the fragment is not attached; factory stays null
            // if illegalState returns.
            Errors.illegalState("Can't access ViewModels from detached fragment");
            factory = null;
        }
        ModelExtras fragmentExtras = getDefaultViewModelCreationExtras();
        ModelProvider fragmentProvider = new ModelProvider(fragmentStore, factory, fragmentExtras);
        TypeRef newsFragmentViewModelType = TypeRefs.of(NewsFragmentViewModel.class);
        String newsFragmentViewModelName = newsFragmentViewModelType.qualifiedName();
        // A null qualified name means a local or anonymous class; the method then returns,
        // skipping every observer and listener set up below.
        if (newsFragmentViewModelName == null) {
            Errors.illegalArgument("Local and anonymous classes can not be ViewModels");
            return;
        }
        // The key is the default prefix plus the class name, so another lookup with this key on
        // the fragment's store gets the same view model.
        NewsFragmentViewModel newsFragmentViewModel = (NewsFragmentViewModel) fragmentProvider.get(newsFragmentViewModelType,
                "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(newsFragmentViewModelName));
        ObservableData navigationFragmentLiveData = newsFragmentViewModel.navigationLiveData;
        ListCallback navigationCallback = new ListCallback(newsRecyclerViewAdapter, 8, this);
        // Tied to the view lifecycle owner rather than the fragment, because onViewCreated runs
        // again each time the view is re-created.
        navigationFragmentLiveData.observe(getViewLifecycleOwner(), new ObserverAdapter(navigationCallback, 0));

        ObjectHolder newsItemsHolder = new ObjectHolder();
        ActivityBase newsItemOwner = requireActivity();
        // Store, factory and extras come from the activity, so this NewsItemViewModel is shared
        // with anything else using the activity's store and outlives this fragment's view.
        ModelStore newsItemStore = newsItemOwner.getViewModelStore();
        ModelFactory newsItemFactory = newsItemOwner.getDefaultViewModelProviderFactory();
        ModelExtras newsItemExtras = newsItemOwner.getDefaultViewModelCreationExtras();
        ModelProvider newsItemProvider = new ModelProvider(newsItemStore, newsItemFactory, newsItemExtras);
        TypeRef newsItemViewModelType = TypeRefs.of(NewsItemViewModel.class);
        String newsItemViewModelName = newsItemViewModelType.qualifiedName();
        if (newsItemViewModelName == null) {
            Errors.illegalArgument("Local and anonymous classes can not be ViewModels");
            return;
        }
        NewsItemViewModel newsItemViewModel = (NewsItemViewModel) newsItemProvider.get(newsItemViewModelType,
                "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(newsItemViewModelName));
        ObservableData newsItemLiveData = newsItemViewModel.getNewsItemLiveData();
        // This callback gets the shared progress flag and loadingAdapter, the same objects the
        // data observer and the refresh listener work on.
        NewsItemsCallback newsItemsCallback = new NewsItemsCallback(newsItemsHolder, newsLoadedProgressBarVisibility, this, newsFragmentViewModel, loadingAdapter, mainActivity);
        newsItemLiveData.observe(getViewLifecycleOwner(), new ObserverAdapter(newsItemsCallback, 0));

        binding.swipeRefresh.setColorSchemeResources(R.color.myRed, R.color.rxBlack, R.color.myGreen);
        // The refresh listener gets the activity-scoped NewsItemViewModel and the loadingAdapter
        // the items callback also holds.
        binding.swipeRefresh.setOnRefreshListener(new NewsRefreshListener(newsItemViewModel, this, loadingAdapter, mainActivity));

        // Kept in a field as well as registered; registering it with the view lifecycle owner
        // removes it from the dispatcher along with the view.
        this.backCallback = new NewsBackCallback(mainActivity, this);
        BackDispatcher onBackPressedDispatcher = requireActivity().getOnBackPressedDispatcher();
        onBackPressedDispatcher.addCallback(getViewLifecycleOwner(), this.backCallback);

        // With touch disabled the user cannot drag the panel; HomePanelListener is still
        // registered below for its slide events.
        binding.slidingUpPanel.setTouchEnabled(false);
        SlidingUpPanelLayout slidingUpPanelHome = binding.slidingUpPanel;
        HomePanelListener panelListener = new HomePanelListener(mainActivity, this);
        // The listener list is locked while adding, matching any other code that synchronizes on
        // the same list.
        synchronized (slidingUpPanelHome.panelSlideListeners) {
            slidingUpPanelHome.panelSlideListeners.add(panelListener);
        }

        // This scope follows the view's lifecycle, so the rotation ends with the view it updates.
        LifecycleScope helloHomeScope = LifecycleScopes.of(getViewLifecycleOwner());
        TextView textView = binding.helloTitle;
        String[] helloTitles = {"Stay ahead of the trends\u2014breaking news, lifestyle, and more at your fingertips!", "Never miss a beat! Get the latest updates from around the world.", "More than news\u2014explore stories that matter to you.", "Fast, reliable, and insightful\u2014BuzzLine keeps you informed on the go!", "Breaking news, trending topics, and exclusive content\u2014all in one app."};
        List list = CollectionsKt.listOf(helloTitles);
        // The first title is shown at once, before the rotation task starts.
        textView.setText((CharSequence) list.get(0));
        // The task runs on Dispatchers.IO, which is off the main thread, so any change it makes to
        // textView has to reach the main thread.
        BuildersKt.launch(helloHomeScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new TitleRotationTask(list, textView, null));

        // Resolved through the activity's store, so this is the same NotificationViewModel that
        // other users of that store get with this key.
        ActivityBase notificationOwner = requireActivity();
        ModelStore notificationStore = notificationOwner.getViewModelStore();
        ModelFactory notificationFactory = notificationOwner.getDefaultViewModelProviderFactory();
        ModelExtras notificationExtras = notificationOwner.getDefaultViewModelCreationExtras();
        ModelProvider notificationProvider = new ModelProvider(notificationStore, notificationFactory, notificationExtras);
        TypeRef notificationViewModelType = TypeRefs.of(NotificationViewModel.class);
        String notificationViewModelName = notificationViewModelType.qualifiedName();
        if (notificationViewModelName == null) {
            Errors.illegalArgument("Local and anonymous classes can not be ViewModels");
            return;
        }
        NotificationViewModel notificationViewModel = (NotificationViewModel) notificationProvider.get(notificationViewModelType,
                "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(notificationViewModelName));
        ObservableData newsArticleId = notificationViewModel.getNewsArticleId();
        // ArticleCallback shares the progress flag and the recycler adapter with the other
        // callbacks above.
        ArticleCallback articleCallback = new ArticleCallback(this, mainActivity, newsLoadedProgressBarVisibility, newsRecyclerViewAdapter, 2);
        newsArticleId.observe(getViewLifecycleOwner(), new ObserverAdapter(articleCallback, 0));
    }

    public static void handleNavMenuItem(MainActivity mainActivity, MenuItem menuItem, NavMenuItemModel navMenuItemModel) {
        // Intrinsics.areEqual compares the titles null-safely; on a mismatch the method returns
        // without changing anything.
        if (!Intrinsics.areEqual(menuItem.getTitle(), navMenuItemModel.title)) {
            return;
        }
        Log.d("NavMenu", "ID: " + menuItem.getItemId() + ", Title: " + menuItem.getTitle());
        // Marks the item checked in the drawer, then performIdentifierAction with flags 0 runs
        // that item's action as if it had been chosen.
        mainActivity.getBinding().navView.setCheckedItem(menuItem.getItemId());
        mainActivity.getBinding().navView.getMenu().performIdentifierAction(menuItem.getItemId(), 0);
    }

}
