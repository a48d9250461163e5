/*
 * Shows settings as two panes, a header list and a detail area, inside a SlidingPane built in
 * code. onCreateView adds the header fragment from createHeaderFragment unless one was restored.
 * On a fresh start, onViewStateRestored fills the detail area with the first header entry that
 * names a fragment. handlePreferenceSelect places a new detail fragment when a header or detail
 * preference is chosen. The SlidingPaneBackCallback made in onViewCreated is registered with the
 * activity's back dispatcher for the view's lifetime.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import com.zalvevik.gba.R;

import java.util.Objects;
import java.util.WeakHashMap;

import unnamed.BackCallbackBase;
import unnamed.BackPressDispatcher;
import unnamed.BackPressOwner;
import unnamed.BackStackChangeListener;
import unnamed.Dispatcher;
import unnamed.FragmentInstantiator;
import unnamed.HeaderPreferenceFragment;
import unnamed.LayoutChangeListener;
import unnamed.LifecycleHost;
import unnamed.SlidingPane;
import unnamed.SlidingPaneBackCallback;
import unnamed.SlidingPaneParams;
import unnamed.ViewPropertyCache;

public abstract class PreferenceHeaderFragmentCompat extends Fragment {
    public SlidingPaneBackCallback paneCallback;

    public final SlidingPane getSlidingPane() {
        // requireView throws if the view does not exist yet. The cast holds because onCreateView
        // returns a SlidingPane.
        View view = requireView();
        view.getClass();
        return (SlidingPane)view;
    }

    public Fragment findInitialDetailFragment() {
        // The getClass calls here and below only make a null value throw NullPointerException at
        // that point.
        HeaderPreferenceFragment headerFragment = (HeaderPreferenceFragment)getChildFragmentManager().findFragmentById(R.id.preferences_header);
        headerFragment.getClass();
        int subCount = headerFragment.preferenceManager.preferenceScreen.preferences.size();
        // Returns the fragment for the first header preference, in screen order, whose M is set,
        // with its arguments taken from preference.d(). It returns null when no preference has M
        // or when the factory gives null.
        for (int i = 0; i < subCount; i++) {
            Preference preference = headerFragment.preferenceManager.preferenceScreen.getPreference(i);
            preference.getClass();
            if (preference.M != null) {
                String fragmentName = preference.M;
                FragmentInstantiator fragmentFactory = getChildFragmentManager().I();
                requireContext().getClassLoader();
                Fragment fragment = fragmentFactory.instantiate(fragmentName);
                if (fragment != null) {
                    fragment.setArguments(preference.d());
                }
                return fragment;
            }
        }
        return null;
    }

    public abstract EmulatorSettings.HeaderFragment createHeaderFragment();

    public final boolean handlePreferenceSelect(HeaderPreferenceFragment headerFragment, Preference preference) {
        headerFragment.getClass();
        // Only the header and detail containers are handled; a fragment with any other id gets
        // false.
        if (headerFragment.getId() == R.id.preferences_header) {
            String key = preference.M;
            // A header entry with no fragment name falls back to its intent L, if there is one.
            // Either way the selection is reported as handled.
            if (key != null) {
                FragmentInstantiator fragmentFactory = getChildFragmentManager().I();
                requireContext().getClassLoader();
                Fragment fragment = fragmentFactory.instantiate(key);
                if (fragment != null) {
                    fragment.setArguments(preference.d());
                }
                // With entries on the child back stack, the first entry is taken from fm.d, or
                // from fm.h_2 when fm.d is empty, with IndexOutOfBoundsException if that is null
                // too. Its v is passed to R with false before the new detail is placed.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager fm = getChildFragmentManager();
                    BackStackRecord backStackEntry;
                    if (fm.d.size() == 0) {
                        backStackEntry = fm.h_2;
                        if (backStackEntry == null) {
                            throw new IndexOutOfBoundsException();
                        }
                    } else {
                        backStackEntry = (BackStackRecord) fm.d.get(0);
                    }
                    backStackEntry.getClass();
                    getChildFragmentManager().R(backStackEntry.v, false);
                }
                FragmentManager childFragmentManager = getChildFragmentManager();
                childFragmentManager.getClass();
                BackStackRecord fragmentTransaction = new BackStackRecord(childFragmentManager);
                fragmentTransaction.r = true;
                fragment.getClass();
                fragmentTransaction.d(R.id.preferences_detail, fragment, null);
                // h is set to 4099 only when the pane is already open. The pane is opened before g
                // is called on the transaction.
                if (getSlidingPane().isOpen()) {
                    fragmentTransaction.h = 4099;
                }
                getSlidingPane().openPane();
                fragmentTransaction.g();
                return true;
            }
            Intent intent = preference.L;
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        } else if (headerFragment.getId() == R.id.preferences_detail) {
            // For a detail preference, both the name and the instantiated fragment must be
            // non-null, or getClass throws. The arguments come from preference.d().
            String fragmentName = preference.M;
            FragmentInstantiator fragmentFactory = getChildFragmentManager().I();
            requireContext().getClassLoader();
            fragmentName.getClass();
            Fragment fragment = fragmentFactory.instantiate(fragmentName);
            fragment.getClass();
            fragment.setArguments(preference.d());
            FragmentManager childFragmentManager = getChildFragmentManager();
            childFragmentManager.getClass();
            BackStackRecord fragmentTransaction = new BackStackRecord(childFragmentManager);
            fragmentTransaction.r = true;
            fragmentTransaction.d(R.id.preferences_detail, fragment, null);
            fragmentTransaction.h = 4099;
            // The transaction's j flag decides the outcome. When j is set, i and k are set, g is
            // called and the selection is handled. When j is clear,
            // Dispatcher.throwIllegalStateText gets the back-stack message and the method reaches
            // return false.
            if (fragmentTransaction.j) {
                fragmentTransaction.i = true;
                fragmentTransaction.k = null;
                fragmentTransaction.g();
                return true;
            }
            Dispatcher.throwIllegalStateText("This FragmentTransaction is not allowed to be added to the back stack.");
        }
        return false;
    }

    @Override
    public final void onAttach(Context context) {
        context.getClass();
        super.onAttach(context);
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.getClass();
        BackStackRecord fragmentTransaction = new BackStackRecord(fragmentManager);
        fragmentTransaction.j(this);
        fragmentTransaction.g();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        inflater.getClass();
        SlidingPane pane = new SlidingPane(inflater.getContext());
        pane.setId(R.id.preferences_sliding_pane_layout);
        // Both containers get fixed ids so that fragments placed by id, including restored ones,
        // can find them. Widths and weights come from resources.
        FragmentContainerView headerView = new FragmentContainerView(Objects.requireNonNull(inflater.getContext()));
        headerView.setId(R.id.preferences_header);
        SlidingPaneParams headerParams = new SlidingPaneParams(
                getResources().getDimensionPixelSize(R.dimen.preferences_header_width)
        );
        headerParams.weight = getResources().getInteger(R.integer.preferences_header_pane_weight);
        pane.addView(headerView, headerParams);
        FragmentContainerView detailView = new FragmentContainerView(Objects.requireNonNull(inflater.getContext()));
        detailView.setId(R.id.preferences_detail);
        SlidingPaneParams detailParams = new SlidingPaneParams(
                getResources().getDimensionPixelSize(R.dimen.preferences_detail_width)
        );
        detailParams.weight = getResources().getInteger(R.integer.preferences_detail_pane_weight);
        pane.addView(detailView, detailParams);

        // A restored state already holds the header fragment, so adding another would duplicate
        // it.
        if (getChildFragmentManager().findFragmentById(R.id.preferences_header) == null) {
            EmulatorSettings.HeaderFragment headerFragment = createHeaderFragment();
            FragmentManager childFragmentManager = getChildFragmentManager();
            childFragmentManager.getClass();
            BackStackRecord fragmentTransaction = new BackStackRecord(childFragmentManager);
            fragmentTransaction.r = true;
            fragmentTransaction.c(R.id.preferences_header, headerFragment, null, 1);
            fragmentTransaction.g();
        }
        pane.setLockMode(3);
        return pane;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        view.getClass();
        super.onViewCreated(view, savedInstanceState);
        paneCallback = new SlidingPaneBackCallback(this);
        View pane = getSlidingPane();
        WeakHashMap tags = ViewPropertyCache.tags;
        // Until the pane has been laid out with no pending layout request, setting the callback's
        // enabled state is left to a LayoutChangeListener. Otherwise it is set right away.
        if (!pane.isLaidOut() || pane.isLayoutRequested()) {
            pane.addOnLayoutChangeListener(new LayoutChangeListener(this));
        } else {
            BackCallbackBase backCallback = paneCallback;
            backCallback.getClass();
            // Back is intercepted only when the pane can slide, is open and the child back stack
            // is empty.
            backCallback.setEnabled(getSlidingPane().canSlide && getSlidingPane().isOpen() && getChildFragmentManager().getBackStackEntryCount() == 0);
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        BackStackChangeListener backStackChangeListener = new BackStackChangeListener(this);
        childFragmentManager.o.add(backStackChangeListener);
        Context context = requireContext();
        BackPressOwner backPressOwner = null;
        // The callback is registered only when the hosting context is a BackPressOwner, and it is
        // tied to the view lifecycle owner.
        if (context instanceof BackPressOwner) {
            backPressOwner = (BackPressOwner)context;
        }
        if (backPressOwner != null) {
            BackPressDispatcher dispatcher = backPressOwner.getOnBackPressedDispatcher();
            LifecycleHost viewLifecycleOwner = getViewLifecycleOwner();
            viewLifecycleOwner.getClass();
            BackCallbackBase callback = paneCallback;
            callback.getClass();
            dispatcher.addCallback(viewLifecycleOwner, callback);
        }
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only on a fresh start; with saved state, the detail area is left as the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            Fragment detailFragment = findInitialDetailFragment();
            if (detailFragment != null) {
                FragmentManager childFragmentManager = getChildFragmentManager();
                childFragmentManager.getClass();
                BackStackRecord fragmentTransaction = new BackStackRecord(childFragmentManager);
                fragmentTransaction.r = true;
                fragmentTransaction.d(R.id.preferences_detail, detailFragment, null);
                fragmentTransaction.g();
            }
        }
    }
}
