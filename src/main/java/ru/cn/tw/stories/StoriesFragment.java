/*
 * Acts the same as SimpleRubricFragment, because both overrides only call the superclass. View
 * creation and rubric handling are inherited unchanged.
 */
package ru.cn.tw.stories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.tw.rubric.SimpleRubricFragment;

public class StoriesFragment extends SimpleRubricFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void rubricInfoLoaded(Rubric rubricInfo) {
        super.rubricInfoLoaded(rubricInfo);
    }
}
