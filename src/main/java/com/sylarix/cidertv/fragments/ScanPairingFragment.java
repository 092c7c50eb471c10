/*
 * An empty fragment with only a public no-argument constructor.
 */
package com.sylarix.cidertv.fragments;

import androidx.fragment.app.Fragment;

public class ScanPairingFragment extends Fragment {

    public ScanPairingFragment() {

    }
}
