package com.zalsano.autolocator.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tab fragments. The default view comes from initView, initData runs once the view
 * exists, and onIntaction hands a Uri to the host activity's OnFragmentInteractionListener.
 */
public abstract class BaseFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public abstract View initView(LayoutInflater inflater);

    public void initData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
    }

    public void onIntaction(Uri uri) {
        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(uri);
    }
}
