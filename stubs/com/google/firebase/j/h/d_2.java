// Stand-in for a renamed library class that no registry serves under this name: the encoder
// builder, with only the calls that j makes (configure, ignore nulls, build).
package com.google.firebase.j.h;

import com.google.firebase.j.a_2;

public final class d_2 {

    public d_2 g(Object configuration) {
        return this;
    }

    public d_2 h(boolean ignoreNullValues) {
        return this;
    }

    public a_2 f() {
        return new a_2() {
        };
    }
}
