/*
 * Entry menu of the cabinet tab for a user who is not logged in. Each of its six buttons asks the
 * listener to replace the cabinet tab's fragment with another screen: login, request, payment,
 * contacts, feedback or network test. Each passes this class as the back link, so back returns
 * here. Nothing is done when the listener is null.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;

/**
 * Основное меню.
 */
public class CabinetMainFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cabinet_main, container, false);

        // The same local variable is reused for each button; only its click listener is kept by
        // the view.
        View button = rootView.findViewById(R.id.button_login);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Opens the login form. A successful login there
                                          // replaces it with CabinetInfoFragment.
                                          if (null != mListener)
                                              mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetLoginFragment.class, CabinetMainFragment.class);
                                      }
        });

        button = rootView.findViewById(R.id.button_request);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Opens CabinetRequestFragment with this menu as the
                                          // back link.
                                          if (null != mListener)
                                              mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetRequestFragment.class, CabinetMainFragment.class);
                                      }
                                  }
        );

        button = rootView.findViewById(R.id.button_pay);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // The same PayFragment is also reached from
                                          // CabinetInfoFragment, which passes its own class as the
                                          // back link.
                                          if (null != mListener)
                                              mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, PayFragment.class, CabinetMainFragment.class);
                                      }
                                  }
        );

        button = rootView.findViewById(R.id.button_contacts);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // The contacts screen, with this menu as the back link.
                                          if (null != mListener)
                                              mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, ContactsFragment.class, CabinetMainFragment.class);
                                      }
                                  }
        );

        button = rootView.findViewById(R.id.button_feedback);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Uses CabinetFeedbackFragment, which sets the cabinet
                                          // topic in its onCreate.
                                          if (null != mListener)
                                              mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetFeedbackFragment.class, CabinetMainFragment.class);
                                      }
                                  }
        );

        button = rootView.findViewById(R.id.button_nettest);
        button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // The network test screen, also reachable from CabinetInfoFragment.
                   if (null != mListener)
                       mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, NetworkTestFragment.class, CabinetMainFragment.class);
               }
           }
        );

        return rootView;
    }
}
