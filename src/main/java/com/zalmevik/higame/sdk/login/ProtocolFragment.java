package com.zalmevik.higame.sdk.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.higame.sdk.utils.ResourceUtil;

/**
 * Shows the registration agreement. The back control pops the back stack, so the register screen
 * that opened it returns.
 */
public class ProtocolFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtil.getLayoutId("higame_fragment_protocol"), container, false);
        v.findViewById(ResourceUtil.getId("btn_protocol_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return v;
    }
}
