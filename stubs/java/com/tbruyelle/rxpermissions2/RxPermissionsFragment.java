// Part of the RxPermissions stand-in (com.github.tbruyelle:rxpermissions, not served): a headless
// fragment that asks the system for permissions and hands the answer to the waiting request.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.ObservableEmitter;

import java.util.HashMap;
import java.util.Map;

public class RxPermissionsFragment extends Fragment {
    private final Map<Integer, Pending> mPending = new HashMap<>();
    private int mNextCode = 1;

    private static class Pending {
        final String[] names;
        final ObservableEmitter<Permission> emitter;

        Pending(String[] names, ObservableEmitter<Permission> emitter) {
            this.names = names;
            this.emitter = emitter;
        }
    }

    void request(String[] names, ObservableEmitter<Permission> emitter) {
        int code = mNextCode++ & 0xff;
        mPending.put(code, new Pending(names, emitter));
        requestPermissions(names, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Pending pending = mPending.remove(requestCode);
        if (pending == null) {
            return;
        }
        // An interrupted request answers with empty arrays: every name then counts as denied.
        for (int i = 0; i < pending.names.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            pending.emitter.onNext(new Permission(pending.names[i], granted));
        }
        pending.emitter.onComplete();
    }
}
