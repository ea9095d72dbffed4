package com.google.android.datatransport.cct.f;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class j {

    public abstract List<m> c();

    /**
     * Factory for the AutoValue implementation holding the given request list.
     */
    public static j a(List<m> requests) {
        return new d_2(requests);
    }

    public static com.google.firebase.j.a_2 b() {
        return new com.google.firebase.j.h.d_2().g(b_2.a).h(true).f();
    }
}
