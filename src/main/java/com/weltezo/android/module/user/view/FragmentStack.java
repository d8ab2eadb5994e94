/*
 * Keeps a stack of fragments inside one container of a host activity, tagging each fragment with
 * its index so that it can be found again through the fragment manager. `entries` holds the
 * indices in push order. `push` adds a fragment and records a back-stack entry. `pop` removes the
 * top fragment, or finishes the host when at most one entry is left. The constructor rebuilds
 * `entries` by probing tags 0, 1, 2 and so on until it reaches a missing or unadded fragment.
 */
package com.weltezo.android.module.user.view;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import cn.uc.android.library.log.Logger2;

public class FragmentStack {
    private FragmentManager fragmentManager;
    private AppCompatActivity host;
    @IdRes
    private int containerId;
    /**
     * Indices with the top last; they stay 0..n-1 in order, because `nextIndex` is last plus one
     * and `pop` only drops the last.
     */
    private List<Integer> entries = new ArrayList<>();

    public FragmentStack(AppCompatActivity host, @IdRes int containerId) {
        this.host = host;
        this.fragmentManager = host.getSupportFragmentManager();
        this.containerId = containerId;
        // A recreated host gets its fragments back from the fragment manager; entries follows them.
        for (Fragment f; (f = findFragmentByTag(tagForIndex(entries.size()))) != null && f.isAdded(); ) {
            // The index equals the current size, so with tags 0 and 1 present and tag 2 absent,
            // `entries` becomes [0, 1].
            entries.add(entries.size());
        }
    }

    public void push(Fragment fragment) {
        // With `entries` [0, 1], `index` is 2 and the tag is "_fragment_stack_2".
        int index = nextIndex();
        String tag = tagForIndex(index);
        fragmentManager.beginTransaction()
                .add(containerId, fragment, tag).addToBackStack(tag)
                .commitAllowingStateLoss();
        // Commits run asynchronously, so `currentFragment` can return null until this transaction
        // executes.
        entries.add(index);
    }

    public void pop() {
        final int stack = entries.size();
        Logger2.log("popFragments:  stack=%d", stack);
        // With one or no entries, the host activity is finished instead of the last fragment being
        // removed.
        if (stack <= 1) {
            finishHost();
            return;
        }
        Fragment fragment = currentFragment();
        // If the top tag is not found yet, `entries` is left unchanged.
        if (fragment == null) {
            return;
        }
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
        entries.remove(entries.size() - 1);
    }

    /**
     * Unlike `pop`, this does nothing on an empty stack, but with one found entry it still
     * finishes the host.
     */
    public void popIfPresent() {
        Fragment fragment = currentFragment();
        if (fragment == null) {
            return;
        }
        pop();
    }

    private void finishHost() {
        host.finish();
    }

    public Fragment currentFragment() {
        if (entries.isEmpty()) {
            return null;
        }
        return findFragmentByTag(tagForIndex(topIndex()));
    }

    private int topIndex() {
        return entries.get(entries.size() - 1);
    }

    private Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    private String tagForIndex(int i) {
        return "_fragment_stack_" + i;
    }

    private int nextIndex() {
        return (entries.size() == 0) ? 0 : entries.get(entries.size() - 1) + 1;
    }

}
